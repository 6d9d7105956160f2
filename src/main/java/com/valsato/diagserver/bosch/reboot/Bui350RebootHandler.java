/*
 * Reboot handling for ECUs whose name starts with BUI35. A session request never leads to a
 * reconnect wait here. After a reset, reconnection is checked with a tester present request
 * instead of waiting for a HID connection event.
 */
package com.valsato.diagserver.bosch.reboot;

import com.valsato.diagserver.bosch.impl.BoschServer;
import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.diagserver.utils.Helper;
import com.valsato.ebike.common.configuration.Constants;

public class Bui350RebootHandler extends HidEcuRebootHandler {

    Bui350RebootHandler(ComCtrl communicationController) {
        super(communicationController);
    }

    @Override
    boolean doesSessionRequestTriggerReboot(byte[] pduTx) {
        return false;
    }

    @Override
    boolean waitForReconnect() {
        sleep(1000);
        byte[] tpTx = new byte[]{0x3E, 0x00};
        byte[] tpRx = communicationController.transmitPdu(tpTx);
        if (Helper.isPositiveResponse(tpTx, tpRx)) {
            return true;
        } else {
            sleep(1000);
            // If the tester present reply is negative or missing, the ECU still counts as
            // reconnected when the server then reports the bootloader variant of this device.
            return BoschServer.getInstance().getDevice() == Constants.HidDevice.BUI350_FBL;
        }
    }
}
