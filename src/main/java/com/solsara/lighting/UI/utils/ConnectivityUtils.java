/*
 * Checks the device's radios. checkBluetoothOpen shows a dialog that leads to the system Bluetooth
 * settings when the adapter is off. checkWifiOpen reports true only when Wi-Fi connection info
 * exists and LightManager lists at least one HTTP-connected device.
 */
package com.solsara.lighting.UI.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;

import java.util.ArrayList;

public class ConnectivityUtils {
    public static void checkBluetoothOpen(Context context) {
        // When this returns null, the method does nothing and shows no prompt.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // 设备不支持蓝牙
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                // The dialog appears only when an adapter exists but is disabled. show() returns
                // at once, so the caller does not wait for the user's choice.
                new MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.open_bt_first)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent( Settings.ACTION_BLUETOOTH_SETTINGS );
                            context.startActivity( intent );
                        }
                    })
                    .show();
            } else {
                // 蓝牙已开启
            }
        }
    }

    public static boolean checkWifiOpen(Context context) {
        // The service is looked up through the application context, not the context that was
        // passed in.
        WifiManager wifiManager = (WifiManager) LightApplication.appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ArrayList<LightDevice> devices = LightManager.getInstance().getHttpConnectedDeviceList();
        // Both conditions must hold. Connection info on its own, with no HTTP device, returns
        // false.
        if (wifiInfo != null && devices.size() != 0) {
            // WiFi已连接
            return true;
        } else {
            // WiFi未连接
            return false;
        }
    }
}
