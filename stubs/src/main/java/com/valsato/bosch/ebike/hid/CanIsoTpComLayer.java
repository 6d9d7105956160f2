/*
 * Stand-in for the CAN ISO-TP layer over a HID device, which can't be had here. No ECU answers
 * behind it: requests over CAN or USB get no answer (null). It keeps what it is set to and the
 * device it initialized.
 */
package com.valsato.bosch.ebike.hid;

import com.valsato.ebike.common.configuration.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanIsoTpComLayer {

  private static final Logger LOGGER = LoggerFactory.getLogger(CanIsoTpComLayer.class);

  private static final long HID_MESSAGE_INTERVAL_DEFAULT = 5;

  private final ComLayerWrapperImpl comLayerWrapper;
  private volatile Constants.HidDevice device = Constants.HidDevice.NONE;
  private int waitTimeBetweenWriteRead;
  private long hidMessageInterval = HID_MESSAGE_INTERVAL_DEFAULT;
  private int canReadTimeout;
  private int selectedProtocol;

  public CanIsoTpComLayer(ComLayerWrapperImpl comLayerWrapper) {
    this.comLayerWrapper = comLayerWrapper;
  }

  public void setWaitTimeBetweenWriteRead(int waitTime) {
    waitTimeBetweenWriteRead = waitTime;
    LOGGER.debug("Wait time between write and read: {} ms", waitTimeBetweenWriteRead);
  }

  public void setHidMessageInterval(long interval) {
    hidMessageInterval = interval;
    LOGGER.debug("HID message interval: {} ms", hidMessageInterval);
  }

  public void setHidMessageIntervalDefault() {
    setHidMessageInterval(HID_MESSAGE_INTERVAL_DEFAULT);
  }

  public void setUserdefinedCanReadTimeout(int timeout) {
    canReadTimeout = timeout;
    LOGGER.debug("CAN read timeout: {} ms", canReadTimeout);
  }

  /** The id while a device is initialized, else -1. */
  public int selectProtocol(int protocolId) {
    if (device == Constants.HidDevice.NONE) {
      return -1;
    }
    selectedProtocol = protocolId;
    LOGGER.debug("Protocol {} selected", selectedProtocol);
    return selectedProtocol;
  }

  public byte[] sendRequest(short txId, short rxId, byte[] pdu) {
    return null;
  }

  public byte[] sendRequestWithoutIsoTp(short txId, short rxId, byte[] pdu) {
    return null;
  }

  /** True while a device is initialized. */
  public boolean writeNonSynchronizedRequest(short txId, byte[] pdu) {
    return device != Constants.HidDevice.NONE;
  }

  public Constants.HidDevice getDevice() {
    return device;
  }

  /** Initializes the attached device and gives it, NONE when none is attached. */
  public Constants.HidDevice initDevice() {
    device = comLayerWrapper.getAttachedDevice();
    return device;
  }

  /** The device when it is the attached one, else NONE. */
  public Constants.HidDevice initHidDevice(Constants.HidDevice hidDevice) {
    if (hidDevice != comLayerWrapper.getAttachedDevice()) {
      return Constants.HidDevice.NONE;
    }
    device = hidDevice;
    return device;
  }

  public void closeDevice() {
    device = Constants.HidDevice.NONE;
  }
}
