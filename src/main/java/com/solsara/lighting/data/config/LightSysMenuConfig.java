/*
 * Holds system menu settings, fan and LCD brightness, as LightBaseData. The fan value doubles as a
 * state marker: -1 makes getCommandType return 7 and makes the export return null, -2 gives -7 and
 * any other value gives 8. A 3-byte payload is parsed in and 3 bytes are written out; there is no
 * JSON form.
 */
package com.solsara.lighting.data.config;

import com.solsara.lighting.data.LightBaseData;

public class LightSysMenuConfig extends LightBaseData {
    /**
     * -1 marks a fan value that has not been set yet.
     */
    private int fan = -1;
    private int lcd_brightness;

    public int getFan() {
        return fan;
    }

    public int getLcd_brightness() {
        return lcd_brightness;
    }

    public void setFan(int fan) {
        this.fan = fan;
    }



    public void setLcd_brightness(int lcd_brightness) {
        this.lcd_brightness = lcd_brightness;
    }

    @Override
    public int getCommandType() {
        if (-1 == fan) {
            return 7;
        } else if (-2 == fan) {
            return -7;
        } else {
            return 8;
        }
    }

    public static LightBaseData newInstanceFromByteArray(byte[] byteArray) {

        if (byteArray == null) {
            return null;
        }
        if (byteArray.length != 3) {
            return null;
        }
        LightSysMenuConfig sysMenuConfig = new LightSysMenuConfig();
        sysMenuConfig.fan = byteArray[1];
        // Byte 0 is ignored. Brightness is rounded to the nearest 10, so 47 becomes 50 and 44
        // becomes 40. Bytes are signed, so raw values above 127 come in negative.
        sysMenuConfig.lcd_brightness = Math.round(byteArray[2] / 10.f) * 10;
        return sysMenuConfig;
    }

    public byte[] exportToBLeArray() {
        if (-1 == fan) {
            return null;
        }
        byte[] bleArray = new byte[3];
        int keyindex = 0;
        // Byte 0 is always 1 here, followed by the fan and brightness, each cut to 8 bits.
        bleArray[keyindex++] = 1;
        bleArray[keyindex++] = (byte) fan;
        bleArray[keyindex++] = (byte) (lcd_brightness);
        return bleArray;
    }

    @Override
    public String getJsonString() {
        return null;
    }
}
