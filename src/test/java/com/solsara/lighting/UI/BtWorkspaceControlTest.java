/*
 * Checks where the mode tabs of a Bluetooth workspace send their writes. Opening control from the
 * lone light's cell and picking HSI must change only that light. After the screen is rebuilt,
 * opening the first group must first bring its second light to the first light's mode, GEL, and
 * picking RGBW must then change both grouped lights, while the lone light and the master's own
 * light keep their modes.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.BleLight;
import com.solsara.standin.LightState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BtWorkspaceControlTest {

    @Test
    public void theModeTabsWriteToTheChosenSubLightOrToEveryLightOfItsGroup() throws Exception {
        Ui.phoneAfterFirstRun();
        BleLight.SubLight first = Ui.subLight(5, "0000201", 2, true);
        // The first light is put in GEL so it differs from the second; the later wait for the
        // second light to reach GEL is what shows the group taking its first light's mode.
        first.state.writeMode(new byte[]{LightState.GEL});
        BleLight.SubLight second = Ui.subLight(6, "0000202", 2, true);
        BleLight.SubLight alone = Ui.subLight(7, "0000203", 0, true);
        BleLight master = Ui.bleMaster("0000200", first, second, alone);
        ControlDrawerActivity main = Ui.workspaceTab();
        ActivityController<WorkSpaceDetailActivity> screen = Ui.btWorkspaceWithMaster(main, 4);

        Ui.click(Ui.subDeviceRow(screen.get(), "T60C-0000203").findViewById(R.id.current_mode));
        pickTab(screen.get(), "HSI");
        Ui.waitFor("the light in HSI", () -> alone.state.getMode() == LightState.HSI, 20000);
        // The grouped second light reads CCT, not HSI, so the write went only to the chosen light.
        assertEquals(LightState.CCT, second.state.getMode());

        // the workspace screen keeps one control page, which cannot be shown a second time: reopened
        screen.pause().stop().destroy();
        WorkSpaceDetailActivity again = Ui.openWorkspace(main, 0).get();
        // This wait allows 60 s, longer than the others, as the reopened screen has to list the
        // group again.
        Ui.waitFor("the group grid", () -> !Ui.groupRows(again).isEmpty(), 60000);
        Ui.click(Ui.groupRows(again).get(0).findViewById(R.id.arrow));
        // the group takes the mode of its first light
        Ui.waitFor("the group in step", () -> second.state.getMode() == LightState.GEL, 20000);
        pickTab(again, "RGBW");
        Ui.waitFor("the group in RGBW", () -> first.state.getMode() == LightState.RGBW
                && second.state.getMode() == LightState.RGBW, 20000);
        assertEquals(LightState.HSI, alone.state.getMode());
        // Entry 0 of the mesh is the master's own light, which no step here should have switched.
        assertEquals(LightState.CCT, master.getMesh().get(0).state.getMode());
    }

    /**
     * Tabs are matched by their tag rather than their shown text, and the tab's view is clicked so
     * the selection goes through the tab's own click handling.
     */
    private static void pickTab(Activity screen, String mode) {
        TabLayout tabs = screen.findViewById(R.id.tablayout);
        // The seven tabs appear only after the page has loaded, so the count is awaited before any
        // tag is read.
        Ui.waitFor("the mode tabs", () -> tabs.getTabCount() == 7, 20000);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getTabAt(i).view;
            if (mode.equals(tabs.getTabAt(i).getTag())) Ui.click(tab);
        }
    }
}
