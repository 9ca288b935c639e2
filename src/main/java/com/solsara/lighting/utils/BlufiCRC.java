package com.solsara.lighting.utils;

/**
 * CRC-16 with polynomial 0x1021, MSB first. The running value is inverted on entry and on exit, so
 * starting from 0 gives CRC-16/GENIBUS and chained calls compose:
 * calcCRC(calcCRC(0, a), b) == calcCRC(0, a followed by b).
 */
public class BlufiCRC {
    public static int calcCRC(int crc, byte[] data) {
        crc = ~crc & 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = ((crc << 1) ^ 0x1021) & 0xffff;
                } else {
                    crc = (crc << 1) & 0xffff;
                }
            }
        }
        return ~crc & 0xffff;
    }
}
