/*
 * Creates a Bluetooth workspace, picks its master from the chooser dialog, and checks the listed
 * mesh. It expects the master plus both sub-lights, a group label on the grouped one, and grey
 * text for the offline one. It then drops and restores the master link with the offline light now
 * online. Finally it reopens the saved workspace and expects the mesh listed again with no master
 * chooser shown.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.BleLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OpenBtWorkspaceTest {
    /**
     * Colour of the offline_grey resource, compared against each row's name colour.
     */
    private int grey;

    @Test
    public void choosingAMasterListsItsMeshAndReopeningReconnectsToIt() throws Exception {
        Ui.phoneAfterFirstRun();
        grey = RuntimeEnvironment.getApplication().getColor(R.color.offline_grey);
        // Kept in a variable so it can be switched online between the two visits.
        BleLight.SubLight away = Ui.subLight(6, "0000202", 0, false);
        BleLight master = Ui.bleMaster("0000200", Ui.subLight(5, "0000201", 3, true), away);
        ControlDrawerActivity main = Ui.workspaceTab();
        ActivityController<WorkSpaceDetailActivity> screen = Ui.openNewBtWorkspace(main, "Stage");

        RecyclerView masters = Ui.latestDialog().findViewById(R.id.master_device_list);
        Ui.waitFor("the master listed", () -> masters.getChildCount() == 1, 30000);
        assertEquals("SPWY-0000200", Ui.text(masters.getChildAt(0), R.id.name));
        Ui.click(masters.getChildAt(0));
        // Three rows: the master itself and its two sub-lights.
        Ui.waitFor("the mesh listed", () -> Ui.subDeviceRows(screen.get()).size() == 3, 60000);
        View grouped = Ui.subDeviceRow(screen.get(), "T60C-0000201");
        assertTrue(Ui.shown(grouped.findViewById(R.id.subdevice_group_name)));
        // The group label shows the group number passed to subLight, 3 here.
        assertEquals("3", Ui.text(grouped, R.id.subdevice_group_name));
        assertEquals(grey, color(screen.get(), "T60C-0000202"));
        assertTrue(grey != color(screen.get(), "T60C-0000201"));
        assertTrue(Ui.subDeviceRow(screen.get(), "T60C-0000200") != null);

        screen.pause().stop().destroy();
        master.stop();
        // Waiting for the app to see the lost link makes the reopen below a real reconnect rather
        // than reuse of the open link.
        Ui.waitFor("the link down", () -> !LightManager.getInstance().getDeviceByName("ZL-SPWY-0000200").isMasterConnected(), 20000);
        away.online = true;
        master.start();
        WorkSpaceDetailActivity again = Ui.openWorkspace(main, 0).get();
        Ui.waitFor("the mesh listed anew", () -> Ui.subDeviceRow(again, "T60C-0000202") != null
                && color(again, "T60C-0000202") != grey, 60000);
        // Reopening the saved workspace connects to its master without showing the master list
        // dialog.
        assertNull(Ui.latestDialog().findViewById(R.id.master_device_list));
    }

    /**
     * Reads a sub-device row's name colour; the row must exist, which is why the waits check for
     * it before calling this.
     */
    private static int color(Activity screen, String light) {
        return ((TextView) Ui.subDeviceRow(screen, light).findViewById(R.id.subdevice_name)).getCurrentTextColor();
    }
}
