/*
 * Reboot handling for ECUs attached over HID. Instead of polling, waitForReconnect blocks on this
 * object's monitor for up to ten seconds. The connection listener wakes it when a device with the
 * expected vendor ID connects. Whether a session request leads to that wait depends on whether the
 * server reports the device in application mode or bootloader mode.
 */
package com.valsato.diagserver.bosch.reboot;

import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedEvent;
import com.valsato.diagserver.bosch.focus.ApplicationFocusHandler;
import com.valsato.diagserver.bosch.impl.BoschServer;
import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.ebike.common.configuration.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HidEcuRebootHandler extends CanEcuRebootHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HidEcuRebootHandler.class);

    private static final int TIMEOUT_HID_ECU_RECONNECT = 10_000;

    HidEcuRebootHandler(ComCtrl communicationController) {
        super(communicationController);
    }

    @Override
    boolean waitForReconnect() {
        return didHidConnectionEventOccur();
    }

    private synchronized boolean didHidConnectionEventOccur() {
        long endTime = getCurrentTime() + TIMEOUT_HID_ECU_RECONNECT;
        try {
            waitNow();
        } catch (InterruptedException ex) {
            LOGGER.warn("Waiting interrupted!", ex);
            Thread.currentThread().interrupt();
        }
        // wait releases the monitor, which lets onHidDeviceConnectionChanged enter and call
        // notifyAll. A wake-up before the deadline, without interruption, counts as reconnected;
        // running out the full wait puts the time past the end time and yields false.
        return endTime > getCurrentTime() && !isInterrupted();
    }

    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    synchronized void waitNow() throws InterruptedException {
        LOGGER.debug("Start waiting for HID device reconnection");
        wait(TIMEOUT_HID_ECU_RECONNECT);
        LOGGER.debug("Terminate waiting for HID device reconnection");
    }

    @Override
    boolean doesSessionRequestTriggerReboot(byte[] pduTx) {
        Constants.HidDevice device = BoschServer.getInstance().getDevice();
        // A reboot is expected only when the request switches mode: the bootloader session
        // requested from application mode, or any other session requested from bootloader mode.
        return device.isApplicationMode() && pduTx[1] == 0x02 // == DIAG_FBL_SESSION
                || device.isBootloaderMode() && pduTx[1] != 0x02; // != DIAG_FBL_SESSION
    }

    @Override
    public synchronized void onHidDeviceConnectionChanged(HidDeviceConnectionChangedEvent event) {
        if (event.getState() && event.getVendorId() == ApplicationFocusHandler.BES2_E_BIKE_VENDOR_ID) {
            notifyAll();
        }
    }
}
