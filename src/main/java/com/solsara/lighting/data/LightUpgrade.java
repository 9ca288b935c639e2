/*
 * Builds the JSON firmware-upgrade request {"act":"upgrade","uri":…,"force":…} and names /dev as
 * its read path; the uri can be replaced through setUri before getJsonString is called.
 */
package com.solsara.lighting.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LightUpgrade extends LightBaseData {
    private String uri;

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    private boolean force;

    public LightUpgrade(String uri,boolean force)
    {
        super();
        this.uri = uri;
        this.force = force;
    }

    public void setValue(String value)
    {

    }
    @Override
    public String getJsonString() {

        JSONObject object = new JSONObject();
        try {
            object.put("act","upgrade");
            // org.json drops a key whose value is null, so a null uri leaves uri out of the
            // request.
            object.put("uri",this.uri);
            object.put("force",this.force);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    @Override
    public int getCommandType()
    {
        return -10;
    }

    @Override
    public String getReadHttpPath()
    {
        return "/dev";
    }
}
