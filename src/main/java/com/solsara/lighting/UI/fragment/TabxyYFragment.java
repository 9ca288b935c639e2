/*
 * Lets the user pick a chromaticity point on a CIE xy chart image, either by touching the chart or
 * by typing x and y into two text fields, and keeps the fields, the on-screen picker and the
 * stored lastX/lastY pixel position in step. Three tabs choose the full chart, Rec 709 or Rec
 * 2020. The selected tab decides the background image, the y clamp in yToRy and, on the two
 * standard tabs, the triangle that updateMovingRangeRecSpace pulls a touch into. Touches and typed
 * values are turned into chromaticity, written to the fields with Locale.US formatting and passed
 * to moveColorPickerByXy. getCurrentValue later rebuilds a LightXYYConfig by parsing those same
 * fields.
 */
package com.solsara.lighting.UI.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.utils.ColorUtils;
import com.solsara.lighting.UI.utils.MathUtils;
import com.solsara.lighting.UI.utils.MathUtils.POINT;
import com.solsara.lighting.UI.utils.MathUtils.lcex_pt;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.ColorPicker;
import com.solsara.lighting.UI.view.CustomCctImageView;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.config.LightModeConfig;
import com.solsara.lighting.data.config.LightXYYConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Views are bound in onCreateView; the listeners and helpers below read editX, editY,
 * tabColorSpace and xyBgChart, so they assume the view has been created.
 */
public class TabxyYFragment extends BaseControlFragment {
    private static final String TAG = "TabxyYFragment";
    /**
     * Opens a numeric input dialog for the tapped field; the field's tag ("x" or "y") names it in
     * the title, and the 0 ~ 1 range is only shown there, while inputCb does the actual range
     * check.
     */
    View.OnClickListener txtClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int min = 0;
            int max = 1;
            String title = String.format("%s  ( %d ~ %d)",view.getTag().toString(),min,max);
            TextInputEditText editText = (TextInputEditText)view;
            String curVal = editText.getText().toString();
            // The dialog is kept in dlg so closeDrawer can dismiss it, and the tapped field is
            // remembered in curTxtView so inputCb knows which coordinate the result replaces.
            dlg = DialogUtils.showInputDialog(getContext(),title,curVal,InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, inputCb);
            curTxtView = editText;
        }
    };

    /**
     * Applies a typed value; text that does not parse, or a value outside 0..1 such as 1.5, leaves
     * the fields and picker untouched, and parse errors are caught and logged. The other
     * coordinate is reread from its own field, so both fields must hold parseable numbers.
     */
    DialogUtils.onDialogResultCallback inputCb = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String result) {
            Log.i(TAG," result "+ result);
            if(result != null && result.length() > 0) {
                try{
                    float v = Float.parseFloat(result);
                    if(v >= 0 && v <= 1.0){
                        float x = Float.valueOf(editX.getText().toString());
                        float y = Float.valueOf(editY.getText().toString());
                        // Any field other than editX is treated as y.
                        if(curTxtView == editX){
                            x = v;
                        }else{
                            y = v;
                        }

                        // On the full chart the point is limited by MathUtils and written back
                        // with three decimals, e.g. 0.3125 shows as 0.313; Locale.US keeps the dot
                        // that Float.parseFloat needs later.
                        if(tabColorSpace.getSelectedTabPosition() == TAB_XY){
                            lcex_pt pt = new lcex_pt(x,y);
                            MathUtils.s_limit_cie_x(pt);
                            MathUtils.s_limit_cie_y(pt);
                            editX.setText(String.format(Locale.US, "%.3f", pt.x));
                            editY.setText(String.format(Locale.US, "%.3f", pt.y));
                            Log.d(TAG, String.format(" x %f y %f, pt %f %f", x, y, pt.x, pt.y));

                            // Listeners are notified only when moveColorPickerByXy found a colour
                            // for the point.
                            if(moveColorPickerByXy(pt.x,pt.y)){
                                notifyUiValueChange();
                            }else{
                                Log.i(TAG,"not valid value out of xy range.");
                            }
                        }else{
                            // On the Rec tabs the point goes back to pixels and takes the same
                            // path as a touch, so it is pulled into the selected triangle and the
                            // fields change only if setColorPickerPosition accepts the pixel.
                            int iLastX = (int) (rxToX(x) * xyBgChart.getWidth());
                            int iLastY = (int) ((1.0f -  ryToY(y)) * xyBgChart.getHeight());
                            updateMovingRangeRecSpace(iLastX,iLastY);
                            setColorPickerPosition(lastX, lastY);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG," not valid result");
                }
            }
        }
    };

    /**
     * On the full chart, ACTION_DOWN accepts the touched pixel only if checkColorValid passes,
     * while ACTION_MOVE limits the point with MathUtils and updates the fields and lastX/lastY
     * without that colour check, so a drag can slide along the chart edge. On the Rec tabs both
     * actions clamp into the triangle first.
     */
    View.OnTouchListener mBgOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int iX = (int) motionEvent.getX();
            int iY = (int) motionEvent.getY();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if(tabColorSpace.getSelectedTabPosition() == TAB_XY) {
                    setColorPickerPosition(iX, iY);
                }else{
                    updateMovingRangeRecSpace(iX,iY);
                    setColorPickerPosition(lastX, lastY);
                }
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if(tabColorSpace.getSelectedTabPosition() == TAB_XY) {
                    // Pixel to fraction of the chart, with y flipped because screen rows grow
                    // downwards: on a 1000-pixel-high chart, row 250 gives 0.75.
                    float rpx = (float) iX / xyBgChart.getWidth();
                    float rpy = (xyBgChart.getHeight() - (float) iY) / xyBgChart.getHeight();

                    float fx = xToRx(rpx);
                    float fy = yToRy(rpy);

                    if(fy < 0){
                        fy = 0.0f;
                    }

                    lcex_pt pt = new lcex_pt(fx,fy);
                    MathUtils.s_limit_cie_x(pt);
                    MathUtils.s_limit_cie_y(pt);

                    // The limited point is mapped back to pixels so lastX/lastY match what the
                    // fields show rather than the raw finger position.
                    float px = rxToX(pt.x);
                    float py = ryToY(pt.y);

                    int iLastX = (int) (px * xyBgChart.getWidth());
                    int iLastY = (int) ((1.0f -  py) * xyBgChart.getHeight());

                    editX.setText(String.format(Locale.US, "%.3f", pt.x));
                    editY.setText(String.format(Locale.US, "%.3f", pt.y));
                    moveColorPickerByXy(pt.x, pt.y);
                    notifyUiValueChange();

                    lastX = iLastX;
                    lastY = iLastY;
                }else{
                    updateMovingRangeRecSpace(iX,iY);
                    setColorPickerPosition(lastX, lastY);
                }
            }
            // Returning true for ACTION_DOWN is what makes the view keep delivering the following
            // ACTION_MOVE events to this listener.
            return true; // consume the touch event
        }
    };

    /**
     * Maps a fraction of chart width to CIE x: the axis runs from 0 at 3.2% of the width to 0.8 at
     * 97%. Example: 0.5 gives (0.468 / 0.938) * 0.8 ≈ 0.399.
     */
    public static float xToRx(float px){
        return (float) ((px - 0.032)/(0.970 - 0.032)* 0.8);
    }
    /**
     * Inverse of xToRx with no clamping. Example: rx 0.3 gives 0.938 * 0.375 + 0.032 ≈ 0.384 of
     * the width.
     */
    public static float rxToX(float rx){
        return (0.970f - 0.032f) * (rx/0.8f) + 0.032f;
    }

    /**
     * In CIE xy, z = 1 - x - y, so this tests that z stays positive.
     */
    public boolean insideXy(float x,float y){
        return x + y < 1.0f;
    }

    /**
     * Primary chromaticities of Rec 709 and Rec 2020; each triple is the gamut triangle tested by
     * insideRec709 and insideRec2020.
     */
    static POINT Rec709_R = new POINT(0.64f,0.33f);
    static POINT Rec709_G = new POINT(0.30f,0.60f);
    static POINT Rec709_B = new POINT(0.15f,0.06f);
    static POINT Rec2020_R = new POINT(0.708f,0.292f);
    static POINT Rec2020_G = new POINT(0.170f,0.797f);
    static POINT Rec2020_B = new POINT(0.131f,0.046f);
    public boolean insideRec709(float x ,float y){
        return MathUtils.isInTriangle(new POINT(x,y),Rec709_R,Rec709_B,Rec709_G);
    }
    public boolean insideRec2020(float x,float y){
        return MathUtils.isInTriangle(new POINT(x,y),Rec2020_R,Rec2020_B,Rec2020_G);
    }

    /**
     * On the full-gamut tab every point counts as in range.
     */
    private boolean isXyInRangeByTab(float rx, float ry){
        boolean bInRange = true;
        if(tabColorSpace.getSelectedTabPosition() == TAB_REC709){
            bInRange = insideRec709(rx,ry);
        }
        else if(tabColorSpace.getSelectedTabPosition() == TAB_REC2020){
            bInRange = insideRec2020(rx,ry);
        }
        return bInRange;
    }
    /**
     * Pulls a touched pixel into the selected gamut: first into the bounding box of the primaries,
     * then, if still outside the triangle, along one axis toward it. The result is left in
     * lastX/lastY, which the callers then pass to setColorPickerPosition.
     */
    private void updateMovingRangeRecSpace(int x,int y){
        float redrx = 0.64f;
        float greenry = 0.60f;
        float bluerx = 0.15f;
        float bluery = 0.06f;
        if(tabColorSpace.getSelectedTabPosition() == TAB_REC709){
            // Rec 709 uses the defaults above
        }else if(tabColorSpace.getSelectedTabPosition() == TAB_REC2020){
            redrx = 0.708f;
            greenry = 0.797f;
            bluerx = 0.131f;
            bluery = 0.040f;
        }else{
            redrx = 0.0f;
            greenry = 0.830f;
            bluerx = 0.0f;
            bluery = 0.0f;
        }

        // Screen rows grow downwards, so green (largest chromaticity y) gives the smallest row and
        // is the lower clamp bound for y, and blue the upper.
        int ixRedPix = (int) (rxToX(redrx) * xyBgChart.getWidth());
        int ixBluePix = (int) (rxToX(bluerx) * xyBgChart.getWidth());

        int iyBluePix = (int) ((1 - ryToY(bluery)) * xyBgChart.getHeight());
        int iyGreenPix = (int) ((1 - ryToY(greenry)) * xyBgChart.getHeight());

        // Example for Rec 709 on a 1000-pixel-wide chart: blue x 0.15 maps to pixel 207 and red x
        // 0.64 to 782, so a touch at 900 becomes 782.
        int ixlimit = ColorUtils.clamp(x,ixBluePix,ixRedPix);
        int iyLimit = ColorUtils.clamp(y,iyGreenPix,iyBluePix);

        float rx = xToRx(ixlimit/(float)xyBgChart.getWidth());
        float ry = yToRy((xyBgChart.getHeight() - iyLimit)/(float)xyBgChart.getHeight());

        if(isXyInRangeByTab(rx,ry)){
            lastX = ixlimit;
            lastY = iyLimit;
        }else{
            // Outside the triangle, the pair from MathUtils is used as a range, its y as the lower
            // bound and its x as the upper bound. Only one coordinate is clamped to it, while the
            // other keeps its box-clamped value.
            int iLastX = lastX;
            int iLastY = lastY;
            boolean bUseHorizontal = true;
            POINT maxminX;
            if(tabColorSpace.getSelectedTabPosition() == TAB_REC709){
                maxminX = MathUtils.getYMaxMin(rx,0.300f,Rec709_B,Rec709_G,Rec709_R);
            }else{
                float lastRx = xToRx(iLastX/(float)xyBgChart.getWidth());
                float lastRy = yToRy((xyBgChart.getHeight() - iLastY)/(float)xyBgChart.getHeight());
                // For Rec 2020, if the previous accepted position lies on the green–blue edge, the
                // vertical variant is used: y is kept and x is clamped instead.
                bUseHorizontal = !MathUtils.isOnLine(new POINT(lastRx,lastRy),Rec2020_G,Rec2020_B);
                if(bUseHorizontal){
                    maxminX = MathUtils.getYMaxMin(rx,0.170f,Rec2020_B,Rec2020_G,Rec2020_R);
                }else {
                    maxminX = MathUtils.getXMaxMin(ry,0.292f,Rec2020_B,Rec2020_G,Rec2020_R);
                }
            }

            if(bUseHorizontal){
                lastX = ixlimit;
                float fxCi = ColorUtils.clamp(ry,maxminX.y,maxminX.x);
                float fxCiToPix = ryToY(fxCi);
                // Chromaticity back to a pixel row, with the same flip as elsewhere.
                lastY = (int) (xyBgChart.getHeight() * (1 - fxCiToPix));
            }else{
                lastY = iyLimit;
                float fxCi = ColorUtils.clamp(rx,maxminX.y,maxminX.x);
                float fxCiToPix = rxToX(fxCi);
                lastX = (int) (xyBgChart.getWidth() * fxCiToPix);
            }
        }
    }
    /**
     * Clamps a pixel to a fixed box of CIE x 0..0.73, then clamps its row to that column's range
     * in mPosValidMap if the column has one.
     */
    private void updateMovingRange(int x,int y){
        int dx = Math.abs(lastX - x);
        int dy = Math.abs(lastY - y);

        float maxrx = 0.730f;
        float minrx = 0.000f;
        float maxry = 1.000f;
        float minry = 1.000f - 0.830f;

        int ixmax = (int)(rxToX(maxrx) * xyBgChart.getWidth());
        int ixmin = (int)(rxToX(minrx) * xyBgChart.getWidth());
        // The casts apply to the ratios before the multiplication, so iymax is the full height and
        // iymin is 0.
        int iymax = (int)maxry * xyBgChart.getHeight();
        int iymin = (int)minry * xyBgChart.getHeight();
        int ixlimit = ColorUtils.clamp(x,ixmin,ixmax);
        int iyLimit = ColorUtils.clamp(y,iymin,iymax);
        lastX = ixlimit;
        scope valid = mPosValidMap.get(ixlimit);
        if(valid != null){
            lastY = valid.getValue(iyLimit);
        }else{
            lastY = iyLimit;
        }
    }

    /**
     * Maps a fraction of chart height to CIE y (0 at 4.2%, 0.9 at 97%), then clamps it to a band
     * set by the tab: about 0.06..0.83 for Rec 709, 0.04..0.797 for Rec 2020 and 0.012..0.83
     * otherwise. Example: 0.5 gives 0.458 / 0.928 * 0.9 ≈ 0.444.
     */
    public float yToRy(float py){
        float ry = (float) (( py - 0.042 ) / (0.970 - 0.042) * 0.90);
        if(tabColorSpace.getSelectedTabPosition() == TAB_REC709){
            if(ry < 0.059999f){
                ry = 0.059999f;
            }else if(ry > 0.829999f){
                ry = 0.829999f;
            }
        }else if(tabColorSpace.getSelectedTabPosition() == TAB_REC2020){
            if(ry < 0.039999f){
                ry = 0.039999f;
            }else if(ry > 0.796999f){
                ry = 0.796999f;
            }
        }else {
            if(ry < 0.011999f){
                ry = 0.011999f;
            }else if(ry > 0.829999f){
                ry = 0.829999f;
            }
        }
        return ry;
    }
    /**
     * Inverse of yToRy without its clamp; callers turn the result into a row with (1 - value) *
     * height.
     */
    public static float ryToY(float ry){
        return (0.970f - 0.042f) * (ry/0.90f) + 0.042f;
    }

    AlertDialog dlg;
    TextInputEditText editX;
    TextInputEditText editY;
    public TextInputEditText curTxtView;
    /**
     * Tab positions, matching the order in which onCreateView adds the tabs.
     */
    static final int TAB_XY = 0;
    static final int  TAB_REC709 = 1;
    static final int  TAB_REC2020 = 2;

    /**
     * Static, so the last config given to updateValueToUI outlives the view and is applied again
     * in the next onCreateView.
     */
    static LightXYYConfig currentConfig;
    TabLayout tabColorSpace;
    CustomCctImageView xyBgChart;
    ColorPicker colorPicker;
    AppCompatCheckBox cctSwitch;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_xy,parent,false);
        xyBgChart = view.findViewById(R.id.bgxycoordinates);
        tabColorSpace = view.findViewById(R.id.tabcolorspace);
        // Tabs are added as full gamut, Rec 709, Rec 2020 so their positions equal TAB_XY,
        // TAB_REC709 and TAB_REC2020.
        TabLayout.Tab curtab = tabColorSpace.newTab();
        curtab.setText(R.string.full_gamut);
        tabColorSpace.addTab(curtab);

        curtab = tabColorSpace.newTab();
        curtab.setText("Rec 709");
        tabColorSpace.addTab(curtab);

        curtab = tabColorSpace.newTab();
        curtab.setText("Rec 2020");
        tabColorSpace.addTab(curtab);

        // 找个tab指示条的长按事件
        UiUtils.disableLongClick(tabColorSpace);

        tabColorSpace.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateBackground();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Called directly because the first added tab is already selected before the listener is
        // attached, so onTabSelected does not run for it.
        updateBackground();
        xyBgChart.setOnTouchListener(mBgOnTouchListener);
        editX = view.findViewById(R.id.edit_x);
        editY = view.findViewById(R.id.edit_y);
        editX.setTag("x");
        editY.setTag("y");
        editX.setOnClickListener(txtClickListener);
        editY.setOnClickListener(txtClickListener);
        editX.bringToFront();
        editY.bringToFront();
        colorPicker = new ColorPicker(view,getContext());
        setUpIntensitySlider(view);
        Log.i(TAG,"onCreateView Complete");
        // Applies a config that arrived before this view existed or was kept from an earlier view.
        if(currentConfig != null){
            updateValueToUI(currentConfig);
        }

        cctSwitch = view.findViewById(R.id.xy_cct_switch);
        cctSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                xyBgChart.setEnableCct(isChecked);
            }
        });
        return view;

    }
    /**
     * Picks the chart image for the tab, keeping the full-gamut image if no case matches, then
     * rebuilds mPosValidMap. The rebuild is posted to this thread's handler, so it runs after this
     * call returns and the new drawable is set.
     */
    void updateBackground(){
        Drawable drawable = getResources().getDrawable(R.drawable.bgmergecolorspace);
        switch (tabColorSpace.getSelectedTabPosition()){
            case TAB_XY:
                drawable = getResources().getDrawable(R.drawable.bgmergecolorspace);
                break;
            case TAB_REC709:
                drawable = getResources().getDrawable(R.drawable.bgmergerec709);
                break;
            case TAB_REC2020:
                drawable = getResources().getDrawable(R.drawable.bgmergrec2020);
                break;
        }
        xyBgChart.setImageDrawable(drawable);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initValidMap();
            }
        });
    }

    /**
     * Closed row range for one chart column; getValue clamps a row into it.
     */
    class scope{
        int min;
        int max;
        int getValue(int y){
            if(y > max){
                return max;
            }
            if(y < min){
                return min;
            }
            return y;
        }
        scope(int min,int max){
            this.min=min;
            this.max=max;
        }
    }

    /**
     * Column index to the rows of that column that show colour; filled by initValidMap and read by
     * updateMovingRange.
     */
    HashMap<Integer,scope> mPosValidMap = new HashMap<>();

    /**
     * Scans each column top to bottom: top is one below the first non-transparent pixel and bottom
     * is one above the first transparent pixel after it. Columns with no colour keep -1 for both,
     * and a run that reaches the last row keeps bottom at -1.
     */
    public void initValidMap(){
        mPosValidMap.clear();
        int width = xyBgChart.getWidth();
        int height = xyBgChart.getHeight();
        // getSelectedTabPosition is -1 only when no tab is selected, so the pixel scan runs for
        // all three tabs.
        boolean isXY = tabColorSpace.getSelectedTabPosition() >=0;
        for(int x = 0; x < width; x++){
            int top = -1;
            int bottom = -1;
            if(isXY){
                boolean topfound = false;
                for(int y = 0; y < height;y++){
                    int color = UiUtils.getTouchedColor(x,y,xyBgChart);
                    float hsl[] = new float[3];
                    androidx.core.graphics.ColorUtils.colorToHSL(color,hsl);
                    if(!topfound && color != 0){
                        top = y + 1;
                        topfound =true;
                    }
                    if(topfound && color == 0){
                        bottom = y -1;
                        break;
                    }
                }
            }else{
                // With no tab selected, rows are derived from ryToY instead of from the image.
                float rx = xToRx(x / (float) xyBgChart.getWidth());
                float r = 1.0f + 1.0f*rx;
                float g = 1.0f + 1.0f*rx;
                float b = 1.0f + 1.0f*rx;
                float hand[] = new float[3];
                hand[0] = r;
                hand[1] = g;
                hand[2] = b;
                Arrays.sort(hand);
                float max = ryToY(hand[0]);
                float min = ryToY(hand[1]);

                top = (int) (xyBgChart.getHeight() * (1 - max)) + 1;
                bottom = (int) (xyBgChart.getHeight() * (1 - min)) - 1;
            }
            mPosValidMap.put(x,new scope(top,bottom));
        }
    }
    /**
     * Last accepted position in chart pixels; updateMovingRangeRecSpace starts from it when
     * deciding how to pull a point into Rec 2020.
     */
    private int lastX;
    private int lastY;

    /**
     * Accepts a chart pixel only if checkColorValid passes; otherwise the fields, picker and
     * lastX/lastY keep their previous values.
     */
    void setColorPickerPosition(int iX,int iY) {
        float rpx = (float) iX / xyBgChart.getWidth();
        float rpy = (xyBgChart.getHeight() - (float) iY) / xyBgChart.getHeight();
        float fx = xToRx(rpx);
        float fy = yToRy(rpy);
        if(fy < 0){
            fy = 0.0f;
        }
        int touchedColor = UiUtils.getTouchedColor(iX,iY,xyBgChart);

        if(checkColorValid(touchedColor,fx,fy)) {
            editX.setText(String.format(Locale.US, "%.3f", fx));
            editY.setText(String.format(Locale.US, "%.3f", fy));
            moveColorPickerByXy(fx, fy);
            notifyUiValueChange();
            lastX = iX;
            lastY = iY;
        }
    }

    /**
     * Rejects fully transparent pixels, and near-grey pixels (blue and green within 1 of red) when
     * x or y is below 0.1. Example: a pixel of (128,128,129) is rejected at x 0.05 but accepted at
     * x 0.3, y 0.3.
     */
    private boolean checkColorValid(int touchedColor, float fx, float fy) {
        if(touchedColor == 0){
            return false;
        }

        int red = Color.red(touchedColor);
        int blue = Color.blue(touchedColor);
        int green = Color.green(touchedColor);
        if(Math.abs(red -blue) < 2 && Math.abs(red -green) < 2 ){
            if(fx < 0.1 || fy < 0.1){
                return false;
            }
        }
        return true;
    }

    /**
     * Places the picker at the chart pixel for a chromaticity and colours it with that pixel; for
     * x below 0.15 or a transparent pixel the colour comes from LightXYYConfig instead. Returns
     * false, leaving the picker as it was, only if both sources give 0.
     */
    private boolean moveColorPickerByXy(float rx, float ry) {
        float rpx = rxToX(rx);
        float rpy = ryToY(ry);
        float px = (rpx * xyBgChart.getWidth());
        float py = (1.0f - rpy) * xyBgChart.getHeight();
        int touchedColor = UiUtils.getTouchedColor((int) px, (int) py, xyBgChart);
        if (rx < 0.15 || touchedColor == 0) {
            touchedColor = new LightXYYConfig(1, rx, ry).getColorInt();
        }
        if(touchedColor == 0){
            Log.e(TAG,"move x, y get touch color 0  rx is " + rx);
            return false;
        }

        float dx = Math.abs(rx - 0.30f);
        float dy = Math.abs(ry - 0.30f);

        // The picker is positioned by its offset from the chart centre: on a 1000-pixel-wide
        // chart, x 0.3 maps to pixel 383.75, so the offset is -116.25.
        float centerx = px - xyBgChart.getWidth()/2;
        float centery = py - xyBgChart.getHeight()/2;

        colorPicker.move(centerx, centery, true);
        colorPicker.setColor(touchedColor);
        return true;
    }
    /**
     * Ignores configs of other modes. The config is stored even before the view exists, but the
     * fields and picker are only touched once editX has been bound.
     */
    @Override
    void updateValueToUI(LightModeConfig config) {
        if(!(config instanceof LightXYYConfig)){
            return;
        }

        LightXYYConfig cfg = (LightXYYConfig) config;
        currentConfig = cfg;
        if(editX != null) {
            editX.setText(String.format(Locale.US, "%.3f", cfg.getX()));
            editY.setText(String.format(Locale.US, "%.3f", cfg.getY()));
            moveColorPickerByXy(cfg.getX(), cfg.getY());
        }
    }

    /**
     * Rebuilds the config from the field text, so a field holding text Float.parseFloat cannot
     * read makes this throw NumberFormatException.
     */
    @Override
    LightModeConfig getCurrentValue() {
        float intensity = getIntensity();
        float x = Float.parseFloat(editX.getText().toString());
        float y = Float.parseFloat(editY.getText().toString());
        return new LightXYYConfig(intensity,x,y);
    }

    /**
     * Dismisses the last input dialog opened from a field tap, if there is one.
     */
    @Override
    void closeDrawer() {
        if(dlg != null){
            dlg.dismiss();
        }
    }
}
