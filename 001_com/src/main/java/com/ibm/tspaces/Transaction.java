package com.ibm.tspaces;

import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/*
 * Transaction group == all TupleSpaces that are involved in the transaction.
 */

public class Transaction
{
	private Vector _enclosedSpaces		= null;				// collection of TupleSpace objects involved in transaction
	private ServerInfo _involvedServer	= null;
	private int _transactionState;
	private String _myUniqueID			= null;				// unique ID for this transaction
	TSCmd _tsCmd						= null;

	/**
	 * Shared by every Transaction and only changed inside the synchronized static
	 * generateUniqueID.
	 */
	private static int _nextTransactionNumber = 0;		// used to generate IDs for transactions
	static Random _Random = new Random();				// for generating IDs for transactions

	public static final int _CREATED_STATE	= 1;		// transaction container has been created
	public static final int _BEGIN_STATE	= 2;		// beginTrans() has been issued, but no updates yet, i.e. Local:ExecuteOnMark
	public static final int _RUNNING_STATE	= 3;		// there's some pending changes to commit, i.e. Local:Execute or service:ExecuteOnMark
	public static final int _ABORTED_STATE	= 4;		// updates have been aborted
	public static final int _COMMITTED_STATE= 5;		// updates have been committed



	public static final String BEGINTRANS				= "BeginTrans";
	public static final String ABORTTRANS				= "AbortTrans";
	public static final String COMMITTRANS				= "CommitTrans";
	public static final String DISTRIBUTED_PREPARETRANS	= "DistributedPrepareTrans";
	public static final String DISTRIBUTED_COMMITTRANS	= "DistributedCommitTrans";
	public static final String DISTRIBUTED_ABORTTRANS	= "DistributedAbortTrans";

	
	/**
	 * Indexed directly by the state constants, so index 0 is a placeholder. A state set through
	 * setTransState outside 1 to 5 makes toString throw ArrayIndexOutOfBoundsException.
	 */
	public static final String[] STATE_NAME = {"?","Created","Begin","Running","Aborted","Committed"};

	/* start of constructors and related operational methods */

	/**
	 * Constructor for default Transaction (no TupleSpace defined yet)
	 */
	public Transaction()
	{
		_enclosedSpaces	= new Vector();
		_involvedServer	= null;						// initially, there are no servers involved with transaction
		_transactionState	= _CREATED_STATE;		// set the state of the Transaction -- Created 
		setUniqueID(null);					// get or construct unique ID for Transaction
	}

	/**
	 * Constructor for Transaction on a particular TupleSpace
	 * @param space_
	 */
	public Transaction(TupleSpace space_) throws TupleSpaceClientException
	{
		_enclosedSpaces	= new Vector();	
		_involvedServer	= null;		
		_transactionState	= _CREATED_STATE;
		// The unique ID is not set here; it is generated lazily on the first getUniqueID call, and
		// toString shows null until then.
		addTupleSpace(space_);			// add a particular space to the list of involved spaces
		setCmd(space_);					// set TSCmd handler for proper space
	}

	/* start of methods for adding (enclosed) TupleSpaces to the Transaction object */ 

	/**
	 * Add TupleSpace to the list of spaces involved with the transaction
	 * @param space_ TupleSpace to add to list 
	 * @throws TupleSpaceClientException if the space is null, is on a different server
	 * than the spaces already involved, or the transaction is already aborted or committed
	 */
	public synchronized void addTupleSpace(TupleSpace space_) throws TupleSpaceClientException
	{


		Debug.out("======================================================");
		Debug.out("<<1>> Calling addTupleSpace <<<***>>> with "+space_);
		Debug.out("EnclosedSpaces ("+_enclosedSpaces +")");
		Debug.out("======================================================");

		//if we are adding null we want to throw the exception
		if(space_ == null){
			throw new TupleSpaceClientException("TransactionBadArgument",space_); 
		}

		//check for a the space already being in use in this
		//transaction

		if(!this.thisIsANewSpace(space_)){
			Debug.out("<< 3 >> In thisIsANewSpace() we see that space("+space_+") is OLD");
			return;
		}

		Debug.out("<< 3 >> In thisIsANewSpace() we see that space("+space_ +") is new");


		// The first space added supplies the command handler used for commit and abort requests.
		if (_enclosedSpaces.size() == 0)
		{
			setCmd(space_);
		}

		switch(_transactionState)
		{
		// All enclosed spaces must be on one server, compared by server ID; the first space added
		// fixes which server that is.
		case _CREATED_STATE:
			if (_involvedServer ==null)
			{
				rememberThisServer(space_);
			}
			else
			{
				if (!sameServer(space_))
				{
					String servers ="Current Server("+_involvedServer.getServerID()+")"+
						" new Server("+space_.getServerID()+")";
					String errMsg = "Multiple Server Transaction Conflict:"+servers;

					throw new TupleSpaceClientException(errMsg);
				}
			}
			_enclosedSpaces.addElement(space_);
			break;
		case _BEGIN_STATE: 
		case _RUNNING_STATE:
			if (_involvedServer ==null)
			{
				rememberThisServer(space_);
			}
			else
			{
				if (!sameServer(space_))
				{
					String servers ="Current Server("+_involvedServer.getServerName()+")"+
						" new Server("+space_.getServerID()+")";
					String errMsg = "Multiple Server Transaction Conflict:"+servers;
					throw new TupleSpaceClientException(errMsg);
				}
			}
			_enclosedSpaces.addElement(space_);
			break;
		case _ABORTED_STATE:			// finished transactions cannot take new spaces
		case _COMMITTED_STATE:
			throw new TupleSpaceClientException("TransactionState",STATE_NAME[_transactionState]);

		// An unknown state accepts the space without recording it or checking its server.
		default: // Do nothing at this point.
			break;
		}
	}

	/**
	 * Documented via API JavaDoc.
	 * <P>
	 * Start a "new" Transaction group. Every TupleSpace pointing to this 
	 * Transaction group will see all Transactions (adds and takes) until 
	 * they, or some other TupleSpace share to this Transaction, issues 
	 * abortTrans or commitTrans.
	 *
	 */
	public synchronized void beginTrans() throws TupleSpaceException {
		// check the start of the transaction
		if(_transactionState!=_RUNNING_STATE && _transactionState!=_BEGIN_STATE) {
			// transaction has not started yet - this is the usual case
			for (Enumeration enumSpaces = _enclosedSpaces.elements(); enumSpaces.hasMoreElements() ;){
				TupleSpace nextSpace = (TupleSpace)enumSpaces.nextElement();
				Transaction old = nextSpace.getTransaction();
				// A space already bound to this transaction is accepted, so calling beginTrans
				// again after a failed attempt is harmless.
				if (old == null)
				{
					nextSpace.setTransaction(this);
				}
				else if (old != this)
				{ //  space already belongs to another transaction
					// Spaces bound to this transaction are released when a later space
					// conflicts, and the state stays unchanged.
					for (Enumeration boundSpaces = _enclosedSpaces.elements(); boundSpaces.hasMoreElements() ;){
						TupleSpace boundSpace = (TupleSpace)boundSpaces.nextElement();
						if (boundSpace.getTransaction() == this)
						{
							boundSpace.setTransaction(null);
						}
					}
					throw new TupleSpaceClientException("TransactionConflict",nextSpace.getName(),old.getUniqueID());
				}
			}
			_transactionState = _BEGIN_STATE;		// we have linked each TupleSpace to this Transaction
		} else {
			// transaction has already started - throw an exception
			throw new TupleSpaceClientException("TransactionState",STATE_NAME[_transactionState]);
		}
	}

	/**
	 * Documented via API JavaDoc.
	 * <p>
	 * Commit any changes that have been associated with this 
	 * Transaction group.
	 * 
	 */
	public synchronized void commitTrans() throws TupleSpaceException {

		// In the created state nothing happens and no exception is thrown; the same holds for
		// abortTrans.
		switch (_transactionState)
		{
		case _BEGIN_STATE:
			// nothing pending, so we can do "local" commit 
			unlinkTupleSpace();
			_transactionState = _COMMITTED_STATE;
			break;
		case _RUNNING_STATE:
			// commit any pending changes 
			transCommand(COMMITTRANS,new Tuple());
			_transactionState = _COMMITTED_STATE;
			unlinkTupleSpace();
			break;
		case _ABORTED_STATE:
		case _COMMITTED_STATE: 
			throw new TupleSpaceClientException("TransactionState",STATE_NAME[_transactionState]);
		}
	}



	/**
	 * Documented via API JavaDoc.
	 * <p>
	 * Abort any changes that have been associated with this 
	 * Transaction group.
	 */
	public synchronized void abortTrans() throws TupleSpaceException {

		//We really only want to do something if the transaction
		//has been started.  Other than that, we just are throwing
		//exceptions

		switch (_transactionState)
		{
		case _BEGIN_STATE:
			// nothing pending, so we can do "local" abort
			unlinkTupleSpace();
			_transactionState = _ABORTED_STATE;

			break;
		case _RUNNING_STATE:
			// abort any pending changes 
			if (TupleSpace._tsDebug)Debug.out("abortTrans");
			transCommand(ABORTTRANS,new Tuple());
			_transactionState = _ABORTED_STATE;
			unlinkTupleSpace();

			break;
		case _ABORTED_STATE:
		case _COMMITTED_STATE: // already finished transaction
			throw new TupleSpaceClientException("TransactionState",STATE_NAME[_transactionState]);
		}

	}

	/**
	 * Execute the command without returning the results   
	 * @param cmdString_ command to send for this transaction
	 * @param argTuple_ argument tuple for the command
	 * @throws TupleSpaceException
	 */
	public void transCommand(String cmdString_, SuperTuple argTuple_)
	throws TupleSpaceException 
	{
		// The space name is empty and the timeout is 0 because a transaction command is not aimed
		// at a single space. It fails with NullPointerException if no space ever supplied a
		// handler.
		_tsCmd.command(cmdString_,argTuple_,"",this,0L);
		return;

	}

	private void setCmd(TupleSpace ts_){
		if (ts_ != null && ts_._tsCmd != null) _tsCmd = ts_._tsCmd;
	}

	private void unlinkTupleSpace(){

		for (Enumeration enumSpaces = _enclosedSpaces.elements(); enumSpaces.hasMoreElements() ;)
		{
			TupleSpace nextSpace = (TupleSpace)enumSpaces.nextElement();
			nextSpace.setTransaction(null);
		}
	}

	/* End of constructors and related operational methods */


	/* Start of state-information related methods */

	/**
	 * Set the current state of this transaction group, based on the input constant. 
	 * @param transState_ current state code (_BEGIN_STATE, etc ...)
	 */
	public synchronized void setTransState(final int transState_) {
		_transactionState = transState_;
	}

	/**
	 * Query for the current state of the transaction 
	 * @return int value for current transaction state, which is one of:
	 * <ul>
	 * <li> _CREATED_STATE
	 * <li> _BEGIN_STATE
	 * <li> _RUNNING_STATE
	 * <li> _ABORTED_STATE
	 * <li> _COMMITTED_STATE
	 * </ul>
	 */
	public synchronized int getTransState() {
		return _transactionState;
	}

	/**
	 * Check the current state of the transaction, to see if it's currently 
	 * doing something. This can be used to see if the current state is aborted
	 * or committed.
	 * @return true if currently active, false if not
	 */
	synchronized boolean checkTransState() {
		if (_transactionState == _COMMITTED_STATE ||
				_transactionState == _ABORTED_STATE)
		{
			return false;		// currently NOT active
		}
		return true; 			// currently active
	}


	/**
	 * Return the local transaction status. A transaction in the begin state
	 * is moved to the running state.
	 */

	synchronized int getLocalTransStatus() throws TupleSpaceClientException
	{
		int flag=-1;

		int state =getTransState(); 
		if (state == Transaction._RUNNING_STATE)
		{
			flag = Transaction._RUNNING_STATE;
		}
		else if (state == Transaction._BEGIN_STATE)
		{
			// Each call moves begin to running and returns the previous state, so only the first
			// operation in the transaction sees _BEGIN_STATE.
			setTransState(Transaction._RUNNING_STATE);
			flag = Transaction._BEGIN_STATE;
		}
		else 
		{
			/* no other state should be allowed here */ 
			throw new TupleSpaceClientException("TSCMD_EXC0010");

		}
		return flag;
	}

	/**
	 * return current transaction status
	 * @param host_ - host name of space
	 * @param port_ - port number of space
	 * @return transaction status
	 */
	synchronized int getTransStatus(String host_,int port_) throws TupleSpaceClientException
	{
		int flag=-1;

		// Assumes a space has been added. With no involved server this throws
		// NullPointerException, not the client exception.
		ServerInfo si = _involvedServer;
		boolean found = false;

		if (si.serverMatch(host_,port_))
		{
			found = true;
		}
		if (!found)
		{
			Debug.out("****************************************************");
			Debug.out("** Problems in getTransStatus -- Server Not found **");
			Debug.out("****************************************************");
			Debug.out(" host("+host_+")"+"  port("+port_+")");
			Debug.out(" Involved Server : "+_involvedServer);
			throw new TupleSpaceClientException("TSCMD_EXC0010");
		}

		int state =getTransState(); 
		if (state == Transaction._RUNNING_STATE)
		{
			// With several calls in the running state, only the first request sent to the server
			// reports _BEGIN_STATE; the server is then marked as used.
			if (si.serverHasBeenUsed())
			{
				flag = Transaction._RUNNING_STATE;
			}
			else
			{
				flag = Transaction._BEGIN_STATE;
				si.setServerUsed();
			}
		}
		else if (state == Transaction._BEGIN_STATE)
		{
			setTransState(Transaction._RUNNING_STATE);
			si.setServerUsed();
			flag = Transaction._BEGIN_STATE;
		}
		else 
		{ /* no other state should be allowed here */ 
			throw new TupleSpaceClientException("TSCMD_EXC0010");

		}
		return flag;
	}

	/* end of methods for changing/checking state of transaction */


	/* start of methods related to unique IDs for the transactions  */

	/**
	 * Method to set unique ID for the current transaction. A new ID is
	 * generated if none is given.
	 * @param transactionID_ ID to give to transaction, or null
	 */
	public synchronized void setUniqueID(String transactionID_){
		if (transactionID_ == null) {
			_myUniqueID = generateUniqueID();			// assign the new ID to this transaction
		} else {
			_myUniqueID = transactionID_;				// save the ID passed in by caller
		}
	}

	/**
	 * Query method -- returns a unique ID for this transaction. The unique ID is 
	 * generated now if it has not been set yet.
	 * @return unique ID for this transaction
	 */
	public synchronized String getUniqueID() {
		// if transaction ID has not been set, generate it now
		if (_myUniqueID == null) {
			_myUniqueID = generateUniqueID();
		} 
		// return the current transaction ID
		return _myUniqueID;
	}

	/**
	 * Helper method for generating unique ID's for transactions 
	 * @return unique string 
	 */
	static synchronized String generateUniqueID() {
		Date now = new Date();	
		// Gives a value from 0 to 100000. Uniqueness mainly rests on the timestamp and the
		// counter; for example "TID1000.3.4271" means millisecond 1000, counter 3, random 4271.
		int newID =	Math.round(_Random.nextFloat()*100000);
		int seq = _nextTransactionNumber++;
		return "TID"+now.getTime()+"."+seq+"."+newID;
	}

	/* end of methods related to transaction IDs */


	/* start of miscellaneous */

	void rememberThisServer(TupleSpace space_)
	{
		_involvedServer=new ServerInfo(space_.getServerID(),space_.getPort());
	}

	boolean sameServer(TupleSpace space_)
	{
		String serverID = space_.getServerID();
		String oldServerID = _involvedServer.getServerID();
		System.out.println("NewServerID("+serverID+")"+
				" OldServerID("+oldServerID+") ");
		// Only the server ID is compared here, although the remembered server also holds a port.
		return (serverID.equals(oldServerID));	  
	}

	boolean thisIsANewSpace(TupleSpace space_)
	{
		// Uses equals, so a space equal to one already enclosed counts as already present.
		return _enclosedSpaces.contains(space_) ? false : true;  
	}

	/**
	 * Format the transaction object for application consumption, in string form
	 * @return string with transaction ID and current state
	 * @see java.lang.Object#toString() 
	 */
	public String toString(){
		return "Transaction: "+_myUniqueID+" State: "+STATE_NAME[_transactionState];
	}

	protected void finalize() throws TupleSpaceClientException{
		if (_transactionState == _RUNNING_STATE){
			Debug.out("Transaction.finalize(): Transaction: "+_myUniqueID+" still active.");
			// An exception thrown from finalize is ignored by the JVM, so this only logs and never
			// reaches the application.
			throw new TupleSpaceClientException("TransactionNotCommited");
		}
	}

	/* end of miscellaneous */

}
