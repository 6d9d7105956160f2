/*
 * Stand-in for the ODX framework of another program, which can't be had here: a data model that
 * a host builds and seals, not a parser of ODX files. One document: its ECUs.
 */
package com.valsato.dart2.framework.odxparser;

import java.io.Serializable;
import java.util.List;

public class OdxDocument implements Serializable {

  private static final long serialVersionUID = 1L;

  private final List<OdxEcu> ecus;

  public OdxDocument(OdxEcu... ecus) {
    this.ecus = List.of(ecus);
  }

  public List<OdxEcu> getEcus() {
    return ecus;
  }
}
