/*
 * Checks when the toolbar's favourites and settings actions fill the navigation drawer. With no
 * light found, neither action puts its view in the drawer. Once a light with ctrl set to 1 is
 * connected, favourites still stay empty while settings appear. Each action goes through the
 * toolbar menu and then lets the simulated phone run for a second before the drawer is inspected.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.solsara.host.Phone;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerGateTest {

    @Test
    public void favouritesOpenOnlyForAControllableLightAndSettingsOnlyForAConnectedOne() throws Exception {
        Ui.phoneAfterFirstRun();
        // the main screen with the device list, its first scan (longest with no light found) over
        ControlDrawerActivity activity = Ui.launch(ControlDrawerActivity.class);
        // The first scan must finish before the actions are tried, or its result could still
        // change the drawer.
        Ui.waitFor("the scan", () -> !LightManager.getInstance().inScan(), 60000);
        tapAction(activity, R.id.action_device_list);
        View drawer = activity.findViewById(R.id.navigation_view);
        tapAction(activity, R.id.action_favourite);
        tapAction(activity, R.id.action_device_settings);
        // A null tab_fav or chipsCurve means that drawer content was never inflated.
        assertNull(drawer.findViewById(R.id.tab_fav));
        assertNull(drawer.findViewById(R.id.chipsCurve));

        // a light under Art-Net control: connected, but not controllable from the app
        WifiLight light = Ui.wifiLight("0000171", "127.0.3.6");
        // The ctrl flag is set before the refresh so the app sees the light in this state when it
        // first connects.
        light.getState().setCtrl(1);
        Ui.click(drawer.findViewById(R.id.floatingBtnRefresh));
        Ui.waitFor("the light listed", () -> Ui.deviceRows(activity).size() == 1, 40000);
        Ui.click(Ui.deviceRows(activity).get(0));
        Ui.waitFor("the light connected", () -> {
            LightDevice device = LightManager.getInstance().getConnectedDevice();
            return device != null && device.getDeviceConnectState() == 2 && device.getCurrentMode() != null;
        }, 15000);
        Ui.waitFor("the progress bar gone", () -> activity.findViewById(R.id.progress_connect_main).getVisibility() == View.GONE, 60000);
        tapAction(activity, R.id.action_favourite);
        assertNull(drawer.findViewById(R.id.tab_fav));
        tapAction(activity, R.id.action_device_settings);
        // Settings may take a moment to inflate, so this is a wait rather than an assert.
        Ui.waitFor("the device settings", () -> drawer.findViewById(R.id.chipsCurve) != null, 15000);
    }

    /**
     * The one-second run after the action gives the drawer time to swap its content before a
     * caller looks at it.
     */
    private static void tapAction(ControlDrawerActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(id, 0);
        Phone.runFor(1000);
    }
}
