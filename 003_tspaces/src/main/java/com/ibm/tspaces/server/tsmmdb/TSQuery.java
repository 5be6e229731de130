package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Tuple;


import java.io.Serializable;
import java.util.Vector;

/**
 * A query for a TSMMDB.
 */

public interface TSQuery extends Serializable
{
  /**
   * Returns the ResultTuples that satisfy the query; config() must have been called first.
   */
  public Vector apply() throws TSMMDBException, LMAbortedException;

  /**
   * Binds the query to a database, client and lock mode (1 read, 2 write)
   * before apply() or size() is used.
   */
  public void config(TSMMDB db_, String clientID_, int lockMode_) throws TSMMDBException;

  /*
   * Apply this query to a tuple. Return true if the tuple satisfies the query.
   * xmlTuple_ is the tuple of an XML document's tree when rt_ holds one.
   */
  public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuple_) throws TSMMDBException;

  /**
   * Estimated number of results, used for choosing among query plans.
   */
  public int size() throws TSMMDBException;
}
