/*
 * Stand-in for the ODX framework of another program, which can't be had here: a parameter at a
 * byte position within its structure. It is one of: a coded constant (a fixed value such as the
 * SID), a value (an unsigned number, printed in decimal, or a byte string, printed in hex), a
 * structure, or an end-of-PDU field.
 */
package com.valsato.dart2.framework.odxparser;

import com.valsato.dart2.framework.plugins.exceptions.DatabaseException;
import com.valsato.dart2.framework.util.ByteArrayConverterUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

public class OdxParam implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String shortName;
  private final int bytePosition;
  private final int byteLength;
  private final Long codedValue;
  private final boolean number;
  private final String unit;
  private final OdxStructure structure;
  private final OdxEndOfPduField endOfPduField;
  /** The value's bytes; for a structure or an end-of-PDU field the bytes it was decoded from. */
  private byte[] value;

  private OdxParam(String shortName, int bytePosition, int byteLength, Long codedValue,
      boolean number, String unit, OdxStructure structure, OdxEndOfPduField endOfPduField) {
    this.shortName = shortName;
    this.bytePosition = bytePosition;
    this.byteLength = byteLength;
    this.codedValue = codedValue;
    this.number = number;
    this.unit = unit;
    this.structure = structure;
    this.endOfPduField = endOfPduField;
    this.value = new byte[byteLength];
  }

  /** A coded constant. */
  public OdxParam(String shortName, int bytePosition, int byteLength, long codedValue) {
    this(shortName, bytePosition, byteLength, codedValue, true, null, null, null);
  }

  /** A value: an unsigned number when number is true, else a byte string; unit may be null. */
  public OdxParam(String shortName, int bytePosition, int byteLength, boolean number, String unit) {
    this(shortName, bytePosition, byteLength, null, number, unit, null, null);
  }

  public OdxParam(String shortName, int bytePosition, OdxStructure structure) {
    this(shortName, bytePosition, 0, null, false, null, structure, null);
  }

  public OdxParam(String shortName, int bytePosition, OdxEndOfPduField endOfPduField) {
    this(shortName, bytePosition, 0, null, false, null, null, endOfPduField);
  }

  public String getShortName() {
    return shortName;
  }

  int getBytePosition() {
    return bytePosition;
  }

  int getByteLength() {
    return structure != null ? structure.getByteLength() : byteLength;
  }

  public boolean hasValue() {
    return codedValue == null && structure == null && endOfPduField == null;
  }

  public OdxStructure getOdxStructure() {
    return structure;
  }

  public OdxEndOfPduField getOdxEndOfPduField() {
    return endOfPduField;
  }

  public String getPrintableValue() {
    if (codedValue != null) {
      return codedValue.toString();
    }
    return number ? new BigInteger(1, value).toString() : ByteArrayConverterUtil.byteArrayToHexString(value);
  }

  public String getPrintableValueWithUnit() {
    return unit == null ? getPrintableValue() : getPrintableValue() + " " + unit;
  }

  /** Decimal text for a number, hex for a byte string. */
  public void setValue(String text) throws DatabaseException {
    BigInteger parsed;
    try {
      parsed = new BigInteger(text, number ? 10 : 16);
    } catch (NumberFormatException ex) {
      throw new DatabaseException("'" + text + "' is no value of parameter " + shortName);
    }
    if (!hasValue() || parsed.signum() < 0 || parsed.bitLength() > 8 * byteLength) {
      throw new DatabaseException("'" + text + "' doesn't fit parameter " + shortName);
    }
    value = toBytes(parsed, byteLength);
  }

  void encode(byte[] pdu, int offset) {
    int start = offset + bytePosition;
    if (structure != null) {
      structure.encode(pdu, start);
    } else if (endOfPduField == null) {
      byte[] bytes = codedValue != null ? toBytes(BigInteger.valueOf(codedValue), byteLength) : value;
      System.arraycopy(bytes, 0, pdu, start, byteLength);
    }
  }

  void decode(byte[] pdu, int offset) throws DatabaseException {
    int start = offset + bytePosition;
    int end = endOfPduField != null ? pdu.length : start + getByteLength();
    if (end > pdu.length || start > end) {
      throw new DatabaseException("PDU of " + pdu.length + " bytes is too short for parameter " + shortName);
    }
    if (structure != null) {
      structure.decode(pdu, start);
    } else if (endOfPduField != null) {
      endOfPduField.decode(pdu, start);
    }
    value = Arrays.copyOfRange(pdu, start, end);
  }

  private static byte[] toBytes(BigInteger number, int length) {
    byte[] bytes = number.toByteArray();
    byte[] result = new byte[length];
    int count = Math.min(length, bytes.length);
    System.arraycopy(bytes, bytes.length - count, result, length - count, count);
    return result;
  }
}
