/*
 * Shows a standby screen with intro texts in four languages and three buttons. Each button starts
 * MyInterpretMain with a client Locale. Tapping the content or any text toggles between two
 * states. In the first, the action bar and controls are shown. In the second, they are hidden with
 * immersive full-screen system UI. One Handler runs three delayed tasks, and each show or hide
 * step cancels the pending task of the opposite step. The controls are hidden 100 ms after
 * creation, and touching the dummy button restarts a 3000 ms auto-hide.
 */
package jp.ixvetor.MyInterpretAssist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class MyInterpretStandby extends AppCompatActivity {
	/**
	 * Auto-hide delay used after a touch on the dummy button.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
	private View fullscreenContent;
	private View controlsView;
	/**
	 * Decides which way toggleControls goes. It is set only in hideControls and showControls.
	 */
	private boolean controlsVisible;
	private final Handler handler = new Handler();
	private Button englishButton;
	private Button chineseButton;
	private Button koreanButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_interpret_standby);

		controlsVisible = true;
		controlsView = findViewById(R.id.fullscreen_content_controls);
		fullscreenContent = findViewById(R.id.fullscreen_content);

		((TextView) findViewById(R.id.txtStandbyMessage_host))
				.setText(Html.fromHtml(IntroTextJa.introTextJa));
		((TextView) findViewById(R.id.txtStandbyMessage_english))
				.setText(Html.fromHtml(IntroTextEn.introTextEn));
		((TextView) findViewById(R.id.txtStandbyMessage_chinese))
				.setText(Html.fromHtml(IntroTextZh.introTextZh));
		((TextView) findViewById(R.id.txtStandbyMessage_korean))
				.setText(Html.fromHtml(IntroText.intro));

		// The content view and all four texts share the same toggle.
		fullscreenContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleControls();
			}
		});

		findViewById(R.id.txtStandbyMessage_host).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleControls();
					}
				});

		findViewById(R.id.txtStandbyMessage_english).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleControls();
					}
				});

		findViewById(R.id.txtStandbyMessage_chinese).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleControls();
					}
				});

		findViewById(R.id.txtStandbyMessage_korean).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleControls();
					}
				});

		// Each language button passes its Locale under "ClientLocale". This activity stays below
		// MyInterpretMain in the back stack.
		englishButton = findViewById(R.id.btnEnglish);
		englishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyInterpretStandby.this,
						MyInterpretMain.class);

				intent.putExtra("ClientLocale", Locale.ENGLISH);
				startActivity(intent);
			}
		});

		chineseButton = findViewById(R.id.btnChinese);
		chineseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyInterpretStandby.this,
						MyInterpretMain.class);

				intent.putExtra("ClientLocale", Locale.CHINESE);
				startActivity(intent);
			}
		});

		koreanButton = findViewById(R.id.btnKorean);
		koreanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyInterpretStandby.this,
						MyInterpretMain.class);

				intent.putExtra("ClientLocale", Locale.KOREAN);
				startActivity(intent);
			}
		});

		// The touch only restarts the hide timer. The listener returns false, so the button still
		// handles the event normally.
		findViewById(R.id.dummy_button).setOnTouchListener(
				userTouchListener);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Uses the same cancellable task as auto-hide, so a later schedule replaces this one.
		scheduleHideControls(100);
	}

	/**
	 * Runs 300 ms after hideControls. IMMERSIVE_STICKY lets the bars return briefly on a swipe
	 * without clearing these flags.
	 */
	private final Runnable hideSystemUiTask = new Runnable() {
		@SuppressLint("InlinedApi")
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

	private final Runnable showControlsTask = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
			controlsView.setVisibility(View.VISIBLE);
		}
	};

	private void toggleControls() {
		if (controlsVisible) {
			hideControls();
		} else {
			showControls();
		}
	}

	/**
	 * The pending show task is cancelled first. This keeps a show from just before a hide from
	 * bringing the controls back.
	 */
	private void hideControls() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		controlsView.setVisibility(View.GONE);
		controlsVisible = false;
		handler.removeCallbacks(showControlsTask);
		handler.postDelayed(hideSystemUiTask, 300);
	}

	@SuppressLint("InlinedApi")
	private void showControls() {
		fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		controlsVisible = true;
		handler.removeCallbacks(hideSystemUiTask);
		handler.postDelayed(showControlsTask, 300);
	}

	private final Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};

	private final View.OnTouchListener userTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			scheduleHideControls(AUTO_HIDE_DELAY_MILLIS);
			return false;
		}
	};

	/**
	 * The earlier hide is removed before posting, so at most one is queued and the latest delay
	 * wins. For example, touches at 0 ms and 2000 ms hide at 5000 ms.
	 */
	private void scheduleHideControls(int delay) {
		handler.removeCallbacks(hideControlsTask);
		handler.postDelayed(hideControlsTask, delay);
	}
}
