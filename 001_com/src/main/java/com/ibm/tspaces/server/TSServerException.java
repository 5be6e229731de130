package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

/**
 * A checked error inside the server.
 */
public class TSServerException extends TupleSpaceException {

  /**
   * Checked, unlike TSServerRuntimeException; callers must catch or declare it.
   */
  public TSServerException(String key) {
    super(key);
  }

  /**
   * @param arg a previous Throwable or a message argument
   */
  public TSServerException(String key, Object arg) {
    super(key, arg);
  }
}
