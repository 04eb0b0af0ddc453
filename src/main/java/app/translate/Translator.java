/*
 * Sends text to a translation service and returns the reply text. translateWithLocales maps Locale
 * values to service language codes, setup stores the text and the codes in a fresh TranslateTask,
 * and startTask executes that task. The task calls translateWithNewline on a background thread,
 * which calls requestTranslation to POST form-encoded parameters and read the response body. The
 * result returns through the task's listener to the listener set with setListener, and failures
 * show up as the task's error code.
 */
package app.translate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Random;

public class Translator {
	final String logTag = "KOTranslator";
	
	public static class ResultListener {
		public void onResult( String result ){ throw null; };
	}

	private static final String sessionTag = String.format( "%x", new Random().hashCode() );
	
	/**
	 * This is replaced by every setup call, because an AsyncTask can be executed only once;
	 * getErrorCode always reads the current task.
	 */
	private TranslateTask task = null;
	private ResultListener listener = null;
	private Activity activity = null;

	/**
	 * A task is created here as well, so getErrorCode works before setup. The anonymous listener
	 * reads the listener field when the result arrives, so setListener may be called after
	 * construction.
	 */
	public Translator( Activity activity ) {
		task = new TranslateTask();
		task.setTranslator( this );
		task.setListener(
			new TranslateTask.ResultListener() {
				public void onResult( String result ) {
					listener.onResult( result );
				}
			}
		);
		this.activity = activity;
	}

	public String requestTranslation( String originText, String originLang, String transLang )
		throws Exception {
		try {
			AppUtils.debugLog(logTag,  "----------- execute -----------");
	
			// Stored preferences take priority, and the AppUtils values are used only when a key
			// is absent.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
			String user_id = preferences.getString("user_id", AppUtils.getCachedValue());
			preferences.getString("pass_wd", AppUtils.getPassword());
			String key = preferences.getString("key", AppUtils.getKey());

			// Blank text, or identical source and target codes, return "" without any network
			// call.
			if (originText.trim().isEmpty()) {
				return "";
			} else if (originLang.equals(transLang)) {
				return "";
			}
			// The key value is masked in the log.
			AppUtils.debugLog(logTag,  "key=****" );
			AppUtils.debugLog(logTag,  "ac=" + user_id );
			AppUtils.debugLog(logTag,  "originLang=" + originLang + " transLang=" + transLang );
			AppUtils.debugLog(logTag,  "originText=" + originText);
			
			//httpのpostメッセージを生成する
			Uri.Builder postBuilder = new Uri.Builder();
			postBuilder.appendQueryParameter( "key", key );
			postBuilder.appendQueryParameter( "ac", user_id );
			postBuilder.appendQueryParameter( "slang", originLang );
			postBuilder.appendQueryParameter( "tlang", transLang );
			postBuilder.appendQueryParameter( "src", originText );
			postBuilder.appendQueryParameter( "nojson", "1" );
			
			String postContent = postBuilder.build().getEncodedQuery();
			
			//レスポンス読み込み用のバッファを用意する
			BufferedReader receivedStream = null;
			String transText = "";
			
			//リクエストURLを設定
			HttpURLConnection conn = null;
			
			URL url = null;
			try {
				url = new URL( AppUtils.translationUrl );
				conn = (HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				// After percent-encoding the body is all ASCII, so its UTF-8 byte count equals its
				// character count and matches what the writer sends.
				conn.setFixedLengthStreamingMode(postContent.getBytes("UTF-8").length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("User-Agent", String.format("Mozilla/5.0 (Linux; U; Android %s;)", Build.VERSION.RELEASE ) );
				conn.setRequestProperty("Content-Length", String.valueOf(postContent.getBytes("UTF-8").length));
				BufferedWriter postWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
				postWriter.write(postContent);
				

				postWriter.flush();
				postWriter.close();
				
				//リクエストの実行
				int responseCode = conn.getResponseCode();
				
				if (responseCode != HttpURLConnection.HTTP_OK) {
					// A non-200 status, for example 503, fails like a network error.
					throw new IOException( "HTTP " + responseCode );
				} else {
					StringBuilder builder = new StringBuilder();
					receivedStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String readed = null;
					while ((readed = receivedStream.readLine()) != null) {
						// Every line, including the last, gets CRLF, so a body of "abc" becomes
						// "abc\r\n".
						String line = String.format("%s%s", readed, "\r\n");
						builder.append(line);
					}
					transText = builder.toString();
				}

			} catch( MalformedURLException e ) {
				AppUtils.debugLog(logTag,  e.getMessage() );
				AppUtils.debugLog(logTag,  "MalformedURLException Error : " + e.getMessage());
				// Each URL or I/O failure, including a non-200 status, is rethrown as
				// UnknownHostException so that TranslateTask reports code 1.
				throw new UnknownHostException();
			} catch ( IOException e) {
				AppUtils.debugLog(logTag,  e.getMessage() );
				AppUtils.debugLog(logTag,  "IOException Error : " + e.getMessage());
				throw new UnknownHostException();
			} finally {
				// A failure while closing the stream is converted in the same way; the disconnect
				// below still runs first.
				if( receivedStream != null ) {
					try {
						receivedStream.close();
					} catch( IOException e ) {
						AppUtils.debugLog(logTag,  e.getMessage() );
						AppUtils.debugLog(logTag,  "IOException Error : " + e.getMessage());
						throw new UnknownHostException();
					}
				}
				if( conn != null ) {
					conn.disconnect();
				}
			}
			// This is a whole-body comparison, without the line end added above. It is thrown so
			// the failure reaches TranslateTask as errorCode -1 instead of being shown as text.
			if( transText.trim().contentEquals("ERROR(1):invalid license") ) {
				AppUtils.debugLog(logTag,  "ERROR(1):invalid license" );
				//ライセンスエラーを上に返す為、例外を出す
				throw new Exception();
			} else if( !transText.isEmpty() ) {
				return transText;
			}

		} catch (Exception e) {
			throw e;
		}
		return "";
	}
    
	////////////////////////////////////
	///////// ここから利用側
	////////////////////////////////////
	private String sourceText;
	private String sourceLang = null;
	private String targetLang = null;
	
	//タスクの準備
	public void setup (String text, String origin_lang_code, String trans_lang_code){
    	sourceText = text;
    	sourceLang = origin_lang_code;
    	targetLang = trans_lang_code;
    	
    	task = new TranslateTask();
    	task.setTranslator( this );
    	
    	
		task.setListener(
			new TranslateTask.ResultListener() {
				public void onResult( String result ) {
					listener.onResult( result );
				}
			}
		);
	}
    
	
	/**
	 * The extra "\n" follows the CRLF added per line, so "abc" is returned as "abc\r\n\n"; an
	 * empty reply stays "".
	 */
	public String translateWithNewline() throws Exception{
		String transText = requestTranslation( sourceText, sourceLang, targetLang );
    	if (!transText.isEmpty()){
    		return transText + "\n";
    	}
    	return "";
	}
    
	//タスクの実行
	public void translateWithLocales (String text, Locale src, Locale trans){
    	// 言語表記の変換
		String strOriginLang = "ja";
		// Locale.equals compares language, country and variant, so only the exact constants match.
		// Locale.CHINA and Locale.CHINESE both give "zh", Locale.TAIWAN gives "tw", and any other
		// locale falls back to its language code, for example Locale("en","US") gives "en". A null
		// source gives "ja".
		if( src != null ) {
			AppUtils.debugLog(logTag,  "src = " + src );
			if( src.equals(Locale.ENGLISH) ) {
				strOriginLang = "en";
			} else if( src.equals(Locale.KOREA) ) {
				strOriginLang = "ko";
			} else if( src.equals(Locale.CHINA) || src.equals(Locale.CHINESE) ) {
				strOriginLang = "zh";
			} else if( src.equals(Locale.TAIWAN) ) {
				strOriginLang = "tw";
			} else if( src.equals(AppUtils.indonesianLocale) ) {
				strOriginLang = "id";
			} else {
				strOriginLang = src.getLanguage();
			}
		}
		
		// This initial value is always overwritten: a null target becomes "ja", and any other
		// target is mapped like the source.
		String strTransLang = "id";
		if( trans != null ) {
			AppUtils.debugLog(logTag,  "trans = " + trans );
			if( trans.equals(Locale.ENGLISH) ) {
				strTransLang = "en";
			} else if( trans.equals(Locale.KOREA) ) {
				strTransLang = "ko";
			} else if( trans.equals(Locale.CHINA) || trans.equals(Locale.CHINESE)) {
				strTransLang = "zh";
			} else if( trans.equals(Locale.TAIWAN) ) {
				strTransLang = "tw";
			} else if( trans.equals(AppUtils.indonesianLocale) ) {
				strTransLang = "id";
			} else {
				strTransLang = trans.getLanguage();
			}
		} else {
			strTransLang = "ja";
		}
		
		AppUtils.debugLog(logTag,  "翻訳処理 originStr=" + strOriginLang + " transStr=" + strTransLang );
		
		//タスクの準備
		setup(text, strOriginLang, strTransLang);
		//タスクの実行
		startTask();
	}
    
	/**
	 * Right after setup this is 0 until the new task has run.
	 */
	public int getErrorCode() {
		return task.getErrorCode();
	}

	public void setListener( ResultListener listener ) {
		this.listener = listener;
	}
	
	//タスクの実行
	public void startTask (){
		// Calling this twice without a setup in between executes the same task again, which
		// AsyncTask rejects with an IllegalStateException.
		task.execute();
	}
	
}
