package com.ibm.tspaces.query;

/**
 * This object represents an or operation on two sets of tuples.
 * For example if "index" has values between 0 and 10 
 * or another index "key" has value 5 then
 * <pre>
 * int[] range = {0, 10};
 * OrQuery query = new OrQuery(new IndexQuery("index", range), new IndexQuery("key", new Integer(5));
 * TupleID[] result = ts.queryIds(query);
 * </pre>
 * will return all the ids for tuples that either have the first element between 0 and 10 
 * or have the value 5 in the index "key".
 */
public class OrQuery implements Query  {
  /**
   * Fixed serial version; changing it breaks deserialization of OrQuery objects sent to or from
   * the server.
   */
  static final long serialVersionUID = -6129849921413229974L;

  /** The left hand side of the or operations. */
  Query _lhs;
  
  /** The right hand side of the or operations. */
  Query _rhs;

  /**
   * Create an or of two query operations.
   * @param lhs The left-hand side of the or operation.
   * @param rhs The right-hand side of the or operation.
   */
  public OrQuery(Query lhs_, Query rhs_) {
    // Operands are stored as given with no null check; a null side shows up as "null" in toString.
    _lhs = lhs_;
    _rhs = rhs_;
  }

  /**
   * get the left hand side query.
   * @return The left hand side query.
   */
  public Query getLhs() {
    return _lhs;
  }

  /**
   * get the right hand side query.
   * @return The right hand side query.
   */
  public Query getRhs() {
    return _rhs;
  }

	/**
	 * Get a print string. 
	 */
	public String toString() {
  	// Prints both sides recursively, so nested queries print as one chained string separated by
  	// colons.
  	return new StringBuffer("OrQuery: ").append(_lhs).append(":").append(_rhs).toString();
	}

}
