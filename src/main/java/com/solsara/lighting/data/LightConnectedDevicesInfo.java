/*
 * Asks for and decodes the status of connected devices over BLE. exportToBLeArray builds a request
 * (first byte 7) for either complete or volatile info, adding an 8-byte device map for the
 * volatile query. newInstanceFromByteArray splits a reply into fixed-width rows, filling
 * CompleteInfo for 9-byte rows or VolatileInfo for replies starting 0x0c. It also records each
 * row's device id in deviceList. The static bit helpers pull the group id and the offline,
 * blackout and identify flags from packed status bytes.
 */
package com.solsara.lighting.data;

import com.solsara.lighting.utils.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class LightConnectedDevicesInfo extends LightBaseData {
    public final static int RSSI_WEAK = 0;
    public final static int RSSI_FAIR = 1;
    public final static int RSSI_GOOD = 2;
    public final static int SWITCH_ON = 0;
    public final static int SWITCH_OFF = 1;

    public final static int COMPLETE_INFO = 0;
    public final static int VOLATILE_INFO = 1;
    /**
     * Row width in bytes that marks a reply as complete info, matching the offsets read in the
     * first parsing branch.
     */
    public final static int COMPLETE_INFO_SIZE = 0x9;

    public ArrayList<deviceCompleteInfo> CompleteInfo = new ArrayList<>();
    public ArrayList<deviceVolatileInfo> VolatileInfo = new ArrayList<>();


    public int type;

    byte[] deviceList;

    @Override
    public String getJsonString() {
        return null;
    }

    public static class deviceCompleteInfo {
        public String name;
        public deviceVolatileInfo VolatileInfo;
    }

    public static class deviceVolatileInfo {
        public int id;
        public float intensity;
        public boolean identify;           //Identify flag
        public boolean blackout;           //blackout flag
        public int groupid;                //device Group ID
        public boolean offline;            //if a device off line
        public int mode;                   //light mode
        public int rssi;                   //rssi strength
    }

    public LightConnectedDevicesInfo() {

    }

    public LightConnectedDevicesInfo(int type, byte[] devicelist) {
        this.type = type;
        this.deviceList = devicelist;
    }

    public void setQueryType(int type) {
        this.type = type;
    }

    public void setByteList(byte[] list) {
        this.deviceList = list;
    }

    /**
     * Returns eight zero bytes when no device list is set; otherwise DataUtils.getDeviceMap builds
     * the map from the listed ids.
     */
    private byte[] getDeviceMaps() {
        byte[] map = new byte[8];
        Arrays.fill(map, (byte) 0x00);
        if (deviceList != null) {
            map = DataUtils.getDeviceMap(deviceList);
        }

        return map;
    }

    /**
     * A complete-info request is just {7, 0}. Any other type gives 10 bytes, with the device map
     * in bytes 2 to 9.
     */
    public byte[] exportToBLeArray() {
        byte[] data;
        if (type == COMPLETE_INFO) {
            data = new byte[2];
            data[0] = 7;
            data[1] = (byte) type;
        } else {
            data = new byte[10];
            data[0] = 7;
            data[1] = (byte) type;
            System.arraycopy(getDeviceMaps(), 0, data, 2, 8);
        }

        return data;
    }

    /**
     * Byte 1 gives the bytes per row, and the row count is the rest of the length divided by it.
     * For example, 20 bytes with 9 per row give (20-2)/9 = 2 rows; bytes left after whole rows are
     * ignored.
     */
    public static LightBaseData newInstanceFromByteArray(byte[] value) {
        if (value == null || value.length < 2) {
            return null;
        }
        LightConnectedDevicesInfo devicesInfo = new LightConnectedDevicesInfo();
        int ColumnNum = value[1];
        if (ColumnNum <= 0) {
            return null;
        }
        int rowCount = (value.length - 2) / ColumnNum;
        devicesInfo.deviceList = new byte[rowCount];

        // A 9-byte row width is taken as complete info whatever byte 0 holds, so this test comes
        // before the 0x0c check.
        if (ColumnNum == COMPLETE_INFO_SIZE) {
            deviceCompleteInfo completeinfo;
            deviceVolatileInfo volatileinfo;
            devicesInfo.type = COMPLETE_INFO;
            devicesInfo.CompleteInfo.clear();
            for (int i = 0; i < rowCount; i++) {
                int offset = 2;
                offset += (i * ColumnNum);

                completeinfo = new deviceCompleteInfo();
                volatileinfo = new deviceVolatileInfo();
                // Byte 0 of each row packs rssi, identify, blackout and mode, so each is decoded
                // from the same byte.
                volatileinfo.rssi = DataUtils.getRSSI(value[offset + 0]);
                volatileinfo.identify = getidentify(value[offset + 0]);
                volatileinfo.blackout = getbo(value[offset + 0]);
                volatileinfo.mode = DataUtils.getDataMode(value[offset + 0]);
                // The name joins the model letter code from the high nibble of byte 1 with the
                // serial number that LightTempVolt.getSerialNumber reads from byte 2 onward.
                completeinfo.name = getModelType(value[offset + 1]) + "-" + LightTempVolt.getSerialNumber(value, offset + 2);
                volatileinfo.id = value[offset + 5];
                volatileinfo.intensity = DataUtils.DATA16_TO_FLOAT(value, offset + 6, 1.0F);
                // Byte 8 of the row packs the group id and the offline flag; the id sits at byte 5
                // and the 16-bit intensity at bytes 6 and 7.
                volatileinfo.groupid = getGroupid(value[8 + offset]);
                volatileinfo.offline = getOffline(value[8 + offset]);

                completeinfo.VolatileInfo = volatileinfo;
                devicesInfo.deviceList[i] = (byte) volatileinfo.id;
                devicesInfo.CompleteInfo.add(completeinfo);
            }
        } else if (value[0] == 0x0c) {
            if (ColumnNum < 5) {
                return null;
            }
            deviceVolatileInfo volatileinfo;
            devicesInfo.type = VOLATILE_INFO;
            devicesInfo.VolatileInfo.clear();
            for (int i = 0; i < rowCount; i++) {
                int offset = 2;
                offset += (i * ColumnNum);
                volatileinfo = new deviceVolatileInfo();
                volatileinfo.rssi = DataUtils.getRSSI(value[offset + 0]);
                volatileinfo.identify = getidentify(value[offset + 0]);
                volatileinfo.blackout = getbo(value[offset + 0]);
                volatileinfo.mode = DataUtils.getDataMode(value[offset + 0]);
                volatileinfo.id = value[offset + 1];
                volatileinfo.intensity = DataUtils.DATA16_TO_FLOAT(value, offset + 2, 1.0F);
                volatileinfo.groupid = getGroupid(value[4 + offset]);
                volatileinfo.offline = getOffline(value[4 + offset]);

                devicesInfo.deviceList[i] = (byte) volatileinfo.id;
                devicesInfo.VolatileInfo.add(volatileinfo);
            }
        } else {
            return null;
        }

        return devicesInfo;
    }

    /**
     * The high nibble indexes Model_types, so byte 0x35 selects entry 3.
     */
    public static String getModelType(byte a) {
        return LightTempVolt.Model_types[(a >> 4) & 0xF];
    }

    /**
     * Only looks through complete-info rows and returns the first matching name, or null when
     * nothing matches.
     */
    public String getDeviceNamebyid(int id) {
        for (deviceCompleteInfo info : CompleteInfo) {
            if (info.VolatileInfo.id == id)
                return info.name;
        }
        return null;
    }

    public static deviceCompleteInfo createFromJson(JSONObject result) {
        deviceCompleteInfo info = null;
        return info;
    }

    /**
     * Takes bits 2 to 7. The mask drops the sign bits a negative byte carries into the shift, so
     * the result is 0 to 63. For example, 0x1A gives 6.
     */
    public static int getGroupid(byte a) {
        return (a >> 2) & 0x03F;
    }

    /**
     * Offline is bit 1 of the packed group byte.
     */
    public static boolean getOffline(byte a) {
        return ((a >> 1) & 0x01) == 1;
    }

    /**
     * Blackout is bit 4 and identify (below) is bit 5 of the status byte.
     */
    public static boolean getbo(byte a) {
        return ((a >> 4) & 0x01) == 1;
    }

    public static boolean getidentify(byte a) {
        return ((a >> 5) & 0x01) == 1;
    }

    @Override
    public int getCommandType() {
        return 0x0F;
    }

}
