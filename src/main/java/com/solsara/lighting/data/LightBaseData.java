/*
 * Parent type for the light device data objects, holding the target host, a one-byte device
 * address (default -1) and a group-command flag. Subclasses override getCommandType,
 * getJsonString, getReadHttpPath and getNeedAes, where the defaults are 0xFF, no read path and no
 * AES. The static newInstanceFromString turns a JSON reply into the matching subclass by checking
 * which key the object carries.
 */
package com.solsara.lighting.data;

import android.util.Log;

import com.solsara.lighting.data.config.LightEffectOptConfig;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LightBaseData
{
    public static final int CANCEL_READ_CMD = -2;
    /**
     * Starts at -1 until setDeviceAddr is called, for example by a byte-array parser.
     */
    byte deviceAddr  = -1;

    String host;
    String device;

    private boolean isGroupCommand = false;

    /**
     * Default type code 0xFF for data that has no command of its own; subclasses return their own
     * code.
     */
    public int getCommandType()
    {
        return 0xFF;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public abstract String getJsonString();

    public String getReadHttpPath()
    {
        return null;
    }

    /**
     * Returns null for text that is not a JSON object, for "temp" replies and for any object
     * without a recognised key.
     */
    public static LightBaseData newInstanceFromString(String jsonString)
    {
        LightBaseData baseData = null;
        JSONObject json = null;

        try {
            json = new JSONObject(jsonString);
            // The keys are tested in this order, so an object with both "mode" and "ip" becomes a
            // LightMode and never reaches the network-status branch.
            if(json.has("mode")){
                baseData = LightMode.newInstance(json);
            }else if(json.has("model")){
                baseData= LightVersionInfo.newInstance(json);
            }else if(json.has("temp")){
                // temperature data is not turned into an object here
            }else if (json.has("ip")) {
                Log.i("LightBaseData","into base data ssid is " + json.optString("ssid")  + " ip is " + json.getString("ip"));
                baseData = LightNetworkStatus.newInstance(json);
            }else if(json.has("res")){
                baseData = LightResult.newInstance(json);
            } else if (!json.has("mode") && json.has("cfg")) {

                // The whole reply, not just the "cfg" object, goes to LightEffectOptConfig, and
                // only when "cfg" contains an "effect" key.
                JSONObject configJson = (JSONObject)json.get("cfg");
                if (configJson.has("effect")) {
                    baseData = LightEffectOptConfig.newInstance(json);
                }
            }else{
                Log.e("LightBaseData","not valid json from newInstanceFromString");

            }
        } catch (JSONException ignore) {
        }

        return baseData;
    }
    public boolean getNeedAes(){
        return false;
    }
    public byte getDeviceAddr()
    {
        return deviceAddr;
    }

    public void setDeviceAddr(byte deviceAddr)
    {
        this.deviceAddr = deviceAddr;
    }

    public void setGroupCommand(boolean isGroupCommand)
    {
        this.isGroupCommand = isGroupCommand;
    }

    public boolean isGroupCommand()
    {
        return isGroupCommand;
    }
}
