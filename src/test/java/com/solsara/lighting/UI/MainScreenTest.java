/*
 * Opens the main screen after a first run with no lights and checks its layout: two workspace
 * tabs, four toolbar actions, the empty-state view, and a scan in progress with its spinner. It
 * then opens the device drawer from the toolbar and checks that the second tab hides the
 * device-list action. Last, it closes the screen and checks that a Bluetooth-on broadcast no
 * longer starts a scan.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.Gravity;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;
import com.solsara.host.Phone;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void showsTabsToolbarEmptyStateScanProgressAndOpensTheDeviceList() {
        Ui.phoneAfterFirstRun();
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // before the short run that follows.
        ActivityController<ControlDrawerActivity> screen = Robolectric.buildActivity(ControlDrawerActivity.class).setup();
        Phone.runFor(100);
        ControlDrawerActivity activity = screen.get();

        TabLayout tabs = activity.findViewById(R.id.workspaceTab);
        assertEquals(2, tabs.getTabCount());
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        for (int id : new int[]{R.id.action_device_list, R.id.action_favourite, R.id.action_settings, R.id.action_device_settings}) {
            assertNotNull(toolbar.getMenu().findItem(id));
        }
        assertTrue(Ui.shown(activity.findViewById(R.id.no_device_center_view)));
        assertTrue(LightManager.getInstance().inScan());
        assertTrue(Ui.shown(activity.findViewById(R.id.progress_connect_main)));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        // The action is invoked through the menu rather than a view tap; the drawer animates, so
        // its open state is awaited, not asserted at once.
        toolbar.getMenu().performIdentifierAction(R.id.action_device_list, 0);
        Ui.waitFor("the drawer open", () -> drawer.isDrawerOpen(Gravity.RIGHT), 10000);
        assertTrue(Ui.shown(activity.findViewById(R.id.swipe_layout)));

        tabs.getTabAt(1).select();
        Phone.runFor(200);
        assertTrue(Ui.shown(activity.findViewById(R.id.recycleview_workspace_list)));
        // Switching to the second tab shows the workspace list and hides the device-list action.
        assertFalse(toolbar.getMenu().findItem(R.id.action_device_list).isVisible());

        // once the screen is closed, Bluetooth coming on starts no scan from it
        screen.pause().stop().destroy();
        // The scan started at launch must end first, otherwise the closing check would still see
        // that earlier scan.
        Ui.waitFor("the scan over", () -> !LightManager.getInstance().inScan(), 20000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The broadcast reaches any receiver still registered; after the short run no new scan may
        // have begun.
        Phone.runFor(200);
        assertFalse(LightManager.getInstance().inScan());
    }
}
