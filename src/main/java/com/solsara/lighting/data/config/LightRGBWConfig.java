/*
 * Holds the RGBW mode: red, green, blue, white and yellow as fractions, where 1 shows as 100%,
 * plus a calibration flag. Instances come from newInstanceFromJson or from LightModeConfig's BLE
 * decoder, both through the constructor. They are written back out as "RGBW" JSON, as a 13-byte
 * BLE array and as a preview colour int.
 */
package com.solsara.lighting.data.config;

import com.solsara.lighting.UI.utils.ColorUtils;
import com.solsara.lighting.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LightRGBWConfig extends LightModeConfig {
    float colorTemp;
    float y = 0;
    float w;
    float r;
    float g;
    float b;
    float alpha;
    private boolean cali;
    /**
     * Extra values set only through setVal; they are not part of the JSON or the BLE array.
     */
    private float[] val;
    private int num;


    public LightRGBWConfig(final float intensity, final float r, final float g, final float b, final float w, final float y, final boolean cali) {
        this.intensity = intensity;
        this.r = r;
        this.g = g;
        this.b = b;
        this.w = w;
        this.y = y;
        this.cali = cali;
    }

    public boolean getCali() {
        return cali;
    }

    public float[] getVal() {
        return val;
    }

    public float getR() {
        return r;
    }

    public float getG() {
        return g;
    }

    public float getB() {
        return b;
    }

    public float getW() {
        return w;
    }

    public float getY() {
        return y;
    }

    /**
     * Null or empty input is ignored. The first call sizes the array to vals.length, and later
     * calls copy into that same array, so a later vals must be no longer than the first. A shorter
     * one overwrites only the leading entries.
     */
    public void setVal(float[] vals) {
        if (vals == null || vals.length == 0) {
            return;
        }
        if (this.val == null) {
            this.val = new float[vals.length];
        }
        System.arraycopy(vals, 0, this.val, 0, vals.length);
    }

    /**
     * "Int", "r", "g", "b" and "w" are required; a missing key throws JSONException and returns
     * null. "cali" and "y" are optional and default to false and 0. Values go through toString, so
     * both numbers and numeric strings parse.
     */
    public static LightRGBWConfig newInstanceFromJson(JSONObject configJson) {
        try {
            float i = Float.parseFloat(configJson.get("Int").toString());
            boolean cali = false;
            if (configJson.has("cali")) {
                cali = Boolean.parseBoolean(configJson.get("cali").toString());
            }
            float r = Float.parseFloat(configJson.get("r").toString());
            float g = Float.parseFloat(configJson.get("g").toString());
            float b = Float.parseFloat(configJson.get("b").toString());
            float w = Float.parseFloat(configJson.get("w").toString());
            float y = 0;
            if (configJson.has("y")) {
                y = Float.parseFloat(configJson.get("y").toString());
            }
            return new LightRGBWConfig(i, r, g, b, w, y, cali);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getValueString() {
        // Each channel is multiplied by 100 and printed with one decimal, so r = 0.5 prints
        // "50.0%".
        return String.format("%.1f%%,%.1f%%,%.1f%%,%.1f%%,%.1f%%", r * 100, g * 100, b * 100, w * 100, y * 100);
    }

    @Override
    public JSONObject getJson() {
        // The cfg keys match the ones newInstanceFromJson reads, so this output round-trips
        // through clone.
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "RGBW");
            JSONObject cfg = new JSONObject();
            cfg.put("Int", intensity);
            cfg.put("r", r);
            cfg.put("g", g);
            cfg.put("b", b);
            cfg.put("w", w);
            cfg.put("y", y);
            cfg.put("cali", cali);
            json.put("cfg", cfg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    @Override
    public byte[] exportToBLeArray() {
        // Byte 0 is left zero. Bytes 1-2 hold intensity, then r, g, b, w and y take two bytes each
        // at offsets 3, 5, 7, 9 and 11.
        byte[] bleArray = new byte[13];
        int keyindex = 1;
        byte[] data;
        data = DataUtils.FLOAT_TO_DATA16(intensity);
        System.arraycopy(data, 0, bleArray, keyindex, 2);
        data = DataUtils.FLOAT_TO_DATA16(r);
        keyindex += 2;
        System.arraycopy(data, 0, bleArray, keyindex, 2);
        data = DataUtils.FLOAT_TO_DATA16(g);
        keyindex += 2;
        System.arraycopy(data, 0, bleArray, keyindex, 2);

        data = DataUtils.FLOAT_TO_DATA16(b);
        keyindex += 2;
        System.arraycopy(data, 0, bleArray, keyindex, 2);

        data = DataUtils.FLOAT_TO_DATA16(w);
        keyindex += 2;
        System.arraycopy(data, 0, bleArray, keyindex, 2);

        data = DataUtils.FLOAT_TO_DATA16(y);
        keyindex += 2;
        System.arraycopy(data, 0, bleArray, keyindex, 2);
        return bleArray;
    }

    @Override
    public int getColorInt() {
        // White adds a third of its 0-255 value to all three channels, while yellow adds a third
        // to red and green only. Example: r = 1, w = 0.3 gives whiteOffset (int)(76.5 / 3) = 25,
        // so red becomes 280 before wrapColorInt.
        int[] rgbArray = new int[]{(int) (r * 255), (int) (g * 255), (int) (b * 255)};
        int whiteOffset = (int) (w * 255 / 3);
        int yellowOffset = (int) (y * 255 / 3);
        rgbArray[0] += (whiteOffset + yellowOffset);
        rgbArray[1] += (whiteOffset + yellowOffset);
        rgbArray[2] += whiteOffset;
        return ColorUtils.wrapColorInt(rgbArray);
    }

    @Override
    public String getTypeString() {
        return "RGBW";
    }

}
