/*
 * Builds the BLE command, first byte 0x06, that removes devices from groups in one of three ways
 * chosen at construction: all groups, one whole group, or a listed set of devices. The group id
 * and device list are set afterwards by setters and are read only when exportToBLeArray builds the
 * bytes.
 */
package com.solsara.lighting.data;

public class LightClearGroupDevice extends LightBaseData {
    public final static int CLEAR_PARTIAL_DEVICES = 0;
    public final static int CLEAR_ONE_GROUP_DEVICES = 1;
    public final static int CLEAR_ALL_GROUPS = 2;
    int cleartype;
    int groupid;
    byte[] deviceList;

    public LightClearGroupDevice(int cleartype) {
        this.cleartype = cleartype;
    }

    public void setGroupid(int groupid) {
        this.groupid = groupid;
    }

    public void setDeviceList(byte[] deviceList) {
        this.deviceList = deviceList;
    }

    /**
     * Byte 1 is the clear type. Clearing all groups needs no group id, a single group adds it as
     * byte 2, and the partial mode also appends each device byte from byte 3 on. Any other clear
     * type gives null.
     */
    public byte[] exportToBLeArray() {
        byte[] result = null;
        if (cleartype == CLEAR_ALL_GROUPS) {
            result = new byte[2];
            result[0] = 0x06;
            result[1] = (byte) cleartype;
        } else if (cleartype == CLEAR_ONE_GROUP_DEVICES) {
            result = new byte[3];
            result[0] = 0x06;
            result[1] = (byte) cleartype;
            result[2] = (byte) groupid;
        } else if (cleartype == CLEAR_PARTIAL_DEVICES) {
            // For partial clearing deviceList must be set first. For example, group 4 with devices
            // {1,2} gives 06 00 04 01 02.
            result = new byte[deviceList.length + 3];
            result[0] = 0x06;
            result[1] = (byte) cleartype;
            result[2] = (byte) groupid;
            System.arraycopy(deviceList, 0, result, 3, deviceList.length);
        }
        return result;
    }
    @Override
    public int getCommandType()
    {
        return 0x0e;
    }

    @Override
    public String getJsonString() {
        return null;
    }

}
