package jp.ixvetor.MyInterpretAssist;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher under Robolectric with the stand-ins running and prints the
 * screen it reaches (README's start command; not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppTestSupport.startStubs();
        MyInterpreterSplash splash = Robolectric.buildActivity(MyInterpreterSplash.class).setup().get();
        Activity screen = AppTestSupport.startNext(splash);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
    }
}
