/*
 * Walks one workspace's groups through create, rename, add member, remove member, a restart and
 * delete, checking the group list and grid labels at each step. groupShows reads the first group
 * cell and label reads the group label on a light's cell; waits poll both until the screens catch
 * up. After the restart, a fresh WorkspaceManager is built and the screens are launched again, so
 * the checks see what was saved. The last part uses WifiWorkSpace directly: it adds and removes
 * groups, saves, reloads, and checks that group ids stay distinct and each group keeps its member.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.lighting.data.workspace.WifiWorkSpace;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceGroupsTest {
    /**
     * Cells in the grid and in the member dialogs are found by these shown names.
     */
    private static final String A = "SPWY-0000101", B = "SPWY-0000102";

    @Test
    public void createRenameChangeAndDeleteAGroupAndRemoveALightTheGridFollowsAndARestartKeepsIt() throws Exception {
        Ui.phoneAfterFirstRun();
        Ui.wifiLight("0000101", "127.0.6.2");
        Ui.wifiLight("0000102", "127.0.6.3");
        // The main screen is kept so it can be resumed after the detail screen is destroyed.
        ActivityController<ControlDrawerActivity> main = Ui.mainScreenWithWifiWorkspace();
        ActivityController<WorkSpaceDetailActivity> detail = Ui.openWorkspace(main, 0);
        RecyclerView groups = detail.get().findViewById(R.id.group_list);
        RecyclerView grid = detail.get().findViewById(R.id.device_list);

        ((Toolbar) detail.get().findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.detail_action_add_workgroup, 0);
        // Runs the menu action's queued work so the create dialog exists before it is read.
        Ui.idle();
        AlertDialog create = (AlertDialog) Ui.latestDialog();
        ((TextInputLayout) create.findViewById(R.id.dialog_text_input_layout_name)).getEditText().setText("Front");
        // Only A is selected, so the group starts with one member and B's label stays hidden.
        Ui.click(Ui.rowNamed(create.findViewById(R.id.subdevices_list), A).findViewById(R.id.select));
        Ui.click(create.getButton(DialogInterface.BUTTON_POSITIVE));
        Ui.waitFor("the group Front of one", () -> groups.getChildCount() == 1 && groupShows("Front", "1", groups), 30000);
        // A hidden label reads as "", so isEmpty() means B is in no group.
        Ui.waitFor("A labelled Front", () -> label(grid, A).equals("Front") && label(grid, B).isEmpty(), 30000);

        Ui.click(groups.getChildAt(0).findViewById(R.id.settings));
        // Choice 0 of the group's settings menu opens the rename input.
        Ui.chooseInLatestDialog(0);
        AlertDialog input = (AlertDialog) Ui.latestDialog();
        ((TextInputLayout) input.findViewById(R.id.dialog_text_input_layout)).getEditText().setText("Key");
        Ui.click(input.getButton(DialogInterface.BUTTON_POSITIVE));
        Ui.waitFor("the group renamed", () -> groupShows("Key", "1", groups) && label(grid, A).equals("Key"), 30000);

        Ui.click(groups.getChildAt(0).findViewById(R.id.details));
        AlertDialog members = (AlertDialog) Ui.latestDialog();
        // Selecting B adds it to the group; with both lights in a group, the dialog shows 0
        // available.
        Ui.click(Ui.rowNamed(members.findViewById(R.id.subdevices_list), B).findViewById(R.id.select));
        assertEquals(Ui.string(R.string.available_subdevices_num, 0), Ui.text(members.getWindow().getDecorView(), R.id.available_subdevices_num));
        // Cancelling the dialog is the back action, and the wait below shows B was still added.
        members.cancel(); // back
        Ui.waitFor("both in Key", () -> groupShows("Key", "2", groups) && label(grid, B).equals("Key"), 30000);

        Ui.click(Ui.rowNamed(grid, A).findViewById(R.id.settings));
        // Choice 1 of a light's settings menu takes the light out of its group, so the count drops
        // from 2 to 1.
        Ui.chooseInLatestDialog(1);
        Ui.waitFor("A out of Key", () -> groupShows("Key", "1", groups) && label(grid, A).isEmpty(), 30000);

        // The detail screen is destroyed and the main screen resumed, so the workspace row reloads
        // its group count.
        detail.pause().stop().destroy();
        main.resume();
        Ui.idle();
        assertEquals("Groups: 1", Ui.text(((RecyclerView) main.get().findViewById(R.id.recycleview_workspace_list)).getChildAt(0), R.id.txtGroup));
        main.pause().stop().destroy();

        // A new manager is built from the application so the restarted screen reads the saved
        // state.
        new WorkspaceManager(RuntimeEnvironment.getApplication());
        ActivityController<ControlDrawerActivity> restarted = Robolectric.buildActivity(ControlDrawerActivity.class).setup();
        Ui.workspaceList(restarted.get());
        detail = Ui.openWorkspace(restarted, 0);
        RecyclerView groupsAgain = detail.get().findViewById(R.id.group_list);
        RecyclerView gridAgain = detail.get().findViewById(R.id.device_list);
        Ui.waitFor("Key of B after the restart", () -> groupShows("Key", "1", groupsAgain)
                && label(gridAgain, B).equals("Key") && label(gridAgain, A).isEmpty(), 30000);

        Ui.click(groupsAgain.getChildAt(0).findViewById(R.id.settings));
        // Choice 1 of a group's settings menu asks for confirmation; the positive button then
        // deletes the group.
        Ui.chooseInLatestDialog(1);
        Ui.click(((AlertDialog) Ui.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Ui.waitFor("no group left", () -> groupsAgain.getAdapter().getItemCount() == 0 && label(gridAgain, B).isEmpty(), 30000);

        // a group added after an earlier one is deleted gets its own id, and a restart keeps each light in its group
        WifiWorkSpace stage = (WifiWorkSpace) WorkspaceManager.getInstance().getWorkspace(0);
        // List.of gives an immutable list; the ArrayList copy passed to the group is mutable.
        stage.addNewGroup("One", new ArrayList<>(List.of(0)));
        stage.addNewGroup("Two", new ArrayList<>(List.of(1)));
        // Removing "One" leaves "Two" at index 0, so "Three" becomes index 1 and must not reuse an
        // id.
        stage.removeGroup(0);
        stage.addNewGroup("Three", new ArrayList<>(List.of(0)));
        assertNotEquals(stage.getGroup(0).groupId, stage.getGroup(1).groupId);
        WorkspaceManager.getInstance().saveWorkspaces();
        // A second new manager reads back what saveWorkspaces wrote.
        WifiWorkSpace reloaded = (WifiWorkSpace) new WorkspaceManager(RuntimeEnvironment.getApplication()).getWorkspace(0);
        assertEquals(1, reloaded.getGroup(0).getSubDevicesNum());
        assertEquals(1, reloaded.getGroup(1).getSubDevicesNum());
    }

    private static boolean groupShows(String name, String count, RecyclerView groups) {
        // Only the first cell is read; before the list fills, the null check makes the result
        // false.
        View cell = groups.getChildAt(0);
        return cell != null && Ui.text(cell, R.id.groupName).equals(name) && Ui.text(cell, R.id.group_child_num).equals(count);
    }

    /** The group label of a light's cell, "" when hidden. */
    private static String label(RecyclerView grid, String light) {
        View cell = Ui.rowNamed(grid, light);
        // "?" matches neither a name nor "", so a wait using label keeps polling until the light's
        // cell exists.
        if (cell == null) return "?";
        View label = cell.findViewById(R.id.subdevice_group_name);
        return label.getVisibility() == View.VISIBLE ? Ui.text(cell, R.id.subdevice_group_name) : "";
    }
}
