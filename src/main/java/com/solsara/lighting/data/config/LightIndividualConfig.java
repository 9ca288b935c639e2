/*
 * Holds an individual-channel lighting mode: a level in its own Int field, a num value, r, g, b,
 * w, y, c and a channel values, and a cali flag. It serialises only through getJsonString, under
 * mode "Individual". Its device payload is an empty array, and getValueString, getJson and
 * getTypeString all return null.
 */
package com.solsara.lighting.data.config;

import org.json.JSONException;
import org.json.JSONObject;

public class LightIndividualConfig extends LightModeConfig {

    /**
     * Separate from the inherited intensity, which this class never assigns.
     */
    private float Int;
    private int num;
    private float r;
    private float g;
    private float b;
    private float w;
    private float y;
    private float c;
    private float a;
    private boolean cali;


    public float getInt() {
        return Int;
    }

    public boolean getCali() {
        return cali;
    }

    /**
     * Returns the int num widened to float.
     */
    public float getNum() {
        return num;
    }

    public float getr() {
        return r;
    }

    public float getg() {
        return g;
    }

    public float getb() {
        return b;
    }

    public float getw() {
        return w;
    }

    public float gety() {
        return y;
    }

    public float getc() {
        return c;
    }

    public float geta() {
        return a;
    }

    public void setInt(float Int) {
        this.Int = Int;
    }

    public LightIndividualConfig(float Int, int num, float r, float g, float b, float w, float y, float c, float a, boolean cali) {
        this.Int = Int;
        this.r = r;
        this.g = g;
        this.b = b;
        this.w = w;
        this.y = y;
        this.c = c;
        this.a = a;
        this.num = num;
        this.cali = cali;
    }


    /**
     * This is the only serialisation here; getJson returns null for this mode, so clone copies the
     * fields instead.
     */
    public String getJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", "Individual");
            JSONObject configObject = new JSONObject();
            configObject.put("Int", this.Int);
            configObject.put("cali", this.cali);
            configObject.put("num", this.num);
            configObject.put("r", this.r);
            configObject.put("g", this.g);
            configObject.put("b", this.b);
            configObject.put("w", this.w);
            configObject.put("y", this.y);
            configObject.put("c", this.c);
            configObject.put("a", this.a);
            jsonObject.put("cfg", configObject);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject.toString();

    }

    @Override
    public String getValueString() {
        return null;
    }

    @Override
    public JSONObject getJson() {
        return null;
    }

    /**
     * Builds a new instance from the same field values rather than relying on the inherited copy
     * behaviour.
     */
    @Override
    public LightModeConfig clone() {
        return new LightIndividualConfig(Int, num, r, g, b, w, y, c, a, cali);
    }

    @Override
    public byte[] exportToBLeArray() {

        // A zero-length payload, so there are no bytes to send for this mode.
        byte[] array = new byte[0];

        return array;
    }

    @Override
    public int getColorInt() {
        return 0;
    }

    @Override
    public String getTypeString() {
        return null;
    }

}
