/*
 * Stand-in for the ODX framework of another program, which can't be had here: an ECU and its
 * services.
 */
package com.valsato.dart2.framework.odxparser;

import java.io.Serializable;

public class OdxEcu implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String shortName;
  private final OdxService[] services;

  public OdxEcu(String shortName, OdxService... services) {
    this.shortName = shortName;
    this.services = services;
  }

  public String getShortName() {
    return shortName;
  }

  /** The service or null. */
  public OdxService getServiceByShortname(String shortName) {
    for (OdxService service : services) {
      if (service.getShortName().equals(shortName)) {
        return service;
      }
    }
    return null;
  }
}
