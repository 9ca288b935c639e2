package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddLightByIpTest {

    /**
     * Opens the add dialog through the floating add button and returns the newest dialog, so each
     * call gets the dialog it just opened rather than an earlier one.
     */
    private static AlertDialog addDialog(ControlDrawerActivity activity) {
        Ui.click(activity.findViewById(R.id.floatingBtnAdd));
        return (AlertDialog) Ui.latestDialog();
    }

    @Test
    public void anAddressFromTheHistoryAddsTheLightToConnectAndAnInvalidOneAddsNothing() throws Exception {
        Ui.phoneAfterFirstRun();
        // An earlier run knew a light at 127.0.0.2.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("history_ips", "127.0.0.2;;;;").commit();
        ControlDrawerActivity activity = Ui.mainScreenWithDeviceList();
        // The list is empty here, so the single row waited for below can only come from the
        // history address.
        assertEquals(0, LightManager.getInstance().getDeviceList().length);
        Ui.wifiLight("0000101", "127.0.0.2");

        AlertDialog dialog = addDialog(activity);
        ListView history = dialog.findViewById(R.id.history_list);
        assertEquals("127.0.0.2", history.getAdapter().getItem(0));
        // The history row is clicked instead of the address being typed, so the address the
        // positive button submits comes from the history list.
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        Ui.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Ui.waitFor("its row", () -> Ui.deviceRows(activity).size() == 1, 10000);
        // The name carries the serial given to wifiLight, 0000101, which the app could not know
        // from the address alone.
        assertEquals("ZL-SPWY-0000101", LightManager.getInstance().getDeviceByIp("127.0.0.2").getDeviceName());
        Ui.click(Ui.deviceRows(activity).get(0));
        Ui.waitFor("the light connected", () -> {
            LightDevice device = LightManager.getInstance().getConnectedDevice();
            return device != null && device.getDeviceConnectState() == 2;
        }, 10000);

        // A fresh dialog is opened for the second add; the first one was closed by its positive
        // button.
        dialog = addDialog(activity);
        ((TextInputLayout) dialog.findViewById(R.id.dialog_text_input_layout)).getEditText().setText("127.0.0");
        // Clearing the recorded toasts means getTextOfLatestToast can only return a toast raised
        // by the click below.
        ShadowToast.reset();
        Ui.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Ui.string(R.string.device_ip_not_valid), ShadowToast.getTextOfLatestToast());
        // The count is still one, so the rejected address created no device next to the connected
        // one.
        assertEquals(1, LightManager.getInstance().getDeviceList().length);
        assertNull(LightManager.getInstance().getDeviceByIp("127.0.0"));
    }
}
