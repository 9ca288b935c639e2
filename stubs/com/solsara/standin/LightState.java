/*
 * Stand-in for a studio light (a device), used by the start command and tests. This is the state of
 * one light, shared by its transport stand-ins (WifiLight, and later a Bluetooth one). It answers
 * with the current mode as mode bytes (byte 0 flags/ctrl/mode, 1-2 intensity, 3 on per mode) or as
 * LightMode JSON, and with the ctrl [0, menuByte, 9 more], sys [1, fan, lcd] and info (23 bytes)
 * menus. Writes change the state; reads report it; a firmware upgrade changes its version and part.
 * Plain Java and org.json only.
 */
package com.solsara.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class LightState {

    /** Mode index order of the mode bytes (byte 0 bits 0-3). */
    public static final String[] MODE_STRINGS = {"CCT", "HSI", "Gel", "xyY", "Source Matching", "Effect", "RGBW"};
    /** Order of the "modes" list in the JSON. */
    private static final String[] MODES_ALL_TAG = {"CCT", "HSI", "xyY", "Gel", "Source Matching", "RGBW", "Effect"};
    private static final String[] CTRL_STRINGS = {"UI", "ArtNet", "sACN", "DMX"};
    public static final int CCT = 0, HSI = 1, GEL = 2, XYY = 3, SOURCE = 4, EFFECT = 5, RGBW = 6;
    public static final int MENU_CTRL = 0, MENU_SYS = 1, MENU_INFO = 4;

    private final String name;
    private final String model;
    private final String serial;
    private String sw;
    private String part;
    private final int kMin = 2000;
    private final int kMax = 10000;

    private int mode = CCT;
    private boolean identify = false;
    private boolean blackout = false;
    private int ctrl = 0;
    private int intensity = frac(0.5f);
    private final byte[][] payloads = new byte[7][];
    private byte[] ctrlMenu;
    private byte[] sysMenu;
    private byte[] infoMenu;

    /** serial is the 7-digit number, e.g. "0000123"; sw is "a.b.c". */
    public LightState(String name, String model, String serial, String sw, String part) {
        this.name = name;
        this.model = model;
        this.serial = serial;
        this.sw = sw;
        this.part = part;
        payloads[CCT] = new byte[7];
        put16(payloads[CCT], 3, 5600);
        put16(payloads[CCT], 5, frac(0.5f));
        payloads[HSI] = new byte[7];
        put16(payloads[HSI], 5, frac(1f));
        payloads[GEL] = new byte[8];
        put16(payloads[GEL], 3, 2);
        payloads[XYY] = new byte[7];
        put16(payloads[XYY], 3, frac(0.3127f));
        put16(payloads[XYY], 5, frac(0.329f));
        payloads[SOURCE] = new byte[5];
        payloads[EFFECT] = new byte[]{0, 0, 0, 0, 2};
        payloads[RGBW] = new byte[13];
        ctrlMenu = new byte[11];
        put16(ctrlMenu, 2, 5600);
        put16(ctrlMenu, 4, frac(0.5f));
        put16(ctrlMenu, 6, 5600);
        put16(ctrlMenu, 8, frac(0.5f));
        sysMenu = new byte[]{1, 4, 50};
        infoMenu = new byte[23];
        infoMenu[0] = MENU_INFO;
        put16(infoMenu, 2, frac(24f / 200));
        put16(infoMenu, 4, frac((35f + 200) / 400));
        putVersion(sw);
        int sn = Integer.parseInt(serial);
        infoMenu[20] = (byte) (sn >> 16);
        infoMenu[21] = (byte) (sn >> 8);
        infoMenu[22] = (byte) sn;
    }

    public String getName() { return name; }
    public String getModel() { return model; }
    public String getSerial() { return serial; }
    public synchronized String getSw() { return sw; }
    public synchronized String getPart() { return part; }
    public int getKMin() { return kMin; }
    public int getKMax() { return kMax; }

    public synchronized int getMode() { return mode; }
    public synchronized boolean isIdentify() { return identify; }
    public synchronized boolean isBlackout() { return blackout; }
    public synchronized int getCtrl() { return ctrl; }
    /** 0 UI, 1 ArtNet, 2 sACN, 3 DMX: who controls the light. */
    public synchronized void setCtrl(int ctrl) { this.ctrl = ctrl & 3; }
    /** A firmware upgrade: the light now runs version sw ("a.b.c") and part. */
    public synchronized void setFirmware(String sw, String part) {
        this.sw = sw;
        this.part = part;
        putVersion(sw);
    }

    /** The version "a.b.c" into the info menu, bytes 17-19. */
    private void putVersion(String sw) {
        String[] v = sw.split("\\.");
        for (int i = 0; i < 3 && i < v.length; i++) {
            infoMenu[17 + i] = (byte) Integer.parseInt(v[i]);
        }
    }

    /** Raw 16-bit intensity (fraction = value / 65535). */
    public synchronized int getIntensity() { return intensity; }

    /** The stored payload of one mode (bytes 0-2 as last written). */
    public synchronized byte[] getPayload(int mode) {
        return payloads[mode].clone();
    }

    /** The current mode bytes, with byte 0 and the intensity taken from the state. */
    public synchronized byte[] readMode() {
        byte[] p = payloads[mode].clone();
        p[0] = (byte) ((identify ? 0x80 : 0) | (ctrl << 5) | (blackout ? 0x10 : 0) | mode);
        put16(p, 1, intensity);
        return p;
    }

    /** Stores mode bytes under their mode, makes it current and takes identify, blackout and intensity. */
    public synchronized void writeMode(byte[] data) {
        int m = data[0] & 0x0F;
        if (m >= payloads.length) return;
        mode = m;
        identify = (data[0] & 0x80) != 0;
        blackout = (data[0] & 0x10) != 0;
        if (data.length >= 3) intensity = u16(data, 1);
        byte[] old = payloads[m];
        if (m == EFFECT) {
            payloads[m] = effectPayload(old, data);
        } else if (data.length < old.length) {
            // fields not sent (e.g. CCT without tint) keep their value
            System.arraycopy(data, 0, old, 0, data.length);
        } else {
            payloads[m] = data.clone();
        }
    }

    /**
     * An effect is stored with its full body: a header-only write (an effect picked without
     * options) keeps the body of the same effect, else starts from a zero body.
     */
    private static byte[] effectPayload(byte[] old, byte[] data) {
        if (data.length < 5) return old;
        int need = 5 + bodyLength(data[3]);
        if (data.length >= need) return data.clone();
        boolean same = old[3] == data[3];
        byte[] p = new byte[same ? Math.max(need, old.length) : need];
        if (same) System.arraycopy(old, 0, p, 0, old.length);
        System.arraycopy(data, 0, p, 0, data.length);
        return p;
    }

    /** Body bytes after the 5-byte header of each effect id, as the app writes them for a light with tint and hue. */
    private static int bodyLength(int effectId) {
        switch (effectId) {
            case 4: case 18: case 25: return 2;
            case 1: case 2: case 3: case 6: case 7: case 14: return 3;
            case 11: case 20: return 4;
            case 24: return 7;
            case 5: case 13: case 21: case 22: case 23: return 12;
            case 10: return 13;
            case 8: case 9: case 12: case 15: return 14;
            case 16: return 15;
            case 19: return 17;
            case 17: return 20;
            default: return 0;
        }
    }

    /** Menu bytes by id (0 ctrl, 1 sys, 4 info), or null for another id. */
    public synchronized byte[] readMenu(int id) {
        byte[] menu = id == MENU_CTRL ? ctrlMenu : id == MENU_SYS ? sysMenu : id == MENU_INFO ? infoMenu : null;
        return menu == null ? null : menu.clone();
    }

    /** Stores a menu by its id byte; a shorter ctrl menu (2 bytes) changes only the menu byte. */
    public synchronized void writeMenu(byte[] data) {
        byte[] menu = readMenu(data[0]);
        if (menu == null) return;
        System.arraycopy(data, 0, menu, 0, Math.min(data.length, menu.length));
        if (data[0] == MENU_CTRL) ctrlMenu = menu;
        else if (data[0] == MENU_SYS) sysMenu = menu;
        else infoMenu = menu;
    }

    /** The LightMode JSON: mode, ctrl, modes, sw, bo, iden, k_min, k_max, cfg. */
    public synchronized JSONObject readJson() throws JSONException {
        byte[] p = readMode();
        JSONObject json = new JSONObject();
        json.put("mode", MODE_STRINGS[mode]);
        json.put("ctrl", CTRL_STRINGS[ctrl]);
        json.put("modes", new JSONArray(Arrays.asList(MODES_ALL_TAG)));
        json.put("sw", sw);
        json.put("bo", blackout);
        json.put("iden", identify);
        json.put("k_min", kMin);
        json.put("k_max", kMax);
        JSONObject cfg = new JSONObject();
        cfg.put("Int", f16(p, 1, 1f));
        // value conversions follow the app's LightModeConfig.newInstanceFromBleByte
        switch (mode) {
            case CCT:
                cfg.put("cct", (short) u16(p, 3));
                cfg.put("mg", p.length > 5 ? (float) ((float) (f16(p, 5, 1f) * 2.0 - 1.0) + 0.0001) : 0f);
                break;
            case HSI:
                cfg.put("h", f16(p, 3, 360f));
                cfg.put("s", f16(p, 5, 1f));
                break;
            case GEL:
                cfg.put("cct", p[5]);
                cfg.put("clear", p[6] == 1);
                cfg.put("gel", (short) u16(p, 3));
                cfg.put("brand", p[7]);
                break;
            case XYY:
                cfg.put("x", (float) (f16(p, 3, 1f) + 0.0004));
                cfg.put("y", (float) (f16(p, 5, 1f) + 0.0004));
                break;
            case SOURCE:
                cfg.put("category", p[3]);
                cfg.put("src", p[4]);
                break;
            case EFFECT:
                cfg.put("effect", p[3]);
                break;
            case RGBW:
                cfg.put("r", (float) (f16(p, 3, 1f) + 0.0004));
                cfg.put("g", (float) (f16(p, 5, 1f) + 0.0004));
                cfg.put("b", (float) (f16(p, 7, 1f) + 0.0004));
                cfg.put("w", (float) (f16(p, 9, 1f) + 0.0004));
                cfg.put("y", (float) ((p.length >= 14 ? f16(p, 11, 1f) : 0) + 0.0004));
                cfg.put("cali", p.length >= 14 && p[13] == 1);
                break;
        }
        json.put("cfg", cfg);
        return json;
    }

    /**
     * Stores a LightMode JSON ({"mode", "bo", optional "iden" and "cfg"}), turned into mode bytes as
     * the app's configs export them. An unknown mode changes nothing.
     */
    public synchronized void writeJson(JSONObject json) throws JSONException {
        int m = -1;
        for (int i = 0; i < MODE_STRINGS.length; i++) {
            if (MODE_STRINGS[i].equalsIgnoreCase(json.getString("mode"))) m = i;
        }
        if (m < 0) return;
        boolean bo = json.optBoolean("bo", blackout);
        boolean iden = json.optBoolean("iden", identify);
        JSONObject cfg = json.optJSONObject("cfg");
        byte[] p;
        if (cfg == null) {
            p = payloads[m].clone();
        } else {
            p = new byte[payloads[m].length];
            switch (m) {
                case CCT:
                    p = new byte[7];
                    put16(p, 3, (short) cfg.getInt("cct"));
                    put16(p, 5, frac((float) (cfg.getDouble("mg") + 1.0) / 2));
                    break;
                case HSI:
                    put16(p, 3, frac((float) cfg.getDouble("h") / 360));
                    put16(p, 5, frac((float) cfg.getDouble("s")));
                    break;
                case GEL:
                    p = new byte[8];
                    put16(p, 3, (short) cfg.getInt("gel"));
                    p[5] = (byte) cfg.getInt("cct");
                    p[6] = (byte) (cfg.getBoolean("clear") ? 1 : 0);
                    p[7] = (byte) cfg.optInt("brand", 0);
                    break;
                case XYY:
                    put16(p, 3, frac((float) cfg.getDouble("x")));
                    put16(p, 5, frac((float) cfg.getDouble("y")));
                    break;
                case SOURCE:
                    p[3] = (byte) cfg.getInt("category");
                    p[4] = (byte) cfg.getInt("src");
                    break;
                case EFFECT:
                    p = new byte[5];
                    p[3] = (byte) cfg.getInt("effect");
                    JSONObject opt = cfg.optJSONObject("opt");
                    JSONObject optCfg = opt == null ? null : opt.optJSONObject("cfg");
                    p[4] = (byte) (optCfg == null ? 2 : optCfg.optInt("status", 2));
                    break;
                case RGBW:
                    p = new byte[13];
                    put16(p, 3, frac((float) cfg.getDouble("r")));
                    put16(p, 5, frac((float) cfg.getDouble("g")));
                    put16(p, 7, frac((float) cfg.getDouble("b")));
                    put16(p, 9, frac((float) cfg.getDouble("w")));
                    put16(p, 11, frac((float) cfg.optDouble("y", 0)));
                    break;
            }
        }
        p[0] = (byte) ((iden ? 0x80 : 0) | (bo ? 0x10 : 0) | m);
        put16(p, 1, cfg != null && cfg.has("Int") ? frac((float) cfg.getDouble("Int")) : intensity);
        writeMode(p);
    }

    private static int frac(float v) {
        return ((int) (v * 65535)) & 0xFFFF;
    }

    private static float f16(byte[] b, int off, float mul) {
        return u16(b, off) / 65535f * mul;
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    private static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }
}
