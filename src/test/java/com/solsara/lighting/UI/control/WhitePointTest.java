/*
 * Sets the HSI and RGBW white points and the RGBW calibration chip in the side drawer. It checks
 * each value in the light's control menu bytes. HSI kelvin and G/M sit at bytes 2 and 4, and RGBW
 * kelvin and G/M at bytes 6 and 8, each a big-endian u16. Bit 0x10 of byte 1 flags calibration.
 * Every step waits for its own bytes. The closing asserts show that the RGBW edits left the HSI
 * values intact.
 */
package com.solsara.lighting.UI.control;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.SeekBar;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhitePointTest {

    @Test
    public void theWhitePointsAndRgbwCalibrationSetInTheDrawersAreSentInTheControlMenu() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000601", "127.0.2.2");
        ControlDrawerActivity activity = Ui.controlScreen();
        View drawer = activity.findViewById(R.id.navigation_view);

        Ui.click(Ui.modeTab(activity, "HSI").findViewById(R.id.btn_right));
        Ui.waitFor("the HSI white point read", () -> Ui.text(drawer, R.id.edit_kelvin).equals("CCT: 5600 K"), 20000);
        SeekBar cct = drawer.findViewById(R.id.cct_seek);
        Ui.slide(cct, 0.25f);
        // Slider progress maps to 2000 K plus 50 K a step, so a progress of 24 gives 3200 K.
        int hsiKelvin = 2000 + 50 * cct.getProgress();
        Ui.waitFor("the HSI white point CCT", () -> Ui.u16(menu(light), 2) == hsiKelvin, 20000);
        Ui.click(drawer.findViewById(R.id.tint_value));
        Ui.typeInLatestDialog("0.5");
        // G/M runs from -1 to 1 and is stored as (v+1)/2 of 65535, so a typed 0.5 gives 0.75 ×
        // 65535, truncated to 49151.
        Ui.waitFor("the HSI white point G/M", () -> Ui.u16(menu(light), 4) == (int) (0.75f * 65535), 20000);

        Ui.click(Ui.modeTab(activity, "RGBW").findViewById(R.id.btn_right));
        Ui.waitFor("the RGBW white point read", () -> Ui.text(drawer, R.id.whitle_point_title).equals(Ui.string(R.string.rgbw_white_point))
                && Ui.text(drawer, R.id.edit_kelvin).equals("CCT: 5600 K"), 20000);
        Ui.click(drawer.findViewById(R.id.chip_enable));
        Ui.waitFor("RGBW calibrated", () -> (menu(light)[1] & 0x10) != 0, 20000);
        Ui.click(drawer.findViewById(R.id.edit_kelvin));
        Ui.typeInLatestDialog("3210");
        // A typed 3210 K is expected back as 3200 K, not as typed.
        Ui.waitFor("the RGBW white point CCT, rounded", () -> Ui.u16(menu(light), 6) == 3200, 20000);
        SeekBar gm = drawer.findViewById(R.id.cctSeekTint);
        Ui.slide(gm, 0.25f);
        // Progress is shifted to the -1..1 G/M range. A progress of 100 gives about 0.00001, which
        // the next wait expects as about 32767.
        float rgbwGm = (gm.getProgress() - 99.999f) / 100;
        Ui.waitFor("the RGBW white point G/M", () -> Ui.u16(menu(light), 8) == (int) ((rgbwGm + 1) / 2 * 65535), 20000);

        byte[] menu = menu(light);
        assertEquals(hsiKelvin, Ui.u16(menu, 2));
        assertEquals((int) (0.75f * 65535), Ui.u16(menu, 4));
    }

    private static byte[] menu(WifiLight light) {
        // Reads the control menu from the light's state on every call, so each poll sees the
        // latest write.
        return light.getState().readMenu(LightState.MENU_CTRL);
    }
}
