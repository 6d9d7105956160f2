package com.valsato.diagserver.bosch.impl;

import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedEvent;
import com.valsato.beds.settings.SettingsProxy;
import com.valsato.bosch.ebike.hid.CanIsoTpComLayer;
import com.valsato.ebike.common.configuration.Constants;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bosch specific device connection handler, which initializes a connected device and informs
 * listeners about device connection change.
 */
class BoschDeviceConnectionHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(BoschDeviceConnectionHandler.class);

  /**
   * Defaults in milliseconds, used when the matching global setting read in the constructor is
   * absent.
   */
  private static final int GENERAL_INITIALIZATION_DELAY_DEFAULT = 1000;
  private static final int BUI27X_INITIALIZATION_DELAY_DEFAULT = 2000;
  private static final int BUI350_INITIALIZATION_DELAY_DEFAULT = 2000;
  private static final int HANDSHAKE_RETRY_DELAY_DEFAULT = 500;
  private static final int MAX_RETRY_HANDSHAKE = 3;

  private final int bui27xInitDelay;
  private final int bui350InitDelay;
  private final int hidInitDelay;
  private final int handshakeRetryDelay;

  private Constants.HidDevice deviceInProgress = Constants.HidDevice.NONE;
  private Constants.HidDevice connectedDevice = Constants.HidDevice.NONE;
  private final CanIsoTpComLayer canIsoTpComLayer;
  private final DeviceConnectionChangeEventPublisher deviceConnectionChangeEventPublisher;
  private Timer delayedConnectTimer;

  BoschDeviceConnectionHandler(
    CanIsoTpComLayer comLayer,
    DeviceConnectionChangeEventPublisher publisher
  ) {
    delayedConnectTimer = new Timer("DelayedConnectTimer-" + Thread.currentThread().getId());
    canIsoTpComLayer = comLayer;
    deviceConnectionChangeEventPublisher = publisher;

    // Profit from global settings. If not set, use default value.
    hidInitDelay =
      SettingsProxy
        .getInstance()
        .getGlobalSettingsNoException()
        .getInteger("hidInitDelay", GENERAL_INITIALIZATION_DELAY_DEFAULT);
    LOGGER.debug("Set general device initialization delay to {} ms", hidInitDelay);

    // Profit from global settings. If not set, use default value.
    bui27xInitDelay =
      SettingsProxy
        .getInstance()
        .getGlobalSettingsNoException()
        .getInteger("bui27xInitDelay", BUI27X_INITIALIZATION_DELAY_DEFAULT);
    LOGGER.debug("Set BUI27x initialization delay to {} ms", bui27xInitDelay);

    // Profit from global settings. If not set, use default value.
    bui350InitDelay =
      SettingsProxy
        .getInstance()
        .getGlobalSettingsNoException()
        .getInteger("bui350InitDelay", BUI350_INITIALIZATION_DELAY_DEFAULT);
    LOGGER.debug("Set BUI350 initialization delay to {} ms", bui350InitDelay);

    // Profit from global settings. If not set, use default value.
    handshakeRetryDelay =
      SettingsProxy
        .getInstance()
        .getGlobalSettingsNoException()
        .getInteger("handshakeRetryDelay", HANDSHAKE_RETRY_DELAY_DEFAULT);
    LOGGER.debug("Set handshake retry delay to {} ms", handshakeRetryDelay);
  }

  /**
   * Handle connection change event of a HID device. If device was disconnected, it is directly
   * uninitialized and equivalent event is posted to all listeners. If connect event occurs, event
   * is handled through delayed method call after device specific delay.
   *
   * @param event Event as notified by the HID driver wrap
   */
  synchronized void handleDeviceConnectionChangedEvent(HidDeviceConnectionChangedEvent event) {
    // Products that fromPid cannot map are ignored completely.
    Constants.HidDevice device = Constants.HidDevice.fromPid(event.getProductId());
    if (device != null) {
      if (event.getState()) {
        handleDeviceConnect(event, device);
      } else {
        handleDeviceDisconnect(event, device);
      }
    }
  }

  /** Handle a HID hardware component connection event. */
  private void handleDeviceConnect(HidDeviceConnectionChangedEvent event, Constants.HidDevice device) {
    // Runs on the timer thread after the delay. It clears deviceInProgress whether or not the
    // handshake succeeded, so a device that failed can be connected again later.
    TimerTask initializationTask =
      new TimerTask() {
        @Override
        public void run() {
          LOGGER.debug("Delay's over, so check connection conditions and initialize device '{}' if necessary", device);
          // Holds the handler's lock, so a disconnect during the handshake is handled after it.
          synchronized (BoschDeviceConnectionHandler.this) {
            // Only handle this device connection, if not an other device was already successfully handled.
            if (connectedDevice == Constants.HidDevice.NONE) {
              if (initDevice(device)) {
                connectedDevice = device;
                deviceConnectionChangeEventPublisher.publishEvent(event);
              }
            }
            deviceInProgress = Constants.HidDevice.NONE;
          }
        }
      };

    // Event for new device connected - initialize, if it is no double connect
    LOGGER.info("HID device '{}' connected", device);
    // Handles one connect at a time and only while nothing is connected. A second device arriving
    // meanwhile is ignored, not queued.
    if (deviceInProgress == Constants.HidDevice.NONE && connectedDevice == Constants.HidDevice.NONE) {
      deviceInProgress = device;
      // A new Timer is needed for each connect because cancel() in the disconnect path ends a
      // Timer for good. Scheduling on a cancelled Timer throws IllegalStateException.
      delayedConnectTimer.cancel();
      delayedConnectTimer =
        new Timer("DelayedConnectTimer-" + Thread.currentThread().getId());
      delayedConnectTimer.schedule(initializationTask, getInitializationDelayTime(device));
    } else {
      LOGGER.warn("HID device connect already in progress, so ignore connect of '{}'.", device);
    }
  }

  /**
   * Handle a HID hardware component disconnection event.
   */
  private void handleDeviceDisconnect(HidDeviceConnectionChangedEvent event, Constants.HidDevice device) {
    // A device that disconnects during its delay has its pending task cancelled, so it is never
    // initialized and no connect event is published.
    if (deviceInProgress == device) {
      LOGGER.info("Not yet initialized device '{}' disconnected, cancel further initialization.", device);
      delayedConnectTimer.cancel();
      canIsoTpComLayer.closeDevice();
      deviceInProgress = Constants.HidDevice.NONE;
    }
    // Listeners are told of a disconnect only for the device whose connect was published.
    if (connectedDevice == device) {
      LOGGER.info("Initialized device '{}' disconnected, inform listeners.", device);
      canIsoTpComLayer.closeDevice();
      connectedDevice = Constants.HidDevice.NONE;
      deviceConnectionChangeEventPublisher.publishEvent(event);
    }
  }

  /**
   * Perform handshake to initialize Bosch HID hardware communication.
   *
   * @param hidDevice the connected device
   * @return true if the handshake succeeded within the allowed retries
   */
  private boolean initDevice(Constants.HidDevice hidDevice) {
    // Up to MAX_RETRY_HANDSHAKE tries, with a sleep after each failure, including the last. With
    // defaults, a device that never answers takes 3 tries plus 3 × 500 ms of sleep.
    for (int n = 1; n <= MAX_RETRY_HANDSHAKE; n++) {
      LOGGER.debug("Handshake try no. '{}' with '{}'", n, hidDevice);
      // Success means the layer returns the very device that was requested. Any other result
      // counts as a failed try.
      if (canIsoTpComLayer.initHidDevice(hidDevice) == hidDevice) {
        LOGGER.debug("Success handshaking with '{}'", hidDevice);
        return true;
      } else {
        try {
          Thread.sleep(handshakeRetryDelay);
        } catch (InterruptedException ex) {
          // Restores the interrupt flag. The loop continues, so any later sleep throws at once and
          // the remaining retries run without delay.
          Thread.currentThread().interrupt();
          LOGGER.error("Sleep after failed handshake interrupted", ex);
        }
      }
    }
    LOGGER.error("Handshaking with '{}' failed", hidDevice);
    return false;
  }

  private int getInitializationDelayTime(Constants.HidDevice hidDevice) {
    int usedDelayTime =
      switch (hidDevice) {
        // BUI27x and BUI350 variants have their own delays (2000 ms by default). Every other
        // device uses hidInitDelay (1000 ms by default).
        case BUI270_APP, BUI270_FBL, BUI270_STO, BUI275_APP, BUI275_FBL, BUI275_STO -> bui27xInitDelay;
        case BUI350_APP, BUI350_FBL -> bui350InitDelay;
        default -> hidInitDelay;
      };
    LOGGER.debug(
      "Wait '{}' ms before starting initialization of device '{}'",
      usedDelayTime,
      hidDevice
    );
    return usedDelayTime;
  }
}
