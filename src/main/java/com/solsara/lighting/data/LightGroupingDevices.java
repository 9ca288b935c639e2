/*
 * Builds the BLE command that assigns the listed device bytes to a group.
 */
package com.solsara.lighting.data;

public class LightGroupingDevices extends LightBaseData {
    public int groupid;
    byte[] deviceList;

    public LightGroupingDevices(int groupid, byte[] deviceList) {
        this.groupid = groupid;
        this.deviceList = deviceList;
    }

    /**
     * Returns null for a missing or empty list; otherwise 0x05 and the group id come first, then
     * each device byte in order.
     */
    public byte[] exportToBLeArray() {
        byte[] result = null;
        if (deviceList == null || deviceList.length == 0) {
            return result;
        }
        result = new byte[deviceList.length + 2];
        result[0] = 0x05;
        result[1] = (byte) groupid;
        System.arraycopy(deviceList, 0, result, 2, deviceList.length);

        return result;
    }
    @Override
    public int getCommandType()
    {
        return -196608;
    }

    @Override
    public String getJsonString() {
        return null;
    }
}
