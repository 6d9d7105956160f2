/*
 * Stand-in for the ODX framework of another program, which can't be had here: the ECUs of all
 * documents, passing over null entries.
 */
package com.valsato.dart2.framework.odxparser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OdxParser implements Serializable {

  private static final long serialVersionUID = 1L;

  private final List<OdxEcu> ecus = new ArrayList<>();

  public OdxParser(OdxDocument[] docs) {
    for (OdxDocument doc : docs) {
      if (doc != null) {
        ecus.addAll(doc.getEcus());
      }
    }
  }

  public List<OdxEcu> getEcus() {
    return ecus;
  }

  /** The ECU or null. */
  public OdxEcu getEcuByShortName(String shortName) {
    return ecus.stream().filter(ecu -> ecu.getShortName().equals(shortName)).findFirst().orElse(null);
  }
}
