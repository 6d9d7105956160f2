/*
 * Answers diagnostic requests from a simulation file instead of a real ECU. getResponsePdu skips
 * to the section headed [ecu], then scans comma-separated lines whose second field is a request
 * pattern and whose third field is a response template. The scan stops at the first match, an
 * empty line or the end of the file. A '*' in the pattern acts as a wildcard, and the '*' in the
 * template is filled from the request.
 */
package com.valsato.diagserver.utils;

import com.valsato.dart2.framework.util.ByteArrayConverterUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PduSimulation {

    private static final Logger LOGGER = LoggerFactory.getLogger(PduSimulation.class);

    private PduSimulation() {
    }

    static byte[] getPositiveResponsePdu(byte[] requestPdu) {
        // Changes the caller's array in place and returns that same array, so {0x22, 0xF1} becomes
        // {0x62, 0xF1}.
        requestPdu[0] += 0x40;
        return requestPdu;
    }

    // Response PDU aus ini-Datei lesen
    public static byte[] getResponsePdu(String simFile, String ecu, byte[] requestPdu) {
        // The request text carries a 0x prefix, so pattern fields in the file must carry the same
        // prefix to match.
        String request = "0x" + ByteArrayConverterUtil.byteArrayToHexString(requestPdu);
        byte[] response = new byte[]{0x7F, requestPdu[0]};

        try (BufferedReader brSim = new BufferedReader(new FileReader(simFile))) {
            String line = findFirstRequest(brSim, ecu);

            while (!StringUtils.isEmpty(line)) {
                response = findResponse(line, request);
                if (response != null) {
                    break;
                }
                line = brSim.readLine();
            }
        } catch (IOException ex) {
            LOGGER.error("Error in getResponsePdu " + ex);
        }
        return response;
    }

    private static byte[] findResponse(String line, String request) {
        String[] entries;
        byte[] response = null;
        entries = line.split(",");
        if (entries.length >= 3) { // entries[1] holds the request, entries[2] the response

            // A request longer than the pattern matches if the pattern without '*' is a prefix of
            // it, for example pattern 0x22F1* with request 0x22F190. Otherwise the pattern must
            // start with the request, for example request 0x22 matches pattern 0x22F190.
            if (request.length() > entries[1].length()) {
                if (request.startsWith(entries[1].replace("*", ""))) {
                    response = calculateResponsePDUFromRequest(request, entries[2]);
                }
            } else {
                if (entries[1].startsWith(request)) {
                    response = calculateResponsePDUFromRequest(request, entries[2]);
                }
            }
        }
        return response;
    }

    private static String findFirstRequest(BufferedReader br, String ecu) throws IOException {
        String ecuEntry = "[" + ecu + "]";

        String line = br.readLine();
        // If no line starts with the header, line ends up null, the header skip below leaves it
        // null, and getResponsePdu returns its two-byte negative default.
        while (line != null && !StringUtils.startsWith(line, ecuEntry)) { //find first request of ecu
            line = br.readLine();
        }

        // Skip section header lines so that the returned line is the first request entry
        while (StringUtils.startsWith(line, "[")) {
            line = br.readLine();
        }
        return line;
    }

    private static byte[] calculateResponsePDUFromRequest(String request, String response) {
        // '*' is replaced by the request text from the same position; for example, response
        // "0x62F1*" with request "0x22F190" gives "0x62F190", with request "0x22" "0x62F1".
        int pos = response.indexOf("*");
        String sResult;
        if (pos >= 0) {
            sResult = response.substring(0, pos) + StringUtils.substring(request, pos);
        } else {
            sResult = response;
        }
        return ByteArrayConverterUtil.hexStringToByteArray(sResult);
    }
}
