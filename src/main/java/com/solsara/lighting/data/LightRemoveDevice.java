/*
 * Builds a ten-byte BLE remove-device packet: 32, the type byte, then the eight-byte device map
 * that DataUtils builds from the id.
 */
package com.solsara.lighting.data;

import com.solsara.lighting.utils.DataUtils;

public class LightRemoveDevice extends LightBaseData {

    int type = 0;
    byte[] list = new byte[8];

    public LightRemoveDevice(int id) {
        byte[] list = {(byte)id};

        this.list = DataUtils.getDeviceMap(list);
    }

    @Override
    public int getCommandType() {
        return -196608;
    }

    @Override
    public String getJsonString() {
        return null;
    }

    public byte[] exportToBLeArray() {

        byte[] data = new byte[10];
        data[0] = 32;
        data[1] = (byte)type;
        // Exactly eight bytes are copied, so the map from getDeviceMap must hold at least eight.
        System.arraycopy(list, 0, data, 2, 8);

        return data;
    }
}
