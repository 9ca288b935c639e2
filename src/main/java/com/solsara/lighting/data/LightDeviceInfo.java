/*
 * Builds the JSON device query {"w":"l_q"}, sent with command type 0.
 */
package com.solsara.lighting.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LightDeviceInfo extends LightBaseData {

    @Override
    public String getJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("w", "l_q");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  json.toString();
    }

    @Override
    public int getCommandType() {
        return 0;
    }
}
