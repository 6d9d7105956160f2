/*
 * Stand-in for the ODX framework of another program, which can't be had here: parameters at byte
 * positions relative to the start of the structure.
 */
package com.valsato.dart2.framework.odxparser;

import com.valsato.dart2.framework.plugins.exceptions.DatabaseException;

import java.io.Serializable;

public class OdxStructure implements Serializable {

  private static final long serialVersionUID = 1L;

  private final OdxParam[] parameters;

  public OdxStructure(OdxParam... parameters) {
    this.parameters = parameters;
  }

  public OdxParam[] getParameter() {
    return parameters;
  }

  int getByteLength() {
    int length = 0;
    for (OdxParam parameter : parameters) {
      length = Math.max(length, parameter.getBytePosition() + parameter.getByteLength());
    }
    return length;
  }

  void decode(byte[] pdu, int offset) throws DatabaseException {
    for (OdxParam parameter : parameters) {
      parameter.decode(pdu, offset);
    }
  }

  void encode(byte[] pdu, int offset) {
    for (OdxParam parameter : parameters) {
      parameter.encode(pdu, offset);
    }
  }
}
