/*
 * Runs the UDS jobs against sim/uds.txt: raw PDUs, the three sessions, a hard reset of BUI350,
 * silent mode per ECU family, reading and clearing the error memory, and finding controllers. Most
 * jobs answer POSITIVE or NEGATIVE followed by the answer in hex, and an unknown ECU gives an
 * empty list or array.
 */
package com.valsato.diagserver;

import static com.valsato.diagserver.TestServer.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsato.diagserver.bosch.api.BoschServerAPI;
import com.valsato.diagserver.bosch.impl.ComCtrl;
import com.valsato.diagserver.bosch.impl.Jobs;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UdsJobsTest {

  private static final List<String> POSITIVE = List.of("POSITIVE");

  private BoschServerAPI server;

  @BeforeEach
  void start() throws Exception {
    server = TestServer.start("uds.txt");
  }

  @Test
  void simulationModeSwitchesBetweenTheFileAndTheConfiguredProtocol() throws Exception {
    assertArrayEquals(hex("62F19001"), server.transmitPdu("DU", hex("22F190")));
    // An unknown ECU gives an empty array, not null.
    assertArrayEquals(new byte[0], server.transmitPdu("XYZ", hex("22F190")));

    // Turning simulation off restores each controller's configured protocol: CAN for DU and USB
    // for BUI350.
    server.setSimulationMode(false);
    assertEquals(ComCtrl.PROTOCOL.CAN, server.getComCtrlByName("DU").getProtocol());
    assertEquals(ComCtrl.PROTOCOL.USB, server.getComCtrlByName("BUI350").getProtocol());
    assertArrayEquals(hex("7F22"), server.transmitPdu("DU", hex("22F190")), "no ECU behind the HID stack");

    server.setSimulationMode(true, TestServer.path("sim/uds.txt"));
    assertArrayEquals(hex("62F19001"), server.transmitPdu("DU", hex("22F190")));
  }

  @Test
  void sessionsAnswerWithTheirResponseInHex() {
    // The hex is the positive answer 50 and the session: 01 default, 03 extended and 02
    // programming. BMS's refusal, 7F 10 22, is given whole, and an unknown ECU gives an empty
    // list.
    assertEquals(List.of("POSITIVE", "5001"), server.startDefaultSession("DU"));
    assertEquals(List.of("POSITIVE", "5003"), server.startExtendedSession("DU"));
    assertEquals(List.of("POSITIVE", "5002"), server.startProgrammingSession("DU"));
    assertEquals(List.of("NEGATIVE", "7F1022"), server.startExtendedSession("BMS"));
    assertEquals(List.of(), server.startDefaultSession("XYZ"));
  }

  @Test
  void hardResetOfABui350ProbesItWithTesterPresent() {
    ByteArrayOutputStream log = TestServer.captureLog();

    // The reset sends a tester present, 3E 00, on CAN id 0x6E5, which the captured log must
    // contain.
    assertEquals(POSITIVE, server.hardReset("BUI350"));
    assertTrue(log.toString().contains("0x6E5 >>> 3E00"));
  }

  @Test
  void silentModeSendsTheCommunicationControlOfTheEcuFamily() {
    // Each of these gets POSITIVE both ways, from the communication control that its family uses.
    for (String ecu : List.of("DU", "ABS", "BDU")) {
      assertEquals(POSITIVE, server.silentMode(ecu, true), ecu);
      assertEquals(POSITIVE, server.silentMode(ecu, false), ecu);
    }
    // BMS is refused with NEGATIVE alone, while BBP's communication control gets no answer and is
    // reported as Communication and TimeoutP2.
    assertEquals(List.of("NEGATIVE"), server.silentMode("BMS", true));
    assertEquals(List.of("NEGATIVE", "Communication", "TimeoutP2"), server.silentMode("BBP", true));
  }

  @Test
  void errorMemoryIsReadAndCleared() {
    ComCtrl du = server.getComCtrlByName("DU");
    // Each DTC of the answer is listed as six hex digits; BMS's refusal comes back as NEGATIVE
    // with the answer in hex.
    assertEquals(List.of("A1B2C3", "D4E5F6"), Jobs.readErrorMemory(server.getEcuByShortName("DU"), du));
    assertEquals(List.of("NEGATIVE", "7F1931"),
        Jobs.readErrorMemory(server.getEcuByShortName("BMS"), server.getComCtrlByName("BMS")));
    assertEquals(POSITIVE, Jobs.clearErrorMemory(du));
    // Clearing on BDU is refused with 7F 14, where 14 is the UDS clear diagnostic information
    // service.
    assertEquals(List.of("NEGATIVE", "7F14"), Jobs.clearErrorMemory(server.getComCtrlByName("BDU")));
  }

  @Test
  void controllersAreFoundByNameOrBaseAndAskedForCommunication() {
    // The controller is found by its own name or by its document ECU name, BDU250, and both give
    // the same object.
    assertSame(server.getComCtrlByName("BDU"), server.getComCtrlByName("BDU250"));
    assertNull(server.getComCtrlByName("XYZ"));
    assertTrue(server.getComCtrlByName("DU").isCommunicationActive());
    assertFalse(server.getComCtrlByName("BBP").isCommunicationActive());
  }
}
