package com.ibm.tspaces.server.tsmmdb;

/**
 * The index entry of one field of a stored tuple: the tuple's place and the
 * position of the indexed field, for tuples that hold several fields of the
 * index's name.
 */
public class IndexTupleID extends MMTupleID {

  /** position of the indexed field in the tuple */
  int _fieldIndex;

  public IndexTupleID(int partition, int offset, int fieldIndex) {
    // For example, a tuple with two such fields at positions 1 and 3 gets entries with _fieldIndex
    // 1 and 3.
    super(partition, offset);
    _fieldIndex = fieldIndex;
  }
}
