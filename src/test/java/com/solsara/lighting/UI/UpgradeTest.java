/*
 * Runs a firmware upgrade end to end over the network. Two WifiLights of different models are
 * started, the toolbar subtitle offers version 0.9.12, and tapping it opens the upgrade screen.
 * One light has a firmware image and upgrades; the other fails. Each status the firmware server
 * reports is recorded while still being passed to the screen. A last check sends a raw TLS request
 * from an unlisted source address and expects it refused.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.lighting.UI.fragment.UpgradeFragment;
import com.solsara.lighting.server.FirmwareUpgradeServer;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void theNewVersionSubtitleOpensUpgradeWhichFlashesTheModelsImageOrFailsWithoutOne() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000501", "127.0.5.2");
        // The second light uses another model, the one the upgrade later fails for.
        WifiLight other = new WifiLight(new LightState("ZL-PANEL-0000502-S", "panel", "0000502", "0.9.10", "1"), "127.0.5.3");
        other.start();
        ControlDrawerActivity main = Ui.mainScreenWithDeviceList();
        Ui.waitFor("two rows", () -> Ui.deviceRows(main).size() == 2, 10000);
        // The two rows may come in either order, so the one named SPWY-0000501 is chosen by its
        // text.
        int row = Ui.text(Ui.deviceRows(main).get(0), R.id.device_name).equals("SPWY-0000501") ? 0 : 1;
        Ui.click(Ui.deviceRows(main).get(row));
        Toolbar toolbar = main.findViewById(R.id.toolBar);
        Ui.waitFor("the new version subtitle", () -> toolbar.getSubtitle() != null
                && Ui.string(R.string.newversion, "0.9.12").contentEquals(toolbar.getSubtitle()), 15000);

        Ui.click(toolbar);
        // Robolectric records the started intent instead of launching the activity, so the test
        // builds the upgrade screen from it.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), opened.getComponent().getClassName());
        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, opened).setup().get();
        Ui.waitFor("both lights with versions", () -> Ui.upgradeRow(screen, "127.0.5.2") != null && Ui.upgradeRow(screen, "127.0.5.3") != null
                && "0.9.10".equals(Ui.text(Ui.upgradeRow(screen, "127.0.5.2"), R.id.device_version))
                && "0.9.10".equals(Ui.text(Ui.upgradeRow(screen, "127.0.5.3"), R.id.device_version)), 10000);
        // The target version column shows the version the subtitle offered.
        assertEquals("0.9.12", Ui.text(Ui.upgradeRow(screen, "127.0.5.2"), R.id.target_ver));

        // the server's states as the screen is told them
        List<Integer> states = new CopyOnWriteArrayList<>();
        UpgradeFragment fragment = (UpgradeFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Setting this listener would otherwise cut the screen off from progress, so it records
        // each status and still forwards it to the fragment.
        FirmwareUpgradeServer.getServer().setFwUpgradeStatusListener((status, ip) -> {
            states.add(status);
            fragment.onProgressUpdate(status, ip);
        });
        LightManager manager = LightManager.getInstance();
        Ui.upgrade(screen, "127.0.5.2", Ui.string(R.string.upgrade_finished, manager.getDeviceUserName("ZL-SPWY-0000501")));
        // A successful upgrade reports 2, 3 and 4 in that order, after which the light runs 0.9.12
        // and its part has moved from 1 to 2.
        assertEquals(List.of(2, 3, 4), states);
        assertEquals("0.9.12", light.getState().getSw());
        assertEquals("2", light.getState().getPart());
        assertEquals(LightDevice.STATE_UPGRADE_FINISHED, manager.getDeviceByIp("127.0.5.2").getUpgradeState());

        states.clear();
        Ui.upgrade(screen, "127.0.5.3", Ui.string(R.string.upgrade_failed, manager.getDeviceUserName("ZL-PANEL-0000502"), -1));
        // Here the run stops after 2 with -1, and the light keeps its version and part.
        assertEquals(List.of(2, -1), states);
        assertEquals("0.9.10", other.getState().getSw());
        assertEquals("1", other.getState().getPart());

        // a request from an address that is no listed light is refused
        states.clear();
        // The server answers 404 to a source address it does not list, and also reports -1 for it.
        assertEquals("HTTP/1.1 404 Not Found", firmwareRequestFrom("127.0.5.9"));
        assertEquals(List.of(-1), states);
    }

    /** The status line the firmware server answers a GET from address. */
    private static String firmwareRequestFrom(String address) throws Exception {
        // Each check method of this manager returns without throwing, so the handshake completes
        // whatever certificate the server presents.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // Binding the client side to address with port 0, meaning any free port, makes the server
        // see that address as the request's source.
        try (Socket s = tls.getSocketFactory().createSocket(InetAddress.getByName("127.0.0.1"), FirmwareUpgradeServer.SERVER_PORT,
                InetAddress.getByName(address), 0)) {
            // Ten seconds without data makes readLine throw rather than wait forever.
            s.setSoTimeout(10000);
            // Connection: close asks the server to end the connection after its answer; only the
            // first line, the status line, is returned.
            s.getOutputStream().write("GET /spwy.bin HTTP/1.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }
}
