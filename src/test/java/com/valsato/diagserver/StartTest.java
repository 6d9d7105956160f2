/*
 * Checks start-up. The server lists the ECUs of all sealed documents and one controller per
 * component in number order, with CUI on USB and DU on CAN. A document that the settings name but
 * the classpath lacks is skipped, and without internal settings the factory gives null.
 */
package com.valsato.diagserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valsato.diagserver.bosch.api.BoschServerAPI;
import com.valsato.diagserver.bosch.impl.BoschServerFactory;
import com.valsato.diagserver.bosch.impl.ComCtrl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

  @Test
  void serverListsTheEcusOfAllDocumentsAndOneControllerPerComponentInNumberOrder() throws Exception {
    BoschServerAPI server = TestServer.start(null);

    // The ECUs are listed document by document: first.odx gives DU and BMS, and second.odx gives
    // BDU250, BBP300 and ABS.
    assertEquals(List.of("DU", "BMS", "BDU250", "BBP300", "ABS"), server.getEcus());
    // BCS, BUI350, BUI270, BCT and CUI have no document ECU but still get a controller.
    assertEquals(List.of("DU", "BMS", "BDU", "BBP", "ABS", "BCS", "BUI350", "BUI270", "BCT", "CUI"),
        server.getComCtrls().stream().map(ComCtrl::getEcuName).collect(Collectors.toList()));
    assertEquals(ComCtrl.PROTOCOL.USB, server.getComCtrlByName("CUI").getProtocol());
    assertEquals(ComCtrl.PROTOCOL.CAN, server.getComCtrlByName("DU").getProtocol());
  }

  @Test
  void aDocumentThatIsNotOnTheClasspathIsPassedOver(@TempDir Path folder) throws Exception {
    // Starting once seals the documents into /odx/ and sets the other properties; the internal
    // settings are then replaced by one that names a missing document first.
    TestServer.start(null);
    Path settings = Files.writeString(folder.resolve("internal.ini"),
        "odxFilePath=/odx/\nodxFiles=missing.odx,first.odx\nodxFileNames=Missing,First\n");
    System.setProperty("settings.internal", settings.toString());

    // Only first.odx is read, so only its DU and BMS are listed.
    assertEquals(List.of("DU", "BMS"), new BoschServerFactory().createInstance().getEcus());
  }

  @Test
  void withoutInternalSettingsThereIsNoServer() {
    System.clearProperty("settings.internal");

    assertNull(new BoschServerFactory().createInstance());
  }
}
