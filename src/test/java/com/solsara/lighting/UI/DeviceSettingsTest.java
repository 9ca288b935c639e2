package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.chip.ChipGroup;
import com.solsara.host.Phone;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    @Test
    public void settingsShowWhatTheLightReportsAndSendWhatTheUserPicks() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000151", "127.0.3.4");
        LightState state = light.getState();
        // the light reports: log curve, low light on, high output; fan low, LCD 70
        state.writeMenu(new byte[]{0, 0x68});
        state.writeMenu(new byte[]{1, 2, 70});
        ControlDrawerActivity activity = Ui.mainScreenWithDeviceList();
        Ui.waitFor("the light connected", () -> {
            LightDevice device = LightManager.getInstance().getConnectedDevice();
            return device != null && device.getDeviceConnectState() == 2 && device.getCurrentMode() != null;
        }, 15000);
        // Settings are opened only after the connect progress bar is gone; the wait allows up to
        // 60 s.
        Ui.waitFor("the progress bar gone", () -> activity.findViewById(R.id.progress_connect_main).getVisibility() == View.GONE, 60000);

        ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.action_device_settings, 0);
        Phone.runFor(1000);
        View drawer = activity.findViewById(R.id.navigation_view);
        // findViewById on chipsCurve is checked first because the settings view may not be
        // inflated yet, and checked() would then fail on a null group.
        Ui.waitFor("the reported values", () -> drawer.findViewById(R.id.chipsCurve) != null
                && checked(drawer, R.id.chipsCurve) == R.id.chip_log
                && checked(drawer, R.id.chips_low_light) == R.id.chips_low_light_enable
                && checked(drawer, R.id.chips_render_mode) == R.id.chip_high_output
                && checked(drawer, R.id.chips_fan) == R.id.chips_low
                && "0.9.10".equals(Ui.text(drawer, R.id.firmware_version)), 20000);
        // The bar's progress is 7 while the label shows the reported 70.
        assertEquals(7, ((SeekBar) drawer.findViewById(R.id.lcd_brightness_seek)).getProgress());
        assertEquals("LCD brightness 70", Ui.text(drawer, R.id.lcd_brightness_lable));
        assertEquals("DC 24.0V", Ui.text(drawer, R.id.power_value));
        assertEquals("T30S-000151", Ui.text(drawer, R.id.serial_no));
        assertEquals("35.0°C", Ui.text(drawer, R.id.temp_value));

        Ui.click(drawer.findViewById(R.id.chip_scurve));
        // Each wait masks only the field it changed in menu 0's second byte, starting from 0x68:
        // S-curve sets 0xC0, low light off clears 0x20 and high colour clears 0x08.
        Ui.waitFor("S-curve on the light", () -> (state.readMenu(0)[1] & 0xC0) == 0xC0, 15000);
        Ui.click(drawer.findViewById(R.id.chips_low_light_disable));
        Ui.waitFor("low light off on the light", () -> (state.readMenu(0)[1] & 0x20) == 0, 15000);
        Ui.click(drawer.findViewById(R.id.chip_high_color));
        Ui.waitFor("high colour on the light", () -> (state.readMenu(0)[1] & 0x08) == 0, 15000);
        // The whole byte equal to 0xC0 proves that no bit from 0x68 other than the three changed
        // fields stayed set.
        assertEquals((byte) 0xC0, state.readMenu(0)[1]);
        Ui.click(drawer.findViewById(R.id.chips_mid));
        Ui.waitFor("fan mid on the light", () -> state.readMenu(1)[1] == 1, 15000);
        // a tap at 30 % of the LCD bar's track
        SeekBar lcd = drawer.findViewById(R.id.lcd_brightness_seek);
        // The x position is the left padding plus 30 % of the track between the paddings; for
        // example, width 100 with padding 10 each side gives 10 + 80 × 0.3 = 34.
        float x = lcd.getPaddingLeft() + (lcd.getWidth() - lcd.getPaddingLeft() - lcd.getPaddingRight()) * 0.3f;
        Ui.touch(lcd, MotionEvent.ACTION_DOWN, x, lcd.getHeight() / 2f);
        Ui.touch(lcd, MotionEvent.ACTION_UP, x, lcd.getHeight() / 2f);
        Ui.waitFor("LCD 30 on the light", () -> state.readMenu(1)[2] == 30, 15000);
        assertEquals("LCD brightness 30", Ui.text(drawer, R.id.lcd_brightness_lable));
    }

    /**
     * Returns the checked chip's id in the named ChipGroup within the drawer, so callers can
     * compare it to a chip id.
     */
    private static int checked(View drawer, int group) {
        return ((ChipGroup) drawer.findViewById(group)).getCheckedChipId();
    }
}
