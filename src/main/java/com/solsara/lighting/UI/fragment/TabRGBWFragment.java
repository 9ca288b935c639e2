/*
 * Edits an RGBW light setting through five seek bars (R, G, B, W, Y) on a 0..1000 scale, each
 * paired with a percentage text field that opens a numeric input dialog, plus a color-field image
 * whose touched pixel sets R, G, B and whose touch height sets W. Each user change rewrites the
 * paired text and calls notifyUiValueChange, and getCurrentValue rebuilds a LightRGBWConfig from
 * the slider positions. updateValueToUI pushes a config back into the sliders and texts and keeps
 * it in a static field, so a recreated view restores it. The corner button opens a
 * WhitePointFragment in the drawer, and closeDrawer posts its closing to a handler and dismisses
 * any open input dialog.
 */
package com.solsara.lighting.UI.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.ColorPicker;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.config.LightModeConfig;
import com.solsara.lighting.data.config.LightRGBWConfig;

import java.util.Locale;

public class TabRGBWFragment extends BaseControlFragment {
    private static final String TAG = "TabRGBWFragment";
    LightDevice device;
    View colorPicker;
    View rgbSliderPanel;
    ImageView rgbBgImg;
    TabLayout tabLayout;
    SeekBar seekBarR;
    SeekBar seekBarG;
    SeekBar seekBarB;
    SeekBar seekBarW;
    SeekBar seekBarY;
    TextInputEditText txtR;
    TextInputEditText txtG;
    TextInputEditText txtB;
    TextInputEditText txtW;
    TextInputEditText txtY;
    ImageView btnStart;
    ColorPicker picker;
    View colorBgContainer;
    /**
     * Static, so it is shared by every instance and outlives the view. Only updateValueToUI sets
     * it; onCreateView reads it to restore the UI and getCurrentValue reads its calibration flag.
     */
    static LightRGBWConfig currentConfig;
    /**
     * Holds the most recently opened input dialog so closeDrawer can dismiss it; each text-field
     * click overwrites it.
     */
    AlertDialog  dlg;
    View frameLayout;
    /**
     * Created anew on every button click. Before the first click it is null, and
     * closeDrawerRunnable still passes it to activityCloseDrawer.
     */
    WhitePointFragment whitePointFragment;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_tab_rgbw, container, false);
        rgbSliderPanel = view.findViewById(R.id.rgbw_slider_panel);
        colorPicker = view.findViewById(R.id.color_picker);
        colorBgContainer = view.findViewById(R.id.bgContainer);
        frameLayout = view.findViewById(R.id.frameLayout);

        tabLayout = view.findViewById(R.id.tabrgbw);

        picker = new ColorPicker(view, getContext());

        tabLayout.addTab(tabLayout.newTab().setText(R.string.rgbw_slider));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.color_field));
        UiUtils.disableLongClick(tabLayout);
        // Position 1 shows the color field with the picker marker hidden until the first touch;
        // position 0 shows only the sliders.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tabLayout.getSelectedTabPosition();
                if (position == 1) {
                    colorPicker.setVisibility(View.INVISIBLE);
                    colorBgContainer.setVisibility(View.VISIBLE);
                    rgbSliderPanel.setVisibility(View.GONE);
                } else if (position == 0) {
                    rgbSliderPanel.setVisibility(View.VISIBLE);
                    colorPicker.setVisibility(View.GONE);
                    colorBgContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        rgbBgImg = view.findViewById(R.id.bgrgbw);

        // Touches on the color-field image move the picker and overwrite the R, G, B and W sliders
        // and texts.
        rgbBgImg.setOnTouchListener(mBgColorChangeOnTouch);

        seekBarR = view.findViewById(R.id.seekBarR);
        seekBarG = view.findViewById(R.id.seekBarG);
        seekBarB = view.findViewById(R.id.seekBarB);
        seekBarW = view.findViewById(R.id.seekBarW);
        seekBarY = view.findViewById(R.id.seekBarY);

        // Slider range 0..1000 maps to 0.0% .. 100.0%
        seekBarR.setMax(1000);
        seekBarG.setMax(1000);
        seekBarB.setMax(1000);
        seekBarW.setMax(1000);
        seekBarY.setMax(1000);

        // One listener serves all five bars and tells them apart by identity.
        seekBarR.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarG.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarB.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarW.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarY.setOnSeekBarChangeListener(seekBarChangeListener);

        txtR = view.findViewById(R.id.rgbw_text_r_percentage);
        txtR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prefilled value is progress divided by 10 with one decimal, e.g. progress
                // 537 gives "53.7". Locale.US keeps the decimal separator a dot, so
                // Float.parseFloat in the callback can read the unedited text back.
                String inputPrompt = String.format("%s  ( 0.0%% ~ 100.0%%)", getString(R.string.RGBW_R));
                dlg = DialogUtils.showInputDialog(getContext(), inputPrompt,
                        String.format(Locale.US, "%.1f", seekBarR.getProgress()/10f),
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        dlgCbR);
            }
        });
        txtG = view.findViewById(R.id.rgbw_text_g_percentage);
        txtG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputPrompt = String.format("%s  ( 0.0%% ~ 100.0%%)", getString(R.string.RGBW_G));
                dlg = DialogUtils.showInputDialog(getContext(), inputPrompt,
                        String.format(Locale.US, "%.1f", seekBarG.getProgress()/10f),
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        dlgCbG);
            }
        });
        txtB = view.findViewById(R.id.rgbw_text_b_percentage);
        txtB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputPrompt = String.format("%s  ( 0.0%% ~ 100.0%%)", getString(R.string.RGBW_B));
                dlg = DialogUtils.showInputDialog(getContext(), inputPrompt,
                        String.format(Locale.US, "%.1f", seekBarB.getProgress()/10f),
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        dlgCbB);
            }
        });
        txtW = view.findViewById(R.id.rgbw_text_w_percentage);
        txtW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputPrompt = String.format("%s  ( 0.0%% ~ 100.0%%)", getString(R.string.RGBW_W));
                dlg = DialogUtils.showInputDialog(getContext(), inputPrompt,
                        String.format(Locale.US, "%.1f", seekBarW.getProgress()/10f),
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        dlgCbW);
            }
        });
        txtY = view.findViewById(R.id.rgbw_text_y_percentage);
        txtY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputPrompt = String.format("%s  ( 0.0%% ~ 100.0%%)", getString(R.string.RGBW_Y));
                dlg = DialogUtils.showInputDialog(getContext(), inputPrompt,
                        String.format(Locale.US, "%.1f", seekBarY.getProgress()/10f),
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        dlgCbY);
            }
        });

        // Starting state matches the slider tab.
        rgbSliderPanel.setVisibility(View.VISIBLE);
        colorPicker.setVisibility(View.GONE);
        colorBgContainer.setVisibility(View.GONE);

        setUpIntensitySlider(view);
        btnStart = view.findViewById(R.id.btn_right);

        btnStart.setVisibility(View.VISIBLE);
        btnStart.setImageResource(R.drawable.ic_baseline_white_point_24);
        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                whitePointFragment = new WhitePointFragment();
                whitePointFragment.setMode("RGBW");
                activityOpenCloseDrawer(whitePointFragment);
            }
        });

        // Restores the last config after the view is recreated. It has to run after every seek bar
        // and text field has been found, because updateValueToUI writes to all of them.
        if (currentConfig != null) {
            updateValueToUI(currentConfig);
        }
        Log.i(TAG, "onCreateView Complete");
        return view;
    }

    /**
     * Values of 100 or more drop the decimal, e.g. 100.0 shows "100%" while 53.7 shows "53.7%".
     * The format uses the default locale, unlike the dialog prefill.
     */
    private String getDisplayString(float percentage) {
        if (percentage >= 100.0) {
            return String.format("%.0f%%", percentage);
        }
        return String.format("%.1f%%", percentage);
    }

    @Override
    void updateValueToUI(LightModeConfig config) {
        // Configs of other modes are ignored, leaving both the UI and currentConfig unchanged.
        if (! (config instanceof LightRGBWConfig)) {
            return;
        }
        LightRGBWConfig rgbwConfig = (LightRGBWConfig) config;
        currentConfig = rgbwConfig;
        // Config channels are fractions 0..1, so multiplying by 1000 gives slider progress, e.g.
        // 0.537 becomes 537. A programmatic setProgress reports fromUser as false, so the shared
        // listener does not call notifyUiValueChange here.
        seekBarR.setProgress(Math.round(currentConfig.getR()*1000));
        seekBarG.setProgress(Math.round(currentConfig.getG()*1000));
        seekBarB.setProgress(Math.round(currentConfig.getB()*1000));
        seekBarW.setProgress(Math.round(currentConfig.getW()*1000));
        seekBarY.setProgress(Math.round(currentConfig.getY()*1000));

        // Texts are computed from the config value itself, not from the rounded progress.
        txtR.setText(getDisplayString(currentConfig.getR()*100));
        txtG.setText(getDisplayString(currentConfig.getG()*100));
        txtB.setText(getDisplayString(currentConfig.getB()*100));
        txtW.setText(getDisplayString(currentConfig.getW()*100));
        txtY.setText(getDisplayString(currentConfig.getY()*100));
        // The yellow channel is shown only when the config is not calibrated.
        showYellowValue(!currentConfig.getCali());

    }

    // The yellow channel is only shown for uncalibrated configs; the color field tab is hidden then.
    private void showYellowValue(boolean showYellowValue) {
        if (showYellowValue) {
            txtY.setVisibility(View.VISIBLE);
            seekBarY.setVisibility(View.VISIBLE);
            // Tab 0 is selected before the tabs are hidden, so the sliders rather than the color
            // field stay on screen. The tab listener does the panel switch.
            if (tabLayout.getTabCount() != 0) {
                if (tabLayout.getTabAt(0) != null) {
                    tabLayout.getTabAt(0).select();
                }
            }
            tabLayout.setVisibility(View.INVISIBLE);
        } else {
            // A calibrated config hides yellow and exposes both tabs.
            txtY.setVisibility(View.INVISIBLE);
            seekBarY.setVisibility(View.INVISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    LightModeConfig getCurrentValue() {
        float intensity = getIntensity();

        // Progress converts back to a 0..1 fraction, e.g. 537 gives 0.537. Yellow is read even
        // while its bar is hidden, so it keeps whatever value it last had.
        float r = seekBarR.getProgress()/1000f;
        float g = seekBarG.getProgress()/1000f;
        float b = seekBarB.getProgress()/1000f;
        float w = seekBarW.getProgress()/1000f;
        float y = seekBarY.getProgress()/1000f;
        // The calibration flag cannot be edited here. It is carried over from the last config and
        // is false if none has been received yet.
        boolean cali = false;
        if (currentConfig != null) {
            cali = currentConfig.getCali();
        }
        LightRGBWConfig rgbwConfig = new LightRGBWConfig(intensity, r, g, b, w, y, cali);
        return rgbwConfig;
    }

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user update text and notify here. The dialog callbacks, the color
            // touch and updateValueToUI set progress programmatically and handle their own text,
            // so no change is notified twice.
            if (fromUser) {
                // The tests are independent ifs, but only one can match because each bar is a
                // distinct object.
                if (seekBar == seekBarR) {
                    txtR.setText(getDisplayString(progress/10f));
                }
                if (seekBar == seekBarG) {
                    txtG.setText(getDisplayString(progress/10f));
                }
                if (seekBar == seekBarB) {
                    txtB.setText(getDisplayString(progress/10f));
                }
                if (seekBar == seekBarW) {
                    txtW.setText(getDisplayString(progress/10f));
                }
                if (seekBar == seekBarY) {
                    txtY.setText(getDisplayString(progress/10f));
                }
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

    DialogUtils.onDialogResultCallback dlgCbR = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String result) {
            // Null or empty results are ignored. Non-numeric text throws from parseFloat and is
            // caught below, and values outside 0..100 are dropped without feedback.
            if (result != null && result.length() > 0) {
                try {
                    float v= Float.parseFloat(result);
                    // "53.75" gives progress Math.round(537.5) = 538 and text "53.8%". The text
                    // shows the parsed value, while the bar holds the rounded progress.
                    if (v >= 0 && v <= 100) {
                        txtR.setText(getDisplayString(v));
                        seekBarR.setProgress(Math.round(v*10));
                        // setProgress here arrives as not from the user, so this call is the only
                        // notification for the change.
                        notifyUiValueChange();
                    }
                } catch (Exception e) {
                    Log.e("Intensity", " not valid result");
                }
            }
        }
    };

    /**
     * Same parsing and range check as dlgCbR, applied to the green bar and text.
     */
    DialogUtils.onDialogResultCallback dlgCbG = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String result) {
            if (result != null && result.length() > 0) {
                try {
                    float v= Float.parseFloat(result);
                    if (v >= 0 && v <= 100) {
                        txtG.setText(getDisplayString(v));
                        seekBarG.setProgress(Math.round(v*10));
                        notifyUiValueChange();
                    }
                } catch (Exception e) {
                    Log.e("Intensity", " not valid result");
                }
            }
        }
    };
    /**
     * Same parsing and range check as dlgCbR, applied to the blue bar and text.
     */
    DialogUtils.onDialogResultCallback dlgCbB = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String result) {
            if (result != null && result.length() > 0) {
                try {
                    float v= Float.parseFloat(result);
                    if (v >= 0 && v <= 100) {
                        txtB.setText(getDisplayString(v));
                        seekBarB.setProgress(Math.round(v*10));
                        notifyUiValueChange();
                    }
                } catch (Exception e) {
                    Log.e("Intensity", " not valid result");
                }
            }
        }
    };
    /**
     * Same parsing and range check as dlgCbR, applied to the white bar and text.
     */
    DialogUtils.onDialogResultCallback dlgCbW = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String result) {
            if (result != null && result.length() > 0) {
                try {
                    float v= Float.parseFloat(result);
                    if (v >= 0 && v <= 100) {
                        txtW.setText(getDisplayString(v));
                        seekBarW.setProgress(Math.round(v*10));
                        notifyUiValueChange();
                    }
                } catch (Exception e) {
                    Log.e("Intensity", " not valid result");
                }
            }
        }
    };
    /**
     * Same parsing and range check as dlgCbR, applied to the yellow bar and text.
     */
    DialogUtils.onDialogResultCallback dlgCbY = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String result) {
            if (result != null && result.length() > 0) {
                try {
                    float v= Float.parseFloat(result);
                    if (v >= 0 && v <= 100) {
                        txtY.setText(getDisplayString(v));
                        seekBarY.setProgress(Math.round(v*10));
                        notifyUiValueChange();
                    }
                } catch (Exception e) {
                    Log.e("Intensity", " not valid result");
                }
            }
        }
    };

    View.OnTouchListener mBgColorChangeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            int touchedX = (int) motionEvent.getX();
            int touchedY = (int) motionEvent.getY();
            // The offsets are measured from the image center, which the picker's move call
            // expects. The half sizes use integer division.
            float dx = touchedX - view.getWidth()/2;
            float dy = touchedY - view.getHeight()/2;
            // A touch outside the image bounds, such as a drag past an edge, is consumed without
            // changing anything. Returning true keeps later move events coming to this listener.
            if (Math.abs(dx) > view.getWidth()/2) {
                return true;
            }
            if (Math.abs(dy) > view.getHeight()/2) {
                return true;
            }

            // A pixel value of 0 (fully transparent black) is skipped, so transparent areas of the
            // image leave every value unchanged.
            int pixel = UiUtils.getTouchedColor(touchedX, touchedY, rgbBgImg);
            if (pixel != 0) {
                picker.setColor(pixel);
                picker.move(dx, dy, false);
                colorPicker.setVisibility(View.VISIBLE);

                // The channels are read back from the picker, not from the raw pixel, then scaled
                // from 0..255 to 0..1000. For example, 128 gives Math.round(501.96) = 502, shown
                // as "50.2%".
                int color = picker.getColor();
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                // White level decreases from top to bottom of the color field
                float h = ((float) touchedY)/((float) view.getHeight());
                // A touch a quarter of the way down gives h = 0.25 and w = 0.75, which is progress
                // 750, shown as "75.0%". The yellow bar is never touched by the color field.
                float w = 1 - h;
                seekBarR.setProgress(Math.round(r/255f*1000));
                seekBarG.setProgress(Math.round(g/255f*1000));
                seekBarB.setProgress(Math.round(b/255f*1000));
                seekBarW.setProgress(Math.round(w*1000));
                txtR.setText(getDisplayString(r/255f*100));
                txtG.setText(getDisplayString(g/255f*100));
                txtB.setText(getDisplayString(b/255f*100));
                txtW.setText(getDisplayString(w*100));
                // One notification covers all four channel updates from this touch.
                notifyUiValueChange();
            }
            // Every touch is consumed, including skipped zero pixels, so the drag gesture stays
            // with this view.
            return true;
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Created without a Looper argument, so it runs its posts on the thread that constructed the
     * fragment.
     */
    Handler mainHandler = new Handler();

    @Override
    void closeDrawer() {
        Log.i(TAG, "closeDrawer");
        // Closing the drawer is deferred to the handler, while the input dialog is dismissed right
        // away.
        mainHandler.post(closeDrawerRunnable);
        if (dlg != null) {
            dlg.dismiss();
        }
    }
    Runnable closeDrawerRunnable = new Runnable() {
        @Override
        public void run() {
                // After asking the activity to close the drawer, this also calls onDestroyView
                // directly on the white point fragment when one exists.
                activityCloseDrawer(whitePointFragment);

                if (whitePointFragment != null) {
                    whitePointFragment.onDestroyView();
                }

        }
    };
}
