/*
 * Counts the functional tester presents, 3E 80, that the server logs on CAN id 0x03A. An extended
 * session must start them and stop must end them, suppression for an ECU must keep a new session
 * from starting them, and they can be started again directly.
 */
package com.valsato.diagserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsato.diagserver.bosch.api.BoschServerAPI;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class TesterPresentTest {

  /** Functional tester presents sent to the Classic Plus functional CAN id of the test settings. */
  private static int sent(ByteArrayOutputStream log) {
    // Counts the logged send lines of that message, so the count only grows while the log is
    // captured.
    return StringUtils.countMatches(log.toString(), "0x03A >>> 3E80");
  }

  @Test
  void extendedSessionStartsTheCyclicFunctionalTesterPresent() throws Exception {
    System.setProperty("hid.device", "BUI25X_APP");
    BoschServerAPI server = TestServer.start(null);
    server.getDevice(); // initializes the attached device, so the layer takes the tester present
    server.setSimulationMode(true, TestServer.path("sim/testerpresent.txt"));
    // The log is captured after start-up, so only the steps below are counted.
    ByteArrayOutputStream log = TestServer.captureLog();

    server.startExtendedSession("DU");
    Thread.sleep(4500); // first after 1 s, then every 3 s
    // At 4.5 s, messages were sent at 1 s and 4 s, which makes 2.
    assertEquals(2, sent(log));

    server.stopFunctionalTesterPresentMessages();
    Thread.sleep(3500);
    // Still 2 after 3.5 s more, because stopping ended the cycle.
    assertEquals(2, sent(log));

    server.suppressTesterPresentMessages("DU", true);
    server.startExtendedSession("DU");
    Thread.sleep(1500);
    assertEquals(2, sent(log), "suppressed");

    server.suppressTesterPresentMessages("DU", false);
    server.startFunctionalTesterPresentMessages();
    Thread.sleep(1500);
    // Started directly, the first message comes after 1 s, so one more appears within 1.5 s.
    assertEquals(3, sent(log));
    server.stopFunctionalTesterPresentMessages();
  }
}
