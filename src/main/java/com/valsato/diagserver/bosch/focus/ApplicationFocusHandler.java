/*
 * Brings this application's window to the front whenever a BES2 eBike is plugged in. The
 * constructor registers the handler with the DataReceiver, so each HID connection change arrives
 * at onHidDeviceConnectionChanged. That method passes only vendor id 4236 in the connected state
 * and then asks ControlProcess to focus the window.
 */
package com.valsato.diagserver.bosch.focus;

import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedEvent;
import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedListener;
import com.valsato.beds.service.hiddriverwrapper.impl.DataReceiver;
import com.valsato.dart2.bosch.service.nativeloader.ControlProcess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for focus of currently running application. Automates focus of the application upon BES2
 * eBike connection detected.
 */
public class ApplicationFocusHandler implements HidDeviceConnectionChangedListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationFocusHandler.class);
  public static final int BES2_E_BIKE_VENDOR_ID = 4236;
  private final ControlProcess controlProcess;

  public ApplicationFocusHandler(DataReceiver dataReceiver) {
    dataReceiver.addHidDeviceConnectionChangedListener(this);
    controlProcess = new ControlProcess();
  }

  @Override
  public void onHidDeviceConnectionChanged(HidDeviceConnectionChangedEvent hidDeviceConnectionChangedEvent) {
    if (isBes2EBikeConnected(hidDeviceConnectionChangedEvent)) {
      focusApplication();
    }
  }

  private boolean isBes2EBikeConnected(HidDeviceConnectionChangedEvent hidDeviceConnectionChangedEvent) {
    // Disconnect events carry state false, so unplugging the same device never triggers focusing.
    return hidDeviceConnectionChangedEvent.getVendorId() == BES2_E_BIKE_VENDOR_ID
        && hidDeviceConnectionChangedEvent.getState();
  }

  private void focusApplication() {
    LOGGER.info("Focus this application window upon BES2 eBike connection detected!");
    controlProcess.focusApplication();
  }
}
