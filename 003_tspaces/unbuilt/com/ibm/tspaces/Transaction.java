package com.ibm.tspaces;

import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * A state machine: created, then begin (spaces attached), then running (after the first command),
 * then aborted or committed. Abort and commit do nothing unless the state is running.
 */
public class Transaction 
{
  /** Vector contains the tuplespaces associated with this transaction.
   */
  private Vector _enclosedSpaces = null;

  /** Transaction State
   */
  private int _transactionState;

  /** Transaction Identifier (created only once and allocated lazily)
   */
  private String _myUniqueID = null;

  /** Transaction Sequence Number
   */
  private int _seqNumber = 0;
 
  /**
   * This counter is unsynchronized, so transactions built at the same time on different threads
   * can get equal sequence numbers.
   */
  private static int _nextTransactionNumber = 0;

  /** Transaction States supported
   */
  static Random _Random = new  Random(); 
  /**
   * Order matters: the states are compared by value in getTransState callers and in addTupleSpace.
   */
  static int _CREATED_STATE    = 1; // No tuplespace specified as part of WS
  static int _BEGIN_STATE      = 2; // Tuple Space specified as part of WS
  static int _RUNNING_STATE    = 3; // Transaction created on server
  static int _ABORTED_STATE    = 4; // Transaction has been aborted
  static int _COMMITTED_STATE  = 5; // Transaction has been committed


  /**
   * Creates a Transaction.  
   * <code>beginTrans</code> must be called to start the transaction.
   **/
  public Transaction() 
  {
    _enclosedSpaces = new Vector();
    _transactionState = _CREATED_STATE;
    _seqNumber = _nextTransactionNumber++;
  }


  /**
   * Aborts a transaction. See <i>TSpaces Guide.</i><br><br>
   **/
  synchronized public void abortTrans() throws TupleSpaceException
  {
    if (_transactionState != _RUNNING_STATE)
    {
      return;
    }
    // This needs to be sent via the first TupleSpace
    TupleSpace firstSpace = (TupleSpace) _enclosedSpaces.firstElement();
    firstSpace.abortTrans();
    Enumeration enumSpaces = _enclosedSpaces.elements();

    while (enumSpaces.hasMoreElements()) 
    {
      TupleSpace nextSpace = (TupleSpace) enumSpaces.nextElement();
      // Now tell the TupleSpace to forget about me
      nextSpace.setTransaction(null);
    }
    _transactionState = _ABORTED_STATE;
  }

  synchronized public void addTupleSpace( TupleSpace space_) 
    throws TupleSpaceCommunicationException,
    TupleSpaceClientException, TupleSpaceServerException
  {
    _enclosedSpaces.addElement(space_); 
    // If the transaction has already begun, we need to tell the tuplespace
    // what transaction to use
    if ((_transactionState != _CREATED_STATE) &&
	(_transactionState != _ABORTED_STATE) &&
	(_transactionState != _COMMITTED_STATE))
      {
	// Now tell the TupleSpace to use me
	space_.setTransaction(this);
      }
  }

/**
   * Begins a transaction. See <i>TSpaces Guide.</i><br><br>
   **/
  synchronized public void beginTrans()
  {
    Enumeration enumSpaces = _enclosedSpaces.elements();
    while (enumSpaces.hasMoreElements()) 
    {
      TupleSpace nextSpace = (TupleSpace) enumSpaces.nextElement();
      // Now tell the TupleSpace to use me
      nextSpace.setTransaction(this);
    }
    _transactionState = _BEGIN_STATE;
  }

  /**
   * Commits a transaction. See <i>TSpaces Guide.</i><br><br>
   **/
  synchronized public void commitTrans() throws TupleSpaceException
  {
    if (_transactionState != _RUNNING_STATE)
    {
      return;
    }
    // This needs to be sent via the first TupleSpace
    TupleSpace firstSpace = (TupleSpace) _enclosedSpaces.firstElement();
    firstSpace.commitTrans();
    Enumeration enumSpaces = _enclosedSpaces.elements();

    while (enumSpaces.hasMoreElements()) 
    {
      TupleSpace nextSpace = (TupleSpace) enumSpaces.nextElement();
      // Now tell the TupleSpace to forget about me
      nextSpace.setTransaction(null);
    }
    _transactionState = _COMMITTED_STATE;
  }

  /**
   * Generates a Unique Identifier
   * Synchronizing allows multiple threads to get unique IDs
   */
  synchronized static public String generateUniqueID() 
  {
    // Try and assure uniqueness
    Date now = new Date();
    // The random part is in the range 0 to 100000; uniqueness rests on the millisecond time plus
    // this value, so two IDs in the same millisecond can still match.
    int random = Math.round(_Random.nextFloat() * 100000);
    return "TID" + now.getTime() + "." +  random;
  }

  /**
   * Returns the Transaction state
   * <br>Needs to be <i>synchronized</i> for proper <i>thread safety</i>
   *
   * @return indicator of Transaction state
   */
  synchronized public int getTransState()
  {
    return _transactionState;
  }

  /**
   * Gets a <i><b>Unique Identifier</i></b>  for this transaction.
   * <br>Needs to be <i>synchronized</i> for proper <i>thread safety</i>
   *
   * @return transaction Identifier.
   */
  synchronized public String getUniqueID()
  {
    if (null == _myUniqueID)
    {
      _myUniqueID = generateUniqueID();
    }
    return _myUniqueID;
  }

  /**
   * Returns the sequence number of this Transaction.
   * Order the transactions in a system.
   * They are created seq. within an endpoint
   *
   * @return int unparsed value of the sequence number
   */
  public int seqNumber()
  {
    return _seqNumber;
  }

  /**
   * Sets the Transaction State
   * <br>Needs to be <i>synchronized</i> for proper <i>thread safety</i>
   *
   */
  synchronized public void setTransState(int transState_)
  {
    _transactionState = transState_;
  }

  /**
   * Sets the Transaction <i><b>Unique Identifier</i></b> for this transaction.
   * Allows a tuplespace to setup transactions and hook them back up.
   *
   * @param transactionID_ The string containing the identifier
   */
  synchronized public void setUniqueID(String transactionID_)
  {
    _myUniqueID = transactionID_;
  }

}
