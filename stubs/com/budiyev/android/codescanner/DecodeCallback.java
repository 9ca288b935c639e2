/*
 * Stand-in for com.budiyev.android.codescanner.DecodeCallback (library
 * com.budiyev.android:code-scanner, not served here): told the result of a successful scan.
 */
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    /** Called on the scanner's background thread. */
    void onDecoded(@NonNull Result result);
}
