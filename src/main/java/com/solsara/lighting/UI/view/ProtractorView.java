package com.solsara.lighting.UI.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Placeholder view: referenced as a field type only, never placed in a layout or drawn.
 */
public class ProtractorView extends View {
    public ProtractorView(Context context) {
        super(context);
    }

    public ProtractorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
