/*
 * Drives the login screen MyInterpretAuth and login removal against the sign-in stub. tapOk fills
 * both fields and clicks OK. register then waits until the screen either finishes or re-enables
 * OK, which marks that the off-thread login has been answered. Tests then read the error TextView
 * or the default preferences. setUp runs startStubs before every test, so a test that points
 * signInUrl at a dead or silent port does not affect the next one.
 */
package jp.ixvetor.MyInterpretAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import app.translate.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubs();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private MyInterpretAuth tapOk(String userId, String password) {
        MyInterpretAuth auth = Robolectric.buildActivity(MyInterpretAuth.class).setup().get();
        ((EditText) auth.findViewById(R.id.editUsesrID)).setText(userId);
        ((EditText) auth.findViewById(R.id.editPasswd)).setText(password);
        auth.findViewById(R.id.OKButton).performClick();
        // Runs only what the click posted to the main looper; a background request is not awaited
        // here.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return auth;
    }

    /** Taps OK and waits for the login, which runs off the UI thread, to be answered. */
    private MyInterpretAuth register(String userId, String password) throws Exception {
        MyInterpretAuth auth = tapOk(userId, password);
        // Returns once the screen has finished (success moves on) or OK is enabled again; the
        // failure tests read the error text right after this.
        AppTestSupport.waitUntil(() -> auth.isFinishing() || auth.findViewById(R.id.OKButton).isEnabled());
        return auth;
    }

    private String errorMessage(MyInterpretAuth auth) {
        return ((TextView) auth.findViewById(R.id.txtErrorMessage)).getText().toString();
    }

    @Test
    public void registrationNeedsIdAndPassword() throws Exception {
        // A blank password and an id of a single space both give the same prompt, so
        // whitespace-only input counts as missing.
        assertEquals("ユーザーIDとパスワードを入力してください。", errorMessage(register("demo", "")));
        assertEquals("ユーザーIDとパスワードを入力してください。", errorMessage(register(" ", "pw")));
    }

    @Test
    public void refusedAccountShowsWrongIdOrPassword() throws Exception {
        AppTestSupport.signIn.registerAccount("demo", "right");
        MyInterpretAuth auth = register("demo", "wrong");
        assertEquals("IDまたはパスワードが違います。", errorMessage(auth));
        // A refused login must leave nothing stored.
        assertFalse(prefs.contains("user_id"));
    }

    @Test
    public void unreachableServerShowsNoNetwork() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the connection fails and is
        // reported as msg_no_network.
        AppUtils.signInUrl = "https://127.0.0.1:1/rest/mai/idpw.php";
        MyInterpretAuth auth = register("demo", "pw");
        assertEquals(auth.getString(R.string.msg_no_network), errorMessage(auth));
    }

    @Test
    public void stalledServerLeavesTheScreenFreeAndEndsInNoNetwork() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 lets the kernel accept the connection, but
        // nothing ever reads or replies. The HTTPS handshake therefore hangs until the client
        // gives up.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            AppUtils.signInUrl = "https://127.0.0.1:" + stalled.getLocalPort() + "/rest/mai/idpw.php";
            MyInterpretAuth auth = tapOk("demo", "pw");
            // Checked right after the tap, before any timeout: the error is still empty, so the
            // click returned without waiting for the request.
            assertEquals("", errorMessage(auth));
            // Waits for the client's own timeout, which must fall within waitUntil's 15 seconds.
            AppTestSupport.waitUntil(() -> !errorMessage(auth).isEmpty());
            assertEquals(auth.getString(R.string.msg_no_network), errorMessage(auth));
        }
    }

    @Test
    public void registeredAccountOpensStandbyAndStoresLogin() throws Exception {
        // registerAccount returns the key the stub will send back on login; the test expects it
        // stored unchanged under "key".
        String key = AppTestSupport.signIn.registerAccount("demo", "secret");
        MyInterpretAuth auth = register("demo", "secret");
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MyInterpretStandby2.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", prefs.getString("user_id", null));
        assertEquals("secret", prefs.getString("pass_wd", null));
        assertEquals(key, prefs.getString("key", null));
    }

    @Test
    public void removalClearsLoginAndDataFilesAfterServerAccepts() throws Exception {
        AppTestSupport.signIn.registerAccount("demo", "secret");
        AppTestSupport.storeLogin("demo", "secret", "k");
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        File data = new File(filesDir, "mai_fixed.txt");
        File image = new File(filesDir, "a.png");
        File other = new File(filesDir, "keep.txt");
        for (File f : new File[]{data, image, other}) {
            assertTrue(f.createNewFile());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyInterpretSettings.class);
        // Opens the settings activity directly on the administration fragment, so it is the only
        // fragment at index 0.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MyInterpretSettings.AdministrationPreferenceFragment.class.getName());
        MyInterpretSettings settings = Robolectric.buildActivity(MyInterpretSettings.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        Preference remove = fragment.findPreference(settings.getString(R.string.pref_key_admin_remove_auth_data));
        // Calls the click listener directly instead of clicking a preference row view.
        remove.getOnPreferenceClickListener().onPreferenceClick(remove);
        // Confirms the removal. No wait follows, so the checks below expect the clearing to be
        // complete once the looper is idle.
        clickPositive();

        assertFalse(prefs.contains("user_id"));
        assertFalse(prefs.contains("pass_wd"));
        assertFalse(prefs.contains("key"));
        // mai_fixed.txt and the .png are deleted but keep.txt survives, so removal targets
        // specific files rather than emptying filesDir.
        assertFalse(data.exists());
        assertFalse(image.exists());
        assertTrue(other.exists());
        // The second dialog's positive button leads to the splash screen.
        clickPositive();
        assertEquals(MyInterpreterSplash.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removalWithoutStoredLoginWarns() {
        // Robolectric starts each test with empty preferences, so no login is stored here.
        MyInterpretAuthDelete delete = Robolectric.buildActivity(MyInterpretAuthDelete.class).setup().get();
        clickPositive();
        Dialog warning = ShadowDialog.getLatestDialog();
        // Confirming with nothing stored shows a framework AlertDialog carrying
        // msg_auth_no_delete.
        assertEquals(delete.getString(R.string.msg_auth_no_delete), shadowOf((android.app.AlertDialog) warning).getMessage().toString());
    }

    private void clickPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Screens use either the support-library or the framework AlertDialog; the two share no
        // type that exposes getButton, hence the two branches.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
