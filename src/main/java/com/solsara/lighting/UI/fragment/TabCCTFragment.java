/*
 * Drives a colour-temperature control screen: a kelvin slider, a green-magenta tint slider, three
 * kelvin preset chips, numeric input dialogs for both values and a single-choice profile list.
 * Slider positions are the stored state: progressToKelvin and kelvinToProgress map the kelvin
 * slider in CCT_STEP steps above kmin, and convertProgressMag and convertMagProgress map the
 * 0..200 tint slider to -1..1. updateValueToUI loads a LightCCTConfig into the controls and sets
 * the kelvin range, and every user edit calls notifyUiValueChange, while getCurrentValue rebuilds
 * a LightCCTConfig from the sliders. While the screen is shown, refreshRunnable keeps requesting
 * the control menu config; replies reach onDataAvailable, which updates the open profile dialog.
 * closeDrawer dismisses dialogs, stops the polling and sends a final menu config.
 */
package com.solsara.lighting.UI.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.utils.CustomRangeInputFilter;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.UI.view.ProtractorView;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.config.LightCCTConfig;
import com.solsara.lighting.data.config.LightCtrlMenuConfig;
import com.solsara.lighting.data.config.LightModeConfig;

import java.util.Locale;

public class TabCCTFragment extends BaseControlFragment implements LightDevice.DeviceDataCallback{
    SeekBar seekBarMag;
    TextView mEditMag;
    TextView mEditKelvin;
    SeekBar seekBarCct;
    /**
     * Kelvin per slider step; it is static and public, so every instance and the range maths in
     * both conversion methods share one value.
     */
    public static int CCT_STEP = 50;
    /**
     * Working kelvin range, replaced in updateValueToUI; the conversion methods return 0 while
     * either bound is 0.
     */
    private int kmin = 2000;         //refresh from config
    private int kmax = 20000;
    Chip cct3200K, cct4000K, cct5600K;
    ChipGroup chipGroup;
    AlertDialog dlg;
    /**
     * Static, so the last config survives view recreation and is reapplied by onCreateView to any
     * new instance.
     */
    static LightCCTConfig cctConfig;
    private static String TAG = "TabCCTFragment";

    TabLayout cctTab;
    ImageView btn;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; all three runnables run there.
     */
    Handler mainHandler = new Handler();
    MaterialDialog profileDlg = null;
    LightDevice device;
    LightCtrlMenuConfig ctrlMenuConfig;
    /**
     * Array position is the profile index written to cct_profile, so the order of entries must
     * match the device's numbering.
     */
    CharSequence[] profileItems;
    // Polls the control menu config every 2 s while the device is in CCT mode
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The device is looked up lazily, so polling starts working once a device connects,
            // even if none existed when the view was created.
            if (device == null) {
                device = LightManager.getInstance().getConnectedDevice();
            }
            if (device != null && device.supportTintAndHueFeature()){
                LightMode mode = device.getCurrentMode();
                if (mode != null && mode.getMode().equalsIgnoreCase("CCT")){
                    LightCtrlMenuConfig config = new LightCtrlMenuConfig();
                    device.sendCommand(config);
                }
            }
            // Reposts on every run whatever the checks above decided, so polling only ends when
            // closeDrawer removes the callback.
            mainHandler.postDelayed(refreshRunnable, 2000);
        }
    };

    /**
     * Keeps the open profile dialog's highlighted row in step with the cct_profile last reported
     * by the device; posted from onDataAvailable so the dialog is touched on the handler's thread.
     */
    Runnable refreshProfileRunnable = new Runnable() {
        @Override
        public void run() {
            if (profileDlg != null && ctrlMenuConfig != null){
                profileDlg.setSelectedIndex(ctrlMenuConfig.getCct_profile());
            }
        }
    };

    /**
     * Applies a preset chip: its tag holds the kelvin value set in onCreateView. A null lookup, as
     * when no chip is checked, is ignored.
     */
    ChipGroup.OnCheckedChangeListener checkedChangeListener = new ChipGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(ChipGroup group, int checkedId) {
            Chip chip = group.findViewById(checkedId);
            if (chip != null) {
                int kelvin = (int) chip.getTag();
                String k = getResources().getString(R.string.cct);
                mEditKelvin.setText(String.format("%s: %d K", k, kelvin));
                seekBarCct.setProgress(kelvinToProgress(kelvin));
                notifyUiValueChange();
            }
        }
    };

    CustomRangeInputFilter filter = new CustomRangeInputFilter(2000, 20000);

    /**
     * Handles the typed kelvin value. In-range input is snapped to the nearest CCT_STEP,
     * out-of-range input restores the label from the slider, and unparsable text is caught and
     * only logged.
     */
    DialogUtils.onDialogResultCallback dlgCctCb = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String resultStr) {
            if (resultStr != null && resultStr.length() > 0){
                try{
                    int value = Integer.parseInt(resultStr);
                    if (value >= kmin && value <= kmax){
                        String k = getResources().getString(R.string.cct);
                        float m = CCT_STEP;
                        // Example: 3230 / 50 = 64.6, rounded to 65, times 50 gives 3250 K.
                        float mValue = (Math.round(value/m) * m);
                        int kelvin = (int) mValue;
                        mEditKelvin.setText(String.format("%s: %d K", k, kelvin));
                        seekBarCct.setProgress(kelvinToProgress(kelvin));
                        // Chip state is checked against the typed value rather than the snapped
                        // one.
                        updateChipsStatus(value);
                        notifyUiValueChange();
                    }else{
                        String k = getResources().getString(R.string.cct);
                        // Rewrites the label from the slider so rejected input leaves label and
                        // slider agreeing.
                        mEditKelvin.setText(String.format("%s: %d K", k, progressToKelvin(seekBarCct.getProgress())));
                        notifyUiValueChange();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, " not valid result");
                }
            }
        }
    };

    /**
     * Handles the typed tint. Only values in -1..1 are applied, for example 0.25 becomes slider
     * progress 125; other numbers are dropped without touching the label.
     */
    DialogUtils.onDialogResultCallback dlgMagCct = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String resultStr) {
            if (resultStr != null && resultStr.length() > 0){
                try{
                    float value = Float.parseFloat(resultStr);
                    if (value >= -1.0f && value <= 1.0f){
                        String k = getString(R.string.gm);
                        tintValue.setText(String.format("%s: %.2f", k, value));
                        seekBarMag.setProgress(convertMagProgress(value));
                        notifyUiValueChange();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, " not valid result");
                }
            }
        }
    };

    /**
     * Only user drags update the label and notify; programmatic setProgress calls, as in
     * updateValueToUI, pass through silently. Example: progress 150 shows 0.50.
     */
    SeekBar.OnSeekBarChangeListener mSeekMagOnChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                String k = getString(R.string.gm);
                tintValue.setText(String.format("%s: %.2f", k, convertProgressMag(progress)));
                notifyUiValueChange();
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
     * User drags convert progress to kelvin, for example progress 24 with kmin 2000 gives 3200 K,
     * and sync the label and the preset chips.
     */
    SeekBar.OnSeekBarChangeListener mSeekCctOnChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                String k = LightApplication.appContext.getResources().getString(R.string.cct);
                int kelvin = progressToKelvin(progress);
                mEditKelvin.setText(String.format("%s: %d K", k, kelvin));
                updateChipsStatus(kelvin);
                notifyUiValueChange();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    TextView tintValue;
    ProtractorView protractorView;
    /**
     * Builds the profile labels once; with a null context the array stays null and the profile
     * dialog is built without items.
     */
    private void initProfileItems(Context context){
        if (context == null){
            Log.e(TAG, "initColorItems context null");
            return;
        }
        if (profileItems == null){
            profileItems = new CharSequence[]{
                    context.getString(R.string.blackbody),
                    context.getString(R.string.sunlight),
                    context.getString(R.string.arri_camera),
                    context.getString(R.string.red_camera),
                    context.getString(R.string.z_camera),
                    context.getString(R.string.sony_camera),
                    context.getString(R.string.panasonic_camera),
                    context.getString(R.string.canon_camera),
                    context.getString(R.string.nikon_camera)
            };
        }
    }

    int setprofile;

    /**
     * Keeps at most one profile dialog: profileDlg stays non-null until its dismiss listener or
     * closeDrawer clears it. The initial row is the last reported cct_profile, or 0 if none
     * arrived.
     */
    private void showProfileDlg() {
        if (profileDlg != null) {
            return;
        }
        int index = 0;
        if (ctrlMenuConfig != null){
            index = ctrlMenuConfig.getCct_profile();
        }
        profileDlg = new MaterialDialog.Builder(getContext())
                .items(profileItems)
                .canceledOnTouchOutside(true)
                .autoDismiss(false)
                .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which,
                                               CharSequence text) {
                        if (ctrlMenuConfig != null) {
                            Log.e(TAG, "ctrlMenuConfig set index to " + which);
                            ctrlMenuConfig.setCct_profile(which);
                            // Sends the whole last received menu config with only the profile
                            // index changed.
                            device.sendCommand(ctrlMenuConfig);
                        } else {
                            Log.e(TAG, "ctrlMenuConfig is null");
                        }
                        return true;
                    }
                })
                .alwaysCallSingleChoiceCallback().show();
        // Attached after show() returns; clearing the field here is what lets the settings button
        // open a new dialog.
        profileDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e(TAG, "dismiss ");
                profileDlg = null;
            }
        });
    }

    @Override
    public void onDataAvailable(LightBaseData lightBaseData) {
        if (lightBaseData instanceof LightCtrlMenuConfig){
            ctrlMenuConfig = (LightCtrlMenuConfig) lightBaseData;
            if (!ctrlMenuConfig.supportTintAndHue){
                Log.e(TAG, "two color device not support!");
                return;
            }
            mainHandler.post(refreshProfileRunnable);
        }
    }

    public TabCCTFragment() {
    }

    /**
     * Supplies an empty argument Bundle; no arguments are read by this class.
     */
    public static TabCCTFragment newInstance() {
        TabCCTFragment fragment = new TabCCTFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tab_cct, container, false);

        seekBarMag = rootView.findViewById(R.id.cctSeekTint);
        // 200 steps give the tint range -1..1 in 0.01 increments, centred at 100.
        seekBarMag.setMax(200);
        seekBarMag.setOnSeekBarChangeListener(mSeekMagOnChange);
        mEditMag = rootView.findViewById(R.id.tint_value);

        seekBarCct = rootView.findViewById(R.id.cct_seek);
        seekBarCct.setOnSeekBarChangeListener(mSeekCctOnChange);

        mEditKelvin = rootView.findViewById(R.id.edit_kelvin);
        // Shows the bare midpoint, 11000 for the default 2000..20000 range, until updateValueToUI
        // writes the labelled value.
        mEditKelvin.setText(String.valueOf((kmax+kmin)/2));
        mEditKelvin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = String.format("%s  ( %d ~ %d)",
                        getString(R.string.cct), kmin, kmax);
                // Prefills the dialog with the kelvin derived from the slider, not with the label
                // text.
                dlg = DialogUtils.showInputDialog(getContext(), msg,
                        String.valueOf(progressToKelvin(seekBarCct.getProgress())),
                        InputType.TYPE_CLASS_NUMBER,
                        dlgCctCb);
            }
        });
        setUpIntensitySlider(rootView);
        tintValue = rootView.findViewById(R.id.tint_value);
        tintValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = getString(R.string.gm) + "  ( -1.0 ~ 1.0)";
                // Locale.US forces a '.' decimal separator, which Float.parseFloat in dlgMagCct
                // expects.
                dlg = DialogUtils.showInputDialog(getContext(), txt,
                        String.format(Locale.US, "%.2f", convertProgressMag(seekBarMag.getProgress())),
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        dlgMagCct);
            }
        });
        // The tags carry the kelvin values read back by checkedChangeListener and matched in
        // updateChipsStatus.
        cct3200K = rootView.findViewById(R.id.chip_3200k);
        cct3200K.setTag(3200);
        cct4000K = rootView.findViewById(R.id.chip_4000k);
        cct4000K.setTag(4000);
        cct5600K = rootView.findViewById(R.id.chip_5600k);
        cct5600K.setTag(5600);
        chipGroup = rootView.findViewById(R.id.cct_chip_group);
        initProfileItems(getContext());
        btn = rootView.findViewById(R.id.btn_setting);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: into showProfileDlg");
                showProfileDlg();
            }
        });

        Log.i(TAG, "onCreateView Complete");
        // The chip group listener is only attached inside updateValueToUI, so chips do nothing
        // until a CCT config has been applied.
        if (cctConfig != null) {
            updateValueToUI(cctConfig);
        }
        seekBarMag.setProgressDrawable(UiUtils.getTintDrawable(LightApplication.appContext));
        seekBarCct.setProgressDrawable(UiUtils.getCctSliderBgDrawable(LightApplication.appContext));
        // Starts the polling loop; each call to onCreateView posts it again.
        mainHandler.post(refreshRunnable);
        return rootView;
    }

    /**
     * Example with kmin 2000: progress 24 gives 2000 + 50 * 24 = 3200 K. The result is clamped to
     * kmin..kmax, and 0 is returned while either bound is 0.
     */
    int progressToKelvin(int progress) {
        int cct = 0;
        if (kmin != 0 && kmax != 0) {
            cct = kmin + CCT_STEP * progress;
            if (cct > kmax) {
                cct = kmax;
            }
            if (cct < kmin) {
                cct = kmin;
            }

        }
        return cct;
    }

    /**
     * Clamps first, then floors by integer division: 3230 K gives 1230 / 50 = 24, that is 3200 K,
     * and 25000 K with kmax 20000 gives 360.
     */
    int kelvinToProgress(int kelvin) {
        int progress = 0;
        if (kmin != 0 && kmax != 0) {
            if (kelvin > kmax) {
                kelvin = kmax;
            }
            if (kelvin < kmin) {
                kelvin = kmin;
            }
            progress = (kelvin - kmin) / CCT_STEP;
        }
        return progress;
    }

    /**
     * Only exact preset values check a chip; any other value unchecks all three.
     */
    void updateChipsStatus(int kelvin) {
        if (kelvin == 3200) {
            cct3200K.setChecked(true);
        } else if (kelvin == 4000) {
            cct4000K.setChecked(true);
        } else if (kelvin == 5600) {
            cct5600K.setChecked(true);
        } else {
            cct3200K.setChecked(false);
            cct4000K.setChecked(false);
            cct5600K.setChecked(false);
        }
    }

    /**
     * Maps 0, 100 and 200 to -1.0, 0.0 and 1.0.
     */
    private float convertProgressMag(int progress) {
        return (progress-100.0f) / 100.0f;
    }

    /**
     * Rounds to the nearest step: -0.333 gives 66.7, stored as 67.
     */
    private int convertMagProgress(float mag){
        return Math.round(100.0f + mag*100.0f);
    }

    @Override
    void updateValueToUI(LightModeConfig config) {
        if (config instanceof LightCCTConfig){
            cctConfig = (LightCCTConfig) config;
            kmin = cctConfig.getK_min();
            kmax = cctConfig.getK_max();
            device = LightManager.getInstance().getConnectedDevice();
            if (device != null && device.getCurrentMode() != null && kmin == 0){
                kmin = device.getkMin();
                kmax = device.getkMax();
            }
            if (kmin == 0){
                kmin = 2000;
                kmax = 20000;
            }
            filter.setRange(kmin, kmax);
            // Devices without tint and hue support lose the tint controls and the profile button
            // and stop sending data to onDataAvailable; otherwise this fragment registers as their
            // data listener.
            if (device != null && !device.supportTintAndHueFeature()){
                tintValue.setVisibility(View.INVISIBLE);
                seekBarMag.setVisibility(View.INVISIBLE);
                btn.setVisibility(View.INVISIBLE);
                device.removeDeviceDataListener(this);
            }else{
                tintValue.setVisibility(View.VISIBLE);
                seekBarMag.setVisibility(View.VISIBLE);
                btn.setVisibility(View.VISIBLE);
                if (device != null){
                    device.addDeviceDataListener(this);
                }
            }
            // Slider length follows the range: (20000 - 2000) / 50 = 360 steps.
            seekBarCct.setMax((kmax - kmin)/CCT_STEP);
            if (seekBarMag != null) {
                // Positions are set before the labels, and the labels take the config's raw kelvin
                // rather than the stepped slider value.
                seekBarMag.setProgress(convertMagProgress(cctConfig.getMg()));
                seekBarCct.setProgress(kelvinToProgress(cctConfig.getCct()));
                String k = LightApplication.appContext.getResources().getString(R.string.cct);
                String m = LightApplication.appContext.getString(R.string.gm);
                mEditKelvin.setText(String.format("%s: %d K", k, cctConfig.getCct()));
                tintValue.setText(String.format("%s: %.2f", m, cctConfig.getMg()));
                // The replacement drawables get the old bounds because the view may already be
                // laid out and would not size a new drawable by itself.
                Rect rect = seekBarMag.getProgressDrawable().getBounds();
                seekBarMag.setProgressDrawable(UiUtils.getTintDrawable(LightApplication.appContext));
                seekBarMag.getProgressDrawable().setBounds(rect);

                Rect cctRect = seekBarCct.getProgressDrawable().getBounds();
                seekBarCct.setProgressDrawable(UiUtils.getCctSliderBgDrawable(LightApplication.appContext));
                seekBarCct.getProgressDrawable().setBounds(cctRect);
                // Detaching the listener keeps the programmatic chip update from firing
                // checkedChangeListener and reporting a user change.
                chipGroup.setOnCheckedChangeListener(null);
                updateChipsStatus(cctConfig.getCct());
                chipGroup.setOnCheckedChangeListener(checkedChangeListener);
            }
        }
    }

    @Override
    LightModeConfig getCurrentValue() {
        if (mEditKelvin != null) {
            int k_value = progressToKelvin(seekBarCct.getProgress());
            float intensity = getIntensity();
            int mg = seekBarMag.getProgress();
            LightCCTConfig lightCCTConfig = new LightCCTConfig(intensity, k_value, convertProgressMag(mg), kmax, kmin);
            Log.d(TAG, "getCurrentValue " + lightCCTConfig.getJsonString());
            return lightCCTConfig;
        }
        return null;
    }

    @Override
    void closeDrawer() {
        if (dlg != null) {
            dlg.dismiss();
        }
        if (profileDlg != null){
            profileDlg.dismiss();
            profileDlg = null;
        }
        mainHandler.removeCallbacks(refreshRunnable);
        LightCtrlMenuConfig customConfig = new LightCtrlMenuConfig();
        customConfig.setDimming_curve(-2);
        if (device != null) {
            device.sendCommand(customConfig);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
}
