package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectLightTest {

    @Test
    public void choosingALightConnectsItShowsItsModesAndValuesThenOfflineWhenItStops() throws Exception {
        Ui.phoneAfterFirstRun();
        Ui.wifiLight("0000101", "127.0.0.2");
        WifiLight second = Ui.wifiLight("0000102", "127.0.0.3");
        ControlDrawerActivity activity = Ui.mainScreenWithDeviceList();
        Ui.waitFor("two rows", () -> Ui.deviceRows(activity).size() == 2, 10000);

        // The list order is not fixed, so the row index comes from the first row's name: if row 0
        // reads SPWY-0000102 it is used, else row 1; the index is reused later for the offline
        // check.
        int row = Ui.text(Ui.deviceRows(activity).get(0), R.id.device_name).equals("SPWY-0000102") ? 0 : 1;
        Ui.click(Ui.deviceRows(activity).get(row));
        Ui.waitFor("the second light connected", () -> {
            LightDevice device = LightManager.getInstance().getConnectedDevice();
            return device != null && device.getDeviceName().equals("ZL-SPWY-0000102") && device.getDeviceConnectState() == 2;
        }, 15000);
        // contentEquals compares the title as a CharSequence, so this works whatever CharSequence
        // type the toolbar holds.
        Ui.waitFor("the toolbar title", () -> "SPWY-0000102".contentEquals(((Toolbar) activity.findViewById(R.id.toolBar)).getTitle()), 5000);

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        // Tab count and dropdown count are both 7, so the two mode pickers must list the same
        // number of modes.
        assertEquals(7, tabs.getTabCount());
        assertEquals("CCT", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        AutoCompleteTextView dropDown = (AutoCompleteTextView) ((TextInputLayout) activity.findViewById(R.id.menu)).getEditText();
        assertEquals(7, dropDown.getAdapter().getCount());
        assertEquals("CCT: 5600 K", Ui.text(activity.findViewById(R.id.detail_fragment_container), R.id.edit_kelvin));

        second.stop();
        Ui.waitFor("the light offline", () -> LightManager.getInstance().getConnectedDevice().getDeviceConnectState() == 0, 20000);
        int offline = activity.getColor(R.color.design_default_color_error);
        // The colour is read once before the wait, so each poll compares plain ints.
        Ui.waitFor("the row shown offline", () -> ((TextView) Ui.deviceRows(activity).get(row)
                .findViewById(R.id.device_name)).getCurrentTextColor() == offline, 5000);
    }
}
