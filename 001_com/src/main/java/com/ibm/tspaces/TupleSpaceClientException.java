package com.ibm.tspaces;

/**
 * A Tuple Space error found on the client side.
 */
public class TupleSpaceClientException extends TupleSpaceException {

  static final long serialVersionUID = -2262718432137509818L;

  public TupleSpaceClientException(String key) {
    // Keys and arguments are handled as in TupleSpaceException; this class only marks where the
    // error was found.
    super(key);
  }

  public TupleSpaceClientException(String key, Object p1) {
    super(key, p1);
  }

  public TupleSpaceClientException(String key, Object p1, Object p2) {
    super(key, p1, p2);
  }
}
