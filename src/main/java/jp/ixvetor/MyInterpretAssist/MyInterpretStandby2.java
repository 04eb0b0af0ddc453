/*
 * Shows a standby screen with a toolbar, intro texts in four languages, and buttons that start
 * MyInterpretMain with a client Locale. On creation it saves two dimension values in sp units to
 * the default SharedPreferences. It then builds a title from the package version and stored user
 * id. A warning prefix is added when the version check fails. The options menu opens a tutorial
 * web page or the settings, or closes the screen. onStart re-applies full-screen flags and calls
 * CrashReporter.showPreviousReport.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import app.translate.CrashReporter;

public class MyInterpretStandby2 extends AppCompatActivity {
	private Button englishButton;
	private Button chineseButton;
	private Button koreanButton;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_interpret_standby2);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Display disp = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics( metrics );

		Point size = new Point();
		disp.getSize( size );

		// A dimension in pixels divided by scaledDensity gives sp, truncated to int. For example,
		// 48 px at 3.0 stores 16. The values are saved as "text_siz" and "balloon_mgn_btm".
		int textSizeTalk = (int)(getResources().getDimension(R.dimen.text_size_talk)/metrics.scaledDensity);
		int balloonMarginBottom = (int)(getResources().getDimension(R.dimen.baloon_vertical_margin_bottom)/metrics.scaledDensity);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("text_siz", textSizeTalk);
		editor.putInt("balloon_mgn_btm", balloonMarginBottom);
		editor.apply();
		
		this.handler = new Handler();
		
		boolean alarmFlg = false;
		String logInId = sp.getString("user_id", null);
		sp.getString("pass_wd", null);
		sp.getString("key", null);
		String appVersion;

		// The flag stays true if the package's own info cannot be found.
		PackageInfo appInfo = null;
		try {
			appInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			alarmFlg = false;
		} catch (PackageManager.NameNotFoundException e) {
			alarmFlg = true;
		}
		if (appInfo != null) {
			appVersion = "Ver." + appInfo.versionName;
			final int appVersionCd = appInfo.versionCode;
			final int version_1 = (appVersionCd / 1000000);
			final int version_2 = (appVersionCd / 10000) % 100;
			final int version_3 = (appVersionCd / 100) % 100;
			final int version_4 = appVersionCd % 100;
			final String codeVersion = version_1 + "." + version_2 + "." + version_3 + "." + version_4;

			if(!codeVersion.equals(appInfo.versionName)){
				alarmFlg = true;
			}

			if(1 == version_4){
			}else{
				alarmFlg = true;
			}
			// The user id is added only when it is non-null and non-empty.
			if(logInId != null && logInId.isEmpty()==false){
				appVersion = appVersion+"        User:"+logInId;
			}
		} else {
			// Without package info, the title is the warning prefix alone.
			appVersion = "";
		}
		
		setTitle(alarmFlg ? "!!!バージョン不正!!!" + appVersion : appVersion);
		
		((TextView) findViewById(R.id.txtStandbyMessage_host)).setText(Html.fromHtml(IntroTextJa.introTextJa));
		((TextView) findViewById(R.id.txtStandbyMessage_english)).setText(Html.fromHtml(IntroTextEn.introTextEn));
		((TextView) findViewById(R.id.txtStandbyMessage_chinese)).setText(Html.fromHtml(IntroTextZh.introTextZh));		
		((TextView) findViewById(R.id.txtStandbyMessage_korean)).setText(Html.fromHtml(IntroText.intro));
		
	    // These buttons work as on the other standby screen, passing a Locale under
	    // "ClientLocale".
	    englishButton = findViewById(R.id.btnEnglish);
	    englishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyInterpretStandby2.this,
						MyInterpretMain.class);

				intent.putExtra("ClientLocale", Locale.ENGLISH);
				startActivity(intent);
			}
		});
		
		chineseButton = findViewById(R.id.btnChinese);
		chineseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyInterpretStandby2.this,
						MyInterpretMain.class);
				intent.putExtra("ClientLocale", Locale.CHINESE);
				startActivity(intent);
			}
		});

		koreanButton = findViewById(R.id.btnKorean);
		koreanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyInterpretStandby2.this,
						MyInterpretMain.class);
				intent.putExtra("ClientLocale", Locale.KOREAN);
				startActivity(intent);
			}
		});		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_interpret_main, menu);
		return true;
	}
	
	/**
	 * Home and exit both just finish. Tutorial opens a fixed web address with ACTION_VIEW, and
	 * settings starts MyInterpretSettings.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_tutorial:
			Uri uri = Uri
					.parse("http://www.app-vendor.example/smpapp/mai/");
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			startActivity(intent);

			return true;
		case R.id.action_settings:
			startActivity(new Intent(MyInterpretStandby2.this, MyInterpretSettings.class));

			return true;
		case R.id.action_exit:
			finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onStart() {
        super.onStart();
        // These are set in onStart, so they are applied again each time the activity becomes
        // visible.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        CrashReporter.showPreviousReport(this);
    }
	
}
