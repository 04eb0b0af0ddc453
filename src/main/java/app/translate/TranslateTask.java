/*
 * Runs Translator.translateWithNewline on a background thread and delivers the string to a
 * listener on the UI thread. doInBackground records an error code: 0 on success, 1 for
 * UnknownHostException and -1 for any other exception; in both error cases the result is "".
 * setTranslator and setListener must be called before execute, and getErrorCode is meant to be
 * read once the result has arrived.
 */
package app.translate;

import android.os.AsyncTask;

import java.net.UnknownHostException;

class TranslateTask extends AsyncTask<String, Integer, String> {
	final String logTag = "TranslateTask";

	/**
	 * The base onResult throws a NullPointerException, so callers must pass a subclass that
	 * overrides it.
	 */
	public static class ResultListener {
		public void onResult( String result ){ throw null; };
	}
	
	private int errorCode = 0;
	private Translator translator = null; 
	private ResultListener listener = null; 
	
	@Override
	protected void onCancelled() {
		AppUtils.debugLog(logTag,  "TranslateTask.onCancelled" );
	}
	@Override
	protected void onPreExecute() {
		AppUtils.debugLog(logTag,  "TranslateTask.onPreExceute" );
	}
	
	@Override
	protected String doInBackground(String... arg0) {
		AppUtils.debugLog(logTag,  "TranslateTask.doInBackground");
		String result = "";
		errorCode = 0;
		try
		{
			// Translator turns URL, I/O and non-200 failures into UnknownHostException, so those
			// all end up as code 1, while the license error arrives as a plain Exception and ends
			// up as -1.
			result = this.translator.translateWithNewline();
		} catch( UnknownHostException e ) {
			// UnknownHostExceptionが発生した場合は、errorCodeを1にする
			errorCode = 1;	
			e.printStackTrace();
			AppUtils.debugLog(logTag,  "doInBackground Error : " + e.toString() + " message:" + e.getMessage());
		} catch( Exception e ) {
			errorCode = -1;
			e.printStackTrace();
			AppUtils.debugLog(logTag,  "doInBackground Error : " + e.toString() + " message:" + e.getMessage());
		}
		return result;

	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
				
	}
	
	@Override
	protected void onPostExecute(String result) {
		AppUtils.debugLog(logTag,  "TranslateTask.onPostExecute" + "(\n" + result + ")");
		// A null or empty result is delivered as "", so the listener never receives null.
		if (result != null && result.length() > 0) {
			listener.onResult( result );
		} else {
			listener.onResult( "" );
		}
	}
	
	public void setListener( ResultListener listener ) {
		AppUtils.debugLog(logTag,  "setOnCallBack" );
		this.listener = listener;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public void setTranslator(Translator translator) {
		this.translator = translator;
	}

}
