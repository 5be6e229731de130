package com.ibm.tspaces.lock;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TransactionManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements a lock manager. It takes transaction ids, space and
 * tuple names and lock modes as parameters and grants or denies locks as
 * appropriate based on the locks already held. It also takes care of deadlock
 * detection using a wait for graph.
 **/

public class LockManager
{
	private WaitGraph _waitForGraph = null;

	private Hashtable _lockHashTable = null;

	// hashtable containing vectors of read locks held by each transaction id
	private Hashtable _readLocks = null;

	// hashtable containing vectors of write locks held by each transaction id
	private Hashtable _writeLocks = null;

	private static final int _MAX_TRANSACTION_ID = 3000;

	public static final int _UNLOCKED_MODE = 0;

	public static final int _READ_MODE = 1;

	public static final int _WRITE_MODE = 2;

	public static final int _INTENTION_READ_MODE = 3;

	public static final int _INTENTION_WRITE_MODE = 4;

	public static final int _READ_INTENTION_WRITE_MODE = 5;

	public static final int _DEAD_LOCKED_MODE = 6;

	// valid states for lock entries
	public static final String _DEESCALATE_STATE = "deescalate";

	public static final String _NORMAL_STATE = "normal";

	/**
	 * Display names indexed by mode constant, including a slot for _DEAD_LOCKED_MODE, which
	 * LockChart lacks.
	 */
	static String [] Mode = new String [7];

	static int[][] LockChart;

	static
	{
		Mode[0] = "unlocked";
		Mode[1] = "read";
		Mode[2] = "write";
		Mode[3] = "intention read";
		Mode[4] = "intention write";
		Mode[5] = "read intention write";
		Mode[6] = "DeadLock!";

		// Supremum table indexed [current mode][requested mode]. For example, READ plus
		// INTENTION_WRITE gives LockChart[1][4] = 5, READ_INTENTION_WRITE, and any of modes 1 to 5
		// combined with WRITE gives WRITE. Row and column 0 are never set and stay 0. The array is
		// 6 by 6, so _DEAD_LOCKED_MODE (6) must never be used as an index.
		LockChart = new int[6][];
		for (int i = 0; i < 6; i++)
		{
			LockChart[i] = new int[6];
		}

		LockChart[3][3] = 3;
		LockChart[3][4] = 4;
		LockChart[3][1] = 1;
		LockChart[3][5] = 5;
		LockChart[3][2] = 2;
		LockChart[4][3] = 4;
		LockChart[4][4] = 4;
		LockChart[4][1] = 5;
		LockChart[4][5] = 5;
		LockChart[4][2] = 2;
		LockChart[1][3] = 1;
		LockChart[1][4] = 5;
		LockChart[1][1] = 1;
		LockChart[1][5] = 5;
		LockChart[1][2] = 2;
		LockChart[5][3] = 5;
		LockChart[5][4] = 5;
		LockChart[5][1] = 5;
		LockChart[5][5] = 5;
		LockChart[5][2] = 2;
		LockChart[2][3] = 2;
		LockChart[2][4] = 2;
		LockChart[2][1] = 2;
		LockChart[2][5] = 2;
		LockChart[2][2] = 2;
	}

	public static final int _DEFAULT_TIMEOUT = 30;

	public static final int _SPACE_LEVEL = 1;

	public static final int _TUPLE_LEVEL = 2;

	private TransactionManager _transactionMgr = null;

	/**
	 * This is the default constructor
	 **/
	public LockManager()
	{
		_waitForGraph = new WaitGraph();
		_waitForGraph.start();
		_lockHashTable = new Hashtable();

		_readLocks = new Hashtable();
		_writeLocks = new Hashtable();

		_transactionMgr = TSServer.getTransMgr();
	}

	/**
	 * This method is called by the TransactionManager when a new transaction is
	 * added
	 * 
	 * @param transID_ :
	 *            transaction id of started transaction
	 **/
	public void beginTrans(int transID_)
	{
		if (Debug.ON)
			Debug.out(2, "" + transID_ + ": Begin transaction");

		// beginTrans must run before any lock is granted. Without these lists grantLock cannot
		// record READ and WRITE locks, and endTrans releases nothing.
		_waitForGraph.addNode(transID_);
		Integer intObject = new Integer(transID_);
		_readLocks.put(intObject, new Vector());
		_writeLocks.put(intObject, new Vector());
	}

	/**
	 * This method de-escalates a lock that a transaction currently holds from
	 * spaceLock to tupleLock This would be implemented by getting a tuplelock
	 * in desired mode and then releasing spacelock
	 * 
	 * @param transID_
	 *            transaction id of the transaction that is releasing some
	 *            locks.
	 * @param space_
	 *            name of the space for which we need to acquire a tuple lock.
	 * @param tupleID_
	 *            name of the (desired) tuple.
	 * @param lockMode_
	 *            intended lock mode for the space.
	 **/
	public void deEscalateLock(Object db_, int transID_, String space_,
			TupleID tupleID_, int lockMode_) throws LMAbortedException
	{

		if (Debug.ON)
			Debug.out(2, "" + transID_
					+ ": DeEscalateLock: space " + space_ + " mode "
					+ Mode[lockMode_] + " mode");

		//		 lock this data space
		synchronized (db_)
		{
			// The space entry must already exist, or this throws. Marking it de-escalating makes
			// obtainLock queue new requests from other transactions. Requests from holders of the
			// space are not held back, which lets lockTuple take its intention lock. The monitor
			// is re-entrant, so the nested synchronized blocks do not block this thread.
			LockEntry spaceLockEntry = (LockEntry) _lockHashTable.get(space_);
			spaceLockEntry._state = _DEESCALATE_STATE;
			try
			{
				// lock tuple
				lockTuple(db_, transID_, space_, tupleID_, lockMode_, _DEFAULT_TIMEOUT);

				// unlock space
				unlockSpace(db_, transID_,space_);
				
			}
			catch (LMAbortedException lmae)
			{
				Debug.out(0, lmae);
				// unlock space and exit
				unlockSpace(db_, transID_,space_);
				
				//  update lock state to normal
				spaceLockEntry._state = _NORMAL_STATE;
				// Rethrown without the original message, after the space lock is released and the
				// state restored.
				throw new LMAbortedException();
			}
			// update lock state to normal
			spaceLockEntry._state = _NORMAL_STATE;
		}
	}

	/**
	 * This method is called when a transaction is committed or aborted. All the
	 * locks currently held by the transaction must be released
	 * 
	 * @param transID_
	 *            :transaction id of the transaction that needs to be ended
	 **/
	public void endTrans(int transID_)
	{
		String space = null;
		String space2 = null;
		TupleID tupleID = null;
		Object db = null;
		// The transaction manager may have been null when the constructor ran, so it is fetched
		// again here.
		if (_transactionMgr == null)
		{
			_transactionMgr = TSServer.getTransMgr();
		}
		_transactionMgr.getClientID(transID_);

		Integer intObject = new Integer(transID_);
		if (Debug.ON)
			Debug
					.out(2, "LockManager.endTrans(): "
							+ transID_);
		try
		{
			Vector readLocks = (Vector) _readLocks.get(intObject);
			// This is null when beginTrans was never called for this id or endTrans already ran,
			// since the lists are removed at the end. A second endTrans only logs and returns.
			if (readLocks ==null)
			{
				Debug.out(0,"--->> Invalid status at entry to LockManager.endTrans");
				Thread.dumpStack();
				return;
			}
			
			Enumeration e = ((Vector) _readLocks.get(intObject)).elements();

			Tuple releaseReadLock = null;
			while (e.hasMoreElements())
			{
				releaseReadLock = (Tuple) e.nextElement();
				if (Debug.ON)
					Debug.out( 2, "releaseReadLock=" + releaseReadLock);

				space = (String) ((Field) releaseReadLock.getField(0))
						.getValue();
				db = ((Field) releaseReadLock.getField(1)).getValue();
				if (releaseReadLock.numberOfFields() == 2)
				{
					unlockSpace(db, transID_, space);
				}
				else
				{
					tupleID = (TupleID) ((Field) releaseReadLock.getField(2))
							.getValue();
					// unlockTuple also releases this transaction's lock on the space.
					unlockTuple(db, transID_, space, tupleID);
				}
			}

			e = ((Vector) _writeLocks.get(intObject)).elements();

			Tuple releaseWriteLock = null;
			while (e.hasMoreElements())
			{
				releaseWriteLock = (Tuple) e.nextElement();
				if (Debug.ON)
					Debug.out( 2, "releaseWriteLock=" + releaseWriteLock);
				space = (String) ((Field) releaseWriteLock.getField(0))
						.getValue();
				db = ((Field) releaseWriteLock.getField(1)).getValue();
				if (releaseWriteLock.numberOfFields() == 2)
				{
					unlockSpace(db, transID_, space);
				}
				else
				{
					tupleID = (TupleID) ((Field) releaseWriteLock.getField(2))
							.getValue();
					unlockTuple(db, transID_, space, tupleID);
				}
			}

			// Reached only if every release succeeded. A TupleSpaceException while reading a
			// record leaves the graph node and both lists in place.
			_waitForGraph.removeNode(transID_);

			//		 remove the read locks hashtable for this transaction
			_readLocks.remove(intObject);

			// remove the write locks hashtable for this transaction
			_writeLocks.remove(intObject);
		}
		catch (TupleSpaceException tse)
		{
			Debug.out(0, "LockManager.endTrans() - Failure releasing locks", tse);
		}

	}

	/**
	 * Moves a lock request from the waiters to the holders of its lock entry
	 * and records read and write locks for the transaction
	 **/

	private void grantLock(TSDB db_, LockRequest lockRequest_, String space_,
			TupleID tupleID_, int transID_, int lockMode_) throws LMAbortedException
	{

		Integer intObject = new Integer(transID_);
		// Record is (space, db) for a space lock, or (space, db, tupleID) for a tuple lock.
		// endTrans tells them apart by field count.
		Tuple Lock = new Tuple();

		try
		{
			Lock.add(new Field(space_));
			Lock.add(new Field(db_));
			if (tupleID_ != null)
			{
				Lock.add(new Field(tupleID_));
			}
		}
		catch (TupleSpaceException tse)
		{
			

				tse.printStackTrace();
				throw new LMAbortedException("TupleSpace Exception in Lock Process");			
		}

		String lockKey=space_;
		if (tupleID_ != null)
		{
			// Tuple locks are keyed by the space name, a colon and the tuple id; a space lock is
			// keyed by the bare space name. obtainLock, releaseLock and testLock build keys the
			// same way.
			lockKey = space_ + ":" + tupleID_.getID();
		}
		LockEntry lockEntry = (LockEntry) _lockHashTable.get(lockKey);
		
		Vector lockHolders = lockEntry._lockHolders;
		Vector lockWaiters = lockEntry._lockWaiters;
		lockHolders.addElement(lockRequest_);
		lockWaiters.removeElement(lockRequest_);
		// The entry mode is the supremum of the newly granted mode and the modes of the other
		// holders. For example, a READ entry that then grants a compatible INTENTION_READ stays
		// READ.
		if (lockHolders.size() == 1 || lockEntry._lockMode == _UNLOCKED_MODE)
			lockEntry._lockMode = lockMode_;
		else
			lockEntry._lockMode = LockChart[lockEntry._lockMode][lockMode_];
		if (Debug.ON)
			Debug.out( 2, "" + transID_ + ": Lock Granted");

		// Only READ and WRITE grants are recorded for endTrans. Intention locks on the space are
		// not listed; they go through the unlockSpace call inside unlockTuple.
		if (lockMode_ == _READ_MODE)
		{
			Vector v = (Vector) _readLocks.get(intObject);
			if (v != null)
				v.addElement(Lock);
			else
			{
				Debug.out(0, "LockManager.grant(): readLocks vector is null");
				Debug.out(0,lockRequest_);
				Debug.out(0,space_);
				Debug.out(0,lockEntry);
				Debug.out(0,this);
			}
		}

		if (lockMode_ == _WRITE_MODE)

		{
			Vector v = (Vector) _writeLocks.get(intObject);
			if (v != null)
			  v.addElement(Lock);
			else
			{
				Debug.out(0, "LockManager.grant(): writeLocks vector is null");
				Debug.out(0,lockRequest_);
				Debug.out(0,space_);
				Debug.out(0,lockEntry);
				Debug.out(0,this);
			}
		}
	}

	/**
	 * Compatibility is checked in this order. Any WRITE conflicts with everything. Otherwise an
	 * INTENTION_READ on either side is compatible with anything. Otherwise a READ_INTENTION_WRITE
	 * conflicts. Otherwise only equal modes are compatible. So READ/READ and
	 * INTENTION_WRITE/INTENTION_WRITE pass, READ/INTENTION_WRITE fails, and UNLOCKED passes only
	 * against UNLOCKED or INTENTION_READ.
	 */
	private static boolean iscompatible(int lock_mode_one, int lock_mode_two)
	{
		boolean compat = false;
		if (lock_mode_one != LockManager._WRITE_MODE
				&& lock_mode_two != LockManager._WRITE_MODE)
		{
			if (lock_mode_one != LockManager._INTENTION_READ_MODE
					&& lock_mode_two != LockManager._INTENTION_READ_MODE)
			{
				if (lock_mode_one != LockManager._READ_INTENTION_WRITE_MODE
						&& lock_mode_two != LockManager._READ_INTENTION_WRITE_MODE)
				{
					if (lock_mode_one == lock_mode_two)
					{
						compat = true;
					}
				}
			}
			else
			{
				compat = true;
			}
		}
		return compat;
	}

	/**
	 * This method allows a transaction to acquire lock on a data space in the
	 * mode and waits if required. It also does deadlock detection.
	 * 
	 * @param transID_ :
	 *            transaction id of the transaction that needs to a lock.
	 * @param space_ :
	 *            name of the space for which we need to acquire a lock.
	 * @param lockMode_ :
	 *            intended lock mode for the space.
	 **/

	public void lockSpace(Object db_, int transID_, String space_,
			int lockMode_, long timeout_) throws LMAbortedException
	{

		if (Debug.ON)
			Debug.out(2, "" + transID_ + ": Locking space " + space_
					+ " in " + Mode[lockMode_] + " mode");

		// lock this data space
		synchronized (db_)
		{
			// create a new lock request
			LockRequest lockRequest = new LockRequest(transID_, lockMode_,
					Thread.currentThread());
			// The same request object is reused on every retry, so its mode field is where the
			// deadlock flag is seen. db_ must be a TSDB, and it is the monitor shared by the lock,
			// unlock and test calls for that db.
			boolean gotLock = false;
			while (!gotLock)
			{
				gotLock = obtainLock((TSDB) db_, lockRequest, transID_,
						space_, null, lockMode_, timeout_);

				if (!gotLock)
				{
					if (Debug.ON)
						Debug.out(2, "" + transID_ + ": Going to wait");

					try
					{
						// go to waiting state
						db_.wait();
						if (Debug.ON)
							Debug.out( 2,
									"" + transID_ + ": returned from wait");
					}
					catch (InterruptedException e)
					{

						// deadlock exception happened ?
						if (lockRequest._lockMode == _DEAD_LOCKED_MODE)
						{
							Debug.out("" + transID_ + ": DeadLock detected");
							LockEntry lockEntry = (LockEntry) _lockHashTable
									.get(space_);

							Vector lockWaiters = lockEntry._lockWaiters;
							lockWaiters.removeElement(lockRequest);
							TSServer.getTransMgr().abortTrans(
									TSServer.getTransMgr().getClientID(
											transID_));
							throw new LMAbortedException();
						}
						else
						if (Debug.ON)
							Debug.out( 2,
									"" + transID_
											+ ": lockSpace received a notify signal");
					}
				}
			}
		}
	}

	/**
	 * This method allows a transaction to acquire lock on a data space in the
	 * mode and waits if required. It also does deadlock detection.
	 * 
	 * @param transID_ :
	 *            transaction id of the transaction that needs to a lock.
	 * @param space_ :
	 *            name of the space for which we need to acquire tuple lock
	 * @param tupleID_ :
	 *            id of the tuple for which we need to acquire a lock
	 * @param lockMode_ :
	 *            intended lock mode for the space.
	 **/

	public void lockTuple(Object db_, int transID_, String space_,
			TupleID tupleID_, int lockMode_, long timeout_)
			throws LMAbortedException
	{

		String tupleName = space_ + ":" + tupleID_.getID();
		Integer intObject = new Integer(transID_);

		// lock this data space
		synchronized (db_)
		{
			// take the matching intention lock on the space first
			if (lockMode_ == _READ_MODE)
			{
				lockSpace(db_, transID_, space_, _INTENTION_READ_MODE,
						timeout_);
			}
			if (lockMode_ == _WRITE_MODE)
			{
				lockSpace(db_, transID_, space_, _INTENTION_WRITE_MODE,
						timeout_);
			}

			if (Debug.ON)
				Debug.out(2, "" + transID_ + ": Locking tuple "
						+ tupleName + " in " + Mode[lockMode_]
						+ " mode");

			// create a new lock request
			LockRequest lockRequest = new LockRequest(transID_, lockMode_,
					Thread.currentThread());
			boolean gotLock = false;
			while (!gotLock)
			{
				gotLock = obtainLock((TSDB) db_, lockRequest, transID_,
						space_, tupleID_, lockMode_, timeout_);

				if (!gotLock)
				{
					if (Debug.ON)
						Debug.out(2, "" + transID_ + ": Going to wait");

					try
					{
						// go to waiting state
						db_.wait();
						if (Debug.ON)
							Debug.out( 2,
									"" + transID_ + ": returned from wait");
					}
					catch (InterruptedException e)
					{

						// deadlock exception happened ?
						if (lockRequest._lockMode == _DEAD_LOCKED_MODE)
						{
							Debug.out(2, "" + transID_
									+ ": DeadLock detected");
							LockEntry lockEntry = (LockEntry) _lockHashTable
									.get(tupleName);

							Vector lockWaiters = lockEntry._lockWaiters;
							lockWaiters.removeElement(lockRequest);
							TSServer.getTransMgr().abortTrans(
									TSServer.getTransMgr().getClientID(
											transID_));

							throw new LMAbortedException();
						}
						else
						if (Debug.ON)
							Debug.out( 2,
									"" + transID_
											+ ": lockTuple: I received a notify signal");

					}
				}
			}
		}
	}

	public static void main(String argv[])
	{}

	private boolean obtainLock(TSDB db_, LockRequest lockRequest_,
			int transID_, String space_, TupleID tupleID_, int lockMode_,
			long timeout_) throws LMAbortedException
	{
		Enumeration e = null;
		LockRequest grantedRequest = null;
		LockRequest waitingRequest = null;
		Vector lockHolders = null;
		Vector lockWaiters = null;
		boolean gotLock=false;

		String lockKey=space_;
		if (tupleID_ != null)
		{
			lockKey=space_ + ":" + tupleID_.getID();
		}

		LockEntry lockEntry = (LockEntry) _lockHashTable.get(lockKey);

		if (lockEntry == null)
		{
			lockEntry = new LockEntry();
			_lockHashTable.put(lockKey, lockEntry);
		}

		lockHolders = lockEntry._lockHolders;

		lockWaiters = lockEntry._lockWaiters;

		int currLockMode = lockEntry._lockMode;

		// case 1. Nobody is holding a lock
		if (currLockMode == _UNLOCKED_MODE)
		{
			grantLock(db_, lockRequest_, space_, tupleID_, transID_, lockMode_);
			gotLock = true;
		}
		else if (lockHolders.isEmpty())
		{
			if (Debug.ON)
			{
				Debug.out(2, "obtainLock(): No Lock Holders but Lock was set to "
						+ Mode[currLockMode]);
			}
			grantLock(db_, lockRequest_, space_, tupleID_, transID_, lockMode_);
			gotLock = true;
		}
		else
		{
			// case 2. check if the transaction ID requesting lock is
			// already a granted lock holder
			grantedRequest = lockEntry.getHolder(transID_);
			// The entry's current mode, not this holder's own mode, decides whether the request is
			// already covered. A write lock covers any request; otherwise an upgrade is done,
			// which may block inside upgradeSpaceLock or upgradeTupleLock.
			if (grantedRequest != null)
			{
				if (Debug.ON)
				{
					Debug.out(2, "" + transID_
							+ ": Already a holder current = "
							+ Mode[currLockMode]
							+ " requested = "
							+ Mode[lockMode_]);
				}

				// test to see if upgrade is required
				if (currLockMode == lockMode_)
				{
					if (Debug.ON)
					{
						Debug.out(2, "" + transID_
								+ ": Lock already held");
					}
					gotLock = true;
				}
				// a write lock already covers any requested mode
				else if (currLockMode == _WRITE_MODE)
				{
					if (Debug.ON)
					{
						Debug.out(2, "" + transID_
								+ ": Write Lock already held");
					}
					gotLock = true;
				}
				else
				// else Upgrade lock
				{
					if (tupleID_ == null)
					{
						upgradeSpaceLock(db_, transID_, space_,
								lockMode_);
					}
					else
					{
						upgradeTupleLock(db_, transID_, space_,
								tupleID_, lockMode_);
					}
					gotLock = true;
				}
			}
		}

		if (gotLock)
		{
			return true;
		}

		// at this point the requesting transaction is not holding this lock

		lockEntry.removeWaiter(transID_);

		// chck for compatibilities for waiters
		if (!lockWaiters.isEmpty())
		{
			lockWaiters.addElement(lockRequest_);
			boolean setedge = false;
			e = lockHolders.elements();
			// add edges for this lock request with all previous lock
			// holders
			while (e.hasMoreElements())
			{
				grantedRequest = (LockRequest) e.nextElement();

				// check if ther is an incompatibility and add an edge
				if (!iscompatible(grantedRequest._lockMode, lockMode_))
				{
					_waitForGraph.addEdge(transID_,
							grantedRequest._transID, lockRequest_);
					setedge = true;
				}
			}

			// add edges for this lock request with all previous lock
			// waiters
			e = lockWaiters.elements();

			while (e.hasMoreElements())
			{
				waitingRequest = (LockRequest) e.nextElement();

				// check if there is any incompatibility between this
				// waiter and the current transaction lock request
				if (waitingRequest != lockRequest_
						&& !iscompatible(waitingRequest._lockMode,
								lockMode_))
				{
					_waitForGraph.addEdge(transID_,
							waitingRequest._transID, lockRequest_);
					setedge = true;
				}
			}

			if (!setedge)
			{
				if (Debug.ON)
				{
					Debug.out(2, "obtainLock(): Lock Waiters but none are incompatible");
				}
			}

			return false;
		}

		Vector upgradeWaiters = lockEntry._upgradeWaiters;
		// With no waiters, the request still waits while the entry is being de-escalated or an
		// upgrade is pending, so neither can be overtaken. Here edges go to every holder,
		// compatible or not.
		if (!_NORMAL_STATE.equals(lockEntry._state)
				|| upgradeWaiters.size() != 0
				|| !iscompatible(lockEntry._lockMode, lockMode_))
		{
			// case 3. the entry is being de-escalated, an upgrade is
			// pending or the current lock is not compatible with the
			// requested mode.
			// add to list of lock waiters and make an edge between
			// this transaction and all the current lock holders
			lockWaiters.addElement(lockRequest_);
			e = lockHolders.elements();
			while (e.hasMoreElements())
			{
				grantedRequest = (LockRequest) e.nextElement();

				if (Debug.ON)
				{
					Debug.out(2, "Adding edge: " + transID_
							+ " to " + grantedRequest._transID);
				}
				_waitForGraph.addEdge(transID_,
						grantedRequest._transID, lockRequest_);
			}

			gotLock = false;
			return gotLock;
		}

		grantLock(db_, lockRequest_, space_, tupleID_,
				transID_, lockMode_);
		gotLock = true;
		return gotLock;
	}

	/**
	 * This method releases the lock a transaction holds on a space or tuple
	 * and wakes up the waiters that may now obtain it.
	 * 
	 * @param transID_ :
	 *            transaction id of the transaction that is releasing lock.
	 * @param space_ :
	 *            name of the space for which we need to release a lock
	 **/

	private void releaseLock(int transID_, String space_, TupleID tupleID_)
	{
		String lockName = space_;
		if (tupleID_ != null)
			lockName = space_ + ":" + tupleID_.getID();

		if (Debug.ON)
		{
			Debug.out(2, "" + transID_ + ": Unlocking " + lockName);
		}

		Enumeration e = null;
		LockRequest grantedRequest = null;
		LockRequest waitingRequest = null;
		LockRequest lockRequest = null;

		LockEntry lockEntry = (LockEntry) _lockHashTable.get(lockName);

		if (lockEntry != null)
		{
			Vector lockHolders = lockEntry._lockHolders;

			Vector lockWaiters = lockEntry._lockWaiters;

			boolean removed = lockEntry.removeHolder(transID_);

			if (removed && lockHolders.isEmpty())
			{
				// No holders are left: wake up the first waiter and every
				// other waiter compatible with its mode
				lockEntry._lockMode = _UNLOCKED_MODE;
				e = lockWaiters.elements();
				int tobeLockMode = _UNLOCKED_MODE;

				if (e.hasMoreElements())
				{
					waitingRequest = (LockRequest) e.nextElement();

					tobeLockMode = waitingRequest._lockMode;

					Thread waitingThread = waitingRequest._thread;

					// wake him up - by sending an interrupt
					if (Debug.ON)
						Debug.out( 2, "Sending interrupt to "
								+ waitingThread.getName());

					waitingThread.interrupt();
				}

				while (e.hasMoreElements())
				{
					waitingRequest = (LockRequest) e.nextElement();
					Thread waitingThread = waitingRequest._thread;

					if (iscompatible(waitingRequest._lockMode,
							tobeLockMode))
					{
						// wake him up - by sending an interrupt
						if (Debug.ON)
						{
							Debug.out(2, "Sending interrupt to "
									+ waitingThread.getName());
						}
						waitingThread.interrupt();
					}
				}

				if (lockEntry.empty())
				{
					_lockHashTable.remove(lockName);
				}
				return;
			}
			Vector upgradeWaiters = lockEntry._upgradeWaiters;
			/*
			 * wake up the upgrader if its transaction is the only
			 * remaining lock holder
			 */
			if (upgradeWaiters.size() > 0
					&& _NORMAL_STATE.equals(lockEntry._state)
					&& lockHolders.size() == 1)
			{
				LockRequest holder = (LockRequest) lockHolders
						.elementAt(0);

				LockRequest upgradeRequest = lockEntry
						.getUpgrader(holder._transID);

				if (upgradeRequest != null)
				{
					Thread waitingThread = upgradeRequest._thread;

					// wake up the upgrader - sending an interrupt
					if (Debug.ON)
						Debug.out( 2, "Sending interrupt to Upgrade "
								+ waitingThread.getName());

					waitingThread.interrupt();
				}
			}
		}
	}

	/**
	 * This method is for testing if a particular lock is held or not.
	 * 
	 * @param space_ :
	 *            name of the space for which a lock is being checked
	 * @param tupleID_ :
	 *            id of the tuple being checked, or null for the space lock
	 **/
	public int testLock(Object db_, String space_, TupleID tupleID_)
	{
		// No entry means UNLOCKED, and any exception is logged with UNLOCKED returned.
		int lockMode = _UNLOCKED_MODE;

		synchronized (db_)
		{
			try
			{

				String lockKey=space_;
				if (tupleID_ != null)
				{
					lockKey = space_ + ":" + tupleID_.getID();
				}

				LockEntry lockEntry = (LockEntry) _lockHashTable.get(lockKey);
				if (lockEntry != null)
				{
					lockMode = lockEntry._lockMode;
				}

				if (Debug.ON)
					Debug.out(2, "lockEntry: " + lockEntry);
			}
			catch (Exception e)
			{

				Debug.out(0, e);
			}
		}
		return lockMode;
	}

	/**
	 * This method returns the lock manager object as a human readable string.
	 **/
	public String toString()
	{
		StringBuffer sb = new StringBuffer("");

		sb.append("LockManager: LockHashTable " + _lockHashTable.size()
				+ " entries\n");

		Enumeration e = _lockHashTable.keys();

		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			LockEntry le = (LockEntry) _lockHashTable.get(key);
			sb.append(" " + key + ": " + "Lock Entry="
					+ Mode[le._lockMode] + " " + le._state + "\n");
			if (le._lockHolders.size() > 0)
				sb.append("       Holders=" + le._lockHolders.toString());
			if (le._lockWaiters.size() > 0)
				sb.append("       Waiters=" + le._lockWaiters.toString());
			if (le._upgradeWaiters.size() > 0)
				sb.append("       Upgrade=" + le._upgradeWaiters.toString());
		}

		e = _readLocks.keys();

		if (e.hasMoreElements())
			sb.append("\n");

		while (e.hasMoreElements())
		{
			Object key = e.nextElement();

			Vector v = (Vector) _readLocks.get(key);
			sb.append(" " + key + ": " + "readLocks=" + v);
			sb.append("\n");
		}

		e = _writeLocks.keys();
		if (e.hasMoreElements())
			sb.append("\n");

		while (e.hasMoreElements())
		{
			Object key = e.nextElement();
			Vector v = (Vector) _writeLocks.get(key);
			sb.append(" " + key + ": " + "writeLocks=" + v);

			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * This method releases the lock a transaction holds on a data space.
	 * 
	 * @param transID_ :
	 *            transaction id of the transaction that releases the lock.
	 * @param space_ :
	 *            name of the space whose lock is released.
	 **/

	public void unlockSpace(Object db_, int transID_, String space_)
	{
		// lock this data space
		synchronized (db_)
		{
			releaseLock(transID_, space_, null);
		}
	}

	/**
	 * This method releases the lock a transaction holds on a tuple together
	 * with its lock on the space.
	 * 
	 * @param transID_ :
	 *            transaction id of the transaction that releases the lock.
	 * @param space_ :
	 *            name of the space holding the tuple.
	 * @param tupleID_ :
	 *            id of the tuple whose lock is released.
	 **/
	public void unlockTuple(Object db_, int transID_, String space_,
			TupleID tupleID_)
	{
		// The space lock is released before the tuple lock, both under the same monitor, so other
		// threads using this db never see one released without the other.
		synchronized (db_)
		{
			// release space lock first
			unlockSpace(db_, transID_, space_);
			// release tuple lock
			releaseLock(transID_, space_, tupleID_);
		}
	}

	/**
	 * This method allows a transaction to obtain an upgrade lock
	 *
	 * @param transID_ :
	 *            transaction id of the transaction that needs to a lock.
	 * @param space_ :
	 *            name of the space for which we need to acquire a lock.
	 * @param lockMode_ :
	 *            intended lock mode for the space.
	 **/

	private boolean upgradeLock(LockRequest upgradeRequest_, int transID_,
			String space_, TupleID tupleID_, int lockMode_)
			throws LMAbortedException
	{

		String lockName = space_;
		if (tupleID_ != null)
			lockName = space_ + ":" + tupleID_.getID();

		if (Debug.ON)
			Debug.out(2, "" + transID_ + ": Upgrade " + lockName
					+ " to " + Mode[lockMode_]);

		LockRequest waitingRequest = null;
		LockRequest grantedRequest = null;
		Enumeration e = null;

		LockEntry lockEntry = (LockEntry) _lockHashTable.get(lockName);

		Vector lockHolders = lockEntry._lockHolders;
		Vector lockWaiters = lockEntry._lockWaiters;
		Vector upgradeWaiters = null;

		boolean upgradeOK = false;

		// Compute new lock mode which is the supremum of first and second one
		// from the current mode of LockEntry and the request
		int newLockMode = LockChart[lockEntry._lockMode][lockMode_];

		LockRequest holder = null;

		boolean holding = false;

		e = lockHolders.elements();

		while (e.hasMoreElements())
		{
			holder = (LockRequest) e.nextElement();

			if (holder._transID == transID_) // is it the same tx
			{
				holding = true;
				break;
			}
		}

		// Only a current holder of the entry may upgrade.
		if (!holding)
		{

			if (Debug.ON)
				Debug.out(2, "Must be a lock holder to call upgrade");

			throw new LMAbortedException("Invalid Upgrade request");
		}

		upgradeRequest_._lockMode = newLockMode;

		// The holding check passed, so a single holder is this transaction and nothing else can
		// conflict.
		if (lockHolders.size() == 1)
		{
			upgradeOK = true;
		}
		else
		{
			if (iscompatible(newLockMode, lockEntry._lockMode))
			{
				upgradeOK = true;
			}
		}

		if (upgradeOK)
		{

			holder._lockMode = newLockMode;

			e = lockWaiters.elements();

			// add edges
			while (e.hasMoreElements())
			{
				// check to see which ones are not compatible and add an edge
				waitingRequest = (LockRequest) e.nextElement();

				// Waiters that fitted the old mode but conflict with the new one now wait on this
				// transaction, so they get a wait-for edge. A waiter that conflicted before but
				// fits now is treated as an inconsistent state and aborts the upgrade.
				if (iscompatible(waitingRequest._lockMode, lockEntry._lockMode) && !iscompatible(waitingRequest._lockMode, newLockMode))
				{
					// add edge between this and holder
					_waitForGraph.addEdge(waitingRequest._transID, transID_,
							waitingRequest);
				}
				else if (!iscompatible(waitingRequest._lockMode, lockEntry._lockMode) && iscompatible(waitingRequest._lockMode, newLockMode))
				{
					System.err
							.println("Something wrong with the upgrade request");

					throw new LMAbortedException("Invalid Upgrade request");
				}
			}

			lockEntry.removeUpgrader(transID_);
			lockEntry._lockMode = newLockMode;
			if (Debug.ON)
			{
				Debug.out( 2, "" + transID_ + ": Upgrade to "
						+ Mode[newLockMode] + " granted");
			}
			return true;

		}
		else
		{
			// When the upgrade is not granted, the request is queued as an upgrader, which makes
			// obtainLock hold back new requests, and wait-for edges are added to every other
			// holder.
			upgradeWaiters = lockEntry._upgradeWaiters;
			upgradeWaiters.addElement(upgradeRequest_);

			e = lockHolders.elements();
			while (e.hasMoreElements())
			{
				grantedRequest = (LockRequest) e.nextElement();

				// add edge if not me
				if (grantedRequest._transID != transID_)
				{
					// add edge between this and holder
					_waitForGraph.addEdge(transID_, grantedRequest._transID,
							upgradeRequest_);
				}
			}
			return false;
		}
	}

	public void upgradeSpaceLock(Object db_, int transID_, String space_,
			int lockMode_) throws LMAbortedException
	{
		// lock this data space
		synchronized (db_)
		{
		// create a new lock request

			LockRequest upgradeRequest = new LockRequest(transID_, lockMode_,
					Thread.currentThread());
			boolean gotLock = false;
			while (!gotLock)
			{
				gotLock = upgradeLock(upgradeRequest, transID_, space_, null,
						lockMode_);

				if (!gotLock)
				{
					if (Debug.ON)
						Debug.out(2, "" + transID_ + ": Going to wait");

					try
					{
						// go to waiting state
						db_.wait();
						if (Debug.ON)
							Debug.out( 2,
									"" + transID_ + ": returned from wait");
					}
					catch (InterruptedException e)
					{

						// deadlock exception happened ?
						if (upgradeRequest._lockMode == _DEAD_LOCKED_MODE)
						{
							if (Debug.ON)
								Debug.out( 2, "" + transID_
										+ ": DeadLock detected");
							LockEntry lockEntry = (LockEntry) _lockHashTable
									.get(space_);

							lockEntry.removeUpgrader(transID_);
							TSServer.getTransMgr().abortTrans(
									TSServer.getTransMgr().getClientID(
											transID_));
							throw new LMAbortedException();
						}
						else
						if (Debug.ON)
							Debug.out( 2,
									"" + transID_
											+ ": upgradeSpace: I received a notify signal");

					}
				}
			}
		}
	}

	/**
	 * This method allows a transaction to upgrade its lock on a tuple and
	 * waits if required. It also does deadlock detection.
	 * 
	 * @param transID_ :
	 *            transaction id of the transaction that needs to a lock.
	 * @param space_ :
	 *            name of the space for which we need to acquire a lock.
	 * @param lockMode_ :
	 *            intended lock mode for the space.
	 **/
	public void upgradeTupleLock(Object db_, int transID_, String space_,
			TupleID tupleID_, int lockMode_) throws LMAbortedException
	{
		String lockName = space_ + ":" + tupleID_.getID();

		// lock this data space
		synchronized (db_)
		{
			// If need be  change the space lock to support this
			// update
			if (lockMode_ == _WRITE_MODE)
					upgradeSpaceLock(db_,transID_,space_,_INTENTION_WRITE_MODE);
			
			// create a new lock request
			LockRequest upgradeRequest = new LockRequest(transID_, lockMode_,
					Thread.currentThread());
			boolean gotLock = false;
			while (!gotLock)
			{
				gotLock = upgradeLock(upgradeRequest, transID_, space_,
						tupleID_, lockMode_);

				if (!gotLock)
				{
					if (Debug.ON)
						Debug.out(2, "" + transID_ + ": Going to wait");

					try
					{
						// go to waiting state
						db_.wait();
						if (Debug.ON)
							Debug.out( 2,
									"" + transID_ + ": returned from wait");
					}
					catch (InterruptedException e)
					{

						// deadlock exception happened ?
						if (upgradeRequest._lockMode == _DEAD_LOCKED_MODE)
						{
							if (Debug.ON)
								Debug.out(2, "" + transID_
										+ ": DeadLock detected");
							LockEntry lockEntry = (LockEntry) _lockHashTable
									.get(lockName);

							lockEntry.removeUpgrader(transID_);
							TSServer.getTransMgr().abortTrans(
									TSServer.getTransMgr().getClientID(
											transID_));

							throw new LMAbortedException();
						}
						else
						if (Debug.ON)
							Debug.out( 2,
									"" + transID_
											+ ": upgradeTuple: I received a notify signal");

					}
				}
			}
		}
	}
}
