/*
 * Holds an HSI lighting mode: intensity, hue h in degrees and saturation s as a 0-1 fraction. It
 * moves these through JSON under mode "HSI" and into a 7-byte device payload. It also makes a
 * preview colour and a display string from them.
 */
package com.solsara.lighting.data.config;

import android.graphics.Color;

import com.solsara.lighting.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LightHSIConfig extends LightModeConfig {

    private float h;
    private float s;

    public float getH() {
        return h;
    }

    public float getS() {
        return s;
    }

    public void setH(float h) {
        this.h = h;
    }

    public void setS(float s) {
        this.s = s;
    }

    public LightHSIConfig(float mInt, float h, float s) {
        this.intensity = mInt;
        this.h = h;
        this.s = s;
    }

    public static LightHSIConfig newInstanceFromJson(JSONObject jsonObject) {
        try {
            float intensityData = Float.parseFloat(jsonObject.get("Int").toString());
            float hData = Float.parseFloat(jsonObject.get("h").toString());
            float sData = Float.parseFloat(jsonObject.get("s").toString());
            return new LightHSIConfig(intensityData, hData, sData);
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }

    }

    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", "HSI");
            JSONObject configObject = new JSONObject();
            configObject.put("Int", this.intensity);
            configObject.put("h", this.h);
            configObject.put("s", this.s);
            jsonObject.put("cfg", configObject);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject;
    }

    public byte[] exportToBLeArray() {
        byte[] array = new byte[7];
        array[0] = 0;
        System.arraycopy(DataUtils.FLOAT_TO_DATA16(this.intensity), 0, array, 1, 2);
        // Hue is scaled to a fraction of a full turn, so 180 degrees is sent as 0.5.
        System.arraycopy(DataUtils.FLOAT_TO_DATA16(this.h / 360), 0, array, 3, 2);
        System.arraycopy(DataUtils.FLOAT_TO_DATA16(this.s), 0, array, 5, 2);
        return array;
    }

    public int getColorInt() {
        // The preview uses a fixed value of 0.8, so intensity does not change the colour shown.
        return Color.HSVToColor(new float[]{this.h, this.s, 0.8f});
    }


    public String getValueString() {
        // For example, h 120 and s 0.5 give "H 120.0°, S 50.00%".
        return String.format("H %.1f°, S %.02f%%", this.h, this.s * 100);
    }

    @Override
    public String getTypeString() {
        return "HSI";
    }

}
