/*
 * Receives the start and the finish of a scan, each tagged with an int scan type.
 */
package com.solsara.lighting.control.discovery;

public interface LightScanCallback {
    void onScanStarted(int scanType, boolean res);
    void onScanFinished(int scanType);
}
