/*
 * Exercises the settings screen. Changing the connection-priority list updates the stored
 * preference and its summary. The privacy and user-agreement entries open dialogs holding the text
 * of their raw resources. The version summary survives rebuilding the screen from saved state with
 * the agreement dialog open.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;

import com.solsara.host.Phone;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.lighting.UI.fragment.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Finds the dialog fragment shown by the settings fragment under tag and returns its text
     * view's content trimmed. It throws a NullPointerException if no such fragment or view exists,
     * so it is called only after the click and an idle.
     */
    private static String dialogText(SettingFragment settings, String tag) {
        DialogFragment dialog = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag(tag);
        return ((TextView) dialog.getDialog().findViewById(R.id.tv)).getText().toString().trim();
    }

    @Test
    public void connectionPriorityPrivacyAgreementAndVersion() throws Exception {
        Ui.phoneAfterFirstRun();
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        Phone.runFor(100);
        SettingActivity activity = screen.get();
        SettingFragment settings = (SettingFragment) activity.getSupportFragmentManager().getFragments().get(0);

        ListPreference priority = settings.findPreference(SettingFragment.KEY_CONNECT_PRIORITY);
        // Before any change the preferred connection type is 0; choosing the Bluetooth-first entry
        // makes it 2.
        assertEquals(0, Ui.preferConnectType());
        String btFirst = Ui.string(R.string.connect_bt_first);
        // Mirrors a user pick: the change listener may reject the value, and only an accepted
        // value is stored.
        if (priority.callChangeListener(btFirst)) {
            priority.setValue(btFirst);
        }
        assertEquals(2, Ui.preferConnectType());
        assertTrue(priority.getSummary().toString().endsWith(btFirst));

        settings.findPreference("privacy").performClick();
        Ui.idle();
        // Both sides are trimmed, so whitespace at either end of the resource or the view does not
        // matter.
        assertEquals(Ui.raw(R.raw.privacy_protocol).trim(), dialogText(settings, "Dialog"));
        settings.findPreference("useragreement").performClick();
        Ui.idle();
        assertEquals(Ui.raw(R.raw.user_agreement).trim(), dialogText(settings, "userDialog"));
        // the screen is made anew with the agreement open, as on rotation
        Bundle state = new Bundle();
        // The saved bundle carries the fragments, including the open agreement dialog, into the
        // new activity.
        screen.pause().stop().saveInstanceState(state).destroy();
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).create(state).start().resume().visible().get();
        Ui.idle();
        // The rebuilt fragment is a new instance, so it is found by its container rather than
        // reusing settings.
        SettingFragment anew = (SettingFragment) again.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertEquals("1.0.0", anew.findPreference("version").getSummary());

        assertEquals("1.0.0", settings.findPreference("version").getSummary());
    }
}
