/*
 * Holds the last known state of one light: id, signal strength, identify and blackout flags, mode
 * index, intensity, group id and offline flag, plus a LightMode detail object kept next to the
 * mode index. The full constructor and update keep the flags and LightMode in step, setMode goes
 * the other way from a LightMode to the index, and renewInfo copies status from another instance.
 * Display names live in LightManager keyed by the raw name, and getJson with createFromJson
 * persist a subset of the fields.
 */
package com.solsara.lighting.data.workspace;

import android.util.Log;

import com.solsara.lighting.LightManager;
import com.solsara.lighting.data.LightMode;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SubDevice {

    String name;
    int id;
    int type; //device type
    int rssi; //信号
    boolean wifi; //是否WiFi
    boolean identify;
    boolean blackout;
    int mode;
    float intensity;
    int groupid;
    /**
     * True means offline; getStatus returns this flag as is.
     */
    boolean offline;
    /**
     * Set only by the full constructor; the two-argument constructor leaves it false and
     * modeDetail null.
     */
    boolean supportHue;

    LightMode modeDetail;

    public SubDevice(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public SubDevice(String name, int id, int rssi, boolean identify, boolean blackout, int mode, float intensity, int groupid, boolean offline) {
        this.name = name;
        this.id = id;
        this.rssi = rssi;
        this.identify = identify;
        this.blackout = blackout;
        this.mode = mode;
        this.intensity = intensity;
        this.groupid = groupid;
        this.offline = offline;
        // Hue is marked unsupported when the name contains "T30" anywhere or equals "C6" or "C6L"
        // ignoring case, e.g. "X-T30" and "c6l" give false while "C6X" gives true.
        supportHue = !(name.contains("T30") || name.equalsIgnoreCase("C6") || name.equalsIgnoreCase("C6L"));
        modeDetail = new LightMode();
        modeDetail.setMode(mode);
        // The detail object starts with control 0 and the same mode, identify and blackout as the
        // plain fields, then correctModesandKmax adjusts it by hue support.
        modeDetail.setCtrl(0);
        modeDetail.setIden(identify);
        modeDetail.setBo(blackout);
        modeDetail.correctModesandKmax(supportHue);

        Log.d("BtWorkspace", String.format("SubDevice %s id %d mode : %d ", name, id, mode));
    }

    public void update(int rssi, boolean identify, boolean blackout, int mode, float intensity, int groupid, boolean offline) {
        this.rssi = rssi;
        this.identify = identify;
        this.blackout = blackout;
        this.mode = mode;
        this.intensity = intensity;
        this.groupid = groupid;
        this.offline = offline;
        // A device made by the two-argument constructor has no detail yet, so it is created on
        // first update. Unlike the constructor, correctModesandKmax is not called here, and name,
        // id and supportHue stay unchanged.
        if (this.modeDetail == null) {
            this.modeDetail = new LightMode();
        }
        this.modeDetail.setMode(mode);
        this.modeDetail.setCtrl(0);
        this.modeDetail.setIden(identify);
        this.modeDetail.setBo(blackout);

        Log.d("BtWorkspace", "Update SubDevice "+this.name + " id "+this.id+ " mode : "
                + mode + " identify: "+identify+ " blackout: "+blackout);
    }

    /**
     * Copies status fields only; name, id, type, wifi, supportHue and modeDetail keep this
     * instance's values.
     */
    public void renewInfo(SubDevice oldDevice) {
        this.rssi = oldDevice.rssi;
        this.identify = oldDevice.identify;
        this.blackout = oldDevice.blackout;
        this.mode = oldDevice.mode;
        this.intensity = oldDevice.intensity;
        this.groupid = oldDevice.groupid;
        this.offline = oldDevice.offline;
    }

    /**
     * Only the last 7 characters of each name are compared, e.g. "AB-1234567" matches "X1234567".
     * A name shorter than 7 characters is compared whole.
     */
    public boolean isNameEquals(String inputName) {
        inputName = inputName.substring(Math.max(0, inputName.length() - 7));
        String selfName = this.getName().substring(Math.max(0, this.getName().length() - 7));
        if (selfName.contentEquals(inputName)) {
            return true;
        }
        return false;
    }

    public boolean getStatus() {
        return offline;
    }
    public boolean getWifi() {
        return wifi;
    }

    public String getName() {
        return name;
    }

    /**
     * The user-chosen name is looked up by the raw name, and rename stores the new one under that
     * key too, so the name field, which isNameEquals and getJson use, never changes.
     */
    public String getDisplayName() {
        return LightManager.getInstance().getDeviceUserName(name);
    }

    public boolean getBlackOut() {
        return blackout;
    }

    public int getMode() {
        return mode;
    }

    public boolean getIdentify() {
        return identify;
    }

    public void setIdentify(boolean iden) {
        identify = iden;
    }

    public void setBlackOut(boolean bo) {
        blackout = bo;
    }

    public int getGroupid() {
        return groupid;
    }

    /**
     * intensity, type, wifi and supportHue are not written; createFromJson restores intensity as
     * 1.0 and recomputes supportHue from the name through the full constructor.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("id", id);
            json.put("rssi", rssi);
            json.put("groupid", groupid);
            json.put("offline", offline);
            json.put("blackout", blackout);
            json.put("mode", mode);
            json.put("identify", identify);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static SubDevice createFromJson(JSONObject object) {
        try {
            String name = object.getString("name");
            int id = object.getInt("id");
            int rssi = object.getInt("rssi");
            int groupid = object.getInt("groupid");
            boolean offline = object.getBoolean("offline");
            boolean blackout = object.getBoolean("blackout");
            int mode = object.getInt("mode");
            boolean identify = object.getBoolean("identify");
            // Any missing key throws JSONException earlier, and null is returned.
            return new SubDevice(name, id, rssi, identify, blackout, mode, 1.0f, groupid, offline);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void rename(String newName) {
        LightManager.getInstance().setDeviceUserName(name, newName);
    }

    public int getId() {
        return id;
    }

    public void setMode(LightMode lightMode) {
        // The caller's LightMode object is kept, not copied, so later update calls change that
        // same object.
        this.modeDetail = lightMode;
        // The stored mode becomes the index of the LightMode's mode within MODE_STRINGS, e.g. a
        // match with MODE_STRINGS[2] gives 2, or -1 when it is not in the list.
        this.mode = Arrays.asList(LightMode.MODE_STRINGS).indexOf(lightMode.getMode());
        this.identify = lightMode.getIden();
        this.blackout = lightMode.getBo();
    }

    public LightMode getCurrentModeDetail() {
        return this.modeDetail;
    }

}
