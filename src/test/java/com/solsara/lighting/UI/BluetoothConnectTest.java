/*
 * Checks that a light advertising over Bluetooth appears in the scanned list with its Bluetooth
 * icon, connects over BLE when its row is tapped, and receives a mode change made from the HSI
 * tab. The connected device must have its BLE controller as the active one and no HTTP controller
 * at all.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.BleLight;
import com.solsara.standin.LightState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectTest {

    @Test
    public void scanListsTheLightWithItsBluetoothIconAndAModeChangeReachesItOverBluetooth() throws Exception {
        Ui.phoneAfterFirstRun();
        LightState light = new LightState("ZL-SPWY-0000104-S", "spwy", "0000104", "0.9.10", "1");
        new BleLight(light).start();
        ControlDrawerActivity activity = Ui.mainScreenWithDeviceList();
        assertEquals(1, Ui.deviceRows(activity).size());
        View row = Ui.deviceRows(activity).get(0);
        // The advertised name "ZL-SPWY-0000104-S" is shown shortened to "SPWY-0000104".
        assertEquals("SPWY-0000104", Ui.text(row, R.id.device_name));
        assertTrue(Ui.shown(row.findViewById(R.id.device_bt)));

        Ui.click(row);
        Ui.waitFor("the light connected", () -> {
            LightDevice device = LightManager.getInstance().getConnectedDevice();
            // Waiting for a non-null current mode as well as state 2 means the light's mode has
            // been read back, not just the link opened.
            return device != null && device.getDeviceConnectState() == 2 && device.getCurrentMode() != null;
        }, 30000);
        LightDevice device = LightManager.getInstance().getConnectedDevice();
        // Compared by reference: the active controller must be the very BLE controller object of
        // this device.
        assertTrue(device.getActiveController() == device.getBleController());
        assertNull(device.getHttpController());

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        Ui.waitFor("the tabs", () -> tabs.getTabCount() == 7, 10000);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals is used because getText returns a CharSequence, which need not be a
            // String.
            if ("HSI".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        // The light's own state is read, so this passes only once the write has crossed the BLE
        // link.
        Ui.waitFor("the light in HSI", () -> light.getMode() == LightState.HSI, 15000);
    }
}
