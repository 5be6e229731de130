package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.TupleSpaceException;

/**
 * An error while storing or querying the tuple tree of an XML document.
 */
public class XTupleException extends TupleSpaceException {

  public XTupleException(String key) {
    super(key);
  }

  /**
   * @param arg a previous exception or a message argument
   */
  public XTupleException(String key, Object arg) {
    super(key, arg);
  }
}
