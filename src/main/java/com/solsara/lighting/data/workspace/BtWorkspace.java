/*
 * Keeps a local model of the lighting sub-devices and groups that are reached through one
 * Bluetooth master device, which LightManager finds by the stored master device name. setActive
 * registers with LightManager and either connects the master or starts a Bluetooth scan; the scan
 * and status callbacks finish the connection, and requestWorkspaceUpdate then asks the master for
 * its connected-device list. Replies come in through onDataAvailable and are posted to a Handler,
 * where handleNetworkData rebuilds the hash maps and then refills the ordered subDevices, groups
 * and freeSubDevices lists that the position-based methods index. Group edits change the model
 * locally and send grouping or clear commands through the master. activeGroupId and activeDeviceId
 * pick the target that getCommandForWorkspace writes into outgoing commands whose address is -1.
 */
package com.solsara.lighting.data.workspace;

import android.os.Handler;
import android.util.Log;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.control.AbstractLightController;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightClearGroupDevice;
import com.solsara.lighting.data.LightConnectedDevicesInfo;
import com.solsara.lighting.data.LightDeviceBasicInfo;
import com.solsara.lighting.data.LightGroupingDevices;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.LightRemoveDevice;
import com.solsara.lighting.data.LightResetNetwork;
import com.solsara.lighting.data.LightTempVolt;
import com.solsara.lighting.data.config.LightCtrlMenuConfig;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightEffectOptConfig;
import com.solsara.lighting.data.config.LightSysMenuConfig;
import com.solsara.lighting.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BtWorkspace extends AbstractWorkSpace implements LightDevice.DeviceDataCallback, LightManager.LightDeviceManagerCallback {

    static final String TAG = "BtWorkspace";
    /**
     * Cached master device, set by setActive and the two LightManager callbacks; methods that call
     * MasterDevice.sendCommand directly need it to be non-null, while others look the device up
     * again through getMasterDevice().
     */
    LightDevice MasterDevice;
    /**
     * Ordered list of sub-devices with group id 0, indexed by getFreeSubDevice; kept in step with
     * freeSubDevicesSet so the same device is not listed twice.
     */
    ArrayList<SubDevice> freeSubDevices = new ArrayList<SubDevice>();
    /**
     * Main store of sub-devices keyed by their network id; a complete-info reply clears and
     * refills it, and the ordered subDevices list is copied from it.
     */
    HashMap<Integer, SubDevice> subDeviceHashMap = new HashMap<>();
    HashMap<Integer, DeviceGroup> groupMap = new HashMap<Integer, DeviceGroup>();
    HashSet<SubDevice> freeSubDevicesSet = new HashSet<SubDevice>();
    /**
     * Maps a device id to its group id, written alongside the SubDevice.groupid field whenever
     * membership changes.
     */
    HashMap<Integer, Integer> deviceToGroupMap = new HashMap<Integer, Integer>();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the workspace, so
     * posted work runs on that thread; this one delivers onDetailChanged to the listener.
     */
    Handler mainHandler = new Handler();
    /**
     * Together with activeDeviceId this names the control target: the setters put -1 in the unused
     * one, and a positive value means that target is selected; both start at 0.
     */
    int activeGroupId = 0;
    int activeDeviceId = 0;
    boolean isConnecting = false;
    /**
     * Incoming device data is posted here, so handleNetworkData and the model changes it makes run
     * on the constructing thread rather than on the thread that delivers the data.
     */
    Handler uiHandler = new Handler();
    /**
     * Set when a connection has been reported to the listener, so that a disconnect is reported
     * once and not on every later status callback.
     */
    volatile boolean isConnected = false;
    /**
     * Set by setActive; the scan and status callbacks ignore events while it is false.
     */
    boolean userSetActive = false;
    /**
     * Set when setControlMode selects a group; the next mode or option reply is then copied to the
     * group broadcast address -1 and the flag is cleared.
     */
    volatile boolean needSyncGroup = false;
    /**
     * Group ids are taken from 1 to 60 by getNextGroupId, while MAX_GROUP_NUM caps the number of
     * groups at 20, so at most 20 of the 60 ids are in use at once.
     */
    final int MIN_GROUP_ID = 1;
    final int MAX_GROUP_ID = 60;
    final int MAX_GROUP_NUM = 20;
    /**
     * Group names keyed by group id; groups rebuilt from a device reply carry only an id, so their
     * names are restored from here.
     */
    HashMap<Integer, String> groupNamesMap = new HashMap<>();

    @Override
    public boolean isConnected() {

        if (LightManager.getInstance().getAttachedWorkspace() != null) {
            if (MasterDevice != null) {
                return MasterDevice.isMasterConnected();
            }
        }
        return false;

    }

    @Override
    public void addDeviceDataListener(LightDevice.DeviceDataCallback listener) {
        // Looks the master up by name on each call, so the master must already be known to
        // LightManager when a listener is added or removed.
        getMasterDevice().addDeviceDataListener(listener);
    }

    @Override
    public void removeDeviceDataListener(LightDevice.DeviceDataCallback listener) {
        getMasterDevice().removeDeviceDataListener(listener);
    }


    /**
     * True from setActive(true) until onDeviceStatusUpdate sees the master connected.
     */
    public boolean isConnecting() {
        return isConnecting;
    }

    public void setActiveGroupId(int groupId) {
        activeDeviceId = -1;
        activeGroupId = groupId;
    }

    public void setActiveDeviceId(int deviceid) {
        activeDeviceId = deviceid;
        activeGroupId = -1;
    }

    public BtWorkspace() {
    }

    /**
     * Passes name and location to AbstractWorkSpace; the master device name stays unset, so
     * setActive returns early until one is given.
     */
    public BtWorkspace(String name, String location) {
        super(name, location);
    }


    /**
     * Assigns the inherited fields directly; mainDeviceName is the key that setActive,
     * getMasterDevice and the callbacks use to find the master in LightManager.
     */
    public BtWorkspace(String name, String location, String time, String mainDeviceName) {
        this.name = name;
        this.location = location;
        this.creationTime = time;
        this.mainDeviceName = mainDeviceName;
    }

    @Override
    public void onDeviceScanStatusUpdate(int scanType, int status) {
        // Acts only on a Bluetooth scan that has stopped while the user has activated this
        // workspace.
        if (scanType == LightManager.DEVICE_SCAN_BT && status == LightManager.DEVICE_SCAN_STOP && userSetActive) {
            // Resolves the master again by name now that the scan is over; null means the scan did
            // not find it, and that is reported as not connected.
            MasterDevice = LightManager.getInstance().getDeviceByName(mainDeviceName);
            if (MasterDevice == null) {
                Log.i("BtWorkspace", " on Device scan finsihed , no master device  " + mainDeviceName);
                if (listener != null) {
                    listener.onConnectionChanged(false);
                }
            } else {
                Log.i("BtWorkspace", " on Device scan finished , connecting ...");
                // Only a device whose role is "M", in any letter case, is used as master; a device
                // with another role is reported as not connected and no connection is tried.
                if (!MasterDevice.getDeviceRole().equalsIgnoreCase("M")) {
                    if (listener != null) {
                        listener.onConnectionChanged(false);
                    }
                    return;
                }
                // isConnecting is set by setActive(true) and cleared once the master is connected,
                // so a scan that ends after that does not connect again.
                if (isConnecting) {
                    if (MasterDevice.isMasterConnected()) //already connected
                    {
                        // A master that is already connected gets a full model refresh instead of
                        // a second connection attempt.
                        requestWorkspaceUpdate(true);
                    } else {
                        MasterDevice.connectBle();
                    }
                }

            }
        }
    }

    @Override
    public void onDeviceStatusUpdate(LightDevice device, int connectStatus) {
        // Matches the master by name in any letter case; the workspace is attached to the device
        // on every such callback, connected or not.
        if (device.getDeviceName().equalsIgnoreCase(mainDeviceName) && userSetActive) {
            Log.i(TAG, " on Device status changed " + connectStatus);
            MasterDevice = device;
            MasterDevice.setAttachedWorkSpace(this, true);
            if (MasterDevice.isMasterConnected()) {
                // Clearing isConnecting here stops a scan that ends later from starting another
                // connection.
                isConnecting = false;
                if (listener != null) {
                    // isConnected is set only when a listener is present, so without one a later
                    // disconnect is not reported either.
                    isConnected = true;
                    Log.i(TAG, "listener.onConnectionChanged true");
                    listener.onConnectionChanged(true);
                }
                // A fresh connection triggers a complete-info query, which rebuilds the whole
                // sub-device and group model.
                requestWorkspaceUpdate(true);
            } else {
                if (listener != null) {
                    if (isConnected) {
                        isConnected = false;
                        listener.onConnectionChanged(false);
                    }
                }
            }
        }
    }

    @Override
    public void setActive(boolean isActive) {
        Log.d(TAG, "setActive " + isActive);
        // An empty or null master name leaves userSetActive and every registration unchanged.
        if (mainDeviceName == null || mainDeviceName.length() == 0) {
            return;
        }
        this.userSetActive = isActive;
        if (isActive) {
            // Registering first means the scan and status callbacks reach this workspace even when
            // the master has to be found by scanning.
            LightManager.getInstance().registerLightDeviceManagerCallback(this);
            LightManager.getInstance().setWorkspaceMode(this);
            isConnecting = true;
            if (mainDeviceName != null)
                MasterDevice = LightManager.getInstance().getDeviceByName(mainDeviceName);
            if (MasterDevice == null || !MasterDevice.getDeviceRole().equalsIgnoreCase("M")) {
                // The master is unknown or has the wrong role, so a scan is started and
                // onDeviceScanStatusUpdate finishes the job when the scan stops.
                LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_BT, true);
                LightManager.getInstance().setWorkspaceMode(this);
                return;
            } else {
                MasterDevice.setAttachedWorkSpace(this, true);
                // Attaching, setting master mode and adding this workspace as data listener happen
                // before any connect attempt, so replies to the refresh below reach
                // onDataAvailable.
                MasterDevice.setMasterMode(true);
                MasterDevice.addDeviceDataListener(this);
                // connect status 2 means the BLE link is already up
                if (MasterDevice.getBleController() != null && MasterDevice.getBleController().getConnectStatus() == AbstractLightController.STATE_CONNECTED) {
                    Log.e(TAG, "workspace set active not reconnect!!");
                    if (listener != null) {
                        listener.onConnectionChanged(true);
                    }
                    requestWorkspaceUpdate(true);
                } else if (MasterDevice.getBleController() == null) {
                    // not connecting to the device , maybe reconnect
                    LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_BT, true);
                    return;
                } else {
                    Log.e(TAG, "workspace set active reconnect");
                    // The controller exists but is not connected; the result of connectBle arrives
                    // later through onDeviceStatusUpdate.
                    MasterDevice.connectBle();
                }
            }
        } else {
            // Deactivation reverses the activation steps: the manager callback, master mode, the
            // data listener, the attachment and the workspace mode are undone.
            LightManager.getInstance().unregisterLightDeviceManagerCallback(this);
            if (MasterDevice != null) {
                MasterDevice.setMasterMode(false);
                MasterDevice.removeDeviceDataListener(this);
                MasterDevice.setAttachedWorkSpace(this, false);
            }
            LightManager.getInstance().setWorkspaceMode(null);
        }
    }

    public LightDevice getMasterDevice() {
        // A fresh lookup on each call, so the result follows whatever LightManager currently holds
        // for the name and may be null if the device is unknown.
        return LightManager.getInstance().getDeviceByName(mainDeviceName);
    }

    @Override
    public SubDevice getSubDeviceById(int id) {
        return this.subDeviceHashMap.get(id);
    }

    public void handleSubDeviceMode(LightMode lightMode) {
        // The address in the mode reply says which sub-device the mode belongs to.
        byte id = lightMode.getDeviceAddr();
        Log.i(TAG, "handleSubDeviceMode id is " + id);

        if (id == 0) {
            id = 1; //make sure if id is 0, It should be broadcasted ,use the first id;
        }

        if (!this.subDeviceHashMap.containsKey((int) id)) {
            Log.e(TAG, "no sub device id when handle device mode " + id);
            return;
        }
        SubDevice subdev = subDeviceHashMap.get((int) id);
        // Adjusts the mode to the device before it is stored, using whether the sub-device
        // supports hue.
        lightMode.correctModesandKmax(subdev.supportHue);

        // The check is against -1, so with the initial value 0 this branch is also taken.
        if (activeGroupId != -1) //in group mode
        {
            if (needSyncGroup) {
                Log.i(TAG, "set needSyncGroup false");
                needSyncGroup = false;
                // The copy is sent with address -1 and identify off, so the mode read from one
                // device becomes the mode of the whole group; the reply's own identify flag is
                // cleared as well before it is stored.
                LightMode copy = lightMode.clone();
                copy.setIden(false);
                lightMode.setIden(false);
                copy.setDeviceAddr((byte) -1);
                subdev.setMode(lightMode);
                getMasterDevice().sendCommand(copy);
                //copy the detail mode to group mode
                //read mode for group
            }
        }
    }

    public LightMode handleSubDeviceOptConfig(LightEffectOptConfig optConfig) {
        // Merges an incoming option config into the stored mode of the addressed sub-device and
        // returns that mode; returns null for an id not in the model.
        byte id = optConfig.getDeviceAddr();
        Log.i(TAG, "handleSubDeviceOptConfig id is " + id);
        LightMode mode = null;

        if (!this.subDeviceHashMap.containsKey((int) id)) {
            Log.e(TAG, "no sub device id when handleSubDeviceOptConfig");
            return null;
        }
        SubDevice subdev = subDeviceHashMap.get((int) id);
        mode = subdev.getCurrentModeDetail();
        optConfig.setSupportTintAndHue(subdev.supportHue);
        // The stored mode object itself is changed and returned, not a copy, and its address is
        // set to the reply's device id.
        mode.attachEffectOptConfig(optConfig);
        mode.setDeviceAddr(id);

        if (activeGroupId != -1) {
            if (needSyncGroup) {
                needSyncGroup = false;
                mode.setIden(false);
                LightMode clone = mode.clone();
                // The cast expects the mode's config to be a LightEffectConfig; when it carries
                // options, only the options are sent to address -1, otherwise the whole mode clone
                // is.
                LightEffectConfig effectConfig = (LightEffectConfig) clone.getLightModeConfig();
                if (effectConfig.getOptions() != null) //modify options
                {
                    LightEffectOptConfig config = effectConfig.getOptions();
                    if (config != null) {
                        config.identity = false;
                        config.setDeviceAddr((byte) -1);
                        getMasterDevice().sendCommand(config);
                    }
                } else {
                    clone.setDeviceAddr((byte) -1);
                    getMasterDevice().sendCommand(clone);
                }
            }
        }
        return mode;
    }

    @Override
    public void renameGroup(int position, String name) {
        // The name is stored by group id as well as on the group, so it comes back when a device
        // reply rebuilds the group later.
        DeviceGroup group = getGroup(position);
        if (group != null) {
            this.groupNamesMap.put(group.groupId, name);
            group.rename(name);
        }
    }

    @Override
    public void stopAllIdentify() {
        // For each sub-device whose stored mode has identify on, a clone with identify off
        // addressed to that device is sent and the device's identify flag is cleared.
        for (SubDevice dev : this.subDevices) {
            if (dev.getCurrentModeDetail().getIden()) {
                if (dev.getCurrentModeDetail() != null) {
                    LightMode identify_stop = dev.getCurrentModeDetail().clone();
                    dev.setIdentify(false);
                    identify_stop.setIden(false);
                    identify_stop.setDeviceAddr((byte) dev.getId());
                    getMasterDevice().sendCommand(identify_stop);
                } else {
                    Log.e(TAG, "error in stop identify ,current detail mode is null for device " + dev.getName());
                }
            }
        }
    }

    public String getNameForSubDevice(byte deviceAddr) {
        // Address 0 stands for the master itself; -1 and ids not in the model give an empty
        // string.
        if (deviceAddr == 0) {
            return MasterDevice.getDeviceName();
        } else if (deviceAddr != -1 &&
                getSubDeviceById(deviceAddr) != null) {
            return getSubDeviceById(deviceAddr).getName();

        } else {
            Log.e(TAG, "getNameForSubDevice error deviceAddr is " + deviceAddr);
            return "";
        }
    }

    public LightBaseData getCommandForWorkspace(LightBaseData data) {
        // Only these five data types are routed; any other command is returned unchanged.
        if ((data instanceof LightMode) ||
                (data instanceof LightEffectOptConfig) ||
                (data instanceof LightSysMenuConfig) ||
                (data instanceof LightCtrlMenuConfig) ||
                (data instanceof LightTempVolt)) {

            // Address -1 means the current control target. Example: with activeGroupId 4, a write
            // with address -1 leaves with address 4 and the group flag set; a read of type 1
            // instead gets the id of the group's first device, say 12, still flagged as a group
            // command.
            if (data.getDeviceAddr() == -1) { //global command or group command
                if (activeGroupId > 0) { //group command
                    // these command types are reads, answered by the first device of the group
                    if ((data.getCommandType() == 1) ||
                            (data.getCommandType() == 5) ||
                            (data.getCommandType() == 3) ||
                            (data.getCommandType() == 7) ||
                            (data.getCommandType() == 9)) {
                        DeviceGroup group = groupMap.get(activeGroupId);
                        if (group != null) {
                            SubDevice dev = group.getDevice(0);
                            if (dev != null) {
                                data.setDeviceAddr((byte) dev.getId());
                                Log.i(TAG, "this is group read command group id " + activeGroupId + " device id " + dev.getId());
                            } else {
                                Log.e(TAG, "there is no device in group  " + activeGroupId);
                            }

                        } else {
                            Log.e(TAG, "cannot find group  " + activeGroupId);
                        }
                    } else {
                        // While a group sync is pending, a LightMode without config, such as the
                        // bare query built by requestControlModeUpdate, yields null in place of
                        // the command; other writes go on to the group.
                        if (needSyncGroup) {
                            Log.i(TAG, "need sync group ,so no send command");
                            if (data instanceof LightMode && ((LightMode) data).getLightModeConfig() == null) {
                                return null;
                            }
                        }
                        Log.i(TAG, "this is group write command " + activeGroupId);
                        data.setDeviceAddr((byte) activeGroupId);
                    }
                    // The group flag is set for reads and writes alike, even when the group or its
                    // first device was not found and the address stayed -1.
                    data.setGroupCommand(true);
                } else { //sub device command  activeDeviceId > 0
                    if (activeDeviceId > 0) {
                        Log.i(TAG, "this is subdevice command " + activeDeviceId);
                        data.setDeviceAddr((byte) activeDeviceId);
                    } else {
                        Log.e(TAG, "should not happen? addr is " + data.getDeviceAddr() + " command type is " + data.getCommandType());
                        // With no positive device id the address is still overwritten, here with 0
                        // or -1.
                        data.setDeviceAddr((byte) activeDeviceId);
                    }
                }
            } else { // data deviceAddr is not -1  , do not handle it , send it directly
                // A command already addressed to a specific device keeps its address and gets no
                // group flag.
                Log.i(TAG, "this is special subdevice command not handle addr is " + data.getDeviceAddr() + " command type is " + data.getCommandType());
            }
            return data;
        } else {
            Log.i(TAG, "in workspace , other command not handle device addr is " + data.getDeviceAddr() + " command type is " + data.getCommandType());
            return data;
        }
    }

    @Override
    public void setControlMode(int groupPosition, int devicePosition) {
        Log.i(TAG, "set Control mode group: " + groupPosition + " device: " + devicePosition);
        // A valid group position takes priority over the device position and leaves activeDeviceId
        // as it was; a query follows so that the reply can be copied to the group through
        // needSyncGroup.
        if (groupPosition >= 0 && groupPosition < this.groups.size()) {
            activeGroupId = groups.get(groupPosition).groupId;
            Log.i(TAG, "set needSyncGroup true");
            needSyncGroup = true;
            requestControlModeUpdate();
        } else {
            if (devicePosition >= 0 && devicePosition < this.subDevices.size()) {
                activeDeviceId = subDevices.get(devicePosition).getId();
                activeGroupId = -1;
                requestControlModeUpdate();
            } else {
                // Neither position is valid, so both targets are cleared and no query is sent.
                activeDeviceId = -1;
                activeGroupId = -1;
            }
        }
    }

    public void requestControlModeUpdate() {
        // A LightMode built with no arguments acts as a mode query; it is sent through the cached
        // MasterDevice, which must already be set.
        LightMode modeQuery = new LightMode();
        MasterDevice.sendCommand(modeQuery);
    }

    @Override
    public boolean isControlGroupMode() {
        return activeGroupId > 0;
    }

    @Override
    public String getActiveControlName() {
        String nameStr = "";
        if (activeGroupId > 0) {
            // Group mode shows the group's name; device mode shows the user-facing name that
            // LightManager holds for the device's name; with neither, an empty string.
            nameStr = groupMap.get(activeGroupId).getName();
        } else {
            if (activeDeviceId > 0) {
                String deviceName = subDeviceHashMap.get(activeDeviceId).getName();
                nameStr = LightManager.getInstance().getDeviceUserName(deviceName);
            }
        }
        return nameStr;
    }

    @Override
    public void requestWorkspaceUpdate(boolean full) {
        if (this.isConnected() == false) {
            Log.i(TAG, "requestWorkspaceUpdate MasterDevice not connected");
            return;
        }
        Log.i(TAG, "requestWorkspaceUpdate " + full);
        LightConnectedDevicesInfo query = new LightConnectedDevicesInfo();
        // An empty model or a full request asks for complete info; otherwise only volatile info is
        // asked for, for the known ids.
        if (subDeviceHashMap.size() == 0 || full) {
            Log.i(TAG, "send complete infor query");
            query.setQueryType(LightConnectedDevicesInfo.COMPLETE_INFO);
        } else {
            Object[] ids = this.subDeviceHashMap.keySet().toArray();
            byte[] byteids = new byte[ids.length];
            int i = 0;
            for (i = 0; i < ids.length; i++) {
                // Ids are narrowed to bytes, so ids 3 and 17 give [3, 17], while an id of 200
                // would be sent as -56.
                byteids[i] = ((Integer) ids[i]).byteValue();
            }
            query.setByteList(byteids);
            query.setQueryType(LightConnectedDevicesInfo.VOLATILE_INFO);
        }
        MasterDevice.sendCommand(query);
    }

    // iterator through all subDevices to get the DeviceBasicInfo(including the mode info) if device status is offline , do not to request any thing;
    void ensureAllSubDevicesModeAvailable() {
        Iterator<SubDevice> iterator = this.subDeviceHashMap.values().iterator();
        while (iterator.hasNext()) {
            SubDevice dev = iterator.next();
            // Devices whose getStatus() is false get a basic info query addressed to them; devices
            // returning true are only logged as offline.
            if (dev.getStatus() == false) {
                LightDeviceBasicInfo basicinfo = new LightDeviceBasicInfo((byte) dev.getId());
                basicinfo.setDeviceAddr((byte) dev.getId());
                Log.i(TAG, "query basic info for device " + dev.getId());
                getMasterDevice().sendCommand(basicinfo);
            } else {
                Log.i(TAG, "query basic info for device " + dev.getId() + " is offline ");
            }
        }
    }

    void handleNetworkData(LightBaseData data) {
        // Dispatches on the reply type; separate if statements are used, so an object of several
        // of these types would pass through each matching branch.
        if (data instanceof LightMode) {
            LightMode mode = (LightMode) data;
            SubDevice subdev = subDeviceHashMap.get((int) mode.getDeviceAddr());
            if (subdev != null) {
                Log.i(TAG, "receive LightMode device addr " + mode.getDeviceAddr());
                // handleSubDeviceMode may copy the mode to the group before the reply is stored on
                // the device.
                handleSubDeviceMode(mode);
                subdev.setMode(mode);
            } else {
                Log.i(TAG, "receive LightMode device addr " + mode.getDeviceAddr() + "cannot find device in hashmap");
            }
        }
        if (data instanceof LightDeviceBasicInfo) {
            LightDeviceBasicInfo deviceInfo = (LightDeviceBasicInfo) data;
            SubDevice subdev = subDeviceHashMap.get((int) deviceInfo.getDeviceAddr());
            if (subdev != null) {
                // Of the basic info reply, only the Wi-Fi value is kept.
                subdev.wifi = deviceInfo.getWifi();
            }
        }
        if (data instanceof LightEffectOptConfig) {
            Log.e(TAG, "we shall not be here....");
        }
        if (data instanceof LightConnectedDevicesInfo) {
            LightConnectedDevicesInfo deviceinfo = (LightConnectedDevicesInfo) data;
            if (deviceinfo.type == LightConnectedDevicesInfo.COMPLETE_INFO) {
                ArrayList<LightConnectedDevicesInfo.deviceCompleteInfo> cinfo = deviceinfo.CompleteInfo;
                // A complete reply replaces the model: the device map is cleared, and groups with
                // members are dropped so they are rebuilt from the reply, while groups with no
                // members, such as a new empty local group, are kept.
                this.subDeviceHashMap.clear();
                ArrayList<Integer> removedgroup = new ArrayList<Integer>();
                for (DeviceGroup group : this.groupMap.values()) {
                    if (group.devices.size() != 0) {
                        removedgroup.add(group.groupId);
                    }
                }

                for (Integer id : removedgroup) {
                    this.groupMap.remove(id);
                }


                this.freeSubDevicesSet.clear();
                this.deviceToGroupMap.clear();
                Iterator<LightConnectedDevicesInfo.deviceCompleteInfo> iterator = cinfo.iterator();
                while (iterator.hasNext()) {
                    LightConnectedDevicesInfo.deviceCompleteInfo info = iterator.next();
                    // Every device in the reply is rebuilt from its volatile fields; a non-zero
                    // group id puts it into that group, creating the group and restoring its saved
                    // name when needed, and id 0 puts it in the free set.
                    SubDevice subDevice = new SubDevice(info.name,
                            info.VolatileInfo.id,
                            info.VolatileInfo.rssi,
                            info.VolatileInfo.identify,
                            info.VolatileInfo.blackout,
                            info.VolatileInfo.mode,
                            info.VolatileInfo.intensity,
                            info.VolatileInfo.groupid,
                            info.VolatileInfo.offline);
                    this.subDeviceHashMap.put(subDevice.id, subDevice);
                    if (subDevice.groupid != 0) { // in group mode

                        deviceToGroupMap.put(subDevice.id, subDevice.groupid);

                        if (this.groupMap.containsKey(subDevice.groupid)) {
                            this.groupMap.get(subDevice.groupid).addDevice(subDevice);
                        } else {
                            DeviceGroup group = new DeviceGroup(subDevice.groupid);
                            if (this.groupNamesMap.containsKey(subDevice.groupid)) {
                                group.rename(this.groupNamesMap.get(subDevice.groupid));
                            }
                            group.addDevice(subDevice);
                            this.groupMap.put(subDevice.groupid, group);
                        }
                    } else {
                        this.freeSubDevicesSet.add(subDevice);
                    }
                }
                // After the rebuild each device is asked for its basic info, which brings back its
                // mode.
                ensureAllSubDevicesModeAvailable();
            } else if (deviceinfo.type == LightConnectedDevicesInfo.VOLATILE_INFO) {
                ArrayList<LightConnectedDevicesInfo.deviceVolatileInfo> cinfo = deviceinfo.VolatileInfo;
                for (LightConnectedDevicesInfo.deviceVolatileInfo vinfo : cinfo) {
                    // A volatile reply updates known devices in place. Example: device 5 moving
                    // from group 0 to 3 leaves the free set, joins group 3, created if missing,
                    // and maps 5 to 3.
                    SubDevice subDevice = this.subDeviceHashMap.get(vinfo.id);

                    // An unknown id means the model is out of date; a full update is requested and
                    // the remaining entries are skipped, though the lists are still refilled
                    // below.
                    if (subDevice == null) {
                        Log.e(TAG, "error group device info");
                        requestWorkspaceUpdate(true);
                        break;
                    }
                    // The stored groupid is compared before update() below overwrites it, so this
                    // block must stay ahead of that call.
                    if (subDevice.groupid != vinfo.groupid) //update the groupinfo
                    {
                        if (subDevice.groupid == 0)//switch from free to group
                        {
                            this.freeSubDevicesSet.remove(subDevice);
                        } else {  // now the device is in group  , but the new info claims it is not , so the device shall be removed from it's original group id
                            DeviceGroup oldGroup = this.groupMap.get(subDevice.groupid);
                            if (oldGroup != null) {
                                oldGroup.removeDevice(subDevice);
                            }
                            this.deviceToGroupMap.remove(subDevice.id);
                        }

                        if (vinfo.groupid == 0) { // device is in the group dir ,but now it is not
                            this.freeSubDevicesSet.add(subDevice);
                        } else {
                            this.deviceToGroupMap.put(vinfo.id, vinfo.groupid);
                            if (this.groupMap.containsKey(vinfo.groupid)) {
                                this.groupMap.get(vinfo.groupid).addDevice(subDevice);
                            } else {
                                DeviceGroup group = new DeviceGroup(vinfo.groupid);
                                if (this.groupNamesMap.containsKey(vinfo.groupid)) {
                                    group.rename(this.groupNamesMap.get(vinfo.groupid));
                                }
                                group.addDevice(subDevice);
                                this.groupMap.put(vinfo.groupid, group);
                            }

                        }
                    }
                    if (subDevice != null) {
                        subDevice.update(vinfo.rssi, vinfo.identify, vinfo.blackout, vinfo.mode, vinfo.intensity, vinfo.groupid, vinfo.offline);
                    } else {
                        Log.e(TAG, "error: volatile infor but no storage for this device");
                        continue;
                    }
                }
            } else {
                Log.e(TAG, " deviceinfo type error!");
                // An unknown reply type leaves the lists untouched and sends no change notice.
                return;
            }
            // The ordered lists are refilled from the maps, so positions follow HashMap iteration
            // order and can shift after any update; positions read before onDetailChanged may
            // point at other devices afterwards.
            this.groups.clear();
            this.groups.addAll(this.groupMap.values());
            this.freeSubDevices.clear();
            this.freeSubDevices.addAll(this.freeSubDevicesSet);

            this.subDevices.clear();
            this.subDevices.addAll(this.subDeviceHashMap.values());

            if (this.listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BtWorkspace.this.listener.onDetailChanged();
                    }

                });
            }
            return;
        }

    }

    @Override
    public void onDataAvailable(LightBaseData data) {
        // Posting moves every model change onto the uiHandler thread, so handleNetworkData does
        // not run on the thread that delivers the data.
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BtWorkspace.this.handleNetworkData(data);
            }
        });
    }

    @Override
    public String getMainDeviceName() {
        return this.mainDeviceName;
    }

    @Override
    public String getMainDeviceDisplayName() {
        if (mainDeviceName == null || mainDeviceName.length() <= 0) {
            return "";
        }
        return LightManager.getInstance().getDeviceUserName(mainDeviceName);
    }

    @Override
    public int getDevicePosById(int id) {
        int pos = -1;
        for (int i = 0; i < this.subDevices.size(); i++) {
            SubDevice dev = subDevices.get(i);
            if (dev.getId() == id) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    @Override
    public SubDevice getSubDevice(int position) {
        // Returns null for a position at or beyond the end of the list.
        if (this.subDevices.size() <= position) {
            return null;
        }
        return subDevices.get(position);
    }

    @Override
    public void clearDeviceFromGroup(int devicePos) {
        // Only the clear command for that one device is sent; the local group and free lists are
        // not changed here.
        SubDevice dev = this.subDevices.get(devicePos);
        if (dev != null) {

            if (dev.getGroupid() != 0) {
                byte[] deviceList = new byte[1];
                deviceList[0] = (byte) dev.getId();
                LightClearGroupDevice lcgd = new LightClearGroupDevice(LightClearGroupDevice.CLEAR_PARTIAL_DEVICES);
                lcgd.setDeviceList(deviceList);
                lcgd.setGroupid(dev.getGroupid());
                MasterDevice.sendCommand(lcgd);
            }
        }
    }

    @Override
    public void sendCommand(SubDevice dev, LightBaseData data) {
        // The data is addressed to this sub-device's id directly and sent through the master found
        // by name.
        data.setDeviceAddr((byte)dev.getId());
        getMasterDevice().sendCommand(data);
    }

    @Override
    public DeviceGroup getActiveGroupDevice() {
        if (activeGroupId > 0) {
            return this.groupMap.get(activeGroupId);
        }
        return null;
    }

    public SubDevice getActiveDevice() {
        // In group mode the group's first device stands for the group, the same device that
        // getCommandForWorkspace sends group reads to.
        if (activeGroupId > 0) {
            DeviceGroup gp = this.groupMap.get(activeGroupId);
            if (gp != null) {
                if (gp.getSubDevicesNum() > 0) {
                    return gp.getDevice(0);
                }
            }
        } else {
            if (activeDeviceId > 0) {
                return subDeviceHashMap.get(activeDeviceId);
            }
        }
        return null;
    }

    public boolean isMasterDevice(int pos) {
        SubDevice device = this.subDevices.get(pos);
        // Compares the device at this position with the master name through the device's own name
        // check.
        return device.isNameEquals(mainDeviceName);
    }

    public boolean setMainDevice(String deviceName) {
        // A null name or the current name, in any letter case, is a no-op that returns true; false
        // only when WorkspaceManager does not list this workspace.
        if (deviceName != null && (!deviceName.equalsIgnoreCase(this.mainDeviceName))) {
            int index = WorkspaceManager.getInstance().getWorkspaceIndex(this);
            if (index == -1) {
                Log.e(TAG, " this workspace index is -1");
                return false;
            }
            // Deactivating through index -1 before the name changes, then reactivating the same
            // index, makes setActive look up and connect the new master.
            WorkspaceManager.getInstance().setActiveWorkspace(-1); //disconnected from this workspace now
            this.mainDeviceName = deviceName;
            WorkspaceManager.getInstance().setActiveWorkspace(index); //connect to this workspace again
            Log.i(TAG, "set maindevice " + this.mainDeviceName);
        }


        return true;
    }

    @Override
    public int getGroupNumber() {
        return this.groups.size();
    }

    public int getNextGroupId() {
        // Returns the lowest free id from 1 to 60, or 0 when all are taken; with groups 1, 2 and 4
        // present it returns 3.
        int id = 0;
        for (int i = MIN_GROUP_ID; i <= MAX_GROUP_ID; i++) {
            if (!this.groupMap.containsKey(i)) {
                id = i;
                break;
            }
        }
        return id;
    }

    @Override
    public int addNewGroup(String groupName, ArrayList<Integer> devices) {
        // Return codes: -1 when no id is free or 20 groups exist, -2 for a name already used in
        // any letter case, -3 for an empty device list, 0 when the grouping command was sent.
        int newId = this.getNextGroupId();

        if (newId == 0) {
            Log.e(TAG, "no more group added is permitted");
            return -1;
        }
        if (this.groups.size() >= MAX_GROUP_NUM) {
            Log.e(TAG, "group number is " + MAX_GROUP_NUM);
            return -1;
        }
        for (DeviceGroup group : groups) {
            if (group.getName().equalsIgnoreCase(groupName)) {
                return -2; // exist same name
            }
        }
        DeviceGroup group = new DeviceGroup(groupName, newId);
        for (Integer i : devices) {
            group.addDevice(this.subDeviceHashMap.get(i));
        }
        // The group is stored locally before the empty-list check, so a -3 result still leaves an
        // empty group in the model, but it is neither saved nor sent.
        this.groups.add(group);
        this.groupMap.put(newId, group);
        this.groupNamesMap.put(newId, groupName);

        if (devices == null || devices.size() == 0) {
            return -3;
        }
        // init list
        byte[] arr = group.getDeviceList();
        LightGroupingDevices gd = new LightGroupingDevices(newId, arr);
        // The workspaces are saved before the grouping command carrying the member ids goes to the
        // master.
        WorkspaceManager.getInstance().saveWorkspaces();
        MasterDevice.sendCommand(gd);
        return 0;
    }

    @Override
    public DeviceGroup getDeviceGroupByPosition(int position) {
        // Returns null for an empty list or a position at or beyond its end.
        if (this.groups.size() == 0) {
            return null;
        }
        if (position < this.groups.size()) {
            return this.groups.get(position);
        } else {
            return null;
        }
    }

    @Override
    public DeviceGroup getDeviceGroupById(int id) {
        return this.groupMap.get(id);
    }

    @Override
    public int getSubDeviceNumber() {
        return this.subDevices.size();
    }

    @Override
    public int getFreeSubDeviceNumber() {
        return this.freeSubDevices.size();
    }


    @Override
    public SubDevice getFreeSubDevice(int position) {
        return this.freeSubDevices.get(position);
    }

    @Override
    public void removeGroup(int position) {
        if (position > this.groups.size()) {
            Log.e(TAG, " group positon error " + position);
            return;
        }
        DeviceGroup group = groups.get(position);
        if (group == null) {
            Log.e(TAG, " group positon is null " + position);
            return;
        }

        LightClearGroupDevice lcgd = new LightClearGroupDevice(LightClearGroupDevice.CLEAR_ONE_GROUP_DEVICES);
        lcgd.setGroupid(this.groups.get(position).groupId);
        if (MasterDevice != null) {
            MasterDevice.sendCommand(lcgd);
        }
        //return the subdevices to the free list;
        Iterator<SubDevice> iterator = group.devices.iterator();
        while (iterator.hasNext()) {
            SubDevice dev = iterator.next();
            dev.groupid = 0;
            // The set check keeps a device from appearing twice in the free list.
            if (this.freeSubDevicesSet.contains(dev) == false) {
                this.freeSubDevicesSet.add(dev);
                this.freeSubDevices.add(dev);
            }
            this.deviceToGroupMap.remove(dev.id);
        }
        group.devices.clear();
        // The name stays in groupNamesMap, so a group later rebuilt from a device reply with this
        // id gets the old name back.
        this.groupMap.remove(this.groups.get(position).groupId);
        this.groups.remove(position);
    }

    public void removeAllGroup() {
        // Only the command is sent; the local group lists change when a later device reply
        // rebuilds them.
        LightClearGroupDevice lcgd = new LightClearGroupDevice(LightClearGroupDevice.CLEAR_ALL_GROUPS);
        MasterDevice.sendCommand(lcgd);
    }

    @Override
    public void updateActiveGroupDevice(ArrayList<Integer> deviceIds) {

        if (activeGroupId == -1) {
            return;
        }
        for (int position = 0; position < this.groups.size(); position++) {
            DeviceGroup group = this.groups.get(position);
            if (group.groupId == activeGroupId) {

                updateGroupDevice(position, deviceIds);
                break;
            }
        }
        if (groupDeviceChangeListener != null) {
            if (deviceIds.size() > 0) {
                SubDevice dev = this.subDeviceHashMap.get(deviceIds.get(0));
                groupDeviceChangeListener.onGroupDeviceChange(dev.getCurrentModeDetail());
            }
        }
    }

    @Override
    public void updateGroupDevice(int position, ArrayList<Integer> deviceIds) {
        // Old members that DataUtils.getRemovedList reports for the current list and the new ids
        // get a partial clear command and go back to the free lists; then the member list is
        // replaced with the given ids and the grouping command is sent.
        if (position > groups.size()) {
            return;
        }
        Log.e(TAG, "now updateGroupDevice" + "list is " + deviceIds);
        DeviceGroup group = groups.get(position);
        if (group == null) {
            Log.e(TAG, "group not find position " + position);
            return;
        }
        byte[] deviceList = group.getDeviceList();
        byte[] removedList = DataUtils.getRemovedList(deviceList, deviceIds);

        //对于在来自多状态改变的情况，这里是否会合到一次一起发送；
        if (removedList != null) {
            LightClearGroupDevice lcgd = new LightClearGroupDevice(LightClearGroupDevice.CLEAR_PARTIAL_DEVICES);
            lcgd.setDeviceList(removedList);
            lcgd.setGroupid(groups.get(position).groupId);
            MasterDevice.sendCommand(lcgd);
            for (int i = 0; i < removedList.length; i++) {
                SubDevice dev = subDeviceHashMap.get((int) removedList[i]);
                dev.groupid = 0;
                this.freeSubDevicesSet.add(dev);
                this.freeSubDevices.add(dev);
                group.removeDevice(dev);
                // Removed devices are mapped to group 0 here, not taken out of deviceToGroupMap.
                deviceToGroupMap.put((int) removedList[i], 0);
            }
        }
        byte[] paramList = DataUtils.IntArraytobyte(deviceIds);

        // init list
        LightGroupingDevices gd = new LightGroupingDevices(group.groupId, paramList);

        //deal with the group list;
        group.devices.clear();
        // Members are refilled in the caller's order, and any listed device that was free leaves
        // the free lists.
        for (Integer p : deviceIds) {
            SubDevice dev = this.subDeviceHashMap.get(p);
            if (this.freeSubDevicesSet.contains(dev)) {
                this.freeSubDevicesSet.remove(dev);
                this.freeSubDevices.remove(dev);
            }

            dev.groupid = group.groupId;
            group.devices.add(dev);
            deviceToGroupMap.put(p, dev.groupid);
        }
        // As in addNewGroup, the workspaces are saved before the grouping command goes to the
        // master.
        WorkspaceManager.getInstance().saveWorkspaces();
        MasterDevice.sendCommand(gd);
    }

    public void clearGroupDevice(int position, ArrayList<Integer> remove) {
        // Sends a partial clear for the given ids in the group at this position without changing
        // the local model.
        if (position > groups.size()) {
            return;
        }
        DeviceGroup group = groups.get(position);
        LightClearGroupDevice lcgd = new LightClearGroupDevice(LightClearGroupDevice.CLEAR_PARTIAL_DEVICES);
        lcgd.setGroupid(group.groupId);
        lcgd.setDeviceList(DataUtils.IntArraytobyte(remove));
        MasterDevice.sendCommand(lcgd);
    }

    public void resetNetWork() {
        // Sends a network reset command to the master; the local model is left as it is.
        LightResetNetwork resetNetwork = new LightResetNetwork();
        MasterDevice.sendCommand(resetNetwork);
    }

    public void deleteDevice(int position) {
        // A device whose getStatus() is false is refused; otherwise the remove command is sent and
        // the device is taken out of its group or the free lists, the ordered list and both maps.
        SubDevice dev = this.subDevices.get(position);
        if (dev == null || (dev.getStatus() == false)) {
            Log.e(TAG, " deleteDevice position error" + position);
            return;
        }
        LightRemoveDevice removeDevice = new LightRemoveDevice(dev.getId());
        MasterDevice.sendCommand(removeDevice);
        if (dev.getGroupid() != 0) {
            this.groupMap.get(dev.getGroupid()).removeDevice(dev);
        } else {
            this.freeSubDevicesSet.remove(dev);
            this.freeSubDevices.remove(dev);
        }
        subDevices.remove(dev);
        this.deviceToGroupMap.remove(dev.getId());
        subDeviceHashMap.remove(dev.getId());
    }

    @Override
    public DeviceGroup getGroup(int groupPosition) {
        // Indexes the ordered list directly, so an invalid position throws the ArrayList index
        // exception.
        return this.groups.get(groupPosition);
    }

    public static BtWorkspace createFromJson(JSONObject json) {
        // Rebuilds a workspace from saved JSON; any JSONException gives null, and entries for
        // which SubDevice or DeviceGroup parsing gives null are skipped.
        try {
            BtWorkspace workspace = new BtWorkspace();

            JSONArray deviceArray = json.getJSONArray("subDevices");
            for (int i = 0; i < deviceArray.length(); i++) {
                JSONObject deviceJsonObject = deviceArray.getJSONObject(i);
                SubDevice device = SubDevice.createFromJson(deviceJsonObject);
                if (device != null) {
                    workspace.subDeviceHashMap.put(device.id, device);

                    // Free devices go to both free structures; grouped ones are only mapped here
                    // because their groups are not read yet.
                    if (device.groupid == 0) {
                        workspace.freeSubDevices.add(device);
                        workspace.freeSubDevicesSet.add(device);
                    } else {
                        workspace.deviceToGroupMap.put(device.id, device.groupid);
                    }
                    workspace.subDevices.add(device);
                }
            }

            JSONArray groupArray = json.getJSONArray("groups");
            for (int i = 0; i < groupArray.length(); i++) {
                JSONObject groupJsonObject = groupArray.getJSONObject(i);
                DeviceGroup group = DeviceGroup.createFromJson(groupJsonObject);
                if (group != null) {
                    workspace.groupMap.put(group.groupId, group);
                    workspace.groups.add(group);
                    workspace.groupNamesMap.put(group.groupId, group.name);
                }
            }

            // A third pass adds devices to groups now that both arrays are loaded; a device whose
            // group id is missing from the saved groups stays out of every group list.
            Iterator<SubDevice> iterator = workspace.subDevices.iterator();
            while (iterator.hasNext()) {
                SubDevice dev = iterator.next();
                if (dev.groupid != 0) {
                    if (workspace.groupMap.containsKey(dev.groupid)) {
                        workspace.groupMap.get(dev.groupid).addDevice(dev);
                    }
                }
            }
            return workspace;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
