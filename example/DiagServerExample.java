/*
 * Writes a sealed ODX document with two ECUs, an empty DU and a BDU2021 with a read service and
 * the two level 1 security access services. It then starts the server in simulation mode and
 * prints its answers to a session start, a read, a security access and a two-part flash download.
 * The settings properties and the sealed document must be in place before createInstance, which
 * reads them; without internal settings the factory gives null, as StartTest shows. Every call
 * answers from the entries of example/simulation.txt, so the printed lists depend on that file.
 */
import com.valsato.dart2.framework.odxparser.OdxDocument;
import com.valsato.dart2.framework.odxparser.OdxEcu;
import com.valsato.dart2.framework.odxparser.OdxParam;
import com.valsato.dart2.framework.odxparser.OdxRequest;
import com.valsato.dart2.framework.odxparser.OdxService;
import com.valsato.dart2.framework.odxparser.OdxStructure;
import com.valsato.diagserver.bosch.FlashDataSet;
import com.valsato.diagserver.bosch.api.BoschServerAPI;
import com.valsato.diagserver.bosch.impl.BoschServerFactory;

import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plays the host: settings, a sealed ODX document, the server in simulation mode, and its answers.
 * Run from the project root, where the paths below start.
 */
public class DiagServerExample {

  public static void main(String[] args) throws Exception {
    System.setProperty("settings.internal", "example/internal.ini");
    System.setProperty("settings.global", "example/global.ini");
    System.setProperty("token.keys", "example/token-keys.properties");
    // BDU2021 gets a read of identifier 0x4000, answered as 62 40 00 with Voltage in bytes 3 and 4
    // and Charge in byte 5. It also gets the seed and key services of level 1, with subfunctions
    // 0x11 and 0x12.
    seal(new OdxDocument(new OdxEcu("DU"), new OdxEcu("BDU2021",
        service("ReadData_BatteryState", 0x22, 2, 0x4000,
            new OdxParam("Voltage", 3, 2, true, "mV"), new OdxParam("Charge", 5, 1, true, "%")),
        service("RequestSeed_Level_1_Request", 0x27, 1, 0x11, new OdxParam("Seed", 2, 16, false, null)),
        service("SendKey_Level_1_Send", 0x27, 1, 0x12))), "example.odx");

    // The factory loads the documents the internal settings name and passes over any it cannot
    // find on the classpath (StartTest), so a mismatch between the settings and example.odx shows
    // up as missing ECUs rather than an error.
    BoschServerAPI server = new BoschServerFactory().createInstance();
    // From here on, requests are answered from the file's entries; an unmatched request gets 7F
    // followed by its service id, as SimulationRulesTest expects.
    server.setSimulationMode(true, "example/simulation.txt");
    System.out.println("getEcus: " + server.getEcus());
    // Each job returns a list of strings that starts with POSITIVE or NEGATIVE and is followed by
    // details; an unknown ECU gives an empty list, as UdsJobsTest expects.
    System.out.println("startExtendedSession(BDU): " + server.startExtendedSession("BDU"));
    // The last argument true adds units to the values, so a voltage reads like "10 mV" rather than
    // "10", as OdxJobsTest expects.
    System.out.println("transmitService(BDU, ReadData_BatteryState): "
        + server.transmitService("BDU", "ReadData_BatteryState", true));
    // For BDU, level 1 goes through the seed and key services by those names; the key needs the
    // token.keys property, and without it the answer is NEGATIVE with a dongle error
    // (SecurityAccessTest).
    System.out.println("securityAccess(BDU, 1): " + server.securityAccess("BDU", 1));

    // Each data set is a list of blocks, each given as four address bytes and its data, plus a
    // four-byte checksum.
    FlashDataSet flashDriver = new FlashDataSet();
    flashDriver.addBlock(new byte[] {0x20, 0x00, 0x00, 0x00}, new byte[600]);
    flashDriver.setChecksum(new byte[] {0x12, 0x34, 0x56, 0x78});
    FlashDataSet application = new FlashDataSet();
    application.addBlock(new byte[] {0x00, 0x04, 0x00, 0x00}, new byte[1000]);
    application.setChecksum(new byte[] {(byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0});
    // The flash driver goes first and the application second; the answer is POSITIVE with the
    // ECU's last answer in hex, or NEGATIVE with a reason, as FlashJobsTest expects.
    System.out.println("flashStartDownload(BDU): " + server.flashStartDownload("BDU", flashDriver, application));
    // Reads 100 after a full download, 0 after a reset and -1 for an unknown ECU.
    System.out.println("getFlashProgress(BDU): " + server.getFlashProgress("BDU"));
    // the server leaves non-daemon threads running
    System.exit(0);
  }

  /** A service: SID and identifier, answered by SID + 0x40, the identifier and the parameters given. */
  private static OdxService service(String name, int sid, int idLength, long id, OdxParam... parameters) {
    // The positive answer always starts with SID plus 0x40 in byte 0 and the identifier from byte
    // 1, so the given parameters must start at 1 + idLength. For ReadData_BatteryState that gives
    // 62 40 00, with Voltage at byte 3.
    OdxParam[] answer = new OdxParam[parameters.length + 2];
    answer[0] = new OdxParam("SID", 0, 1, sid + 0x40);
    answer[1] = new OdxParam("Identifier", 1, idLength, id);
    System.arraycopy(parameters, 0, answer, 2, parameters.length);
    // The negative answer declares only SID 0x7F at byte 0 and NRC at byte 2, and gives byte 1 no
    // parameter.
    return new OdxService(name,
        new OdxRequest(new OdxParam("SID", 0, 1, sid), new OdxParam("Identifier", 1, idLength, id)),
        new OdxStructure(answer),
        new OdxStructure(new OdxParam("SID", 0, 1, 0x7F), new OdxParam("NRC", 2, 1, true, null)));
  }

  /** Seals the document the way the server's factory reads it, into /example-odx/ on the classpath. */
  private static void seal(OdxDocument document, String file) throws Exception {
    // Run from a build, the code source is the output classes folder, so the file lands on the
    // classpath under /example-odx/.
    Path classes = Path.of(DiagServerExample.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Path folder = Files.createDirectories(classes.resolve("example-odx"));
    // The same cipher first seals the document and then encrypts the serialized SealedObject as it
    // is written, so a reader must decrypt the stream before unsealing. SealedObject finishes its
    // own encryption, which leaves the cipher ready for the stream.
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY_".getBytes(), "AES"));
    SealedObject sealed = new SealedObject(document, cipher);
    // Closing the stream chain lets CipherOutputStream write the final padded block; without the
    // close the file would end short.
    try (ObjectOutputStream out = new ObjectOutputStream(
        new CipherOutputStream(Files.newOutputStream(folder.resolve(file)), cipher))) {
      out.writeObject(sealed);
    }
  }
}
