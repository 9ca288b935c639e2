/*
 * The start command: runs the app in Robolectric, its host here, as a phone would. The Application
 * starts, then the launcher ControlDrawerActivity; the host plays only the phone and its user's
 * settings (Phone). After start.seconds (default 5) it prints the texts on screen and writes a PNG
 * of the screen to start.png (default target/screen.png). It drives no job itself.
 */
package com.solsara.host;

import com.solsara.lighting.UI.ControlDrawerActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        Robolectric.buildActivity(ControlDrawerActivity.class).setup();
        Phone.runFor(Long.getLong("start.seconds", 5) * 1000);
        System.out.println("== Texts on screen:");
        for (String text : Screen.texts()) {
            System.out.println(text);
        }
        File png = Screen.capture(new File(System.getProperty("start.png", "target/screen.png")));
        System.out.println("== Screen written to " + png.getAbsolutePath());
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
