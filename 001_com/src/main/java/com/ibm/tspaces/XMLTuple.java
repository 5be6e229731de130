package com.ibm.tspaces;

/**
 * A tuple of the tree the server builds from an XML document, one per
 * element or text node; programs may subclass it.
 */
public class XMLTuple extends SubclassableTuple {

  static final long serialVersionUID = 8370126218741502365L;

  /**
   * The no-argument constructor that subclasses chain to.
   */
  public XMLTuple() {
    super();
  }
}
