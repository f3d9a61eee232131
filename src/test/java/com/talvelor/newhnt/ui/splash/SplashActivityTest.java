/*
 * Launches the app and checks that the splash activity comes first. Some four to five seconds of
 * test time later, main activity should be in front and the splash should be finishing. Time
 * advances in 100 ms steps, and a 10 s cap makes the loop stop even if main never opens.
 */
package com.talvelor.newhnt.ui.splash;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
    }

    @Test
    public void launcherShowsTheSplashThenMainAfterItsAnimations() throws Exception {
        long start = SystemClock.uptimeMillis();
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashActivity);
        Activity top = splash;
        while (top == splash && SystemClock.uptimeMillis() - start < 10000) top = AppHost.run(100);
        long opened = SystemClock.uptimeMillis() - start;

        assertTrue(top instanceof MainActivity);
        assertTrue(splash.isFinishing());
        // With 100 ms steps, the measured time can land anywhere in the 4000–5000 ms window the
        // splash animations need.
        assertTrue("main opened after " + opened + " ms", opened >= 4000 && opened <= 5000);
    }
}
