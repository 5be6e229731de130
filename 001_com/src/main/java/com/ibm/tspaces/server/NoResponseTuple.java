package com.ibm.tspaces.server;

import com.ibm.tspaces.Tuple;

/**
 * Returned by a command whose answer comes later, such as a WaitToTake
 * that waits: the IO handler sends no reply now and leaves the
 * transaction open.
 */
public class NoResponseTuple extends Tuple {

  /**
   * Carries no fields; its type alone tells the IO handler not to reply.
   */
  static final long serialVersionUID = -3381735609140046520L;
}
