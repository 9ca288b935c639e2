package com.solsara.lighting.UI.control;

import android.view.View;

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

        Ui.tapTab(page.findViewById(R.id.tab_source_cagetory), Ui.string(R.string.SourceMatching_Category_Discharge));
        Ui.tapCell(page.findViewById(R.id.sourceGrid), R.id.lableAttr, Ui.string(R.string.SourceMatching_Discharge_Metal_Halide));
        Ui.waitFor("discharge 4, metal halide", () -> source(light)[3] == 2 && source(light)[4] == 4, 20000);
        Ui.tapTab(page.findViewById(R.id.tab_source_cagetory), Ui.string(R.string.SourceMatching_Category_Other));
        Ui.tapCell(page.findViewById(R.id.sourceGrid), R.id.lableAttr, Ui.string(R.string.SourceMatching_Other_Candle));
        Ui.waitFor("other 0, candle", () -> source(light)[3] == 3 && source(light)[4] == 0
                && light.getState().getMode() == LightState.SOURCE, 20000);
    }

    private static byte[] source(WifiLight light) {
        return light.getState().getPayload(LightState.SOURCE);
    }
}
