package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceRuntimeException;

/**
 * An unchecked error inside the server.
 */
public class TSServerRuntimeException extends TupleSpaceRuntimeException {

  public TSServerRuntimeException(String key) {
    super(key);
  }

  /**
   * @param arg a previous Throwable or a message argument
   */
  public TSServerRuntimeException(String key, Object arg) {
    super(key, arg);
  }

  public TSServerRuntimeException(String key, Object arg1, Object arg2, Object arg3) {
    // The three arguments go on as one array, in the given order.
    super(key, new Object[] { arg1, arg2, arg3 });
  }
}
