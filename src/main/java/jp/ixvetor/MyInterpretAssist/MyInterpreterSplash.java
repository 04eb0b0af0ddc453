/*
 * Routes at start-up: an empty stored user_id opens MyInterpretAuth and any other value opens
 * MyInterpretStandby2. The splash then finishes, so Back does not return to it.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import app.translate.CrashReporter;

/**
 * Launcher: opens the login screen when no login is stored, else the standby screen.
 */
public class MyInterpreterSplash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before routing, so uncaught exceptions on any thread, in every later screen,
        // reach CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getBaseContext()));
        String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", "");
        if (userId.isEmpty()) {
            startActivity(new Intent(this, MyInterpretAuth.class));
        } else {
            startActivity(new Intent(this, MyInterpretStandby2.class));
        }
        finish();
    }
}
