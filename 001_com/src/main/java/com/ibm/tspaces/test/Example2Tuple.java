package com.ibm.tspaces.test;

import com.ibm.tspaces.SubclassableTuple;

/**
 * A tuple class of the test programs (tstXMLSubclass): a tuple of its own
 * class, filled with add(...), that holds an XMLField.  The server must
 * have it on its class path.
 */
public class Example2Tuple extends SubclassableTuple {

  static final long serialVersionUID = 2805387126350815446L;

  public Example2Tuple() {
    super();
  }
}
