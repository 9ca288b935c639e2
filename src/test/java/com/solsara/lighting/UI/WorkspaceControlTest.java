/*
 * Checks that a mode tab sends its mode to the light or group whose control is open, and that the
 * group drawer picks which members get it. Tapping B's mode icon opens B's control; HSI reaches B
 * while A keeps CCT. Back on the workspace, a group "All" of both lights is made and opened, and
 * RGBW reaches both. In the drawer, unchecking A is allowed, but unchecking B too is refused with
 * a toast, so one member stays checked. CCT then reaches B alone. Rechecking A leaves the group's
 * member count at 2.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.lighting.data.workspace.WorkspaceManager;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceControlTest {
    private static final String A = "SPWY-0000101", B = "SPWY-0000102";

    @Test
    public void modeTabsReachTheLightOrEveryGroupMemberAndTheDrawerChecksMembers() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight a = Ui.wifiLight("0000101", "127.0.6.2");
        WifiLight b = Ui.wifiLight("0000102", "127.0.6.3");
        WorkSpaceDetailActivity detail = Ui.openWorkspace(Ui.mainScreenWithWifiWorkspace(), 0).get();
        RecyclerView grid = detail.findViewById(R.id.device_list);
        Toolbar toolbar = detail.findViewById(R.id.toolBar);

        // B's cell must exist before its mode icon can be clicked.
        Ui.waitFor("B's cell", () -> Ui.rowNamed(grid, B) != null, 30000);
        Ui.click(Ui.rowNamed(grid, B).findViewById(R.id.current_mode));
        // The toolbar title names what the open control drives: a light's name here, a group's
        // name later.
        assertEquals(B, toolbar.getTitle().toString());
        selectModeTab(detail, "HSI");
        Ui.waitFor("B in HSI", () -> b.getState().getMode() == LightState.HSI, 30000);
        // A is untouched and still in CCT after B switches to HSI.
        assertEquals(LightState.CCT, a.getState().getMode());

        // Returns from B's control to the workspace view so the add-group action is on the menu.
        back(toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.detail_action_add_workgroup, 0);
        Ui.idle();
        AlertDialog create = (AlertDialog) Ui.latestDialog();
        ((TextInputLayout) create.findViewById(R.id.dialog_text_input_layout_name)).getEditText().setText("All");
        // Both lights are selected so the group has two members.
        for (String light : new String[]{A, B}) {
            Ui.click(Ui.rowNamed(create.findViewById(R.id.subdevices_list), light).findViewById(R.id.select));
        }
        Ui.click(create.getButton(DialogInterface.BUTTON_POSITIVE));
        RecyclerView groups = detail.findViewById(R.id.group_list);
        Ui.waitFor("the group cell", () -> groups.getChildCount() == 1, 30000);
        Ui.click(groups.getChildAt(0).findViewById(R.id.arrow));
        assertEquals("All", toolbar.getTitle().toString());
        // The group's device-list menu item shows its member count as its title.
        assertEquals("2", toolbar.getMenu().findItem(R.id.detail_action_group_device_list).getTitle().toString());
        selectModeTab(detail, "RGBW");
        Ui.waitFor("both in RGBW", () -> a.getState().getMode() == LightState.RGBW && b.getState().getMode() == LightState.RGBW, 30000);

        toolbar.getMenu().performIdentifierAction(R.id.detail_action_group_device_list, 0);
        Ui.waitFor("the drawer's rows", () -> detail.findViewById(R.id.recycleview_device_list) != null
                && ((RecyclerView) detail.findViewById(R.id.recycleview_device_list)).getChildCount() == 2, 30000);
        RecyclerView drawer = detail.findViewById(R.id.recycleview_device_list);
        View rowA = Ui.rowNamed(drawer, A);
        View rowB = Ui.rowNamed(drawer, B);
        // Every member starts checked when the drawer opens.
        assertTrue(rowA.findViewById(R.id.check).isActivated());
        Ui.click(rowA.findViewById(R.id.check));
        assertFalse(rowA.findViewById(R.id.check).isActivated());
        Ui.click(rowB.findViewById(R.id.check));
        // With A unchecked, unchecking B would leave no member, so the click is refused with a
        // toast and B stays checked.
        assertEquals(Ui.string(R.string.device_number_too_small), ShadowToast.getTextOfLatestToast());
        assertTrue(rowB.findViewById(R.id.check).isActivated());
        // Only checked members get the command, so CCT reaches B and A stays in RGBW.
        selectModeTab(detail, "CCT");
        Ui.waitFor("B alone in CCT", () -> b.getState().getMode() == LightState.CCT, 30000);
        assertEquals(LightState.RGBW, a.getState().getMode());
        Ui.click(rowA.findViewById(R.id.check));
        assertTrue(rowA.findViewById(R.id.check).isActivated());
        // Checks only change which members get commands; the active group still has two members.
        assertEquals(2, WorkspaceManager.getInstance().getActiveWorkspace().getActiveGroupDevice().getSubDevicesNum());
    }

    /** Waits for the mode tabs of the light's modes and picks one. */
    private static void selectModeTab(WorkSpaceDetailActivity detail, String mode) {
        // The tab row is rebuilt for the open light or group, so the wait requires all 7 tabs
        // before tags are read.
        Ui.waitFor("the mode tabs", () -> tabs(detail) != null && tabs(detail).getTabCount() == 7, 30000);
        TabLayout tabs = tabs(detail);
        // Tabs are matched by tag, not by position; if no tag equals the mode, none is selected.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (mode.equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        // Runs the work the selection queued before the caller polls the lights.
        Ui.idle();
    }

    private static TabLayout tabs(WorkSpaceDetailActivity detail) {
        return detail.findViewById(R.id.tablayout);
    }

    /**
     * The navigation button is found through its content description; get(0) throws if no view
     * matches.
     */
    private static void back(Toolbar toolbar) {
        ArrayList<View> found = new ArrayList<>();
        toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Ui.click(found.get(0));
    }
}
