/*
 * Drives the menus of a Bluetooth workspace's cells against two masters: deleting an offline
 * sub-light, resetting the network, replacing the master with a second one, and renaming the new
 * master while its own light is offline. Each step is judged by the master's mesh size and by the
 * rows of the grid.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.solsara.host.Phone;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.lighting.data.workspace.WorkspaceManager;
import com.solsara.standin.BleLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtWorkspaceMasterMenuTest {

    @Test
    public void deletingAnOfflineLightResettingTheNetworkAndReplacingTheMasterChangeTheMesh() throws Exception {
        Ui.phoneAfterFirstRun();
        // The second and third sub-lights are passed false; later steps treat 0000202 and 0000203
        // as the offline ones.
        BleLight master = Ui.bleMaster("0000200", Ui.subLight(5, "0000201", 0, true),
                Ui.subLight(6, "0000202", 0, false), Ui.subLight(7, "0000203", 0, false));
        BleLight other = Ui.bleMaster("0000300", Ui.subLight(5, "0000301", 0, true));
        Activity screen = Ui.btWorkspaceWithMaster(Ui.workspaceTab(), 4).get();
        // the full mesh reports asked for on connecting are all in before a light is deleted:
        // a later one would list it again
        Phone.runFor(3000);

        menu(screen, "T60C-0000202", 0); // the offline light's menu: delete
        // The mesh starts with four entries, the master's own light and three sub-lights, so three
        // means one light was deleted.
        Ui.waitFor("the light gone from the master", () -> master.getMesh().size() == 3, 20000);
        Ui.waitFor("the light gone from the grid", () -> Ui.subDeviceRow(screen, "T60C-0000202") == null, 20000);

        menu(screen, "T60C-0000200", 2); // the master's menu: reset network
        // Resetting drops the remaining offline light, 0000203, leaving the master's own light and
        // 0000201.
        Ui.waitFor("the offline light dropped by the master", () -> master.getMesh().size() == 2, 20000);
        Ui.waitFor("the grid listed anew", () -> Ui.subDeviceRows(screen).size() == 2
                && Ui.subDeviceRow(screen, "T60C-0000203") == null, 30000);

        menu(screen, "T60C-0000200", 1); // the master's menu: replace master
        // The replacement is chosen by its shown name, without the "ZL-" prefix.
        Ui.pickMaster("SPWY-0000300");
        Ui.waitFor("the new master's mesh", () -> Ui.subDeviceRow(screen, "T60C-0000301") != null
                && Ui.subDeviceRows(screen).size() == 2, 30000);
        assertNull(Ui.subDeviceRow(screen, "T60C-0000201"));
        // The workspace keeps the new master's full name, prefix included.
        assertEquals("ZL-SPWY-0000300", WorkspaceManager.getInstance().getWorkspace(0).getMainDeviceName());

        other.getMesh().get(0).online = false; // the new master's own light goes offline
        // A gray circle in the status icon is how the cell shows the master offline.
        Ui.waitFor("the master shown offline", () -> Ui.imageOf(Ui.subDeviceRow(screen, "T60C-0000300")
                .findViewById(R.id.status_light)) == R.drawable.gray_circle, 10000);
        menu(screen, "T60C-0000300", 0); // the master's menu: rename
        Ui.typeInLatestDialog("Key");
        // After the rename the master's row is found under its new name, "Key".
        Ui.waitFor("the renamed master", () -> Ui.subDeviceRow(screen, "Key") != null, 10000);
        // The rename left the new master's mesh at its two entries.
        assertEquals(2, other.getMesh().size());
    }

    private static void menu(Activity screen, String light, int entry) {
        Ui.click(Ui.subDeviceRow(screen, light).findViewById(R.id.settings));
        Ui.chooseInLatestDialog(entry);
    }
}
