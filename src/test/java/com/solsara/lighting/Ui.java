package com.solsara.lighting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.solsara.host.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** What a user does on the app's screens, for the tests. */
public final class Ui {
    private Ui() {
    }

    /** The phone as the start sets it up, with the privacy terms agreed on an earlier run. */
    public static void phoneAfterFirstRun() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("privacy", true).commit();
        Phone.setUp();
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        T started = Robolectric.buildActivity(activity).setup().get();
        Phone.runFor(100);
        return started;
    }

    public static void click(View view) {
        view.performClick();
        Phone.runFor(100);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String raw(int id) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The connection preference as the app reads it when it picks a transport. */
    public static int preferConnectType() {
        return LightManager.getInstance().getPreferConnectType();
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }

    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
