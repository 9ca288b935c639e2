package com.solsara.lighting.UI.control;

import android.view.View;

import com.solsara.host.Phone;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceMatchingTest {

    @Test
    public void aSourcePickedUnderACategoryTabIsSent() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000901", "127.0.2.5");
        ControlDrawerActivity activity = Ui.controlScreen();
        View page = Ui.modeTab(activity, "Source Matching");

        pick(page, R.string.SourceMatching_Category_Discharge, R.string.SourceMatching_Discharge_Metal_Halide);
        // Byte 3 holds the category and byte 4 the source within it: discharge is 2 and metal
        // halide 4.
        Ui.waitFor("discharge 4, metal halide", () -> source(light)[3] == 2 && source(light)[4] == 4, 20000);
        pick(page, R.string.SourceMatching_Category_Other, R.string.SourceMatching_Other_Candle);
        // Other is category 3 and candle is source 0. The mode check confirms the light switched
        // to source mode, not only its payload.
        Ui.waitFor("other 0, candle", () -> source(light)[3] == 3 && source(light)[4] == 0
                && light.getState().getMode() == LightState.SOURCE, 20000);
    }

    /**
     * Taps the category tab, then the source once it shows. The page jumps to the light's own
     * source when it first reads it back, so the tab is tapped again until the source shows.
     */
    private static void pick(View page, int category, int source) {
        Ui.waitFor("the source shown", () -> {
            Ui.tapTab(page.findViewById(R.id.tab_source_cagetory), Ui.string(category));
            Ui.idle();
            View cell = Ui.cell(page.findViewById(R.id.sourceGrid), R.id.lableAttr, Ui.string(source));
            // performClick returns true only when a click listener ran, so a cell that is present
            // but not yet wired makes the loop tap the tab again.
            return cell != null && cell.performClick();
        }, 10000);
        // Gives the click's send time to run before the next pick taps a tab.
        Phone.runFor(100);
    }

    private static byte[] source(WifiLight light) {
        return light.getState().getPayload(LightState.SOURCE);
    }
}
