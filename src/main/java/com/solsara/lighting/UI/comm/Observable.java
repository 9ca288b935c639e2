/*
 * Contract for a subject that registers Observers and notifies them about a LightDevice.
 */
package com.solsara.lighting.UI.comm;

import com.solsara.lighting.LightDevice;

public interface Observable {
  public void notifyObserver(LightDevice device);
  public void addObserver(Observer observer);
  public void deleteObserver(Observer observer);
}
