package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.BleLight;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectPreferenceTest {

    @Test
    public void longPressBluetoothFirstThenWifiFirstSwitchesTheTransport() throws Exception {
        Ui.phoneAfterFirstRun();
        LightState light = new LightState("ZL-SPWY-0000105-S", "spwy", "0000105", "0.9.10", "1");
        new WifiLight(light, "127.0.4.2").start();
        new BleLight(light).start();
        ControlDrawerActivity activity = Ui.mainScreenWithDeviceList();
        assertEquals(1, Ui.deviceRows(activity).size());
        View row = Ui.deviceRows(activity).get(0);
        assertTrue(Ui.shown(row.findViewById(R.id.device_bt)) && Ui.shown(row.findViewById(R.id.device_wifi)));

        Ui.click(row);
        Ui.waitFor("the light connected", () -> LightManager.getInstance().getConnectedDevice() != null
                && LightManager.getInstance().getConnectedDevice().getDeviceConnectState() == 2, 20000);
        LightDevice device = LightManager.getInstance().getConnectedDevice();
        // assertSame checks identity, so the active controller must be the same object the device
        // exposes as its HTTP controller.
        assertSame(device.getHttpController(), device.getActiveController());

        row.performLongClick();
        Ui.chooseInLatestDialog(0);
        // The controller switch is checked at once, before any wait, so the choice must swap the
        // active controller synchronously; only the link itself comes up later.
        assertSame(device.getBleController(), device.getActiveController());
        // The Bluetooth wait is the longest in the test, 30 s, and needs both the Bluetooth status
        // and the overall connect state to read 2.
        Ui.waitFor("connected over Bluetooth", () -> device.getBleConnectStatus() == 2
                && device.getDeviceConnectState() == 2, 30000);

        Ui.deviceRows(activity).get(0).performLongClick();
        Ui.chooseInLatestDialog(1);
        assertSame(device.getHttpController(), device.getActiveController());
        Ui.waitFor("connected over Wi-Fi", () -> device.getDeviceConnectState() == 2, 20000);
    }
}
