/*
 * Runs a time-limited Bluetooth LE scan, hands each matching advertiser to a BleController for
 * validation, and registers validated devices with LightManager. scan(true, ...) arms a stop
 * timer, reports the start to the LightScanCallback and calls startScan. Each newly added device
 * pushes the stop back, so the scan ends a fixed time after the latest new device.
 * stopScanRunnable or scan(false, ...) then stops the scanner and reports onScanFinished. The scan
 * entry point, the timer and the validation callback share mScanning and UIcallback.
 */
package com.solsara.lighting.control.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.control.AbstractLightController;
import com.solsara.lighting.control.ble.BleController;
import com.solsara.lighting.data.LightVersionInfo;

import java.util.ArrayList;
import java.util.List;

public class BleScanner {
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * True from scan(true) until the timer or scan(false) clears it; it keeps a second start from
     * running.
     */
    boolean mScanning;
    Handler mHandler;
    private static final long SCAN_FIRST_PERIOD = 8000;
    private static final long SCAN_SECOND_PERIOD = 4000;
    private final static String TAG = "BleScanner";
    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The callback from the latest scan call; the timer reports the finish to it.
     */
    LightScanCallback UIcallback;


    /**
     * Stops at the first failure: null context, no adapter, disabled adapter, or no LE scanner. It
     * shows a toast for the last three and leaves the later fields null. Because scan re-calls
     * init with the stored context, init must first run with a non-null context.
     */
    public void init(Context context) {
        Log.i(TAG, "ble scanner inited");
        mScanning = false;
        if (context == null) {
            return;
        }
        this.context = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "ble scanner getAdapter failed");
            Toast.makeText(context, R.string.no_bluetooth, Toast.LENGTH_LONG).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "ble scanner mBluetoothAdapter is not enable");
            Toast.makeText(context, R.string.enable_bluetooth_first, Toast.LENGTH_LONG).show();
            return;
        }
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            Log.e(TAG, "ble scanner mBluetoothLeScanner is null");
            Toast.makeText(context, R.string.enable_bluetooth_first, Toast.LENGTH_LONG).show();
        }
    }

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            int rssi = result.getRssi();
            // Only names with one of these three prefixes are validated; unnamed devices are
            // skipped.
            if (name != null && !name.isEmpty() && (name.startsWith("ZCL") || name.startsWith("ZL-") || name.startsWith("ZRC"))) {
                Log.i(TAG, "ble scan device: " + device.getAddress() + " name: " + device.getName() + " rssi is " + rssi+ "local name: "+ result.getScanRecord().getDeviceName() + "scan string "+result.toString());
                // A fresh controller is built for each result, so a device seen again is validated
                // again; the return of addScannedDevice decides whether the timer moves.
                BleController bleController = new BleController(context, device);
                bleController.validate(new AbstractLightController.onValidateCallback() {
                    @Override
                    public void onValidate(LightVersionInfo versionInfo) {
                        boolean res = LightManager.getInstance().addScannedDevice(name, bleController);
                        if (res) {
                            // Pushes the stop back. If a device is added 3 s after the start, the
                            // scan ends at 7 s instead of 8 s; another added at 6 s moves the end
                            // to 10 s.
                            mHandler.removeCallbacks(stopScanRunnable);
                            mHandler.postDelayed(stopScanRunnable, SCAN_SECOND_PERIOD);
                        }
                    }
                });
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.i(TAG, "ble scan device batch result");
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "ble scan device failed " + errorCode);
        }
    };

    public BleScanner() {
        // Handler() binds to the looper of the thread that builds the scanner, so the stop timer
        // runs there.
        mHandler = new Handler();
    }

    public boolean isInScan() {
        return mScanning;
    }

    /**
     * Fires SCAN_FIRST_PERIOD after the start, or SCAN_SECOND_PERIOD after the latest added
     * device.
     */
    Runnable stopScanRunnable = new Runnable() {
        public void run() {
            mScanning = false;
            stopScan(UIcallback);
            Log.i(TAG, "ble stop scanning");
        }
    };

    /**
     * UIcallback is replaced before any check, so even an ignored repeat start changes who
     * receives onScanFinished.
     */
    public void scan(boolean scan, LightScanCallback uIcallback) {
        Log.i(TAG, "ble startscan");
        if (mBluetoothAdapter == null || mBluetoothLeScanner == null) {
            this.init(this.context);
        }
        UIcallback = uIcallback;
        if (scan) {
            if (mScanning) {
                Log.i(TAG, "trigger ble scan but already started scan...return");
                return;
            }
            // The timer and the flag are set before the start is reported; if startScan then
            // returns false, both are undone.
            mHandler.postDelayed(stopScanRunnable, SCAN_FIRST_PERIOD);
            mScanning = true;

            uIcallback.onScanStarted(LightManager.DEVICE_SCAN_BT,true);
            Log.i(TAG, "ble start scanning");
            if (startScan() == false) {
                mScanning = false;
                mHandler.removeCallbacks(stopScanRunnable);
            }
        } else {
            // Stopping when no scan is running does nothing and sends no onScanFinished.
            if (mScanning == true) {
                mScanning = false;
                mHandler.removeCallbacks(stopScanRunnable);
                /* stop the scan */
                stopScan(uIcallback);
            }
        }
    }

    /**
     * Returns false when the adapter is missing or disabled or no LE scanner can be obtained, and
     * true once startScan is issued. It uses low latency mode; on API 23 and later it asks for
     * every matching advertisement, with sticky matching.
     */
    public boolean startScan() {
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
        }
        settingsBuilder.build();
        // Retries init so that a scanner unavailable earlier, for example before Bluetooth was
        // turned on, can be picked up now.
        if (mBluetoothLeScanner == null) {
            Log.e(TAG, "ble start scan! scanner null");
            this.init(this.context);
        }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "ble start scan! mBluetoothAdapter null");
            return false;
        } else if (mBluetoothLeScanner != null) {
            Log.i(TAG, "ble start scan! scanner start..");
            List<ScanFilter> scanFilters = new ArrayList<>();
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            // Only advertisers carrying this service UUID reach mScanCallback, and the name-prefix
            // check there filters further.
            filterBuilder.setServiceUuid(ParcelUuid.fromString("00001811-0000-1000-8000-00805f9b34fb"));
            scanFilters.add(filterBuilder.build());
            mBluetoothLeScanner.startScan(scanFilters, settingsBuilder.build(), mScanCallback);
        } else {
            Log.e(TAG, "ble start scan! scanner null");
            return false;
        }
        return true;
    }

    /**
     * onScanFinished is sent only when the scanner is actually stopped; with Bluetooth off, no
     * finish is reported.
     */
    public void stopScan(LightScanCallback callback) {
        Log.i(TAG, "ble scan stopped");
        if (mBluetoothLeScanner != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothLeScanner.stopScan(mScanCallback);
            callback.onScanFinished(LightManager.DEVICE_SCAN_BT);
        }
    }

}
