package com.ibm.tspaces.query;

import com.ibm.tspaces.SuperTuple;

/**
  * All templates other then IndexQueries are passed to the
  * store as a MatchQuery.  This allows a different implementation 
  * for each store in the tuple space to take advantage of any special indexing 
  * an implementation may require.
  */
public class MatchQuery implements Query {

  /**
   * Fixed serial version; changing it breaks deserialization of MatchQuery objects sent to or from
   * the server.
   */
  static final long serialVersionUID = 973140214813117863L; 

  /** The tuple object the query is on. */
  SuperTuple _tuple;

  /**
   * Constructs a MatchQuery for the input tuple.
   * @param tuple_ The template tuple to search the tuple store for matching tuples.
   */
  public MatchQuery(SuperTuple tuple_) {
    // The template tuple is kept by reference, so later changes to it change this query.
    _tuple = tuple_;
  }

  /**
   * get the query tuple.
   * @return The query tuple.
   */
  public SuperTuple getTuple() {
    return _tuple;
  }

}
