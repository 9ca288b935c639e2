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
import com.solsara.lighting.UI.UpgradeActivity;
import org.robolectric.shadows.ShadowToast;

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

    /** Taps the view once the screen is drawn, as a user taps what they see. */
    public static void click(View view) {
        idle();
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
        waitFor("the scan", () -> !LightManager.getInstance().inScan(), 60000);
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        toolbar.getMenu().performIdentifierAction(R.id.action_device_list, 0);
        Phone.runFor(1000);
        return activity;
    }

    /** The rows of the device list, each the row's view. */
    public static List<View> deviceRows(Activity activity) {
        return children(activity.findViewById(R.id.recycleview_device_list));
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
        waitFor("the scan after restart", () -> !restarted.inScan(), 60000);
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

    /** Runs what the main looper has due and its next frames, until every window is laid out. */
    public static void idle() {
        int frames = 0;
        do {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(org.robolectric.shadows.ShadowChoreographer.getFrameDelay());
        } while (++frames < 10 && com.solsara.host.Screen.windows().stream().anyMatch(View::isLayoutRequested));
    }

    // ---- issue 5 (control the connected light) ----

    /** The control screen once the only light found has connected and shown its mode tabs. */
    public static ControlDrawerActivity controlScreen() {
        ControlDrawerActivity activity = launch(ControlDrawerActivity.class);
        waitFor("the light connected with its mode tabs", () -> {
            LightDevice device = LightManager.getInstance().getConnectedDevice();
            com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tablayout);
            return device != null && device.getDeviceConnectState() == 2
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

    /** The value the open input dialog offers. */
    public static String offeredInLatestDialog() {
        return ((com.google.android.material.textfield.TextInputLayout) latestDialog().findViewById(R.id.dialog_text_input_layout))
                .getEditText().getText().toString();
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
        return u16(bytes, off) / 65535f;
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

    // ---- issue 8: firmware upgrade ----

    /** The row of the Upgrade screen that shows ip, or null. */
    public static View upgradeRow(UpgradeActivity screen, String ip) {
        RecyclerView list = screen.findViewById(R.id.upgrade_device_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ip.equals(text(list.getChildAt(i), R.id.device_ip))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Ticks the light at ip on the Upgrade screen, presses Upgrade and waits for the toast. */
    public static void upgrade(UpgradeActivity screen, String ip, String toast) {
        click(upgradeRow(screen, ip).findViewById(R.id.upgrade_check));
        View button = screen.findViewById(R.id.btn_upgrade);
        if (!button.isEnabled()) {
            throw new AssertionError("Upgrade is disabled");
        }
        click(button);
        waitFor(toast, () -> ShadowToast.showedToast(toast), 60000);
    }

    // ---- issue 10: Bluetooth workspaces ----

    /** A light of a master's mesh: model T60C (index 3), named after its serial. */
    public static com.solsara.standin.BleLight.SubLight subLight(int id, String serial, int group, boolean online) {
        return new com.solsara.standin.BleLight.SubLight(id, 3, new LightState("ZL-SPWY-" + serial + "-S", "spwy", serial, "0.9.10", "1"), group, online);
    }

    /** A stand-in master light (role M) on Bluetooth: its own light is id 1 of its mesh, the others follow. */
    public static com.solsara.standin.BleLight bleMaster(String serial, com.solsara.standin.BleLight.SubLight... others) {
        LightState own = new LightState("ZL-SPWY-" + serial + "-M", "spwy", serial, "0.9.10", "1");
        com.solsara.standin.BleLight master = new com.solsara.standin.BleLight(own);
        List<com.solsara.standin.BleLight.SubLight> mesh = new ArrayList<>();
        mesh.add(new com.solsara.standin.BleLight.SubLight(1, 3, own, 0, true));
        mesh.addAll(java.util.Arrays.asList(others));
        master.setMesh(mesh);
        master.start();
        return master;
    }

    /** The workspace tab with "Stage", a Bluetooth workspace of master ZL-SPWY-0000200 as an earlier run saved it, read as the app reads it at start. */
    public static ControlDrawerActivity savedBtWorkspaceTab() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("workspaces",
                "IMVT:::[{\"type\":0,\"name\":\"Stage\",\"location\":\"\",\"creationTime\":\"2024-05-01\","
                        + "\"mainDeviceName\":\"ZL-SPWY-0000200\",\"subDevices\":[],\"groups\":[]}]").commit();
        new com.solsara.lighting.data.workspace.WorkspaceManager(RuntimeEnvironment.getApplication());
        return workspaceTab();
    }

    /** The main screen once its first scan is over and the light it picked is connected, on the workspace tab. */
    public static ControlDrawerActivity workspaceTab() {
        ControlDrawerActivity activity = launch(ControlDrawerActivity.class);
        waitFor("the scan", () -> !LightManager.getInstance().inScan(), 60000);
        waitFor("the picked light connected", () -> LightManager.getInstance().getConnectedDevice() == null
                || LightManager.getInstance().getConnectedDevice().getDeviceConnectState() == 2, 30000);
        workspaceList(activity);
        return activity;
    }

    /** Adds a Bluetooth workspace with the add button and opens it. */
    public static org.robolectric.android.controller.ActivityController<com.solsara.lighting.UI.WorkSpaceDetailActivity> openNewBtWorkspace(ControlDrawerActivity main, String name) {
        click(workspaceDialog(main, name, "", false).getButton(Dialog.BUTTON_POSITIVE));
        return openWorkspace(main, 0);
    }

    /** Taps a row of the workspace list; the phone then starts the workspace screen. */
    public static org.robolectric.android.controller.ActivityController<com.solsara.lighting.UI.WorkSpaceDetailActivity> openWorkspace(ControlDrawerActivity main, int row) {
        RecyclerView list = main.findViewById(R.id.recycleview_workspace_list);
        click(list.getChildAt(row));
        android.content.Intent started = shadowOf(main).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<com.solsara.lighting.UI.WorkSpaceDetailActivity> screen = Robolectric.buildActivity(com.solsara.lighting.UI.WorkSpaceDetailActivity.class, started).setup();
        Phone.runFor(300);
        return screen;
    }

    /** Opens a new workspace, picks the master SPWY-0000200 and waits for count cells. */
    public static org.robolectric.android.controller.ActivityController<com.solsara.lighting.UI.WorkSpaceDetailActivity> btWorkspaceWithMaster(ControlDrawerActivity main, int count) {
        org.robolectric.android.controller.ActivityController<com.solsara.lighting.UI.WorkSpaceDetailActivity> screen = openNewBtWorkspace(main, "Stage");
        pickMaster("SPWY-0000200");
        waitFor("the mesh listed", () -> subDeviceRows(screen.get()).size() == count, 60000);
        return screen;
    }

    /** Taps the master shown under name in the select-master dialog. */
    public static void pickMaster(String name) {
        RecyclerView masters = latestDialog().findViewById(R.id.master_device_list);
        waitFor("the master listed", () -> children(masters).stream().anyMatch(row -> text(row, R.id.name).equals(name)), 30000);
        for (View row : children(masters)) {
            if (text(row, R.id.name).equals(name)) click(row);
        }
    }

    /** The cells of the workspace's sub-device grid. */
    public static List<View> subDeviceRows(Activity screen) {
        return children(screen.findViewById(R.id.device_list));
    }

    /** The cells of the workspace's group grid. */
    public static List<View> groupRows(Activity screen) {
        return children(screen.findViewById(R.id.group_list));
    }

    /** The cell of the sub-device shown under name, or null. */
    public static View subDeviceRow(Activity screen, String name) {
        return rowNamed(screen.findViewById(R.id.device_list), name);
    }

    public static List<View> children(View view) {
        List<View> rows = new ArrayList<>();
        if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) {
                rows.add(((RecyclerView) view).getChildAt(i));
            }
        }
        return rows;
    }

    // ---- issue 6: favourites ----

    /** Taps the favourites action and returns the drawer once it shows the favourites. */
    public static View openFavourites(ControlDrawerActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.action_favourite, 0);
        Phone.runFor(1000);
        View drawer = activity.findViewById(R.id.navigation_view);
        waitFor("the favourites drawer", () -> drawer.findViewById(R.id.tab_fav) != null, 15000);
        return drawer;
    }

    /** The rows of the favourites list in the drawer. */
    public static List<View> favouriteRows(View drawer) {
        return children(drawer.findViewById(R.id.recycleview_favorite));
    }

    /** The first line of each favourite row. */
    public static List<String> favouriteTexts(View drawer) {
        List<String> texts = new ArrayList<>();
        for (View row : favouriteRows(drawer)) {
            texts.add(text(row, R.id.favorite_header_mode_name));
        }
        return texts;
    }

    // ---- issue 5, jobs 6-10: working the control screen of one connected light ----

    /** Taps the tab whose text is text. */
    public static void tapTab(com.google.android.material.tabs.TabLayout tabs, String text) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (text.contentEquals(tabs.getTabAt(i).getText())) {
                click(tabs.getTabAt(i).view);
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    /** Taps the mode tab of mode (its tag, e.g. "Source Matching") and returns its page once shown. */
    public static View modeTab(Activity activity, String mode) {
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (mode.equals(tabs.getTabAt(i).getTag())) {
                click(tabs.getTabAt(i).view);
                androidx.fragment.app.Fragment page = ((com.solsara.lighting.UI.adapter.TabLayoutAdapter)
                        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewPager)).getAdapter())
                        .getFragmentByTag(mode);
                waitFor("the " + mode + " page", () -> page.isResumed() && page.getView().getWidth() > 0, 20000);
                return page.getView();
            }
        }
        throw new AssertionError("no tab for mode " + mode);
    }

    /** A finger put down on view at (x, y) and lifted there. */
    public static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        Phone.runFor(100);
    }

    /** Taps a slider at fraction (0..1) of its track; it moves there as under a finger. */
    public static void slide(android.widget.SeekBar bar, float fraction) {
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        tap(bar, bar.getPaddingLeft() + fraction * track, bar.getHeight() / 2f);
    }

    /** The cell of the grid whose label (a TextView with id label) reads text, or null. */
    public static View cell(RecyclerView grid, int label, String text) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView shown = grid.getChildAt(i).findViewById(label);
            if (shown != null && text.contentEquals(shown.getText())) return grid.getChildAt(i);
        }
        return null;
    }

    public static void tapCell(RecyclerView grid, int label, String text) {
        idle();
        View cell = cell(grid, label, text);
        if (cell == null) throw new AssertionError("no cell " + text);
        click(cell);
    }

    /** Unsigned 16-bit big-endian value at off. */
    public static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    // ---- issue 9: workspaces ----

    /** Selects the main screen's workspace tab and returns its list. */
    public static RecyclerView workspaceList(Activity main) {
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.workspaceTab)).getTabAt(1).select();
        Phone.runFor(300);
        return main.findViewById(R.id.recycleview_workspace_list);
    }

    /** Opens the add dialog of the workspace list and fills it in; wifi taps the Wi-Fi chip. */
    public static androidx.appcompat.app.AlertDialog workspaceDialog(Activity main, String name, String location, boolean wifi) {
        click(main.findViewById(R.id.addBtn));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) latestDialog();
        ((com.google.android.material.textfield.TextInputLayout) dialog.findViewById(R.id.dialog_text_input_layout_name))
                .getEditText().setText(name);
        ((com.google.android.material.textfield.TextInputLayout) dialog.findViewById(R.id.dialog_text_input_layout_location))
                .getEditText().setText(location);
        if (wifi) {
            click(dialog.findViewById(R.id.chip_wifi));
        }
        return dialog;
    }

    /** The main screen once two Wi-Fi lights are found, with the Wi-Fi workspace "Stage" added. */
    public static org.robolectric.android.controller.ActivityController<ControlDrawerActivity> mainScreenWithWifiWorkspace() {
        org.robolectric.android.controller.ActivityController<ControlDrawerActivity> main =
                Robolectric.buildActivity(ControlDrawerActivity.class).setup();
        waitFor("two Wi-Fi lights", () -> LightManager.getInstance().getHttpConnectedDeviceList().size() == 2, 60000);
        workspaceList(main.get());
        click(workspaceDialog(main.get(), "Stage", "Hall 1", true).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        return main;
    }

    /**
     * Taps a row of the workspace list and starts the screen it asks for, as the phone would: the
     * list pauses, and a screen that finishes in onCreate is destroyed without being shown.
     */
    public static org.robolectric.android.controller.ActivityController<com.solsara.lighting.UI.WorkSpaceDetailActivity> openWorkspace(
            org.robolectric.android.controller.ActivityController<? extends Activity> main, int row) {
        RecyclerView list = main.get().findViewById(R.id.recycleview_workspace_list);
        click(list.getChildAt(row));
        android.content.Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        org.robolectric.android.controller.ActivityController<com.solsara.lighting.UI.WorkSpaceDetailActivity> detail =
                Robolectric.buildActivity(com.solsara.lighting.UI.WorkSpaceDetailActivity.class, intent).create();
        if (detail.get().isFinishing()) {
            detail.destroy();
            main.resume();
        } else {
            detail.start().postCreate(null).resume().visible();
        }
        Phone.runFor(100);
        return detail;
    }

    /** The row of a workspace list (grid, group dialog, drawer) that shows the light name, or null. */
    public static View rowNamed(RecyclerView list, String name) {
        return list == null ? null : cell(list, R.id.subdevice_name, name);
    }

    /** The drawable resource an ImageView shows. */
    public static int imageOf(View image) {
        return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
