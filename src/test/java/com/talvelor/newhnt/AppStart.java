package com.talvelor.newhnt;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (`mvn test -Dtest=AppStart`; the plain test run leaves it out): with the
 * back-end stand-in running, starts the manifest's launcher activity as the launcher would, lets the
 * splash run, prints which screen is up and saves its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", application = App.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.prepare();
        AppHost.launch();
        Activity screen = AppHost.run(6000);
        File shot = new File("target/start.png");
        AppHost.screenshot(screen, shot);
        System.out.println("Screen up: " + screen.getClass().getName() + " (screenshot " + shot.getAbsolutePath() + ")");
    }
}
