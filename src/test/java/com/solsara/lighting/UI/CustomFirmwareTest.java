/*
 * Shares a firmware file with the upgrade screen and checks that the light ends up with the
 * version and part written in the file's header. The file sits in a fresh temp directory and is
 * named for the SPWY model. An ACTION_SEND intent carries its file URI as EXTRA_STREAM to
 * UpgradeActivity. After a refresh lists the light at its starting version, the upgrade runs until
 * the finished message with the light's user name appears.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomFirmwareTest {

    @Test
    public void aSharedBinNamedForTheModelIsWhatTheLightGets() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000504", "127.0.5.4");
        File image = new File(Files.createTempDirectory("fw").toFile(), "SPWY_test.bin");
        Files.write(image.toPath(), "version=0.9.13 part=7\nbody".getBytes(StandardCharsets.US_ASCII));
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, share).setup().get();

        Ui.click(screen.findViewById(R.id.btn_refresh));
        // upgradeRow is called twice because the first call only proves the row exists before its
        // version text is read.
        Ui.waitFor("the light listed", () -> Ui.upgradeRow(screen, "127.0.5.4") != null
                && "0.9.10".equals(Ui.text(Ui.upgradeRow(screen, "127.0.5.4"), R.id.device_version)), 20000);
        // Ui.upgrade is given the full expected finish text, built from the upgrade_finished
        // string and the name the manager holds for ZL-SPWY-0000504.
        Ui.upgrade(screen, "127.0.5.4",
                Ui.string(R.string.upgrade_finished, LightManager.getInstance().getDeviceUserName("ZL-SPWY-0000504")));
        assertEquals("0.9.13", light.getState().getSw());
        assertEquals("7", light.getState().getPart());
    }
}
