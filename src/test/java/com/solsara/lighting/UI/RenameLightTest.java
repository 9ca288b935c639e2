/*
 * Renames a connected WifiLight through the long-press menu on its row. It then checks the new
 * name in the device row, in the toolbar title, and in the name read back after a restart.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenameLightTest {

    @Test
    public void longPressRenameShowsInTheListAndToolbarAndSurvivesARestart() throws Exception {
        Ui.phoneAfterFirstRun();
        Ui.wifiLight("0000101", "127.0.0.2");
        ControlDrawerActivity activity = Ui.mainScreenWithDeviceList();

        Ui.deviceRows(activity).get(0).performLongClick();
        // Item 0 of the long-press dialog opens the name input that the next lines fill in.
        Ui.chooseInLatestDialog(0);
        AlertDialog input = (AlertDialog) Ui.latestDialog();
        ((TextInputLayout) input.findViewById(R.id.dialog_text_input_layout)).getEditText().setText("Key Light");
        Ui.click(input.getButton(DialogInterface.BUTTON_POSITIVE));

        Ui.waitFor("the renamed row", () -> Ui.text(Ui.deviceRows(activity).get(0), R.id.device_name).equals("Key Light"), 5000);
        // The toolbar title is a CharSequence, so it is compared with contentEquals rather than
        // equals.
        Ui.waitFor("the renamed toolbar", () -> "Key Light".contentEquals(((Toolbar) activity.findViewById(R.id.toolBar)).getTitle()), 5000);
        // The saved name is looked up by the device's full name, not the shorter one shown in the
        // list.
        assertEquals("Key Light", Ui.userNameAfterRestart("ZL-SPWY-0000101"));
    }
}
