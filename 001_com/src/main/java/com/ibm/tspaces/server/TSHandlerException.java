package com.ibm.tspaces.server;

/**
 * An error of a command handler.
 */
public class TSHandlerException extends TSException {

  public TSHandlerException(String key) {
    super(key);
  }

  public TSHandlerException(String key, Object arg1) {
    super(key, arg1);
  }

  /**
   * Used by TSHBasic for an unknown command: key, command and space name.
   */
  public TSHandlerException(String key, Object arg1, Object arg2) {
    super(key, arg1, arg2);
  }

  /**
   * Used by TSHBasic for a failed command: key, cause's message, command and space name.
   */
  public TSHandlerException(String key, Object arg1, Object arg2, Object arg3) {
    super(key, arg1, arg2, arg3);
  }

  public TSHandlerException(String key, Object[] args) {
    super(key, args);
  }
}
