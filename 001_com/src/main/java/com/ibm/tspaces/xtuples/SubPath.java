package com.ibm.tspaces.xtuples;

import java.io.Serializable;
import java.util.Vector;

/**
 * One step of an XML query path: an element name (or the wildcard "*"),
 * with an optional text value and attribute values the element must have;
 * or the descendant step "//", which lets any number of levels lie between
 * its neighbours.
 */
public class SubPath implements Serializable {

  private String _tagName;
  private String _tagValue;
  private Vector _attributes;
  private boolean _wild;
  private boolean _descendant;

  /**
   * @param tagName the element name, null for a wildcard or descendant step
   * @param tagValue the text the element must hold, or null
   * @param attributes the TAttrs the element must have
   * @param wild a "*" step
   * @param descendant a "//" step
   */
  public SubPath(String tagName, String tagValue, Vector attributes,
                 boolean wild, boolean descendant) {
    _tagName = tagName;
    _tagValue = tagValue;
    _attributes = attributes;
    _wild = wild;
    _descendant = descendant;
  }

  public boolean isWild() {
    return _wild;
  }

  public boolean isDescendant() {
    return _descendant;
  }

  public String getTagName() {
    return _tagName;
  }

  public String getTagValue() {
    return _tagValue;
  }

  /** @return the TAttrs the element must have */
  public Vector getAttributes() {
    return _attributes;
  }

  public String toString() {
    if (_descendant) {
      return "//";
    }
    StringBuffer sb = new StringBuffer(_wild ? "*" : _tagName);
    for (int i = 0; i < _attributes.size(); i++) {
      sb.append("[@").append(_attributes.elementAt(i)).append(']');
    }
    if (_tagValue != null) {
      sb.append("=\"").append(_tagValue).append('"');
    }
    return sb.toString();
  }
}
