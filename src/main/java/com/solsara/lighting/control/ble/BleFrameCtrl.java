package com.solsara.lighting.control.ble;

/**
 * Frame-control byte of a BLE frame, in the BluFi bit layout: 0x01 encrypted, 0x02 checksum
 * appended, 0x04 direction, 0x08 ACK required, 0x10 more fragments follow.
 */
public class BleFrameCtrl {
    private static final int FRAME_CTRL_POSITION_ENCRYPTED = 0;
    private static final int FRAME_CTRL_POSITION_CHECKSUM = 1;
    private static final int FRAME_CTRL_POSITION_DATA_DIRECTION = 2;
    private static final int FRAME_CTRL_POSITION_REQUIRE_ACK = 3;
    private static final int FRAME_CTRL_POSITION_FRAG = 4;

    private final int mValue;

    public BleFrameCtrl(byte frameCtrl) {
        mValue = frameCtrl & 0xff;
    }

    private boolean check(int position) {
        return ((mValue >> position) & 1) == 1;
    }

    public boolean isEncrypted() {
        return check(FRAME_CTRL_POSITION_ENCRYPTED);
    }

    public boolean isChecksum() {
        return check(FRAME_CTRL_POSITION_CHECKSUM);
    }

    public boolean hasFrag() {
        return check(FRAME_CTRL_POSITION_FRAG);
    }

    /**
     * isFirstFrag has no bit of its own in this layout and does not change the result.
     */
    public static byte getFrameCtrlValueWithEncrypted(boolean encrypted, boolean checksum, int direction,
                                                      boolean requireAck, boolean hasFrag, boolean isFirstFrag) {
        int frame = 0;
        if (encrypted) {
            frame |= 1 << FRAME_CTRL_POSITION_ENCRYPTED;
        }
        if (checksum) {
            frame |= 1 << FRAME_CTRL_POSITION_CHECKSUM;
        }
        if (direction == BleController.DIRECTION_INPUT) {
            frame |= 1 << FRAME_CTRL_POSITION_DATA_DIRECTION;
        }
        if (requireAck) {
            frame |= 1 << FRAME_CTRL_POSITION_REQUIRE_ACK;
        }
        if (hasFrag) {
            frame |= 1 << FRAME_CTRL_POSITION_FRAG;
        }
        return (byte) frame;
    }
}
