/*
 * Shared setup for the Robolectric tests. startStubs starts the three local stub servers once per
 * JVM and points AppUtils' static address fields at them on every call. storeLogin writes the same
 * three preference keys that the launch and main screens read. waitUntil pumps the main looper
 * while background work finishes on real threads. startNext builds whatever activity the previous
 * screen launched.
 */
package jp.ixvetor.MyInterpretAssist;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.translate.AppUtils;
import stubs.DataStub;
import stubs.SignInStub;
import stubs.StubTls;
import stubs.TranslationStub;

/**
 * Starts the stand-ins on 127.0.0.1 once and points the app's address settings at them.
 */
final class AppTestSupport {
    /**
     * Static, so servers started by the first test are reused by every later test and test class
     * in the same JVM; null until startStubs first runs.
     */
    static SignInStub signIn;
    static TranslationStub translation;
    static DataStub data;

    static void startStubs() throws Exception {
        // The three servers are always started together, so checking only signIn covers all of
        // them.
        if (signIn == null) {
            signIn = SignInStub.start();
            translation = TranslationStub.start();
            data = DataStub.start();
        }
        StubTls.trustStubs();
        // The addresses are reassigned on every call, not just the first, because tests such as
        // AuthTest overwrite signInUrl and the next test must start from the stub again.
        AppUtils.signInUrl = signIn.url();
        AppUtils.translationUrl = translation.url();
        AppUtils.dataUrl = data.url();
    }

    /** Stores a login as MyInterpretAuth does after a successful registration. */
    static void storeLogin(String userId, String password, String key) {
        // commit() writes synchronously, so an activity built immediately afterwards already sees
        // the three values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_id", userId).putString("pass_wd", password).putString("key", key).commit();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Fifteen-second deadline. Each pass idles the looper before checking, so callbacks posted
        // from background threads run before the condition is read.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Short pause so background threads can progress without a busy spin; fail() throws,
            // which is the only other way out of the loop.
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the given one started last. */
    static Activity startNext(Activity from) throws ClassNotFoundException {
        // Consumes the last recorded start and expects it to name a component, which the class
        // lookup below needs.
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    private AppTestSupport() {
    }
}
