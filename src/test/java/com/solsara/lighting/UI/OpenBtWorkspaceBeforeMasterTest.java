package com.solsara.lighting.UI;

import androidx.preference.PreferenceManager;

import com.solsara.host.Phone;
import com.solsara.lighting.Ui;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Drawn as the start draws, so the "Connecting" dialog's animation runs while the master is off. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenBtWorkspaceBeforeMasterTest {

    @Test
    public void aWorkspaceOpenedBeforeItsMasterIsFoundConnectsWhenTheScanFindsIt() throws Exception {
        Ui.phoneAfterFirstRun();
        // the workspace as an earlier run saved it, read as the app reads it at start
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("workspaces",
                "IMVT:::[{\"type\":0,\"name\":\"Stage\",\"location\":\"\",\"creationTime\":\"2024-05-01\","
                        + "\"mainDeviceName\":\"ZL-SPWY-0000200\",\"subDevices\":[],\"groups\":[]}]").commit();
        new WorkspaceManager(RuntimeEnvironment.getApplication());
        ControlDrawerActivity main = Ui.workspaceTab();

        ActivityController<WorkSpaceDetailActivity> screen = Ui.openWorkspace(main, 0);
        Phone.runFor(1500); // the master is switched on later
        Ui.bleMaster("0000200", Ui.subLight(5, "0000201", 0, true));
        Ui.waitFor("the mesh listed", () -> Ui.subDeviceRows(screen.get()).size() == 2, 60000);
    }
}
