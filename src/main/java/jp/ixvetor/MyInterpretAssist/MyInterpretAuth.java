/*
 * Login screen that also shows and hides the action bar, the controls view and the system bars.
 * Tapping the content toggles the controls, each hide or show takes effect after a 300 ms post,
 * and the controls are hidden automatically 100 ms after creation. OK checks the inputs and runs
 * LoginHelper.login in "ins" mode on a background thread, then posts the outcome through
 * uiHandler. On success it opens MyInterpretStandby2 and stores user_id, pass_wd and the key in
 * the default shared preferences, which MyInterpretAuthDelete later reads. On failure it turns
 * LoginResult.code into a message.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.translate.AppUtils;

/**
 * Full-screen login activity that shows and hides the system UI with user interaction.
 */
public class MyInterpretAuth extends AppCompatActivity {
	private String logTag = "MyInterpretAuth";
    /**
     * Created in onCreate on the main thread, so the Runnables posted to it by the login thread
     * run on the UI thread.
     */
    private Handler uiHandler;
    private Button okButton;

	private final Handler hideHandler = new Handler();
	/**
	 * Hides the status and navigation bars in sticky immersive mode. hideControls posts it 300 ms
	 * after the controls go away.
	 */
	private final Runnable hideSystemUiRunnable = new Runnable() {
		@Override
		public void run() {
			fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	};
	private final Runnable showControlsRunnable = new Runnable() {
		@Override
		public void run() {
            ActionBar bar = getSupportActionBar();
            if (bar != null){
                bar.show();
            }
			controlsView.setVisibility(View.VISIBLE);
		}
	};
	private final Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};
	/**
	 * Returning false lets the touch go on to normal handling, while each touch restarts the
	 * 3-second hide delay.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			scheduleAutoHide(3000);
			return false;
		}
	};
	private boolean controlsVisible;
	/**
	 * Any pending hide is removed first, so only one stays queued and each call restarts the
	 * countdown.
	 */
	private void scheduleAutoHide(int delayMillis) {
		hideHandler.removeCallbacks(hideControlsRunnable);
		hideHandler.postDelayed(hideControlsRunnable, delayMillis);
	}
	/**
	 * Removes a pending show so that a quick second tap cannot bring the bar back after the hide.
	 */
	private void hideControls() {
        ActionBar bar = getSupportActionBar();
        if (bar != null){
            bar.hide();
        }
		controlsView.setVisibility(View.GONE);
		controlsVisible = false;
		hideHandler.removeCallbacks(showControlsRunnable);
		hideHandler.postDelayed(hideSystemUiRunnable, 300);
	}
	/**
	 * The layout flags keep the content laid out as if the bars were hidden, so it does not move
	 * when they reappear. A pending system-UI hide is removed before the show is posted.
	 */
	private void showControls() {
		fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		controlsVisible = true;
		hideHandler.removeCallbacks(hideSystemUiRunnable);
		hideHandler.postDelayed(showControlsRunnable, 300);
	}
	/**
	 * Must run on the UI thread; it is called from the click handler and from Runnables posted to
	 * uiHandler.
	 */
	private void showErrorMessage(String msg) {
		TextView textMsg = (TextView)findViewById(R.id.txtErrorMessage);
		textMsg.setText(msg);
	}
	private void toggleControls() {
		if (controlsVisible) {
			hideControls();
		} else {
			showControls();
		}
	}
	private View controlsView;
	private View fullscreenContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_interpret_auth);
		controlsVisible = true;
		
		controlsView = findViewById(R.id.fullscreen_content_controls);
		fullscreenContent = findViewById(R.id.fullscreen_content);

        uiHandler = new Handler();

		okButton = (Button)findViewById(R.id.OKButton);

		fullscreenContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleControls();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The ID is trimmed but the password is not, so spaces count as part of a
                // password.
                String userId = ((EditText)findViewById(R.id.editUsesrID)).getText().toString().trim();
                String passWd = ((EditText)findViewById(R.id.editPasswd)).getText().toString();

                if ((userId == null || userId.length() < 1) ||
                        (passWd == null || passWd.length() < 1)) {
                    showErrorMessage("ユーザーIDとパスワードを入力してください。");
                }
                else {
                    // The login waits for the server's answer, so it runs off the UI thread and
                    // posts its outcome back. OK stays off until a failure is shown.
                    okButton.setEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The same helper is called with "del" by MyInterpretAuthDelete; here
                            // it registers the login.
                            if (new LoginHelper().login(MyInterpretAuth.this, "ins", userId, passWd)) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // finish() does not stop this Runnable, so the preferences
                                        // below are still written after the next screen starts;
                                        // apply() saves them in the background.
                                        Intent intent = new Intent(MyInterpretAuth.this,
                                                MyInterpretStandby2.class);
                                        intent.putExtra("USER_ID", userId);
                                        startActivity(intent);
                                        finish();

                                        final SharedPreferences sharedPref = PreferenceManager.
                                                getDefaultSharedPreferences(getBaseContext());
                                        final SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString("user_id", userId);
                                        editor.putString("pass_wd", passWd);
                                        // These three keys are what the rest of the app reads
                                        // back, and MyInterpretAuthDelete removes user_id and
                                        // pass_wd.
                                        editor.putString("key", AppUtils.getKey());
                                        editor.apply();
                                    }
                                });
                            }
                            else {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A non-empty code is a server answer: E001 means a wrong
                                        // ID or password, E002 means the device limit for the ID
                                        // was reached, and any other code means a system error. A
                                        // null or empty code means no answer, shown as the
                                        // no-network text. The chosen text is written back into
                                        // LoginResult.message.
                                        if (LoginResult.code != null && LoginResult.code.length() > 0) {
                                            if ("E001".equals(LoginResult.code)) {
                                                LoginResult.message = "IDまたはパスワードが違います。";
                                            }
                                            else if ("E002".equals(LoginResult.code)) {
                                                // 登録済み端末数エラー
                                                LoginResult.message = "IDの使用端末数が上限を超えました。";
                                            }
                                            else {
                                                LoginResult.message = "システムエラーが発生しました。";
                                            }
                                            AppUtils.debugLog(logTag, LoginResult.code + " : "
                                                    + LoginResult.message);
                                        }
                                        else {
                                            LoginResult.message = getString(R.string.msg_no_network);
                                            AppUtils.debugLog(logTag, LoginResult.message);
                                        }
                                        showErrorMessage(LoginResult.message);
                                        okButton.setEnabled(true);
                                    }
                                });
                            }
                        }
                    }).start();
                }
			}
		});

		// Upon interacting with UI controls, delay any scheduled hide()
		// operations to prevent the jarring behavior of controls going away
		// while interacting with the UI.
		findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
		((TextView)findViewById(R.id.textView_msg)).requestFocus();
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The controls start visible (controlsVisible is true), and this posts their hide after
        // 100 ms.
        super.onPostCreate(savedInstanceState);

        // Hide the controls shortly after the activity has been created.
        scheduleAutoHide(100);
    }
}
