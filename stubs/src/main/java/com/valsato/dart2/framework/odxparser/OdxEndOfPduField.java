/*
 * Stand-in for the ODX framework of another program, which can't be had here: one structure
 * repeated from its byte position to the end of the PDU.
 */
package com.valsato.dart2.framework.odxparser;

import com.valsato.dart2.framework.plugins.exceptions.DatabaseException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

public class OdxEndOfPduField implements Serializable {

  private static final long serialVersionUID = 1L;

  private final OdxStructure structure;
  private final List<OdxStructure> decoded = new ArrayList<>();

  public OdxEndOfPduField(OdxStructure structure) {
    this.structure = structure;
  }

  /** How many structures were decoded. */
  public int getStructureNumber() {
    return decoded.size();
  }

  public OdxStructure getStructureByIndex(int index) throws DatabaseException {
    if (index < 0 || index >= decoded.size()) {
      throw new DatabaseException("No structure " + index + " of " + decoded.size() + " decoded");
    }
    return decoded.get(index);
  }

  void decode(byte[] pdu, int offset) throws DatabaseException {
    decoded.clear();
    for (int position = offset; position < pdu.length; position += structure.getByteLength()) {
      OdxStructure item = SerializationUtils.clone(structure);
      item.decode(pdu, position);
      decoded.add(item);
    }
  }
}
