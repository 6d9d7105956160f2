/*
 * Starts a server as a host would. It points the three settings properties at test resources,
 * seals two ODX documents into /odx/ on the test classpath, creates the server and, when a file is
 * given, turns on simulation mode with a file from sim/. first.odx holds DU with an environment
 * data service and an empty BMS; second.odx holds BDU250 with security access, three reads and a
 * config write, and BBP300 and ABS with only a seed service. The builders combine constant
 * parameters, which fix request and answer bytes, with open ones, which carry values.
 */
package com.valsato.diagserver;

import com.valsato.dart2.framework.odxparser.OdxDocument;
import com.valsato.dart2.framework.odxparser.OdxEcu;
import com.valsato.dart2.framework.odxparser.OdxEndOfPduField;
import com.valsato.dart2.framework.odxparser.OdxParam;
import com.valsato.dart2.framework.odxparser.OdxRequest;
import com.valsato.dart2.framework.odxparser.OdxService;
import com.valsato.dart2.framework.odxparser.OdxStructure;
import com.valsato.diagserver.bosch.api.BoschServerAPI;
import com.valsato.diagserver.bosch.impl.BoschServerFactory;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * Starts the server as a host does: the test settings, the test ODX documents sealed into /odx/ on
 * the classpath, and simulation mode with a test's own simulation file.
 */
final class TestServer {

  private TestServer() {
  }

  /**
   * Turns a test resource into the file path that the settings properties and setSimulationMode
   * take; a missing resource makes getResource return null, and this line then throws.
   */
  static String path(String resource) throws Exception {
    return Path.of(TestServer.class.getResource("/" + resource).toURI()).toString();
  }

  static byte[] hex(String hex) {
    // Parses hex with no separators, two digits per byte, so "22F190" gives three bytes.
    return HexFormat.of().parseHex(hex);
  }

  /** The server, in simulation mode with sim/simulationFile unless that is null. */
  static BoschServerAPI start(String simulationFile) throws Exception {
    System.setProperty("settings.internal", path("internal.ini"));
    System.setProperty("settings.global", path("global.ini"));
    System.setProperty("token.keys", path("token-keys.properties"));
    // The documents are rewritten on every start, so a change to the builders below takes effect
    // in the next test.
    seal("first.odx", new OdxDocument(new OdxEcu("DU", environmentData()), new OdxEcu("BMS")));
    seal("second.odx", new OdxDocument(
        new OdxEcu("BDU250", seed(), sendKey(), read("ReadData", 0x1234), read("ReadDenied", 0x2222),
            read("ReadSilent", 0x3333), writeConfig()),
        new OdxEcu("BBP300", seed()), new OdxEcu("ABS", seed())));
    // The server is created only after the properties are set and the documents sealed, since the
    // factory reads both.
    BoschServerAPI server = new BoschServerFactory().createInstance();
    // With null the server stays out of simulation mode, as StartTest and HidDeviceTest use it.
    if (simulationFile != null) {
      server.setSimulationMode(true, path("sim/" + simulationFile));
    }
    return server;
  }

  /** Sends what the server logs (slf4j-simple writes to System.err) into the returned buffer. */
  static ByteArrayOutputStream captureLog() {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // System.err is replaced for the rest of the JVM run and never restored here, so later output
    // also goes to this buffer.
    System.setErr(new PrintStream(log, true));
    return log;
  }

  /**
   * A parameter with a fixed value, which the request always sends and the answer carries, for
   * example SID 0x22 at byte 0.
   */
  private static OdxParam constant(String name, int position, int length, long value) {
    return new OdxParam(name, position, length, value);
  }

  private static OdxStructure negative() {
    // The negative answer of every service here: 7F at byte 0, the refused SID at byte 1 and the
    // NRC at byte 2, both decoded as numbers.
    return new OdxStructure(constant("SID", 0, 1, 0x7F), new OdxParam("RequestSID", 1, 1, true, null),
        new OdxParam("NRC", 2, 1, true, null));
  }

  private static OdxService seed() {
    // The request 27 11 is answered by 67 11 and a 16-byte seed from byte 2, shown in hex.
    return new OdxService("RequestSeed_Level_1_Request",
        new OdxRequest(constant("SID", 0, 1, 0x27), constant("Type", 1, 1, 0x11)),
        new OdxStructure(constant("SID", 0, 1, 0x67), constant("Type", 1, 1, 0x11),
            new OdxParam("Seed", 2, 16, false, null)), negative());
  }

  private static OdxService sendKey() {
    // Sends 27 12 with the 16-byte key from byte 2; the answer 67 12 carries no data.
    return new OdxService("SendKey_Level_1_Send",
        new OdxRequest(constant("SID", 0, 1, 0x27), constant("Type", 1, 1, 0x12),
            new OdxParam("Key", 2, 16, false, null)),
        new OdxStructure(constant("SID", 0, 1, 0x67), constant("Type", 1, 1, 0x12)), negative());
  }

  /** 22 did: temperature, a version structure and cells to the end of the PDU. */
  private static OdxService read(String name, int did) {
    // Major and Minor are offsets inside the structure, which the Version parameter places at byte
    // 4, so they end up at bytes 4 and 5 of the answer; Cells then starts at byte 6.
    OdxStructure version = new OdxStructure(new OdxParam("Major", 0, 1, true, null),
        new OdxParam("Minor", 1, 1, true, null));
    OdxStructure cell = new OdxStructure(new OdxParam("Id", 0, 1, false, null),
        new OdxParam("Voltage", 1, 2, true, "mV"));
    // The answer echoes the DID, so ReadData is answered by 62 12 34 before its values.
    return new OdxService(name, new OdxRequest(constant("SID", 0, 1, 0x22), constant("DID", 1, 2, did)),
        new OdxStructure(constant("SID", 0, 1, 0x62), constant("DID", 1, 2, did),
            new OdxParam("Temperature", 3, 1, true, "degC"), new OdxParam("Version", 4, version),
            new OdxParam("Cells", 6, new OdxEndOfPduField(cell))), negative());
  }

  /** 2E F190 with a structure of a number and a byte string. */
  private static OdxService writeConfig() {
    // Placed at byte 3 of the request by Config, Mode takes byte 3 and Serial bytes 4 and 5.
    OdxStructure config = new OdxStructure(new OdxParam("Mode", 0, 1, true, null),
        new OdxParam("Serial", 1, 2, false, null));
    return new OdxService("WriteConfig",
        new OdxRequest(constant("SID", 0, 1, 0x2E), constant("DID", 1, 2, 0xF190), new OdxParam("Config", 3, config)),
        new OdxStructure(constant("SID", 0, 1, 0x6E), constant("DID", 1, 2, 0xF190)), negative());
  }

  private static OdxService environmentData() {
    // Sends 19 06 with a 3-byte DTC and record FF; the answer 59 06 echoes the DTC and adds a
    // 2-byte Odometer.
    return new OdxService("FaultMemory_ReadEnvironmentData",
        new OdxRequest(constant("SID", 0, 1, 0x19), constant("Type", 1, 1, 0x06),
            new OdxParam("DTC", 2, 3, false, null), constant("Record", 5, 1, 0xFF)),
        new OdxStructure(constant("SID", 0, 1, 0x59), constant("Type", 1, 1, 0x06),
            new OdxParam("DTC", 2, 3, false, null), new OdxParam("Odometer", 5, 2, true, "km")), negative());
  }

  /** Seals the document as BoschServerFactory reads it, into /odx/ on the test classpath. */
  private static void seal(String file, OdxDocument document) throws Exception {
    // The folder is created under the test classes location, so the factory finds the documents at
    // /odx/ on the classpath.
    Path classes = Path.of(TestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Path folder = Files.createDirectories(classes.resolve("odx"));
    // The document is sealed with this cipher, and the serialized SealedObject is encrypted again
    // by the stream; closing the stream writes the final block.
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY_".getBytes(), "AES"));
    SealedObject sealed = new SealedObject(document, cipher);
    try (ObjectOutputStream out = new ObjectOutputStream(
        new CipherOutputStream(Files.newOutputStream(folder.resolve(file)), cipher))) {
      out.writeObject(sealed);
    }
  }
}
