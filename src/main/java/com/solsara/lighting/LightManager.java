/*
 * Keeps one registry of lighting devices found by BLE and mDNS/HTTP scans, and tracks which device
 * is under active control. Scanners pass each find to addScannedDevice, which merges controllers
 * into one of two maps (names starting "ZRC" go to the RC map), and report scan start and end
 * through mScanCallback and mScanRCCallback. When an HTTP scan finishes, each HTTP device in the
 * main map is asked for its version and a ZRC scan is chained. When both scanners are idle, saved
 * user names are reloaded, an active device is chosen and connected, and HTTP hosts are stored.
 * init must run before scanning or any preference access, since context, storage and scanners stay
 * null until then.
 */
package com.solsara.lighting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.solsara.lighting.control.AbstractLightController;
import com.solsara.lighting.control.ble.BleController;
import com.solsara.lighting.control.discovery.BleScanner;
import com.solsara.lighting.control.discovery.LightScanCallback;
import com.solsara.lighting.control.discovery.MdnsScanner;
import com.solsara.lighting.control.http.control.HttpController;
import com.solsara.lighting.data.LightVersionInfo;
import com.solsara.lighting.data.workspace.BtWorkspace;
import com.solsara.lighting.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class LightManager implements LightDevice.DeviceStateCallback {
    /**
     * Preference key under which setConnectDevice stores the last chosen device name;
     * mScanCallback reads it back to pick the active device after a scan.
     */
    public static final String USER_SET_CONNECTED_DEVICE_NAME = "user_set_connected_device";

    /**
     * Connection states passed to onDeviceStatusUpdate. DEVICE_ACTIVE_CONTROL is sent only by
     * setConnectDevice.
     */
    public static final int DEVICE_OFFLINE = 0;
    public static final int DEVICE_ONLINE = 1;
    public static final int DEVICE_ACTIVE_CONTROL = 2;

    /**
     * Scan targets for startScan and scan types reported to listeners. startScan handles only BT,
     * HTTP and ALL; ZRC scans are started only from mScanCallback.
     */
    public static final int DEVICE_SCAN_BT = 0;
    public static final int DEVICE_SCAN_HTTP = 1;
    public static final int DEVICE_SCAN_ALL = 2;
    public static final int DEVICE_SCAN_ZRC = 3;


    /**
     * Scan status codes. They share values with the scan types above, so listeners must tell them
     * apart by argument position, not by value.
     */
    public static final int DEVICE_SCAN_STOP = 0;
    public static final int DEVICE_SCAN_START = 1;
    public static final int DEVICE_SCAN_ZRC_STOP = 2;


    private static final String TAG = "LightManager";
    private Context context;
    LightManagerStorage storage;
    private BleScanner mBleScanner = null;
    private MdnsScanner mdnsScanner = null;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * first calls getInstance. The 600 ms delayed scan restarts run on that thread.
     */
    private Handler mHandler = new Handler();
    //devices map ,from name suffix to user name
    HashMap<String, String> mDevicesNameMap = new HashMap<>();
    /**
     * Keyed by the id that DataUtils.getDeviceIdFromName derives from the scanned name, not by the
     * raw name. The scan role is kept separately on the device.
     */
    HashMap<String, LightDevice> mDevicesMap = new HashMap<>();
    /**
     * Holds devices whose scanned name starts with "ZRC", under the same id rule. getDeviceByName,
     * getDeviceByIp and state callbacks search it after mDevicesMap.
     */
    HashMap<String, LightDevice> mRCDevicesMap = new HashMap<>();

    /**
     * Listeners notified of device and scan changes. Duplicates are refused at registration.
     */
    ArrayList<LightDeviceManagerCallback> uiCallbacks = new ArrayList<>();

    /**
     * Empty string, not null, means no active device. The constructor sets it so that the equals
     * call in setConnectDevice has a value to work on.
     */
    String mConnectedDeviceName;

    /**
     * Saved as repeated "suffix;;;userName###" entries. For example, {"1234567" -> "Kitchen"}
     * becomes "1234567;;;Kitchen###".
     */
    private final String KEY_SAVED_USER_NAME_LIST = "device_map_user_name";
    private final String KEY_SAVED_NAME_SPLIT = "###";
    private final String KEY_SAVED_VALUE_SPLIT = ";;;";

    /**
     * While set, the workspace decides the active device: getConnectedDevice and
     * getConnectedDeviceName read from it, and setConnectDevice returns false after saving the
     * name.
     */
    BtWorkspace attachedWorkspace;

    /**
     * Looks in the main map first, then the RC map. Unknown names are ignored. Only ONLINE or
     * OFFLINE is reported, never DEVICE_ACTIVE_CONTROL.
     */
    @Override
    public void onDeviceConnectionStateChanged(String name, boolean state) {
        LightDevice device = mDevicesMap.get(name);
        if (device == null) {//search in the zrcdevice
            device = mRCDevicesMap.get(name);
        }

        if (device == null) {
            return;
        }
        int deviceState=DEVICE_OFFLINE;
        for (LightDeviceManagerCallback callback : uiCallbacks) {
            if (state) {
                deviceState=DEVICE_ONLINE;
            } else {
                deviceState=DEVICE_OFFLINE;
            }
            callback.onDeviceStatusUpdate(device, deviceState);
        }
    }


    public interface LightDeviceManagerCallback {
        //int 0 disconnected 1 connected 2 in ActiveControl.
        void onDeviceStatusUpdate(LightDevice device, int connectionState);


        //int scanType 0 bt 1 http 2 is all 3 zrc
        //int status ,0 is idle 1 is scanning 2 zrc scan stopped
        void onDeviceScanStatusUpdate(int scanType, int status);


    }

    public void setWorkspaceMode(BtWorkspace workspace) {
        attachedWorkspace = workspace;
    }

    public BtWorkspace getAttachedWorkspace() {
        return attachedWorkspace;
    }


    HashMap<String, LightDevice> getDevices() {
        return mDevicesMap;
    }

    public Object[] getDeviceList() {
        return mDevicesMap.values().toArray();
    }

    /**
     * Compares hosts with exact, case-sensitive equals. The main map is searched before the RC
     * map, and null is returned if neither matches.
     */
    public LightDevice getDeviceByIp(String ip) {
        for (LightDevice device : mDevicesMap.values()) {
            HttpController controller = device.getHttpController();
            if (controller != null && controller.getHost().equals(ip)) {
                return device;
            }
        }
        for (LightDevice device : mRCDevicesMap.values()) {
            HttpController controller = device.getHttpController();
            if (controller != null && controller.getHost().equals(ip)) {
                return device;
            }
        }
        return null;
    }

    public ArrayList<LightDevice> getRCDeviceList() {
        ArrayList<LightDevice> list = new ArrayList<>();
        for (LightDevice device : mRCDevicesMap.values()) {
            AbstractLightController controller = device.getHttpController();
            if (controller != null) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Main-map devices come first, then RC devices. Only devices that have an HTTP controller are
     * included.
     */
    public ArrayList<LightDevice> getHttpConnectedDeviceListWithRC() {
        ArrayList<LightDevice> list = new ArrayList<>();
        for (LightDevice device : mDevicesMap.values()) {
            AbstractLightController controller = device.getHttpController();
            if (controller != null) {
                list.add(device);
            }
        }
        for (LightDevice device : mRCDevicesMap.values()) {
            AbstractLightController controller = device.getHttpController();
            if (controller != null) {
                list.add(device);
            }
        }
        return list;
    }

    public ArrayList<LightDevice> getHttpConnectedDeviceList() {
        Collection<LightDevice> list = mDevicesMap.values();
        ArrayList<LightDevice> connectedDevices = new ArrayList<>();
        for (LightDevice device : list) {
            AbstractLightController controller = device.getHttpController();
            if (controller != null) {
                connectedDevices.add(device);
            }
        }
        return connectedDevices;
    }

    /**
     * Used by startScan to disconnect BLE links before a full rescan clears the maps.
     */
    public ArrayList<LightDevice> getBleConnectedDeviceList() {
        Collection<LightDevice> list = mDevicesMap.values();
        ArrayList<LightDevice> connectedDevices = new ArrayList<>();
        for (LightDevice device : list) {
            AbstractLightController controller = device.getBleController();
            if (controller != null) {
                connectedDevices.add(device);
            }
        }
        return connectedDevices;
    }

    /**
     * Matches the role that getRoleFromString set from the "-M" suffix, ignoring case. Devices
     * with an empty role are left out.
     */
    public ArrayList<LightDevice> getMasterDeviceList() {
        Collection<LightDevice> list = mDevicesMap.values();
        ArrayList<LightDevice> masterDevices = new ArrayList<>();
        for (LightDevice device : list) {
            if (device.getDeviceRole().equalsIgnoreCase("M")) {
                masterDevices.add(device);
            }
        }
        return masterDevices;
    }


    /**
     * Tests the stored device name rather than the role. The stored name is the id from DataUtils,
     * so a match depends on that id keeping the "-M" suffix.
     */
    public ArrayList<LightDevice> getZolarConnectedDevices() {
        Collection<LightDevice> list = mDevicesMap.values();
        ArrayList<LightDevice> connectedDevices = new ArrayList<>();
        for (LightDevice device : list) {
            if (device.getDeviceName().endsWith("-M")) {
                connectedDevices.add(device);
            }
        }
        return connectedDevices;
    }


    public String getConnectedDeviceName() {
        if (attachedWorkspace != null) {
            return attachedWorkspace.getMainDeviceName();
        }
        return mConnectedDeviceName;
    }

    /**
     * Outside workspace mode, only mDevicesMap is searched. An active name that exists only in the
     * RC map yields null here.
     */
    public LightDevice getConnectedDevice() {
        if (attachedWorkspace != null) {
            return attachedWorkspace.getMasterDevice();
        }

        if (mConnectedDeviceName == null || mConnectedDeviceName.length() == 0) {
            return null;
        }
        return mDevicesMap.get(mConnectedDeviceName);
    }


    /**
     * Holder-class idiom: the instance is created on the first call, and JVM class initialisation
     * guarantees a single instance across threads.
     */
    public static LightManager getInstance() {
        return LightManagerHolder.sLightManager;
    }

    LightManager() {
        mConnectedDeviceName="";
    }

    private static class LightManagerHolder {
        private static final LightManager sLightManager = new LightManager();
    }

    public void registerLightDeviceManagerCallback(LightDeviceManagerCallback callback) {
        if (!uiCallbacks.contains(callback)) {
            uiCallbacks.add(callback);
        }
    }

    public void unregisterLightDeviceManagerCallback(LightDeviceManagerCallback callback) {
        if (uiCallbacks.contains(callback)) {
            uiCallbacks.remove(callback);
        }
    }


    /**
     * Rebuilds mDevicesNameMap from preferences. The map is cleared first, so names set in memory
     * but never saved are dropped. For example, "1234567;;;Kitchen###" splits on "###" into one
     * entry (Java drops the trailing empty part), then on ";;;" into the key "1234567" and the
     * value "Kitchen". Entries that do not split into exactly two parts are skipped.
     */
    private void LoadDeviceUserName() {
        // load saved devicename & username pairs
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        String hashString = defaultSharedPreferences.getString(KEY_SAVED_USER_NAME_LIST, "");
        mDevicesNameMap.clear();
        String[] splits=null;
        if (hashString != null && hashString.length() > 0) {
            splits = hashString.split(KEY_SAVED_NAME_SPLIT);
        }
        if (splits != null && splits.length > 0) {
            int len = splits.length;
            for (int i = 0; i < len; i++) {
                String subs[] = splits[i].split(KEY_SAVED_VALUE_SPLIT);
                if (subs != null && subs.length == 2) {
                    String deviceName =
                            subs[0].substring(subs[0].length() - 7);
                    mDevicesNameMap.put(deviceName, subs[1]);
                }
            }
        }
    }

    /**
     * Strips a leading "ZL-" only when something follows it. For example, "ZL-A1" becomes "A1",
     * while "ZL-" and null are returned as they are.
     */
    public String ignoreZLString(String devicename) {
        if (devicename != null) {
            if (devicename.length() > 3) {
                if (devicename.startsWith("ZL-")) {
                    devicename = devicename.substring(3, devicename.length());
                }
            }
        }
        return devicename;
    }

    /**
     * Names longer than 7 characters are looked up by their last 7 characters. For example,
     * "ZL-1234567" is looked up under "1234567"; if no user name is saved, the result is "1234567"
     * with the prefix stripped. Shorter names skip the lookup.
     */
    public String getDeviceUserName(String deviceName) {
        if (deviceName.length() > 7) {
            String deviceNameSuffix = deviceName.substring(deviceName.length() - 7);
            if (mDevicesNameMap.get(deviceNameSuffix) != null) {
                return mDevicesNameMap.get(deviceNameSuffix);
            }
        }

        return ignoreZLString(deviceName);
    }

    /**
     * Precondition: deviceName has at least 7 characters, otherwise substring throws. The whole
     * map is serialized again and written with a synchronous commit, and mDevicesNameMap is
     * updated even if the write fails.
     */
    public void setDeviceUserName(String deviceName, String userName) {
        deviceName = deviceName.substring(deviceName.length() - 7);
        mDevicesNameMap.put(deviceName, userName);
        StringBuilder builder=new StringBuilder();;
        for (String key:mDevicesNameMap.keySet()) {
            builder.append(key).append(KEY_SAVED_VALUE_SPLIT).append(mDevicesNameMap.get(key)).append(KEY_SAVED_NAME_SPLIT);
        }
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(KEY_SAVED_USER_NAME_LIST, builder.toString()).commit();
        Log.i(TAG, "save device username " + builder.toString());
    }

    /**
     * Only the first non-null context is kept, and storage uses that one. The scanners and storage
     * are still recreated on every call, and the scanners receive the argument as passed, even if
     * it is null.
     */
    public void init(Context context) {
        if (this.context == null) {
            if (context != null) {
                this.context = context;
            }
        }

        storage = new LightManagerStorage(this.context);
        mBleScanner = new BleScanner();
        mBleScanner.init(context);
        mdnsScanner = new MdnsScanner(context);


    }

    /**
     * Requires init to have run first, because storage is null before that.
     */
    int getPreferConnectType() {
        return storage.getPreferConnectType();
    }




    /**
     * Only RC devices with an HTTP controller are queried, so getHttpController() is non-null in
     * the version query. DEVICE_SCAN_ZRC_STOP is reported whatever scanType arrives.
     */
    LightScanCallback mScanRCCallback = new LightScanCallback() {
        @Override
        public void onScanStarted(int scanType, boolean startSuccess) {

        }

        @Override
        public void onScanFinished(int scanType) {
            if (scanType == DEVICE_SCAN_ZRC) {
                Log.i(TAG, "finish DEVICE_SCAN_ZRC scan");
                ArrayList<LightDevice> rcDevices = getRCDeviceList();
                for (LightDevice eachDevice : rcDevices) {
                    LightVersionInfo cmd = new LightVersionInfo();
                    Log.i(TAG, "query version :" + eachDevice.getDeviceName());
                    eachDevice.getHttpController().sendCommand(cmd);
                }
            }

            for (LightDeviceManagerCallback callback : uiCallbacks) {
                callback.onDeviceScanStatusUpdate(scanType, DEVICE_SCAN_ZRC_STOP);
            }
        }
    };
    /**
     * Handles start and finish of both BLE and HTTP scans. A ZRC scan is chained from here only
     * after an HTTP scan finishes.
     */
    LightScanCallback mScanCallback = new LightScanCallback() {
        @Override
        public void onScanStarted(int scanType, boolean startSuccess) {
            Log.i(TAG, "onScanStarted " + scanType + " success " + startSuccess);
            for (LightDeviceManagerCallback callback : uiCallbacks) {

                callback.onDeviceScanStatusUpdate(scanType, DEVICE_SCAN_START);
            }
        }

        @Override
        public void onScanFinished(int scanType) {
            Log.i(TAG, "onScanFinished " + scanType);

            // Queries versions first, then after 600 ms starts the ZRC mDNS scan, but only if the
            // mDNS scanner is idle by then.
            if (scanType == DEVICE_SCAN_HTTP) {
                ArrayList<LightDevice> devices = getHttpConnectedDeviceList();
                for (LightDevice device : devices) {
                    LightVersionInfo cmd = new LightVersionInfo();
                    device.getHttpController().sendCommand(cmd);
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mdnsScanner.isInScan()) {
                            Log.i(TAG, "start DEVICE_SCAN_ZRC scan");
                            mdnsScanner.scan(true, DEVICE_SCAN_ZRC, mScanRCCallback);
                        }
                    }
                }, 600);
            }
            for (LightDeviceManagerCallback callback : uiCallbacks) {
                callback.onDeviceScanStatusUpdate(scanType, DEVICE_SCAN_STOP);
            }
            // The rest runs only when no BLE or mDNS scan is still running, so with two scanners
            // it happens once, after the later of them finishes.
            if (!mBleScanner.isInScan() && !mdnsScanner.isInScan()) {
                LoadDeviceUserName();
                SharedPreferences defaultSharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                String preSetActive = defaultSharedPreferences.getString(USER_SET_CONNECTED_DEVICE_NAME, "");
                // An existing active name is kept. Otherwise the saved preference is used if that
                // device is in either map; failing that, the first value of mDevicesMap is taken,
                // in HashMap order.
                if (mConnectedDeviceName == null || mConnectedDeviceName.length() == 0) {
                    if (getDeviceByName(preSetActive) != null) {
                        Log.i(TAG, " set preset as active  " + preSetActive);
                        mConnectedDeviceName = preSetActive;
                    } else {
                        Object[] deviceList = getDeviceList();
                        if (getDeviceList().length > 0) {
                            LightDevice smartPalDevice = (LightDevice) deviceList[0];
                            mConnectedDeviceName = smartPalDevice.getDeviceName();
                            Log.i(TAG, " set first  " + mConnectedDeviceName);
                        }
                    }
                }
                // Runs even when the name is still empty. setConnectDevice then saves the name to
                // the preference and returns false, because the name is not in the map.
                setConnectDevice(mConnectedDeviceName);
                updateHistoryIpAddress();
            }
        }
    };

    public void startScan(int scanTarget, boolean startScan) {
        Log.i(TAG, "start scan " + startScan + " type " + scanTarget);

        getConnectedDevice();


        // A full scan disconnects BLE links and clears both maps first, so devices are rebuilt
        // from scratch as scanners report them.
        if (scanTarget == DEVICE_SCAN_ALL) {
            ArrayList<LightDevice> devices = getBleConnectedDeviceList();
            for (LightDevice device : devices) {
                device.getBleController().disconnect();
            }
        }

        if (scanTarget == DEVICE_SCAN_ALL) {
            mDevicesMap.clear();
            mRCDevicesMap.clear();
            mBleScanner.scan(startScan, mScanCallback);
            // When asked to start while an HTTP scan is already running, nothing is done. A
            // running ZRC scan is stopped first, and the HTTP scan starts 600 ms later. In all
            // other cases, including stop requests, the mDNS scanner gets startScan directly.
            if (startScan && mdnsScanner.isInScan()) {

            } else if (startScan && mdnsScanner.isInScanRC()) {
                mdnsScanner.scan(false, DEVICE_SCAN_ZRC, mScanRCCallback);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "start DEVICE_http scan");
                        mdnsScanner.scan(startScan, DEVICE_SCAN_HTTP, mScanCallback);
                    }
                }, 600);
            } else {
                mdnsScanner.scan(startScan, DEVICE_SCAN_HTTP, mScanCallback);
            }

        } else if (scanTarget == DEVICE_SCAN_BT) {
            mBleScanner.scan(startScan, mScanCallback);
        } else if (scanTarget == DEVICE_SCAN_HTTP) {
            if (startScan && mdnsScanner.isInScan()) {

            } else if (startScan && mdnsScanner.isInScanRC()) {
                mdnsScanner.scan(false, DEVICE_SCAN_ZRC, mScanRCCallback);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "start DEVICE_SCAN_HTTP scan");
                        mdnsScanner.scan(startScan, DEVICE_SCAN_HTTP, mScanCallback);
                    }
                }, 600);
            } else {
                mdnsScanner.scan(startScan, DEVICE_SCAN_HTTP, mScanCallback);
            }
        }
    }

    /**
     * Suffixes are checked before the "ZRC" prefix, so "ZRC...-M" gets "M". Returns "" when
     * nothing matches.
     */
    private String getRoleFromString(String deviceName) {
        String role = "";
        if (deviceName.endsWith("-M")) {
            role = "M";
        } else if (deviceName.endsWith("-S")) {
            role = "S";
        } else if (deviceName.endsWith("-I")) {
            role = "I";
        } else if (deviceName.startsWith("ZRC")) {
            role = "R";
        }
        return role;
    }

    /**
     * The full scanned name is kept in scannedName so that the role can be read from its suffix.
     * The map key is the derived id. Returns true when a controller was attached.
     */
    private boolean addRcScannedDevice(String deviceName, AbstractLightController controller) {
        String scannedName = deviceName;
        deviceName = DataUtils.getDeviceIdFromName(deviceName);
        boolean isNewController = false;
        if (mRCDevicesMap.containsKey(deviceName)) {
            LightDevice device = mRCDevicesMap.get(deviceName);
            // The role is set again on every report, so it follows the latest scanned name for the
            // same id.
            device.setDeviceRole(getRoleFromString(scannedName));

            // An existing HTTP controller is never replaced here, unlike in addScannedDevice.
            // ONLINE is reported only when one is first attached. A newly attached BLE controller
            // sends no status update.
            if (controller instanceof HttpController) {
                if (device.getHttpController() == null) {
                    device.setHttpController((HttpController) controller);
                    for (LightDeviceManagerCallback callback : uiCallbacks) {
                        callback.onDeviceStatusUpdate(device, DEVICE_ONLINE);
                    }
                    isNewController = true;
                }
            } else if (controller instanceof BleController) {
                if (device.getBleController() == null) {
                    device.setBleController((BleController) controller);
                    isNewController = true;
                }
            }
            Log.i(TAG, "addScannedRCDevice  " + deviceName + " already exist " + controller.toString());
        } else {
            LightDevice device = new LightDevice(deviceName);
            if (controller instanceof HttpController) {
                device.setHttpController((HttpController) controller);
            } else if (controller instanceof BleController) {
                device.setBleController((BleController) controller);
            }
            // The manager listens for this device's connection changes, which arrive in
            // onDeviceConnectionStateChanged.
            device.addDeviceStateListener(this);
            isNewController = true;
            // Listeners receive ONLINE before the role is set and before the device is put into
            // the map, so a lookup made inside the callback does not find it yet.
            for (LightDeviceManagerCallback callback : uiCallbacks) {
                callback.onDeviceStatusUpdate(device, DEVICE_ONLINE);
            }
            device.setDeviceRole(getRoleFromString(scannedName));
            Log.i(TAG, "addScannedRCDevice " + deviceName + " new");
            mRCDevicesMap.put(deviceName, device);
        }
        return isNewController;
    }


    /**
     * Names starting with "ZRC" are handled by addRcScannedDevice. All other names go into
     * mDevicesMap by the same rules, except for how HTTP controllers are replaced.
     */
    public boolean addScannedDevice(String deviceName, AbstractLightController controller) {
        if (deviceName.startsWith("ZRC")) {
            return addRcScannedDevice(deviceName, controller);
        }
        String scannedName = deviceName;
        deviceName = DataUtils.getDeviceIdFromName(deviceName);
        boolean isNewController = false;
        if (mDevicesMap.containsKey(deviceName)) {
            LightDevice device = mDevicesMap.get(deviceName);
            device.setDeviceRole(getRoleFromString(scannedName));
            if (controller instanceof HttpController) {
                if (device.getHttpController() == null || (!device.getHttpController().getHost().equalsIgnoreCase(((HttpController) controller).getHost())))//if new controller or reconnect
                {
                    device.setHttpController((HttpController) controller);
                    isNewController = true;
                    for (LightDeviceManagerCallback callback : uiCallbacks) {
                        callback.onDeviceStatusUpdate(device, DEVICE_ONLINE);
                    }
                }
            } else if (controller instanceof BleController) {
                if (device.getBleController() == null) {
                    device.setBleController((BleController) controller);
                    isNewController = true;
                }
            }
            Log.i(TAG, "addScannedDevice  " + deviceName + " already exist " + controller.toString());
        } else {
            LightDevice device = new LightDevice(deviceName);

            if (controller instanceof HttpController) {
                device.setHttpController((HttpController) controller);
            } else if (controller instanceof BleController) {
                device.setBleController((BleController) controller);
            }
            device.addDeviceStateListener(this);
            isNewController = true;
            // As in the RC path, ONLINE is sent before the role is set and before the map holds
            // the device.
            for (LightDeviceManagerCallback callback : uiCallbacks) {
                callback.onDeviceStatusUpdate(device, DEVICE_ONLINE);
            }
            device.setDeviceRole(getRoleFromString(scannedName));
            Log.i(TAG, "addScannedDevice " + deviceName + " new");
            mDevicesMap.put(deviceName, device);
        }
        return isNewController;
    }

    /**
     * True when an HTTP or BLE scan is running, or when the mDNS scanner reports a ZRC scan.
     * Requires init first, because mdnsScanner is read without a null check.
     */
    public boolean inScanZrc(){
        return inScan()||mdnsScanner.isInScanRC();
    }

    /**
     * Null checks let this be called before init, in which case it returns false.
     */
    public boolean inScan() {
        if(mdnsScanner!=null&&mdnsScanner.isInScan()){
            return true;
        }
        if(mBleScanner!=null&&mBleScanner.isInScan()){
            return true;
        }
        return false;
    }

    public boolean inScanBle() {
        if(mBleScanner==null)return false;
        return mBleScanner.isInScan();
    }

    /**
     * Exact key match on the derived id. The main map takes precedence over the RC map.
     */
    public LightDevice getDeviceByName(String deviceName) {

        if (mDevicesMap.containsKey(deviceName)) {
            return mDevicesMap.get(deviceName);
        } else if (mRCDevicesMap.containsKey(deviceName)) {
            return mRCDevicesMap.get(deviceName);
        }
        return null;
    }

    // type 0 is bluetooth, 1 is http
    public void removeDevice(String deviceName, int type) {
        LightDevice device = mDevicesMap.get(deviceName);
        if (device != null) {

            if (type == 0) {
                device.setBleController(null);
            } else if (type == 1) {
                device.setHttpController(null);
            }
            if (device.getBleController() == null && device.getHttpController() == null) {
                mDevicesMap.remove(deviceName);
                for (LightDeviceManagerCallback callback : uiCallbacks) {
                    callback.onDeviceStatusUpdate(device, DEVICE_OFFLINE);
                }
            }
        }
    }

    /**
     * Changes only the in-memory name: there is no connect, no disconnect, no listener call and no
     * preference write. Names not in mDevicesMap are ignored.
     */
    public void setConnectedDeviceName(String deviceName) {
        if (mDevicesMap.containsKey(deviceName)) {
            mConnectedDeviceName = deviceName;
        }
    }

    /**
     * Persists the name before the workspace check, so the preference is written even in workspace
     * mode and even for names not in the map. The old device is read before mConnectedDeviceName
     * changes, which is the only way it can still be found and disconnected. On a failed connect,
     * the previous device is made current and connected again, and listeners are sent it, which
     * may be null, with DEVICE_ACTIVE_CONTROL.
     */
    public boolean setConnectDevice(String deviceName) {
        Log.i(TAG, "setConnectDevice " + deviceName + "and mConnectedDeviceName is: " + mConnectedDeviceName);

        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        defaultSharedPreferences.edit().putString(USER_SET_CONNECTED_DEVICE_NAME, deviceName).commit();
        if (attachedWorkspace != null) {
            return false;
        }
        if (mDevicesMap.containsKey(deviceName)) {
            // Choosing the current device again only reconnects it if its link has dropped, and
            // reports success without notifying listeners.
            if (mConnectedDeviceName.equals(deviceName)) {
                LightDevice connectedDevice = getConnectedDevice();
                if (connectedDevice != null && !connectedDevice.isConnected()) {
                    connectedDevice.connect();
                }
                return true;
            }
            LightDevice device = mDevicesMap.get(deviceName);

            LightDevice oldConnectedDevice = getConnectedDevice();
            String oldConnectedDeviceName = mConnectedDeviceName;

            mConnectedDeviceName = deviceName;
            if (oldConnectedDevice != null) {

                // Only a different instance is disconnected. Its callbacks are cleared first, so
                // its disconnect does not reach the callbacks registered on it.
                if (oldConnectedDevice != device) {//disconnect old
                    oldConnectedDevice.clearCallbacks();
                    oldConnectedDevice.disconnect();
                }
            }

            if (device.connect()) {
                for (LightDeviceManagerCallback callback : uiCallbacks) {
                    callback.onDeviceStatusUpdate(device, DEVICE_ACTIVE_CONTROL);
                }
                return true;
            } else {
                mConnectedDeviceName = oldConnectedDeviceName;
                if (oldConnectedDevice != null) {
                    oldConnectedDevice.connect();
                }
                for (LightDeviceManagerCallback callback : uiCallbacks) {
                    callback.onDeviceStatusUpdate(oldConnectedDevice, DEVICE_ACTIVE_CONTROL);
                }
                Log.e(TAG, "Connect to device fail,revert pervious active control " + deviceName);
                return false;
            }
        }
        return false;
    }

    /**
     * Collects the hosts of HTTP devices in mDevicesMap only, in map order, and hands the whole
     * list to storage. RC devices are not included.
     */
    void updateHistoryIpAddress() {
        ArrayList<String> ipAddress = new ArrayList<String>();
        Object[] deviceList = getDeviceList();
        for (Object object : deviceList) {
            LightDevice device = (LightDevice) object;
            if (device.getHttpController() != null) {
                ipAddress.add(device.getHttpController().getHost());
            }
        }
        storage.updateHistoryIpAddress(ipAddress);
    }

    public String[] getHistoryIpAddress() {
        return storage.getHistoryIpAddress();
    }
}
