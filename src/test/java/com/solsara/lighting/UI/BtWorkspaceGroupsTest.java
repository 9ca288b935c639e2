/*
 * Takes one group through its life in a Bluetooth workspace with three sub-lights: creating
 * "Front" from the first two, adding the third and removing the first in the members dialog,
 * dropping the third through its own cell menu, renaming the group to "Back" and deleting it.
 * After each step it waits first for the group ids held in the master's mesh and then for the
 * grid's labels and group rows, so both the light side and the screen side are checked.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.solsara.host.Phone;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.BleLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtWorkspaceGroupsTest {

    @Test
    public void groupsMadeInTheWorkspaceAreHeldByTheMasterAndShownInTheGrid() throws Exception {
        Ui.phoneAfterFirstRun();
        BleLight master = Ui.bleMaster("0000200", Ui.subLight(5, "0000201", 0, true),
                Ui.subLight(6, "0000202", 0, true), Ui.subLight(7, "0000203", 0, true));
        WorkSpaceDetailActivity screen = Ui.btWorkspaceWithMaster(Ui.workspaceTab(), 4).get();

        ((Toolbar) screen.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.detail_action_add_workgroup, 0);
        // Gives the menu action time to show its dialog before latestDialog is read.
        Phone.runFor(300);
        AlertDialog create = (AlertDialog) Ui.latestDialog();
        ((TextInputLayout) create.findViewById(R.id.dialog_text_input_layout_name)).getEditText().setText("Front");
        // The two checks select the first two lights; the third stays out of the new group.
        check(create, "T60C-0000201");
        check(create, "T60C-0000202");
        Ui.click(create.getButton(DialogInterface.BUTTON_POSITIVE));
        // Four ids for three sub-lights: the first mesh entry is never grouped here and stays 0,
        // while the two checked lights now carry group id 1.
        Ui.waitFor("the master grouping two lights", () -> groups(master).equals("0 1 1 0"), 20000);
        Ui.waitFor("the grid showing the group", () -> "Front".equals(label(screen, "T60C-0000201"))
                && "Front".equals(label(screen, "T60C-0000202")), 20000);
        assertEquals("Front", Ui.text(Ui.groupRows(screen).get(0), R.id.groupName));

        // The details button opens the members dialog, whose check marks act on the group right
        // away.
        Ui.click(Ui.groupRows(screen).get(0).findViewById(R.id.details));
        AlertDialog members = (AlertDialog) Ui.latestDialog();
        check(members, "T60C-0000203");
        // This wait runs while the dialog is still open, so each tap is written to the master at
        // once rather than on closing.
        Ui.waitFor("a third light grouped", () -> groups(master).equals("0 1 1 1"), 20000);
        // Tapping an already checked light unchecks it, taking the first light out: "0 1 1 1"
        // becomes "0 0 1 1".
        check(members, "T60C-0000201");
        Ui.waitFor("the first light out", () -> groups(master).equals("0 0 1 1"), 20000);
        // Cancelling only closes the dialog; the membership changes already made stay.
        members.cancel();
        Ui.waitFor("the grid following", () -> label(screen, "T60C-0000201") == null
                && "Front".equals(label(screen, "T60C-0000203")), 20000);

        Ui.click(Ui.subDeviceRow(screen, "T60C-0000203").findViewById(R.id.settings));
        // Entry 1 of a light's cell menu takes that light out of its group, as the wait on "0 0 1
        // 0" confirms.
        Ui.chooseInLatestDialog(1);
        Ui.waitFor("the light out of its group", () -> groups(master).equals("0 0 1 0"), 20000);
        Ui.waitFor("its label gone", () -> label(screen, "T60C-0000203") == null, 20000);

        Ui.click(Ui.groupRows(screen).get(0).findViewById(R.id.settings));
        // Entry 0 of the group's menu opens the rename dialog; entry 1, used below, asks to delete
        // it.
        Ui.chooseInLatestDialog(0);
        AlertDialog rename = (AlertDialog) Ui.latestDialog();
        ((TextInputLayout) rename.findViewById(R.id.dialog_text_input_layout)).getEditText().setText("Back");
        Ui.click(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        Ui.waitFor("the new name in the grid", () -> "Back".equals(label(screen, "T60C-0000202")), 20000);
        assertEquals("Back", Ui.text(Ui.groupRows(screen).get(0), R.id.groupName));

        Ui.click(Ui.groupRows(screen).get(0).findViewById(R.id.settings));
        Ui.chooseInLatestDialog(1);
        // Confirms the delete in the dialog the menu entry raised.
        Ui.click(((AlertDialog) Ui.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Ui.waitFor("the master without groups", () -> groups(master).equals("0 0 0 0"), 20000);
        Ui.waitFor("the grid without groups", () -> label(screen, "T60C-0000202") == null && Ui.groupRows(screen).isEmpty(), 20000);
        // With no group left, the group title area is hidden as well as the rows.
        assertFalse(Ui.shown(screen.findViewById(R.id.group_title_container)));
    }

    /** The group ids the master holds, in the order of its mesh. */
    private static String groups(BleLight master) {
        StringBuilder ids = new StringBuilder();
        for (BleLight.SubLight light : master.getMesh()) {
            // Ids are joined with single spaces and no leading space, so the string can be
            // compared whole, e.g. "0 1 1 0".
            ids.append(ids.length() > 0 ? " " : "").append(light.group);
        }
        return ids.toString();
    }

    /** The group label of a sub-device's cell, or null when none is shown. */
    private static String label(Activity screen, String name) {
        View row = Ui.subDeviceRow(screen, name);
        // Null covers both a missing row and a label that is not VISIBLE, so a wait treats a
        // removed cell like an unlabelled one.
        return row != null && row.findViewById(R.id.subdevice_group_name).getVisibility() == View.VISIBLE
                ? Ui.text(row, R.id.subdevice_group_name) : null;
    }

    /** Taps the check mark of a light in the group dialog. */
    private static void check(AlertDialog dialog, String name) {
        for (View row : Ui.children(dialog.findViewById(R.id.subdevices_list))) {
            // Every row with a matching name is tapped; since a tap toggles, calling this on a
            // checked light unchecks it.
            if (Ui.text(row, R.id.subdevice_name).equals(name)) Ui.click(row.findViewById(R.id.select));
        }
    }
}
