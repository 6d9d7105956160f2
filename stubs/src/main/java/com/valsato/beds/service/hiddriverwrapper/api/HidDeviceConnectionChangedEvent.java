/*
 * Stand-in for the event of the USB HID driver wrapper, which can't be had here: a device of a
 * vendor and product was connected (state true) or disconnected.
 */
package com.valsato.beds.service.hiddriverwrapper.api;

public class HidDeviceConnectionChangedEvent {

  private final int vendorId;
  private final int productId;
  private final boolean state;

  public HidDeviceConnectionChangedEvent(int vendorId, int productId, boolean state) {
    this.vendorId = vendorId;
    this.productId = productId;
    this.state = state;
  }

  public int getVendorId() {
    return vendorId;
  }

  public int getProductId() {
    return productId;
  }

  public boolean getState() {
    return state;
  }

  @Override
  public String toString() {
    return String.format("vendor %d, product 0x%04X, %s", vendorId, productId, state ? "connected" : "disconnected");
  }
}
