/*
 * Models one light that can be reached through a BLE controller, an HTTP controller, or both: it
 * picks the active controller, routes outgoing commands, and turns data coming back from either
 * controller into updates of its own state and listener callbacks. Both controller observers feed
 * onDataAvailable, which stores version info, runs a two-step LightMode handshake (the first mode
 * report triggers a re-query, the second marks the device connected), or hands mode and
 * effect-option data to an attached BtWorkspace. mConnectCb starts that handshake when a
 * controller connects and clears the mode when the active one drops. getJson and createFromJson
 * save and restore the name, description and mode.
 */
package com.solsara.lighting;

import android.os.Handler;
import android.util.Log;

import com.solsara.lighting.control.AbstractLightController;
import com.solsara.lighting.control.ble.BleController;
import com.solsara.lighting.control.http.control.HttpController;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightDeviceInfo;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.LightNetworkStatus;
import com.solsara.lighting.data.LightSafeAccess;
import com.solsara.lighting.data.LightVersionInfo;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightEffectOptConfig;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.BtWorkspace;
import com.solsara.lighting.data.workspace.SubDevice;
import com.solsara.lighting.data.workspace.WifiWorkSpace;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class LightDevice {
    /**
     * The tag is an instance field; the constructor appends the device name so that log lines from
     * different devices can be told apart.
     */
    public String TAG = "LightDevice";
    private BleController mBleController;
    private HttpController mHttpController;
    String deviceName;
    /**
     * Data listeners are deduplicated on add; an attached BtWorkspace is registered here too, so
     * it receives every forwarded data object.
     */
    ConcurrentLinkedDeque<DeviceDataCallback> datalisteners;
    /**
     * State listeners are not deduplicated, so a callback added twice is called twice per event.
     */
    ArrayList<DeviceStateCallback> statelisteners;
    ArrayList<DeviceAccessCallback> accesslisteners;
    /**
     * A null currentMode means the handshake is not finished; it is set by the second mode report
     * and cleared on disconnect, workspace detach or loss of the active connection. savedMode only
     * comes from JSON and is only read by getJson as a fallback.
     */
    LightMode currentMode;
    LightMode savedMode;
    String role;
    public static final String ROLE_M = "M";
    public static final String ROLE_S = "S";
    public static final String ROLE_I = "I";
    public static final String ROLE_R = "R";

    /**
     * These values are compared against the controllers' getConnectStatus results.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * These values serve as userPreferControl, are compared with LightManager's preferred connect
     * type, and arrive as the type argument of onConnect.
     */
    public static final int LIGHT_CONTROL_AUTO = 0;
    public static final int LIGHT_CONTROL_HTTP = 1;
    public static final int LIGHT_CONTROL_BT = 2;
    public static final int LIGHT_CONTROL_NOT_SET = 3;

    LightVersionInfo versionInfo;
    public String description;

    /**
     * Positive values are progress steps and negative values are errors; this class only moves
     * NOT_UPGRADE to WAIT_CHECK_VERSION itself, and all other transitions come through
     * setUpgradeState.
     */
    public static final int STATE_NOT_UPGRADE = 0;
    public static final int STATE_UPGRADE_SERVER_WAIT_RESPONSE = 1;
    public static final int STATE_UPGRADE_SERVER_WAIT_SEND_FW = 2;
    public static final int STATE_UPGRADE_SERVER_WAIT_SEND_FINISH = 3;
    public static final int STATE_UPGRADE_SERVER_LOCAL_CHECK_ERROR = -1;
    public static final int STATE_UPGRADE_SEND_FW_NETWORK_ERROR = -2;
    public static final int STATE_UPGRADE_WAIT_CHECK_VERSION = 4;
    public static final int STATE_UPGRADE_VERSION_CHECK_ERROR = -3;
    public static final int STATE_UPGRADE_FINISHED = 5;
    /**
     * When set, mode reads, incoming LightMode and option-config data, and outgoing commands all
     * go through this workspace instead of currentMode.
     */
    private BtWorkspace workSpace = null;
    private int mUpgradeState = STATE_NOT_UPGRADE;
    public void setUpgradeState(int state){
        mUpgradeState = state;
    }
    public int getUpgradeState(){
        return mUpgradeState;
    }
    public interface DeviceDataCallback {
        void onDataAvailable(LightBaseData data);
    }

    public interface DeviceStateCallback {
        void onDeviceConnectionStateChanged(String name, boolean connected);
    }
    public interface DeviceAccessCallback {
        void onDeviceSafeAccess(String name, int err);
    }

    /**
     * With a workspace attached, currentMode is ignored and the active sub-device's mode is
     * returned, or null when there is no active sub-device.
     */
    public LightMode getCurrentMode() {
        if(workSpace != null ){
            SubDevice dev = workSpace.getActiveDevice();
            if(dev != null) {
                return dev.getCurrentModeDetail();
            } else {
                return null;
            }
        } else {
            return currentMode;
        }
    }

    public void setVersionInfo(LightVersionInfo ver) {
        if (ver != null) {
            versionInfo = ver;
            // The upgrading flag only moves NOT_UPGRADE to WAIT_CHECK_VERSION; any upgrade state
            // already in progress is kept. A null argument changes nothing.
            if (versionInfo.getUpgrading() == true && mUpgradeState == STATE_NOT_UPGRADE) {
                mUpgradeState = STATE_UPGRADE_WAIT_CHECK_VERSION;
            }
        }
    }

    public LightVersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Returns false when no mode is known or kmax is exactly 5600, so a mode with kmax 6500 gives
     * true. A workspace with no active sub-device falls back to currentMode.
     */
    public boolean supportTintAndHueFeature(){
        if(workSpace!= null &&  workSpace.getActiveDevice() != null ) {
            LightMode mode = workSpace.getActiveDevice().getCurrentModeDetail();
            if (mode != null) {
                return (mode.getKmax() == 5600) ? false:true;
            } else {
                return false;
            }
        } else {
            if(currentMode != null) {
                return (currentMode.getKmax() == 5600) ? false:true;
            } else {
                return false;
            }
        }
   }

   /**
    * Uses the same mode source as supportTintAndHueFeature and defaults to 5600 when no mode is
    * known, so the two stay consistent: no mode means no tint or hue support.
    */
   public int getkMax(){
       if(workSpace!= null &&  workSpace.getActiveDevice() != null) {
           LightMode mode = workSpace.getActiveDevice().getCurrentModeDetail();
           if (mode != null) {
               return mode.getKmax();
           } else {
               return 5600;
           }
       } else {
           if(currentMode != null) {
               return currentMode.getKmax();
           } else {
               return 5600;
           }
       }
   }

    /**
     * Defaults to 3200 when no mode is known, from the same mode source as getkMax.
     */
    public int getkMin(){
        if(workSpace!= null &&  workSpace.getActiveDevice() != null) {
            LightMode mode = workSpace.getActiveDevice().getCurrentModeDetail();
            if (mode != null) {
                return mode.getKmin();
            } else {
                return 3200;
            }
        } else {
            if(currentMode != null) {
                return currentMode.getKmin();
            } else {
                return 3200;
            }
        }
    }

    /**
     * Duplicates are skipped by a contains check, which uses equals.
     */
    public void addDeviceAccessListener(DeviceAccessCallback cb) {
        if (!accesslisteners.contains(cb)) {
            accesslisteners.add(cb);
        }
    }


    public void addDeviceDataListener(DeviceDataCallback cb) {
        if (!datalisteners.contains(cb)) {
            datalisteners.add(cb);
        }
    }

    /**
     * No contains check is made here, unlike the other two add methods.
     */
    public void addDeviceStateListener(DeviceStateCallback cb) {
        statelisteners.add(cb);
    }

    public void removeDeviceDataListener(DeviceDataCallback cb) {
        datalisteners.remove(cb);
    }

    public void removeDeviceStateListener(DeviceStateCallback cb) {
        statelisteners.remove(cb);
    }
    /**
     * Only data listeners are removed, which also drops an attached workspace from the list while
     * the workSpace field stays set.
     */
    public void clearCallbacks(){
        datalisteners.clear();
    }

    /**
     * Both controllers start null, so connect and sendCommand do nothing until setBleController or
     * setHttpController supplies one.
     */
    public LightDevice(String name) {
        Log.d(TAG, "Lightdevice " + name + " created");
        deviceName = name;
        mBleController = null;
        mHttpController = null;
        datalisteners = new ConcurrentLinkedDeque<>();
        statelisteners = new ArrayList<>();
        accesslisteners = new ArrayList<>();
        TAG += " " + name;
    }

    /**
     * Posting to mainHandler makes access callbacks run on the thread whose Looper the handler was
     * bound to; the error code is passed on unchanged.
     */
    private void showPinCodeDialog(int errcode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<DeviceAccessCallback> iterator = accesslisteners.iterator();
                while (iterator.hasNext()) {
                    DeviceAccessCallback cb = iterator.next();
                    cb.onDeviceSafeAccess(deviceName, errcode);
                }
            }
        });
    }

    /**
     * "T30" is matched anywhere in the name and is case-sensitive, while C6 and C6L must be the
     * whole name in any case: "c6l" gives false but "C6X" gives true.
     */
    public boolean isDeviceSupportHue(){
         if(deviceName.contains("T30") || deviceName.equalsIgnoreCase("C6") || deviceName.equalsIgnoreCase("C6L") ){
             return false;
         } else {
             return true;
         }
    }

    /**
     * True only for an Effect mode whose config has a nonzero effect id and no options yet;
     * onDataAvailable then fetches the option config before notifying data listeners.
     */
    private boolean IsEffectModeHasNoOpt(LightMode mode){
        if(mode == null ) return false;
        if(mode.getMode().equalsIgnoreCase("Effect")){
            LightEffectConfig effect = (LightEffectConfig)mode.getLightModeConfig();
            if(effect != null) {
               return effect.getOptions() == null && effect.getEffectId() != 0;
            }
        }
        return false;
    }

    /**
     * Central dispatch for both controllers. Safe-access reports only reach access listeners.
     * Version info is stored and then forwarded. LightMode drives the handshake or goes to the
     * workspace. Option configs are merged into a mode, and everything else is forwarded to data
     * listeners as is.
     */
    private void onDataAvailable(LightBaseData data) {
        if (data instanceof LightSafeAccess) {
            Log.d(TAG,"light device receive LightSafeAccess");
            showPinCodeDialog(((LightSafeAccess) data).getErr_code());
            return;
        }

        if (data instanceof LightVersionInfo) {
            setVersionInfo((LightVersionInfo) data);
        } else if (data instanceof LightMode) {
            // 第一次收到mode，再次查询
            if (currentMode == null  && workSpace == null) {
                Log.i(TAG,getDeviceName() + " get first Mode , resend lightmode query ");
                LightMode md = (LightMode) data;
                // A first report with a switch value is kept and the mode is queried again.
                // Without it nothing is kept, so the next report is treated as first again; BLE
                // restarts with a device-info query and HTTP with another mode query.
                if(md.getSw() != null){
                    currentMode = md;
                    sendCommand(new LightMode());
                } else {
                    if(getActiveController() == mBleController ){
                        sendCommand(new LightDeviceInfo());
                    } else {
                        sendCommand(new LightMode());
                    }
                }
                // A first-round mode is never forwarded to data listeners.
                return;
            } else if(workSpace == null){
                LightMode mode = (LightMode) data;
                mode.correctModesandKmax(isDeviceSupportHue());
                currentMode = mode;
                Log.i(TAG,getDeviceName() + " get second Mode , set device connected currentMode " + currentMode.getDeviceModeString() +" "+ currentMode.getJsonString());
                Iterator<DeviceStateCallback> iterator = statelisteners.iterator();
                while(iterator.hasNext()){
                    DeviceStateCallback cb = iterator.next();
                    cb.onDeviceConnectionStateChanged(deviceName,true);
                }
                if (IsEffectModeHasNoOpt(currentMode)) {
                    LightEffectOptConfig optConfig = new LightEffectOptConfig();
                    Log.i(TAG,"light device receive effect mode ,read local optconfig again ");
                    sendCommand(optConfig);
                    return;
                }
            } else {
                // The workspace handles the sub-device mode, and the raw mode is still forwarded
                // by the loop below.
                workSpace.handleSubDeviceMode((LightMode) data);
            }
        }

        // Option configs never reach the generic loop; listeners receive the mode that now carries
        // them instead.
        if (data instanceof LightEffectOptConfig) {
            if (workSpace == null) {
                Log.i(TAG,"got LightEffectOptConfig data");
                LightEffectOptConfig opt = (LightEffectOptConfig) data;
                opt.setSupportTintAndHue(isDeviceSupportHue());
                // If no mode is stored yet or the attach is refused, the config is dropped and no
                // listener is called.
                if (currentMode == null || currentMode.attachEffectOptConfig(opt) == false) {
                    Log.e(TAG,"currentMode attachEffectOptConfig failed");
                } else {
                    Iterator<DeviceDataCallback> iterator = datalisteners.iterator();
                    while (iterator.hasNext()) {
                        DeviceDataCallback cb = iterator.next();
                        cb.onDataAvailable(currentMode);
                    }
                }
            } else {
                // 工作空间
                LightMode mode = workSpace.handleSubDeviceOptConfig((LightEffectOptConfig) data);
                Iterator<DeviceDataCallback> iterator = datalisteners.iterator();
                while (iterator.hasNext()) {
                    DeviceDataCallback cb = iterator.next();
                    cb.onDataAvailable(mode);
                }
            }
            return;
        }

        // Reached by version info, workspace modes, second-round modes not waiting on options,
        // network status and any other data type.
        Iterator<DeviceDataCallback> iterator = datalisteners.iterator();
        while (iterator.hasNext()) {
            DeviceDataCallback cb = iterator.next();
            if(cb != null)
               cb.onDataAvailable(data);
        }
    }


    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceRole(String role) {
        this.role = role;
    }

    public String getDeviceRole() {
        return this.role;
    }

    public HttpController getHttpController() {
        return mHttpController;
    }

    /**
     * The new controller's observer is registered here; a null argument only clears the field.
     */
    public void setHttpController(HttpController httpController) {
        mHttpController = httpController;
        if(mHttpController != null){
            mHttpController.registerDataObserver(mHttpDataObserver);
        }
    }

    public BleController getBleController() {
        return mBleController;
    }

    /**
     * Registers the BLE observer that also watches for network status reports; a null argument
     * only clears the field.
     */
    public void setBleController(BleController bleController) {
        Log.i(TAG, "device " + deviceName + " blecontroller " + bleController);
        mBleController = bleController;
        if (mBleController != null) {
            mBleController.registerDataObserver(mBleDataObserver);
        }
    }

    /**
     * Storing the preference changes what getActiveController returns, and connect is then run at
     * once against that controller.
     */
    public void setUserPreferControl(int controller) {
        userPreferControl = controller;
        connect();
    }

    /**
     * Master mode only ever uses BLE, which may be null. Otherwise userPreferControl wins unless
     * NOT_SET, in which case LightManager's preference applies. BLE is chosen only when BT is
     * preferred and present; otherwise HTTP is used if present, else BLE. With both present and
     * AUTO preferred the result is HTTP; with BT preferred but no BLE it is HTTP.
     */
    public AbstractLightController getActiveController() {
        int pref = LightManager.getInstance().getPreferConnectType();
        if (mIsMasterMode) {
            return (mBleController != null )?mBleController:null;
        } else { // slave mode
            int prefer = (userPreferControl == LIGHT_CONTROL_NOT_SET) ? pref : userPreferControl;
            if (prefer == LIGHT_CONTROL_BT && mBleController != null) {  // ble
                return mBleController;
            }
            return (mHttpController != null)?mHttpController: mBleController;
        }
    }

    /**
     * Returns false only when BLE is missing or its adapter is off. It returns true and does
     * nothing when already connected, connecting or disconnecting.
     */
    public boolean connectBle() {
        AbstractLightController controller = mBleController;
        if (controller == null) {
            Log.e(TAG, " no active controller");
            return false;
        }
        if (!this.mBleController.isAdapterEnabled()) return false;
        int status = mBleController.getConnectStatus();
        if (status == STATE_CONNECTED || status == STATE_CONNECTING) {
            Log.i(TAG, " in connect, already connected currentMode: " + currentMode);
        } else if (status == STATE_DISCONNECTED) {
            Log.i(TAG, " current is disconnected, start connect ");
            mBleController.connect(mConnectCb);
        }
        return true;
    }

    /**
     * While connected or connecting with no mode yet, a fresh mode query restarts the handshake.
     * While disconnecting, delayedConnect calls connect again after DISCONNECT_PROTECTION_TIME, so
     * it keeps retrying every 3000 ms until the status leaves DISCONNECTING.
     */
    public boolean connect() {
        Log.i(TAG, "connect " + getDeviceName());
        if (mIsMasterMode) {
            return connectBle();
        }

        AbstractLightController controller = getActiveController();
        if (controller == null) {
            Log.e(TAG, " no active controller");
            return false;
        }
        int status = controller.getConnectStatus();
        if (status == STATE_CONNECTED || status == STATE_CONNECTING) {
            Log.i(TAG, " in connect, already connected currentMode: " + currentMode);
            if (currentMode == null) {
                controller.sendCommand(new LightMode());
            }
        } else if (status == STATE_DISCONNECTED) {
            Log.i(TAG, " disconnect, start connect ");
            controller.connect(mConnectCb);
        } else {
            Log.i(TAG, "current disconnecting ,post delayed connect");
            mainHandler.postDelayed(delayedConnect, DISCONNECT_PROTECTION_TIME);  // 3second delay
        }
        return true;
    }

    /**
     * Only the active controller is disconnected and the other one is left as it is; currentMode
     * is cleared regardless, so isConnected reports false at once.
     */
    public void disconnect() {
        AbstractLightController controller = getActiveController();
        if(controller != null){
            if (controller.getConnectStatus() != STATE_DISCONNECTED && controller.getConnectStatus() != STATE_DISCONNECTING) {

                controller.disconnect();
            }
        }
        currentMode = null;
        Log.i(TAG,"set currentMode null");
    }

    /**
     * Attaching registers the workspace as a data listener. Detaching clears currentMode so the
     * next mode report starts the handshake again. A null space is ignored.
     */
    public void setAttachedWorkSpace(BtWorkspace space,boolean attached){
        if(space != null){
            if(attached == true){
                workSpace = space;
                addDeviceDataListener(space);
            } else {
                currentMode = null;
                removeDeviceDataListener(space);
                workSpace = null;
            }
        }
    }

    /**
     * Checks the global active workspace from WorkspaceManager, not this device's own workSpace
     * field.
     */
    boolean isWifiWorkSpaceAttached(){
        AbstractWorkSpace space = WorkspaceManager.getInstance().getActiveWorkspace();
        if(space != null){
            return space instanceof WifiWorkSpace;
        }
        return false;
    }

    /**
     * The workspace is given null as its first argument along with the data.
     */
    void sendWifiWorkspaceCmd(LightBaseData data){
        AbstractWorkSpace space = WorkspaceManager.getInstance().getActiveWorkspace();
        if(space != null && (space instanceof WifiWorkSpace)){
            WifiWorkSpace wifiSpace = (WifiWorkSpace) space;
            wifiSpace.sendCommand(null,data);
        }
    }

    /**
     * Goes straight to HTTP, skipping the workspace and the controller preference.
     */
    public void sendDirectWifiData(LightBaseData data){
         if(getHttpController() != null){
            getHttpController().sendCommand(data);
        }
    }
    /**
     * An active WiFi workspace takes every command, even with no controller here. Otherwise a BT
     * workspace translates the command and sends it over BLE, dropping it when the translation is
     * null; with no workspace, the command's address is set to 0xFF and it goes to the active
     * controller.
     */
    public void sendCommand(LightBaseData data) {
        if(isWifiWorkSpaceAttached()){
            sendWifiWorkspaceCmd(data);
        } else {
            if (getActiveController() == null) return;
            if (workSpace != null) {
                LightBaseData realdata = workSpace.getCommandForWorkspace(data);
                if(realdata != null && getBleController() != null ){
                    getBleController().sendCommand(realdata);
                }
            } else {
                data.setDeviceAddr((byte) 0xFF);
                getActiveController().sendCommand(data);
            }
        }
    }

    /**
     * Reads the BLE status whatever the active controller is.
     */
    public int getBleConnectStatus() {
        return mBleController.getConnectStatus();
    }

    public boolean isMasterConnected() {
        return mBleController != null && mBleController.getConnectStatus() == STATE_CONNECTED;
    }

    /**
     * The flag can only be changed, in either direction, while BLE is connected; otherwise false
     * is returned and the flag stays as it was.
     */
    public boolean setMasterMode(boolean val) {
        if (!isMasterConnected()) return false;
        mIsMasterMode = val;
        return true;
    }

    /**
     * Needs both a CONNECTED active controller and a confirmed mode; a workspace does not count,
     * and it does not set currentMode.
     */
    public boolean isConnected() {
        AbstractLightController active = getActiveController();
        if (active == null) return false;
        if (active.getConnectStatus() == STATE_CONNECTED && currentMode != null) {
            return true;
        }
        if (active.getConnectStatus() == STATE_CONNECTED && currentMode == null) {
            Log.e(TAG, "device connected ,but currentMode is null");
        }
        return false;
    }

    /**
     * With a WiFi workspace the result depends only on whether an HTTP controller exists.
     * Otherwise the handshake shapes the result: CONNECTED with neither a mode nor a workspace is
     * reported as CONNECTING, and CONNECTING with either one is reported as CONNECTED.
     */
    public int getDeviceConnectState(){
        if(isWifiWorkSpaceAttached()){
            if(getHttpController() != null){
                return  STATE_CONNECTED;
            } else {
                return  STATE_DISCONNECTED;
            }
        }
        AbstractLightController active = getActiveController();
        if(active != null ) {
            int stat = active.getConnectStatus();
            if(stat == STATE_CONNECTED && currentMode == null && workSpace == null){
                Log.e(TAG, "connected but mode is null!!!");
                return STATE_CONNECTING;
            } else if (stat == STATE_CONNECTING && (currentMode != null || workSpace != null)){
                return  STATE_CONNECTED;
            } else{
                return stat;
            }
        } else {
            return  STATE_DISCONNECTED;
        }
    }


    AbstractLightController.DataObserver mBleDataObserver = new AbstractLightController.DataObserver() {

        @Override
        public void onDataReceived(LightBaseData data) {
            if (data instanceof LightNetworkStatus) {
                LightNetworkStatus status = (LightNetworkStatus) data;

                String ip = status.getIp();
                if (!"0.0.0.0".equals(ip)) {
                    // 如果灯亮了无线连接，那么就签入http控制器
                    final HttpController controller = new HttpController(ip);

                    Log.i(TAG, " get network status, add new http controller");
                    controller.validate(new AbstractLightController.onValidateCallback() {
                        @Override
                        public void onValidate(LightVersionInfo ver) {
                            if (ver != null) {
                                setVersionInfo(ver);
                                setHttpController(controller);
                                Log.i(TAG, "network Paring success ");
                                Iterator<DeviceStateCallback> iterator = statelisteners.iterator();
                                while (iterator.hasNext()) {
                                    DeviceStateCallback cb = iterator.next();
                                    cb.onDeviceConnectionStateChanged(deviceName, true);
                                }
                                //连接成功
                            } else {
                                Log.i(TAG, "error not valid...");
                            }
                        }
                    });
                }

                onDataAvailable(data);
            } else {
                onDataAvailable(data);
            }
        }

        // Connection changes are only logged here; state changes are handled by mConnectCb.
        @Override
        public void onConnectionStateChange(boolean connect) {
            Log.i(TAG, getDeviceName() + "onConnectionStateChange mBleDataObserver " + connect);
        }

        @Override
        public void onError(int error) {
            Log.i(TAG, getDeviceName() + "mBleDataObserver error" + error);
        }
    };

    /**
     * Every HTTP data object goes straight to the common dispatch.
     */
    AbstractLightController.DataObserver mHttpDataObserver = new AbstractLightController.DataObserver() {

        @Override
        public void onDataReceived(LightBaseData data) {
            onDataAvailable(data);
        }

        @Override
        public void onConnectionStateChange(boolean connect) {
            Log.i(TAG, getDeviceName() + "onConnectionStateChange Http controller " + connect);
        }

        @Override
        public void onError(int error) {
            Log.i(TAG, getDeviceName() + " Http controller error " + error);
        }
    };


    /**
     * On connect, BLE without a workspace starts with a device-info query and HTTP in slave mode
     * with a mode query; if no HTTP controller is set, it returns before notifying anyone. State
     * listeners can hear true here and again when the handshake finishes.
     */
    AbstractLightController.onConnectCallback mConnectCb = new AbstractLightController.onConnectCallback() {
        @Override
        public void onConnect(int type, int status) {
            Log.i(TAG, "Device " + getDeviceName() + " onConnect : type: " + type + "status: " + status);
            if (status == STATE_CONNECTED) {
                if (type == LIGHT_CONTROL_BT) {
                    if(workSpace == null) {
                        LightDeviceInfo info = new LightDeviceInfo();
                        mBleController.sendCommand(info);
                    }
                } else {
                    if (!mIsMasterMode) {
                        LightMode mode = new LightMode();
                        if(mHttpController == null){
                            return;
                        }
                        mHttpController.sendCommand(mode);
                    }
                }
                Iterator<DeviceStateCallback> iterator = statelisteners.iterator();
                while (iterator.hasNext()) {
                    DeviceStateCallback cb = iterator.next();
                    cb.onDeviceConnectionStateChanged(deviceName, true);
                }
            } else {
                // A drop matters only when it comes from the active controller, and for HTTP only
                // when LightManager's connected device name equals this name, case ignored. A BLE
                // drop while HTTP is active is ignored.
                if ((type == LIGHT_CONTROL_BT && getActiveController() == mBleController) ||
                        (type == LIGHT_CONTROL_HTTP && getActiveController() == mHttpController &&
                                LightManager.getInstance().getConnectedDeviceName().equalsIgnoreCase(deviceName))) {
                    currentMode = null;

                    Iterator<DeviceStateCallback> iterator = statelisteners.iterator();
                    while (iterator.hasNext()) {
                        DeviceStateCallback cb = iterator.next();
                        cb.onDeviceConnectionStateChanged(deviceName, false);
                    }
                }
            }
        }
    };
    /**
     * NOT_SET leaves the choice to LightManager's global preference.
     */
    int userPreferControl = LIGHT_CONTROL_NOT_SET;
    boolean mIsMasterMode = false;

    private static int DISCONNECT_PROTECTION_TIME = 3000;
    /**
     * Created with the no-argument constructor, this Handler binds to the constructing thread's
     * Looper, so the device must be built on a thread that has one.
     */
    Handler mainHandler = new Handler();
    Runnable delayedConnect = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    /**
     * The mode comes from getCurrentMode, falling back to savedMode, and is left out when both are
     * null. A JSONException is printed and the partly filled object is returned.
     */
    public JSONObject getJson() {
        JSONObject device = new JSONObject();
        try {
            device.put("name", getDeviceName());
            String des = "";
            if (description != null) {
                des = description;
            }
            device.put("description", des);
            LightMode mode = getCurrentMode();
            JSONObject modeJson = null;
            if (mode != null) {
                modeJson = mode.getJson();
            } else if (savedMode != null) {
                modeJson = savedMode.getJson();
            }
            if (modeJson != null) {
                device.put("mode", modeJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device;
    }

    void setCurrentMode(LightMode mode) {
        currentMode = mode;
    }

    void setSavedMode(LightMode mode) {
        savedMode = mode;
    }

    /**
     * An existing device with the same name is reused from LightManager and updated in place, so
     * no duplicate is made. A mode that fails to parse keeps the previous savedMode, a missing
     * description resets it to "", and a JSONException returns null.
     */
    public static LightDevice createFromJson(JSONObject obj) {
        if (obj.has("name") == false) {
            return null;
        }

        try {
            String name = obj.getString("name");
            String des = "";
            if (obj.has("description")) {
                des = obj.getString("description");
            }
            LightDevice dev = LightManager.getInstance().getDeviceByName(name);
            if (dev == null) {
                dev = new LightDevice(name);
            }
            if (obj.has("mode")) {
                LightMode mode = LightMode.newInstance(obj.getJSONObject("mode"));
                if (mode != null) {
                    dev.setSavedMode(mode);
                }
            }
            dev.description = des;
            return dev;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
