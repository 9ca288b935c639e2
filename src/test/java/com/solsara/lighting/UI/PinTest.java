package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.solsara.host.Phone;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.BleLight;
import com.solsara.standin.LightState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /** The PIN prompt shown after the previous one (null: the first), once it is on screen. */
    private static AlertDialog pinPromptAfter(Dialog previous) {
        String title = Ui.string(R.string.input_pincode, "SPWY-0000106");
        Ui.waitFor("the PIN prompt", () -> {
            Dialog d = Ui.latestDialog();
            return d != previous && d != null && d.isShowing() && d.findViewById(androidx.appcompat.R.id.alertTitle) != null
                    && title.equals(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        }, 20000);
        return (AlertDialog) Ui.latestDialog();
    }

    private static void answer(AlertDialog prompt, String pin) {
        ((TextInputLayout) prompt.findViewById(R.id.dialog_text_input_layout)).getEditText().setText(pin);
        Ui.click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static boolean connected() {
        LightDevice device = LightManager.getInstance().getConnectedDevice();
        return device != null && device.getDeviceConnectState() == 2 && device.getCurrentMode() != null;
    }

    @Test
    public void protectedLightAsksForItsPinRefusesAWrongOneAndNeedsNoTypingNextTime() throws Exception {
        Ui.phoneAfterFirstRun();
        BleLight light = new BleLight(new LightState("ZL-SPWY-0000106-S", "spwy", "0000106", "0.9.10", "1"));
        light.setPin("123456");
        light.start();
        ControlDrawerActivity activity = Ui.mainScreenWithDeviceList();

        Ui.click(Ui.deviceRows(activity).get(0));
        AlertDialog prompt = pinPromptAfter(null);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        assertEquals(0, LightManager.getInstance().getConnectedDevice().getDeviceConnectState());

        // the main screen connects the chosen light again, which asks again
        prompt = pinPromptAfter(prompt);
        answer(prompt, "000000");
        prompt = pinPromptAfter(prompt);
        answer(prompt, "123456");
        Ui.waitFor("the light connected", PinTest::connected, 20000);
        // a mode read the app queued before the PIN reaches the light after it, is refused, and
        // the app asks once more: the user types the PIN again
        Phone.runFor(3000);
        if (Ui.latestDialog() != prompt && Ui.latestDialog().isShowing()) {
            prompt = (AlertDialog) Ui.latestDialog();
            answer(prompt, "123456");
            Phone.runFor(3000);
        }

        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("device_pin_code_list", "").contains("123456"));

        // switched off and on: the new link starts locked, and the saved PIN opens it
        light.stop();
        light.start();
        Ui.waitFor("the light gone", () -> !connected(), 10000);
        Ui.waitFor("the light connected again", PinTest::connected, 30000);
        assertSame(prompt, Ui.latestDialog());
    }
}
