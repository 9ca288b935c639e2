/*
 * Static helpers for the lighting UI. They convert dp to pixels, read the pixel colour under a
 * touch from a cached snapshot of a view, and build the gradient drawables used as slider tracks
 * and colour swatches. The intensity, CCT and hue gradients take their corner radius from
 * pxFromDp, so a null Context gives square corners. getConfigColorDrawable picks a swatch from the
 * runtime type of a light config. The remaining helpers adjust views: seekbar track bounds,
 * recursive enabling, tab long-press and tooltips, and a touch listener that stops the parent from
 * taking over a gesture.
 */
package com.solsara.lighting.UI.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.dataprovider.EffectDataProvider;
import com.solsara.lighting.UI.dataprovider.GelGridDataProvider;
import com.solsara.lighting.UI.dataprovider.SourceMatchingDataProvider;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightGELConfig;
import com.solsara.lighting.data.config.LightModeConfig;
import com.solsara.lighting.data.config.LightRGBWConfig;
import com.solsara.lighting.data.config.LightSourceMatchingConfig;

import java.util.WeakHashMap;

public class UiUtils {
    /**
     * One bitmap snapshot per view, taken on the first lookup and reused for every later touch;
     * an entry goes once its view is no longer used.
     */
    static WeakHashMap<View, Bitmap> touchBitmapCache = new WeakHashMap<>();

    /**
     * Multiplies by the display density, so 15 dp on a density-2.0 screen gives 30 px. With a null
     * Context it returns 0 instead of failing.
     */
    public static float pxFromDp(final Context context, final float dp) {
        if (context != null) {
            return dp * context.getResources().getDisplayMetrics().density;
        } else {
            return 0;
        }
    }

    /**
     * Returns the ARGB pixel of the view's snapshot at the given view-relative coordinates, or 0
     * when the view is null or no drawing cache could be produced.
     */
    public static int getTouchedColor(int touchedX, int touchedY, ImageView img) {
        if (img == null)
            return 0;

        Bitmap bitmap;
        if (touchBitmapCache.containsKey(img)) {
            bitmap = touchBitmapCache.get(img);
        } else {
            img.setDrawingCacheEnabled(true);
            Bitmap tmpBmp = img.getDrawingCache();
            // A null cache returns 0 without storing anything, so the next touch tries to take the
            // snapshot again.
            if (tmpBmp == null)
                return 0;
            bitmap = Bitmap.createBitmap(tmpBmp);
            img.setDrawingCacheEnabled(false);
            touchBitmapCache.put(img, bitmap);
        }

        //avoids faulty argument
        if (touchedX < 0)
            touchedX = 0;
        else if (touchedX > bitmap.getWidth() - 1) {
            touchedX = bitmap.getWidth() - 1;
        }

        if (touchedY < 0)
            touchedY = 0;
        else if (touchedY > bitmap.getHeight() - 1) {
            touchedY = bitmap.getHeight() - 1;
        }
        // Both coordinates have been clamped into the bitmap, so getPixel cannot throw for touches
        // that slide outside the view. On a 300 px wide snapshot, x = -5 becomes 0 and x = 320
        // becomes 299.
        return bitmap.getPixel(touchedX, touchedY);
    }

    /**
     * Keeps the hue and saturation of hsv and runs from value 0 (black) to value 1 (full
     * brightness). The caller's array is modified and ends with hsv[2] = 1.
     */
    public static Drawable getIntensityDrawable(float[] hsv, Context context) {
        hsv[2] = 0;
        int color1 = Color.HSVToColor(hsv);

        hsv[2] = 1.0f;
        int color2 = Color.HSVToColor(hsv);

        GradientDrawable shader = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{color1, color2});

        shader.setCornerRadius(pxFromDp(context, 15));
//Use linear shader type to pick between starting and end color via a line
        shader.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        return shader;
    }

    public static Drawable getIntensityDrawable(int color, Context context) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return getIntensityDrawable(hsv, context);
    }

    /**
     * Tests GEL, source matching, effect and RGBW in that order, and hands the first three to
     * their data-provider singletons. Any other type gets a flat swatch of getColorInt(). A null
     * config returns null.
     */
    public static Drawable getConfigColorDrawable(LightModeConfig config) {
        if (config == null) {
            return null;
        }
        int color = config.getColorInt();
        if (config instanceof LightGELConfig) {
            LightGELConfig gelConfig = (LightGELConfig) config;
            return GelGridDataProvider.getInstance().getColor(gelConfig);
        }

        if (config instanceof LightSourceMatchingConfig) {
            LightSourceMatchingConfig matchingConfig = (LightSourceMatchingConfig) config;
            return SourceMatchingDataProvider.getInstance().getColor(matchingConfig);
        }

        if (config instanceof LightEffectConfig) {
            LightEffectConfig effectConfig = (LightEffectConfig) config;
            return EffectDataProvider.getInstance().getDrawable(effectConfig.getEffectId());
        }

        if (config instanceof LightRGBWConfig) {
            //get hsv
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Brightness comes from the W channel, not from the colour itself. It starts at 0.67
            // and is capped at 1.0: W = 0 gives 0.67, and any W of 0.99 or more gives full
            // brightness.
            hsv[2] = 0.67f + ((LightRGBWConfig) config).getW() / 3f;
            if (hsv[2] > 1.0f) {
                hsv[2] = 1.0f;
            }
            color = Color.HSVToColor(hsv);
        }
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{color, color});
    }

    /**
     * Returns a larger transparent bitmap with source centred in it. A 100x80 source with multiple
     * 1.5 gives a 150x120 result, with the source drawn at (25, 20). A multiple below 1 gives
     * negative offsets, so the source is cropped on every side.
     */
    final public static Bitmap newBitmapWithPadding(Bitmap source,
                                                    float multiple) {
        final int targetWidth = (int) (source.getWidth() * multiple);
        final int targetHeight = (int) (source.getHeight() * multiple);
        Bitmap out = Bitmap.createBitmap(targetWidth, targetHeight,
                source.getConfig());

        Canvas canvas = new Canvas(out);

        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        canvas.drawBitmap(source, (targetWidth - source.getWidth()) / 2,
                (targetHeight - source.getHeight()) / 2, new Paint());

        return out;
    }


    /**
     * The three stops are spaced evenly along the track. 8000 K therefore sits at the midpoint
     * even though it is not halfway between 2000 K and 20000 K.
     */
    public static Drawable getCctSliderBgDrawable(Context context) {
        int[] colors = new int[]{ColorUtils.kelvinToRgbColorInt(2000),
                ColorUtils.kelvinToRgbColorInt(8000),
                ColorUtils.kelvinToRgbColorInt(20000)};
        GradientDrawable shader = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                colors);

        shader.setCornerRadius(pxFromDp(context, 15));
//Use linear shader type to pick between starting and end color via a line
        shader.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        return shader;
    }

    static Drawable tintDrawable = null;
    static Drawable blackWhiteDrawable = null;
    static Drawable cctDrawable = null;

    public static Drawable getBlackWhiteDrawable(Context context) {
        // A zero colour converts to hue 0 and saturation 0, so the intensity gradient runs from
        // black to white.
        return getIntensityDrawable(0x00000000, context);
    }

    public static Drawable getTintDrawable(Context context) {
        return context.getDrawable(R.drawable.bg_gradient_greentomag);
    }

    public static Drawable getHueDrawable(Context context) {
        GradientDrawable shader = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.RED});
        shader.setCornerRadius(pxFromDp(context, 15));
        shader.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return shader;
    }

    /**
     * Resizes the progress drawable to a 20 dp tall band centred on its current height. With a 60
     * px high drawable and density 2.0, heightPx is 40 and top is 10, giving bounds from 10 to 50.
     * top is measured from 0, not from the old bgRect.top. The density comes from the system
     * resources, not from the seekbar's context.
     */
    public static void fixBounds(SeekBar cctSeekbar) {
        final int heightPx = (int) (Resources.getSystem().getDisplayMetrics().density * 20);

        Rect bgRect = cctSeekbar.getProgressDrawable().copyBounds();
        int top = (int) Math.round((bgRect.bottom - bgRect.top) / 2.0 - heightPx / 2.0);
        cctSeekbar.getProgressDrawable().setBounds(
                bgRect.left, top, bgRect.right, top + heightPx);
    }

    /**
     * Walks the tree recursively and sets every descendant; viewGroup itself keeps its enabled
     * state.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        if (viewGroup == null)
            return;

        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    /**
     * Disables long click and tooltips on all tabs.
     */
    public static void disableLongClick(TabLayout tabLayout) {
        if (tabLayout == null || tabLayout.getTabCount() == 0)
            return;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null)
                continue;

            tab.view.setLongClickable(false);

            // setTooltipText exists only from API 26, so on older versions only long-click is
            // turned off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //noinspection NewApi
                tab.view.setTooltipText(null);
            }
        }
    }

    /**
     * Shared listener that keeps a gesture inside the touched view. ACTION_DOWN asks the parent
     * chain not to intercept, and ACTION_UP lifts that request. It passes every event to the view
     * and always returns true, so the view receives the whole gesture.
     */
    public static View.OnTouchListener childFirstListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            // Let the view handle the event itself.
            v.onTouchEvent(event);
            return true;
        }
    };
}
