/*
 * Lets the user send Wi-Fi credentials to a light over Bluetooth. onCreateView binds the views,
 * fills SSID and BSSID from the current Wi-Fi connection, registers with LightManager and a
 * supplicant broadcast receiver, and starts a Bluetooth scan. The Bluetooth button asks
 * LightManager to connect to the device named in the read-only name field, and
 * onDeviceStatusUpdate enables the pair button once that device reports online. The pair button
 * sends a LightWiFiSetting, then a LightNetworkStatus 2 s later, and a 5 s check reports failure
 * unless the device has gained an HTTP controller. mainHandler, failedNotify and progressIndicator
 * are shared by these steps, and onDestroyView undoes the registrations.
 */
package com.solsara.lighting.UI.fragment;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.QrCodeScannerActivity;
import com.solsara.lighting.data.LightNetworkStatus;
import com.solsara.lighting.data.LightWiFiSetting;

import pub.devrel.easypermissions.EasyPermissions;

public class WifiPairFragment extends Fragment implements LightManager.LightDeviceManagerCallback {
    public static final String TAG = "WifiPairFragment";

    /**
     * Built with the no-arg constructor, so it is bound to the looper of the thread that creates
     * the fragment; delayed commands, the failure check and UI updates all go through it, which
     * lets removeCallbacks cancel a pending failedNotify.
     */
    Handler mainHandler = new Handler();

    /**
     * Cached by updateValue so values delivered before the view exists are still shown when
     * onCreateView fills the fields.
     */
    String deviceName;
    String aesKey;
    AppCompatEditText txtSsid;
    AppCompatEditText txtBssid;
    AppCompatEditText editPassWd;


    AppCompatEditText editAes;

    AppCompatEditText editDeviceName;

    AppCompatButton btnBluetooth;
    AppCompatButton btnPair;

    AppCompatImageView imgQrCode;
    LinearProgressIndicator progressIndicator;

    /**
     * Only a supplicant connect event with the extra true re-reads the network; disconnects are
     * ignored, so the fields keep their last values.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                boolean isConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if(isConnected) {
                    Log.i(TAG, "wifi connected update the info");
                    findSSIDForWifiInfo();
                }
            }
        }
    };

    Context context;
    /**
     * Leaves context null; onCreateView then falls back to the inflated view's context.
     */
    public WifiPairFragment() {
    }
    WifiPairFragment(Context context) {
        this.context = context;
    }
    /**
     * The arguments bundle is empty; the context goes through the package-private constructor
     * instead.
     */
    public static WifiPairFragment newInstance(Context context) {
        WifiPairFragment fragottom = new WifiPairFragment(context);
        Bundle args = new Bundle();
        fragottom.setArguments(args);
        return fragottom;
    }

    /**
     * Stores the values, writes them into the fields if the view exists, warns when the active
     * network is not Wi-Fi, then refreshes SSID/BSSID and the pair button state.
     */
    public void updateValue(String aes, String deviceName) {
        this.deviceName = deviceName;
        this.aesKey = aes;
        if(editDeviceName !=null) {
            editDeviceName.setText(deviceName);
        }
        if(editAes != null) {
            editAes.setText(aes);
        }

        if(!checkWifiConnected()) {
            Toast.makeText(context, R.string.need_connect_to_wifi_first, Toast.LENGTH_LONG).show();
        }
        findSSIDForWifiInfo();
        checkBtConnected();
    }

    View.OnClickListener btnPairClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String ssid  = txtSsid.getText().toString();
            String bssid = txtBssid.getText().toString();
            String aes   = editAes.getText().toString();
            String passwd   = editPassWd.getText().toString();
            // Only the lengths of the key and password are logged, not their contents.
            Log.d(TAG, "aes length " + aes.length());
            Log.d(TAG, "ssid " + ssid);
            Log.d(TAG, "bssid " + bssid);
            Log.d(TAG, "password length " + passwd.length());

            LightWiFiSetting setting = new LightWiFiSetting(aes, ssid, passwd, bssid);
            LightDevice device = LightManager.getInstance().getConnectedDevice();
            if(device != null) {
                // Clearing the controller first means failedNotify's null check reflects only this
                // attempt, not a controller left from an earlier one.
                device.setHttpController(null);
                progressIndicator.setVisibility(View.VISIBLE);
                device.sendCommand(setting);
                // A network status query follows the settings 2000 ms later.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LightNetworkStatus status = new LightNetworkStatus();
                        device.sendCommand(status);
                    }
                }, 2000);
            } else {
                Log.e(TAG, "device is not connected");
            }

            // Posted even when no device is connected, in which case the failure toast appears
            // after 5 s; onDeviceStatusUpdate removes it on success.
            mainHandler.postDelayed(failedNotify, 5000);
        }
    };

    /**
     * Runs 5 s after a pair click: reports failure when there is no connected device or it still
     * has no HTTP controller, and hides the progress bar in every case.
     */
    private Runnable failedNotify = new Runnable() {
        @Override
        public void run() {
            LightDevice device = LightManager.getInstance().getConnectedDevice();
            if(device == null || device.getHttpController() == null) {
                Toast.makeText(context, R.string.pair_device_failed, Toast.LENGTH_LONG).show();
            }

            progressIndicator.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Acts only when the named device is not already connected; the device must be in
     * LightManager's scanned list, looked up by the text of the name field.
     */
    View.OnClickListener btnBtClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!checkBtConnected()) {
                String name = editDeviceName.getText().toString();
                LightDevice device = LightManager.getInstance().getDeviceByName(name);
                if(device == null) {
                    Log.e(TAG, "The device is not in current scanned list " + name);
                    Toast.makeText(context, R.string.scan_bt_device_first, Toast.LENGTH_LONG).show();
                    return;
                }
                device.setHttpController(null);
                LightManager.getInstance().setConnectDevice(name);
                // The bar is hidden later by onDeviceStatusUpdate when this device goes online or
                // offline while the fragment is visible.
                progressIndicator.setVisibility(View.VISIBLE);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wifi_pair, container, false);
        // Covers the no-arg constructor path, where no context was supplied.
        if (context == null) {
            context = view.getContext();
        }

        txtSsid = view.findViewById(R.id.wifi_pair_ssid);
        txtBssid = view.findViewById(R.id.wifi_pair_bssid);
        editAes  = view.findViewById(R.id.wifi_pair_aes);
        editPassWd  = view.findViewById(R.id.wifi_pair_passwd);

        editDeviceName  = view.findViewById(R.id.wifi_pair_device_name);
        btnBluetooth    = view.findViewById(R.id.wifi_pair_bt);
        btnPair         = view.findViewById(R.id.wifi_pair_device);

        btnBluetooth.setOnClickListener(btnBtClick);
        btnPair.setOnClickListener(btnPairClick);

        imgQrCode = view.findViewById(R.id.wifi_pair_scan_img);
        imgQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), QrCodeScannerActivity.class);
                startActivityForResult(intent, SettingFragment.REQUEST_CODE_QR_SCAN);
            }
        });

        // Null key listeners make the device name and AES key read-only; their text comes from
        // updateValue.
        editDeviceName.setKeyListener(null);
        editDeviceName.setText(deviceName);
        editAes.setKeyListener(null);
        editAes.setText(aesKey);
        findSSIDForWifiInfo();
        checkBtConnected();

        // This registration and the receiver below are both undone in onDestroyView.
        LightManager.getInstance().registerLightDeviceManagerCallback(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        getContext().registerReceiver(wifiReceiver, filter);

        LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_BT, true);


        // Found only after the earlier calls, none of which touch the progress bar.
        progressIndicator = view.findViewById(R.id.connect_progress_indicator);

        return view;
    }

    /**
     * True only when an active network exists and its type is Wi-Fi; no active network gives
     * false.
     */
    private boolean checkWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns true only when LightManager has a connected device whose name matches the name field
     * ignoring case and whose BLE state is STATE_CONNECTED. E.g. field "Lamp-01", device
     * "lamp-01", connected gives true and enables the pair button. With no view or no connected
     * device it returns false without touching the button.
     */
    private boolean checkBtConnected() {
        boolean connected = false;

        LightDevice device = LightManager.getInstance().getConnectedDevice();

        if(editDeviceName != null && btnPair!= null && device != null) {
            String connectDeviceName = device.getDeviceName();
            String scannedDeviceName = editDeviceName.getText().toString();
            Log.i(TAG, String.format("Scanned name %s, current name %s ", scannedDeviceName, connectDeviceName));

            int deviceStatus = device.getBleConnectStatus();
            if(connectDeviceName.equalsIgnoreCase(scannedDeviceName) && deviceStatus == BluetoothGatt.STATE_CONNECTED) {
                connected = true;
            }
            boolean finalConnected = connected;
            // Posted rather than set directly, since this is also reached from the LightManager
            // callback.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    btnPair.setEnabled(finalConnected);
                }
            });
            Log.i(TAG, "check the device BT connected " + connected);
        }

        return connected;
    }

    /**
     * Fills the SSID and BSSID fields and returns the WifiInfo, or null when none could be read.
     */
    public android.net.wifi.WifiInfo findSSIDForWifiInfo() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo wifiInfo;
        // Up to API 30 the info comes from WifiManager; the location permission is only reported
        // by a toast, and the read still happens.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {

            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
            if(!EasyPermissions.hasPermissions(context, perms)) {
                Toast.makeText(context, R.string.request_location_permission, Toast.LENGTH_LONG).show();
            }
            wifiInfo = wifiMgr.getConnectionInfo();
        } else {
            // Newer versions take the WifiInfo from the active network's transport info, so a
            // non-Wi-Fi or absent network yields null.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (capabilities != null && capabilities.getTransportInfo() instanceof android.net.wifi.WifiInfo) {
                wifiInfo = (android.net.wifi.WifiInfo) capabilities.getTransportInfo();
            } else {
                wifiInfo = null;
            }
        }

        if(wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
            // The SSID is reported wrapped in quotes
            if(ssid != null && ssid.length() > 2) {
                // E.g. "\"Home\"" of length 6 becomes substring(1, 5) = "Home"; strings of length
                // 2 or less are left as they are.
                ssid = ssid.substring(1, ssid.length() -1);
            }

            if(txtSsid != null ) {
                txtSsid.setText(ssid);
            }
            if(txtBssid != null) {
                txtBssid.setText(wifiInfo.getBSSID());
            }
        } else {
            Log.i(TAG, "No wifi info got");
        }
        return wifiInfo;
    }

    /**
     * Reacts only to the device whose name matches the name field, compared ignoring case.
     */
    @Override
    public void onDeviceStatusUpdate(LightDevice device, int status) {
        Log.i(TAG, "onDeviceStatusUpdate " + device.getDeviceName() + " " + status);
        String scannedDeviceName = editDeviceName.getText().toString();

        boolean updated = false;
        // Starting from isVisible means a hidden fragment never shows toasts or touches the
        // progress bar.
        boolean haveSetItOn = isVisible();

        if(scannedDeviceName.equalsIgnoreCase(device.getDeviceName())) {
            // Online re-checks the Bluetooth link and leads to the success path; offline only
            // hides the progress bar.
            if (status == LightManager.DEVICE_ONLINE) {
                checkBtConnected();
                updated = true;
            } else if (status != LightManager.DEVICE_OFFLINE) {
                // Other states of the shown device leave the UI untouched
                haveSetItOn = false;
            }
        } else {
            // Status changes of other devices leave the UI untouched
            haveSetItOn = false;
        }

        if(haveSetItOn) {
            boolean finalUpdated = updated;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (finalUpdated) {
                        // Cancels the pending 5 s failure check so no failure toast follows the
                        // success toast.
                        mainHandler.removeCallbacks(failedNotify);
                        Toast.makeText(context, R.string.connect_sucess, Toast.LENGTH_LONG).show();
                    }
                    progressIndicator.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Scan status changes are not used here.
     */
    @Override
    public void onDeviceScanStatusUpdate(int scanType, int status) {

    }

    /**
     * Matches the callback and receiver registrations made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LightManager.getInstance().unregisterLightDeviceManagerCallback(this);
        getContext().unregisterReceiver(wifiReceiver);
    }
}
