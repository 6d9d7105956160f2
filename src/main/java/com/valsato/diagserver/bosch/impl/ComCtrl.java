/*
 * Sends diagnostic request PDUs for one named unit and returns the reply. Each exchange holds one
 * global lock and goes to the CAN or USB communication layer, or to a file-based simulation. A
 * missing or empty reply is replaced by a two-byte negative reply, and both directions are logged
 * in hex. Each reply is then passed to the shared keep-alive handler so it can react to session
 * changes. The protocol can be switched to simulation and back at run time. Tester-present control
 * calls are forwarded to the same shared handler.
 */
package com.valsato.diagserver.bosch.impl;

import com.valsato.dart2.framework.util.ByteArrayConverterUtil;
import com.valsato.diagserver.bosch.impl.sessionKeeping.SessionKeepAliveHandler;
import com.valsato.diagserver.bosch.impl.sessionKeeping.SessionKeepAliveHandlerFactory;
import com.valsato.diagserver.utils.Helper;
import com.valsato.diagserver.utils.PduSimulation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComCtrl {

    private static final Logger LOGGER = LoggerFactory.getLogger(ComCtrl.class);

    public enum PROTOCOL {
        CAN, USB, SIM
    };

    /**
     * Static, so exchanges of every instance are serialized and only one request/response pair
     * runs at a time across all units.
     */
    private static final Object SYNCHRONIZATION_KEY_OBJECT_ON_UDS_LAYER = new Object();

    private final short canIdTx;
    private final short canIdRx;
    private final short canIdFunctionalTx;
    private final String ecuBase;
    private final String ecuName;
    /**
     * Read and written only through the synchronized getProgress and setProgress, so a value set
     * on one thread is seen on another.
     */
    private int flashProgress = 0;
    private PROTOCOL protocol;
    /**
     * Restored by setSimMode(false); it starts equal to the constructor's protocol.
     */
    private PROTOCOL protocolBackup;

    private String sSimFile = "C:\\EBikeData\\BoschServerSimulation.txt";
    /**
     * Set to 1 after a positive tester-present check and back to 0 after a failed one; read only
     * by isCommunicationActive.
     */
    private int comState = 0;

    private final SessionKeepAliveHandler sessionKeepAliveHandler;

    ComCtrl(PROTOCOL protocol, String ecuName, String ecuBase, short txAddress, short rxAddress, short txFunctional) {
        this.protocol = protocol;
        this.ecuName = ecuName;
        this.ecuBase = ecuBase;
        canIdTx = txAddress;
        canIdRx = rxAddress;
        canIdFunctionalTx = txFunctional;
        protocolBackup = protocol;
        // Every instance gets the same handler from the factory, so the tester-present state and
        // its chosen target are shared by all units.
        this.sessionKeepAliveHandler = SessionKeepAliveHandlerFactory.getInstance();
    }

    public void setSimMode(boolean simMode) {
        if (simMode) {
            // The current protocol is saved before switching, so that setSimMode(false) can
            // restore it. A second call keeps the saved one.
            if (protocol != PROTOCOL.SIM) {
                protocolBackup = protocol;
            }
            protocol = PROTOCOL.SIM;
        }
        else {
            protocol = protocolBackup;
        }
    }

    public void setSimFile(String simFile) {
        this.sSimFile = simFile;
    }

    public String getEcuName() {
        return ecuName;
    }

    public String getEcuBase() {
        return ecuBase;
    }

    public short getTxCanId() {
        return canIdTx;
    }

    public short getRxCanId() {
        return canIdRx;
    }

    public PROTOCOL getProtocol() {
        return protocol;
    }

    public byte[] transmitRequest(byte[] pduTx) {
        return transmitPdu(pduTx);
    }

    public byte[] transmitPdu(byte[] pduTx) {
        return transmit(canIdTx, canIdRx, pduTx);
    }

    /**
     * The lock also covers logging and the keep-alive adaptation, so the handler sees replies in
     * the order they arrived.
     */
    private byte[] transmit(short txId, short rxId, byte[] txPdu) {
        synchronized(SYNCHRONIZATION_KEY_OBJECT_ON_UDS_LAYER) {
            logTx(txId, txPdu);
            byte[] rxPdu = null;

            // CAN uses sendRequest and USB the variant without ISO-TP; SIM looks the request up in
            // the simulation file for this ecuBase.
            switch (protocol) {
                case CAN:
                    rxPdu = BoschServer.getInstance().getComLayer().sendRequest(txId, rxId, txPdu);
                    break;

                case USB:
                    rxPdu = BoschServer.getInstance().getComLayer().sendRequestWithoutIsoTp(txId, rxId, txPdu);
                    break;

                case SIM:
                    rxPdu = PduSimulation.getResponsePdu(this.sSimFile, this.ecuBase, txPdu);
                    break;
            }

            // A null, empty or zero-first-byte reply becomes {0x7F, service id}. For example, a
            // lost reply to {0x22, ...} yields {0x7F, 0x22}.
            if (!isValidResponse(rxPdu)) {
                rxPdu = new byte[]{0x7F, txPdu[0]};
            }

            logRx(rxId, rxPdu);

            // Called for every reply, including a substituted one; the handler ignores replies
            // shorter than two bytes.
            sessionKeepAliveHandler.adaptKeepAliveUdsSessionHandlingState(rxPdu, this);
            return rxPdu;
        }
    }

    public void disableTesterPresentTaskAndStopTaskIfRunning() {
        this.sessionKeepAliveHandler.disableTesterPresentTaskAndStopTaskIfRunning();
    }

    public void enableTesterPresentTask() {
        this.sessionKeepAliveHandler.enableTesterPresentTask();
    }

    public void stopTesterPresentTask() {
        this.sessionKeepAliveHandler.stopCyclicFunctionalTesterPresentMessageSendingIfActive();
    }

    public void startTesterPresentTaskIfNotAlreadyRunning() {
        this.sessionKeepAliveHandler.startCyclicFunctionalTesterPresentMessageSendingIfNotAlreadyRunning();
    }

    public synchronized int getProgress() {
        return flashProgress;
    }

    public synchronized void setProgress(int progress) {
        LOGGER.info("setProgress({})", progress);
        flashProgress = progress;
    }

    /**
     * Check for communication with ECU.
     *
     * @return TRUE = yes, FALSE= no
     *
     */
    public boolean isCommunicationActive() {

        // UDS tester present with sub-function 0, so the unit is expected to answer.
        byte[] pduTx = {0x3E, 0x00};
        byte[] pduRx = transmitRequest(pduTx);

        if (Helper.isPositiveResponse(pduTx, pduRx)) {
            // comState only rises to 1 here, and any non-positive reply resets it to 0.
            if (this.comState < 1) {
                this.comState = 1;
            }
        }
        else {
            this.comState = 0;
        }

        return (this.comState > 0);
    }

    /**
     * A first byte of 0 counts as no reply.
     */
    protected boolean isValidResponse(byte[] pdu) {
        return ((pdu != null) && (pdu.length > 0) && (pdu[0] != 0));
    }

    public boolean sendFunctionalTesterPresent() {
        // Suppress-positive-response bit set. This goes out on the functional id and bypasses the
        // lock in transmit. The keep-alive handler never sees it.
        byte[] pduTx = { 0x3E, (byte) 0x80 };
        logTx(canIdFunctionalTx, pduTx);
        return BoschServer.getInstance().getComLayer().writeNonSynchronizedRequest(canIdFunctionalTx, pduTx);
    }

    public int selectUsbProtocol(int protocolId) {
        return BoschServer.getInstance().getComLayer().selectProtocol(protocolId);
    }

    private void logTx(short id, byte[] pdu) {
        // %03X prints at least three uppercase hex digits, e.g. 2016 becomes 0x7E0.
        final String idString = String.format("0x%03X", id);
        final String pduString = ByteArrayConverterUtil.byteArrayToHexString(pdu);
        LOGGER.info("{} >>> {}", idString, pduString);
    }

    private void logRx(short id, byte[] pdu) {
        final String idString = String.format("0x%03X", id);
        final String pduString = ByteArrayConverterUtil.byteArrayToHexString(pdu);
        LOGGER.info("{} <<< {}", idString, pduString);
    }
}
