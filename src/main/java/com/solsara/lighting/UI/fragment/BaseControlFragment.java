/*
 * Mirrors a LightMode into the fragment's views and turns user edits back into a LightMode for a
 * listener. updateValueToUI(LightMode) pushes device state into the shared intensity controls and
 * then into the subclass through the abstract config overload. Slider moves, dialog input and the
 * black-out button all call notifyUiValueChange, which takes the subclass config from
 * getCurrentValue, adds intensity, black-out state and the connected device's iden, and hands it
 * to uiChangeListener. setUpIntensitySlider must be called with the root view first; until then
 * intensityView is null and the getters return false or 0.
 */
package com.solsara.lighting.UI.fragment;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.lighting.UI.WorkSpaceDetailActivity;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.config.LightModeConfig;

import java.util.Locale;

public abstract class BaseControlFragment extends Fragment {
    IntensityView intensityView;
    /**
     * True only between onResume and onPause; incoming LightMode updates are dropped while it is
     * false.
     */
    boolean uiValid;

    LightUiModeChangeListener uiChangeListener;

    public interface LightUiModeChangeListener {
        void onFragmentUiLightModeChange(LightMode mode);
    }
    abstract  LightModeConfig getCurrentValue();
    abstract  void updateValueToUI(LightModeConfig lightModeConfig);
    abstract void closeDrawer();

    public BaseControlFragment() {
    }


    public void updateValueToUI(LightMode lightMode) {
        if (!uiValid) {
            return;
        }

        LightModeConfig modeConfig = lightMode.getLightModeConfig();

        // update UI switch status by control bit
        UiUtils.enableDisableViewGroup((ViewGroup) getView(), lightMode.getControlable());

        // The slider is reached even when modeConfig is null, but setIntensitySlider returns early
        // in that case, so only the black-out state changes.
        if (intensityView != null) {
            intensityView.setLightStatus(lightMode.getBo());
            intensityView.setIntensitySlider(modeConfig);
        }
        // Calls the abstract LightModeConfig overload, so subclasses only ever receive a non-null
        // config.
        if (modeConfig != null) {
            updateValueToUI(lightMode.getLightModeConfig());
        }
    }

    public void setUiLightModeChangeListener(LightUiModeChangeListener listener) {
        uiChangeListener = listener;
    }

    void notifyUiValueChange() {
        LightModeConfig currentConfig = getCurrentValue();
        if (currentConfig != null) {
            // The subclass config's own intensity is overwritten by the slider value, so the
            // slider is the single source of intensity.
            currentConfig.setIntensity(getIntensity());
            LightMode uiMode = new LightMode(currentConfig);
            if (intensityView != null) {
                intensityView.setIntensitySliderBg(currentConfig);
                uiMode.setBo(intensityView.getLightStatus());
            }
            //get current connecteddevice mode
            LightDevice currentDevice = LightManager.getInstance().getConnectedDevice();
            // Copies iden from the connected device's current mode so the listener gets a mode
            // tagged like the device's active one; without a device it stays whatever the
            // LightMode constructor sets.
            if (currentDevice != null && currentDevice.getCurrentMode() != null) {
                uiMode.setIden(currentDevice.getCurrentMode().getIden());
            }

            if (uiChangeListener != null) {
                uiChangeListener.onFragmentUiLightModeChange(uiMode);
            }
        } else {
            Log.e("BaseControl", "cannot get current ui setting mode config");
        }
    }

    /**
     * Set up the intensity slider, value field and black out button of the given root view
     */
    public void setUpIntensitySlider(View rootView) {
        intensityView = new IntensityView(rootView);
    }

    class IntensityView {
        AppCompatSeekBar intensitySlider;
        TextInputEditText txtView;

        /**
         * Accepts 0 to 100 inclusive; values outside are ignored and parse errors are logged.
         * Example: "45.5" gives text "45.5%" and progress round(455) = 455. setProgress here
         * reports fromUser false, so notifyUiValueChange runs once, from this callback.
         */
        DialogUtils.onDialogResultCallback dlgCb = new DialogUtils.onDialogResultCallback() {
            @Override
            public void onDialogResult(String result) {
                if(result != null && result.length() > 0)
                {
                    try {
                        float newValue = Float.parseFloat(result);
                        if(newValue >=0 && newValue <= 100)
                        {
                            txtView.setText(String.format("%.1f%%",newValue));
                            // slider value is between 0- 1000, need covert
                            intensitySlider.setProgress(Math.round(newValue*10));
                            notifyUiValueChange();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("Intensity", " not valid result");
                    }
                }
            }
        };
        ImageView lightStatus;


        public IntensityView(View rootView) {
            intensitySlider = rootView.findViewById(R.id.intensity_slider);
            intensitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls from setIntensitySlider and the dialog report
                    // fromUser false and so do not notify. Example: progress 375 shows "37.5%".
                    if (fromUser) {
                        txtView.setText(String.format("%.1f%%",  (float)progress / 10));
                        notifyUiValueChange();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            txtView = rootView.findViewById(R.id.intensity_value);
            // Starting gradient; setIntensitySlider and setIntensitySliderBg replace it with one
            // built from the mode color.
            intensitySlider.setProgressDrawable(rootView.getContext().getDrawable(R.drawable.bg_gradient_blackwhite));

            txtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The prefilled value uses Locale.US so its decimal separator is a dot, which
                    // Float.parseFloat in dlgCb accepts.
                    String str = String.format("%s  ( 0.0%% ~ 100.0%%)", getString(R.string.intesity));
                    DialogUtils.showInputDialog(getContext(), str,
                            String.format(Locale.US, "%.1f", (float)intensitySlider.getProgress() / 10),
                            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, dlgCb);
                }
            });

            lightStatus = rootView.findViewById(R.id.black_out_status);

            lightStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The black-out state lives only in the view's activated flag, which
                    // getLightStatus reads back.
                    lightStatus.setActivated(!lightStatus.isActivated());
                    notifyUiValueChange();
                }
            });
        }

        /**
         * Set up intensity slider wil back ground same with current graph color
         */
        void setIntensitySlider(LightModeConfig lightModeConfig) {
            if (intensitySlider == null || lightModeConfig == null) {
                return;
            }

            if (LightApplication.appContext == null) return;

            //set progress value first
            intensitySlider.setProgress(Math.round(lightModeConfig.getIntensity() * 1000));

            Drawable drawable = UiUtils.getIntensityDrawable(lightModeConfig.getColorInt(), LightApplication.appContext);

            // set white point
            Rect bounds = intensitySlider.getProgressDrawable().getBounds();
            intensitySlider.setProgressDrawable(drawable);
            intensitySlider.getProgressDrawable().setBounds(bounds);

            txtView.setText(String.format("%.1f%%",lightModeConfig.getIntensity()*100));
        }

        /**
         * Same recoloring as setIntensitySlider but leaves the progress alone, since it is called
         * from notifyUiValueChange where the slider already holds the user's value.
         */
        void setIntensitySliderBg(LightModeConfig lightModeConfig) {
            if (intensitySlider == null || lightModeConfig == null) {
                return;
            }

            Drawable drawable = UiUtils.getIntensityDrawable(lightModeConfig.getColorInt(), LightApplication.appContext);
            // set white point
            Rect bounds = intensitySlider.getProgressDrawable().getBounds();
            intensitySlider.setProgressDrawable(drawable);
            intensitySlider.getProgressDrawable().setBounds(bounds);

            txtView.setText(String.format("%.1f%%",lightModeConfig.getIntensity()*100));

        }

        boolean getLightStatus() {
            return (lightStatus !=null) ? lightStatus.isActivated() : false;
        }

        /**
         * Has no null check, so setUpIntensitySlider's root view must contain black_out_status.
         */
        void setLightStatus(boolean blackOutBtn) {
            lightStatus.setActivated(blackOutBtn);
        }

        float getIntensity() {
            // Inverse of the scaling in setIntensitySlider: progress 375 gives 0.375.
            return (intensitySlider != null) ? ((float)intensitySlider.getProgress() / 1000) : 0;
        }
    }

    boolean getCurrentBo() {
        return (intensityView != null) ? intensityView.getLightStatus() : false;
    }

    public float getIntensity() {
        return (intensityView != null) ? intensityView.getIntensity() : 0;
    }

    public void setIntensitySlider(LightModeConfig lightModeConfig) {
        if (intensityView != null) {
            intensityView.setIntensitySlider(lightModeConfig);
        }
    }

    @Override
    public void onResume() {
        // Set before super.onResume so updates arriving during resume are applied.
        uiValid = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        uiValid = false;
        super.onPause();
    }

    /**
     * Any host that is not a ControlDrawerActivity is cast to WorkSpaceDetailActivity, so the
     * fragment must live in one of those two or the cast throws.
     */
    public void activityOpenCloseDrawer(Fragment fragment)
    {
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        if (parentActivity == null) {
            return;
        }

        if (parentActivity instanceof ControlDrawerActivity)
            ((ControlDrawerActivity) parentActivity).openCloseDrawer(fragment);
        else
            ((WorkSpaceDetailActivity) parentActivity).openCloseDrawer(fragment);

    }

    /**
     * Same host dispatch as activityOpenCloseDrawer, but always closes the drawer.
     */
    public void activityCloseDrawer(Fragment fragment)
    {
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        if (parentActivity == null) {
            return;
        }

        if (parentActivity instanceof ControlDrawerActivity)
            ((ControlDrawerActivity) parentActivity).closeDrawer(fragment);
        else
            ((WorkSpaceDetailActivity) parentActivity).closeDrawer(fragment);

    }
}
