/*
 * Shows and edits the connected light's control-menu and system-menu settings, and polls its
 * temperature, voltage, firmware version and serial number. onCreateView binds the views and, when
 * a device is connected, registers this fragment as its data listener and starts two
 * self-rescheduling handler loops: one requests both menu configs every 3 s, the other requests
 * temperature and voltage every 5 s. Replies arrive in onDataAvailable, which stores them and
 * posts runnables that update the chips, seek bar and text. User edits change the last received
 * config, set its address to -1 and send it back. stopRefresh unregisters the listener and cancels
 * every loop.
 */
package com.solsara.lighting.UI.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.ChipGroup;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightTempVolt;
import com.solsara.lighting.data.config.LightCtrlMenuConfig;
import com.solsara.lighting.data.config.LightSysMenuConfig;

public class TabDeviceSettingFragment extends Fragment implements LightDevice.DeviceDataCallback {
    ChipGroup curveGroup;
    ChipGroup rgbwGroup;
    ChipGroup renderGroup;
    ChipGroup lowLightGroup;
    ChipGroup fanGroup;

    TextView lcdLabel;
    SeekBar seekBarLcd;
    View chipoff;

    LightDevice device;

    /**
     * Static, so the values are shared by all instances. They stay null until the device answers,
     * and onCreateView resets them so a new view never starts from an old reply.
     */
    static LightCtrlMenuConfig CtrlConfig;
    static LightSysMenuConfig SysConfig;
    TextView renderLabel;
    View renderBlank;
    View rgbwBlank;
    /**
     * The position of a chip id in these arrays is the value sent to and read from the device; for
     * example, chip_log at index 1 means setDimming_curve(1).
     */
    public static int[] CurChipIds = {R.id.chip_exp, R.id.chip_log, R.id.chip_linear, R.id.chip_scurve};
    public static int[] LowLightChipIds = {R.id.chips_low_light_disable, R.id.chips_low_light_enable};
    public static int[] rgbwChipIds = {R.id.chip_disable, R.id.chip_enable};
    public static int[] rendermodeChipIds = {R.id.chip_high_color, R.id.chip_high_output};
    public static int[] fanChipIds = {R.id.chips_high, R.id.chips_mid, R.id.chips_low, R.id.chips_off, R.id.chips_auto};

    /**
     * Built without a Looper argument, so it runs callbacks on the looper of the thread that
     * constructs the fragment; every view update here goes through it.
     */
    Handler mainHandler = new Handler();

    TextView txtFirmWareVersion;
    TextView txtPowerValue;
    TextView txtSerial;
    TextView txtTemp;

    LightTempVolt lightTempVolt;

    /**
     * Reschedules itself even when no device is found, so it keeps retrying until a
     * removeCallbacks call stops it.
     */
    Runnable tempVoltRunnable = new Runnable() {
        @Override
        public void run() {
            if(device == null)
                device = LightManager.getInstance().getConnectedDevice();
            if (device != null) {
                LightTempVolt lightTempVolt = new LightTempVolt();
                device.sendCommand(lightTempVolt);
            }
            // Reposts this same Runnable object, which is why removeCallbacks(tempVoltRunnable)
            // can stop the loop.
            mainHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Requests both menu configs; the answers come back through onDataAvailable and fill
     * CtrlConfig and SysConfig.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(device == null)
                device = LightManager.getInstance().getConnectedDevice();
            if (device != null) {
                LightCtrlMenuConfig lightConfig = new LightCtrlMenuConfig();
                device.sendCommand(lightConfig);

                LightSysMenuConfig lightSysMenuConfig = new LightSysMenuConfig();
                device.sendCommand(lightSysMenuConfig);
            }
            mainHandler.postDelayed(this, 3000);
        }
    };

    ChipGroup.OnCheckedChangeListener chipsListener = new ChipGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(ChipGroup group, int checkedId) {
            // Edits are dropped until both configs have arrived, because each branch changes and
            // resends a received config object.
            if (CtrlConfig != null && SysConfig != null) {
                device = LightManager.getInstance().getConnectedDevice();
                if (device == null)
                    return;

                CtrlConfig.setDeviceAddr((byte) -1);

                if (group == curveGroup) {
                    // getIndexofArray returns -1 for an id that is not in the array, and that -1
                    // is passed to the setter unchanged.
                    int idx = getIndexofArray(CurChipIds, checkedId);
                    CtrlConfig.setDimming_curve(idx);
                    device.sendCommand(CtrlConfig);
                }
                else if (group == renderGroup) {
                    int idx = getIndexofArray(rendermodeChipIds, checkedId);
                    CtrlConfig.setRender_mode(idx);
                    device.sendCommand(CtrlConfig);
                } else if (group == lowLightGroup) {
                    int idx = getIndexofArray(LowLightChipIds, checkedId);
                    // Only index 1, the enable chip, turns the feature on; any other index,
                    // including -1, turns it off.
                    CtrlConfig.setExtend_low_light(idx == 1);
                    device.sendCommand(CtrlConfig);
                } else if (group == fanGroup) {
                    int idx = getIndexofArray(fanChipIds, checkedId);
                    SysConfig.setFan(idx);
                    device.sendCommand(SysConfig);
                }

            }
        }
    };


    /**
     * Each seek bar step is 10 brightness units. With max 100/10 = 10 steps, a progress of 7 sends
     * brightness 70.
     */
    final public int lcdstep = 10;
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The fromUser check keeps the setProgress call in dataAvailableRunnable from sending
            // the value back to the device.
            if (fromUser && SysConfig != null && device != null) {
                SysConfig.setLcd_brightness(progress * lcdstep);
                Log.i("DeviceSetting", "progress change LCD is : " + SysConfig.getLcd_brightness());
                lcdLabel.setText(String.format("%s %d",
                        LightApplication.appContext.getString(R.string.lcd_brightness),
                        SysConfig.getLcd_brightness()));
                SysConfig.setDeviceAddr((byte) -1);
                device.sendCommand(SysConfig);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device_setting, container, false);
        seekBarLcd = v.findViewById(R.id.lcd_brightness_seek);
        seekBarLcd.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarLcd.setOnTouchListener(UiUtils.childFirstListener);
        seekBarLcd.setProgressDrawable(this.getContext().getDrawable(R.drawable.bg_gradient_blackwhite));

        seekBarLcd.setMax(100 / lcdstep);
        lcdLabel = v.findViewById(R.id.lcd_brightness_lable);

        curveGroup = v.findViewById(R.id.chipsCurve);
        renderGroup = v.findViewById(R.id.chips_render_mode);
        lowLightGroup = v.findViewById(R.id.chips_low_light);
        fanGroup = v.findViewById(R.id.chips_fan);

        renderLabel = v.findViewById(R.id.rendermode_lable);
        renderBlank = v.findViewById(R.id.render_blank);
        rgbwBlank = v.findViewById(R.id.rgwb_blank);
        chipoff = v.findViewById(R.id.chips_off);
        // Hides the fan "off" chip, which is fanChipIds[3], so the user cannot pick index 3.
        chipoff.setVisibility(View.GONE);

        curveGroup.setOnCheckedChangeListener(chipsListener);
        renderGroup.setOnCheckedChangeListener(chipsListener);
        lowLightGroup.setOnCheckedChangeListener(chipsListener);
        fanGroup.setOnCheckedChangeListener(chipsListener);

        txtFirmWareVersion = v.findViewById(R.id.firmware_version);
        txtPowerValue = v.findViewById(R.id.power_value);
        txtSerial = v.findViewById(R.id.serial_no);
        txtTemp = v.findViewById(R.id.temp_value);

        CtrlConfig = null;
        SysConfig = null;
        device = LightManager.getInstance().getConnectedDevice();
        if (device != null) {
            // Sets the render-mode visibility from the device's own flag first;
            // dataAvailableRunnable later replaces it with CtrlConfig.supportTintAndHue.
            setSupportTintHue(device.supportTintAndHueFeature());

            device.addDeviceDataListener(this);
            // The loops start only when a device is connected here; refresh() starts them even
            // when none is connected.
            mainHandler.post(refreshRunnable);
            mainHandler.post(tempVoltRunnable);
        }

        return v;
    }

    /**
     * Linear search that returns the first matching index, or -1 when the value is not found.
     */
    private int getIndexofArray(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value)
                return i;
        }
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Restarts polling, for example after a device change, and clears the info text until new
     * readings arrive.
     */
    public void refresh() {
        device = LightManager.getInstance().getConnectedDevice();
        if (device != null)
            device.addDeviceDataListener(this);

        // Passing null removes every pending callback and message, so reposting the loops cannot
        // run two copies of the same loop.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.post(refreshRunnable);
        mainHandler.post(tempVoltRunnable);
        // Posted rather than called directly, so the visibility change runs on the handler's
        // thread after the loops have been queued.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (device != null)
                    setSupportTintHue(device.supportTintAndHueFeature());
            }
        });
        // The views exist only after onCreateView, so refresh() may be called before the view is
        // built; all four fields are assigned together, so checking one is enough.
        if (txtFirmWareVersion != null) {
            txtFirmWareVersion.setText("");
            txtPowerValue.setText("");
            txtSerial.setText("");
            txtTemp.setText("");
        }
    }

    /**
     * Unregisters the listener and cancels the polling loops and pending UI updates.
     */
    public void stopRefresh() {
        LightDevice connectedDevice = LightManager.getInstance().getConnectedDevice();
        if (connectedDevice != null)
            connectedDevice.removeDeviceDataListener(this);
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.removeCallbacks(dataAvailableRunnable);
        mainHandler.removeCallbacks(tempVoltRunnable);
        mainHandler.removeCallbacks(updateTempRunnable);

        // The four removals above always run; the two config sends below happen only when a device
        // is connected.
        if (connectedDevice == null)
            return;

        LightCtrlMenuConfig lightConfig = new LightCtrlMenuConfig();
        lightConfig.setDimming_curve(-2);

        connectedDevice.sendCommand(lightConfig);

        LightSysMenuConfig lightSysMenuConfig = new LightSysMenuConfig();
        lightSysMenuConfig.setFan(-2);
        connectedDevice.sendCommand(lightSysMenuConfig);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopRefresh();
    }

    /**
     * Shows or hides the render-mode label, its chips and both spacer views together.
     */
    private void setSupportTintHue(boolean support) {
        if (support) {
            renderLabel.setVisibility(View.VISIBLE);
            renderGroup.setVisibility(View.VISIBLE);
            renderBlank.setVisibility(View.VISIBLE);
            rgbwBlank.setVisibility(View.VISIBLE);
        } else {
            renderLabel.setVisibility(View.GONE);
            renderGroup.setVisibility(View.GONE);
            renderBlank.setVisibility(View.GONE);
            rgbwBlank.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the latest received configs into the controls, using the same index-to-chip mapping
     * as the listeners.
     */
    Runnable dataAvailableRunnable = new Runnable() {
        @Override
        public void run() {
            if (CtrlConfig != null) {
                setSupportTintHue(CtrlConfig.supportTintAndHue);
                // Out-of-range curve values leave the current chip selection unchanged instead of
                // indexing past the array.
                if (CtrlConfig.getDimming_curve() >= 0 && CtrlConfig.getDimming_curve() < CurChipIds.length) {
                    curveGroup.check(CurChipIds[CtrlConfig.getDimming_curve()]);
                }
                lowLightGroup.check(LowLightChipIds[CtrlConfig.getExtend_low_light() ? 1 : 0]);
                // The render chip is checked only when the device reports tint and hue support,
                // because otherwise the group is hidden.
                if (CtrlConfig.supportTintAndHue && CtrlConfig.getRender_mode() >= 0
                        && CtrlConfig.getRender_mode() < rendermodeChipIds.length) {
                    renderGroup.check(rendermodeChipIds[CtrlConfig.getRender_mode()]);
                }
            }
            if (SysConfig != null) {
                // Integer division: a brightness of 75 gives progress 7, while the label still
                // shows 75.
                seekBarLcd.setProgress(SysConfig.getLcd_brightness() / lcdstep);
                lcdLabel.setText(String.format("%s %d",
                        LightApplication.appContext.getString(R.string.lcd_brightness),
                        SysConfig.getLcd_brightness()));

                int fanId = SysConfig.getFan();
                if (fanId >= 0 && fanId < fanChipIds.length) {
                    fanGroup.check(fanChipIds[fanId]);
                }
            }
        }
    };

    /**
     * Stores each reply type in its own field and posts the matching UI update through mainHandler
     * instead of touching views here.
     */
    @Override
    public void onDataAvailable(LightBaseData data) {
        if (data instanceof LightCtrlMenuConfig) {
            CtrlConfig = (LightCtrlMenuConfig) data;
            mainHandler.post(dataAvailableRunnable);
        }
        if (data instanceof LightSysMenuConfig) {
            SysConfig = (LightSysMenuConfig) data;
            mainHandler.post(dataAvailableRunnable);
        }
        if (data instanceof LightTempVolt) {
            lightTempVolt = (LightTempVolt) data;
            mainHandler.post(updateTempRunnable);
        }
    }

    /**
     * Shows the last temperature and voltage reply; for example, a temperature of 25.04 is shown
     * as "25.0°C".
     */
    Runnable updateTempRunnable = new Runnable() {
        @Override
        public void run() {
            if (lightTempVolt != null) {
                txtTemp.setText(String.format("%.1f°C", lightTempVolt.getTemp()));
                txtPowerValue.setText(String.format("DC %.1fV", lightTempVolt.getVolt()));
                txtFirmWareVersion.setText(lightTempVolt.getFwVersion());
                txtSerial.setText(lightTempVolt.getSn());
            }
        }
    };


}
