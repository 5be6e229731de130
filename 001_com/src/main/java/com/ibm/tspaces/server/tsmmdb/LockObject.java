package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleID;

/**
 * A lock a transaction holds: on a tuple of a space, or on the whole space
 * when the tuple ID is null.
 */
public class LockObject {

  public String _lockName;
  public String _spaceName;
  public TSMMDB _mmdb;
  public int _lockMode;
  public TupleID _tupleID;

  public LockObject(String lockName, String space, TSMMDB mmdb, int lockMode, TupleID tupleID) {
    _lockName = lockName;
    _spaceName = space;
    _mmdb = mmdb;
    _lockMode = lockMode;
    _tupleID = tupleID;
  }

  public String toString() {
    // _lockMode must be a valid index into LockManager._Mode, or this throws.
    return "LockObject(" + _lockName + ", " + LockManager._Mode[_lockMode] + ")";
  }
}
