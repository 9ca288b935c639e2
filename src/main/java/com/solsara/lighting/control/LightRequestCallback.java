/*
 * A callback with three hooks: onStart, onFinished carrying a String, and onFailed.
 */
package com.solsara.lighting.control;

public abstract class LightRequestCallback {
    public abstract void onStart();
    public abstract void onFinished(String data);
    public abstract void onFailed();
}
