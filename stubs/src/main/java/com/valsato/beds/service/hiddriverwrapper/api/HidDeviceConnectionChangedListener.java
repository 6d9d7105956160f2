/*
 * Stand-in for the listener interface of the USB HID driver wrapper, which can't be had here.
 */
package com.valsato.beds.service.hiddriverwrapper.api;

public interface HidDeviceConnectionChangedListener {

  void onHidDeviceConnectionChanged(HidDeviceConnectionChangedEvent event);
}
