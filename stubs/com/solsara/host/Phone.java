/*
 * Stand-in for the phone around the app under Robolectric, the app's host here: its runtime
 * permissions, Bluetooth and Wi-Fi radios, location switch, and its Wi-Fi address and SSID (as
 * WifiManager and the active network's capabilities give them), taken
 * from settings (system properties phone.ip and phone.ssid) that point at this machine. It also lets
 * the main looper follow real time, as the phone's would: its choreographer is paused, so frames run
 * only as runFor moves the clock (an animation does not move it on). Used by the start command and the tests.
 */
package com.solsara.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;

public final class Phone {
    public static final String IP = System.getProperty("phone.ip", "127.0.0.1");
    public static final String SSID = System.getProperty("phone.ssid", "StudioNet");

    private Phone() {
    }

    /** Permissions granted, Bluetooth, location and Wi-Fi on, joined to SSID with address IP. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        joinWifi(SSID);
        ShadowChoreographer.setPaused(true);
    }

    /** The phone joins the Wi-Fi network ssid, keeping its address. */
    public static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName(IP));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("phone.ip " + IP, e);
        }
        // getSSID() wraps the name in double quotes itself, as on a phone
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // Android 12 and later read the SSID from the active network's transport info
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(info);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static final Canvas FRAME = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    /**
     * Runs the main looper for ms of real time, its clock kept in step with the wall clock, and
     * draws a frame of every window each step, as the screen would (scrolls and drawers move on).
     */
    public static void runFor(long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (last < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // the time the last step's work took counts too
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            for (View window : Screen.windows()) {
                window.draw(FRAME);
            }
        }
    }
}
