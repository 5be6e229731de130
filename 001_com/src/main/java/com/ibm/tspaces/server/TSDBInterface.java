package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;

import java.util.ArrayList;

/**
 * The database of a space, as the server's managers see it.
 *
 * @see TSDB
 */
public interface TSDBInterface {

  /** @return the kind of database: MMDB, SmallDB or JDBCDB */
  String getDBType();

  int getNumberOfTuples();

  /**
   * The CheckPoint command calls this only when the space is persistent.
   */
  void checkpoint() throws CheckpointException;

  /** Ends what the database keeps for a transaction that has ended. */
  void cleanupTransaction(String clientID);

  /**
   * Write and MultiWrite call this once per tuple; the returned ID goes back to the client.
   */
  TupleID writeTuple(String clientID, SuperTuple tuple) throws TSDBException;

  /**
   * Delete passes the IDs it has just locked by query; DeleteTupleById passes a single ID.
   */
  void deleteTuplesById(String clientID, TupleID[] tids) throws TSDBException;

  /** @return a tuple with one field for each tuple that matches the template */
  Tuple scanTuple(String clientID, SuperTuple template) throws TSDBException;

  /** @return the event registrations */
  ArrayList waiters();

  /** @return the blocked WaitToRead and WaitToTake requests */
  ArrayList internalWaiters();
}
