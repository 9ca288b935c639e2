/*
 * Walks the main screen's workspace list through add, rename and delete, then checks that the rows
 * come back the same after a restart. With no Wi-Fi light known, a Wi-Fi workspace is refused and
 * the dialog falls back to the Bluetooth chip. After two Wi-Fi lights start and the screen is
 * paused and resumed, a Wi-Fi workspace is accepted. A Bluetooth workspace is also added, and the
 * text of each row is checked. A long press must open the menu without starting an activity. rows
 * flattens each row's six texts so the list before and after the restart compares as one list.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.solsara.host.Phone;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceListTest {

    @Test
    public void addRenameAndDeleteWorkspacesAndTheListSurvivesARestart() throws Exception {
        Ui.phoneAfterFirstRun();
        ActivityController<ControlDrawerActivity> main = Robolectric.buildActivity(ControlDrawerActivity.class).setup();
        // The first scan must finish before the dialog's Wi-Fi check can refuse the Wi-Fi chip.
        Ui.waitFor("the first scan", () -> !LightManager.getInstance().inScan(), 60000);
        RecyclerView list = Ui.workspaceList(main.get());

        // no Wi-Fi light known: the Wi-Fi chip is refused
        AlertDialog dialog = Ui.workspaceDialog(main.get(), "Stage", "Hall 1", true);
        // With no Wi-Fi light found, confirming shows the toast, switches the chip to Bluetooth
        // and adds nothing.
        Ui.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Ui.string(R.string.open_wifi_and_rescan), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.chip_bluetooth, ((ChipGroup) dialog.findViewById(R.id.chipgroup_catogry)).getCheckedChipId());
        assertEquals(0, list.getAdapter().getItemCount());

        // two Wi-Fi lights switched on; back in the app, it scans for them
        Ui.wifiLight("0000101", "127.0.6.2");
        Ui.wifiLight("0000102", "127.0.6.3");
        // The pause and resume makes the app scan again and find the lights started just before.
        main.pause().resume();
        Ui.waitFor("two lights found", () -> LightManager.getInstance().getHttpConnectedDeviceList().size() == 2, 60000);

        dialog = Ui.workspaceDialog(main.get(), "", "Hall 1", true);
        // With an empty name, the positive button stays disabled until a name is typed.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((TextInputLayout) dialog.findViewById(R.id.dialog_text_input_layout_name)).getEditText().setText("Stage");
        Ui.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Ui.click(Ui.workspaceDialog(main.get(), "Studio B", "Hall 2", false).getButton(DialogInterface.BUTTON_POSITIVE));
        // Gives the list time to show both new rows before they are read.
        Phone.runFor(300);

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The newest workspace is first: "Studio B" at index 0 and "Stage" at index 1.
        assertEquals(2, list.getChildCount());
        View stage = list.getChildAt(1);
        assertEquals("Stage", Ui.text(stage, R.id.txtName));
        assertEquals("Location: Hall 1", Ui.text(stage, R.id.txtPosition));
        assertEquals("Groups: 0", Ui.text(stage, R.id.txtGroup));
        // The Wi-Fi workspace counts the two lights found, while the Bluetooth one counts 0.
        assertEquals("Devices: 2", Ui.text(stage, R.id.txtDevices));
        assertEquals("Created: " + today, Ui.text(stage, R.id.txtCreationTime));
        // A Wi-Fi workspace shows the phone's SSID as its master device.
        assertEquals(Phone.SSID, Ui.text(stage, R.id.masterDevice));
        assertEquals("Studio B", Ui.text(list.getChildAt(0), R.id.txtName));
        assertEquals("Devices: 0", Ui.text(list.getChildAt(0), R.id.txtDevices));

        // a long press opens the menu and does not also open the workspace
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // DOWN, then a wait of the long-press timeout, then UP is a long press; the queue was
        // drained just before, so any activity started now would show up below.
        Ui.touch(stage, MotionEvent.ACTION_DOWN, stage.getWidth() / 2f, stage.getHeight() / 2f);
        Phone.runFor(ViewConfiguration.getLongPressTimeout());
        Ui.touch(stage, MotionEvent.ACTION_UP, stage.getWidth() / 2f, stage.getHeight() / 2f);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Ui.latestDialog().dismiss();

        Ui.click(stage.findViewById(R.id.settings));
        // Choice 1 of a workspace's settings menu renames it.
        Ui.chooseInLatestDialog(1);
        AlertDialog input = (AlertDialog) Ui.latestDialog();
        ((TextInputLayout) input.findViewById(R.id.dialog_text_input_layout)).getEditText().setText("Main Stage");
        Ui.click(input.getButton(DialogInterface.BUTTON_POSITIVE));
        // After the rename, index 0 is still "Studio B"; choice 0 deletes it and leaves only "Main
        // Stage".
        Ui.click(list.getChildAt(0).findViewById(R.id.settings));
        Ui.chooseInLatestDialog(0);
        Phone.runFor(300);
        assertEquals(1, list.getChildCount());
        assertEquals("Main Stage", Ui.text(list.getChildAt(0), R.id.txtName));
        List<String> before = rows(list);

        main.pause().stop().destroy();
        // A new manager reads the saved list, so the restarted screen shows what was stored.
        new WorkspaceManager(RuntimeEnvironment.getApplication());
        ControlDrawerActivity restarted = Ui.launch(ControlDrawerActivity.class);
        RecyclerView again = Ui.workspaceList(restarted);
        assertEquals(before, rows(again));
        // The first row must be laid out on screen, not only present in the adapter.
        assertTrue(Ui.shown(again.getChildAt(0)));
    }

    private static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Six texts per row in fixed order, so two lists are equal only if every row matches
            // field by field.
            for (int id : new int[]{R.id.txtName, R.id.txtPosition, R.id.txtGroup, R.id.txtDevices, R.id.txtCreationTime, R.id.masterDevice}) {
                texts.add(Ui.text(list.getChildAt(i), id));
            }
        }
        return texts;
    }
}
