/*
 * Stand-in for the adapter of the USB HID driver wrapper, which can't be had here.
 */
package com.valsato.beds.service.hiddriverwrapper.api;

import com.valsato.ebike.common.configuration.Constants;

public interface GTIoTHidAdapter {

  /** Tells the receiver's listeners of the attached device as a connect event. */
  void startDeviceListener();

  Constants.HidDevice getAttachedDevice();
}
