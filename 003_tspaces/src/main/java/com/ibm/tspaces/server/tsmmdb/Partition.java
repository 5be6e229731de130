package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

/** This class represents an partition within a TSMMDB. It is conceived as
  * an atomically addressable section of memory.
  */
public class Partition {
  /** Number of non-null elements in this record. **/
  int _tupleCount;

  /** Number of this record with TSMMDB. **/
  int _partNumber;

  /** Ordered, fixed length list of tuples. **/
  Object[] _tupleTable = new Object[_MAX_RECORDS];

  /** Total number of tuples which can be stored in each Partition. **/
  public final static int _MAX_RECORDS = 4096;

  /** Next index (in tupleTable) on which an object can be placed.*/
  int _nextFreeIndex = 0;

  /** Constructor for a Partition object with a given record partition_. **/
  public Partition(int partNumber_) {
    _tupleCount = 0;
    _partNumber = partNumber_;
    // populate with nulls, just to make sure
    for (int i = 0; i < _MAX_RECORDS; i++) { _tupleTable[i] = null; }
  }

  /** Delete the tuple at the given index. **/
  void deleteTuple(int offset_) {
    // The count is decremented even when the slot is already empty, so deleting twice makes the
    // count too low.
    --_tupleCount;
    if (_tupleTable[offset_] == null) {
		System.err.println("problem in partition.deleteTuple already null");
    }
    _tupleTable[offset_] = null;
  }

  /** Fetches the tuple associated with a TupleID object. **/
  SuperTuple fetchTuple(MMTupleID tid_) {
    if (tid_._partitionNumber != _partNumber) {
      System.out.println("Bad, part number != part # opf incomer PW Partition::fetchTuple");
    }

    if (!slotEmpty(tid_._offset)) {
      return (SuperTuple)_tupleTable[tid_._offset];
    }
    else {
      return null;
    }
  }

  /** Returns the number of non-empty slots in this record. **/
  public int getCount() {
    return _tupleCount;
  }

  /** Insert the tuple at a given index. **/
  public void insertTuple(SuperTuple tuple_, int offset_)
  throws TupleSpaceException {
    // Any slot that does not hold a SuperTuple counts as free; inserting into an occupied slot
    // throws and leaves the count unchanged.
    if(slotEmpty(offset_)) {
      _tupleTable[offset_] = tuple_;
      ++_tupleCount;
    }
    else {
      throw new TupleSpaceException("Slot "+offset_ +" is not empty");
    }
  }

  /** Returns index of the next unused index into tupleTable_. **/
  int nextAvailable() {
    // Hands out fresh slots first; once the end of the table is reached, freed slots are reused.
    if (_nextFreeIndex < _MAX_RECORDS) {
      return _nextFreeIndex++;
    }
    for (int i = 0; i < _MAX_RECORDS; i++) {
      if (slotEmpty(i)) { return i; }
    }
    return _nextFreeIndex++;
  }

  /** Determine whether this partition holds no tuples. **/
  boolean partEmpty() {
    return (_tupleCount == 0);
  }

  /** Determine whether the object at the given index is null. **/
  boolean slotEmpty(int offset_) {
    Object obj = _tupleTable[offset_];
    if(obj instanceof SuperTuple)
      return false;
    else
      return true;
  }

  /** Checks to see whether this record has additional space. **/
  boolean spaceAvail() {

    // Compares the number of live tuples, not _nextFreeIndex, against the capacity.
    if(_tupleCount < _MAX_RECORDS) {
      return true;
    }
    else {
      return false;
    }
  }
}
