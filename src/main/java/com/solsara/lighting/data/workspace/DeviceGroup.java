/*
 * Keeps a named, numbered group of SubDevice objects and turns it into two outside forms: a byte
 * array of member ids and a JSON object with the name, group id and id list. Members are added by
 * reference and removed by matching id; clear also resets each member's groupid to 0 before
 * emptying the list.
 */
package com.solsara.lighting.data.workspace;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGroup {

    public int groupId;
    String name;

    ArrayList<SubDevice> devices = new ArrayList<SubDevice>();

    /**
     * Without a given name, the id's decimal text becomes the name, e.g. id 3 gives "3".
     */
    public DeviceGroup(int id) {
        this.groupId = id;
        this.name = String.valueOf(id);
    }

    public DeviceGroup(String name, int id) {
        this.name = name;
        this.groupId = id;
    }

    /**
     * Counts members whose offline flag is false, since getStatus returns that flag; an empty
     * group gives 0.
     */
    public int getOnlineDeviceNum() {
        int count = 0;
        for(int i=0; i< devices.size(); i++) {
            SubDevice device = devices.get(i);
            if(device.getStatus() == false) count++;
        }
        return count;
    }

    public void rename(String name) {
        this.name = name;
    }

    /**
     * Resets each member's groupid to 0 before dropping the members, so the devices no longer
     * carry this group's id.
     */
    public void clear() {
        for(SubDevice device : devices) {
            device.groupid=0;
        }
        devices.clear();
    }

    public void removeDevice(SubDevice device) {
        if(device == null) {
            return;
        }
        // The break right after remove is required, because continuing a for-each over a list that
        // was just changed throws ConcurrentModificationException. Only the first member with a
        // matching id is removed.
        for(SubDevice d : devices) {
            if(d.id == device.id) {
                devices.remove(d);
                break;
            }
        }
    }

    public SubDevice getDevice(int pos) {
        SubDevice device = null;
        // A position at or past the end returns null instead of throwing.
        if(pos < devices.size()) {
            device = devices.get(pos);
        }
        return device;
    }

    public int getSubDevicesNum() {
        return devices.size();
    }

    public void updateDevices(ArrayList<Integer> deviceIDs) {

    }

    public void addDevice(SubDevice device) {
        if(device == null) {
            return;
        }

        // contains relies on equals, which SubDevice does not override, so duplicates are caught
        // by object identity; a separate object with the same id is still added.
        if(!devices.contains(device)) {
            devices.add(device);
        }
    }

    /**
     * 返回组中设备列表
     * */

    public byte[] getDeviceList() {
        // An empty group returns null, not an empty array.
        if(devices.size() == 0) {
            return null;
        }
        byte[] deviceList = new byte[devices.size()];
        int i =0;
        for(SubDevice subDevice : devices) {
            // Each id is narrowed to its low 8 bits, e.g. id 300 becomes 44 and id 200 becomes
            // -56.
            deviceList[i] = (byte)subDevice.id;
            i++;
        }
        return deviceList;
    }


    public String getName() {
        return name;
    }


    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("groupId", groupId);
            JSONArray array = new JSONArray();
            // Only member ids are stored, in list order; if a put fails, the partly filled object
            // is still returned rather than null.
            for(int i=0; i< devices.size();++i) {
                array.put(i, devices.get(i).id);
            }
            json.put("devices", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static DeviceGroup createFromJson(JSONObject json) {
        try {
            // The name, groupId and devices keys are all required; a missing one makes this method
            // return null.
            String name = json.getString("name");
            int id = json.getInt("groupId");
            JSONArray array = json.getJSONArray("devices");
            DeviceGroup deviceGroup = new DeviceGroup(name, id);
            for(int i=0; i< array.length();++i) {
                array.getInt(i);
            }
            return deviceGroup;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
