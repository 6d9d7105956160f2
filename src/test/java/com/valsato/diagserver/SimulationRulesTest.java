/*
 * Checks two rules of the simulation. The first is how EEP data is taken out of a FAZ; the second
 * is how a controller picks its answer from the section of the simulation file that belongs to its
 * ECU base, including '*' wildcards and the negative answers given when nothing matches.
 */
package com.valsato.diagserver;

import static com.valsato.diagserver.TestServer.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valsato.diagserver.bosch.api.BoschServerAPI;
import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.diagserver.utils.Helper;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class SimulationRulesTest {

  @Test
  void eepDataIsPutInAddressOrderBehindTheCrc32OfTheData() {
    // 32 header bytes, records of 4 address and 4 data bytes out of order, 8 trailing bytes
    byte[] faz = ByteBuffer.allocate(32 + 3 * 8 + 8).position(32)
        .put(hex("0000000811111111")).put(hex("0000000022222222")).put(hex("0000000433333333")).array();
    // The data words sorted by address: 0x00 gives 22222222, 0x04 gives 33333333 and 0x08 gives
    // 11111111.
    byte[] data = hex("222222223333333311111111");
    CRC32 crc = new CRC32();
    crc.update(data);

    // The expected result is the CRC-32 of the sorted data as four big-endian bytes followed by
    // the data, 4 + 12 = 16 bytes.
    assertArrayEquals(ByteBuffer.allocate(16).putInt((int) crc.getValue()).put(data).array(),
        Helper.extractEEPData(faz));
    // 41 bytes less the 32 header and 8 trailing bytes leaves 1 byte, which is not a whole 8-byte
    // record, and that gives null.
    assertNull(Helper.extractEEPData(new byte[41]));
  }

  @Test
  void controllerAnswersFromTheSectionOfItsEcuBase() throws Exception {
    BoschServerAPI server = TestServer.start("lookup.txt");
    ComCtrl bdu = server.getComCtrlByName("BDU");

    // '*' in the request pattern and in the answer
    assertArrayEquals(hex("62F190"), bdu.transmitRequest(hex("22F190")));
    assertArrayEquals(hex("62F1A5"), bdu.transmitRequest(hex("22F1A5")));
    // DU answers the same request with 62F190AA, taken from the section of its own ECU base.
    assertArrayEquals(hex("62F190AA"), server.getComCtrlByName("DU").transmitRequest(hex("22F190")));
    // a request shorter than the pattern gives the answer up to its '*'
    assertArrayEquals(hex("62F1"), bdu.transmitRequest(hex("22")));
    // no matching entry, no section, no file
    assertArrayEquals(hex("7F19"), bdu.transmitRequest(hex("190208")));
    // ABS's base has no section, so the answer is 7F followed by the request's SID.
    assertArrayEquals(hex("7F22"), server.getComCtrlByName("ABS").transmitRequest(hex("22F190")));
    // With a file that does not exist, every request is answered the same way.
    server.setSimulationMode(true, "no-such-file.txt");
    assertArrayEquals(hex("7F22"), bdu.transmitRequest(hex("22F190")));
  }
}
