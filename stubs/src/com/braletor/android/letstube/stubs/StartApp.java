package com.braletor.android.letstube.stubs;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the API stand-in, then the app on Robolectric through its
 * launcher, or the deep link -Dletstube.path, prints the texts the screen shows and saves a PNG of
 * it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }

    @Test
    public void start() throws Exception {
        Activity screen = new AndroidHost().launch(System.getProperty("letstube.path", ""));
        Thread.sleep(500);
        AndroidHost.idle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AndroidHost.texts(screen)) System.out.println("  " + text);
        File png = new File("target/screen.png");
        AndroidHost.savePng(screen, png);
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
