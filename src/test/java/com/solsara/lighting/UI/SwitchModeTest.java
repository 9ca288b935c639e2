/*
 * Switches a WifiLight's mode from the app in two ways, by a mode tab and by the drop-down list.
 * It checks that the light follows and that tab and drop-down agree. It then changes the mode from
 * the light's side and expects the app to select the CCT tab and show the kelvin and intensity the
 * light reports.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.solsara.host.Phone;
import com.solsara.host.Screen;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.fragment.TabCCTFragment;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchModeTest {

    @Test
    public void tabsAndTheDropDownSwitchTheLightAndTheModeItReportsSelectsItsTab() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000501", "127.0.1.2");
        ControlDrawerActivity activity = Ui.controlScreen();
        TabLayout tabs = activity.findViewById(R.id.tablayout);

        Ui.click(tabs.getTabAt(1).view);
        Ui.waitFor("the light in HSI", () -> light.getState().getMode() == LightState.HSI, 10000);

        AutoCompleteTextView dropDown = (AutoCompleteTextView) ((TextInputLayout) activity.findViewById(R.id.menu)).getEditText();
        dropDown.showDropDown();
        Phone.runFor(200);
        // The drop-down list lives in its own popup window, the most recent one on screen.
        ListView list = Ui.listIn(Screen.windows().get(Screen.windows().size() - 1));
        assertEquals("RGBW", list.getAdapter().getItem(5));
        // Position 5 is RGBW, as checked above; the click goes through the list so its item
        // listener runs.
        list.performItemClick(list.getChildAt(5), 5, 5);
        Ui.waitFor("the light in RGBW", () -> light.getState().getMode() == LightState.RGBW, 10000);
        assertEquals("RGBW", tabs.getTabAt(tabs.getSelectedTabPosition()).getTag());
        assertEquals("RGBW", dropDown.getText().toString());

        // The light is switched on its own panel: CCT 3200 K at 25 %.
        byte[] cct = light.getState().getPayload(LightState.CCT);
        // Byte 0 names the mode, and bytes 3 and 4 hold the kelvin high byte first: 3200 is
        // 0x0C80, so 12 then 0x80.
        cct[0] = LightState.CCT;
        cct[1] = 0x40;
        cct[2] = 0x00;
        cct[3] = (byte) (3200 >> 8);
        cct[4] = (byte) 3200;
        // The mode is written on the light itself, not sent by the app, so the app can only learn
        // it from what the light reports.
        light.getState().writeMode(cct);
        Ui.waitFor("the CCT tab showing the light's values", () -> "CCT".equals(tabs.getTabAt(tabs.getSelectedTabPosition()).getTag())
                && "CCT: 3200 K".equals(Ui.text(Ui.modeTab(activity, TabCCTFragment.class).requireView(), R.id.edit_kelvin))
                && "25.0%".equals(Ui.text(Ui.modeTab(activity, TabCCTFragment.class).requireView(), R.id.intensity_value)), 10000);
    }
}
