/*
 * Carries WiFi station credentials to the light: getJsonString builds
 * {"w":"sta","ssid":…,"psw":…,"bssid":…}, while the AES value stays out of the JSON and is read
 * through getAes. getNeedAes returns true for this request.
 */
package com.solsara.lighting.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LightWiFiSetting extends LightBaseData
{
    private String ssid;
    private String psw;
    private String bssid;
    private String aes;

    public LightWiFiSetting(String AESValue, String ssidName, String password, String bssid)
    {
        super();
        aes = AESValue;
        ssid = ssidName;
        psw = password;
        this.bssid = bssid;
    }

    public String getAes()
    {
        return aes;
    }

    @Override
    public String getJsonString()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("w","sta");
            jsonObject.put("ssid", ssid);
            jsonObject.put("psw", psw);
            // A null bssid is dropped by org.json rather than written as null.
            jsonObject.put("bssid", bssid);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public int getCommandType()
    {
        return 0;
    }

    @Override
    public boolean getNeedAes() {
        return true;
    }
}
