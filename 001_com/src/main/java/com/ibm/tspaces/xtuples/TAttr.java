package com.ibm.tspaces.xtuples;

import java.io.Serializable;

/**
 * An attribute of an XML element: its name and value.
 */
public class TAttr implements Serializable {

  private String _name;
  private String _value;

  public TAttr(String name, String value) {
    _name = name;
    _value = value;
  }

  public String getName() {
    return _name;
  }

  public String getValue() {
    return _value;
  }

  /** @return true if the attribute has the given name */
  public boolean match(String name) {
    return _name.equals(name);
  }

  public String toString() {
    return _name + "=\"" + _value + "\"";
  }
}
