package com.ibm.tspaces.server;

/**
 * The kinds of log entries.  Callers pass a long mask to TSLogger: its low
 * nibble is the severity (INFO, WARNING, ERROR, FATAL), and one of the
 * TRACE_LEVEL bits marks an entry that is written only when tracing (or, for
 * messages, message logging) is on at that level or above.  An entry with no
 * level bit is always written.  The other bits name the part of the server
 * the entry comes from.
 */
public interface TSLogTypes {

  long INFO    = 0x1L;
  long WARNING = 0x2L;
  long ERROR   = 0x4L;
  long FATAL   = 0x8L;

  /**
   * Levels are checked from 3 down, so a mask with several level bits needs the highest of them.
   */
  long TRACE_LEVEL1 = 0x40000L;
  long TRACE_LEVEL2 = 0x80000L;
  long TRACE_LEVEL3 = 0x100000L;
}
