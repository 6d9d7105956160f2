/*
 * Inspects every reply passed in by the communication controllers and decides which controller
 * carries a cyclic functional tester-present message, and when that cycle starts. A positive reply
 * from DU or BMS selects the DU controller. A first positive reply from any other unit selects
 * BDU, as does a later one from a non-neutral unit while DU/BMS is selected. A positive
 * session-control reply for session 2 or 3 starts a timer sending every 3 s after a 1 s delay. A
 * failed send stops the timer unless a reboot-triggering reply from BUI, CUI or BCT arrived in the
 * last 10 s.
 */
package com.valsato.diagserver.bosch.impl.sessionKeeping;

import com.valsato.diagserver.bosch.impl.BoschServer;
import com.valsato.diagserver.bosch.impl.ComCtrl;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionKeepAliveHandler {

    private static final long WAITING_TIME_BETWEEN_FUNCTIONAL_TESTER_PRESENT_SENDING = 3000L;
    private static final long DELAY_TIME_BEFORE_SENDING_FIRST_FUNCTIONAL_TESTER_PRESENT_AFTER_START = 1000L;
    private static final long TRANSMISSION_FAILURE_TOLERANCE_INTERVAL = 10000L;
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionKeepAliveHandler.class);

    /**
     * While true, replies are ignored entirely, so neither the target nor the running state
     * changes.
     */
    private boolean isAutomaticAdaptionFunctionTesterPresentTaskSuspended = false;
    private boolean isFunctionalTesterPresentTaskRunning = false;

    /**
     * Zero until the first reboot-triggering reply, so failures before that are never tolerated.
     */
    private long lastEcuRebootTimestamp = 0L;
    /**
     * Controller used for the functional send; it is null until the first positive reply, and the
     * cycle cannot start while it is null.
     */
    private ComCtrl usedCommunicationInstance;
    private Timer testerPresentTimer;

    public void adaptKeepAliveUdsSessionHandlingState(byte[] pduRx, ComCtrl communicationPartner) {
        // The two-byte minimum protects the index reads below. The target is chosen before the
        // start check, so the very first positive session reply can both set the target and start
        // the cycle.
        if (!isAutomaticAdaptionFunctionTesterPresentTaskSuspended && isValidResponse(pduRx)) {
            checkCommunicationPartnerForUpdateTargetAddressNecessity(pduRx, communicationPartner);
            checkPduForUpdateFailureHandlingNecessity(pduRx, communicationPartner);
            checkPduForTaskStartNecessity(pduRx);
        }
    }

    private void checkPduForUpdateFailureHandlingNecessity(byte[] pduRx, ComCtrl communicationPartner) {
        if (isHidDevice(communicationPartner) && requestTriggersEcuReboot(pduRx)) {
            updateTransmissionFailureToleranceTimestamp();
        }
    }

    private boolean isHidDevice(ComCtrl communicationPartner) {
        final String ecuName = communicationPartner.getEcuName();
        // Substring match, unlike isIntuvia and isBct, which need exact names.
        return ecuName.contains("BUI") || ecuName.contains("CUI") || ecuName.contains("BCT");
    }

    private boolean requestTriggersEcuReboot(byte[] pduRx) {
        return isHardResetResponse(pduRx) || isProgrammingSessionResponse(pduRx) || isBctWriteBatteryTypeResponse(pduRx);
    }

    private boolean isBctWriteBatteryTypeResponse(byte[] pduRx) {
        // Three bytes are read here, hence the length check; {0x6E, 0x80, 0x01} matches.
        return pduRx.length > 2 && pduRx[0] == 0x6E && pduRx[1] == (byte) 0x80 && pduRx[2] == 0x01;
    }

    private boolean isProgrammingSessionResponse(byte[] pduRx) {
        return pduRx[0] == 0x50 && pduRx[1] == 0x02;
    }

    private boolean isHardResetResponse(byte[] pduRx) {
        // Both a negative reply to ECU reset (0x7F 0x11) and a positive hard reset (0x51 0x01)
        // count.
        return pduRx[0] == 0x7F && pduRx[1] == 0x11 || pduRx[0] == 0x51 && pduRx[1] == 0x01;
    }

    private synchronized void updateTransmissionFailureToleranceTimestamp() {
        LOGGER.debug("Functional tester present transmission failures are tolerated for the next '{}' sec",
                TRANSMISSION_FAILURE_TOLERANCE_INTERVAL / 1000);
        // Opens the 10 s window checked by canFailureBeTolerated.
        lastEcuRebootTimestamp = System.currentTimeMillis();
    }

    private void checkPduForTaskStartNecessity(byte[] pduRx) {
        // For example, {0x50, 0x03} starts the cycle once a target is known, while {0x50, 0x01}
        // does not.
        if (!isFunctionalTesterPresentTaskRunning && doesPduTriggerModeChangeInEcuToNonDefaultSession(pduRx)) {
            startCyclicFunctionalTesterPresentMessageSendingIfNotAlreadyRunning();
        }
    }

    private void checkCommunicationPartnerForUpdateTargetAddressNecessity(byte[] pduRx, ComCtrl communicationPartner) {
        if (isPositiveResponse(pduRx)) {
            // Classic plus is tested first, so a DU/BMS reply never reaches the victor branch.
            if (shouldConfigurationBeChangedToClassicPlus(communicationPartner)) {
                setClassicPlusAsTargetAddress();
            } else if (shouldConfigurationBeChangedToVictor(communicationPartner)) {
                setVictorAsTargetAddress();
            }
        }
    }

    private boolean isPositiveResponse(byte[] pduRx) {
        return pduRx[0] != 0x7F;
    }

    private boolean shouldConfigurationBeChangedToVictor(ComCtrl communicationPartner) {
        // Example: with DU selected, a positive BDU reply switches to BDU, while a BUI or BCT
        // reply leaves DU in place.
        return this.usedCommunicationInstance == null
                || (!isNeutralEcu(communicationPartner) && !isClassicPlusEcu(communicationPartner) && isClassicPlusEcu(this.usedCommunicationInstance));
    }

    private boolean shouldConfigurationBeChangedToClassicPlus(ComCtrl communicationPartner) {
        // Switches only if the current target is not already DU/BMS, so repeated DU replies leave
        // the field as it is.
        return isClassicPlusEcu(communicationPartner) && (this.usedCommunicationInstance == null || !isClassicPlusEcu(this.usedCommunicationInstance));
    }

    private boolean isNeutralEcu(ComCtrl communicationPartner) {
        return isIntuvia(communicationPartner) || isBct(communicationPartner);
    }

    private boolean isIntuvia(ComCtrl communicationPartner) {
        return communicationPartner.getEcuName().equals("BUI");
    }

    private boolean isBct(ComCtrl communicationPartner) {
        return communicationPartner.getEcuName().equals("BCT");
    }

    private boolean isClassicPlusEcu(ComCtrl communicationPartner) {
        String ecuName = communicationPartner.getEcuName();
        return ecuName.equals("BMS") || ecuName.equals("DU");
    }

    private void setClassicPlusAsTargetAddress() {
        LOGGER.debug("Set functional tester present target address to classic plus");
        // A BMS reply also leads here, so both DU and BMS resolve to the DU controller.
        this.usedCommunicationInstance = BoschServer.getInstance().getComCtrlByName("DU");
    }

    private void setVictorAsTargetAddress() {
        LOGGER.debug("Set functional tester present target address to victor");
        this.usedCommunicationInstance = BoschServer.getInstance().getComCtrlByName("BDU");
    }

    private boolean isValidResponse(byte[] pdu) {
        return pdu != null && pdu.length > 1;
    }

    private boolean doesPduTriggerModeChangeInEcuToNonDefaultSession(byte[] pduRx) {
            return pduRx[0] == 0x50 && (pduRx[1] == 0x02 || pduRx[1] == 0x03);
    }

    /**
     * Stops a running cycle before suspending, so no tester present is sent while adaptation is
     * off; a second call does nothing.
     */
    public synchronized void disableTesterPresentTaskAndStopTaskIfRunning() {
        if (!isAutomaticAdaptionFunctionTesterPresentTaskSuspended) {
            LOGGER.debug("Disable automatic adaption of function tester present task");
            stopCyclicFunctionalTesterPresentMessageSendingIfActive();
            isAutomaticAdaptionFunctionTesterPresentTaskSuspended = true;
        }
    }

    /**
     * Only clears the suspension. The cycle restarts on the next matching session reply or an
     * explicit start call.
     */
    public synchronized void enableTesterPresentTask() {
        if (isAutomaticAdaptionFunctionTesterPresentTaskSuspended) {
            LOGGER.debug("Enable automatic adaption of function tester present task");
            isAutomaticAdaptionFunctionTesterPresentTaskSuspended = false;
        }
    }

    public synchronized void stopCyclicFunctionalTesterPresentMessageSendingIfActive() {
        if (isFunctionalTesterPresentTaskRunning) {
            LOGGER.debug("Stop cyclic functional tester present message sending");
            stopCyclicFunctionalTesterPresentMessageSending();
            isFunctionalTesterPresentTaskRunning = false;
        }
    }

    private void stopCyclicFunctionalTesterPresentMessageSending() {
        // A cancelled Timer cannot be rescheduled, so the field is cleared and each start creates
        // a new one.
        this.testerPresentTimer.cancel();
        this.testerPresentTimer = null;
    }

    public synchronized void startCyclicFunctionalTesterPresentMessageSendingIfNotAlreadyRunning() {
        // Does nothing without a target, so an explicit start before any positive reply has no
        // effect.
        if (!isFunctionalTesterPresentTaskRunning && this.usedCommunicationInstance != null) {
            LOGGER.debug("Start cyclic functional tester present message sending with interval='{}'",
                    WAITING_TIME_BETWEEN_FUNCTIONAL_TESTER_PRESENT_SENDING);
            startCyclicFunctionalTesterPresentMessageSending(DELAY_TIME_BEFORE_SENDING_FIRST_FUNCTIONAL_TESTER_PRESENT_AFTER_START,
                    WAITING_TIME_BETWEEN_FUNCTIONAL_TESTER_PRESENT_SENDING);
            isFunctionalTesterPresentTaskRunning = true;
        }
    }

    private void startCyclicFunctionalTesterPresentMessageSending(long delay, long interval) {
        this.testerPresentTimer = new Timer("FunctionalTesterPresent-Timer");
        // Fixed-delay scheduling: the first send comes after 1000 ms, then one about every 3000
        // ms.
        this.testerPresentTimer.schedule(createFunctionalTesterPresentTimerTask(), delay, interval);
    }

    private TimerTask createFunctionalTesterPresentTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                timerTaskAction();
            }
        };
    }

    /**
     * Runs on the timer thread under the handler's monitor, so it cannot interleave with start,
     * stop or suspension. A failure 4 s after a reboot reply is only logged, while one 12 s after
     * stops the cycle.
     */
    private synchronized void timerTaskAction() {
        boolean sendingSuccess = usedCommunicationInstance.sendFunctionalTesterPresent();
        if (sendingSuccess) {
            LOGGER.trace("Transmission of functional tester present is done");
        } else if (canFailureBeTolerated()) {
            LOGGER.debug("Transmission failure tolerated!");
        } else {
            stopCyclicFunctionalTesterPresentMessageSendingIfActive();
        }
    }

    private boolean canFailureBeTolerated() {
        // True only while strictly less than 10000 ms have passed since the last reboot-triggering
        // reply.
        return System.currentTimeMillis() - lastEcuRebootTimestamp < TRANSMISSION_FAILURE_TOLERANCE_INTERVAL;
    }
}
