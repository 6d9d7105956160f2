/*
 * Turns diagnostic requests (session change, security unlock, fault memory read and clear,
 * environment data, flashing, reset, communication control) into request byte arrays, sends them
 * through a ComCtrl, and turns each reply into a list of strings. The first entry of that list is
 * mostly "POSITIVE" or "NEGATIVE". The ECU family is chosen by the prefix of the ECU short name or
 * ECU base. The DU/BMS family unlocks with a TEA-based key built from fixed per-level numbers; the
 * other families get their key from a dongle through TokenPluginProxy, using a key slot taken from
 * the constant tables at the end. Flash routines switch the USB protocol to a flash mode, run the
 * family's flash steps until the first negative reply, then switch back to the standard protocol.
 */
package com.valsato.diagserver.bosch.impl;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.framework.odxparser.OdxEcu;
import com.valsato.dart2.framework.odxparser.OdxParam;
import com.valsato.dart2.framework.odxparser.OdxService;
import com.valsato.dart2.framework.plugins.exceptions.DatabaseException;
import com.valsato.dart2.framework.util.ByteArrayConverterUtil;
import com.valsato.diagserver.bosch.BasFlashJob;
import com.valsato.diagserver.bosch.BuiBctFlashJob;
import com.valsato.diagserver.bosch.ClassicPlusBmsFlashJob;
import com.valsato.diagserver.bosch.ClassicPlusDuFlashJob;
import com.valsato.diagserver.bosch.FlashDataSet;
import com.valsato.diagserver.bosch.VictorFlashJob;
import com.valsato.diagserver.bosch.reboot.EcuRebootHandler;
import com.valsato.diagserver.bosch.reboot.EcuRebootHandlerFactory;
import com.valsato.diagserver.bosch.reboot.EcuRebootServiceResponse;
import com.valsato.diagserver.utils.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jobs {

    /**
     * Name prefixes of the classic family; it unlocks by TEA and flashes through
     * ClassicPlusBmsFlashJob. Matching uses startsWith, so "BDU" does not match "DU".
     */
    private static final String[] CLASSIC_ECUS = { "DU", "BMS" };
    /**
     * Name prefixes that make reset and session changes wait for the ECU to reconnect; they also
     * route flashing to the BUI/BCT job.
     */
    private static final String[] HID_DEVICE = { "BUI", "BCT", "CUI" };

    private static final Logger LOGGER = LoggerFactory.getLogger(Jobs.class);

    /**
     * Holds only static members, so no instance is ever built.
     */
    private Jobs() {
    }

    /**
     * Sends a session request of 0x10 followed by the session byte. The reboot handler runs it,
     * and for HID-type ECUs it waits for the device to reconnect. The result is [status, response
     * PDU as hex]; the status comes from the handler's response object, not from this class.
     */
    public static List<String> startSession(int sessionID, ComCtrl pComCtrl) {
        byte[] pszRequest = { 0x10, (byte) sessionID };
        boolean bWaitForEcuReconnect = StringUtils.startsWithAny(pComCtrl.getEcuName(), HID_DEVICE);
        EcuRebootHandler ecuRebootHandler = EcuRebootHandlerFactory.getInstance(pComCtrl);
        LOGGER.debug("Wait for ECU reconnect '{}'", bWaitForEcuReconnect);
        EcuRebootServiceResponse response = ecuRebootHandler.executeSessionService(pszRequest, bWaitForEcuReconnect);
        // Results
        List<String> arrResult = new ArrayList<>();
        arrResult.add(response.isPositive() ? "POSITIVE" : "NEGATIVE");
        arrResult.add(ByteArrayConverterUtil.byteArrayToHexString(response.getResponsePdu()));

        return arrResult;
    }

    /**
     * Chooses the unlock scheme by short-name prefix. A name matching neither list, such as a
     * plain "BUI" without 33 or 35, gets an empty list back.
     */
    public static List<String> securityAccess(OdxEcu pEcu, ComCtrl pComCtrl, int nLevel) {
        List<String> arrResult = new ArrayList<>();

        if (StringUtils.startsWithAny(pEcu.getShortName(), "DU", "BMS")) {
            arrResult = securityAccessClassic(pComCtrl, nLevel);
        } else if (StringUtils.startsWithAny(pEcu.getShortName(), "BDU", "BBP", "ABS", "BCS", "BUI33", "BUI35")) {
            arrResult = securityAccessVictor(pEcu, pComCtrl, nLevel);
        }
        return arrResult;
    }

    /**
     * Unlocks the classic family with a seed and key exchange. Levels 1 to 3 each pick a read
     * sub-function, a write sub-function and a TEA number. Any other level keeps both
     * sub-functions at 0 and the level-1 TEA number. A null seed reply, or a non-negative reply
     * shorter than six bytes, yields an empty list.
     */
    private static List<String> securityAccessClassic(ComCtrl pComCtrl, int nLevel) {
        byte[] pduRX;
        // Results
        List<String> arrResult = new ArrayList<>();

        byte nWriteAccessType = 0;
        byte nReadAccessType = 0;
        int nMagicKey = 0x27A1FC89;

        switch (nLevel) {
            case 1:
                nReadAccessType = 0x11;
                nWriteAccessType = 0x12;
                nMagicKey = 0x27A1FC89;
                break;
            case 2:
                nReadAccessType = 0x13;
                nWriteAccessType = 0x14;
                nMagicKey = 0x810C77D3;
                break;
            case 3:
                nReadAccessType = 0x15;
                nWriteAccessType = 0x16;
                nMagicKey = 0x19E542B6;
                break;
        }

        // Send seed request
        pduRX = readSeed(pComCtrl, nReadAccessType);

        if (pduRX != null) {

            // A reply starting with 0x7F is a refusal, so no key is computed.
            if (pduRX[0] == 0x7F) {
                arrResult.add("NEGATIVE");
            }
            // Parse for UDST messages
            else if (pduRX.length >= 6) {
                // Calculate key
                byte[] key = calculateKeyByTea(extractSeedFromResponse(pduRX), nMagicKey);
                // Send calculated key response
                pduRX = writeKey(pComCtrl, nWriteAccessType, key);

                // writeKey returns {0x7f} for a null key, so indexing byte 0 here goes through the
                // same negative path.
                if (pduRX[0] != 0x7F) {
                    arrResult.add("POSITIVE");
                } else {
                    arrResult.add("NEGATIVE");
                }
            }

        }
        return arrResult;
    }

    /**
     * Looks up the ODX seed and key services for levels 0 to 2 and the dongle slot for this ECU.
     * The ODX path always asks for the IBD/OEM slot (true) at levels 1 and 2. For any other level
     * both services stay null and the executor returns an empty list.
     */
    private static List<String> securityAccessVictor(OdxEcu pEcu, ComCtrl pComCtrl, int nLevel) {
        OdxService myRequestSeedService = null;
        OdxService mySendKeyService = null;
        int nSlot = 0;

        switch (nLevel) {
            case 0: {
                myRequestSeedService = pEcu.getServiceByShortname("RequestSeed_Level_0_Request");
                mySendKeyService = pEcu.getServiceByShortname("SendKey_Level_0_Send");
                nSlot = getSlotForSecurityAccessLevel0(pEcu.getShortName());
                break;
            }
            case 1: {
                myRequestSeedService = pEcu.getServiceByShortname("RequestSeed_Level_1_Request");
                mySendKeyService = pEcu.getServiceByShortname("SendKey_Level_1_Send");
                nSlot = getSlotForSecurityAccessLevel1(pEcu.getShortName(), true);
                break;
            }
            case 2: {
                myRequestSeedService = pEcu.getServiceByShortname("RequestSeed_Level_2_Request");
                mySendKeyService = pEcu.getServiceByShortname("SendKey_Level_2_Send");
                nSlot = getSlotForSecurityAccessLevel2(pEcu.getShortName(), true);
                break;
            }
        }

        return executeSecurityAccessVictor(pComCtrl, nLevel, nSlot, myRequestSeedService, mySendKeyService);
    }

    /**
     * A positive seed reply whose seed bytes (indices 2 to 19) are all zero means the level is
     * already unlocked, so no key is sent. ArrayUtils.subarray clips the range to the reply
     * length: a 2-byte positive reply gives an empty seed and counts as granted, and a 6-byte
     * reply checks only bytes 2 to 5.
     */
    private static boolean isSecurityAccessGranted(byte[] reqSeedRequest, byte[] reqSeedResponse) {
        if (Helper.isPositiveResponse(reqSeedRequest, reqSeedResponse)) {
            byte[] requestSeedSeed = ArrayUtils.subarray(reqSeedResponse, 2, 20);
            for (byte bItem : requestSeedSeed) {
                if (bItem != 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * ODX-based unlock. It sends the seed request from the service definition and retries on
     * delay-type refusals. It then has the dongle compute the key from the seed and sends it with
     * sub-function 0x10 * level + 2. For example, level 1 gives 0x12 and level 0 gives 0x02. The
     * key reply is decoded through the send-key service.
     */
    private static List<String> executeSecurityAccessVictor(ComCtrl pComCtrl, int nLevel, int nSlot,
            OdxService myRequestSeedService, OdxService mySendKeyService) {
        byte[] pduTXSeed;
        byte[] pduRX;
        // Results
        List<String> arrResult = new ArrayList<>();

        if (myRequestSeedService != null) {
            pduTXSeed = myRequestSeedService.getOdxRequest().getPdu();
            pduRX = pComCtrl.transmitRequest(pduTXSeed);

            boolean bPassedLevel = false;
            if (pduRX != null) {
                bPassedLevel = isSecurityAccessGranted(pduTXSeed, pduRX);

                if (bPassedLevel) {
                    arrResult.add("POSITIVE");
                    return arrResult;
                } else {
                    // Retries only while the reply is a 3-byte negative response, at most 12
                    // times. Code 0x36 waits 10 s and 0x37 waits 1 s before resending the same
                    // seed request. Any other code sets the counter to the limit, which ends the
                    // loop with the reply unchanged.
                    final int iMaxTry = 12;
                    int iNumTry = 0;
                    if (Helper.isNegativeResponse(pduRX)) {
                        while (pduRX.length == 3 && iNumTry < iMaxTry) {
                            switch (pduRX[2]) {
                                case 0x36:
                                    LOGGER.warn(
                                            "Sleep 10 sec because of received 0x36 'Exceeded number of attempts'");
                                    Helper.sleepMilliseconds(10000);
                                    pduRX = pComCtrl.transmitRequest(pduTXSeed);
                                    iNumTry++;
                                    break;
                                case 0x37:
                                    LOGGER.warn(
                                            "Sleep 1 sec because of received 0x37 'Required time delay not expired'");
                                    Helper.sleepMilliseconds(1000);
                                    pduRX = pComCtrl.transmitRequest(pduTXSeed);
                                    iNumTry++;
                                    break;
                                default:
                                    iNumTry = iMaxTry;
                                    break;
                            }
                        }
                    }
                    // The reply here is either the first non-negative seed reply or the result of
                    // the retries. A non-negative reply shorter than six bytes adds nothing, so
                    // the caller gets an empty list.
                    if (pduRX[0] != 0x7F) {
                        // Parse for UDST messages
                        if (pduRX.length >= 6) {
                            // Calculate key
                            byte[] key = calculateKeyByDongle(extractSeedFromResponse(pduRX), nSlot);

                            if (key == null) {
                                arrResult.add("NEGATIVE");
                                arrResult.add("Error calculating key by dongle!");
                                return arrResult;
                            }
                            // Send calculated key response
                            pduRX = writeKey(pComCtrl, (byte) (0x10 * nLevel + 2), key);

                            setServiceResponse(pduRX, mySendKeyService, arrResult);
                        }
                    } else {
                        // The refusal is not parsed. The list gets the parameters of the seed
                        // service's negative-response definition as they currently stand.
                        setServiceNegativeResponse(myRequestSeedService, arrResult);
                    }
                }
            }
        }
        return arrResult;
    }

    /**
     * Appends the status, then name and value pairs decoded from the reply. If parsing throws, the
     * error is logged and the pairs are still read from whatever the service's response objects
     * hold. A negative reply of two bytes or fewer adds only "NEGATIVE".
     */
    private static void setServiceResponse(byte[] aPduRx, OdxService aService, List<String> aResult) {
        OdxParam[] parameterArray = null;
        if (aPduRx[0] != 0x7F) {
            try {
                aService.setResponsePDU(aPduRx);
            } catch (DatabaseException ex) {
                LOGGER.error("Failed to parse response pdu", ex);
            }
            parameterArray = aService.getPositiveResponse().getParameter();
            aResult.add("POSITIVE");
        } else {
            if (aPduRx.length > 2) {
                try {
                    aService.setResponsePDU(aPduRx);
                } catch (DatabaseException ex) {
                    LOGGER.error("Failed to parse response pdu", ex);
                }
                parameterArray = aService.getNegativeResponse().getParameter();
            }
            aResult.add("NEGATIVE");
        }
        // Add all parameters to return value
        if (parameterArray != null) {
            for (OdxParam param : parameterArray) {
                aResult.add(param.getShortName());
                aResult.add(param.getPrintableValue());
            }
        }
    }

    /**
     * Appends "NEGATIVE" and the current parameters of the service's negative response without
     * feeding it any PDU. It relies on getNegativeResponse returning a non-null parameter array.
     */
    private static void setServiceNegativeResponse(OdxService aService, List<String> aResult) {
        OdxParam[] parameterArray = aService.getNegativeResponse().getParameter();
        aResult.add("NEGATIVE");

        // Add all parameters to return value
        for (OdxParam param : parameterArray) {
            aResult.add(param.getShortName());
            aResult.add(param.getPrintableValue());
        }
    }

    /**
     * Unlock used by the flash path, with fixed bytes instead of ODX services and no retries. The
     * seed sub-function is 0x10 * level + 1 and the key sub-function is that value plus 1. For
     * example, level 3 sends 27 31 and then 27 32. A refused seed request adds nothing and returns
     * an empty list. A short positive seed reply gives "NEGATIVE".
     */
    private static List<String> executeSecurityAccessVictor(ComCtrl pComCtrl, int nLevel, int nSlot) {
        byte[] pduRX;
        // Results
        List<String> arrResult = new ArrayList<>();

        // Get seed
        byte[] pduSeedRequest = { 0x27, (byte) (0x10 * nLevel + 1) };
        pduRX = pComCtrl.transmitRequest(pduSeedRequest);

        boolean bPassedLevel = isSecurityAccessGranted(pduSeedRequest, pduRX);

        if (bPassedLevel) {
            arrResult.add("POSITIVE");
            return arrResult;
        }
        if (pduRX[0] != 0x7F) {
            // Parse for UDST messages
            if (pduRX.length >= 6) {
                // Calculate key
                byte[] key = calculateKeyByDongle(extractSeedFromResponse(pduRX), nSlot);

                if (key == null) {
                    arrResult.add("NEGATIVE");
                    arrResult.add("Error calculating key by dongle!");
                    return arrResult;
                }

                // Send calculated key response
                pduRX = writeKey(pComCtrl, (byte) (0x10 * nLevel + 2), key);

                if (pduRX[0] != 0x7F) {
                    arrResult.add("POSITIVE");
                } else {
                    arrResult.add("NEGATIVE");
                }
            }
            // Response too short to hold a seed
            else {
                arrResult.add("NEGATIVE");
            }
        }
        return arrResult;
    }

    /**
     * Asks the dongle to decrypt the seed with "aes" in the given key slot, and uses the result as
     * the key. Returns null if no dongle is reported, if decrypt returns null, or if any exception
     * is thrown. Callers turn that null into "NEGATIVE" plus an error text.
     */
    private static byte[] calculateKeyByDongle(byte[] request_seed_seed, int nSlot) {
        byte[] req_accesskey_key;
        try {
            if (!TokenPluginProxy.getInstance().isDongleAvailable()) {
                LOGGER.error("Calculating key from seed failed - Dongle not connected!");
                return null;
            }
            Helper.sleepMilliseconds(50);
            Map<String, Object> hashParam = new HashMap<>();
            hashParam.put("key slot", nSlot);
            req_accesskey_key = (byte[]) TokenPluginProxy.getInstance().decrypt("aes", request_seed_seed, hashParam);
            if (req_accesskey_key == null) {
                LOGGER.error("Calculating key from seed failed - Wrong Dongle!");
            }
        } catch (Exception e) {
            req_accesskey_key = null;
            LOGGER.error("Calculating key from seed failed - Exception from Dongle interface", e);
        }
        return req_accesskey_key;
    }

    /**
     * Waits 50 ms, then lets Helper build the key from the seed and the per-level TEA number.
     */
    private static byte[] calculateKeyByTea(byte[] request_seed_seed, int nKey) {
        Helper.sleepMilliseconds(50);
        return Helper.calculateKeyByTea(request_seed_seed, nKey);
    }

    /**
     * Drops the first two reply bytes and keeps the rest as the seed; for example, a 6-byte reply
     * gives a 4-byte seed. Callers only pass replies of at least six bytes, so the length is never
     * negative here.
     */
    private static byte[] extractSeedFromResponse(byte[] pszResponse) {
        byte[] pszSeed = new byte[pszResponse.length - 2];
        System.arraycopy(pszResponse, 2, pszSeed, 0, pszSeed.length);
        return pszSeed;
    }

    /**
     * Builds 0x27, the mode byte, then the key bytes as one request. A null key sends nothing and
     * returns {0x7f}, so callers read it as a refusal.
     */
    private static byte[] writeKey(ComCtrl pComCtrl, byte nMode, byte[] pszKey) {
        byte[] pszResponse;

        // Add everything to one transmit buffer
        if (pszKey != null) {
            byte[] pduTxKey = new byte[2 + pszKey.length];
            pduTxKey[0] = 0x27;
            pduTxKey[1] = nMode;
            System.arraycopy(pszKey, 0, pduTxKey, 2, pszKey.length);
            pszResponse = pComCtrl.transmitRequest(pduTxKey);
        } else {
            pszResponse = new byte[]{0x7f};
        }
        return pszResponse;
    }

    /**
     * Sends the two-byte seed request 0x27 plus the mode and returns the raw reply, which may be
     * null.
     */
    private static byte[] readSeed(ComCtrl pComCtrl, byte nMode) {
        // Resultant seed
        byte[] pduTX = { 0x27, nMode };
        return pComCtrl.transmitRequest(pduTX);
    }

    /**
     * Requests fault memory and converts each entry into a 3-byte hex string. A negative reply
     * gives ["NEGATIVE", reply hex]; a positive reply gives a plain list of codes with no status
     * entry.
     */
    public static List<String> readErrorMemory(OdxEcu pEcu, ComCtrl pComCtrl) {
        // Results
        List<String> arrResult = new ArrayList<>();
        byte[] pduDTC = new byte[3];
        byte[] pduRX;

        byte[] pduTX = { 0x19, 0x02, 0x08 };
        pduRX = pComCtrl.transmitRequest(pduTX);

        if (Helper.isNegativeResponse(pduRX)) {
            arrResult.add("NEGATIVE");
            arrResult.add(ByteArrayConverterUtil.byteArrayToHexString(pduRX));

        } else {

            // DTC starts at position 3 of response
            // Each DTC is 4 bytes long and should read for whole array length
            for (int n = 3; n < (pduRX.length - 3); n += 4) {
                // pduDTC is reused on every pass; this is sound only because its hex string is
                // built right away.
                System.arraycopy(pduRX, n, pduDTC, 0, 3);
                arrResult.add(ByteArrayConverterUtil.byteArrayToHexString(pduDTC));
            }
        }

        return arrResult;
    }

    /**
     * Sends a clear-memory request with the 0xFF 0xFF 0xFF group. The result is ["POSITIVE"] or
     * ["NEGATIVE", reply hex].
     */
    public static List<String> clearErrorMemory(ComCtrl pComCtrl) {
        // Results
        List<String> arrResult = new ArrayList<>();
        byte[] pduRX;

        byte[] pduTX = new byte[]{0x14, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        pduRX = pComCtrl.transmitRequest(pduTX);
        if (Helper.isNegativeResponse(pduRX)) {
            arrResult.add("NEGATIVE");
            arrResult.add(ByteArrayConverterUtil.byteArrayToHexString(pduRX));
        } else {
            arrResult.add("POSITIVE");
        }

        return arrResult;
    }

    /**
     * Writes the given DTC into the request parameter "DTC" of the ODX service, sends the built
     * PDU and decodes the reply the same way setServiceResponse does. It returns an empty list
     * when the service, the parameter or the reply is missing.
     */
    public static List<String> readEnvironmentData(OdxEcu pEcu, ComCtrl pComCtrl, String dtc)
            throws DatabaseException {
        OdxParam[] parameterArray = null;
        // Results
        List<String> arrResult = new ArrayList<>();

        OdxService myService = pEcu.getServiceByShortname("FaultMemory_ReadEnvironmentData");

        if (myService != null) {
            OdxParam myParam = myService.getOdxRequest().getParameterByShortname("DTC");

            if (myParam != null) {
                // The value must be set before getPdu so that the request carries this DTC.
                myParam.setValue(dtc);

                byte[] pduTX = myService.getOdxRequest().getPdu();
                byte[] pduRX = pComCtrl.transmitRequest(pduTX);

                if (pduRX != null) {
                    if (pduRX[0] != 0x7F) {
                        try {
                            myService.setResponsePDU(pduRX);
                        } catch (DatabaseException ex) {
                            LOGGER.error("Failed to parse response pdu", ex);
                        }
                        parameterArray = myService.getPositiveResponse().getParameter();
                        arrResult.add("POSITIVE");
                    } else {
                        if (pduRX.length > 2) {
                            try {
                                myService.setResponsePDU(pduRX);
                            } catch (DatabaseException ex) {
                                LOGGER.error("Failed to parse response pdu", ex);
                            }
                            parameterArray = myService.getNegativeResponse().getParameter();
                        }
                        arrResult.add("NEGATIVE");
                    }
                    // Add all parameters to return value
                    if (parameterArray != null) {
                        for (OdxParam param : parameterArray) {
                            arrResult.add(param.getShortName());
                            arrResult.add(param.getPrintableValue());
                        }
                    }
                }
            }
        }
        return arrResult;
    }

    /**
     * Protocol ids passed to selectUsbProtocol; every flash routine returns to PROTOCOL_STANDARD
     * when it finishes.
     */
    private static final int PROTOCOL_STANDARD = 1;
    private static final int PROTOCOL_FLASH_CAN = 4;
    private static final int PROTOCOL_FLASH_HMI = 3;

    /**
     * Resets progress to 0, then dispatches on the ECU name prefix: classic, then the BDU/BBP/BCS
     * family, then BAS (value "ABS"), then HID devices. The first match wins. The result is the
     * status and the hex of the last flash reply. An exact reply of 7F 01 02 02 01 also adds
     * "CHECKSUM ERROR".
     */
    public static List<String> flashDownload(String sEcuName, ComCtrl pComCtrl, FlashDataSet fdsBoot,
            FlashDataSet fdsApp) {
        byte[] pduRX = null;

        // Results
        List<String> arrResult = new ArrayList<>();

        pComCtrl.setProgress(0);

        if (StringUtils.startsWithAny(sEcuName, CLASSIC_ECUS)) {
            pduRX = flashDownloadClassicPlusEcu(pComCtrl, fdsBoot, fdsApp);
        } else if (StringUtils.startsWithAny(sEcuName, "BDU", "BBP", "BCS")) {
            pduRX = flashDownloadVictorEcu(pComCtrl, fdsBoot, fdsApp);
        } else if (sEcuName.startsWith(BAS)) {
            pduRX = flashDownloadBas100(pComCtrl, fdsApp);
        } else if (StringUtils.startsWithAny(sEcuName, HID_DEVICE)) {
            pduRX = flashDownloadBuiBct(pComCtrl, fdsApp);
        }

        if (Helper.isNegativeResponse(pduRX)) {
            arrResult.add("NEGATIVE");
            if (Arrays.equals(pduRX, new byte[]{0x7F, 1, 2, 2, 1})) {
                arrResult.add("CHECKSUM ERROR");
            }
            arrResult.add(ByteArrayConverterUtil.byteArrayToHexString(pduRX));
        } else {
            arrResult.add("POSITIVE");
            arrResult.add(ByteArrayConverterUtil.byteArrayToHexString(pduRX));
        }

        return arrResult;
    }

    /**
     * HID devices have only the application software programmed, in HMI flash mode. A hard reset
     * is sent before the standard protocol is selected again, so the reset still goes out in HMI
     * mode.
     */
    private static byte[] flashDownloadBuiBct(ComCtrl pComCtrl, FlashDataSet fdsApp) {
        byte[] pduRX;
        BuiBctFlashJob flashJob = new BuiBctFlashJob(pComCtrl);
        pComCtrl.selectUsbProtocol(PROTOCOL_FLASH_HMI);
        pduRX = flashJob.programApplicationSoftware(fdsApp);
        hardReset(pComCtrl);
        pComCtrl.selectUsbProtocol(PROTOCOL_STANDARD);
        return pduRX;
    }


    /**
     * Writes the fingerprint, programs the bootloader, then the application, then checks
     * programming dependencies; each step runs only if the previous reply was not negative. The
     * standard protocol is restored whatever the outcome.
     */
    private static byte[] flashDownloadClassicPlusEcu(ComCtrl pComCtrl, FlashDataSet fdsBoot, FlashDataSet fdsApp) {
        byte[] pduRX;
        ClassicPlusBmsFlashJob flashJob = new ClassicPlusBmsFlashJob(pComCtrl);

        pComCtrl.selectUsbProtocol(PROTOCOL_FLASH_CAN);

        pduRX = flashJob.writeFingerprint(fdsApp.getFingerprint());
        if (!Helper.isNegativeResponse(pduRX)) {
            pduRX = flashJob.programBootloader(fdsBoot);
        }
        if (!Helper.isNegativeResponse(pduRX)) {
            pduRX = flashJob.programApplicationSoftware(fdsApp);
        }
        if (!Helper.isNegativeResponse(pduRX)) {
            pduRX = flashJob.checkProgrammingDependencies();
        }

        pComCtrl.selectUsbProtocol(PROTOCOL_STANDARD);
        return pduRX;
    }

    /**
     * Same chain as the classic flash but without a bootloader step: fingerprint, application,
     * dependency check.
     */
    private static byte[] flashDownloadBas100(ComCtrl pComCtrl, FlashDataSet fdsApp) {
        byte[] pduRX;
        BasFlashJob flashJob = new BasFlashJob(pComCtrl);

        pComCtrl.selectUsbProtocol(PROTOCOL_FLASH_CAN);
        pduRX = flashJob.writeFingerprint(fdsApp.getFingerprint());
        if (!Helper.isNegativeResponse(pduRX)) {
            pduRX = flashJob.programApplicationSoftware(fdsApp);
        }
        if (!Helper.isNegativeResponse(pduRX)) {
            pduRX = flashJob.checkProgrammingDependencies();
        }

        pComCtrl.selectUsbProtocol(PROTOCOL_STANDARD);
        return pduRX;
    }

    /**
     * Loads the flash driver from the boot data set in place of programming a bootloader, then
     * follows the same fingerprint, application and dependency chain.
     */
    private static byte[] flashDownloadVictorEcu(ComCtrl pComCtrl, FlashDataSet fdsBoot, FlashDataSet fdsApp) {
        // Results
        byte[] pduRX;
        VictorFlashJob flashJob = new VictorFlashJob(pComCtrl);

        pComCtrl.selectUsbProtocol(PROTOCOL_FLASH_CAN);

        pduRX = flashJob.writeFingerprint(fdsApp.getFingerprint());
        if (!Helper.isNegativeResponse(pduRX)) {
            pduRX = flashJob.loadFlashDriver(fdsBoot);
        }
        if (!Helper.isNegativeResponse(pduRX)) {
            pduRX = flashJob.programApplicationSoftware(fdsApp);
        }
        if (!Helper.isNegativeResponse(pduRX)) {
            pduRX = flashJob.checkProgrammingDependencies();
        }

        pComCtrl.selectUsbProtocol(PROTOCOL_STANDARD);
        return pduRX;
    }

    /**
     * Only names starting with "DU" send anything. For any other name no request is sent and the
     * status depends on how Helper judges a null reply.
     */
    public static List<String> writeParameterDataClassicPlus(String sEcuName, ComCtrl pComCtrl, byte[] abParamData) {
        // Results
        List<String> arrResult = new ArrayList<>();
        byte[] pduRX = null;

        if (sEcuName.startsWith("DU")) {
            ClassicPlusDuFlashJob flashJobDu = new ClassicPlusDuFlashJob(pComCtrl);
            pduRX = flashJobDu.writeApplicationData(abParamData);
        }

        if (Helper.isNegativeResponse(pduRX)) {
            arrResult.add("NEGATIVE");
            arrResult.add(ByteArrayConverterUtil.byteArrayToHexString(pduRX));

        } else {
            arrResult.add("POSITIVE");
        }

        return arrResult;
    }

    /**
     * Sends reset 0x11 0x01 through the reboot handler and waits for reconnect on HID devices. It
     * always returns ["POSITIVE"], because the handler's result is not read.
     */
    public static List<String> hardReset(ComCtrl pComCtrl) {
        byte[] pszRequest = { 0x11, 0x1 };
        boolean bWaitForEcuReconnect = StringUtils.startsWithAny(pComCtrl.getEcuName(), HID_DEVICE);
        EcuRebootHandler ecuRebootHandler = EcuRebootHandlerFactory.getInstance(pComCtrl);
        LOGGER.debug("Wait for ECU reconnect '{}'", bWaitForEcuReconnect);
        ecuRebootHandler.executeResetService(pszRequest, bWaitForEcuReconnect);
        List<String> result = new ArrayList<>();
        result.add("POSITIVE");
        return result;
    }

    /**
     * Picks the communication-control bytes by family: one set for BAS, one for BMS/DU, and a
     * third for all others. Each is sent as a single request; Helper builds the result from the
     * request and the reply.
     */
    static List<String> disableRXandTX(OdxEcu pEcu, ComCtrl pComCtrl) {
        byte[] pduTX;
        if (pEcu.getShortName().startsWith(BAS)) {
            pduTX = new byte[]{ 0x28, 0x03, 0x01 };
        } else if (StringUtils.startsWithAny(pEcu.getShortName(), "BMS", "DU")) {
            pduTX = new byte[]{ 0x28, 0x01, 0x01 };
        } else {
            pduTX = new byte[]{ 0x28, 0x03, 0x03 };
        }
        byte[] pduRX = pComCtrl.transmitRequest(pduTX);
        return Helper.getSimpleResponse(pduTX, pduRX);
    }

    /**
     * BAS and BMS/DU send identical bytes; only the remaining families use a different last byte.
     */
    public static List<String> enableRXandTX(OdxEcu pEcu, ComCtrl pComCtrl) {
        byte[] pduTX;
        if (pEcu.getShortName().startsWith(BAS)) {
            pduTX = new byte[]{ 0x28, 0x00, 0x01 };
        } else if (StringUtils.startsWithAny(pEcu.getShortName(), "BMS", "DU")) {
            pduTX = new byte[]{ 0x28, 0x00, 0x01 };
        } else {
            pduTX = new byte[]{ 0x28, 0x00, 0x03 };
        }
        byte[] pduRX = pComCtrl.transmitRequest(pduTX);
        return Helper.getSimpleResponse(pduTX, pduRX);
    }

    /**
     * Name prefixes used for dispatch. BAS holds "ABS" and is compared by exact match in the slot
     * getters but by prefix in flashDownload and in the communication-control jobs.
     */
    public static final String BUI = "BUI";
    public static final String BBP = "BBP";
    public static final String BMS = "BMS";
    public static final String BDU = "BDU";
    public static final String DU = "DU";
    public static final String BCT = "BCT";
    private static final String BAS = "ABS";
    public static final String BCS = "BCS";
    private static final String BUI33 = "BUI33";
    private static final String BUI35 = "BUI35";
    public static final String COBI = "CUI";

    /**
     * Dongle key slots per ECU family and level. In each family the IBD level-1 slot equals the
     * OEM level-2 slot, so with the IBD/OEM flag set both levels decrypt in the same slot.
     */
    private static final int KEY_SLOT_BDU_LEVEL_0 = 22;
    private static final int KEY_SLOT_BDU_IBD_DONGLE_LEVEL_1 = 0;
    private static final int KEY_SLOT_BDU_OEM_DONGLE_LEVEL_2 = 0;
    private static final int KEY_SLOT_BDU_BOSCH_DONGLE_LEVEL_1 = 1;
    private static final int KEY_SLOT_BDU_BOSCH_DONGLE_LEVEL_2 = 2;
    private static final int KEY_SLOT_BDU_LEVEL_3 = 3;
    private static final int KEY_SLOT_BDU_LEVEL_4 = 9;

    private static final int KEY_SLOT_BBP_LEVEL_0 = 23;
    private static final int KEY_SLOT_BBP_IBD_DONGLE_LEVEL_1 = 1;
    private static final int KEY_SLOT_BBP_OEM_DONGLE_LEVEL_2 = 1;
    private static final int KEY_SLOT_BBP_BOSCH_DONGLE_LEVEL_1 = 5;
    private static final int KEY_SLOT_BBP_BOSCH_DONGLE_LEVEL_2 = 6;
    private static final int KEY_SLOT_BBP_LEVEL_3 = 7;
    private static final int KEY_SLOT_BBP_LEVEL_4 = 10;

    private static final int KEY_SLOT_ABS_LEVEL_0 = 25;
    private static final int KEY_SLOT_ABS_IBD_DONGLE_LEVEL_1 = 3;
    private static final int KEY_SLOT_ABS_OEM_DONGLE_LEVEL_2 = 3;
    private static final int KEY_SLOT_ABS_BOSCH_DONGLE_LEVEL_1 = 14;
    private static final int KEY_SLOT_ABS_BOSCH_DONGLE_LEVEL_2 = 15;
    private static final int KEY_SLOT_ABS_LEVEL_3 = 16;
    private static final int KEY_SLOT_ABS_LEVEL_4 = 17;
    private static final int KEY_SLOT_ABS_LEVEL_6 = 18;

    /**
     * Level 0 uses slot 25 for ABS, BUI33X and BUI35X alike.
     */
    private static final int KEY_SLOT_BUI33X_LEVEL_0 = 25;
    private static final int KEY_SLOT_BUI33X_IBD_DONGLE_LEVEL_1 = 5;
    private static final int KEY_SLOT_BUI33X_OEM_DONGLE_LEVEL_2 = 5;
    private static final int KEY_SLOT_BUI33X_BOSCH_DONGLE_LEVEL_1 = 19;
    private static final int KEY_SLOT_BUI33X_BOSCH_DONGLE_LEVEL_2 = 20;
    private static final int KEY_SLOT_BUI33X_BOSCH_DONGLE_LEVEL_3 = 21;

    private static final int KEY_SLOT_BUI35X_LEVEL_0 = 25;
    private static final int KEY_SLOT_BUI35X_IBD_DONGLE_LEVEL_1 = 6;
    private static final int KEY_SLOT_BUI35X_OEM_DONGLE_LEVEL_2 = 6;
    private static final int KEY_SLOT_BUI35X_BOSCH_DONGLE_LEVEL_1 = 26;
    private static final int KEY_SLOT_BUI35X_BOSCH_DONGLE_LEVEL_2 = 27;
    private static final int KEY_SLOT_BUI35X_BOSCH_DONGLE_LEVEL_3 = 28;

    /**
     * Flash-time unlock keyed on the ECU base rather than an OdxEcu. Classic bases go to the TEA
     * unlock, which only knows levels 1 to 3. Other bases get a dongle slot for levels 0 to 4 or
     * 6; any other level keeps slot 0. The unlock then runs the fixed-byte flow.
     */
    public static List<String> securityAccessVictorFlash(ComCtrl pComCtrl, int nLevel, boolean bIbdOrOemDongle) {
        int nSlot = 0;
        String sEcuBase = pComCtrl.getEcuBase();
        if (StringUtils.startsWithAny(sEcuBase, CLASSIC_ECUS)) {
            return securityAccessClassic(pComCtrl, nLevel);
        }

        switch (nLevel) {
            case 0:
                nSlot = getSlotForSecurityAccessLevel0(sEcuBase);
                break;
            case 1:
                nSlot = getSlotForSecurityAccessLevel1(sEcuBase, bIbdOrOemDongle);
                break;
            case 2:
                nSlot = getSlotForSecurityAccessLevel2(sEcuBase, bIbdOrOemDongle);
                break;
            case 3:
                nSlot = getSlotForSecurityAccessLevel3(sEcuBase);
                break;
            case 4:
                nSlot = getSlotForSecurityAccessLevel4(sEcuBase);
                break;
            case 6:
                nSlot = getSlotForSecurityAccessLevel6(sEcuBase);
                break;
        }

        return executeSecurityAccessVictor(pComCtrl, nLevel, nSlot);
    }

    /** Returns the slot for victor level 0 dongle security access. */
    private static int getSlotForSecurityAccessLevel0(String sEcuBase) {
        // An unmatched base returns 0, the same number that BDU uses for its IBD/OEM slots, so
        // callers cannot tell the two cases apart from the value.
        if (sEcuBase.startsWith(BDU)) {
            return KEY_SLOT_BDU_LEVEL_0;
        } else if (sEcuBase.startsWith(BBP)) {
            return KEY_SLOT_BBP_LEVEL_0;
        } else if (StringUtils.equals(sEcuBase, BAS)) {
            return KEY_SLOT_ABS_LEVEL_0;
        } else if (sEcuBase.startsWith(BUI33)) {
            return KEY_SLOT_BUI33X_LEVEL_0;
        } else if (sEcuBase.startsWith(BUI35)) {
            return KEY_SLOT_BUI35X_LEVEL_0;
        }
        return 0;
    }

    /** Returns the slot for victor level 1 dongle security access. */
    private static int getSlotForSecurityAccessLevel1(String sEcuBase, boolean bIbdOrOemDongle) {
        // The flag chooses between the IBD/OEM slot and the other dongle's slot; BUI35 and BUI33
        // are different prefixes, so their order here does not change the result.
        if (sEcuBase.startsWith(BUI35)) {
            return bIbdOrOemDongle ? KEY_SLOT_BUI35X_IBD_DONGLE_LEVEL_1 : KEY_SLOT_BUI35X_BOSCH_DONGLE_LEVEL_1;
        } else if (sEcuBase.startsWith(BUI33)) {
            return bIbdOrOemDongle ? KEY_SLOT_BUI33X_IBD_DONGLE_LEVEL_1 : KEY_SLOT_BUI33X_BOSCH_DONGLE_LEVEL_1;
        } else if (sEcuBase.startsWith(BDU)) {
            return bIbdOrOemDongle ? KEY_SLOT_BDU_IBD_DONGLE_LEVEL_1 : KEY_SLOT_BDU_BOSCH_DONGLE_LEVEL_1;
        } else if (sEcuBase.startsWith(BBP)) {
            return bIbdOrOemDongle ? KEY_SLOT_BBP_IBD_DONGLE_LEVEL_1 : KEY_SLOT_BBP_BOSCH_DONGLE_LEVEL_1;
        } else if (StringUtils.equals(sEcuBase, BAS)) {
            return bIbdOrOemDongle ? KEY_SLOT_ABS_IBD_DONGLE_LEVEL_1 : KEY_SLOT_ABS_BOSCH_DONGLE_LEVEL_1;
        }
        return 0;
    }

    /** Returns the slot for victor level 2 dongle security access. */
    private static int getSlotForSecurityAccessLevel2(String sEcuBase, boolean bIbdOrOemDongle) {
        if (sEcuBase.startsWith(BUI35)) {
            return bIbdOrOemDongle ? KEY_SLOT_BUI35X_OEM_DONGLE_LEVEL_2 : KEY_SLOT_BUI35X_BOSCH_DONGLE_LEVEL_2;
        } else if (sEcuBase.startsWith(BUI33)) {
            return bIbdOrOemDongle ? KEY_SLOT_BUI33X_OEM_DONGLE_LEVEL_2 : KEY_SLOT_BUI33X_BOSCH_DONGLE_LEVEL_2;
        } else if (sEcuBase.startsWith(BDU)) {
            return bIbdOrOemDongle ? KEY_SLOT_BDU_OEM_DONGLE_LEVEL_2 : KEY_SLOT_BDU_BOSCH_DONGLE_LEVEL_2;
        } else if (sEcuBase.startsWith(BBP)) {
            return bIbdOrOemDongle ? KEY_SLOT_BBP_OEM_DONGLE_LEVEL_2 : KEY_SLOT_BBP_BOSCH_DONGLE_LEVEL_2;
        } else if (StringUtils.equals(sEcuBase, BAS)) {
            return bIbdOrOemDongle ? KEY_SLOT_ABS_OEM_DONGLE_LEVEL_2 : KEY_SLOT_ABS_BOSCH_DONGLE_LEVEL_2;
        }
        return 0;
    }

    /** Returns the slot for victor level 3 dongle security access. */
    private static int getSlotForSecurityAccessLevel3(String sEcuBase) {
        // Only the BUI families use their level-3 dongle slots here; the other families have a
        // single level-3 slot with no dongle choice.
        if (sEcuBase.startsWith(BUI35)) {
            return KEY_SLOT_BUI35X_BOSCH_DONGLE_LEVEL_3;
        } else if (sEcuBase.startsWith(BUI33)) {
            return KEY_SLOT_BUI33X_BOSCH_DONGLE_LEVEL_3;
        } else if (sEcuBase.startsWith(BDU)) {
            return KEY_SLOT_BDU_LEVEL_3;
        } else if (sEcuBase.startsWith(BBP)) {
            return KEY_SLOT_BBP_LEVEL_3;
        } else if (StringUtils.equals(sEcuBase, BAS)) {
            return KEY_SLOT_ABS_LEVEL_3;
        }
        return 0;
    }

    /** Returns the slot for victor level 4 dongle security access. */
    private static int getSlotForSecurityAccessLevel4(String sEcuBase) {
        // BUI bases fall through to 0 at this level.
        if (sEcuBase.startsWith(BDU)) {
            return KEY_SLOT_BDU_LEVEL_4;
        } else if (sEcuBase.startsWith(BBP)) {
            return KEY_SLOT_BBP_LEVEL_4;
        } else if (StringUtils.equals(sEcuBase, BAS)) {
            return KEY_SLOT_ABS_LEVEL_4;
        }
        return 0;
    }

    /** Returns the slot for victor level 6 dongle security access. */
    private static int getSlotForSecurityAccessLevel6(String sEcuBase) {
        // Only an exact "ABS" base has a level-6 slot; every other base gets 0.
        if (StringUtils.equals(sEcuBase, BAS)) {
            return KEY_SLOT_ABS_LEVEL_6;
        }
        return 0;
    }
}
