/*
 * Adds a running light to the upgrade screen by typing its address into the add dialog. It checks
 * that the light's row appears with its firmware version and that the device is registered. A
 * three-part address is rejected with a toast, and adding the same address again is refused,
 * leaving one device in the list.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAddByIpTest {

    /**
     * Opens the add-address dialog, enters ip and confirms; the result shows later as a row or a
     * toast.
     */
    private static void addIp(UpgradeActivity screen, String ip) {
        Ui.click(screen.findViewById(R.id.btn_add_ip));
        AlertDialog dialog = (AlertDialog) Ui.latestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.dialog_text_input_layout)).getEditText().setText(ip);
        Ui.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void aLightsAddressAddsItAnInvalidOrKnownOneIsRefused() throws Exception {
        Ui.phoneAfterFirstRun();
        Ui.wifiLight("0000505", "127.0.5.5");
        UpgradeActivity screen = Ui.launch(UpgradeActivity.class);

        addIp(screen, "127.0.5.5");
        Ui.waitFor("its row with its version", () -> Ui.upgradeRow(screen, "127.0.5.5") != null
                && "0.9.10".equals(Ui.text(Ui.upgradeRow(screen, "127.0.5.5"), R.id.device_version)), 10000);
        assertNotNull(LightManager.getInstance().getDeviceByName("ZL-SPWY-0000505"));

        // Only three dotted parts, so the address is refused as not valid.
        addIp(screen, "127.0.5");
        assertEquals(Ui.string(R.string.device_ip_not_valid), ShadowToast.getTextOfLatestToast());
        addIp(screen, "127.0.5.5");
        assertEquals(Ui.string(R.string.device_ip_already_in), ShadowToast.getTextOfLatestToast());
        // The repeat did not add a second entry to the list of devices connected over HTTP.
        assertEquals(1, LightManager.getInstance().getHttpConnectedDeviceListWithRC().size());
    }
}
