/*
 * Flashes two small data sets on every ECU family and checks the answers and the progress. It also
 * checks that a check-memory result of 1 is reported as a checksum error, that progress can be set
 * and reset, and that display-message writes are split into requests of at most 32 entries. Each
 * test gets a fresh server answering from sim/flash.txt.
 */
package com.valsato.diagserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsato.diagserver.bosch.FlashDataSet;
import com.valsato.diagserver.bosch.api.BoschServerAPI;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FlashJobsTest {

  private BoschServerAPI server;

  @BeforeEach
  void start() throws Exception {
    server = TestServer.start("flash.txt");
  }

  /** Two blocks of 300 bytes, each sent in two transfers. */
  private static FlashDataSet dataSet(int address) {
    FlashDataSet dataSet = new FlashDataSet();
    // The second address byte carries the given value and the third tells the two blocks apart, so
    // dataSet(1) and dataSet(4) never share an address.
    dataSet.addBlock(new byte[] {0, (byte) address, 0, 0}, new byte[300]);
    dataSet.addBlock(new byte[] {0, (byte) address, 1, 0}, new byte[300]);
    dataSet.setChecksum(new byte[] {1, 2, 3, 4});
    return dataSet;
  }

  @Test
  void everyFamilyFlashesToFullProgress() {
    // The last answer differs by family: 7101FF01 for DU, BDU and ABS, and 7101020200 for BUI350.
    Map<String, String> lastAnswers = Map.of("DU", "7101FF01", "BDU", "7101FF01", "ABS", "7101FF01",
        "BUI350", "7101020200");
    lastAnswers.forEach((ecu, lastAnswer) -> {
      assertEquals(List.of("POSITIVE", lastAnswer), server.flashStartDownload(ecu, dataSet(1), dataSet(4)), ecu);
      assertEquals(100, server.getFlashProgress(ecu), ecu);
    });
  }

  @Test
  void checkMemoryResultOneIsAChecksumError() {
    assertEquals(List.of("NEGATIVE", "CHECKSUM ERROR", "7F01020201"),
        server.flashStartDownload("BBP", dataSet(1), dataSet(4)));
  }

  @Test
  void progressIsSetAndReset() {
    server.setFlashProgress("DU", 42);
    assertEquals(42, server.getFlashProgress("DU"));
    server.resetGeneralFlashProgress();
    assertEquals(0, server.getFlashProgress("DU"));
    // An ECU with no controller reads -1, unlike a reset one, which reads 0.
    assertEquals(-1, server.getFlashProgress("XYZ"));
  }

  /** A FAZ: 32 header bytes, records of 4 address and 4 data bytes, 8 trailing bytes. */
  private static byte[] faz(int records) {
    // For 34 records that is 32 + 272 + 8 = 312 bytes; byte 3 of each record's address holds its
    // index, so the records come in address order with all-zero data.
    byte[] faz = new byte[32 + 8 * records + 8];
    for (int n = 0; n < records; n++) {
      faz[32 + 8 * n + 3] = (byte) n;
    }
    return faz;
  }

  /**
   * flashWriteData answers POSITIVE when every request is accepted, and NEGATIVE with the refusal
   * in hex when one is not, here 7F2E31 for the 37-byte request.
   */
  @Test
  void displayMessagesGoOutInRequestsOfAtMost32Entries() {
    // 34 records: the CRC and 34 data words, 32 entries (A0 bytes) and then 3 (0F bytes) from index 20
    assertEquals(List.of("POSITIVE"), server.flashWriteData("DU", faz(34), null));
    // 10 records: 11 entries (37 bytes), refused
    assertEquals(List.of("NEGATIVE", "7F2E31"), server.flashWriteData("DU", faz(10), null));
  }
}
