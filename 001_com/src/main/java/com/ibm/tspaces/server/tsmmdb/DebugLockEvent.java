package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.server.TransactionRecord;

/**
 * One recorded event on a lock, for debugging the lock manager.
 */
public class DebugLockEvent {

  private String _text;

  public DebugLockEvent(TransactionRecord transRec, int lockMode, String operation,
                        long time, LockEntry lockEntry, String lockEntryInfo) {
    // The text is fixed here. lockMode must be a valid index into LockManager._Mode.
    _text = time + " " + operation + " trans=" + transRec.getTransID()
        + " mode=" + LockManager._Mode[lockMode] + " " + lockEntryInfo;
  }

  public String toString() {
    return _text;
  }
}
