/*
 * Wraps a LightMode, LightEffectOptConfig or LightCtrlMenuConfig so its BLE bytes go to a whole
 * group. setBaseData must be called before exportToBLeArray. The export puts a 3-byte header
 * before the wrapped data: command 0x04, a config index of 0x04 or 0x43 chosen by the wrapped
 * type, and the group id.
 */
package com.solsara.lighting.data;

import android.util.Log;

import com.solsara.lighting.data.config.LightCtrlMenuConfig;
import com.solsara.lighting.data.config.LightEffectOptConfig;

public class LightGroupSyncData extends LightBaseData {

    LightBaseData baseData;
    int groupid;

    public LightGroupSyncData(int groupid) {
        this.groupid = groupid;
        this.baseData = null;
    }

    public void setBaseData(LightBaseData baseData) {
        this.baseData = baseData;
    }

    public LightBaseData getBaseData() {
        return this.baseData;
    }

    @Override
    public int getCommandType() {
        return 0x10;
    }

    /**
     * Any other type, or no wrapped data at all (null), is logged and gives null.
     */
    public byte[] exportToBLeArray() {
        byte[] data = null;
        int confidx = 0x04;
        if (baseData instanceof LightMode) {
            data = ((LightMode) baseData).exportToBLeArray();
            confidx = 0x04;
        } else if (baseData instanceof LightEffectOptConfig) {
            data = ((LightEffectOptConfig) baseData).exportToBLeArray();
            confidx = 0x04;
        } else if (baseData instanceof LightCtrlMenuConfig) {
            data = ((LightCtrlMenuConfig) baseData).exportToBLeArray();
            confidx = 0x43;
        }
        else {
            Log.e("GroupSyncData", "error instance of base data");
            return null;
        }

        // For example, a 5-byte LightMode payload for group 2 gives 8 bytes: 04 04 02 followed by
        // the payload.
        byte[] value = new byte[data.length + 3];
        value[0] = 0x04;
        value[1] = (byte) confidx;
        value[2] = (byte) groupid;
        System.arraycopy(data, 0, value, 3, data.length);

        return value;
    }


    @Override
    public String getJsonString() {
        return null;
    }

}
