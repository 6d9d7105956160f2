/*
 * Contract for sending an ECU reset or session request and reporting the reply, together with
 * whether the ECU is reachable afterwards; implementations also receive HID connection events.
 */
package com.valsato.diagserver.bosch.reboot;

import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedListener;

public interface EcuRebootHandler extends HidDeviceConnectionChangedListener {

    EcuRebootServiceResponse executeResetService(byte[] pduTx, boolean waitForReconnect);

    EcuRebootServiceResponse executeSessionService(byte[] pduTx, boolean waitForReconnect);
}
