package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

/**
 * A registration key could not be made, read or checked.
 */
public class RegistrationException extends TupleSpaceException {

  /**
   * The key names a message; arg fills it, as for the other server exceptions.
   */
  public RegistrationException(String key) {
    super(key);
  }

  public RegistrationException(String key, Object arg) {
    super(key, arg);
  }
}
