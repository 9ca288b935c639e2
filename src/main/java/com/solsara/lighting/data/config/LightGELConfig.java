/*
 * Holds a gel lighting mode: an intensity, a gel id, a brand, a cct selector and a clear flag.
 * newInstanceFromJson and getJson move these through a cfg object under mode "Gel".
 * exportToBLeArray packs them into an 8-byte device payload. The preview colour is looked up by
 * GelGridDataProvider from this whole config.
 */
package com.solsara.lighting.data.config;

import com.solsara.lighting.UI.dataprovider.GelGridDataProvider;
import com.solsara.lighting.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LightGELConfig extends LightModeConfig {

    private int cct;
    private boolean clear;
    private int gel;
    private int brand;


    public int getCct() {
        return cct;
    }

    public boolean getClear() {
        return clear;
    }

    public int getGel() {
        return gel;
    }

    public int getBrand() {
        return brand;
    }

    public void setCct(int cct) {
        this.cct = cct;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public void setGel(int gel) {
        this.gel = gel;
    }

    public void setBrand(int brand) {
        this.brand = brand;
    }

    public LightGELConfig(float mInt, int cct, int gel, boolean clear, int brand) {
        this.intensity = mInt;
        this.cct = cct;
        this.gel = gel;
        this.clear = clear;
        this.brand = brand;
    }
    /**
     * Sets gel to -1 as a no-selection marker. Intensity, cct and clear stay at their zero
     * defaults.
     */
    public LightGELConfig(int brand) {
        this.brand = brand;
        this.gel = -1;
    }
    public static LightGELConfig newInstanceFromJson(JSONObject jsonObject) {
        try {
            float intensityData = Float.parseFloat(jsonObject.get("Int").toString());
            int cctData = Integer.parseInt(jsonObject.get("cct").toString());
            boolean clearData = Boolean.parseBoolean(jsonObject.get("clear").toString());
            int gelData = Integer.parseInt(jsonObject.get("gel").toString());
            // brand is optional and falls back to 0. Missing Int, cct, clear or gel throws
            // JSONException and returns null.
            int brand = 0;
            if (jsonObject.has("brand")) {
                brand = jsonObject.getInt("brand");
            }

            return new LightGELConfig(intensityData, cctData, gelData, clearData, brand);

        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }

    }

    @Override
    public String getValueString() {
        // cct is a selector rather than a temperature: 0 shows 3200K and any other value shows
        // 5600K. Likewise brand 0 shows R and any other shows L.
        String cctString = this.cct == 0 ? "3200K" : "5600K";
        String clearString = this.clear ? "No Gel" : "Gel";
        String brandString = this.getBrand() == 0 ? "R" : "L";
        // For example, brand 1, gel 12, cct 0 and clear true give "L ID 12, 3200K, No Gel " with a
        // trailing space.
        return String.format("%s ID %d, %s, %s ", brandString, this.getGel(), cctString, clearString);
    }

    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", "Gel");
            JSONObject configObject = new JSONObject();
            configObject.put("Int", this.intensity);
            configObject.put("cct", this.cct);
            configObject.put("clear", this.clear);
            configObject.put("gel", this.gel);
            configObject.put("brand", this.brand);
            jsonObject.put("cfg", configObject);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject;

    }
    public byte[] exportToBLeArray() {
        byte[] array = new byte[8];
        array[0] = 0;
        System.arraycopy(DataUtils.FLOAT_TO_DATA16(this.intensity), 0, array, 1, 2);

        // Layout: bytes 1-2 hold intensity, bytes 3-4 the gel id, byte 5 the cct selector, byte 6
        // the clear flag as 1 or 0, and byte 7 the brand. A gel of -1 is sent as the 16-bit form
        // of -1.
        System.arraycopy(DataUtils.SHORT_TO_DATA16((short) this.gel), 0, array, 3, 2);
        array[5] = (byte) this.cct;
        array[6] = this.clear ? (byte) 1 : (byte) 0;
        array[7] = (byte) this.brand;

        return array;
    }
    public int getColorInt() {
        GelGridDataProvider provider = GelGridDataProvider.getInstance();
        return provider.getColorInt(this);
    }

    @Override
    public String getTypeString() {
        return "Gel";
    }

}
