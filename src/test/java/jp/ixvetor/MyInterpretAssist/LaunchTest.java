/*
 * Checks where the splash screen sends the user: it finishes during setup and starts the login
 * screen when no login is stored, or the standby screen once storeLogin has written one.
 */
package jp.ixvetor.MyInterpretAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private String launchedScreen() {
        MyInterpreterSplash splash = Robolectric.buildActivity(MyInterpreterSplash.class).setup().get();
        // The splash must finish itself, so Back cannot return to it.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherOpensLoginWhenNoLoginIsStored() {
        assertEquals(MyInterpretAuth.class.getName(), launchedScreen());
    }

    @Test
    public void launcherOpensStandbyWhenLoginIsStored() {
        AppTestSupport.storeLogin("demo", "pw", "k");
        assertEquals(MyInterpretStandby2.class.getName(), launchedScreen());
    }
}
