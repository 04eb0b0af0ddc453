/*
 * Checks with Robolectric that LocaleHelper.setLocale saves the first language it is given. Later
 * calls prefer the saved language over their argument and apply it to the returned context and to
 * Locale.getDefault. tearDown restores the default locale, so later tests see the original one.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    private final Locale originalDefault = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(originalDefault);
    }

    @Test
    public void savedLanguageWinsOverArgumentAndIsApplied() {
        Context app = RuntimeEnvironment.getApplication();
        // Nothing saved yet: the argument is used and saved.
        assertEquals("ko", LocaleHelper.setLocale(app, "ko").getResources().getConfiguration().getLocales().get(0).getLanguage());

        Context context = LocaleHelper.setLocale(app, "en");
        assertEquals("ko", context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ko", Locale.getDefault().getLanguage());
    }
}
