/*
 * Stand-in for com.budiyev.android.codescanner.CodeScannerView (library
 * com.budiyev.android:code-scanner, not served here): the view the scanner's preview lives in.
 * It is a plain FrameLayout; the stand-in CodeScanner reads its "camera" image from a file.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
