package com.ibm.tspaces.test;

import com.ibm.tspaces.TupleSpaceException;

/**
 * A MyTuple of tstMatches2 holding one String.
 */
public class MyTuple1 extends MyTuple {

  public MyTuple1() {
  }

  public MyTuple1(String s) throws TupleSpaceException {
    add(s);
  }
}
