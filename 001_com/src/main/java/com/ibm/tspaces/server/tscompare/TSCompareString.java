/*
 * Orders two String keys by String.compareTo and folds its result to 1, -1 or 0; a key that is not
 * a String raises TupleSpaceException.
 */
package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * Compares String keys in their natural order.
 */
public class TSCompareString implements TSCompare {

  public int compare(Object key1, Object key2) throws TupleSpaceException {
    if (!(key1 instanceof String) || !(key2 instanceof String)) {
      throw new TupleSpaceException("TSCompareString", key1, key2);
    }
    int c = ((String) key1).compareTo((String) key2);
    return (c > 0) ? 1 : (c < 0) ? -1 : 0;
  }
}
