/*
 * Stand-in for the ODX framework of another program, which can't be had here: a service with its
 * request, its positive and its negative response.
 */
package com.valsato.dart2.framework.odxparser;

import com.valsato.dart2.framework.plugins.exceptions.DatabaseException;

import java.io.Serializable;

public class OdxService implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String shortName;
  private final OdxRequest request;
  private final OdxStructure positiveResponse;
  private final OdxStructure negativeResponse;

  public OdxService(String shortName, OdxRequest request, OdxStructure positiveResponse,
      OdxStructure negativeResponse) {
    this.shortName = shortName;
    this.request = request;
    this.positiveResponse = positiveResponse;
    this.negativeResponse = negativeResponse;
  }

  public String getShortName() {
    return shortName;
  }

  public OdxRequest getOdxRequest() {
    return request;
  }

  public byte[] getRequestPdu() {
    return request.getPdu();
  }

  /** Decodes a PDU that starts with 0x7F into the negative response, any other into the positive. */
  public void setResponsePDU(byte[] pdu) throws DatabaseException {
    (pdu[0] == 0x7F ? negativeResponse : positiveResponse).decode(pdu, 0);
  }

  public OdxStructure getPositiveResponse() {
    return positiveResponse;
  }

  public OdxStructure getNegativeResponse() {
    return negativeResponse;
  }
}
