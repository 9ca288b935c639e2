/*
 * Asks one device for its basic information by address and decodes the 13-byte reply. The reply
 * gives the address, control method and mode names, a three-part version string, a
 * colour-temperature range and a Wi-Fi flag. Mode and control names come from LightMode's string
 * tables, indexed by fields that DataUtils unpacks from one status byte.
 */
package com.solsara.lighting.data;

import com.solsara.lighting.utils.DataUtils;

public class LightDeviceBasicInfo extends LightBaseData {

    String mode;            //mode of device
    boolean wifi;
    String ctrl;            //ctrl Method of device
    String sw;              //strings of version information
    byte addr;
    int k_max;              //Max Color temp value
    int k_min;              //Min Color temp value
    String[] modes;

    public LightDeviceBasicInfo() {
    }

    public boolean getWifi() {
        return wifi;
    }

    public LightDeviceBasicInfo(byte addr) {
        this.addr = addr;
    }


    /**
     * The request is two bytes: command 0x60, then the device address given to the constructor.
     */
    public byte[] exportToBLeArray() {
        byte[] data = new byte[2];
        data[0] = 0x60;
        data[1] = addr;
        return data;
    }

    /**
     * Only a reply of exactly 13 bytes is decoded; bytes 6 and 7 are not read.
     */
    public static LightDeviceBasicInfo newInstanceFromByteArray(byte[] value) {
        if (value == null || value.length != 13) {
            return null;
        }

        LightDeviceBasicInfo bi = new LightDeviceBasicInfo();
        bi.addr = value[1];
        // Byte 2 carries both the control method and the mode, which DataUtils splits into
        // separate table indexes.
        bi.ctrl = LightMode.CTRL_STRINGS[DataUtils.getDataCtrl(value[2])];
        bi.mode = LightMode.MODE_STRINGS[DataUtils.getDataMode(value[2])];
        // Version bytes are printed as signed Java bytes, so a byte above 127 appears negative.
        bi.sw = String.valueOf(value[3]) + "." + String.valueOf(value[4]) + "." + String.valueOf(value[5]);
        // The minimum colour temperature comes from bytes 8 and 9, the maximum from bytes 10 and
        // 11.
        bi.k_min = DataUtils.DATA16_TO_SHORT(value, 8);
        bi.k_max = DataUtils.DATA16_TO_SHORT(value, 10);
        // Only bit 0 of byte 12 sets the Wi-Fi flag.
        bi.wifi = (value[12] & 1) == 1;
        bi.setDeviceAddr(value[1]);
        return bi;
    }

    @Override
    public int getCommandType() {
        return -262144;
    }

    @Override
    public String getJsonString() {
        return null;
    }
}
