/*
 * Stand-in for the USB HID driver, which can't be had here: no device is behind it. The attached
 * device is the Constants.HidDevice that the system property hid.device names, none when it is
 * unset; read when asked.
 */
package com.valsato.framework.plugin.hardware.usb.hid;

import com.valsato.ebike.common.configuration.Constants;

public class HidDriver {

  public Constants.HidDevice getAttachedDevice() {
    String device = System.getProperty("hid.device");
    return device == null ? Constants.HidDevice.NONE : Constants.HidDevice.valueOf(device);
  }
}
