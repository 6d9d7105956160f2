/*
 * Stand-in for the receiver of the USB HID driver wrapper, which can't be had here: the listeners
 * to HID connection changes. All receivers share one list, as they watch one USB bus.
 */
package com.valsato.beds.service.hiddriverwrapper.impl;

import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedEvent;
import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class DataReceiver {

  private static final CopyOnWriteArrayList<HidDeviceConnectionChangedListener> LISTENERS =
      new CopyOnWriteArrayList<>();

  public void addHidDeviceConnectionChangedListener(HidDeviceConnectionChangedListener listener) {
    LISTENERS.addIfAbsent(listener);
  }

  public void removeHidDeviceConnectionChangedListener(HidDeviceConnectionChangedListener listener) {
    LISTENERS.remove(listener);
  }

  void publish(HidDeviceConnectionChangedEvent event) {
    LISTENERS.forEach(listener -> listener.onHidDeviceConnectionChanged(event));
  }
}
