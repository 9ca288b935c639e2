/*
 * Sends Wi-Fi credentials to a named light device over its Bluetooth LE link, then watches whether
 * the device joins the network. updateValue supplies the AES key and device name. onCreateView
 * binds the views, fills in the current SSID, checks the BLE state, registers for manager
 * callbacks and Wi-Fi broadcasts, and starts a Bluetooth scan. A pair click sends a
 * LightWiFiSetting, asks for a LightNetworkStatus four seconds later, and starts a five-second
 * poll. Whichever result comes first ends the attempt: the status reply in onDataAvailable, or
 * delayCheckRunnable running out of retries. All UI updates are posted through mainHandler, and
 * onDestroyView undoes the registrations.
 */
package com.solsara.lighting.UI.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.QrCodeScannerActivity;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightNetworkStatus;
import com.solsara.lighting.data.LightWiFiSetting;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements both callbacks: manager status updates re-run the BLE check, and device data delivers
 * the network-status reply that decides the pairing result.
 */
public class WifiPairFragment2 extends Fragment implements LightManager.LightDeviceManagerCallback, LightDevice.DeviceDataCallback {
    public static final String TAG = "WifiPairFragment2";


    // AES key to be used during the paring Wi-Fi
    String aesKey;
    /**
     * True while the password is masked; it matches the no-eye icon set in onCreateView and flips
     * on each isShowClick.
     */
    boolean isHiden;
    AppCompatEditText txtSsid,editPassWd;
    ImageView ivIshowpsw;
    TextView txtDeviceName;
    ExtendedFloatingActionButton btnPair;
    /**
     * Used as the lookup key for getDeviceByName on every check, and compared case-insensitively
     * in onDeviceStatusUpdate; it is set only through updateValue.
     */
    String deviceName;
    /**
     * Cached from the inflated view or from getContext; updateValue treats a non-null value as
     * permission to refresh the SSID and BLE state.
     */
    Context context;
    /**
     * The first check runs 5 s after a click and is rescheduled up to 3 times, so checks run at 5,
     * 10, 15 and 20 s before failure is reported.
     */
    public static final int CheckRetryMax = 3;
    int CheckRetry;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; device
     * callbacks post UI work through it.
     */
    Handler mainHandler = new Handler();
    AppCompatImageView imgQrCode;
    LinearProgressIndicator progressIndicator;

    /**
     * The arguments bundle stays empty; the key and name arrive through updateValue instead.
     */
    public static WifiPairFragment2 newInstance(){
        WifiPairFragment2 fragment = new WifiPairFragment2();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Can be called before or after the view exists. Before onCreateView, the values are only
     * stored and picked up there. Afterwards, the label, button, SSID and BLE state are refreshed.
     */
    public void updateValue(String aesKey, String deviceName){
        this.deviceName = deviceName;
        this.aesKey = aesKey;
        if (txtDeviceName != null) {
            txtDeviceName.setText(LightManager.getInstance().ignoreZLString(deviceName));
            btnPair.setText(R.string.connect);
        }
        Log.d(TAG, "updateValue");
        if(context != null){
            findSSIDForWifiInfo();
            checkBtConnected();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wifi_pair2, container, false);

        // Keeps any context already set by findSSIDForWifiInfo and only falls back to the view's
        // context.
        if(context == null){
            context = view.getContext();
        }
        txtSsid = view.findViewById(R.id.wifi_pair_ssid);
        editPassWd = view.findViewById(R.id.wifi_pair_passwd);
        txtDeviceName = view.findViewById(R.id.device_name);
        ivIshowpsw = view.findViewById(R.id.is_show_pwd);

        ivIshowpsw.setImageResource(R.drawable.ic_no_eye);
        ivIshowpsw.setOnClickListener(isShowClick);
        isHiden = true;
        btnPair = view.findViewById(R.id.btn_connect);
        btnPair.setOnClickListener(btnPairClick);
        imgQrCode = view.findViewById(R.id.wifi_pair_scan_img);
        // Opens the QR scanner for a result using SettingFragment's request code.
        imgQrCode.setOnClickListener(View -> {
            Intent intent = new Intent(getContext(), QrCodeScannerActivity.class);
            startActivityForResult(intent, SettingFragment.REQUEST_CODE_QR_SCAN);
        });
        txtDeviceName.setText(LightManager.getInstance().ignoreZLString(deviceName));

        // If the device is found, checkBtConnected also registers this fragment as its data
        // listener, so that network-status replies reach onDataAvailable.
        findSSIDForWifiInfo();
        checkBtConnected();

        // The callback and receiver registered here are removed again in onDestroyView; the scan
        // is a Bluetooth scan with the flag set to true.
        LightManager.getInstance().registerLightDeviceManagerCallback(this);
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        this.getContext().registerReceiver(wifiReceiver, wifiFilter);
        LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_BT, true);

        progressIndicator = view.findViewById(R.id.connect_progress_indicator);
        findSSIDForWifiInfo();
        return view;
    }

    /**
     * True only when the active network's legacy type is Wi-Fi.
     */
    private boolean checkWifiConnected(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

       return  cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;

    }
    /**
     * Returns true, and enables the pair button, only when BLE is STATE_CONNECTED and the name
     * label lacks the connected suffix added after a successful pairing, so a paired device keeps
     * the button disabled. Otherwise it starts a BLE connection unless one is already pending. It
     * returns false without touching the button when the views do not exist yet.
     */
    private boolean checkBtConnected(){
        boolean ret = false;
        if (txtDeviceName == null || btnPair == null) return ret;
        String devName = deviceName;
        LightDevice dev = LightManager.getInstance().getDeviceByName(devName);
        if(dev != null && dev.getBleController()!=null ){
            // Added on every check so that the LightNetworkStatus reply sent after pairing is
            // delivered here.
            dev.addDeviceDataListener(this);
            int btState = dev.getBleConnectStatus();
            if(btState == BluetoothAdapter.STATE_CONNECTED && !txtDeviceName.getText().toString().contains(getString(R.string.connected))){
                ret = true;
            } else {
                // Skips connecting while a connection is in progress, so only one connect runs at
                // a time.
                if (btState != BluetoothAdapter.STATE_CONNECTING) {
                    //Enable BLE first
                    boolean b = dev.connectBle();
                    // A false return from connectBle is taken to mean Bluetooth is off, hence the
                    // toast.
                    if (!b) {
                        //Enable bluetooth first
                        Toast.makeText(LightApplication.appContext, R.string.enable_bluetooth_first,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else{
            Log.e(TAG, "The device is not in current scanned list "+devName);
            Toast.makeText(LightApplication.appContext, R.string.scan_bt_device_first, Toast.LENGTH_LONG).show();
        }
        // Disabled on every path except a confirmed connection, including a missing device.
        btnPair.setEnabled(ret);
        return ret;
    }

    View.OnClickListener isShowClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isHiden) {
                ivIshowpsw.setImageResource(R.drawable.ic_eye);
                HideReturnsTransformationMethod  method = HideReturnsTransformationMethod.getInstance();
                editPassWd.setTransformationMethod(method);
                isHiden = false;

            } else {
                ivIshowpsw.setImageResource(R.drawable.ic_no_eye);
                PasswordTransformationMethod method = PasswordTransformationMethod.getInstance();
                editPassWd.setTransformationMethod(method);
                isHiden = true;
            }
            // Puts the cursor after the last character once the masking changes; for the password
            // "abc", pos is 3.
            int pos = editPassWd.getText().toString().length();
            editPassWd.setSelection(pos);
        }
    };


    /**
     * Does the same lookup as findSSIDForWifiInfo but only returns the name, using the application
     * context so no fragment view is needed. On API 30 and below a missing fine-location
     * permission only raises a toast; the lookup still runs.
     */
    public static String getSsid() {
        String ssid = "";

        WifiInfo wifiInfo = null;
        WifiManager wifiManager = (WifiManager) LightApplication.appContext.getSystemService(Context.WIFI_SERVICE);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) { // 30
            String perms[] = {Manifest.permission.ACCESS_FINE_LOCATION};
            if (!EasyPermissions.hasPermissions(LightApplication.appContext, perms)) {
                Toast.makeText(LightApplication.appContext, R.string.request_location_permission, Toast.LENGTH_LONG).show();
            }
            wifiInfo = wifiManager.getConnectionInfo();
        } else {// Android 12 and above
            ConnectivityManager connectivityManager = (ConnectivityManager) LightApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // On newer releases the WifiInfo comes from the active network's transport info rather
            // than from WifiManager.
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (nc != null) {
                wifiInfo = (WifiInfo) nc.getTransportInfo();
            }
        }
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            // getSSID returns the name in double quotes, so the first and last characters are
            // dropped: "\"Home\"" has length 6 and becomes "Home". A name of length 2 or less is
            // left unchanged.
            if (ssid != null && ssid.length()>2){
                ssid = ssid.substring(1, ssid.length()-1);
            }
            // The platform placeholder "<unknown ssid>" loses its angle brackets in the previous
            // step and is turned into an empty string here.
            if (ssid.equalsIgnoreCase("unknown ssid")) ssid = "";
        }
        return ssid;
    }

    /**
     * Fills the SSID field from the current connection and returns the WifiInfo, or null when none
     * is available. It is called on view creation, from updateValue, and when Wi-Fi connects, and
     * it sets context if it is still missing.
     */
    public WifiInfo findSSIDForWifiInfo() {
        if(context == null){
            context = getContext();
        }
        WifiInfo wifiInfo =null;
        WifiManager wifiManager = (WifiManager) LightApplication.appContext.getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) { // 30
            String perms[] = {Manifest.permission.ACCESS_FINE_LOCATION};
            if (!EasyPermissions.hasPermissions(LightApplication.appContext, perms)) {
                Toast.makeText(LightApplication.appContext, R.string.request_location_permission, Toast.LENGTH_LONG).show();
            }
            wifiInfo = wifiManager.getConnectionInfo();
        } else {// Android 12 and above
            ConnectivityManager ccm = (ConnectivityManager) LightApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities nc = ccm.getNetworkCapabilities(ccm.getActiveNetwork());
            if(nc!=null) {
                wifiInfo = (WifiInfo) nc.getTransportInfo();
            }

        }
        if (wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
            // Strips the surrounding quotes, as in getSsid; for example "\"Lab\"" becomes "Lab".
            if (ssid != null && ssid.length()>2){
                ssid = ssid.substring(1, ssid.length()-1);
            }
            if (ssid.equalsIgnoreCase("unknown ssid")) ssid = "";
            if (txtSsid != null) {
                txtSsid.setText(ssid);
            }
        } else{
            Log.i(TAG, "No wifi info got");
        }
        return wifiInfo;
    }

    /**
     * Builds the Wi-Fi setting from the two text fields and the stored AES key. A missing key is
     * only logged, and the command is still sent.
     */
    View.OnClickListener btnPairClick = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            String ssid = txtSsid.getText().toString();
            String wifiPsw = editPassWd.getText().toString();
            String devName = deviceName;

            if (aesKey == null || aesKey.length() == 0){
                Log.e(TAG, "No AES key set!!");
            }
            LightWiFiSetting setting = new LightWiFiSetting(aesKey, ssid, wifiPsw, "");

            LightDevice dev = LightManager.getInstance().getDeviceByName(devName);
            if(dev != null){
                // Clearing the HTTP controller means delayCheckRunnable only reports success once
                // a new controller appears after this attempt.
                dev.setHttpController(null);
                progressIndicator.setVisibility(View.VISIBLE);
                dev.sendCommand(setting);
                // The status request goes out 4 s after the credentials; its reply is handled in
                // onDataAvailable, which cancels the poll.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LightNetworkStatus status = new LightNetworkStatus();
                        dev.sendCommand(status);
                    }
                }, 4000);
            } else{
                Log.e(TAG, "device is not connected");
                Toast.makeText(LightApplication.appContext, R.string.scan_bt_device_first, Toast.LENGTH_LONG).show();
            }
            // Start time delay check
            CheckRetry = 0;
            mainHandler.postDelayed(delayCheckRunnable,5000);

            // Clearing focus on both fields drops their editing focus once the credentials have
            // been taken.
            editPassWd.clearFocus();
            txtSsid.clearFocus();
        }
    };

    /**
     * Counts the device as paired once it has an HTTP controller. Otherwise it reschedules itself,
     * returning early so the progress bar stays visible, until CheckRetry reaches CheckRetryMax.
     * Then it reports failure and re-runs the BLE check, which can re-enable the button.
     */
    private Runnable delayCheckRunnable = new Runnable(){
        @Override
        public void run() {
            LightDevice dev;
            String devName = deviceName;
            boolean connected = false;
            dev = LightManager.getInstance().getDeviceByName(devName);
            connected = (dev != null && dev.getHttpController() != null);
            if(!connected){
                if (CheckRetry < CheckRetryMax) {
                    CheckRetry++;
                    Log.i(TAG, " wifi check retry "+CheckRetry);
                    mainHandler.postDelayed(delayCheckRunnable, 5000);
                    return;
                } else {
                    //Something is wrong
                    if (LightApplication.appContext != null) {
                        Toast.makeText(LightApplication.appContext, R.string.pair_device_failed, Toast.LENGTH_LONG).show();
                        checkBtConnected();
                    }
                }
            } else{
                if (LightApplication.appContext != null) {
                    Toast.makeText(LightApplication.appContext, R.string.pair_device_success, Toast.LENGTH_LONG).show();
                }
                // checkBtConnected looks for this connected suffix, so the button stays disabled
                // afterwards.
                txtDeviceName.setText(LightManager.getInstance().ignoreZLString(deviceName )+" "+getString(R.string.connected));
                btnPair.setEnabled(false);
            }
            progressIndicator.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Refreshes the SSID field only on a supplicant connect; disconnects are ignored.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)){
                Boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if(connected){
                    //Update to current SSID
                    Log.i(TAG, "wifi connected update the info");
                    findSSIDForWifiInfo();
                }
            }
        }
    };
    /**
     * Acts only on the device this screen is pairing and only while the fragment is visible. The
     * check is posted through mainHandler because it changes views.
     */
    @Override
    public void onDeviceStatusUpdate(LightDevice dev, int status) {
        Log.i(TAG, "onDeviceStatusUpdate "+dev.getDeviceName()+" "+status);
        if(deviceName.equalsIgnoreCase(dev.getDeviceName() ) && this.isVisible()){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkBtConnected();
                }
            });
        }
    }

    @Override
    public void onDeviceScanStatusUpdate(int scanType, int status) {

    }

    /**
     * Cancels the pending poll, unregisters the receiver and manager callback, resets the toolbar
     * title, and detaches from the device if it can still be found.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainHandler.removeCallbacks(delayCheckRunnable);
        this.getContext().unregisterReceiver(wifiReceiver);
        LightManager.getInstance().unregisterLightDeviceManagerCallback(this);
        ((Toolbar)getActivity().findViewById(R.id.toolBar)).setTitle(R.string.Settings);
        LightDevice dev = LightManager.getInstance().getDeviceByName(deviceName);
        if (dev!=null){
            dev.removeDeviceDataListener(this);
        }
    }

    @Override
    public void onDataAvailable(LightBaseData data) {
        if(data instanceof  LightNetworkStatus){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LightNetworkStatus status = (LightNetworkStatus)data;
                    mainHandler.removeCallbacks(delayCheckRunnable);
                    if (!"0.0.0.0".equals(status.getIp())) {
                        Toast.makeText(LightApplication.appContext, R.string.pair_device_success,
                                Toast.LENGTH_LONG).show();
                        txtDeviceName.setText(LightManager.getInstance().ignoreZLString(deviceName) + " " + getString(R.string.connected));
                        btnPair.setEnabled(false);
                        progressIndicator.setVisibility(View.INVISIBLE);
                    } else{
                        Toast.makeText(LightApplication.appContext, R.string.pair_device_failed,
                                Toast.LENGTH_LONG).show();
                        checkBtConnected();
                        progressIndicator.setVisibility(View.INVISIBLE);
                    }

                }
            });
        }
    }
}
