/*
 * Checks that the identify and blackout buttons in one light's cell of the workspace grid reach
 * that light only and show their state on its cell. Two Wi-Fi lights are started and the workspace
 * screen is opened. Light A's mode is set to HSI first, so the HSI icon on A's cell proves the
 * grid has read A. Identify is switched on, then blackout. Blackout also ends identify, and both
 * flags appear on the cell's buttons after a grid refresh. Blackout is then switched off, and
 * light B must end with neither flag.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solsara.host.Phone;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.WifiLight;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceBlackoutIdentifyTest {
    /**
     * Cells are found by this shown name, the serial "0000101" behind the "SPWY-" prefix.
     */
    private static final String A = "SPWY-0000101";

    @Test
    public void identifyAndBlackoutFromALightsCellReachThatLightAndShowOnItsCell() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight a = Ui.wifiLight("0000101", "127.0.6.2");
        WifiLight b = Ui.wifiLight("0000102", "127.0.6.3");
        // Writing HSI to A's state gives the grid a mode to show, so the wait below knows A's cell
        // is live.
        a.getState().writeJson(new JSONObject("{\"mode\":\"HSI\"}"));
        WorkSpaceDetailActivity detail = Ui.openWorkspace(Ui.mainScreenWithWifiWorkspace(), 0).get();
        RecyclerView grid = detail.findViewById(R.id.device_list);
        // rowNamed is null until A's cell exists, so it is checked before its mode icon is read.
        Ui.waitFor("A's mode known", () -> Ui.rowNamed(grid, A) != null
                && Ui.imageOf(Ui.rowNamed(grid, A).findViewById(R.id.current_mode)) == R.drawable.ic_workspace_hsi, 30000);

        Ui.click(Ui.rowNamed(grid, A).findViewById(R.id.location_flash));
        Ui.waitFor("A identifying", () -> a.getState().isIdentify(), 30000);
        Phone.runFor(2000); // a refresh of the grid
        // The flash button's activated state mirrors the light's identify flag after the refresh.
        assertTrue(Ui.rowNamed(grid, A).findViewById(R.id.location_flash).isActivated());

        // blackout also ends identify
        Ui.click(Ui.rowNamed(grid, A).findViewById(R.id.light_OnOff));
        Ui.waitFor("A blacked out, not identifying", () -> a.getState().isBlackout() && !a.getState().isIdentify(), 30000);
        Phone.runFor(2000);
        // The cell is looked up again after the refresh instead of reusing an earlier reference.
        View cell = Ui.rowNamed(grid, A);
        assertTrue(cell.findViewById(R.id.light_OnOff).isActivated());
        assertFalse(cell.findViewById(R.id.location_flash).isActivated());

        Ui.click(cell.findViewById(R.id.light_OnOff));
        Ui.waitFor("A lit again", () -> !a.getState().isBlackout(), 30000);
        assertFalse(Ui.rowNamed(grid, A).findViewById(R.id.light_OnOff).isActivated());
        // Neither action may reach B; both of its flags stay false.
        assertFalse(b.getState().isBlackout() || b.getState().isIdentify());
    }
}
