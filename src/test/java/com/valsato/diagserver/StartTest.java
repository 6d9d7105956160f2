package com.valsato.diagserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valsato.diagserver.bosch.api.BoschServerAPI;
import com.valsato.diagserver.bosch.impl.BoschServerFactory;
import com.valsato.diagserver.bosch.impl.ComCtrl;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StartTest {

  @Test
  void serverListsTheEcusOfAllDocumentsAndOneControllerPerComponentInNumberOrder() throws Exception {
    BoschServerAPI server = TestServer.start(null);

    assertEquals(List.of("DU", "BMS", "BDU250", "BBP300", "ABS"), server.getEcus());
    assertEquals(List.of("DU", "BMS", "BDU", "BBP", "ABS", "BCS", "BUI350", "BUI270", "BCT", "CUI"),
        server.getComCtrls().stream().map(ComCtrl::getEcuName).collect(Collectors.toList()));
    assertEquals(ComCtrl.PROTOCOL.USB, server.getComCtrlByName("CUI").getProtocol());
    assertEquals(ComCtrl.PROTOCOL.CAN, server.getComCtrlByName("DU").getProtocol());
  }

  @Test
  void withoutInternalSettingsThereIsNoServer() {
    System.clearProperty("settings.internal");

    assertNull(new BoschServerFactory().createInstance());
  }
}
