/*
 * Lets the user set the white point of the connected light: a colour temperature in Kelvin and a
 * tint from -1 to 1, stored as HSI or RGBW values depending on the mode string. When a device is
 * connected at view creation, the fragment registers as its data listener and sends a fresh
 * LightCtrlMenuConfig every second. Each LightCtrlMenuConfig that comes back is kept in the static
 * WhitePointConfig, and a UI refresh is posted to the main handler. Seek bar moves and dialog
 * entries write into that same shared config and send it back with the device address set to byte
 * -1. setMode must be called before onCreateView, which calls equalsIgnoreCase on mode.
 */
package com.solsara.lighting.UI.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.ChipGroup;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.config.LightCtrlMenuConfig;

import java.util.Locale;

public class WhitePointFragment extends Fragment implements LightDevice.DeviceDataCallback {

    private final String             TAG                    = "WhitePointFragment";
    /**
     * Kelvin per seek bar step. With the default 2000 to 20000 K range, the CCT bar gets (20000 -
     * 2000) / 50 = 360 steps.
     */
    public final static int          CCT_STEP               = 50;
    /**
     * An id's position here is the calibration flag: position 1 means calibrated, while position 0
     * or an id not in the array (index -1) means not calibrated.
     */
    public static       int[]        rgbwChipIds            = new int[]{R.id.chip_disable, R.id.chip_enable};
    /**
     * Handles the tint dialog. Text that fails to parse is caught and dropped, and values outside
     * -1..1 are silently ignored. A valid value updates the label, moves the bar (0.5 gives
     * progress 150) and is sent to the device.
     */
    DialogUtils.onDialogResultCallback dlgMagCct = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String s) {
            if (s != null && s.length() > 0) {
                try {
                    float mag = Float.parseFloat(s);
                    if (mag >= -1.0f && mag <= 1.0f) {
                        String prefix = LightApplication.appContext.getResources().getString(R.string.gm);
                        tintValue.setText(String.format("%s: %.2f", prefix, mag));
                        seekBarMag.setProgress(convertMagProgress(mag));
                        onTintChange(mag);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Handles the CCT dialog. Out-of-range or unparsable input is ignored, and accepted input is
     * snapped to a CCT_STEP multiple before it is shown and sent.
     */
    DialogUtils.onDialogResultCallback dlgCctCb = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String s) {
            if (s != null && s.length() > 0) {
                try {
                    int cct = Integer.parseInt(s);
                    if (cct >= kmin && cct <= kmax) {
                        String prefix = LightApplication.appContext.getResources().getString(R.string.cct);
                        // 按步长取整
                        int cctKelvin = Math.round(cct / (float) CCT_STEP) * CCT_STEP;
                        mEditKelvin.setText(String.format("%s: %d K", prefix, cctKelvin));
                        seekBarCct.setProgress(kelvinToProgress(cctKelvin));
                        onCctChange(cctKelvin);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Kelvin limits shared by both conversions, the CCT bar maximum and the dialog range check. If
     * either is zero, both conversions return 0.
     */
    int kmin         = 2000;
    int kmax         = 20000;
    String mode  = null;
    LightDevice device ;
    View rootView;
    AlertDialog dlg;
    /**
     * Bound to the looper of the thread that constructs the fragment. Both runnables run on it.
     */
    Handler                            mainHandler     = new Handler();
    TextView                           title;
    ChipGroup.OnCheckedChangeListener  chipsListener   = new ChipGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(ChipGroup chipGroup, int checkedId) {
            // Calibration cannot be sent until a config has been received, because there is
            // nothing to modify yet.
            if (WhitePointConfig == null) {
                return;
            }
            device = LightManager.getInstance().getConnectedDevice();
            if (chipGroup == rgbwGroup) {
                // 设置RGBW标定值
                setUiEnabled(getIndexofArray(rgbwChipIds, checkedId) == 1);
                WhitePointConfig.setcalibrated_rgbw(getIndexofArray(rgbwChipIds, checkedId) == 1);
                WhitePointConfig.setDeviceAddr((byte) -0x01);
                if (device != null) {
                    device.sendCommand(WhitePointConfig);
                }
            }
        }
    };
    ChipGroup                          rgbwGroup;
    TextView rgbwLabel;
    /**
     * Static, so it is shared by every instance. It is null until the first config arrives, and
     * chip, CCT and tint changes are ignored until then.
     */
    static LightCtrlMenuConfig       WhitePointConfig;

    /**
     * Polls the device once per second by sending a new LightCtrlMenuConfig. Replies arrive
     * through onDataAvailable.
     */
    Runnable                           refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (device == null) {
                device = LightManager.getInstance().getConnectedDevice();
            }
            if (device != null) {
                LightCtrlMenuConfig refreshConfig = new LightCtrlMenuConfig();
                device.sendCommand(refreshConfig);
            }
            // Reschedules itself even when no device is found. The loop stops only when
            // onDestroyView removes the callback.
            mainHandler.postDelayed(refreshRunnable, 1000);
        }
    };

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Linear search that returns the position of id in ids, or -1 if it is absent.
     */
    private int getIndexofArray(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    SeekBar.OnSeekBarChangeListener mSeekMagOnChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are sent. Calls to setProgress from the dialog or from the data
            // refresh report fromUser as false, so they do not echo back to the device.
            if (fromUser) {
                String prefix = LightApplication.appContext.getResources().getString(R.string.gm);
                float mag = convertProgressMag(progress);
                tintValue.setText(String.format("%s: %.2f", prefix, mag));
                onTintChange(mag);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Maps bar progress 0..200 to a tint of about -1..1: 0 gives -0.99999, 150 gives 0.50001 and
     * 200 gives 1.00001. The small offset is hidden by the two-decimal labels.
     */
    private float convertProgressMag(int progress) {
        float mag = ((progress) - 99.999f) / 100;
        if (mag == -(float)0.0) {
            mag = (float) 0.0;
        }
        return mag;
    }

    /**
     * Inverse of the tint mapping: -1 gives 0, 0 gives 100 and 0.5 gives 150.
     */
    private int convertMagProgress(float mag) {
        return Math.round(mag * 100 + 100);
    }

    /**
     * Progress counts CCT_STEP steps above kmin, and the result is clamped to the range. For
     * example, progress 10 gives 2000 + 500 = 2500 K.
     */
    int progressToKelvin(int progress) {
        if (kmin == 0 || kmax == 0)
            return 0;
        int cct = kmin + CCT_STEP * progress;
        if (cct > kmax) {
            cct = kmax;
        }
        if (cct < kmin) {
            cct = kmin;
        }
        return cct;
    }

    /**
     * Clamps to the range, then uses integer division, which drops any remainder. For example,
     * 2525 K gives 525 / 50 = 10, and 25000 K is clamped to 20000 K, which gives 360.
     */
    int kelvinToProgress(int cct) {
        if (kmin == 0 || kmax == 0) {
            return 0;
        }
        if (cct > kmax) {
            cct = kmax;
        }
        if (cct < kmin) {
            cct = kmin;
        }
        int progress = (cct - kmin) / CCT_STEP;
        return progress;
    }

    /**
     * 0-360
     */
    SeekBar     seekBarCct;
    TextView mEditKelvin;
    TextView tintValue;
    SeekBar     seekBarMag;
    SeekBar.OnSeekBarChangeListener mSeekCctOnChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Same echo guard as the tint bar: only user drags update the label and send the new
            // CCT.
            if (fromUser) {
                String prefix = LightApplication.appContext.getResources().getString(R.string.cct);

                int cctKelvin = progressToKelvin(progress);
                mEditKelvin.setText(String.format("%s: %d K", prefix, cctKelvin));
                onCctChange(cctKelvin);

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    /**
     * The Bundle stays empty and carries no mode, so the caller must still call setMode.
     */
    public static WhitePointFragment newInstance() {
        WhitePointFragment fragment = new WhitePointFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whitepoint, container, false);
        // The device is captured once here. Listener registration and polling below depend on a
        // device being connected at this point.
        device = LightManager.getInstance().getConnectedDevice();
        rootView = view;

        seekBarMag = view.findViewById(R.id.cctSeekTint);
        // A range of 200 puts neutral tint at the centre, progress 100.
        seekBarMag.setMax(200);
        seekBarMag.setOnSeekBarChangeListener(mSeekMagOnChange);
        seekBarMag.setOnTouchListener(UiUtils.childFirstListener);

        seekBarCct = view.findViewById(R.id.cct_seek);
        seekBarCct.setOnSeekBarChangeListener(mSeekCctOnChange);
        seekBarCct.setOnTouchListener(UiUtils.childFirstListener);
        seekBarCct.setMax( (kmax - kmin) / CCT_STEP);

        mEditKelvin = view.findViewById(R.id.edit_kelvin);
        // Shows the midpoint, 11000 K, without the prefix until the first config arrives.
        mEditKelvin.setText(String.valueOf( (kmax+kmin)/2 ) );
        mEditKelvin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = String.format("%s  ( %d ~ %d)",
                        LightApplication.appContext.getResources().getString(R.string.cct), kmin, kmax);
                dlg = DialogUtils.showInputDialog(getContext(), title, String.valueOf(progressToKelvin(seekBarCct.getProgress())), InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_NORMAL, dlgCctCb);
            }
        });


        tintValue = view.findViewById(R.id.tint_value);
        tintValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = LightApplication.appContext.getResources().getString(R.string.gm) + "  ( -1.0 ~ 1.0)";
                // Prefilled with Locale.US so that the decimal separator is '.', which
                // Float.parseFloat in dlgMagCct can parse.
                dlg = DialogUtils.showInputDialog(getContext(), title, String.format(Locale.US, "%.2f", convertProgressMag(seekBarMag.getProgress())), InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED, dlgMagCct);
            }
        });

        // Saves the old drawable's bounds and applies them to the replacement, so the new
        // background is drawn in the same area as the old one.
        Rect bd = seekBarMag.getProgressDrawable().getBounds();
        seekBarMag.setProgressDrawable(UiUtils.getTintDrawable(LightApplication.appContext));
        seekBarMag.getProgressDrawable().setBounds(bd);

        bd = seekBarCct.getProgressDrawable().getBounds();
        seekBarCct.setProgressDrawable(UiUtils.getCctSliderBgDrawable(LightApplication.appContext));
        seekBarCct.getProgressDrawable().setBounds(bd);

        if (device != null) {
            device.addDeviceDataListener(this);
            mainHandler.post(refreshRunnable);
        }
        rgbwGroup = view.findViewById(R.id.chips_calibrated);
        rgbwGroup.setOnCheckedChangeListener(chipsListener);
        rgbwLabel = view.findViewById(R.id.calibrated_lable);

        title = view.findViewById(R.id.whitle_point_title);
        // In HSI mode the RGBW calibration chips are hidden. In any other mode they are shown.
        if (mode.equalsIgnoreCase("HSI")) {
            title.setText(R.string.hsi_white_point);
            rgbwLabel.setVisibility(View.GONE);
            rgbwGroup.setVisibility(View.GONE);
        } else {
            title.setText(R.string.rgbw_white_point);
            rgbwLabel.setVisibility(View.VISIBLE);
            rgbwGroup.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Writes the tint into the HSI field when mode is "HSI" (case-insensitive) and into the RGBW
     * field otherwise, then sends the whole shared config. The value is dropped if no config has
     * arrived yet.
     */
    private void onTintChange(float mag) {
        if (WhitePointConfig == null) {
            return;
        }
        if ("HSI".equalsIgnoreCase(mode)) {
            WhitePointConfig.setHsi_wp_mg(mag);
        } else {
            WhitePointConfig.setRgbw_wp_mg(mag);
        }

        LightDevice device = LightManager.getInstance().getConnectedDevice();
        if (device != null) {
            WhitePointConfig.setDeviceAddr((byte) -0x01);
            device.sendCommand(WhitePointConfig);
        }
    }

    /**
     * Same flow as onTintChange, but for colour temperature.
     */
    private void onCctChange(int cct) {
        if (WhitePointConfig == null) {
            return;
        }
        if ("HSI".equalsIgnoreCase(mode)) {
            WhitePointConfig.setHsi_wp_cct(cct);
        } else {
            WhitePointConfig.setRgbw_wp_cct(cct);
        }

        LightDevice device = LightManager.getInstance().getConnectedDevice();
        if (device != null) {
            WhitePointConfig.setDeviceAddr((byte) -0x01);
            device.sendCommand(WhitePointConfig);
        }

    }


    /**
     * Copies the stored config into the widgets on the handler's thread. In RGBW mode it also
     * syncs the calibration chip and the enabled state of the controls.
     */
    Runnable dataAvailableRunnable = new Runnable() {
        @Override
        public void run() {

            if (WhitePointConfig != null) {
                int cct;
                float mag;
                if (mode.equalsIgnoreCase("RGBW")) {
                    cct = WhitePointConfig.getRgbw_cct();
                    mag = WhitePointConfig.getRgbw_mg();
                    rgbwGroup.check(rgbwChipIds[WhitePointConfig.getcalibrated_rgbw() ? 1 : 0]);
                    setUiEnabled(WhitePointConfig.getcalibrated_rgbw());
                } else {
                    cct = WhitePointConfig.getHsi_cct();
                    mag = WhitePointConfig.getHsi_mg();
                }
                // Skips widget updates while the views are not yet bound.
                if (seekBarMag != null) {
                    seekBarMag.setProgress(convertMagProgress(mag));
                    seekBarCct.setProgress(kelvinToProgress(cct));

                    String prefixCct = LightApplication.appContext.getResources().getString(R.string.cct);
                    String prefixMag = LightApplication.appContext.getResources().getString(R.string.gm);

                    mEditKelvin.setText(String.format("%s: %d K", prefixCct, cct));
                    // A tiny negative value such as -0.0004 would print as "-0.00", so it is shown
                    // as 0.00 instead.
                    if((mag < 0.0) && (Math.abs(mag) < 0.001))
                    {
                        mag = 0.0f;
                    }
                    tintValue.setText(String.format("%s: %.2f", prefixMag, mag));
                }
            }
        }
    };

    /**
     * Every LightCtrlMenuConfig replaces the shared static config. When supportTintAndHue is false
     * the config is still stored, so later edits modify it, but the UI is not refreshed.
     */
    @Override
    public void onDataAvailable(LightBaseData data) {
        if (data instanceof LightCtrlMenuConfig) {
            WhitePointConfig = ((LightCtrlMenuConfig) data);

            if (!WhitePointConfig.supportTintAndHue) {
                Log.e(TAG, "two color device not support!");
                return;
            }
            mainHandler.post(dataAvailableRunnable);
        }
    }


    /**
     * Dims the bar drawables to alpha 0x50 of 0xff when the controls are disabled. Label taps are
     * blocked along with the bars.
     */
    private void setUiEnabled(boolean enabled) {
        seekBarMag.setEnabled(enabled);
        seekBarMag.getProgressDrawable().setAlpha(enabled? 0xff : 0x50);
        seekBarCct.setEnabled(enabled);
        seekBarCct.getProgressDrawable().setAlpha(enabled ? 0xff : 0x50);
        mEditKelvin.setEnabled(enabled);
        tintValue.setEnabled(enabled);
    }

    /**
     * Stops polling and drops any pending UI refresh before detaching, so neither runs against
     * destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LightDevice device = LightManager.getInstance().getConnectedDevice();
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.removeCallbacks(dataAvailableRunnable);

        // When a device is connected, a fresh config with dimming curve -2 is sent as the view is
        // torn down.
        LightCtrlMenuConfig config = new LightCtrlMenuConfig();
        config.setDimming_curve(-2);
        if (device != null) {
            device.sendCommand(config);
        }

        if (device != null) {
            device.removeDeviceDataListener(this);
        }
        // Dismisses whichever input dialog was opened last, if there was one.
        if (dlg != null) {
          dlg.dismiss();
        }
    }

}
