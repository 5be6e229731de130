package com.ibm.tspaces.test;

import com.ibm.tspaces.SubclassableTuple;

/**
 * The tuple class tstMatches2's MyTuple1 and MyTuple2 extend; an empty
 * MyTuple template matches both.
 */
public class MyTuple extends SubclassableTuple {

  public MyTuple() {
  }
}
