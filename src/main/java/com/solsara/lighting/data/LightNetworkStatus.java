/*
 * Parses a light's network status (SSID, name and IP address) from a JSON reply, and returns the
 * query {"w":"s_q"} as its request JSON.
 */
package com.solsara.lighting.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LightNetworkStatus extends LightBaseData {

    private String ssid;

    public String getSsid() {
        return ssid;
    }

    public String getIp() {
        return ip;
    }

    private String name;
    private String ip;

    public LightNetworkStatus()
    {

    }
    public LightNetworkStatus(String ssid,String name,String ip)
    {
        this.ssid = ssid;
        this.name = name;
        this.ip = ip;
    }

    public static LightNetworkStatus newInstance(JSONObject jsonObject)
    {
        String ssid = null;
        String name = null;
        try {
            if(jsonObject.has("ssid"))
            {
                ssid = jsonObject.getString("ssid");
            }
            if(jsonObject.has("name"))
            {
                name = jsonObject.getString("name");
            }
            // ip is the one required key: without it getString throws, the exception is caught and
            // null is returned, while a missing ssid or name just stays null.
            String ip = jsonObject.getString("ip");
            LightNetworkStatus light = new LightNetworkStatus(ssid,name,ip);
            return light;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public int getCommandType()
    {
        return 0;
    }

    @Override
    public String getJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("w","s_q");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

}
