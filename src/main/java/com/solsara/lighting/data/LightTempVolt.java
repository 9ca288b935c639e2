/*
 * Decodes a 23-byte BLE status reply into supply voltage, temperature, firmware version and a
 * serial string made of model name plus number. Only newInstanceFromByteArray fills the fields;
 * the getters return them and getJsonString returns null.
 */
package com.solsara.lighting.data;

import com.solsara.lighting.utils.DataUtils;

public class LightTempVolt extends LightBaseData {
    private float volt;
    private float temp;
    private String sn, fwversion;

    public float getTemp() {
        return temp;
    }

    public float getVolt() {
        return volt;
    }

    public String getSn() {
        return sn;
    }

    public String getFwVersion() {
        return this.fwversion;
    }

    public static final String MODEL_TYPE_T30S = "T30S";
    public static final String MODEL_TYPE_V30C = "V30C";
    public static final String MODEL_TYPE_T30C = "T30C";
    public static final String MODEL_TYPE_T60C = "T60C";
    public static final String MODEL_TYPE_V60C = "V60C";
    public static final String MODEL_TYPE_C6P = "C6P";
    public static final String MODEL_TYPE_C6 = "C6";
    public static final String MODEL_TYPE_C6L = "C6L";
    public static final String MODEL_TYPE_V80C = "V80C";
    public static final String MODEL_TYPE_B60C = "B60C";
    public static final String MODEL_TYPE_VDD = "VDD";
    public static final String MODEL_TYPE_B120 = "B120";
    public static final String MODEL_TYPE_XB30C = "XB30C";
    public static final String MODEL_TYPE_VDDS = "VDDS";
    public static final String MODEL_TYPE_VDB = "VDB";
    public static final String MODEL_TYPE_VDM = "VDM";

    /**
     * Indexed by a four-bit field of the reply's second byte, so the sixteen entries cover every
     * index from 0 to 15.
     */
    public static String[] Model_types = {
            MODEL_TYPE_T30S,
            MODEL_TYPE_V30C,
            MODEL_TYPE_T30C,
            MODEL_TYPE_T60C,
            MODEL_TYPE_V60C,
            MODEL_TYPE_C6P,
            MODEL_TYPE_C6,
            MODEL_TYPE_C6L,
            MODEL_TYPE_V80C,
            MODEL_TYPE_B60C,
            MODEL_TYPE_VDD,
            MODEL_TYPE_B120,
            MODEL_TYPE_XB30C,
            MODEL_TYPE_VDDS,
            MODEL_TYPE_VDB,
            MODEL_TYPE_VDM
    };

    private static String getModelType(byte byte0) {
        // Bits 3 to 6 of the byte pick the model; e.g. 0x18 gives (0x18 >> 3) & 0x0F = 3, which is
        // T60C. Sign extension of a negative byte only touches bits above those masked off.
        return Model_types[(byte0 >> 3) & 0x0F];
    }

    public static String getSerialNumber(byte[] data, int startIndex) {
        int b0 = (data[startIndex]) & 0xFF;
        int b1 = (data[startIndex + 1]) & 0xFF;
        int b2 = (data[startIndex + 2]) & 0xFF;

        // Three bytes form a big-endian 24-bit number padded to seven digits; e.g. 0x01 0x00 0x00
        // is 65536, formatted "0065536". Values above 9999999 print eight digits with no padding.
        return String.format("%07d", (b0 << 16) | (b1 << 8) | b2);
    }

    @Override
    public int getCommandType()
    {
        return 9;
    }

    @Override
    public String getJsonString() {
        return null;
    }

    public static LightBaseData newInstanceFromByteArray(byte[] data) {
        if (data == null || data.length != 23) return null;

        LightTempVolt lightTempVolt = new LightTempVolt();
        // Bytes 2–3 give the voltage with factor 200, and bytes 4–5 give a reading with factor 400
        // from which 200 is subtracted to get the temperature.
        lightTempVolt.volt = DataUtils.DATA16_TO_FLOAT(data, 2, 200.0f);
        float v = DataUtils.DATA16_TO_FLOAT(data, 4, 400.0f);
        lightTempVolt.temp = v - 200.0f;
        byte majorVersion = data[17], minorVersion = data[18], patchVersion = data[19];//  index 17 / 18 /19
        // %d on a byte prints its signed value, so a version part above 127 shows as negative.
        lightTempVolt.fwversion = String.format("%d.%d.%d", majorVersion, minorVersion, patchVersion);
        String modelType = getModelType(data[1]);
        String serialNum = getSerialNumber(data, 20);
        // remove leading 0
        if(serialNum.startsWith("0"))
        {
            serialNum = serialNum.substring(1);
        }
        // Only one leading zero was dropped above, so "0065536" with model T60C becomes
        // "T60C-065536".
        lightTempVolt.sn = modelType + "-" + serialNum;

        return lightTempVolt;
    }
}
