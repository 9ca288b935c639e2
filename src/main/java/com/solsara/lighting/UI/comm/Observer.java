/*
 * Callback an Observer implements to learn that a LightDevice has disconnected.
 */
package com.solsara.lighting.UI.comm;

import com.solsara.lighting.LightDevice;

public interface Observer {
    public abstract void disConnected(LightDevice device);
}
