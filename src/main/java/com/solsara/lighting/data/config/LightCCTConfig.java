/*
 * Holds a colour-temperature lighting mode: an intensity, a temperature (cct) shown in kelvin, a
 * G/M shift (mg) and a k_min/k_max pair. newInstanceFromJson builds it from a cfg object, and
 * getJson writes it back under mode "CCT" with only Int, cct and mg. exportToBLeArray packs the
 * values into bytes whose length depends on the device LightManager reports as connected.
 * getColorInt derives the preview colour from cct alone.
 */
package com.solsara.lighting.data.config;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.UI.utils.ColorUtils;
import com.solsara.lighting.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LightCCTConfig extends LightModeConfig {

    private int cct;
    private float mg;

    public int getCct() {
        return cct;
    }

    public float getMg() {
        return mg;
    }

    private int k_min;
    private int k_max;

    public int getK_min() {
        return k_min;
    }

    public int getK_max() {
        return k_max;
    }

    public void setCct(int cct) {
        this.cct = cct;
    }

    public void setMg(float mg) {
        this.mg = mg;
    }

    public void setKmin(int kmin) {
        this.k_min = kmin;
    }

    public void setKmax(int kmax) {
        this.k_max = kmax;
    }

    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", "CCT");
            JSONObject configObject = new JSONObject();
            configObject.put("Int", this.intensity);
            configObject.put("cct", this.cct);
            configObject.put("mg", this.mg);
            jsonObject.put("cfg", configObject);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Takes k_max before k_min, the reverse of the field order, so callers must pass the upper
     * bound fourth.
     */
    public LightCCTConfig(float mInt, int cct, float mg, int k_max, int k_min) {
        this.intensity = mInt;
        this.cct = cct;
        this.mg = mg;
        this.k_max = k_max;
        this.k_min = k_min;
    }

    public static LightCCTConfig newInstanceFromJson(JSONObject jsonObject) {
        try {
            float intensityData = Float.parseFloat(jsonObject.get("Int").toString());
            int cctData = Integer.parseInt(jsonObject.get("cct").toString());
            float mgData = Float.parseFloat(jsonObject.get("mg").toString());
            // Only k_min is checked, so an object with k_min but no k_max makes get throw
            // JSONException, which returns null. Without k_min both bounds become 0.
            if (jsonObject.has("k_min")) {
                int k_minData = Integer.parseInt(jsonObject.get("k_min").toString());
                int k_maxData = Integer.parseInt(jsonObject.get("k_max").toString());
                return new LightCCTConfig(intensityData, cctData, mgData, k_maxData, k_minData);
            } else {
                return new LightCCTConfig(intensityData, cctData, mgData, 0, 0);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }

    }

    @Override
    public String getValueString() {
        // For example, cct 5600 and mg 0.1 give "5600K,G/M 0.10".
        return String.format("%dK,G/M %.2f", this.cct, this.mg);
    }

    @Override
    public byte[] exportToBLeArray() {
        LightDevice device = LightManager.getInstance().getConnectedDevice();
        // With no connected device there is nothing to size the payload for, so the result is null
        // rather than an array.
        if (device == null) return null;
        boolean supportHue = device.supportTintAndHueFeature();
        // Layout: byte 0 is zero, bytes 1-2 hold intensity, bytes 3-4 hold cct, and bytes 5-6 hold
        // mg only when the device supports tint and hue.
        byte[] array = new byte[supportHue ? 7 : 5];
        array[0] = 0;
        System.arraycopy(DataUtils.FLOAT_TO_DATA16(this.intensity), 0, array, 1, 2);
        System.arraycopy(DataUtils.SHORT_TO_DATA16((short) this.cct), 0, array, 3, 2);
        if (supportHue) {
            // map G/M from [-1, 1] to [0, 1]
            float mg = (float) (this.mg + 1.0) / 2;
            System.arraycopy(DataUtils.FLOAT_TO_DATA16(mg), 0, array, 5, 2);
        }
        return array;
    }

    @Override
    public int getColorInt() {
        return ColorUtils.kelvinToRgbColorInt(this.cct);
    }

    @Override
    public String getTypeString() {
        return "CCT";
    }

}
