package com.ibm.tspaces.server.tsmmdb;

import java.util.Vector;

/**
 * The recorded events of one lock, for debugging the lock manager.
 */
public class DebugLockEntry {

  private String _lockName;
  private Vector _events = new Vector();

  public DebugLockEntry(String lockName) {
    _lockName = lockName;
  }

  /**
   * Events are kept in the order added, and toString lists them all.
   */
  public void add(DebugLockEvent event) {
    _events.addElement(event);
  }

  public String toString() {
    return "DebugLockEntry(" + _lockName + ") " + _events;
  }
}
