/*
 * Holds the raw reply to a reset or session request and whether the ECU was judged reachable
 * afterwards. The default constructor creates an empty reply, which isPositive reports as not
 * positive.
 */
package com.valsato.diagserver.bosch.reboot;

public class EcuRebootServiceResponse {

    private byte[] pduRx;

    private boolean ecuStillConnected = false;

    public EcuRebootServiceResponse() {
        this(new byte[0]);
    }

    public EcuRebootServiceResponse(byte[] pduRx) {
        this.pduRx = pduRx;
    }

    public EcuRebootServiceResponse setStillConnectedState(boolean isStillConnected) {
        // Returns this so a handler can set the state in the same expression that builds the
        // response.
        this.ecuStillConnected = isStillConnected;
        return this;
    }

    public boolean isEcuStillConnected() {
        return ecuStillConnected;
    }

    public boolean isPositive() {
        return pduRx != null && pduRx.length > 0 && pduRx[0] != 0x7F;
    }

    public byte[] getResponsePdu() {
        return pduRx;
    }
}
