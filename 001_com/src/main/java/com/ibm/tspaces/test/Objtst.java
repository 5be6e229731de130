package com.ibm.tspaces.test;

import java.io.Serializable;

/**
 * A user object that tstFieldPS stores in a FieldPS: two are equal when
 * their data is.
 */
public class Objtst implements Serializable {

  private String _data = "Objtst data";

  public String getData() {
    return _data;
  }

  public boolean equals(Object o) {
    return o instanceof Objtst && _data.equals(((Objtst) o)._data);
  }

  public int hashCode() {
    return _data.hashCode();
  }

  public String toString() {
    return getClass().getName() + "(" + _data + ")";
  }
}
