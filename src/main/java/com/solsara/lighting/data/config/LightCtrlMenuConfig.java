/*
 * Holds the light's control-menu settings and converts them to and from a device byte payload.
 * newInstanceFromByteArray accepts a 2-byte or 11-byte array. Byte 1 packs the dimming curve, the
 * extend-low-light flag, the calibrated-RGBW flag and the render mode. The 11-byte form adds white
 * points for HSI and RGBW and a CCT profile. The payload length also sets supportTintAndHue, and
 * exportToBLeArray uses that flag to pick the output length again. dimming_curve doubles as a
 * sentinel: -1 means nothing has been set. getCommandType and the exporter both branch on that
 * value.
 */
package com.solsara.lighting.data.config;

import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.utils.DataUtils;

public class LightCtrlMenuConfig extends LightBaseData {

    private int dimming_curve = -1; //  -1 not set
    private boolean extend_low_light;
    private boolean calibrated_rgbw;
    private int render_mode;

    /**
     * Set true only by the 11-byte parse path. It decides whether exportToBLeArray emits 11 bytes
     * or 2.
     */
    public boolean supportTintAndHue = false;

    private int hsi_wp_cct;
    private float hsi_wp_mg;
    private int rgbw_wp_cct;
    private float rgbw_wp_mg;

    private int cct_profile;
    public int getHsi_cct() {
        return hsi_wp_cct;
    }

    public float getHsi_mg() {
        return hsi_wp_mg;
    }

    public int getRgbw_cct() {
        return rgbw_wp_cct;
    }

    public float getRgbw_mg() {
        return rgbw_wp_mg;
    }


    public int getDimming_curve() {
        return dimming_curve;
    }

    public void setDimming_curve(int dimming_curve) {
        this.dimming_curve = dimming_curve;
    }

    public void setExtend_low_light(boolean extend_low_light) {
        this.extend_low_light = extend_low_light;
    }

    public void setcalibrated_rgbw(boolean calibrated_rgbw) {
        this.calibrated_rgbw = calibrated_rgbw;
    }

    public void setRender_mode(int render_mode) {
        this.render_mode = render_mode;
    }

    public boolean getcalibrated_rgbw() {
        return calibrated_rgbw;
    }

    public int getRender_mode() {
        return render_mode;
    }

    public boolean getExtend_low_light() {
        return extend_low_light;
    }

    public boolean calibrated_rgbw() {
        return calibrated_rgbw;
    }

    public int render_mode() {
        return render_mode;
    }

    public void setHsi_wp_mg(float hsi_wp_mg) {
        this.hsi_wp_mg = hsi_wp_mg;
    }

    public void setHsi_wp_cct(int hsi_wp_cct) {
        this.hsi_wp_cct = hsi_wp_cct;
    }

    public void setRgbw_wp_mg(float rgbw_wp_mg) {
        this.rgbw_wp_mg = rgbw_wp_mg;
    }

    public void setRgbw_wp_cct(int rgbw_wp_cct) {
        this.rgbw_wp_cct = rgbw_wp_cct;
    }

    public int getCct_profile() {
        return cct_profile;
    }

    public void setCct_profile(int cct_profile) {
        this.cct_profile = cct_profile;
    }

    @Override
    public int getCommandType() {
        // Maps the curve to a command code: -1 (the unset default) gives 5, -2 gives -5, and any
        // other value, including a real curve, gives 6.
        if (dimming_curve == -1) {
            return 5;
        } else if (dimming_curve == -2) {
            return -5;
        } else {
            return 6;
        }
    }
    public String getJsonString() {
        return null;
    }

    public static LightBaseData newInstanceFromByteArray(byte[] array) {

        // Any other length, or null, yields null, so callers must handle a missing config.
        if (array == null || (array.length != 2 && array.length != 11)) return null;

        LightCtrlMenuConfig config = new LightCtrlMenuConfig();
        // All four menu settings are unpacked from the single byte at index 1 by separate
        // DataUtils helpers.
        config.setDimming_curve(DataUtils.getDimmingCurve(array[1]));
        config.setExtend_low_light(DataUtils.getExtendLowLight(array[1]));
        config.setcalibrated_rgbw(DataUtils.getCalibratedRGBW(array[1]));
        config.setRender_mode(DataUtils.getRenderMode(array[1]));

        // A 2-byte payload carries no white-point data, so those fields keep their defaults of 0.
        if (array.length == 2) {
            config.supportTintAndHue = false;
            return config;
        }

        config.supportTintAndHue = true;
        config.setHsi_wp_cct(DataUtils.DATA16_TO_SHORT(array, 2));

        float mg = DataUtils.DATA16_TO_FLOAT(array, 4, 2.0f);
        // The decoded value is shifted down by 1.0. Anything that ends below -1.0 is replaced by
        // 0.0001f instead of being kept.
        config.setHsi_wp_mg((float) (mg - 1.0));
        if (config.getHsi_mg() < -1.0f) config.setHsi_wp_mg(0.0001f);

        config.setRgbw_wp_cct(DataUtils.DATA16_TO_SHORT(array, 6));
        float mg2 = DataUtils.DATA16_TO_FLOAT(array, 8, 2.0f);
        config.setRgbw_wp_mg((float) (mg2 - 1.0));
        if (config.getRgbw_mg() < -1.0f) config.setRgbw_wp_mg(0.0001f);

        int cct_profile= DataUtils.getcctprofile(array[10]);
        config.setCct_profile(cct_profile);

        return config;
    }

    public byte[] exportToBLeArray() {

        // Until a dimming curve is set, the default -1 makes this return null, so an untouched
        // config sends nothing.
        if (dimming_curve == -1) return null;

        byte[] array = new byte[supportTintAndHue ? 11:2];
        array[0] = 0;

        // The four settings are packed back into one byte, mirroring the four readers used in the
        // parser.
        byte menuData = DataUtils.setLightCtrlMenuInfo(this.dimming_curve,
                this.extend_low_light, this.calibrated_rgbw, this.render_mode);

        array[1] = menuData;

        if (!supportTintAndHue) return array;

        // Bytes 2-3 and 4-5 hold the HSI white point, bytes 6-7 and 8-9 the RGBW one, and byte 10
        // the profile, matching the parse offsets.
        System.arraycopy(DataUtils.SHORT_TO_DATA16((short) this.hsi_wp_cct), 0, array, 2, 2);

        // Maps mg from [-1, 1] to [0, 1], so for example 0.5 becomes 0.75.
        float mg1 = (this.hsi_wp_mg + 1f) / 2;
        System.arraycopy(DataUtils.FLOAT_TO_DATA16(mg1), 0, array, 4, 2);

        System.arraycopy(DataUtils.SHORT_TO_DATA16((short) this.rgbw_wp_cct), 0, array, 6, 2);

        float mg2 = (this.rgbw_wp_mg + 1f) / 2;
        System.arraycopy(DataUtils.FLOAT_TO_DATA16(mg2), 0, array, 8, 2);
        // The profile is written as its raw low byte, while the parser reads it back through
        // DataUtils.getcctprofile.
        array[10] =(byte) this.cct_profile;
        return array;
    }


}
