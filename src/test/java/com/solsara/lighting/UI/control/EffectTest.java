/*
 * Checks the Effect page of the control screen against one Wi-Fi light's effect payload. The page
 * starts at no effect; Candle is picked in the drawer and starts playing. Its two option cells, a
 * speed slider and colour temperature chips, change the payload. The right-hand button stops
 * Candle and plays it again, and the options stay as set. A second test checks that an effect
 * config with id 1 survives a round trip through its JSON string.
 */
package com.solsara.lighting.UI.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.lighting.UI.dataprovider.EffectOptDataProvider;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightModeConfig;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectTest {

    @Test
    public void anEffectPickedInTheDrawerStartsStopsAndTakesItsOptions() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0001001", "127.0.2.6");
        ControlDrawerActivity activity = Ui.controlScreen();
        View page = Ui.modeTab(activity, "Effect");
        ExtendedFloatingActionButton current = page.findViewById(R.id.effect_choice);
        // The icon is set only once the page has read the light's current effect, which is none.
        Ui.waitFor("the light's effect shown", () -> current.getIcon() != null, 20000);
        assertEquals(Ui.string(R.string.Effect_None), current.getText().toString());

        Ui.click(current);
        View drawer = activity.findViewById(R.id.navigation_view);
        // The list's cells are bound after the drawer opens, so the wait requires the Candle cell.
        Ui.waitFor("the effect list", () -> drawer.findViewById(R.id.recycler_view) != null
                && Ui.cell(drawer.findViewById(R.id.recycler_view), R.id.lableName, Ui.string(R.string.Effect_Candle)) != null, 20000);
        Ui.tapCell(drawer.findViewById(R.id.recycler_view), R.id.lableName, Ui.string(R.string.Effect_Candle));
        // Byte 3 reads 1 once Candle is picked, and byte 4 is 0 while playing and 2 once stopped.
        Ui.waitFor("candle playing", () -> effect(light)[3] == 1 && effect(light)[4] == 0, 20000);

        // Candle's options: a speed slider and a colour temperature chip row
        RecyclerView options = page.findViewById(R.id.effect_grid);
        // Candle shows two option cells: the speed slider first, the chips second.
        Ui.waitFor("candle's options", () -> options.getChildCount() == 2, 20000);
        SeekBar speed = options.getChildAt(0).findViewById(R.id.slider);
        Ui.slide(speed, 0.5f);
        // The sent speed is (progress + 10) / 10 / 120 * 65535, truncated; progress 590 gives 600,
        // so 60 / 120 * 65535 = 32767.5, sent as 32767.
        int cur = speed.getProgress() + 10;
        Ui.waitFor("the speed", () -> Ui.u16(effect(light), 5) == (int) (cur / 10f / 120 * 65535), 20000);
        // The chip is found by its tag, and cool white sets byte 7 to 2.
        Ui.click(options.getChildAt(1).findViewWithTag(EffectOptDataProvider.EFFECT_CCT_COOL_WHITE));
        Ui.waitFor("cool white", () -> effect(light)[7] == 2, 20000);

        // The same button stops a playing effect and starts a stopped one.
        Ui.click(page.findViewById(R.id.btn_right));
        Ui.waitFor("candle stopped", () -> effect(light)[4] == 2, 20000);
        Ui.click(page.findViewById(R.id.btn_right));
        Ui.waitFor("candle playing again", () -> effect(light)[4] == 0, 20000);
        // After the replay, effect, speed and colour temperature are all sent again as they were
        // set.
        assertEquals(1, effect(light)[3]);
        assertEquals((int) (cur / 10f / 120 * 65535), Ui.u16(effect(light), 5));
        assertEquals(2, effect(light)[7]);
    }

    @Test
    public void anEffectPickedWithoutAnIntensityIsRestoredFromItsJson() {
        // the drawer picks an effect without an intensity
        LightModeConfig restored = LightModeConfig.newInstanceFromString(new LightEffectConfig(1).getJsonString());
        assertTrue(restored instanceof LightEffectConfig);
        assertEquals(1, ((LightEffectConfig) restored).getEffectId());
    }

    /**
     * Reads the light's current effect payload, so each poll sees the newest bytes.
     */
    private static byte[] effect(WifiLight light) {
        return light.getState().getPayload(LightState.EFFECT);
    }
}
