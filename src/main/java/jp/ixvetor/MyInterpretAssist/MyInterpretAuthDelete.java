/*
 * Asks for confirmation, then calls LoginHelper.login in "del" mode with the user_id and pass_wd
 * that MyInterpretAuth stored. On success those two keys are removed from the default shared
 * preferences. A second dialog reports the outcome, and closing it or cancelling the first dialog
 * finishes the activity.
 */
package jp.ixvetor.MyInterpretAssist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.translate.CrashReporter;
import app.ui.DelegatePreferenceActivity;

public class MyInterpretAuthDelete extends DelegatePreferenceActivity {
    private String logTag = "MyInterpretAuthDelete";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Install the handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getBaseContext()));

    	// The confirmation uses the support AlertDialog, while the result dialog below uses the
    	// platform one.
    	android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

    	alertDialogBuilder.setTitle(getString(R.string.pref_title_admin_remove_auth_data));
    	alertDialogBuilder.setMessage(getString(R.string.pref_summary_admin_remove_auth_data));
    	alertDialogBuilder.setPositiveButton(getString(R.string.OK),       
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// OKボタンをクリックしたときの処理
    			        AlertDialog.Builder builder = new AlertDialog.Builder(MyInterpretAuthDelete.this);

    					String message = "";    			        
    			        SharedPreferences sharedPref = PreferenceManager.
    			        		getDefaultSharedPreferences(getBaseContext());
    					SharedPreferences.Editor editor = sharedPref.edit();

    					LoginHelper helper = new LoginHelper();
    					boolean result = false;
    					// Reads the keys that MyInterpretAuth writes after a successful login.
    					String userId = sharedPref.getString("user_id", null);
    					String passWd = sharedPref.getString("pass_wd", null);

    			        // A missing or empty user ID means the data was already removed, so no
    			        // login is attempted.
    			        if (userId != null && userId.length() >= 1) {
	    					// Called directly in the click handler, so the result dialog appears
	    					// only after it returns.
	    					result = helper.login(getBaseContext(), "del", userId, passWd);
	    					if (result) {	// ログイン成功
		    			        // Only the credentials are removed; the "key" entry written at
		    			        // login stays. commit() writes synchronously before the message is
		    			        // shown.
		    			        editor.remove("user_id");
					 			editor.remove("pass_wd");
			    				editor.commit();
					 			
					 			message = getString(R.string.msg_auth_delete);
	    					}
	    					else {	// ログイン失敗。ネットワーク接続不可を含む
	    			            builder.setTitle("Warning");
    		    				// A non-empty code shows the server's code and message; otherwise
    		    				// the failure is reported as no network.
    		    				if (LoginResult.code != null && LoginResult.code.length() >= 1) {
    		    					message = LoginResult.code + " : " + LoginResult.message;
    		    				}
    		    				else {
    		    					message = getString(R.string.msg_no_network);
    		    				}
	    					}
    			        }
    			        else {	// すでに削除済み
    			            builder.setTitle("Warning");
			 				message = getString(R.string.msg_auth_no_delete);
    			        }
			 			
						builder.setMessage(message);
						// Every outcome ends the activity when the result dialog is closed.
						builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
						builder.show();
    				}
    			});
    	alertDialogBuilder.setNegativeButton(getString(R.string.CANCEL),       
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// Cancelling leaves the stored data untouched.
    					finish();
    				}
    			});
    	alertDialogBuilder.show();
    }
}
