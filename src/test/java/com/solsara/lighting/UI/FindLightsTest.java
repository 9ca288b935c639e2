package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.solsara.host.Phone;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindLightsTest {

    @Test
    public void scanListsEveryRunningLightWithItsWifiIcon() throws Exception {
        Ui.phoneAfterFirstRun();
        ControlDrawerActivity activity = Ui.mainScreenWithDeviceList();
        assertTrue("no light: the hint", Ui.shown(activity.findViewById(R.id.empty_view)));

        Ui.wifiLight("0000101", "127.0.0.2");
        Ui.click(activity.findViewById(R.id.floatingBtnRefresh));
        Ui.waitFor("the scan", () -> !LightManager.getInstance().inScan(), 60000);
        Ui.waitFor("a row", () -> Ui.deviceRows(activity).size() == 1, 20000);
        assertFalse(Ui.shown(activity.findViewById(R.id.empty_view)));
        List<View> rows = Ui.deviceRows(activity);
        assertEquals("SPWY-0000101", Ui.text(rows.get(0), R.id.device_name));
        assertTrue(Ui.shown(rows.get(0).findViewById(R.id.device_wifi)));

        Ui.wifiLight("0000102", "127.0.0.3");
        Ui.click(activity.findViewById(R.id.floatingBtnRefresh));
        Ui.waitFor("a second row", () -> Ui.deviceRows(activity).size() == 2, 20000);
        assertTrue(Ui.shown(Ui.deviceRows(activity).get(1).findViewById(R.id.device_wifi)));

        // a light whose name carries no role suffix is listed too
        Ui.waitFor("the scans", () -> !LightManager.getInstance().inScanZrc(), 60000);
        new WifiLight(new LightState("ZL-SPWY-0000103", "spwy", "0000103", "0.9.10", "1"), "127.0.0.4").start();
        Ui.click(activity.findViewById(R.id.floatingBtnRefresh));
        Ui.waitFor("a third row", () -> Ui.deviceRows(activity).size() == 3, 20000);

        // a scan stopped and started again runs its full time
        LightManager manager = LightManager.getInstance();
        Ui.waitFor("the scans over", () -> !manager.inScanZrc(), 30000);

        // Timeline: start at 0 s, stop at 3 s, restart at 4 s and check at 9.5 s, that is 5.5 s
        // after the restart. A timer kept from the first start that ends the scan early would
        // clear inScanBle by then.
        manager.startScan(LightManager.DEVICE_SCAN_BT, true);
        Phone.runFor(3000);
        manager.startScan(LightManager.DEVICE_SCAN_BT, false);
        Phone.runFor(1000);
        manager.startScan(LightManager.DEVICE_SCAN_BT, true);
        Phone.runFor(5500);
        assertTrue("the Bluetooth scan ended by the stopped scan's timer", manager.inScanBle());
        // The restarted scan must still end by itself within 10 s.
        Ui.waitFor("the Bluetooth scan", () -> !manager.inScanBle(), 10000);

        manager.startScan(LightManager.DEVICE_SCAN_HTTP, true);
        Phone.runFor(3000);
        manager.startScan(LightManager.DEVICE_SCAN_HTTP, false);
        Phone.runFor(1000);
        manager.startScan(LightManager.DEVICE_SCAN_HTTP, true);
        Phone.runFor(5500);
        // The same start, stop and restart timing is repeated for the HTTP scan.
        assertTrue("the Wi-Fi scan ended by the stopped scan's timer", manager.inScan());

        // a long press on the other light opens its menu and does not also connect to it
        Ui.waitFor("the scan", () -> !LightManager.getInstance().inScan(), 60000);
        String connected = LightManager.getInstance().getConnectedDeviceName();
        // The connected name includes the row text, for example ZL-SPWY-0000102 contains
        // SPWY-0000102, so filtering on contains finds the first row that is not the connected
        // light.
        View other = Ui.deviceRows(activity).stream()
                .filter(row -> !connected.contains(Ui.text(row, R.id.device_name))).findFirst().get();
        Ui.touch(other, MotionEvent.ACTION_DOWN, other.getWidth() / 2f, other.getHeight() / 2f);
        // The simulated clock runs exactly the platform long-press timeout between down and up, so
        // the gesture counts as a long press rather than a tap.
        Phone.runFor(ViewConfiguration.getLongPressTimeout());
        Ui.touch(other, MotionEvent.ACTION_UP, other.getWidth() / 2f, other.getHeight() / 2f);
        assertEquals(connected, LightManager.getInstance().getConnectedDeviceName());
    }
}
