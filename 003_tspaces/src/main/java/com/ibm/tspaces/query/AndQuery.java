package com.ibm.tspaces.query;

/**
 * This object represents an and operation on two sets of tuples.
 * For example if "index" has values between 0 and 10 
 * and another index "key" has value 5 then
 * <pre>
 * int[] range = {0, 10};
 * AndQuery query = new AndQuery(new IndexQuery("index", range), new IndexQuery("key", new Integer(5));
 * TupleID[] result = ts.queryIds(query);
 * </pre>
 * will return all the tuple ids with both of these values in both
 * of the indexes.
 */
public class AndQuery implements Query  {

  /**
   * Fixed serial version so serialized queries stay compatible across builds; changing it breaks
   * deserialization of queries sent between client and server.
   */
  static final long serialVersionUID = -1394359208071165603L;
  /** The left hand side of the and operations. */
  Query _lhs;

  /** The right hand side of the and operations. */
  Query _rhs;

  /**
   * Create an and of two query operations.
   * @param lhs left hand side of the and operation
   * @param rhs right hand side of the and operation
   */
  public AndQuery(Query lhs_, Query rhs_) {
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
  	// Prints both sides recursively, so nested And/Or queries print as one chained string
  	// separated by colons.
  	return new StringBuffer("AndQuery: ").append(_lhs).append(":").append(_rhs).toString();
	}
}
