/*
 * Holds the state shared by every workspace kind: a name, location, creation date, main device
 * name, the sub-device and group lists, and one slot each for a connection listener and a
 * group-change listener. Subclasses supply device lookup, grouping, control mode and command
 * sending through the abstract methods, while this base handles naming and JSON. getJson writes
 * the common fields plus each sub-device and group. createFromJson reads a "type" key to pick the
 * Bluetooth or Wi-Fi subclass factory, then overwrites the four common string fields from the same
 * JSON.
 */
package com.solsara.lighting.data.workspace;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractWorkSpace {

    /**
     * Fields are package-private so subclasses and the static createFromJson in this package
     * assign them directly; name has no default and stays null when the no-argument constructor is
     * used.
     */
    String name;
    String location = "";
    String creationTime = "";
    String mainDeviceName = "";

    ArrayList<DeviceGroup> groups = new ArrayList<DeviceGroup>();
    ArrayList<SubDevice> subDevices = new ArrayList<SubDevice>();

    WorkspaceConnectionListener listener;

    AbstractWorkSpace() {

    }

    AbstractWorkSpace(String name, String location) {
        this.name = name;
        this.location = location;
        // Records only the day, as four-digit year, month and day joined by hyphens, in the
        // default time zone; only createFromJson changes it afterwards.
        this.creationTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
    }

    /**
     * Base default is a no-op.
     */
    public void setActive(boolean active) {

    }

    public abstract void requestWorkspaceUpdate(boolean byNetWork);

    public abstract void addDeviceDataListener(LightDevice.DeviceDataCallback listener);

    public abstract void removeDeviceDataListener(LightDevice.DeviceDataCallback listener);

    /**
     * Only one connection listener is held; registering another replaces the previous one, and
     * removeConnectionListener sets the slot back to null.
     */
    public void registerConnectionListener(WorkspaceConnectionListener listener) {
        this.listener = listener;
    }

    public void removeConnectionListener() {
        this.listener = null;
    }

    public String getCreationTime(){
        return creationTime;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public void rename(String name) {
        this.name = name;
    }

    public abstract int getSubDeviceNumber();

    public abstract int getFreeSubDeviceNumber();

    public abstract int getDevicePosById(int id);

    public abstract SubDevice getSubDevice(int pos);

    public abstract SubDevice getSubDeviceById(int id);

    public abstract SubDevice getFreeSubDevice(int pos);

    public  String getMainDeviceName() {
        return mainDeviceName;
    }

    /**
     * In this base class it returns the same raw mainDeviceName as getMainDeviceName.
     */
    public  String getMainDeviceDisplayName() {
        return mainDeviceName;
    }

    public abstract int getGroupNumber();

    public abstract DeviceGroup getGroup(int pos);

    public abstract DeviceGroup getDeviceGroupByPosition(int pos);

    public abstract DeviceGroup getDeviceGroupById(int id);

    public abstract int addNewGroup(String name, ArrayList<Integer> deviceIds);

    public abstract void updateGroupDevice(int position, ArrayList<Integer> deviceIds);

    public abstract void renameGroup(int position, String newName);

    public abstract DeviceGroup getActiveGroupDevice();

    public abstract String getActiveControlName();

    public abstract void updateActiveGroupDevice(ArrayList<Integer> deviceIds);

    public abstract void clearDeviceFromGroup(int devicePosition);

    public abstract void removeGroup(int position);

    public abstract boolean isControlGroupMode();

    public abstract void setControlMode(int groupPosition, int devicePosition);

    public abstract void sendCommand(SubDevice device, LightBaseData baseData);

    /**
     * Base default always reports true.
     */
    public boolean isConnected() {
        return true;
    }

    public abstract void stopAllIdentify();


    public interface WorkspaceConnectionListener {
        void onConnectionChanged(boolean isConnect);
        void onDetailChanged();

    }

    GroupDeviceChangeListener groupDeviceChangeListener;
    public void setGroupDeviceChangeListener(GroupDeviceChangeListener listener) {
        groupDeviceChangeListener = listener;
    }
    public interface GroupDeviceChangeListener {
        void onGroupDeviceChange(LightMode lightMode);
    }

    /**
     * Each group entry written here holds only member ids, not full device objects. If any put
     * fails, null is returned rather than a partly filled object.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("location", location);
            json.put("creationTime", creationTime);
            json.put("mainDeviceName", mainDeviceName);
            JSONArray array = new JSONArray();
            for(int i=0; i< subDevices.size();++i) {
                array.put(subDevices.get(i).getJson());
            }
            json.put("subDevices", array);
            JSONArray groupArray = new JSONArray();
            for(int i=0; i < groups.size(); ++i) {
                groupArray.put(groups.get(i).getJson());
            }
            json.put("groups", groupArray);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    static AbstractWorkSpace createFromJson(JSONObject json) {
        try {

            // type stays 0 when the key is absent; any value other than TYPE_BLUETOOTH selects the
            // Wi-Fi factory.
            int type = 0;
            AbstractWorkSpace workSpace = null;
            if (json.has("type")) {
                type = json.getInt("type");
            }
            if (type == WorkspaceManager.TYPE_BLUETOOTH) {
                workSpace = BtWorkspace.createFromJson(json);
            } else {
                workSpace = WifiWorkSpace.createFromJson(json);
            }
            // These four keys are required: if one is missing, getString throws JSONException and
            // null is returned even though a subclass instance was already built. The values
            // overwrite whatever the subclass factory set.
            String name = json.getString("name");
            String location = json.getString("location");
            String mainDeviceName = json.getString("mainDeviceName");
            String creationTime = json.getString("creationTime");
            workSpace.name = name;
            workSpace.location = location;
            workSpace.mainDeviceName = mainDeviceName;
            workSpace.creationTime = creationTime;

            return workSpace;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
