/*
 * Holds a light's software version, serial, model, name, part and over-the-air update state, read
 * from the JSON at /ver by newInstance. The constructors only copy values in; getJsonString
 * returns an empty string.
 */
package com.solsara.lighting.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LightVersionInfo extends LightBaseData {
    private String sw;
    private String sn;
    private String model;
    private String name;
    private String part;
    private boolean ota_st = false;
    /**
     * ota_p and ota_b stay 0 under the four-argument constructor, while newInstance sets ota_p to
     * -1 when the reply has no progress.
     */
    float ota_p;
    int ota_b;

    public LightVersionInfo() {
        super();
    }

    public LightVersionInfo(String swIn, String snIn, String modelIn, String nameIn) {
        super();
        sw = swIn;
        sn = snIn;
        model = modelIn;
        name = nameIn;
        part = null;
        ota_st = false;
    }

    public LightVersionInfo(String swIn, String snIn, String modelIn, String nameIn, String partIn, boolean ota_st, float ota_p, int ota_b) {
        super();
        sw = swIn;
        sn = snIn;
        model = modelIn;
        name = nameIn;
        part = partIn;
        this.ota_st = ota_st;
        this.ota_p = ota_p;
        this.ota_b = ota_b;

    }

    public String getSW() {
        return this.sw;
    }

    public String getSN() {
        return this.sn;
    }

    public String getModel() {
        return this.model;
    }

    public String getName() {
        return this.name;
    }

    public String getPart() {
        return part;
    }

    public boolean getUpgrading() {
        return this.ota_st;
    }

    public float getProgress() {
        return this.ota_p;
    }
    public int getOta_b(){ return this.ota_b; }

    @Override
    public int getCommandType() {
        return -10;
    }

    @Override
    public String getJsonString() {
        return "";
    }

    @Override
    public String getReadHttpPath() {
        return "/ver";
    }

    public static LightBaseData newInstance(JSONObject jsonObject) {
        try {
            // sw, sn and model are required and read with toString, so a number such as 123
            // becomes "123"; a missing one throws, is caught, and null is returned.
            String sw = jsonObject.get("sw").toString();
            String sn = jsonObject.get("sn").toString();
            String model = jsonObject.get("model").toString();
            // Optional keys default to name "", part null, ota_st false and ota_p -1, so -1 marks
            // absent progress apart from a real 0.
            String name = jsonObject.has("name")?jsonObject.get("name").toString():"";
            String part = jsonObject.has("part")?jsonObject.get("part").toString():null;
            boolean ota_st = jsonObject.has("ota_st")?jsonObject.getBoolean("ota_st"):false;
            float ota_p = jsonObject.has("ota_p")?(float) jsonObject.getDouble("ota_p"):-1;
            // ota_b is read from the key "oat_b" as written here, defaulting to 0.
            int ota_b = jsonObject.has("oat_b")?jsonObject.getInt("oat_b"):0;
            return new LightVersionInfo(sw, sn, model, name, part,ota_st,ota_p,ota_b);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
