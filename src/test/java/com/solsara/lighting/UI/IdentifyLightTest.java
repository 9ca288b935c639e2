/*
 * Checks that tapping a listed light's icon puts the connected light into identify mode behind a
 * dialog, and that closing the dialog ends it. The test waits for a full connection, then reads
 * the dialog's message. It watches the WifiLight's own state switch identify on, and presses the
 * dialog's negative button to switch it off again.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentifyLightTest {

    @Test
    public void tappingTheConnectedLightsIconIdentifiesItUntilTheDialogCloses() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000101", "127.0.0.2");
        ControlDrawerActivity activity = Ui.mainScreenWithDeviceList();
        // The icon tap only has an effect once the app holds a connected device with a known
        // current mode, so all three conditions must hold before the first click; up to 10 s is
        // allowed.
        Ui.waitFor("the light connected", () -> LightManager.getInstance().getConnectedDevice() != null
                && LightManager.getInstance().getConnectedDevice().getDeviceConnectState() == 2
                && LightManager.getInstance().getConnectedDevice().getCurrentMode() != null, 10000);

        Ui.click(Ui.deviceRows(activity).get(0).findViewById(R.id.device_icon));
        AlertDialog dialog = (AlertDialog) Ui.latestDialog();
        assertEquals(Ui.string(R.string.identify_doing, "SPWY-0000101"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog can show before the command reaches the light, so the light's state is polled
        // rather than asserted at once.
        Ui.waitFor("the light identifying", () -> light.getState().isIdentify(), 5000);

        Ui.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Ui.waitFor("the light no longer identifying", () -> !light.getState().isIdentify(), 5000);
    }
}
