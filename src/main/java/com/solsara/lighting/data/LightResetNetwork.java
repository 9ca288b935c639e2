/*
 * Builds the two-byte BLE network-reset packet: 33 followed by the reset type, which the
 * constructor sets to RETAIN_GROUP and no method in this class changes.
 */
package com.solsara.lighting.data;

public class LightResetNetwork extends LightBaseData {

    public static final int RESET_TYPE_CLEAR_INFO = 0x00;
    public static final int RESET_TYPE_RETAIN_GROUP = 0x01;

    int resettype = RESET_TYPE_RETAIN_GROUP;

    public LightResetNetwork() {
        super();
        this.resettype = RESET_TYPE_RETAIN_GROUP;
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

        byte[] buffer = new byte[2];
        buffer[0] = 33;
        buffer[1] = (byte)resettype;
        return buffer;
    }
}
