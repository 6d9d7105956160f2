/*
 * Sends reset and session-control requests to an ECU reached over CAN and, when asked, checks
 * whether the ECU is reachable again afterwards. Each execute method sends the request once and
 * derives a connection state from the reply. It may then replace that state with the result of
 * waitForReconnect, which here polls with tester present requests. Subclasses override
 * waitForReconnect and doesSessionRequestTriggerReboot to change this behaviour. The raw reply and
 * the state are returned together in an EcuRebootServiceResponse.
 */
package com.valsato.diagserver.bosch.reboot;

import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedEvent;
import com.valsato.diagserver.bosch.impl.ComCtrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanEcuRebootHandler implements EcuRebootHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CanEcuRebootHandler.class);

    private static final int WAITING_TIME_BETWEEN_POLLING_CYCLES_CAN_ECU_RECONNECT = 250;
    private static final int TIMEOUT_CAN_ECU_RECONNECT = 3_000;

    protected final ComCtrl communicationController;

    protected final String ecuName;

    CanEcuRebootHandler(ComCtrl communicationController) {
        this.communicationController = communicationController;
        this.ecuName = communicationController.getEcuName();
    }

    @Override
    public EcuRebootServiceResponse executeResetService(byte[] pduTx, boolean waitForReconnect) {
        byte[] pduRx = communicationController.transmitPdu(pduTx);

        boolean isStillConnected = !isTimeout(pduRx);
        if (waitForReconnect) {
            isStillConnected = waitForReconnect();
        }
        return new EcuRebootServiceResponse(pduRx).setStillConnectedState(isStillConnected);
    }

    boolean waitForReconnect() {
        // 3000 / 250 gives 12 polls, so the wait ends after about three seconds plus the time the
        // requests take.
        int maxIterations = TIMEOUT_CAN_ECU_RECONNECT / WAITING_TIME_BETWEEN_POLLING_CYCLES_CAN_ECU_RECONNECT;
        for (int counter = 0; counter < maxIterations; counter++) {
            // sleep restores the interrupt flag, so an interrupted sleep either ends the loop here
            // or skips the ping below.
            if (isInterrupted()) {
                break;
            }
            sleep(WAITING_TIME_BETWEEN_POLLING_CYCLES_CAN_ECU_RECONNECT);
            if (!isInterrupted() && pingEcu()) {
                LOGGER.debug("CAN ECU '{}' is reachable again!", ecuName);
                return true;
            }
        }
        LOGGER.warn("Timeout while waiting for CAN ECU '{}' after hard reset!", ecuName);
        return false;
    }

    // sends a tester present request
    private boolean pingEcu() {
        byte[] pduRx = communicationController.transmitPdu(new byte[]{0x3E, 0x00});
        // Any non-empty reply that does not start with 0x7F counts as reachable; the reply's
        // service ID is not compared with the request.
        return pduRx != null && pduRx.length > 0 && pduRx[0] != 0x7F;
    }

    private boolean isTimeout(byte[] pduRx) {
        // A null reply, or a two-byte reply starting with 0x7F, is treated as no answer; a longer
        // negative reply still counts as connected.
        return pduRx == null || (pduRx.length == 2 && pduRx[0] == 0x7F);
    }

    @Override
    public EcuRebootServiceResponse executeSessionService(byte[] pduTx, boolean waitForReconnect) {
        byte[] pduRx = communicationController.transmitPdu(pduTx);
        boolean isStillConnected = !isTimeout(pduRx);
        // Waiting only happens after a positive reply to a request that the subclass rules treat
        // as rebooting; otherwise the connection state comes from the reply alone.
        if (waitForReconnect && wasServiceRequestSuccessful(pduTx, pduRx) && doesSessionRequestTriggerReboot(pduTx)) {
            isStillConnected = waitForReconnect();
        }
        return new EcuRebootServiceResponse(pduRx).setStillConnectedState(isStillConnected);
    }

    private boolean wasServiceRequestSuccessful(byte[] pduTx, byte[] pduRx) {
        // For request {0x10, 0x02}, a positive reply starts with {0x50, 0x02}: the service ID plus
        // 0x40, followed by the same second byte.
        return pduTx[0] + 0x40 == pduRx[0] && pduTx[1] == pduRx[1];
    }

    boolean doesSessionRequestTriggerReboot(byte[] pduTx) {
        return pduTx[1] == 0x02; // == DIAG_FBL_SESSION
    }

    void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            LOGGER.warn("Error in sleepMilliseconds ", ex);
            Thread.currentThread().interrupt();
        }
    }

    boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    @Override
    public void onHidDeviceConnectionChanged(HidDeviceConnectionChangedEvent event) {
        // hard reset over CAN doesn't provoke a HID connection state change
    }
}
