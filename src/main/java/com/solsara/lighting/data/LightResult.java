/*
 * Wraps the integer "res" code from a JSON reply; a missing or non-integer res makes newInstance
 * return null instead of throwing, and getJsonString returns null.
 */
package com.solsara.lighting.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LightResult extends LightBaseData {

    public static final int RET_OK = 0x00;
    int retCode;

    public LightResult(int code)
    {
        super();
        retCode = code;
    }

    public int getRetCode()
    {
        return retCode;
    }

    public static LightResult newInstance(JSONObject jsonObject)
    {
        try {
            int res = jsonObject.getInt("res");
            return new LightResult(res);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getJsonString() {
        return null;
    }
}
