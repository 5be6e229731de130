/*
 * Builds a handler-factory error from a message key and zero to three arguments, or an argument
 * array, each passed on unchanged to the TSException constructor of the same shape.
 */
package com.ibm.tspaces.server;

/**
 * An error of a handler factory.
 */
public class TSFactoryException extends TSException {

  public TSFactoryException(String key) {
    super(key);
  }

  public TSFactoryException(String key, Object arg1) {
    super(key, arg1);
  }

  public TSFactoryException(String key, Object arg1, Object arg2) {
    super(key, arg1, arg2);
  }

  public TSFactoryException(String key, Object arg1, Object arg2, Object arg3) {
    super(key, arg1, arg2, arg3);
  }

  public TSFactoryException(String key, Object[] args) {
    super(key, args);
  }
}
