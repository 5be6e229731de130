package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * Compares the keys of an index whose class is not Comparable.  An index
 * of class java.lang.X uses the class TSCompareX.
 */
public interface TSCompare {

  /**
   * @return 1, -1 or 0 as the first key is greater than, less than or equal
   *   to the second
   * @throws TupleSpaceException if the keys cannot be compared
   */
  int compare(Object key1, Object key2) throws TupleSpaceException;
}
