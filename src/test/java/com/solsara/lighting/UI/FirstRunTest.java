/*
 * Runs the first start of the main screen with Bluetooth enabled: the privacy dialog shows the raw
 * privacy text, and agreeing opens an explanation dialog with no scan yet. Confirming that dialog
 * requests exactly ControlDrawerActivity.perms. Granting every requested permission through
 * onRequestPermissionsResult starts a scan within 100 ms of simulated time. A second launch shows
 * no privacy dialog, so the agreement persists.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solsara.host.Phone;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void agreeingToPrivacyAsksPermissionsThenScansAndIsNotAskedAgain() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ControlDrawerActivity activity = Ui.launch(ControlDrawerActivity.class);

        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        TextView text = privacy.getDialog().findViewById(R.id.tv);
        // Both sides are trimmed so surrounding whitespace in the raw file does not fail the
        // comparison.
        assertEquals(Ui.raw(R.raw.privacy_protocol).trim(), text.getText().toString().trim());

        Ui.click(privacy.getDialog().findViewById(R.id.btn_agree));
        AlertDialog explanation = (AlertDialog) Ui.latestDialog();
        TextView message = explanation.findViewById(android.R.id.message);
        assertEquals(Ui.string(R.string.request_bt_location_permission), message.getText().toString());
        // Agreeing alone must not start scanning; the scan waits for the permission result.
        assertFalse(LightManager.getInstance().inScan());

        Ui.click(explanation.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(ControlDrawerActivity.perms, request.requestedPermissions);

        Phone.setUp();
        // One PERMISSION_GRANTED entry per requested permission, so the result array matches the
        // request length.
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Phone.runFor(100);
        assertTrue(LightManager.getInstance().inScan());

        ControlDrawerActivity nextStart = Ui.launch(ControlDrawerActivity.class);
        // The privacy dialog is looked up by the same "dialog" tag as on first start.
        assertNull(nextStart.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
