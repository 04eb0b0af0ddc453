package jp.ixvetor.MyInterpretAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import app.translate.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class StandbySettingsTest {
    private SharedPreferences prefs;
    private Thread.UncaughtExceptionHandler originalHandler;
    private final String[] cached = {AppUtils.getCachedExtra(), AppUtils.getCachedValue()};
    private final String[] intros = {IntroTextJa.introTextJa, IntroTextEn.introTextEn, IntroTextZh.introTextZh, IntroText.intro};

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The launcher installs CrashReporter, which hands the crash on to the handler in place
        // before it: keep that one harmless and put the JVM's own back afterwards.
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        AppUtils.setCachedExtra("Taro");
        AppUtils.setCachedValue("demo");
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        IntroTextJa.introTextJa = intros[0];
        IntroTextEn.introTextEn = intros[1];
        IntroTextZh.introTextZh = intros[2];
        IntroText.intro = intros[3];
        AppUtils.setCachedExtra(cached[0]);
        AppUtils.setCachedValue(cached[1]);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MyInterpretStandby2 standby() {
        MyInterpretStandby2 standby = Robolectric.buildActivity(MyInterpretStandby2.class).setup().get();
        idle();
        return standby;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private PreferenceFragment openSettings(Class<? extends PreferenceFragment> fragmentClass) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyInterpretSettings.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentClass.getName());
        MyInterpretSettings settings = Robolectric.buildActivity(MyInterpretSettings.class, intent).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private static void click(PreferenceFragment fragment, int keyRes) {
        Preference pref = fragment.findPreference(fragment.getString(keyRes));
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        idle();
    }

    private static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    @Test
    public void standbyShowsVersionLoginIntroAndEnglishOpensMain() {
        AppTestSupport.storeLogin("demo", "pw", "k");
        // The intro texts as a successful login stores them (HTML from the server).
        IntroTextJa.introTextJa = "<b>ja</b>";
        IntroTextEn.introTextEn = "<b>en</b>";
        IntroTextZh.introTextZh = "<b>zh</b>";
        IntroText.intro = "<b>ko</b>";
        MyInterpretStandby2 standby = standby();

        assertEquals("Ver.1.0.0.1        User:demo", standby.getTitle().toString());
        assertEquals("ja", text(standby, R.id.txtStandbyMessage_host));
        assertEquals("en", text(standby, R.id.txtStandbyMessage_english));
        assertEquals("zh", text(standby, R.id.txtStandbyMessage_chinese));
        assertEquals("ko", text(standby, R.id.txtStandbyMessage_korean));
        assertNull("no crash report, no offer", ShadowDialog.getLatestDialog());

        standby.findViewById(R.id.btnEnglish).performClick();
        Intent next = shadowOf(standby).getNextStartedActivity();
        assertEquals(MyInterpretMain.class.getName(), next.getComponent().getClassName());
        assertEquals(Locale.ENGLISH, next.getSerializableExtra("ClientLocale"));
    }

    @Test
    public void standbyMenuOpensTutorialAndSettingsAndExits() {
        MyInterpretStandby2 standby = standby();
        android.view.Menu menu = ((Toolbar) standby.findViewById(R.id.toolbar)).getMenu();

        assertTrue(menu.performIdentifierAction(R.id.action_tutorial, 0));
        Intent tutorial = shadowOf(standby).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tutorial.getAction());
        assertEquals(Uri.parse("http://www.app-vendor.example/smpapp/mai/"), tutorial.getData());

        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
        assertEquals(MyInterpretSettings.class.getName(),
                shadowOf(standby).getNextStartedActivity().getComponent().getClassName());
        assertFalse(standby.isFinishing());

        assertTrue(menu.performIdentifierAction(R.id.action_exit, 0));
        assertTrue(standby.isFinishing());
    }

    @Test
    public void fullScreenStandbyHidesControlsAndTapsToggleThem() {
        MyInterpretStandby standby = Robolectric.buildActivity(MyInterpretStandby.class).setup().get();
        View controls = standby.findViewById(R.id.fullscreen_content_controls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("hidden shortly after start", View.GONE, controls.getVisibility());

        standby.findViewById(R.id.txtStandbyMessage_english).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, controls.getVisibility());

        standby.findViewById(R.id.fullscreen_content).performClick();
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void settingsHeadersOpenGeneralAndAdministration() throws Exception {
        MyInterpretSettings settings = Robolectric.buildActivity(MyInterpretSettings.class).setup().get();
        assertEquals(2, settings.getListAdapter().getCount());
        PreferenceActivity.Header general = (PreferenceActivity.Header) settings.getListAdapter().getItem(0);
        PreferenceActivity.Header admin = (PreferenceActivity.Header) settings.getListAdapter().getItem(1);
        assertEquals(MyInterpretSettings.GeneralPreferenceFragment.class.getName(), general.fragment);
        assertEquals(MyInterpretSettings.AdministrationPreferenceFragment.class.getName(), admin.fragment);

        settings.onHeaderClick(admin, 1);
        idle();
        assertTrue(settings.getFragmentManager().getFragments().get(0) instanceof MyInterpretSettings.AdministrationPreferenceFragment);
    }

    @Test
    public void generalSummariesShowTheEntryOfTheValue() {
        prefs.edit().putString("main_text_size", "1.2").commit();
        PreferenceFragment general = openSettings(MyInterpretSettings.GeneralPreferenceFragment.class);
        ListPreference size = (ListPreference) general.findPreference("main_text_size");
        assertEquals("大", size.getSummary().toString());

        assertTrue(size.getOnPreferenceChangeListener().onPreferenceChange(size, "0.8"));
        assertEquals("小", size.getSummary().toString());
        size.getOnPreferenceChangeListener().onPreferenceChange(size, "9.9");
        assertNull("a value without an entry clears the summary", size.getSummary());
    }

    @Test
    public void initialiseSettingsRemovesTheListedKeysOnly() {
        String[] keys = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.key_lists_init);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keys[0], "1.5").putString(keys[1], "0.5").putString(keys[2], "-0.5")
                .putBoolean(keys[3], false).putBoolean(keys[4], false).putString("user_id", "demo").commit();
        PreferenceFragment general = openSettings(MyInterpretSettings.GeneralPreferenceFragment.class);

        click(general, R.string.pref_key_init_setting_data);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(5, keys.length);
        for (String key : keys) {
            assertFalse(key, prefs.contains(key));
        }
        assertEquals("demo", prefs.getString("user_id", null));
        assertTrue(general.getActivity().isFinishing());
    }

    @Test
    public void sendLogBuildsMailWithHeaderAndLogFile() {
        PreferenceFragment admin = openSettings(MyInterpretSettings.AdministrationPreferenceFragment.class);
        click(admin, R.string.pref_key_admin_send_log_by_mail);

        Intent mail = shadowOf(admin.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals("The Conversation Log\nUserName : Taro\nLoginID : demo\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(new File(AppUtils.logFilePath)), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteLogRemovesTheLogFileAfterConfirmation() throws Exception {
        File log = new File(AppUtils.logFilePath);
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log)) {
            w.write("log");
        }
        PreferenceFragment admin = openSettings(MyInterpretSettings.AdministrationPreferenceFragment.class);

        click(admin, R.string.pref_key_admin_init_log_data);
        assertTrue("kept until confirmed", log.exists());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(log.exists());
    }

    /** Starts the app from its launcher only, then crashes a thread; returns the report. */
    private File crash() throws Exception {
        MyInterpreterSplash splash = Robolectric.buildActivity(MyInterpreterSplash.class).setup().get();
        shadowOf(splash).getNextStartedActivity(); // the login screen, left unopened
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        worker.join();
        return RuntimeEnvironment.getApplication().getFileStreamPath("BugReport");
    }

    @Test
    public void crashWritesReportAndNextStandbyOffersToMailIt() throws Exception {
        File report = crash();
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        String[] lines = text.split("\n");
        assertEquals("【ユーザー名】Taro", lines[0]);
        assertEquals("【ログインID】demo", lines[1]);
        assertTrue(lines[2], lines[2].matches("【発生日時】\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{5}"));
        assertTrue(text.contains("IllegalStateException: boom"));

        MyInterpretStandby2 standby = standby();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf((android.app.AlertDialog) offer).getMessage().toString().contains("エラーログを送信しますか"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        Intent mail = shadowOf(standby).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content", mail.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());
        assertFalse(report.exists());
    }

    @Test
    public void decliningTheOfferDeletesTheReportWithoutMail() throws Exception {
        File report = crash();
        assertTrue(report.exists());
        MyInterpretStandby2 standby = standby();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(report.exists());
        assertNull(shadowOf(standby).getNextStartedActivity());
    }
}
