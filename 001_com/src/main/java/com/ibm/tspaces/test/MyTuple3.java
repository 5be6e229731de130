package com.ibm.tspaces.test;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;

/**
 * A template of tstMatches2 with its own matching rule, which the server
 * runs: it matches every MyTuple and every Tuple.
 */
public class MyTuple3 extends MyTuple {

  public MyTuple3() {
  }

  public boolean matches(SuperTuple tuple) {
    return tuple instanceof MyTuple || tuple instanceof Tuple;
  }
}
