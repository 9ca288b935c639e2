/*
 * Holds the source-matching mode: intensity plus a category index and a source index. The display
 * text is the name that the SourceMatchingDataProvider singleton gives for that pair. The object
 * is written as "Source Matching" JSON and as a 5-byte BLE array. It has no preview colour.
 */
package com.solsara.lighting.data.config;

import android.graphics.Color;

import com.solsara.lighting.UI.dataprovider.SourceMatchingDataProvider;
import com.solsara.lighting.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LightSourceMatchingConfig extends LightModeConfig {
    private int category;
    private int src;


    public int getCategory() {
        return category;
    }

    public int getSrc() {
        return src;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setSrc(int src) {
        this.src = src;
    }

    public LightSourceMatchingConfig(final float intensity, final int category, final int src) {
        this.intensity = intensity;
        this.category = category;
        this.src = src;
    }

    public static LightSourceMatchingConfig newInstanceFromJson(JSONObject configJson) {
        try {
            float i = Float.parseFloat(configJson.get("Int").toString());
            // Both "category" and "src" are required; a missing key throws JSONException and
            // returns null.
            int category = Integer.parseInt(configJson.get("category").toString());
            int source = Integer.parseInt(configJson.get("src").toString());
            return new LightSourceMatchingConfig(i, category, source);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getValueString() {
        // The name for the pair is looked up in the provider; this class keeps only the two
        // indices.
        SourceMatchingDataProvider smProvider = SourceMatchingDataProvider.getInstance();
        return smProvider.getName(getCategory(), getSrc());
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "Source Matching");
            JSONObject cfg = new JSONObject();
            cfg.put("Int", intensity);
            cfg.put("category", category);
            cfg.put("src", src);
            json.put("cfg", cfg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public byte[] exportToBLeArray() {
        // Byte 0 is left zero, bytes 1-2 hold intensity, byte 3 the category and byte 4 the
        // source, the offsets the BLE decoder reads. The byte casts keep only the low 8 bits, so a
        // category of 300 is sent as 44.
        byte[] bleArray = new byte[5];
        int keyindex = 1;
        byte[] data;

        data = DataUtils.FLOAT_TO_DATA16(intensity);
        System.arraycopy(data, 0, bleArray, keyindex, 2);
        keyindex += 2;
        bleArray[keyindex] = (byte) (category);
        keyindex++;
        bleArray[keyindex] = (byte) (src);
        return bleArray;
    }

    @Override
    public int getColorInt() {
        // Color.TRANSPARENT, because this mode has no single colour to preview.
        return Color.TRANSPARENT;
    }

    @Override
    public String getTypeString() {
        return "Source Matching";
    }
}
