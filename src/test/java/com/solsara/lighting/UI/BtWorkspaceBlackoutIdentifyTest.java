/*
 * Checks the blackout and identify buttons in one sub-device cell of a Bluetooth workspace. Two
 * sub-lights sit under one master; each button is tapped twice on the first light's cell, which
 * must turn that light's state on and then off again while the second light stays untouched, and
 * the button must show as activated while the state is on.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.BleLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtWorkspaceBlackoutIdentifyTest {

    @Test
    public void theBlackoutAndIdentifyButtonsOfASubDeviceSwitchThatLight() throws Exception {
        Ui.phoneAfterFirstRun();
        BleLight.SubLight light = Ui.subLight(5, "0000201", 0, true);
        BleLight.SubLight other = Ui.subLight(6, "0000202", 0, true);
        Ui.bleMaster("0000200", light, other);
        WorkSpaceDetailActivity screen = Ui.btWorkspaceWithMaster(Ui.workspaceTab(), 3).get();

        tap(screen, R.id.light_OnOff);
        Ui.waitFor("the light blacked out", () -> light.state.isBlackout(), 20000);
        // Checked once the first light is blacked out, so a command that went to the whole mesh
        // would show here.
        assertFalse(other.state.isBlackout());
        Ui.waitFor("its cell showing blackout", () -> shows(screen, R.id.light_OnOff), 20000);
        tap(screen, R.id.light_OnOff);
        Ui.waitFor("the light on again", () -> !light.state.isBlackout(), 20000);

        tap(screen, R.id.location_flash);
        Ui.waitFor("the light identifying", () -> light.state.isIdentify(), 20000);
        // As with blackout, identify must reach only the light whose cell was tapped.
        assertFalse(other.state.isIdentify());
        Ui.waitFor("its cell showing identify", () -> shows(screen, R.id.location_flash), 20000);
        tap(screen, R.id.location_flash);
        Ui.waitFor("the light no longer identifying", () -> !light.state.isIdentify(), 20000);
    }

    /**
     * The button's activated flag is the cell's on-screen sign that the state is on.
     */
    private static boolean shows(Activity screen, int button) {
        return Ui.subDeviceRow(screen, "T60C-0000201").findViewById(button).isActivated();
    }

    /**
     * Both helpers look the row up by name on every call, so a cell rebuilt after an update is
     * still found.
     */
    private static void tap(Activity screen, int button) {
        Ui.click(Ui.subDeviceRow(screen, "T60C-0000201").findViewById(button));
    }
}
