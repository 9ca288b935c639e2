/*
 * Sets a CCT light's intensity three ways from the CCT tab: dragging the slider, typing a value,
 * and toggling blackout. After each, it checks the WifiLight's state, where intensity is read as a
 * fraction of 65535, so 30 % is about 19660. A typed value over 100 must leave both the shown text
 * and the slider alone. Turning blackout off must restore the level set before it.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.fragment.TabCCTFragment;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class IntensityBlackoutTest {

    @Test
    public void theSliderTheTypedValueAndTheBlackoutButtonSetTheLightAndATypedValueOutOfRangeIsIgnored() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000502", "127.0.1.3");
        LightState state = light.getState();
        ControlDrawerActivity activity = Ui.controlScreen();
        View page = Ui.modeTab(activity, TabCCTFragment.class).requireView();

        Ui.drag(page.findViewById(R.id.intensity_slider), 300);
        Ui.waitFor("the light at 30 %", () -> Math.abs(state.getIntensity() / 65535f - 0.3f) < 0.001f, 10000);
        assertEquals("30.0%", Ui.text(page, R.id.intensity_value));

        Ui.click(page.findViewById(R.id.intensity_value));
        Ui.typeInLatestDialog("150");
        // Typing 150 is out of range: the label still reads 30.0% and the slider stays at progress
        // 300, the position the drag produced.
        assertEquals("30.0%", Ui.text(page, R.id.intensity_value));
        assertEquals(300, ((SeekBar) page.findViewById(R.id.intensity_slider)).getProgress());
        Ui.click(page.findViewById(R.id.intensity_value));
        Ui.typeInLatestDialog("72.5");
        Ui.waitFor("the light at 72.5 %", () -> Math.abs(state.getIntensity() / 65535f - 0.725f) < 0.001f, 10000);
        // Setting intensity by typing must not move the light out of CCT mode.
        assertEquals(LightState.CCT, state.getMode());

        Ui.click(page.findViewById(R.id.black_out_status));
        Ui.waitFor("the light blacked out", state::isBlackout, 10000);
        assertTrue(page.findViewById(R.id.black_out_status).isActivated());
        Ui.click(page.findViewById(R.id.black_out_status));
        Ui.waitFor("the light on again", () -> !state.isBlackout(), 10000);
        // After blackout is turned off the light returns to the 72.5 % set before it.
        assertEquals(0.725f, state.getIntensity() / 65535f, 0.001f);

        // A phone set to a comma decimal mark: the offered value, its last digit changed, is taken.
        Locale.setDefault(Locale.GERMANY);
        Ui.click(page.findViewById(R.id.intensity_value));
        String offered = Ui.offeredInLatestDialog();
        // The offered text ends in its tenths digit, so swapping that digit for 0 turns 72.5 into
        // 72, which the next wait expects.
        Ui.typeInLatestDialog(offered.substring(0, offered.length() - 1) + "0");
        Ui.waitFor("the light at 72 %", () -> Math.abs(state.getIntensity() / 65535f - 0.72f) < 0.001f, 10000);
    }
}
