/*
 * Picks and caches one reboot handler per communication controller based on the ECU name prefix.
 * Names starting with BUI35 get the BUI350 handler, other BUI, BCT and CUI names get the HID
 * handler, and all other names get the CAN handler.
 */
package com.valsato.diagserver.bosch.reboot;

import com.valsato.diagserver.bosch.impl.BoschServer;
import com.valsato.diagserver.bosch.impl.ComCtrl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EcuRebootHandlerFactory {

    /**
     * Holds one handler per ComCtrl, keyed by its equals/hashCode, created on first request and
     * reused afterwards. Each handler is registered as a HID connection listener of the server.
     */
    private static Map<ComCtrl, EcuRebootHandler> instances = new HashMap<>();

    private EcuRebootHandlerFactory() {

    }

    public static EcuRebootHandler getInstance(ComCtrl communicationController) {
        // The listener is registered only when a handler is first created, so later requests for
        // an equal controller do not add duplicate listeners.
        if (!instances.containsKey(communicationController)) {
            instances.put(communicationController, createInstance(communicationController));
            BoschServer.getInstance().addHidDeviceConnectionChangedListener(instances.get(communicationController));
        }
        return instances.get(communicationController);
    }

    private static EcuRebootHandler createInstance(ComCtrl communicationController) {
        String ecuName = communicationController.getEcuName();
        if (isHidDevice(ecuName)) {
            if (isBui350(ecuName)) {
                return new Bui350RebootHandler(communicationController);
            } else {
                return new HidEcuRebootHandler(communicationController);
            }
        } else {
            return new CanEcuRebootHandler(communicationController);
        }
    }

    private static boolean isHidDevice(String ecuName) {
        // StringUtils.startsWithAny returns false for a null name, so an ECU without a name gets
        // the CAN handler.
        return StringUtils.startsWithAny(ecuName, "BUI", "BCT", "CUI");
    }

    private static boolean isBui350(String ecuName) {
        // This is only reached after isHidDevice has matched, so the name is not null here.
        return ecuName.startsWith("BUI35");
    }
}
