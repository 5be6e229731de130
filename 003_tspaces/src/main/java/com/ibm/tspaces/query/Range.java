package com.ibm.tspaces.query;

import java.io.Serializable;

/**
 * This object represents a range.
 */
public class Range implements Serializable {

  /**
   * Fixed serial version; changing it breaks deserialization of ranges sent inside an IndexQuery.
   */
  static final long serialVersionUID = -4597408866320960458L;
  /** The lower bound. */
  Object _lowerBound;

  /** The upper bound. */
  Object _upperBound;

  /** Creates a bounded range.
   * @param lowerBound The beginning of the range.
   * @param upperBound  The end of the range.
   */
  public Range(Object lowerBound_, Object upperBound_) {
    _lowerBound = lowerBound_;
    // The bounds are not checked or ordered here; lower may be greater than upper or null.
    _upperBound = upperBound_;
  }

  /**
   * get the lower bound.
   * @return The lower bound.
   */
  public Object getLower() {
    return _lowerBound;
  }

  /**
   * get the upper bound.
   * @return The upper bound.
   */
  public Object getUpper() {
    return _upperBound;
  }

	/**
	 * Get a print string. 
	 */
	public String toString() {
  	return new StringBuffer("Range: ").append(_lowerBound).append(":").append(_upperBound).toString();
	}

}
