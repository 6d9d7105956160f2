/*
 * Checks security access against sim/security.txt. DU takes a TEA key at each level, while BDU,
 * BBP and ABS go through the ODX seed and key services with a key that the dongle calculates from
 * token.keys. The flash variant chooses its slot from the ECU base, the level and the dongle type.
 */
package com.valsato.diagserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsato.diagserver.bosch.api.BoschServerAPI;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The simulation file takes only the exact keys; a wrong one gets no answer. */
class SecurityAccessTest {

  private static final List<String> POSITIVE = List.of("POSITIVE");
  private static final List<String> NEGATIVE = List.of("NEGATIVE");

  private BoschServerAPI server;

  @BeforeEach
  void start() throws Exception {
    server = TestServer.start("security.txt");
  }

  @Test
  void classicPlusSendsTheTeaKeyOfEachLevel() {
    assertEquals(POSITIVE, server.securityAccess("DU", 1));
    assertEquals(POSITIVE, server.securityAccess("DU", 2));
    assertEquals(POSITIVE, server.securityAccess("DU", 3));
    assertEquals(NEGATIVE, server.securityAccess("BMS", 1));
  }

  @Test
  void victorSendsTheDongleKeyThroughTheOdxServices() {
    assertEquals(List.of("POSITIVE", "SID", "103", "Type", "18"), server.securityAccess("BDU", 1));
    assertEquals(POSITIVE, server.securityAccess("BBP", 1), "all-zero seed");
    assertEquals(List.of("NEGATIVE", "SID", "127", "RequestSID", "0", "NRC", "0"), server.securityAccess("ABS", 1));

    // With token.keys cleared, the dongle has no keys and the key cannot be calculated.
    System.clearProperty("token.keys");
    assertEquals(List.of("NEGATIVE", "Error calculating key by dongle!"), server.securityAccess("BDU", 1));
  }

  @Test
  void victorFlashTakesTheSlotOfEcuBaseLevelAndDongle() {
    // BBP level 2: slot 6 with a Bosch dongle, slot 1 with an IBD or OEM dongle
    assertEquals(POSITIVE, server.securityAccessVictorFlash("BBP", 2, false));
    // With true the slot is 1, which the simulation file does not accept for BBP.
    assertEquals(NEGATIVE, server.securityAccessVictorFlash("BBP", 2, true));
    assertEquals(POSITIVE, server.securityAccessVictorFlash("DU", 2, true), "Classic Plus goes the TEA way");
  }
}
