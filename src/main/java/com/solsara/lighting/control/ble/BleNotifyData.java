/*
 * Gathers payload bytes from several chunks into one buffer, alongside an int frame control value,
 * so a complete message can be assembled.
 */
package com.solsara.lighting.control.ble;

import java.io.ByteArrayOutputStream;

class BleNotifyData {
    private ByteArrayOutputStream mDataOS;
    private int mFrameCtrlValue;

    BleNotifyData () {
        mDataOS = new ByteArrayOutputStream();
    }

    int getFrameCtrl() {return mFrameCtrlValue;}
    void setFrameCtrl(int ctrlValue) { mFrameCtrlValue=ctrlValue;}
    /**
     * Appends from start to the end of the array; start 2 on a 6-byte array adds 4 bytes.
     */
    void addData(byte[] payloadData, int start) {
        this.mDataOS.write(payloadData, start, payloadData.length-start);
    }
    byte[] getDataArray() {return this.mDataOS.toByteArray();}
}
