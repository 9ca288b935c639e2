/*
 * Drives an HSI colour tab where hue and saturation live as text in two fields, each ending in a
 * one-character unit suffix (° or %). A touch on the colour wheel turns the touch point into polar
 * coordinates, writes H and S into the fields, moves the picker cursor and notifies listeners.
 * Tapping a field opens a number dialog whose callback writes the field and then re-syncs the
 * wheel through getCurrentValue and updateValueToUI. getCurrentValue rebuilds the config by
 * stripping the suffixes, and the static currentConfig carries the last applied config across
 * fragment instances.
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.view.ColorPicker;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.config.LightHSIConfig;
import com.solsara.lighting.data.config.LightModeConfig;

import java.util.Locale;

public class TabHSIFragment extends BaseControlFragment
{
    private static final String TAG = "TabHSIFragment";
    ImageView mBgColorWheel ;
    TextInputEditText mHValue;  // 0~360
    TextInputEditText mSValue; // 0~100%

    AlertDialog dlg;
    ColorPicker colorPicker;
    ImageView btnStart;

    WhitePointFragment whitePointFragment;



    /**
     *
     *  H (色相: 0 - 360)
    H（Hue）代表色相，色相的范围是0度到360度，代表色环上的颜色角度。 H特性如下：
    0度和360度都代表红色，表示色环的起始点。
    60度代表黄色，120度代表绿色，180度代表青色，240度代表蓝色，300度代表品红色。
    S（饱和度：0~100%）
    S（Saturation）代表饱和度，范围是0到100%，表示颜色的纯度或鲜艳度。 S特性如下：
    饱和度为0表示无色，即纯灰色，不包含任何其他颜色的成分。
    饱和度为100%表示纯色，颜色非常鲜明，几乎没有杂色成分。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_hsi, container, false);
        // Initialize UI elements;
        this.mBgColorWheel =view.findViewById(R.id.bgColorWheel);
        mBgColorWheel.setOnTouchListener(mBgOnTouchListener);
        this.mHValue =  view.findViewById(R.id.btn_h);
        this.mSValue =  view.findViewById(R.id.btn_s);

        /**
         * onclick lister
         */
        mHValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 String title = String.format("%s ( %d ~ %d)", getString(R.string.hue), 0,360);
                 // Drops the last character, the degree sign, so the dialog starts from the bare
                 // number.
                 String deft = mHValue.getText().toString().substring(0,mHValue.length()-1);
                 dlg =  DialogUtils.showInputDialog(getContext(),title, deft , InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, dlgCbH);
            }
        });

        mSValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = String.format("%s ( %d ~ %d)", getString(R.string.saturation), 0,100);
                String deft = mSValue.getText().toString().substring(0,mSValue.length()-1);
                dlg =  DialogUtils.showInputDialog(getContext(),title, deft , InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, dlgCbS);
            }
        });

        colorPicker = new ColorPicker(view,getContext());
        setUpIntensitySlider(view);


        // Restores the last config applied through updateValueToUI, which is static and so
        // outlives this view.
        if(currentConfig!=null) {
            updateValueToUI(currentConfig);
        }

        btnStart = view.findViewById(R.id.btn_right);
        btnStart.setVisibility(View.VISIBLE);
        btnStart.setImageResource(R.drawable.ic_baseline_white_point_24);
        // Each click opens a new WhitePointFragment in "HSI" mode; the field keeps the latest one
        // so closeDrawer can close it.
        btnStart.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        whitePointFragment =  new WhitePointFragment();
                        whitePointFragment.setMode("HSI");
                        activityOpenCloseDrawer(whitePointFragment);
                    }
                }
        );
        Log.i(TAG,"onCreateView Complete");
        return view;
    }



    /**
     * Saturation is typed as a percent: "45" is shown as "45.00%", and getCurrentValue then reads
     * it back as 0.45 before updateValueToUI moves the cursor.
     */
    DialogUtils.onDialogResultCallback dlgCbS = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String result) {
            if(result!=null && result.length()>0){
                try{
                    float nVal = Float.parseFloat(result);
                    // Values outside 0 to 100 are ignored without a message; only parse failures
                    // reach the log.
                    if(nVal >=0 && nVal <=100) {
                        mSValue.setText(String.format(Locale.US, "%.2f%%", nVal));
                        LightModeConfig config = getCurrentValue();
                        updateValueToUI(config);
                        notifyUiValueChange();
                    }
                }catch (Exception e){
                    Log.e(TAG, " not valid result");
                }
            }
        }
    };

    /**
     * Hue is shown with one decimal, so getCurrentValue reads back the rounded display value
     * rather than the exact typed one.
     */
    DialogUtils.onDialogResultCallback dlgCbH = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String result) {
            if(result!=null && result.length()>0){
                try{
                    float nVal = Float.parseFloat(result);
                    if(nVal >=0 && nVal <=360) {
                        mHValue.setText(String.format(Locale.US, "%.1f°", nVal));
                        LightModeConfig config = getCurrentValue();
                        updateValueToUI(config);
                        notifyUiValueChange();
                    }
                }catch (Exception e){
                    Log.e(TAG, " not valid result");
                }
            }
        }
    };

    /**
     * Static, so every instance of this fragment shares it.
     */
    static LightHSIConfig currentConfig;
    @Override
    void updateValueToUI(LightModeConfig config){ //sync config to UI
        // Configs of other modes are ignored and leave currentConfig unchanged.
        if( !(config instanceof LightHSIConfig) ) {
            return;
        }
        LightHSIConfig hsiConfig = (LightHSIConfig)config;
        currentConfig = hsiConfig;

        String h = String.format(Locale.US, "%.1f°", hsiConfig.getH());
        String s = String.format(Locale.US, "%.2f%%", hsiConfig.getS()*100);
        // Before the view exists only currentConfig is stored; onCreateView applies it later.
        if(mHValue!=null) {
            mHValue.setText(h);
            mSValue.setText(s);
            //convert to 360 Degree Angle to Radian
            float radian = (float) ((360f - hsiConfig.getH()) / 180.0f * Math.PI) * -1;

            //offset cursor on picker
            int wide = mBgColorWheel.getWidth();
            // The radian is -(360 - H) in radians, the same angle as H. y is negated because
            // screen y grows downward: H = 90 gives cos 0 and sin 1, so ty = -r and the cursor
            // sits straight above the centre.
            float tx = (float) Math.cos( radian) * (wide / 2);
            float ty = (float) Math.sin(radian) * (wide / 2) * -1;
            // Scaling by S puts S = 0 at the centre and S = 1 on the rim.
            colorPicker.move(tx*hsiConfig.getS(), ty*hsiConfig.getS(),false);
            // convert to hsv
            float[] hsv = new float[]{get3DecimalFloat(hsiConfig.getH()), get3DecimalFloat(hsiConfig.getS()), 0.9f}; // hue, saturation, value
            Log.i(TAG,String.format("config %f %f  to h %f , s %f ", hsiConfig.getH(),hsiConfig.getS(),hsv[0],hsv[1]));
            // Brightness is fixed at 0.9, so the picker colour previews only hue and saturation.
            int color = Color.HSVToColor(hsv);

            colorPicker.setColor(color);

        }
    }
    //on touch event
    View.OnTouchListener mBgOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int[] location = new int[2];
            mBgColorWheel.getLocationOnScreen(location);
            int wide = mBgColorWheel.getWidth();
            int height = mBgColorWheel.getHeight();
            int touchX = (int) event.getX();
            int touchY = (int) event.getY();

            // Only the upper bounds are checked, so touches to the right of or below the view are
            // skipped.
            if (touchX <= wide && touchY <= height) {
                // Shifts the touch point so the wheel centre becomes the origin.
                float x= touchX-wide/2,y=touchY-height/2;
                // atan2 works in screen coordinates, so the degrees are negated to make
                // counterclockwise positive, and +360 then %360 maps them into 0 to 360. A touch
                // straight above the centre gives -90°, then 90, then 450 % 360 = 90.
                double angle = Math.atan2(y, x);
                // calculate angle H
                float Hue= (float)((((angle / Math.PI) * 180)*-1 +360)%360);
                // calculate saturation
                float dist = (float) Math.sqrt(x * x + y * y);
                // Saturation is the distance over the radius: with a width of 400, a distance of
                // 100 gives 0.5.
                float sat = dist / wide * 2;

                // Past the rim the cursor is pinned to the rim along the same angle.
                if(dist > wide / 2) {
                    // keep cursor on the edge of the wheel
                    x = (float) Math.cos(angle) * (wide / 2);
                    y = (float) Math.sin(angle) * (wide / 2);
                }
                if(sat>1) {
                    //limit sat;
                    sat = 1;
                }
                // Rounded before display so the fields and the HSV preview use the same values.
                Hue = get3DecimalFloat(Hue);
                sat = get3DecimalFloat(sat);
                mHValue.setText(String.format(Locale.US, "%.1f°", Hue));
                mSValue.setText(String.format(Locale.US, "%.2f%%", sat*100)); // display %

                float[] hsv = new float[]{Hue, sat, 0.9f}; // hue, saturation, value
                // The cursor takes the same centre-relative offsets that updateValueToUI computes.
                colorPicker.move(x,y,false);
                int color = Color.HSVToColor(hsv);
                colorPicker.setColor(color);
                notifyUiValueChange();
            }

            // Every event is consumed, including skipped ones, so move events keep arriving during
            // a drag.
            return true;
        }
    };

    /**
     * Math.round on the scaled double rounds half up: 0.12345 becomes 123.45, then 123, then
     * 0.123.
     */
    float get3DecimalFloat(float fl){
        // Convert float to 3 decimal places using Math.round()
        float result = (float) (Math.round(fl * 1000.0) / 1000.0);
        return result;
    }


    @Override
    LightModeConfig getCurrentValue() {
        float i;
        float h,s;
        h = get3DecimalFloat(extractUiValue(mHValue));
        // The percent field is divided by 100, so "45.00%" becomes 0.45; intensity comes from the
        // shared slider.
        s = get3DecimalFloat( extractUiValue(mSValue)/100.0f);
        i = getIntensity();
        Log.i(TAG,String.format(" from h %f , s %f ", h,s));
        return new LightHSIConfig(i,h,s);
    }

    /**
     * Assumes exactly one trailing suffix character; a bad number throws NumberFormatException to
     * the caller.
     */
    private float extractUiValue(TextInputEditText obj) {
        String hs = obj.getText().toString();
        return Float.parseFloat(hs.substring(0,hs.length()-1));
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates this fragment.
     */
    Handler mainHandler = new Handler();
    Runnable closeDrawerRunnable = new Runnable() {
        @Override
        public void run() {
            activityCloseDrawer(whitePointFragment);
            if(whitePointFragment!=null)
                whitePointFragment.onDestroyView();
        }
    };

    @Override
    void closeDrawer() {
        Log.i(TAG,"closeDrawer");
        // The drawer close runs later on the handler's thread, but the input dialog is dismissed
        // at once.
        mainHandler.post(closeDrawerRunnable);
        if(dlg!=null)
            dlg.dismiss();
    }
}
