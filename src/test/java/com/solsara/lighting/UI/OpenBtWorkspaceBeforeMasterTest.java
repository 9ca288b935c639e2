package com.solsara.lighting.UI;

import com.solsara.host.Phone;
import com.solsara.lighting.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Drawn as the start draws, so the "Connecting" dialog's animation runs while the master is off. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenBtWorkspaceBeforeMasterTest {

    @Test
    public void aWorkspaceOpenedBeforeItsMasterIsFoundConnectsWhenTheScanFindsIt() throws Exception {
        Ui.phoneAfterFirstRun();
        ControlDrawerActivity main = Ui.savedBtWorkspaceTab();

        ActivityController<WorkSpaceDetailActivity> screen = Ui.openWorkspace(main, 0);
        Phone.runFor(1500); // the master is switched on later
        Ui.bleMaster("0000200", Ui.subLight(5, "0000201", 0, true));
        Ui.waitFor("the mesh listed", () -> Ui.subDeviceRows(screen.get()).size() == 2, 60000);
    }
}
