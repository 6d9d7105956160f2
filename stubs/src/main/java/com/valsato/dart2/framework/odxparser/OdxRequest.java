/*
 * Stand-in for the ODX framework of another program, which can't be had here: the parameters of
 * a request, encoded at their byte positions.
 */
package com.valsato.dart2.framework.odxparser;

public class OdxRequest extends OdxStructure {

  private static final long serialVersionUID = 1L;

  public OdxRequest(OdxParam... parameters) {
    super(parameters);
  }

  public byte[] getPdu() {
    byte[] pdu = new byte[getByteLength()];
    encode(pdu, 0);
    return pdu;
  }

  /** The top-level parameter or null. */
  public OdxParam getParameterByShortname(String shortName) {
    return find(getParameter(), shortName, false);
  }

  /** The parameter, looked for inside structure parameters too, or null. */
  public OdxParam getParameterByShortnameFromStructure(String shortName) {
    return find(getParameter(), shortName, true);
  }

  private static OdxParam find(OdxParam[] parameters, String shortName, boolean inStructures) {
    for (OdxParam parameter : parameters) {
      if (parameter.getShortName().equals(shortName)) {
        return parameter;
      }
      if (inStructures && parameter.getOdxStructure() != null) {
        OdxParam found = find(parameter.getOdxStructure().getParameter(), shortName, true);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
