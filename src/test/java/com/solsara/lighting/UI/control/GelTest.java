package com.solsara.lighting.UI.control;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GelTest {

    @Test
    public void brandColourTemperatureGelAndColourSwitchAreSent() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000801", "127.0.2.4");
        ControlDrawerActivity activity = Ui.controlScreen();
        View page = Ui.modeTab(activity, "Gel");
        RecyclerView grid = page.findViewById(R.id.gelGrid);
        Ui.waitFor("the light's gel shown", () -> {
            View cell = Ui.cell(grid, R.id.lableAttr, "Bastard Amber");
            return cell != null && cell.isSelected();
        }, 20000);

        // gel_colors lists Rosco first, then Lee: 106 Primary Red, 119 Dark Blue, 124 Dark Green, ...
        Ui.tapTab(page.findViewById(R.id.tab_gel_product), Ui.string(R.string.lee));
        // Bytes 3–4 hold the gel number as a big-endian u16, so the brand change is seen once byte
        // 7 is 1 and the number is 106, Lee's first gel.
        Ui.waitFor("Lee's first gel", () -> gel(light)[7] == 1 && Ui.u16(gel(light), 3) == 106, 20000);
        Ui.tapCell(grid, R.id.lableAttr, "Dark Green");
        Ui.waitFor("the gel picked", () -> Ui.u16(gel(light), 3) == 124, 20000);
        Ui.tapTab(page.findViewById(R.id.tab_gel_colortemp), "5600K");
        // Byte 5 turns 1 once the 5600K tab is tapped.
        Ui.waitFor("5600K", () -> gel(light)[5] == 1, 20000);
        Ui.click(page.findViewById(R.id.switch_gel_color));
        // Byte 6 turns 1 once the colour switch is clicked.
        Ui.waitFor("no colour", () -> gel(light)[6] == 1, 20000);

        byte[] gel = gel(light);
        assertEquals(LightState.GEL, light.getState().getMode());
        // Picking the temperature and flipping the switch must leave the gel number and brand byte
        // as they were.
        assertEquals(124, Ui.u16(gel, 3));
        assertEquals(1, gel[7]);
    }

    private static byte[] gel(WifiLight light) {
        return light.getState().getPayload(LightState.GEL);
    }
}
