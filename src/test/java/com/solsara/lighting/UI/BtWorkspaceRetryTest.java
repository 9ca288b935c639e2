/*
 * Checks that retrying a Bluetooth workspace connection after a failed first attempt starts a wait
 * of its own. With the master never switched on, the scan ends in the reconnect dialog; the retry
 * is confirmed 26 s after opening, and 6 s later, past where the first attempt's 30 s would end,
 * the progress dialog must still be up and must show the entering text with the workspace name.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solsara.host.Phone;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Its own class: the master stays off throughout, unlike in OpenBtWorkspaceBeforeMasterTest. */
@RunWith(RobolectricTestRunner.class)
public class BtWorkspaceRetryTest {

    @Test
    public void aRetryAfterAFailedConnectionKeepsItsOwnWait() throws Exception {
        Ui.phoneAfterFirstRun();
        ControlDrawerActivity main = Ui.savedBtWorkspaceTab();

        // Taken before the screen opens, so the 26 s below count from the same start as the first
        // attempt.
        long opened = System.currentTimeMillis();
        ActivityController<WorkSpaceDetailActivity> screen = Ui.openWorkspace(main, 0);
        String failed = Ui.string(R.string.connect_failed_reconnect);
        Ui.waitFor("the scan ended without the master", () -> failed.equals(((TextView) Ui.latestDialog()
                .findViewById(android.R.id.message)).getText().toString()), 20000);
        // Runs only what remains of 26000 ms; if the failure took 4000 ms to show, 22000 more are
        // run.
        Phone.runFor(26000 - (System.currentTimeMillis() - opened));
        Ui.click(((AlertDialog) Ui.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The progress dialog is up again straight after the retry is confirmed.
        assertTrue(screen.get().getProgressDialogShowing());
        Phone.runFor(6000); // past the first attempt's 30 s
        assertTrue(screen.get().getProgressDialogShowing());
        // The message is the entering text followed by the workspace's name, Stage.
        assertEquals(Ui.string(R.string.entering) + " Stage", ((TextView) Ui.latestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }
}
