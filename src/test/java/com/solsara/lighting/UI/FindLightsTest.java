package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;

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
    }
}
