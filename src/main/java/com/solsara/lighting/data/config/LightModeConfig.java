/*
 * Abstract base for a light's mode settings. Each subclass holds the shared intensity plus its own
 * fields, and writes itself in two forms: a JSON object shaped {"mode": name, "cfg": {...}} and a
 * BLE byte array. The static factories rebuild a subclass from a JSON string, a JSON object or a
 * BLE payload; they choose the subclass by the mode name or by the mode number decoded from byte
 * 0. clone() rebuilds the object by writing it to JSON and reading it back through
 * newInstanceFromJson.
 */
package com.solsara.lighting.data.config;

import com.solsara.lighting.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LightModeConfig {
    /**
     * Mode numbers compared with the value decoded from byte 0 in newInstanceFromBleByte. Value 7
     * is not listed, so a payload with mode 7, like any other unlisted value, yields null.
     */
    public static final int BLE_PERSONALITY_CCT = 0;
    public static final int BLE_PERSONALITY_HSI = 1;
    public static final int BLE_PERSONALITY_GEL = 2;
    public static final int BLE_PERSONALITY_XYY = 3;
    public static final int BLE_PERSONALITY_SOURCE_MATCHING = 4;
    public static final int BLE_PERSONALITY_EFFECT = 5;
    public static final int BLE_PERSONALITY_RGBW = 6;
    public static final int BLE_PERSONALITY_INDIVIDUAL = 8;

    /**
     * Package-private so that subclass constructors and exporters in this package read and write
     * it directly.
     */
    float intensity;

    public final float getIntensity() {
        return intensity;
    }

    public final void setIntensity(final float intensity) {
        this.intensity = intensity;
    }

    public abstract byte[] exportToBLeArray();

    public String getJsonString() {
        return getJson().toString();
    }

    public abstract JSONObject getJson();

    public abstract String getTypeString();

    public abstract String getValueString();

    public abstract int getColorInt();

    /**
     * Malformed JSON prints a stack trace and returns null, so callers must check for null.
     */
    public static LightModeConfig newInstanceFromString(String configString) {
        JSONObject configJson;
        try {
            configJson = new JSONObject(configString);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return newInstanceFromJson(configJson);
    }

    /**
     * Both "mode" and "cfg" must be present. The mode is matched ignoring case, so "cct" and "CCT"
     * both go to LightCCTConfig. An unknown mode, or a JSONException from a wrong type, returns
     * null, as can each subclass factory.
     */
    public static LightModeConfig newInstanceFromJson(JSONObject configJson) {
        if (!configJson.has("cfg") || !configJson.has("mode")) {
            return null;
        }
        try {
            String mode = configJson.getString("mode");
            JSONObject cfgJson = configJson.getJSONObject("cfg");
            if (mode.equalsIgnoreCase("CCT")) {
                return LightCCTConfig.newInstanceFromJson(cfgJson);
            } else if (mode.equalsIgnoreCase("Gel")) {
                return LightGELConfig.newInstanceFromJson(cfgJson);
            } else if (mode.equalsIgnoreCase("HSI")) {
                return LightHSIConfig.newInstanceFromJson(cfgJson);
            } else if (mode.equalsIgnoreCase("xyY")) {
                return LightXYYConfig.newInstanceFromJson(cfgJson);
            } else if (mode.equalsIgnoreCase("Source Matching")) {
                return LightSourceMatchingConfig.newInstanceFromJson(cfgJson);
            } else if (mode.equalsIgnoreCase("Effect")) {
                return LightEffectConfig.newInstanceFromJson(cfgJson);
            } else if (mode.equalsIgnoreCase("RGBW")) {
                return LightRGBWConfig.newInstanceFromJson(cfgJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
       @param bleParams: value数据是以16bit数据类型转换而得到;
       比如:DATA16_TO_FLOAT()和DATA16_TO_SHORT().该数组至少包含了3个byte字节数据.
       @return: 根据灯的mode,创建新的instance对象.
    */
    public static LightModeConfig newInstanceFromBleByte(byte[] bleParams) {
        LightModeConfig newInstance = null;
        // Byte 0 carries the mode and bytes 1-2 the intensity as a 16-bit value with scale 1. Each
        // case below reads its own fields from byte 3 on; an unlisted mode leaves newInstance
        // null.
        int mode = DataUtils.getDataMode(bleParams[0]);
        float intensity = DataUtils.DATA16_TO_FLOAT(bleParams, 1, 1.f);

        switch (mode) {
            case BLE_PERSONALITY_CCT:
                //(percentage)* 2 - 1 + 0.0001

                short cct = DataUtils.DATA16_TO_SHORT(bleParams, 3);
                float mg = 0;
                // Bytes 5-6 are optional; shorter arrays keep mg at 0. This maps 0..1 onto
                // about -1..1: x 0 gives -0.9999, x 0.5 gives 0.0001 and x 1 gives 1.0001.
                if (bleParams.length > 5) {
                    float x = DataUtils.DATA16_TO_FLOAT(bleParams, 5, 1.f);
                    mg = (float) ((float) (x * 2.0 - 1.0) + 0.0001);
                }
                newInstance = new LightCCTConfig(intensity, cct, mg, 0, 0);
                break;
            case BLE_PERSONALITY_XYY:
                float x = DataUtils.DATA16_TO_FLOAT(bleParams, 3, 1.f);
                float y = DataUtils.DATA16_TO_FLOAT(bleParams, 5, 1.f);
                // 0.0004 is added to each decoded coordinate, so a decoded x of 0.3127 is stored
                // as 0.3131.
                newInstance = new LightXYYConfig(intensity, (float) (x + 0.0004), (float) (y + 0.0004));
                break;
            case BLE_PERSONALITY_RGBW:
                float red = DataUtils.DATA16_TO_FLOAT(bleParams, 3, 1.f);
                float green = DataUtils.DATA16_TO_FLOAT(bleParams, 5, 1.f);
                float blue = DataUtils.DATA16_TO_FLOAT(bleParams, 7, 1.f);
                float white = DataUtils.DATA16_TO_FLOAT(bleParams, 9, 1.f);
                float yellow = 0;
                boolean cali = false;
                // Bytes 11-12 (yellow) and 13 (cali) are read only when there are at least 14
                // bytes. A shorter payload keeps yellow at 0, which the offset below turns into
                // 0.0004, and keeps cali false.
                if (bleParams.length >= 14) {
                    yellow = DataUtils.DATA16_TO_FLOAT(bleParams, 11, 1.f);
                    cali = bleParams[13] == 1;
                }
                newInstance = new LightRGBWConfig(intensity, (float) (red + 0.0004), (float) (green + 0.0004), (float) (blue + 0.0004), (float) (white + 0.0004), (float) (yellow + 0.0004), cali);
                break;
            case BLE_PERSONALITY_GEL:
                // The gel layout needs at least 8 bytes: gel number at 3-4, cct index at 5, clear at
                // 6 (1 means true) and brand at 7.
                short gelNumber = DataUtils.DATA16_TO_SHORT(bleParams, 3);
                byte cctIndex = bleParams[5];
                boolean clear = bleParams[6] == 1;
                byte brand = bleParams[7];
                newInstance = new LightGELConfig(intensity, cctIndex, gelNumber, clear, brand);
                break;
            case BLE_PERSONALITY_SOURCE_MATCHING:
                // Category and source are one byte each, at bytes 3 and 4.
                byte category = bleParams[3];
                byte src = bleParams[4];
                newInstance = new LightSourceMatchingConfig(intensity, category, src);
                break;
            case BLE_PERSONALITY_EFFECT:
                // Only the effect number is taken out here; the whole array is passed to the
                // LightEffectConfig constructor.
                byte number = bleParams[3];
                byte value = bleParams[4];
                newInstance = new LightEffectConfig(intensity, number, bleParams);
                break;
            case BLE_PERSONALITY_HSI:
                // Hue is decoded with scale 360 while saturation uses scale 1.
                float h = DataUtils.DATA16_TO_FLOAT(bleParams, 3, 360.f);
                float s = DataUtils.DATA16_TO_FLOAT(bleParams, 5, 1.f);
                newInstance = new LightHSIConfig(intensity, h, s);
                break;
            case BLE_PERSONALITY_INDIVIDUAL:
                // This layout differs from the others. The low 4 bits of byte 1 hold the LED id
                // and bit 7 holds the sync flag, so the intensity decoded above is not used and
                // strength comes from bytes 2-3 instead. Seven channels follow every two bytes
                // from 4 to 16, which needs at least 18 bytes. Example: byte 1 = 0x83 gives ledId
                // 3 and sync true.
                int ledId = (bleParams[1] & 0x0F);
                boolean sync = (((bleParams[1] >> 7)&0x01) == 0x01);
                float strength = DataUtils.DATA16_TO_FLOAT(bleParams, 2, 1.f);
                float r = DataUtils.DATA16_TO_FLOAT(bleParams, 4, 1.f);
                float g = DataUtils.DATA16_TO_FLOAT(bleParams, 6, 1.f);
                float b = DataUtils.DATA16_TO_FLOAT(bleParams, 8, 1.f);
                float p = DataUtils.DATA16_TO_FLOAT(bleParams, 10, 1.f);
                float l = DataUtils.DATA16_TO_FLOAT(bleParams, 12, 1.f);
                float a = DataUtils.DATA16_TO_FLOAT(bleParams, 14, 1.f);
                float c = DataUtils.DATA16_TO_FLOAT(bleParams, 16, 1.f);
                newInstance = new LightIndividualConfig(strength, ledId, r, g, b, p, l, a, c, sync);
                break;
        }
        return newInstance;
    }
    @Override
    public LightModeConfig clone() {
        return LightModeConfig.newInstanceFromJson(getJson());
    }
}
