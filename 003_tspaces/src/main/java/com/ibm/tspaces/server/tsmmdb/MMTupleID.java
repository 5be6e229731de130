package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleID;

import java.io.Serializable;

/** This class represents a reference for MMTuple objects. In database
  * terminology it represents records (in this case MMTuple objects).
  */
public class MMTupleID extends TupleID implements Serializable, Cloneable {
  /** Partition number in a TSMMDB. **/
  protected int _partitionNumber;

  /** Offset within a TSMMDB where the tuple is stored. **/
  protected int _offset;

  /**
   * Leaves partition and offset at 0, which is the same ID as MMTupleID(0, 0).
   */
  public MMTupleID() {
  }

  /** Constructor with partition, offset or recordNumber. **/
  public MMTupleID(int partition, int offset) {
    _partitionNumber = partition;
    _offset = offset;
  }

  /** Determine whether other is the same MMTupleID as this. **/
  public boolean equals(Object t_) {
    if (!(t_ instanceof MMTupleID)) return false;
    MMTupleID otherTID = (MMTupleID)t_;
    return ((_partitionNumber == otherTID._partitionNumber) &&
    (_offset == otherTID._offset));
  }

  /** Returns a String representing the id. **/
  public String getID() {
    // Builds "partition:offset", e.g. partition 2, offset 17 gives "2:17".
    return String.valueOf(_partitionNumber) + ":" + _offset;
  }

  /** Returns a copy of this MMTupleID. **/
  public Object clone() {
    return new MMTupleID(_partitionNumber, _offset);
  }

  /** Returns a stringified listing of this object. **/
  public String toString(){
    return "MMTupleID: " + _partitionNumber + ":" + _offset;
  }
}
