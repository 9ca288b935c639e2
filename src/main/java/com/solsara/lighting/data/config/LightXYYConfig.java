/*
 * Holds the xyY mode: intensity plus chromaticity x and y. It is written as "xyY" JSON and as a
 * 7-byte BLE array, and its preview colour comes from ColorUtils.getXyToRgb. Values decoded from
 * BLE already include the 0.0004 added in LightModeConfig.
 */
package com.solsara.lighting.data.config;

import com.solsara.lighting.UI.utils.ColorUtils;
import com.solsara.lighting.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LightXYYConfig extends LightModeConfig {
    private float x;
    private float y;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public LightXYYConfig(final float intensity, final float x, final float y) {
        this.intensity = intensity;
        this.x = x;
        this.y = y;
    }

    /**
     * "Int", "x" and "y" are all required; a missing key throws JSONException and returns null.
     */
    public static LightXYYConfig newInstanceFromJson(JSONObject configJson) {
        try {
            float i = Float.parseFloat(configJson.get("Int").toString());
            float x = Float.parseFloat(configJson.get("x").toString());
            float y = Float.parseFloat(configJson.get("y").toString());
            return new LightXYYConfig(i, x, y);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getValueString() {
        // Three decimals, so x = 0.31271 prints "x 0.313".
        return String.format("x %.3f, y %.3f", x, y);
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "xyY");
            JSONObject cfg = new JSONObject();
            cfg.put("Int", intensity);
            cfg.put("x", x);
            cfg.put("y", y);
            json.put("cfg", cfg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public byte[] exportToBLeArray() {
        // Byte 0 is left zero. Intensity sits at bytes 1-2, x at 3-4 and y at 5-6, the offsets the
        // BLE decoder reads back.
        byte[] bleArray = new byte[7];
        int keyindex = 1;
        byte[] data;
        data = DataUtils.FLOAT_TO_DATA16(intensity);
        System.arraycopy(data, 0, bleArray, keyindex, 2);
        keyindex += 2;
        data = DataUtils.FLOAT_TO_DATA16(x);
        System.arraycopy(data, 0, bleArray, keyindex, 2);
        keyindex += 2;
        data = DataUtils.FLOAT_TO_DATA16(y);
        System.arraycopy(data, 0, bleArray, keyindex, 2);
        return bleArray;
    }

    @Override
    public int getColorInt() {
        // Only x and y feed the colour; intensity does not change it.
        return ColorUtils.getXyToRgb(x, y);
    }

    @Override
    public String getTypeString() {
        return "xyY";
    }
}
