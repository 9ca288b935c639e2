/*
 * Holds an effect lighting mode: an effect id, an intensity, optional LightEffectOptConfig
 * options, and a list of effects the device offers. The list is either built from
 * EffectDataProvider names, trimmed when tint and hue are unsupported, or read from JSON. Its
 * length is also how support for tint and hue is inferred later. The options object shares the id
 * and intensity and receives that support flag. getJson and newInstanceFromJson round-trip the id,
 * intensity, options and list. exportToBLeArray sends the id, intensity and option status.
 */
package com.solsara.lighting.data.config;

import android.util.Log;

import com.solsara.lighting.UI.dataprovider.EffectDataProvider;
import com.solsara.lighting.utils.DataUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightEffectConfig extends LightModeConfig {

    int effectId;
    EffectPair[] effectList;
    /**
     * When set, its effectId and intensity are the ones this config adopts, through setOpt.
     */
    LightEffectOptConfig currentOpt;
    /**
     * The list sizes for the two feature levels. The no-hue size is also the threshold that
     * supportTintAndHueFeature compares against.
     */
    public static final int Effect_List_Size_Not_Support_Hue = 14;
    public static final int  Effect_List_Size_Support_Hue = 26;

    /**
     * An intensity of -1 marks it as unset, and getJson then omits Int.
     */
    float NOT_SET = -1f;
    public LightEffectConfig(float mInt, int effect) {
        super();
        this.intensity = mInt;
        this.effectId = effect;
    }

    public LightEffectConfig(float mInt, int effect,byte[] array  ) {
        super();
        this.intensity = mInt;
        this.effectId = effect;
    }


    public LightEffectConfig(int effect) {
        super();
        this.intensity =   NOT_SET;
        this.effectId = effect;
    }

    public LightEffectConfig(LightEffectOptConfig opt) {
        super();
        this.intensity =   opt.intensity;
        this.effectId = opt.effectId;
        // This runs while currentOpt is still null, so the options object is not handed the
        // support flag here.
        this.setEffectList(opt.supportTintAndHue);
        this.currentOpt = opt;
    }

    /**
     * A null opt clears the options but leaves effectId and intensity unchanged.
     */
    public void setOpt(LightEffectOptConfig opt) {
        if (opt != null) {
            this.effectId = opt.effectId;
            this.intensity =   opt.intensity;
        }
        currentOpt = opt;
    }

    public LightEffectOptConfig getOptions() {
        return this.currentOpt;
    }

    public EffectPair[] getEffectList() {
        return this.effectList;
    }
    public void setEffectList(boolean supportTintAndHue) {
        int size = supportTintAndHue?Effect_List_Size_Support_Hue:Effect_List_Size_Not_Support_Hue;
        this.effectList = new EffectPair[size];

        int position =0;
        // The id is stored in each pair because filtering shifts positions. Without hue support,
        // position 1 holds id 2.
        for(int i=0;i< EffectDataProvider.Effect_ID_Strings.length;i++){
            if(!supportTintAndHue){
                // effects that need tint and hue support
                if(i==1
                        ||i==3
                        ||i==4
                        ||i==11
                        ||i>17)
                    continue;
            }
            this.effectList[position] = new EffectPair();
            this.effectList[position].id = i;
            this.effectList[position].value = EffectDataProvider.Effect_ID_Strings[i];
            position = position+1;

        }

        // Keeps the options object's flag in step with the list just built.
        if (this.currentOpt != null) {
            this.currentOpt.setSupportTintAndHue(supportTintAndHue);
        }
    }

    public int getEffectId() {
        return this.effectId;
    }

    public boolean supportTintAndHueFeature() {
        if (this.effectList == null) return false;

        // The flag is inferred from list size, so a list read from JSON with more than 14 entries
        // counts as supporting tint and hue.
        return this.effectList.length > Effect_List_Size_Not_Support_Hue;
    }

    public boolean isSupportedEffectID(int effectId) {

        for (int i = 0; i < effectList.length; i++) {
            if (effectList[i].id == effectId)
                return true;
        }

        return false;
    }

    public static LightEffectConfig newInstanceFromJson(JSONObject jsonObject) {
        try {
            // Int is optional and defaults to -1 (unset). effect is required, and a missing one
            // throws JSONException and yields null.
            float intensityData = jsonObject.has("Int") ? Float.parseFloat(jsonObject.get("Int").toString()) : -1f;
            int effectData = Integer.parseInt(jsonObject.get("effect").toString());
            LightEffectConfig config =  new LightEffectConfig(intensityData, effectData);


            Log.e("LightEffectConfig", "newInstanceFromJson");
            if (jsonObject.has("list")) {
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                int size = jsonArray.length();
                config.effectList = new EffectPair[size];
                for (int i = 0; i < size; i++) {
                    config.effectList[i] = new EffectPair();
                    // Each list entry is an object with k holding the id and v holding the label.
                    config.effectList[i].id = Integer.parseInt(((JSONObject) jsonArray.get(i)).get("k").toString());
                    config.effectList[i].value = ((JSONObject) jsonArray.get(i)).get("v").toString();
                }
            }

            if (jsonObject.has("opt")) {
                LightEffectOptConfig opt = (LightEffectOptConfig) LightEffectOptConfig.newInstance(jsonObject.getJSONObject("opt"));
                int effect_list_size = 0;
                if (jsonObject.has("list")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    effect_list_size = jsonArray.length();
                } else {
                    Log.e("LightEffectConfig", "newInstanceFromJson has no list");
                }
                if (opt != null) {
                    // With no list the size is 0, so the options are marked as not supporting tint
                    // and hue.
                    opt.setSupportTintAndHue(effect_list_size > Effect_List_Size_Not_Support_Hue);
                    // setOpt also overwrites the effect id and intensity read above with the
                    // option's values.
                    config.setOpt(opt);
                }
            }

            return config;
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
    }
    public String getValueString() {
        return EffectDataProvider.getInstance().getName(this.effectId);
    }


    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", "Effect");
            JSONObject configObject = new JSONObject();

            if (this.intensity >= 0)
                configObject.put("Int", this.intensity);

            configObject.put("effect", this.effectId);

            if (currentOpt != null) {
                configObject.put("opt", currentOpt.getJsonObject());
            }

            if (this.effectList != null) {
                JSONArray jsonArray = new JSONArray();
                // The first entry's label is overwritten in place, so the stored list keeps "None"
                // after serialising.
                this.effectList[0].value ="None";
                for (int i = 0; i < this.effectList.length; i++) {

                    JSONObject jsonPair = new JSONObject();
                    jsonPair.put("k", this.effectList[i].id);
                    jsonPair.put("v", this.effectList[i].value);
                    jsonArray.put(jsonPair);
                }
                configObject.put("list", jsonArray);

            }

            jsonObject.put("cfg", configObject);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject;

    }
    public byte[] exportToBLeArray() {
        // Layout: byte 0 is zero, bytes 1-2 hold intensity, byte 3 holds the low byte of effectId,
        // and byte 4 holds the option status, or 2 when there are no options.
        byte[] array = new byte[5];
        array[0] = 0;
        System.arraycopy(DataUtils.FLOAT_TO_DATA16(this.intensity), 0, array, 1, 2);
        array[3] = (byte) this.effectId;
        if (this.currentOpt != null) {
            array[4] = (byte) this.currentOpt.status;
        } else {
            array[4] = 2;
        }
        return array;
    }

    @Override
    public int getColorInt() {

        return 0;
    }

    @Override
    public String getTypeString() {
        return "Effect";
    }

    /**
     * Pairs an effect id with the label shown for it.
     */
    public static class EffectPair {
        public int id;
        public String value;
    }

}
