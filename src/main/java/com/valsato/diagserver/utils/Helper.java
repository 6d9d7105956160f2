/*
 * Static helpers for the diagnostic server: classifying UDS replies, joining byte arrays, a
 * 32-round seed-to-key computation, and turning an EEPROM image into a data block prefixed with a
 * CRC-32. extractEEPData is the only caller of the private CRC routine. The reply checks rely on
 * the 0x7F negative service ID and the 0x40 positive offset constants.
 */
package com.valsato.diagserver.utils;

import com.valsato.dart2.framework.util.ByteArrayConverterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helper {

    private static final Logger LOGGER = LoggerFactory.getLogger(Helper.class);

    private static final int POSITIVE_UDS_RESPONSE_SID_OFFSET = 0x40;
    private static final int NEGATIVE_UDS_RESPONSE_SID = 0x7F;

    public static void sleepMilliseconds(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            LOGGER.error("Error in sleepMilliseconds ", ex);
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isTimeoutResponse(byte[] pduRX) {
        // Only a two-byte negative reply counts as a timeout, which matches the {0x7F, request
        // SID} default built by PduSimulation.getResponsePdu.
        return (pduRX != null && pduRX.length == 2 && pduRX[0] == NEGATIVE_UDS_RESPONSE_SID);
    }

    public static boolean isNegativeResponse(byte[] pduRX) {
        return (pduRX != null && pduRX.length >= 1 && pduRX[0] == NEGATIVE_UDS_RESPONSE_SID);
    }

    public static boolean isPositiveResponse(byte[] pduTX, byte[] pduRX) {
        // Only the first byte is compared: request SID 0x22 expects a reply starting with 0x62; a
        // null or empty reply is never positive.
        return (pduRX != null && pduRX.length >= 1 && pduRX[0] == pduTX[0] + POSITIVE_UDS_RESPONSE_SID_OFFSET);
    }

    public static List<String> getSimpleResponse(byte[] pduTX, byte[] pduRX) {

        List<String> arrResult = new ArrayList<>();

        if (isPositiveResponse(pduTX, pduRX)) {
            arrResult.add("POSITIVE");
        } else {
            arrResult.add("NEGATIVE");

            // Any non-positive two-byte reply, such as the simulated {0x7F, SID} default, is
            // tagged as a P2 communication timeout in addition to NEGATIVE.
            if (pduRX.length == 2) {
                arrResult.add("Communication");
                arrResult.add("TimeoutP2");
            }
        }

        return arrResult;
    }

    public static byte[] concatByteArrays(byte[] by1, byte[] by2) {

        byte[] by = new byte[by1.length + by2.length];
        System.arraycopy(by1, 0, by, 0, by1.length);
        System.arraycopy(by2, 0, by, by1.length, by2.length );

        return by;
    }

    public static byte[] concatByteArrays(byte by1, byte[] by2) {

        byte[] by = new byte[1 + by2.length];
        by[0] = by1;
        System.arraycopy(by2, 0, by, 1, by2.length );

        return by;
    }

    /**
     * Function TEA_FP_CalculateKey
     * <p>
     * Possible I/O Forms:  I: uint8 Pointer, uint32 Delta-Value;  O: uint8 Pointer
     *
     * @param t_Seed_ui8  Pointer of the Seed (computed by ECU)
     * @param t_Delta_ui32  Input of Delta-Value
     * @return aKey Pointer to Key as uint8
     * <p>Description:
     * <p>TEA-Algorithm computes a key from a received Seed and the Delta-Value.
     * <p>Input:  uint8 Pointer (Length=4 Bytes)
     * uint32
     * <p>Output: uint8 Pointer (Length=4 Bytes)
     */
    public static byte[] calculateKeyByTea(byte[] t_Seed_ui8, int t_Delta_ui32) {

        byte t_no_of_Rounds_ui8 = 32;
        int t_Sum1_ui32 = 0;
        int t_Sum2_ui32 = 0;
        int t_Seed_Byte1_ui32 = 0;
        int t_Seed_Byte2_ui32 = 0;
        int t_Seed_Byte3_ui32 = 0;
        int t_Seed_Byte4_ui32 = 0;
        int t_EncrKey_Byte1_ui32 = 0;
        int t_EncrKey_Byte2_ui32 = 0;
        int t_EncrKey_Byte3_ui32 = 0;
        int t_EncrKey_Byte4_ui32 = 0;
        int t_SecurityKey_ui32 = 0;

        /* Beginn der API-Funktion. */
        t_Seed_Byte1_ui32 = (t_Seed_ui8[3] & 0xFF);  // signed byte -> unsigned value
        t_Seed_Byte2_ui32 = (t_Seed_ui8[2] & 0xFF);   // signed byte -> unsigned value
        t_Seed_Byte3_ui32 = (t_Seed_ui8[1] & 0xFF);   // signed byte -> unsigned value
        t_Seed_Byte4_ui32 = (t_Seed_ui8[0] & 0xFF);   // signed byte -> unsigned value

        /* Workaround <= Umverteilen der übergebenen LocalSecurityKey-Bytes */
        t_EncrKey_Byte1_ui32 = (t_Seed_Byte2_ui32) >>> 1;   // >>> -> UnSigned bit shift
        t_EncrKey_Byte2_ui32 = (t_Seed_Byte3_ui32) >>> 1;   // >>> -> UnSigned bit shift
        t_EncrKey_Byte3_ui32 = (t_Seed_Byte4_ui32) >>> 1;   // >>> -> UnSigned bit shift
        t_EncrKey_Byte4_ui32 = (t_Seed_Byte1_ui32) >>> 1;   // >>> -> UnSigned bit shift

        // The post-decrement runs exactly 32 rounds; the counter is 31 in the first pass through
        // the body and 0 in the last.
        while (t_no_of_Rounds_ui8-- > 0) {
            t_Sum1_ui32 += t_Delta_ui32;

            // The four words are updated in turn, and each update uses the value just produced for
            // its neighbour, so these statements cannot be reordered. int overflow wraps, which
            // gives arithmetic modulo 2^32.
            t_Seed_Byte1_ui32  +=    ( (t_Seed_Byte2_ui32 << 4)  +  (t_EncrKey_Byte1_ui32  ^   t_Seed_Byte2_ui32)   +   t_Sum1_ui32 )
                    ^ ( (t_Seed_Byte2_ui32 >>> 5) + t_EncrKey_Byte2_ui32 );   // >>> -> UnSigned bit shift
            t_Seed_Byte2_ui32  +=    ( (t_Seed_Byte1_ui32 << 4)  +  (t_EncrKey_Byte3_ui32  ^   t_Seed_Byte1_ui32)  +  t_Sum1_ui32 )
                    ^ ( (t_Seed_Byte1_ui32 >>> 5) + t_EncrKey_Byte4_ui32 );   // >>> -> UnSigned bit shift
            t_Seed_Byte3_ui32  +=    ( (t_Seed_Byte4_ui32 << 4)  +  (t_EncrKey_Byte3_ui32  ^   t_Seed_Byte4_ui32)  +  t_Sum1_ui32 )
                    ^ ( (t_Seed_Byte4_ui32 >>> 5) + t_EncrKey_Byte4_ui32 );   // >>> -> UnSigned bit shift
            t_Seed_Byte4_ui32  +=    ( (t_Seed_Byte3_ui32 << 4)  +  (t_EncrKey_Byte1_ui32  ^   t_Seed_Byte3_ui32)  +  t_Sum1_ui32 )
                    ^ ( (t_Seed_Byte3_ui32 >>> 5) + t_EncrKey_Byte2_ui32 );   // >>> -> UnSigned bit shift

        /* Umverteilen durch um Zählvariable t_no_of_Rounds_ui8 nach links verschieben */
            t_EncrKey_Byte1_ui32 <<= t_no_of_Rounds_ui8;
            t_EncrKey_Byte2_ui32 |= (t_EncrKey_Byte1_ui32 << t_no_of_Rounds_ui8);
            t_EncrKey_Byte3_ui32 |= (t_EncrKey_Byte2_ui32 << t_no_of_Rounds_ui8);
            t_EncrKey_Byte4_ui32 |= (t_EncrKey_Byte3_ui32 << t_no_of_Rounds_ui8);

            t_Sum2_ui32 -= t_Delta_ui32;
        }

    /* Aufmultiplizieren der Einzelbytes zum Key t_SecurityKey_ui32 */

        t_SecurityKey_ui32 = t_Seed_Byte1_ui32;

        t_SecurityKey_ui32 <<= 8;
        t_SecurityKey_ui32 += (t_Seed_Byte2_ui32 >>> 8) & 0xFF;     //   >>> -> UnSigned bit shift
        t_SecurityKey_ui32 <<= 8;
        t_SecurityKey_ui32 += (t_Seed_Byte3_ui32 >>> 16) & 0xFF;    //   >>> -> UnSigned bit shift
        t_SecurityKey_ui32 <<= 8;
        t_SecurityKey_ui32 += (t_Seed_Byte4_ui32 >>> 24) & 0xFF;    //   >>> -> UnSigned bit shift

        /* Aufteilen des Keys auf 4 Bytes in Array aKey[0..3] */
        byte[] aKey = new byte[4];

        // Each key byte comes from a different word and a different byte position: byte 0 of word
        // 1, byte 1 of word 2, byte 2 of word 3 and byte 3 of word 4.
        aKey[0] = (byte) ((t_Seed_Byte1_ui32) & 0xFF);
        aKey[1] = (byte) ((t_Seed_Byte2_ui32 >>> 8) & 0xFF);  //   >>> -> UnSigned bit shift
        aKey[2] = (byte) ((t_Seed_Byte3_ui32 >>> 16) & 0xFF); //   >>> -> UnSigned bit shift
        aKey[3] = (byte) ((t_Seed_Byte4_ui32 >>> 24) & 0xFF); //   >>> -> UnSigned bit shift

        return aKey;
    }

    /**
     * Reflected CRC-32 with polynomial 0xEDB88320, initial value 0xFFFFFFFF and a final inversion,
     * returned in four bytes with the most significant byte first.
     */
    private static byte[] calculateCRC32Checksum(byte[] data)
    {
        //CRC32 LookupTable
        long[] LookupTable = new long[256];
        long DefaultPolyForCRC32 = 0xEDB88320L; //polynomial value
        byte[] byChkSum = new byte[4];
        long checksum;

        long CRC;
        int index;

        //build the lookup table
        for (int i = 0; i < 256; i++) {
            CRC = i;
            for (int j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) == 0x00000001) {
                    CRC = (CRC >>> 1) ^ DefaultPolyForCRC32;
                } else {
                    CRC = CRC >>> 1;
                }
            }
            LookupTable[i] = CRC;
        }

        // the CRC
        checksum = 0xFFFFFFFFL;
        for (int i=0;i< data.length;i++) {
            int dataByte = data[i] & 0xFF;
            index = (int)(dataByte ^ (checksum & 0xFF));
            // Masking off the low byte and dividing by 0x100 is a right shift by 8 of the 32-bit
            // register; for example, 0xFFFFFFFF becomes 0x00FFFFFF.
            checksum = ((checksum & 0xFFFFFF00L) / 0x100) & 0xFFFFFF;
            checksum = checksum ^ LookupTable[index];
        }
        // -x - 1 equals ~x in two's complement; only the low 32 bits are used below, so this acts
        // as the final inversion.
        checksum = -checksum - 1;

        byChkSum[0] = (byte)((checksum >>> 24) & 0xFF);
        byChkSum[1] = (byte)((checksum >>> 16) & 0xFF);
        byChkSum[2] = (byte)((checksum >>> 8) & 0xFF);
        byChkSum[3] = (byte)((checksum) & 0xFF);

        return(byChkSum);
    }

    public static byte[] extractEEPData(byte[] eep)
    {
        int iByteLen;
        int iEEP, iPos;
        byte[] arrRslt = null;
        byte[] arrChk, arrData;
        byte[][] arrAddrData;

        // The first 32 bytes and the last 8 are excluded, and half of the rest is data. For
        // example, a 72-byte image gives 16 data bytes, a 20-byte result and four 8-byte records;
        // images of up to 41 bytes give null.
        iByteLen = (eep.length - 32 - 8) / 2;

        if (iByteLen > 0) {

            arrRslt = new byte[iByteLen + 4];

            arrData = new byte[iByteLen];

            arrAddrData = new byte[iByteLen / 4][8];

            iEEP = 32;
            iPos = 0;
            // Records are copied in 8-byte steps from offset 32 up to the trailing 8 bytes; for a
            // 72-byte image that is offsets 32, 40, 48 and 56.
            while (iEEP < eep.length - 8) {
                System.arraycopy(eep, iEEP, arrAddrData[iPos], 0, 8);
                iEEP += 8;
                iPos++;
            }

            // Records are ordered by the integer ByteArrayConverterUtil derives from each whole
            // 8-byte record; after sorting, only bytes 4 to 7 of each record are kept as data.
            Arrays.sort(arrAddrData, new Comparator<byte[]>() {

                @Override
                public int compare(byte[] a, byte[] b) {
                    return ByteArrayConverterUtil.byteArrayToInteger(a) - ByteArrayConverterUtil.byteArrayToInteger(b);
                }

            });

            iPos = 0;
            for(byte [] arrLine: arrAddrData) {
                System.arraycopy(arrLine, 4, arrData, iPos, 4);
                iPos += 4;
            }

            arrChk = calculateCRC32Checksum(arrData);

            // The result holds the four CRC bytes, most significant first, followed by the sorted
            // data bytes.
            System.arraycopy(arrChk, 0, arrRslt, 0, 4);
            System.arraycopy(arrData, 0, arrRslt, 4, arrData.length);
        }

        return arrRslt;
    }
}
