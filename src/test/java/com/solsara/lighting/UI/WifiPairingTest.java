/*
 * Drives the settings screen through Wi-Fi pairing of one BLE light, from QR scan to HTTP link.
 * scanQrCode draws the given text as a QR image and points the scanner at it. It then opens the
 * scanner from the Wi-Fi preference and hands the scanner's result back to SettingActivity, as the
 * system would. The test first scans a non-pairing code and expects the invalid-code toast. It
 * then scans a pairing code, toggles password visibility, fails once with a wrong password and
 * pairs with the right one. Last, it checks the light's registered device has an HTTP controller
 * on the light's Wi-Fi address.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.lighting.UI.fragment.SettingFragment;
import com.solsara.standin.BleLight;
import com.solsara.standin.LightState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiPairingTest {
    /**
     * The same key is given to the light and written into the valid QR payload, so both sides hold
     * one value.
     */
    private static final String KEY = "k3Y-0f-TheL1ght!";

    /** Settings → configure Wi-Fi → the scanner, whose camera sees a QR code of text; its result goes back. */
    private static void scanQrCode(SettingActivity settings, String text) throws Exception {
        // ZXing lays the code out in a 200 by 200 matrix so each matrix cell maps to one bitmap
        // pixel below.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set cells become opaque black and unset cells opaque white; the alpha byte is
                // 0xFF because the bitmap is ARGB_8888.
                image.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        // The image goes to a temp PNG because the scanner is given a file path through a system
        // property, not a bitmap.
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored by Bitmap.compress.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before the scanner activity is built below, so the scanner reads this image when it
        // starts.
        System.setProperty(CodeScanner.CAMERA_IMAGE_PROPERTY, file.getPath());

        SettingFragment fragment = (SettingFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        fragment.findPreference(SettingFragment.KEY_CONFIG_WIFI).performClick();
        // Clicking the preference only records the start request; the recorded intent is what the
        // scanner is built with.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class, started.intent).setup().get();
        // The scanner finishes itself once it has a result; if that takes more than 10 s,
        // Ui.waitFor ends the wait.
        Ui.waitFor("the scanner's result", scanner::isFinishing, 10000);
        // Feeds the scanner's result code and intent back to settings, as onActivityResult would
        // get them.
        shadowOf(settings).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Lets the work queued by the result run before the caller asserts.
        Ui.idle();
    }

    @Test
    public void qrCodeThenPasswordPairsTheLightToTheStudioWifi() throws Exception {
        Ui.phoneAfterFirstRun();
        LightState state = new LightState("ZL-SPWY-0000107-S", "spwy", "0000107", "0.9.10", "1");
        BleLight light = new BleLight(state);
        // Address and password set here are the host asserted at the end and the password the
        // light accepts.
        light.setWifiKey(KEY);
        light.setWifiAddress("127.0.4.3");
        light.setWifiPassword("studio-pass");
        light.start();
        SettingActivity settings = Ui.launch(SettingActivity.class);

        scanQrCode(settings, "not a pairing code");
        assertEquals(Ui.string(R.string.not_valid_qrcode), ShadowToast.getTextOfLatestToast());

        // A pairing payload carries method, id and key; the name shown drops the "ZL-" prefix and
        // "-S" suffix, so "ZL-SPWY-0000107-S" shows as "SPWY-0000107".
        scanQrCode(settings, "{\"method\":\"zbfi\",\"id\":\"ZL-SPWY-0000107-S\",\"key\":\"" + KEY + "\"}");
        assertEquals("SPWY-0000107", Ui.text(settings.findViewById(R.id.settings_container), R.id.device_name));
        assertEquals("StudioNet", Ui.text(settings.findViewById(R.id.settings_container), R.id.wifi_pair_ssid));

        EditText password = settings.findViewById(R.id.wifi_pair_passwd);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each click flips the field between masked and plain text, so two clicks return it to
        // masked.
        Ui.click(settings.findViewById(R.id.is_show_pwd));
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        Ui.click(settings.findViewById(R.id.is_show_pwd));
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // The connect button is enabled only once the Bluetooth link to the light is up.
        Ui.waitFor("the light connected over Bluetooth", () -> settings.findViewById(R.id.btn_connect).isEnabled(), 30000);
        password.setText("wrong-pass");
        Ui.click(settings.findViewById(R.id.btn_connect));
        // A rejected password shows the failure toast.
        Ui.waitFor("the pairing failed", () -> Ui.string(R.string.pair_device_failed).equals(ShadowToast.getTextOfLatestToast()), 30000);

        // The button is disabled during an attempt and enabled again after it, so the second try
        // must wait.
        Ui.waitFor("the connect button again", () -> settings.findViewById(R.id.btn_connect).isEnabled(), 30000);
        password.setText("studio-pass");
        Ui.click(settings.findViewById(R.id.btn_connect));
        Ui.waitFor("the pairing done", () -> Ui.string(R.string.pair_device_success).equals(ShadowToast.getTextOfLatestToast()), 30000);
        // The device is registered under the id without its "-S" suffix.
        LightDevice device = LightManager.getInstance().getDeviceByName("ZL-SPWY-0000107");
        // The HTTP controller appears some time after the success toast, so it is polled rather
        // than read at once.
        Ui.waitFor("the HTTP link", () -> device.getHttpController() != null, 10000);
        assertEquals("127.0.4.3", device.getHttpController().getHost());
    }
}
