package com.ibm.tspaces.test;

import com.ibm.tspaces.TupleSpaceException;

/**
 * A MyTuple of tstMatches2 holding one String.
 */
public class MyTuple2 extends MyTuple {

  public MyTuple2() {
  }

  public MyTuple2(String s) throws TupleSpaceException {
    add(s);
  }
}
