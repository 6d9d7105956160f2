/*
 * Checks the jobs that work through TestServer's ODX documents. It covers finding the document ECU
 * of a controller, putting request parameter values into the sent PDU, and decoding positive and
 * negative answers into lists of names and values. It also reads the environment data of a trouble
 * code. Answers come from sim/odx.txt.
 */
package com.valsato.diagserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsato.dart2.framework.plugins.exceptions.DatabaseException;
import com.valsato.diagserver.bosch.api.BoschServerAPI;
import com.valsato.diagserver.bosch.impl.Jobs;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OdxJobsTest {

  private BoschServerAPI server;

  @BeforeEach
  void start() throws Exception {
    server = TestServer.start("odx.txt");
  }

  @Test
  void ecuIsTheOdxEcuOfTheControllersEcuBase() {
    // BDU maps to the document ECU BDU250, BMS maps to itself, and an unknown name gives null.
    assertEquals("BDU250", server.getEcuByShortName("BDU").getShortName());
    assertEquals("BMS", server.getEcuByShortName("BMS").getShortName());
    assertNull(server.getEcuByShortName("XYZ"));
  }

  @Test
  void requestParameterValuesGoIntoThePduThatIsSent() throws Exception {
    // Mode and Serial are members of the Config structure in WriteConfig's request; values are
    // given as text, a number for Mode and hex for Serial.
    server.setRequestParameterValue("BDU", "WriteConfig", "Mode", "7");
    server.setRequestParameterValue("BDU", "WriteConfig", "Serial", "ABCD");

    assertEquals("ABCD", server.getRequestParameter("BDU", "WriteConfig", "Serial").getPrintableValue());
    // The answer 6E F1 90 lists as SID 110 and DID 61840, in decimal and without units, because
    // the last argument is false.
    assertEquals(List.of("POSITIVE", "SID", "110", "DID", "61840"), server.transmitService("BDU", "WriteConfig", false));
    // Mode is one byte, so 256 is out of range and x is not a number; both throw
    // DatabaseException.
    assertThrows(DatabaseException.class, () -> server.setRequestParameterValue("BDU", "WriteConfig", "Mode", "256"));
    assertThrows(DatabaseException.class, () -> server.setRequestParameterValue("BDU", "WriteConfig", "Mode", "x"));
  }

  @Test
  void transmitServiceListsTheResponseParameters() {
    // SID 98 and DID 4660 are 0x62 and 0x1234. Version is expanded into Major and Minor, and Cells
    // repeats the Id and Voltage structure to the end of the PDU, here twice, with Id in hex and
    // Voltage as a number with its unit.
    assertEquals(List.of("POSITIVE", "SID", "98", "DID", "4660", "Temperature", "25 degC", "Major", "2", "Minor", "3",
        "Id", "A1", "Voltage", "10 mV", "Id", "B2", "Voltage", "256 mV"), server.transmitService("BDU", "ReadData", true));
    // Index 6 is the Temperature value, which has no unit when the last argument is false.
    assertEquals("25", server.transmitService("BDU", "ReadData", false).get(6));
    // A refusal gives NEGATIVE, its NRC in hex and then the decoded negative structure (RequestSID
    // 34 is 0x22). An unanswered request gives TimeoutP2, and an unknown service or ECU gives an
    // empty list.
    assertEquals(List.of("NEGATIVE", "0x31", "SID", "127", "RequestSID", "34", "NRC", "49"),
        server.transmitService("BDU", "ReadDenied", false));
    assertEquals(List.of("NEGATIVE", "TimeoutP2"), server.transmitService("BDU", "ReadSilent", false));
    assertEquals(List.of(), server.transmitService("BDU", "NoSuchService", false));
    assertEquals(List.of(), server.transmitService("XYZ", "ReadData", false));
  }

  @Test
  void environmentDataOfADtc() throws Exception {
    // Sends 19 06 with the DTC and record FF, and lists the decoded answer, whose SID 89 is 0x59.
    assertEquals(List.of("POSITIVE", "SID", "89", "Type", "6", "DTC", "123456", "Odometer", "256"),
        Jobs.readEnvironmentData(server.getEcuByShortName("DU"), server.getComCtrlByName("DU"), "123456"));
  }
}
