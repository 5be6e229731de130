/*
 * Builds a database error of a space from a message key and zero to three arguments, or an
 * argument array, each handed on unchanged to TSException.
 */
package com.ibm.tspaces.server;

/**
 * An error of a space's database.
 */
public class TSDBException extends TSException {

  public TSDBException(String key) {
    super(key);
  }

  public TSDBException(String key, Object arg1) {
    super(key, arg1);
  }

  public TSDBException(String key, Object arg1, Object arg2) {
    super(key, arg1, arg2);
  }

  public TSDBException(String key, Object arg1, Object arg2, Object arg3) {
    super(key, arg1, arg2, arg3);
  }

  public TSDBException(String key, Object[] args) {
    super(key, args);
  }
}
