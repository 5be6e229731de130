package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.io.Serializable;

/**
 * An internal waiter: a WaitToRead or WaitToTake that found no tuple and
 * waits in its space's database until a matching tuple is written.  It
 * holds what is needed to answer the client later: the client's command
 * tuple (space, command, template), the transaction's client ID, the
 * command's sequence number and transaction flag, the time it started and
 * the connection that answers it.
 *
 * @see TSDB#asyncBlockingCmd
 */
public class IWTuple extends Tuple {

  static final long serialVersionUID = 2480157335726046693L;

  /**
   * Field positions. The constructor adds the fields in this order, so the two must stay in step.
   */
  private static final int CMD_TUPLE = 0;
  private static final int CLIENT_ID = 1;
  private static final int SEQ_NUM   = 2;
  private static final int FLAG      = 3;
  private static final int START     = 4;
  private static final int RESPONSE  = 5;

  public IWTuple(SuperTuple cmdTuple, String clientID, Integer seqNum, Integer flag,
                 TSResponse response) throws TupleSpaceException {
    add(cmdTuple);
    add(clientID);
    add(seqNum);
    add(flag);
    // The start time in milliseconds, taken when the waiter is made.
    add(new Long(System.currentTimeMillis()));
    // The response is stored as a field, so it must be Serializable; any other object fails this
    // cast.
    add((Serializable) response);
  }

  /** @return the client's command tuple: (space, command, template) */
  public SuperTuple getOriginalArgTuple() {
    return (SuperTuple) value(CMD_TUPLE);
  }

  public String getCommandString() {
    try {
      // Field 1 of the command tuple is the command name. A missing field gives null.
      return (String) getOriginalArgTuple().getField(1).getValue();
    } catch (TupleSpaceException e) {
      return null;
    }
  }

  public String getClientID() {
    return (String) value(CLIENT_ID);
  }

  public Integer getSequenceNum() {
    return (Integer) value(SEQ_NUM);
  }

  /** @return the transaction flag of the command: 1 for a command of its own */
  public Integer getCommandFlag() {
    return (Integer) value(FLAG);
  }

  public long getStartTime() {
    return ((Long) value(START)).longValue();
  }

  /** @return the connection that answers the wait */
  public Object getTSResponse() {
    return value(RESPONSE);
  }

  /**
   * A missing field gives null instead of an exception.
   */
  private Object value(int i) {
    try {
      return getField(i).getValue();
    } catch (TupleSpaceException e) {
      return null;
    }
  }
}
