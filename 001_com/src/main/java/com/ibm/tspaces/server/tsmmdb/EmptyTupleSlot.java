package com.ibm.tspaces.server.tsmmdb;

/**
 * A free slot of a TSMMDB partition, kept in a linked list of slots that
 * can be reused.
 */
class EmptyTupleSlot {

  /**
   * These give the partition and offset of the slot; _nextEmpty links the next free slot.
   */
  int _thisPart;
  int _thisOffset;
  EmptyTupleSlot _nextEmpty;
}
