/*
 * The start command: runs the app in Robolectric, its host here, as a phone would. The Application
 * starts, then the launcher ControlDrawerActivity; the host plays only the phone and its user's
 * settings (Phone), and a stand-in light is on the network: a WifiLight at light.ip (default
 * 127.0.0.2) named light.name, of model light.model, serial light.serial and firmware light.sw,
 * announced to the phone's mDNS (LightNsd), unless light.wifi is false. With light.ble (default true)
 * the same light also advertises its Bluetooth side (BleLight), PIN-protected when light.pin is set;
 * paired by QR code (key light.key, Wi-Fi password light.password), it joins Wi-Fi at light.ip.
 * After start.seconds (default 5) it prints the texts on screen and writes a PNG
 * of the screen to start.png (default target/screen.png). It drives no job itself.
 */
package com.solsara.host;

import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.standin.BleLight;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        LightState light = new LightState(System.getProperty("light.name", "ZL-SPWY-0000123-S"),
                System.getProperty("light.model", "spwy"), System.getProperty("light.serial", "0000123"),
                System.getProperty("light.sw", "0.9.10"), "1");
        String ip = System.getProperty("light.ip", "127.0.0.2");
        boolean wifi = Boolean.parseBoolean(System.getProperty("light.wifi", "true"));
        if (wifi) {
            new WifiLight(light, ip).start();
        }
        if (Boolean.parseBoolean(System.getProperty("light.ble", "true"))) {
            BleLight ble = new BleLight(light);
            String pin = System.getProperty("light.pin", "");
            if (!pin.isEmpty()) {
                ble.setPin(pin);
            }
            String key = System.getProperty("light.key", "");
            if (!key.isEmpty()) {
                ble.setWifiKey(key);
            }
            String password = System.getProperty("light.password", "");
            if (!password.isEmpty()) {
                ble.setWifiPassword(password);
            }
            // a light already on Wi-Fi holds light.ip
            if (!wifi) {
                ble.setWifiAddress(ip);
            }
            ble.start();
        }
        Robolectric.buildActivity(ControlDrawerActivity.class).setup();
        Phone.runFor(Long.getLong("start.seconds", 5) * 1000);
        System.out.println("== Texts on screen:");
        for (String text : Screen.texts()) {
            System.out.println(text);
        }
        File png = Screen.capture(new File(System.getProperty("start.png", "target/screen.png")));
        System.out.println("== Screen written to " + png.getAbsolutePath());
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
