/*
 * Stand-in for the HID communication layer wrapper, which can't be had here: it hands on the
 * adapter's attached device.
 */
package com.valsato.bosch.ebike.hid;

import com.valsato.beds.service.hiddriverwrapper.api.GTIoTHidAdapter;
import com.valsato.ebike.common.configuration.Constants;

public class ComLayerWrapperImpl {

  private final GTIoTHidAdapter adapter;

  public ComLayerWrapperImpl(GTIoTHidAdapter adapter) {
    this.adapter = adapter;
  }

  Constants.HidDevice getAttachedDevice() {
    return adapter.getAttachedDevice();
  }
}
