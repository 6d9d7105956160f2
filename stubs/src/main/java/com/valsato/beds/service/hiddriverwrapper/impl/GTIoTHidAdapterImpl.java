/*
 * Stand-in for the adapter of the USB HID driver wrapper, which can't be had here. No device is
 * behind it: the attached device is the one that the stand-in HidDriver names.
 */
package com.valsato.beds.service.hiddriverwrapper.impl;

import com.valsato.beds.service.hiddriverwrapper.api.GTIoTHidAdapter;
import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedEvent;
import com.valsato.ebike.common.configuration.Constants;
import com.valsato.framework.plugin.hardware.usb.hid.HidDriver;

public class GTIoTHidAdapterImpl implements GTIoTHidAdapter {

  private static final int VENDOR_ID = 4236;

  private final HidDriver hidDriver;
  private final DataReceiver dataReceiver;

  public GTIoTHidAdapterImpl(HidDriver hidDriver, DataReceiver dataReceiver) {
    this.hidDriver = hidDriver;
    this.dataReceiver = dataReceiver;
  }

  @Override
  public void startDeviceListener() {
    Constants.HidDevice device = getAttachedDevice();
    if (device != Constants.HidDevice.NONE) {
      dataReceiver.publish(new HidDeviceConnectionChangedEvent(VENDOR_ID, device.getPid(), true));
    }
  }

  @Override
  public Constants.HidDevice getAttachedDevice() {
    return hidDriver.getAttachedDevice();
  }
}
