/*
 * Checks the CCT page against a Wi-Fi light: dragging the kelvin and tint sliders, typing a tint
 * and a kelvin value, tapping a preset chip and choosing from the camera profile list must each
 * reach the light's CCT payload or its control menu. A typed 3230 K must round to 3250 K, and a
 * typed 1500 K, below the range, must leave the shown value unchanged.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.fragment.TabCCTFragment;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CctTest {

    @Test
    public void kelvinTintChipsAndProfileReachTheLightTypedKelvinRoundedAndRefusedOutsideItsRange() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000503", "127.0.1.4");
        LightState state = light.getState();
        byte[] menu = state.readMenu(LightState.MENU_CTRL);
        // Sets the light's camera profile to 2 before the screen opens; the profile list must
        // later show it checked.
        menu[10] = 2;
        state.writeMenu(menu);
        ControlDrawerActivity activity = Ui.controlScreen();
        View page = Ui.modeTab(activity, TabCCTFragment.class).requireView();

        // The app gives this light 2000..20000 K, in steps of 50 K.
        Ui.drag(page.findViewById(R.id.cct_seek), 50);
        Ui.waitFor("the light at 4500 K", () -> kelvin(state) == 4500, 10000);
        Ui.drag(page.findViewById(R.id.cctSeekTint), 150);
        // The tint fraction maps G/M -1..+1 onto 0..1 as (gm + 1) / 2: +0.5 gives 0.75, and -0.25
        // below gives 0.375.
        Ui.waitFor("the light at G/M +0.5", () -> Math.abs(Ui.fraction(state.getPayload(LightState.CCT), 5) - 0.75f) < 0.001f, 10000);
        Ui.click(page.findViewById(R.id.tint_value));
        Ui.typeInLatestDialog("-0.25");
        Ui.waitFor("the light at G/M -0.25", () -> Math.abs(Ui.fraction(state.getPayload(LightState.CCT), 5) - 0.375f) < 0.001f, 10000);

        Ui.click(page.findViewById(R.id.edit_kelvin));
        Ui.typeInLatestDialog("3230");
        // Rounded to the 50 K step: 3230 is 20 from 3250 and 30 from 3200, so 3250.
        Ui.waitFor("the light at 3250 K", () -> kelvin(state) == 3250, 10000);
        Ui.click(page.findViewById(R.id.edit_kelvin));
        Ui.typeInLatestDialog("1500");
        // 1500 K lies below the 2000 K floor, so the shown value stays at the last one sent.
        assertEquals("CCT: 3250 K", Ui.text(page, R.id.edit_kelvin));

        Ui.click(page.findViewById(R.id.chip_5600k));
        Ui.waitFor("the light at 5600 K", () -> kelvin(state) == 5600, 10000);

        Ui.click(page.findViewById(R.id.btn_setting));
        ListView profiles = Ui.listIn(Ui.latestDialog().getWindow().getDecorView());
        Ui.waitFor("the light's camera profile 2 checked", () -> profiles.getCheckedItemPosition() == 2, 20000);
        // Picks position 3, moving the profile from 2 to 3.
        profiles.performItemClick(profiles.getChildAt(3), 3, 3);
        Ui.waitFor("the light's camera profile 3", () -> state.readMenu(LightState.MENU_CTRL)[10] == 3, 10000);
        // Changing the profile left the kelvin at the chip's 5600.
        assertEquals(5600, kelvin(state));
    }

    /**
     * Reads bytes 3 and 4 of the CCT payload as an unsigned big-endian 16-bit value; 0x15 and 0xE0
     * give 21 * 256 + 224 = 5600.
     */
    private static int kelvin(LightState state) {
        byte[] cct = state.getPayload(LightState.CCT);
        return (cct[3] & 0xFF) << 8 | (cct[4] & 0xFF);
    }
}
