/*
 * Keeps a workspace of Wi-Fi lights, wrapping each LightDevice in a WifiSubDevice and sorting
 * those sub-devices into groups or the free list. subDevices, groups and freeDevices are shared
 * lists that every group-editing method updates together, and subDeviceHashMap turns the device
 * ids callers pass in into sub-devices. Commands and the stored data listener follow the control
 * target picked by setControlMode, which is either a group position or a device position.
 * setControlMode also sets needSyncGroup, so that onDataAvailable copies the next report from the
 * active group's first member to every member. Devices found later by LightManager are bound by
 * name in onDeviceStatusUpdate.
 */
package com.solsara.lighting.data.workspace;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightMode;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiWorkSpace extends AbstractWorkSpace implements LightManager.LightDeviceManagerCallback, LightDevice.DeviceDataCallback {

    static final String TAG = "WifiWorkspace";
    /**
     * The one callback attached to the current control target; methods that change the target save
     * it, detach it and attach it again afterwards.
     */
    LightDevice.DeviceDataCallback deviceDataCallback;

    public int getGroupNumber() {
        return groups.size();
    }
    /**
     * Looks a group up by its position in groups, not by groupId, and returns null when the
     * position is out of range.
     */
    public DeviceGroup getGroup(int groupIdIndex) {
        if (groupIdIndex >= 0 && groupIdIndex < groups.size()) {
            return groups.get(groupIdIndex);
        }
        return null;
    }
    public DeviceGroup getDeviceGroupByPosition(int pos) {
        if (pos >= 0 && pos < groups.size()) {
            return groups.get(pos);
        }
        return null;
    }
    /**
     * Sub-devices whose groupid is 0; an entry is added whenever a device leaves a group and
     * removed when the device is assigned to one.
     */
    ArrayList<SubDevice> freeDevices = new ArrayList<>();
    /**
     * Keyed by the index a device had when it was created or loaded (its place in the connected
     * list or in the JSON array); group edits resolve caller ids only through this map.
     */
    HashMap<Integer, SubDevice> subDeviceHashMap = new HashMap<>();

    /**
     * A SubDevice paired with the LightDevice that carries its HTTP traffic; that device stays
     * null until a device with the same name is found.
     */
    static class WifiSubDevice extends SubDevice {
        LightDevice device;

        public WifiSubDevice(String displayName, int id, LightDevice device) {
            super(displayName, id);
            this.device = device;
            // New devices start outside any group, since groupid 0 means ungrouped.
            groupid = 0;
        }

        /**
         * Used when restoring from JSON; the LightDevice is left unset here and bound afterwards
         * by createFromJson.
         */
        WifiSubDevice(String name, int id, int rssi, boolean identify, boolean blackout, int currentMode, float currentLevel, int groupid, boolean offline) {
            super(name, id, rssi, identify, blackout, currentMode, currentLevel, groupid, offline);
        }

        /**
         * Any missing key throws before the object is built, so this returns null and the caller
         * skips the entry; the level always starts at 1f.
         */
        public static WifiSubDevice createFromJson(JSONObject json) {
            WifiSubDevice device = null;
            try {
                String name = json.getString("name");
                int id = json.getInt("id");
                int rssi = json.getInt("rssi");
                int groupid = json.getInt("groupid");
                boolean offline = json.getBoolean("offline");
                boolean blackout = json.getBoolean("blackout");
                int mode = json.getInt("mode");
                boolean identify = json.getBoolean("identify");
                device = new WifiSubDevice(name, id, rssi, identify, blackout, mode, 1f, groupid, offline);
                LightDevice lightDevice = LightManager.getInstance().getDeviceByName(name);
                device.device = lightDevice;
                // The stored offline flag is overridden by a live lookup: with no matching device
                // or no HTTP controller the device is marked offline and an HTTP scan is started,
                // so that onDeviceStatusUpdate can bind it once it is found.
                if (lightDevice == null || lightDevice.getHttpController() == null) {
                    device.offline = true;
                    LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_HTTP, true);
                } else {
                    device.offline = false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return device;
        }
    }

    /**
     * 用于标识主控模式
     * -1表示非group control模式
     */
    int groupControl = -1;
    /**
     * Position in subDevices of the single controlled device, or -1 when no single device is
     * controlled.
     */
    int deviceControl = -1;

    /**
     * Leaves every list empty; createFromJson fills them.
     */
    public WifiWorkSpace() {
        super();
    }

    public WifiWorkSpace(String name, String location) {
        super(name, location);
        WifiManager wifiManager = (WifiManager)LightApplication.appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            // When connection info is present, the SSID becomes the mainDeviceName.
            this.mainDeviceName = wifiInfo.getSSID();
            // getSSID returns a readable SSID wrapped in double quotes, so the first and last
            // characters are removed; "\"Office\"" becomes Office, and a value of two characters
            // or fewer is kept as it is.
            if (this.mainDeviceName != null && this.mainDeviceName.length() > 2) {
                this.mainDeviceName = this.mainDeviceName.substring(1, this.mainDeviceName.length() - 1);
            }
        }
        ArrayList<LightDevice> deviceList = LightManager.getInstance().getHttpConnectedDeviceList();
        // Each connected device gets its list position as its id and map key, and starts in the
        // free list.
        for (int i = 0; i < deviceList.size(); i++) {
            LightDevice device = deviceList.get(i);
            WifiSubDevice subDevice = new WifiSubDevice(device.getDeviceName(), i, device);
            subDevices.add(subDevice);
            freeDevices.add(subDevice);
            subDeviceHashMap.put(i, subDevice);
        }
    }

    public int getSubDeviceNumber() {
        return subDevices.size();
    }

    /**
     * Sends a default-constructed LightMode to each bound device over HTTP; entries with no
     * LightDevice or no HTTP controller are logged and skipped.
     */
    public void requestWorkspaceUpdate(boolean delay) {
        for (SubDevice device : subDeviceHashMap.values()) {
            LightMode mode = new LightMode();
            if (device == null || ((WifiSubDevice)device).device == null || ((WifiSubDevice)device).device.getHttpController() == null) {
                Log.e(TAG, "query basic info for device " + device.getId() + " is offline ");
                continue;
            }
            LightDevice lightDevice = ((WifiSubDevice) device).device;
            lightDevice.getHttpController().sendCommand(mode);
        }
    }

    public int getFreeSubDeviceNumber() { return freeDevices.size(); }

    /**
     * Linear search that returns the device's position in subDevices, or -1 when the id is not
     * present.
     */
    public int getDevicePosById(int id) {
        for (int i = 0; i < subDevices.size(); i++) {
            SubDevice subDevice = subDevices.get(i);
            if (subDevice.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public SubDevice getSubDevice(int pos) {
        if (pos >= 0 && pos < subDevices.size()) {
            return subDevices.get(pos);
        }
        return null;
    }

    public SubDevice getFreeSubDevice(int pos) {
        if (pos >= 0 && pos < freeDevices.size()) {
            return freeDevices.get(pos);
        }
        return null;
    }

    public SubDevice getSubDeviceById(int deviceId) {
        for (SubDevice device : subDevices) {
            if (device.getId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    /**
     * Matches on groupId rather than on position, unlike getGroup.
     */
    public DeviceGroup getDeviceGroupById(int groupId) {
        for (DeviceGroup group : groups) {
            if (group.groupId == groupId) {
                return group;
            }
        }
        return null;
    }

    /**
     * groupControl is read as a position in groups, so it refers to a different group if the list
     * is reordered or shortened.
     */
    public DeviceGroup getActiveGroupDevice(){
        if(groupControl>=0&& groupControl < groups.size()){
            return groups.get(groupControl);
        }
        return null;
    }

    /**
     * selectId is a position in subDevices; only a grouped device changes, and it is returned to
     * the free list and removed from the first group whose id matches.
     */
    public void clearDeviceFromGroup(int selectId) {
        SubDevice device = subDevices.get(selectId);
        if (device != null && device.getGroupid() != 0) {
            int groupid = device.getGroupid();
            device.groupid = 0;
            freeDevices.add(device);
            for (DeviceGroup group : groups) {
                if (group.groupId == groupid) {
                    group.removeDevice(device);
                    break;
                }
            }
        }
    }

    boolean isActive = false;
    @Override
    public void setActive(boolean isActive) {
        this.isActive = isActive;
        if(isActive){
            addAllDeviceDataListener(this);
        }else{
            removeAllDeviceDataListener(this);
        }
    }
    @Override
    public int addNewGroup(String groupName, ArrayList<Integer> deviceIds) {
        // Returns -1 once more than 20 groups exist, -2 for a name that matches
        // case-insensitively, and 0 on success.
        int groupId = groups.size();
        if (groupId > 20) {
            return -1;
        }

        // The duplicate-name check runs before anything changes, so a rejected call leaves all
        // devices where they were.
        for (DeviceGroup group : groups) {
            if (group.getName().equalsIgnoreCase(groupName)) {
                return -2;
            }
            groupId = Math.max(groupId, group.groupId);
        }

        // Group ids count from 1, so a groupid of 0 always means a device is in no group; the new
        // one gets one more than the largest id in use, so with groups 1 to 3 it gets id 4.
        DeviceGroup group = new DeviceGroup(groupName, ++groupId);
        // Ids that are not in subDeviceHashMap are skipped without error.
        for (Integer deviceId : deviceIds) {
            if (subDeviceHashMap.containsKey(deviceId)) {
                SubDevice device = subDeviceHashMap.get(deviceId);
                device.groupid = group.groupId;
                group.addDevice(device);
                freeDevices.remove(device);
            }
        }

        groups.add(group);
        return 0;
    }

    @Override
    public void renameGroup(int pos, String groupName) {
        // An out-of-range position does nothing.
        if (pos < 0 || pos >= groups.size()) {
            return;
        }
        DeviceGroup group = groups.get(pos);
        group.rename(groupName);
    }

    @Override
    public void removeGroup(int pos) {
        if (pos < 0 || pos >= groups.size()) {
            return;
        }
        DeviceGroup group = groups.get(pos);
        // Members go back to the free list with groupid 0 before the group is emptied and dropped.
        for (SubDevice device : group.devices) {
            device.groupid = 0;
            freeDevices.add(device);
        }
        group.clear();
        groups.remove(pos);
    }

    @Override
    public void updateGroupDevice(int pos, ArrayList<Integer> deviceIds) {
        LightDevice.DeviceDataCallback callback = deviceDataCallback;
        if (callback != null) {
            removeDeviceDataListener(callback);
        }
        if (pos >= 0 && pos < groups.size()) {
            DeviceGroup group = groups.get(pos);
            for (SubDevice device : group.devices) {
                device.groupid = 0;
                freeDevices.add(device);
            }
            group.clear();
            for (Integer deviceId : deviceIds) {
                if (subDeviceHashMap.containsKey(deviceId)) {
                    SubDevice device = subDeviceHashMap.get(deviceId);
                    device.groupid = group.groupId;
                    freeDevices.remove(device);
                    group.addDevice(device);
                }
            }
        }

        // removeDeviceDataListener sets the field to null, so it is restored here before the
        // listener is added again.
        deviceDataCallback = callback;
        if (callback != null) {
            addDeviceDataListener(callback);
        }
        // Picks the device name passed to LightManager in this order: the first member of the
        // active group, then the controlled device, then the first sub-device. Nothing is set when
        // the chosen group is empty.
        String lastConnectName = "";
        if (groupControl != -1 && groupControl < groups.size()) {
            DeviceGroup group = groups.get(groupControl);
            if (group.devices.size() > 0) {
                lastConnectName = group.devices.get(0).getName();
            }
        } else if (deviceControl != -1 && deviceControl < subDevices.size()) {
            lastConnectName = subDevices.get(deviceControl).getName();
        } else if (subDevices.size() > 0) {
            lastConnectName = subDevices.get(0).getName();
        }
        if (!lastConnectName.isEmpty()) {
            LightManager.getInstance().setConnectedDeviceName(lastConnectName);
        }
    }

    @Override
    public void updateActiveGroupDevice(ArrayList<Integer> deviceIdList) {
        if (groupControl>=0 && groupControl < groups.size()) {
            updateGroupDevice(groupControl, deviceIdList);
        }
    }

    @Override
    public void setControlMode(int groupControlId, int deviceControlId) {
        if (groupControl == groupControlId && deviceControl == deviceControlId) {
            return;
        }
        LightDevice.DeviceDataCallback callback = deviceDataCallback;
        if (callback != null) {
            removeAllDeviceDataListener(callback);
        }

        groupControl = groupControlId;
        deviceControl = deviceControlId;
        deviceDataCallback = callback;
        if (callback != null) {
            addDeviceDataListener(callback);
        }
        String lastConnectName = "";
        if (groupControl != -1 && groupControl < groups.size()) {
            DeviceGroup group = groups.get(groupControl);
            if (group.devices.size() > 0) {
                lastConnectName = group.devices.get(0).getName();
            }
        } else if (deviceControl != -1 && deviceControl < subDevices.size()) {
            lastConnectName = subDevices.get(deviceControl).getName();
        } else if (subDevices.size() > 0) {
            lastConnectName = subDevices.get(0).getName();
        }
        if (!lastConnectName.isEmpty()) {
            LightManager.getInstance().setConnectedDeviceName(lastConnectName);
        }
        // Requests a one-time copy of the group leader's next report to the whole group; see
        // onDataAvailable.
        needSyncGroup = true;
    }

    @Override
    public boolean isControlGroupMode() {
        return (groupControl != -1);
    }

    @Override
    public String getActiveControlName() {
        if (groupControl != -1 && groupControl < groups.size()) {
            return groups.get(groupControl).getName();
        } else if (deviceControl != -1 && deviceControl < subDevices.size()) {
            return subDevices.get(deviceControl).getDisplayName();
        }
        return null;
    }

    /**
     * Volatile so that a value set in setControlMode is seen by onDataAvailable on whichever
     * thread delivers the data.
     */
    volatile boolean needSyncGroup = false;


    @Override
    public void sendCommand(SubDevice subDevice, LightBaseData data) {
        data.setDeviceAddr((byte) 0);
        if (subDevice != null) {
            if (((WifiSubDevice)subDevice).device != null) {
                ((WifiSubDevice)subDevice).device.sendDirectWifiData(data);
            }
            return;
        }
        if (groupControl != -1 && groupControl < groups.size()) {
            DeviceGroup group = groups.get(groupControl);

            for (SubDevice device : group.devices) {
                if (((WifiSubDevice)device).device != null) {
                    ((WifiSubDevice)device).device.sendDirectWifiData(data);
                }
            }
        }
        if (deviceControl != -1 && deviceControl < subDevices.size()) {
            SubDevice device = subDevices.get(deviceControl);
            if (((WifiSubDevice)device).device != null) {
                ((WifiSubDevice)device).device.sendDirectWifiData(data);
            }
        }
    }

    @Override
    public void stopAllIdentify() {
        for (SubDevice device : subDevices) {
            if (device.getCurrentModeDetail() == null) { continue; }
            LightMode deviceMode = device.getCurrentModeDetail();
            LightMode mode = deviceMode.clone();
            device.setIdentify(false);
            mode.setIden(false);
            mode.setDeviceAddr((byte) 0);
            if (((WifiSubDevice)device).device != null) {
                ((WifiSubDevice)device).device.sendDirectWifiData(mode);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Both helpers walk every sub-device, not just the control target, and skip devices that are
     * not bound yet.
     */
    private void addAllDeviceDataListener(LightDevice.DeviceDataCallback callback) {
        for (SubDevice subDevice : subDevices) {
            if (subDevice == null) { continue; }
            if (((WifiSubDevice)subDevice).device == null) { continue; }
            ((WifiSubDevice)subDevice).device.addDeviceDataListener(callback);
        }
    }

    private void removeAllDeviceDataListener(LightDevice.DeviceDataCallback callback) {
        for (SubDevice subDevice : subDevices) {
            if (((WifiSubDevice)subDevice).device == null) { continue; }
            ((WifiSubDevice)subDevice).device.removeDeviceDataListener(callback);
        }
    }

    @Override
    public void addDeviceDataListener(LightDevice.DeviceDataCallback callback) {
        deviceDataCallback = callback;
        if (groupControl != -1 && groupControl < groups.size()) {
            DeviceGroup group = groups.get(groupControl);
            for (int i = 0; i < group.getSubDevicesNum(); i++) {
                WifiSubDevice device = (WifiSubDevice)group.getDevice(i);
                if (device != null && device.device != null) {
                    device.device.addDeviceDataListener(callback);
                    break;
                }
            }
        }
        if (deviceControl != -1) {
            WifiSubDevice device = (WifiSubDevice)subDevices.get(deviceControl);
            if (device != null && device.device != null) {
                device.device.addDeviceDataListener(callback);
            }
        }
    }
    @Override
    public void removeDeviceDataListener(LightDevice.DeviceDataCallback callback) {
        if (groupControl != -1 && groupControl < groups.size()) {
            DeviceGroup group = groups.get(groupControl);
            for (int i = 0; i < group.getSubDevicesNum(); i++) {
                WifiSubDevice device = (WifiSubDevice)group.getDevice(i);
                if (device.device != null) {
                    device.device.removeDeviceDataListener(callback);
                }
            }
        }
        if (deviceControl != -1) {
            WifiSubDevice device = (WifiSubDevice)subDevices.get(deviceControl);
            if (device.device != null) {
                device.device.removeDeviceDataListener(callback);
            }
        }
        deviceDataCallback = null;
    }

    @Override
    public void onDataAvailable(LightBaseData data) {
        if (data instanceof LightMode) {
            String ip = data.getHost();
            if (ip == null || ip.isEmpty()) {
                return;
            }
            SubDevice subDevice = getSubDeviceByHost(ip);
            if (subDevice == null) {
                Log.e(TAG, " onDataAvailable not find ip: " + ip);
                return;
            }
            subDevice.setMode(((LightMode)data));
            if (groupControl != -1 && groupControl < groups.size() && needSyncGroup) {
                DeviceGroup group = groups.get(groupControl);
                // Only the group's first member can trigger the sync: in group [A,B,C] a report
                // from B is just stored, while a report from A is sent to A, B and C, clears the
                // flag and skips the listener call.
                WifiSubDevice firstMember = (WifiSubDevice) group.getDevice(0);
                if (firstMember != null && firstMember.device != null && firstMember.device.getHttpController() != null && firstMember.device.getHttpController().getHost().equalsIgnoreCase(ip)) {
                    needSyncGroup = false;
                    Log.i(TAG, subDevice.name + " onDataAvailable SyncGroup");
                    for (SubDevice device : group.devices) {
                        sendCommand(device, data);
                    }
                    return;
                }
            }

            if (listener != null) {
                listener.onDetailChanged();
            }
        }
    }

    /**
     * Matches the host case-insensitively; each unbound device passed before a match starts
     * another HTTP scan.
     */
    private WifiSubDevice getSubDeviceByHost(String ip) {
        for (SubDevice subDevice : subDevices) {
            LightDevice device = ((WifiSubDevice)subDevice).device;
            if (device != null && device.getHttpController() != null && device.getHttpController().getHost().equalsIgnoreCase(ip)) {
                return (WifiSubDevice)subDevice;
            } else if (device == null) {
                LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_HTTP, true);
            }
        }

        return null;
    }

    public void onDeviceScanStatusUpdate(int scanType, int status){
    }
    @Override
    public void onDeviceStatusUpdate(LightDevice newDevice, int action) {
        for (SubDevice subDevice : subDevices) {
            if (subDevice.getName().equalsIgnoreCase(newDevice.getDeviceName())) {
                ((WifiSubDevice)subDevice).device = newDevice;
                subDevice.offline = false;
            }
        }
    }

    /**
     * Groups are loaded first so that each device can join its group by groupid. Devices with
     * groupid 0 become free, and the JSON index becomes the map key. A missing array makes the
     * whole load return null.
     */
    static AbstractWorkSpace createFromJson(JSONObject json) {
        WifiWorkSpace workSpace = null;
        try {
            workSpace = new WifiWorkSpace();

            JSONArray groupSet = json.getJSONArray("groups");
            for (int i = 0; i < groupSet.length(); i++) {
                DeviceGroup group = DeviceGroup.createFromJson(groupSet.getJSONObject(i));
                if (group != null) {
                    workSpace.groups.add(group);
                }
            }

            JSONArray devicesSet = json.getJSONArray("subDevices");
            for (int j = 0; j < devicesSet.length(); j++) {
                WifiSubDevice device =  WifiSubDevice.createFromJson(devicesSet.getJSONObject(j));
                if (device == null) { continue; }
                workSpace.subDevices.add(device);

                if (device.groupid == 0) {
                    workSpace.freeDevices.add(device);
                } else if (device.groupid >= 1) {
                    for (DeviceGroup group : workSpace.groups) {
                        if (group.groupId == device.groupid) {
                            group.addDevice(device);
                            break;
                        }
                    }
                }
                workSpace.subDeviceHashMap.put(j, device);
            }
            // Registering here lets later scan results bind devices that were offline at load
            // time.
            LightManager.getInstance().registerLightDeviceManagerCallback(workSpace);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return workSpace;
    }
}
