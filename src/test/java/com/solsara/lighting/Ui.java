package com.solsara.lighting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsara.host.Phone;
import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    /** Runs the phone until the condition holds; fails after ms. */
    public static void waitFor(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Phone.runFor(50);
        }
    }

    /** A stand-in Wi-Fi light of model spwy with role S, named after its serial, running at ip. */
    public static WifiLight wifiLight(String serial, String ip) throws IOException {
        WifiLight light = new WifiLight(new LightState("ZL-SPWY-" + serial + "-S", "spwy", serial, "0.9.10", "1"), ip);
        light.start();
        return light;
    }

    /** The main screen once its first scan is over, with the device-list drawer open. */
    public static ControlDrawerActivity mainScreenWithDeviceList() {
        ControlDrawerActivity activity = launch(ControlDrawerActivity.class);
        waitFor("the scan", () -> !LightManager.getInstance().inScan(), 20000);
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        toolbar.getMenu().performIdentifierAction(R.id.action_device_list, 0);
        Phone.runFor(1000);
        return activity;
    }

    /** The rows of the device list, each the row's view. */
    public static List<View> deviceRows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycleview_device_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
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

    /** The user name of a light as the app finds it after a restart: a new manager's first scan. */
    public static String userNameAfterRestart(String deviceName) {
        LightManager restarted = new LightManager();
        restarted.init(RuntimeEnvironment.getApplication());
        restarted.startScan(2, true);
        waitFor("the scan after restart", () -> !restarted.inScan(), 20000);
        return restarted.getDeviceUserName(deviceName);
    }

    /** Picks entry of the open list dialog (a menu), as a tap would. */
    public static void chooseInLatestDialog(int entry) {
        ListView list = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
        Phone.runFor(100);
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }

    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ---- issue 5 (control the connected light) ----

    /** The control screen once the only light found has connected and shown its mode tabs. */
    public static ControlDrawerActivity controlScreen() {
        ControlDrawerActivity activity = launch(ControlDrawerActivity.class);
        waitFor("the light connected with its mode tabs", () -> {
            LightDevice device = LightManager.getInstance().getConnectedDevice();
            com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tablayout);
            return device != null && device.getDeviceConnetState() == 2
                    && tabs.getTabCount() == 7 && tabs.getSelectedTabPosition() >= 0;
        }, 30000);
        return activity;
    }

    /** The page of the mode tab of this fragment class, once it is created. */
    public static <T extends androidx.fragment.app.Fragment> T modeTab(ControlDrawerActivity activity, Class<T> page) {
        androidx.fragment.app.Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
        for (androidx.fragment.app.Fragment fragment : host.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment) && fragment.getView() != null) {
                return page.cast(fragment);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** Drags the slider to progress, as the user's finger would (fromUser true). */
    public static void drag(android.widget.SeekBar bar, int progress) {
        android.widget.SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        Phone.runFor(100);
    }

    /** Types text into the open input dialog and taps OK. */
    public static void typeInLatestDialog(String text) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) latestDialog();
        ((com.google.android.material.textfield.TextInputLayout) dialog.findViewById(R.id.dialog_text_input_layout)).getEditText().setText(text);
        click(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    /** One touch event (a MotionEvent action: down, move, up) at x, y inside the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        Phone.runFor(100);
    }

    /** The 16-bit value at off of mode or menu bytes, as a fraction of 65535. */
    public static float fraction(byte[] bytes, int off) {
        return ((bytes[off] & 0xFF) << 8 | (bytes[off + 1] & 0xFF)) / 65535f;
    }

    /** The first list inside view (a dialog's or a drop-down's). */
    public static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView list = listIn(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
