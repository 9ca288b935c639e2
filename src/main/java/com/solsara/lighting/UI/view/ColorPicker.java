/*
 * Positions a picker view over an image and shows the picked colour in a circular swatch. It
 * remembers the last colour it accepted.
 */
package com.solsara.lighting.UI.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import com.solsara.lighting.R;

public class ColorPicker {
    View picker;
    ImageView target;
    ImageView colorShow;
    Context context;
    int color;

    public ColorPicker(View parent, Context context) {
        picker = parent.findViewById(R.id.color_picker);
        target = parent.findViewById(R.id.target_icon);
        colorShow = parent.findViewById(R.id.color_show);
        this.context = context;
        picker.bringToFront();
    }

    /**
     * Lines the target icon up with y. With a 200 px picker and a 40 px target, the picker is
     * raised by 80 px.
     */
    public void move(float x, float y, boolean onTop) {
        picker.setTranslationX(x);
        float heightOfPictureInLayout = picker.getHeight() / 2.0f - target.getHeight() / 2.0f;
        picker.setTranslationY(y - heightOfPictureInLayout);
    }

    public Drawable getCircleDrawable(int color) {
        LayerDrawable bgDrawable = (LayerDrawable) context.getResources()
                .getDrawable(R.drawable.magnify_picker_bg);
        ((GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.color_layer_bg))
                .setColor(color);
        return bgDrawable;
    }

    public void setColor(int color) {
        // Alpha is forced to opaque, so 0x00FF0000 becomes 0xFFFF0000. Pure black and pure white
        // are then ignored and leave both the swatch and getColor() unchanged.
        color = color | 0xff000000;
        if (color == 0xff000000 || color == 0xffffffff) {
            return;
        }
        Drawable drawable = getCircleDrawable(color);
        colorShow.setImageDrawable(drawable);
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
