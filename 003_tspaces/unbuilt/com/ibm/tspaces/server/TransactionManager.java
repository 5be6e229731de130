package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LockManager;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps client IDs to transaction IDs and buffers per-transaction undo and commit records. ID 0
 * means no transaction and -1 an unknown client. 1 and 2 are fixed for the checkpointer and file
 * store, and allocated IDs start at 3.
 */
public class TransactionManager {

	Hashtable _clientTidMap    = null;   // maps clientID to transactionID
	Hashtable _tidClientMap    = null;   // maps transactionID to clientID
	Hashtable _tidUndoRecordsMap = null; // transactionID to undo operations vector map, used to undo transactions
	Hashtable _tidRecordsMap = null; // transactionID to log records vector map, used to hold onto xact/buffered private data.
	Hashtable _tidStateMap = null; // transactionID to state (Normal, Undostate or Commitstate)
	LockManager _lockManager   = null;
	public static final int _CHECKPOINTMGR_TID = 1; // transaction ID for the internal checkpoint manager.
	public static final String _CHECKPOINTMGR_CLIENTID="Checkpointer"; // internal identifier for the checkpoint manager.
	public static final String _EXPIREMGR_CLIENTID  ="Expire";
	public static final int _FILESTORE_TID = 2;  // the id used for transactions on the file store
	public static final String _FILESTORE_CLIENTID  ="FileStore";	
	public static final String _IGNORE_CLIENTID  ="-1";
	public static final String _NO_CLIENTID  = null; // how we refer to the non-transactional client.
	private int _nextFreeTid = 3; // first free ID for a transaction.. 
		
	


	TransactionManager() {
		_clientTidMap = new Hashtable();
		_tidUndoRecordsMap = new Hashtable();
		_tidRecordsMap = new Hashtable();
		_tidClientMap = new Hashtable();
		_tidStateMap = new Hashtable();
	}


	public int abortTrans(String clientID_) {
	
		if (Debug.ON) Debug.out("TransactionManager.abortTrans: " + clientID_); 

		Integer intObj = new Integer(getTransID(clientID_));

		if (intObj.intValue() == -1) {
		        if (Debug.ON) Debug.out("************* Transaction " + clientID_ + " cannot be aborted.");
	    	        if (Debug.ON) Debug.out("Transaction " + clientID_ + " not in TidMap");
	    	        if (Debug.ON) Debug.out("clientTidMap=" + _clientTidMap);
	    		return -1;
		}

		// Undostate is set before any undo runs, so records written while undoing are not buffered
		// (writeUndoRecord and writeLogRecord append only in Normal). An abort that finds
		// Undostate skips the undo but still ends the transaction.
		if (!_tidStateMap.get(intObj).equals("Undostate")) {
			if (Debug.ON) Debug.out(intObj + ": Undoing operations");
		  Vector undoRecords = (Vector) _tidUndoRecordsMap.get(intObj);
		  _tidStateMap.remove(intObj);
		  _tidStateMap.put(intObj,"Undostate");

		  // Undo all operations in transaction (reverse order)
	
		  for (int i = undoRecords.size() - 1; i >= 0; i--) {
	
		  	Tuple logTuple = (Tuple) undoRecords.elementAt(i);
		  	TSDB tsdb			= null;
		  	String op			= null;
		  	SuperTuple val	= null;
	
		  	try {
		    		 tsdb = (TSDB) logTuple.getField(0).getValue();
		     		op  = (String) logTuple.getField(1).getValue();
				val = (SuperTuple) logTuple.getField(2).getValue();
		  	} catch (TupleSpaceException tse_) {
		    		if (Debug.ON) Debug.out("TupleSpaceException: Unable to get fields of undo record", tse_);
		    		// A record that cannot be read or undone stops the loop; older records stay
		    		// applied and the transaction is still ended below.
		    		break;
		  	}
	
		  	if (Debug.ON) Debug.out(getTransID(clientID_) + ": Undoing operation[" + i + "]: " + logTuple);
	
		  	// if we do something other than a shallow copy of the tuple
		  	// into the logTuple when we originally create it, then we need to
		  	// make a deep copy of the tuple before passing it back to the tsdb
		  	// to be undone.
	
		  	try {
		    		((TSMMDB)tsdb).undo(clientID_,op,val);
		  	} catch( LMAbortedException e) {
		    		Debug.out(0, "Deadlock or lock failure while undoing operation");
        		break;
        	  }
		  }
		} else {
			if (Debug.ON) Debug.out(intObj + ": alreading being aborted");
		}
	
		endTrans(clientID_, intObj);

		return intObj.intValue();
  	}

  	public int beginTrans(String clientID_) {
  		int transID;

		// A null client gets ID 0 and no client map entries, so several non-transactional callers
		// share ID 0 and its record lists.
		if (clientID_ == null) {
		    	if (Debug.ON) Debug.out(2, "beginTrans: clientID is null");
		    	transID = 0;
		} else if( clientID_.equals(_CHECKPOINTMGR_CLIENTID)) {
            		transID = _CHECKPOINTMGR_TID;
		} else if( clientID_.equals(_FILESTORE_CLIENTID)) {
            		transID = _FILESTORE_TID;
		} else {
		    	transID = getTransID(clientID_);
		    	if (transID != -1) {
              			if (Debug.ON) Debug.out("beginTrans(): Transaction " + clientID_ + " already has id = " + transID);
		      		// A client that is already in a transaction keeps its ID and buffered records.
		      		return transID;
		    	}
		
		    	// allocate a new transaction ID and map if from the client ID
		
		    	transID = nextFreeTid();

		    	if (Debug.ON) Debug.out("getTransID(" + clientID_ + ") = " + transID);
		}
		
		// we need a fresh array for this transaction
		Vector undoRecords = new Vector();
		_tidUndoRecordsMap.put(new Integer(transID),undoRecords);
		// we need a fresh array for this transaction - used for commiting the work
		Vector Records = new Vector();
		_tidRecordsMap.put(new Integer(transID),Records);
		_tidStateMap.put(new Integer(transID),"Normal"); // normal state.
		
		if (clientID_ != null) {
			_clientTidMap.put(clientID_,new Integer(transID));
			_tidClientMap.put(new Integer(transID),clientID_);
		}

      		// let the lockManager know about this new transaction
      
	  	if (_lockManager == null) {
	    		// The lock manager is fetched lazily; endTrans relies on a begin having set it.
	    		_lockManager = TSServer.getLockMgr();
		}
	
	  	_lockManager.beginTrans(transID);
		
		return transID;
  	}

	
	public int commitTrans(String clientID_) {
		if (Debug.ON) Debug.out(2, "TransactionManager.commitTrans: " + clientID_ );
	
		int x = getTransID( clientID_ );
	
		if( x == -1 ) {
            		if (Debug.ON) Debug.out("TransactionManager.commitTrans: " + clientID_ + " not valid");
			return x;
		}

		Integer trid = new Integer( x );
		boolean wakeEmUp = false;
		Vector wakeSpaces = new Vector();
		
		Vector Records = (Vector) _tidRecordsMap.get(trid);
		
		// Set the current state to commit state, then.
		_tidStateMap.remove(trid);
		_tidStateMap.put(trid,"Commitstate");

		Enumeration e = Records.elements();
		boolean xmlInsert;
		TSDB tsdb = null;
		String cmdString = null;
		SuperTuple argTuple=null;

		Vector xmlDocs = new Vector();
		Tuple xmlTuples = null;
		xmlInsert = false;

		Hashtable committed = new Hashtable();
		
		try {
		while( e.hasMoreElements()) {
			Tuple logTuple			= (Tuple) e.nextElement();
		  	tsdb			= (TSDB) logTuple.getField(0).getValue();
		  	cmdString	= (String) logTuple.getField(1).getValue();
			argTuple = (SuperTuple) logTuple.getField(2).getValue();
			
			if (Debug.ON) Debug.out("Commiting log record: " + logTuple);
			
			synchronized( tsdb ) {

		  		tsdb.log(clientID_, cmdString, argTuple );
				
				// Special case for XML:
				// batch up XML doc commits. 
				// turn them into a single commit command.
	
				if( argTuple instanceof XMLTuple ) {
					if( !xmlInsert ) {
						xmlTuples = new Tuple();
						
			Tuple xmlDocTuple = new Tuple(		
							new Field(tsdb),			// tsdb
			            	new Field(cmdString),	// cmd
			            	new Field(xmlTuples));	// contents

						xmlDocs.addElement(xmlDocTuple);
						
						// add header tuple.
						//
						xmlTuples.add( new Tuple() );
						xmlTuples.add( argTuple );
						xmlInsert = true;
					} else { 
						xmlTuples.add( argTuple );
					}
				} else {
					// Non-XML tuples are kept by tuple ID so an XML document's origTupleID can be
					// matched to its committed original below.
					committed.put( argTuple.getTupleID().getID(), argTuple );
					
					// Process external waiters
			
					tsdb.checkExternalWaiters( trid, logTuple);

					// Process internal waiters
				
					if( tsdb.checkInternalWaiters( trid, logTuple )) {
						wakeEmUp = true;
						if( !wakeSpaces.contains( tsdb )) wakeSpaces.addElement( tsdb );
					}
						
					// note the xmlInsert thing cannot be interleaved
					// with non-xml commits.
					xmlInsert = false;
				}
		  	}
		}

		} catch( TupleSpaceException tse ) {
            		if( Debug.ON) Debug.out( tse );
		}
			
		if( xmlDocs.size() > 0 ) {
			try {
			e = xmlDocs.elements();
			
			while( e.hasMoreElements()) {
				Tuple xmlLogTuple	= (Tuple) 	e.nextElement();

				// fix origTupleID (if needed)

				Tuple xmlSet = (Tuple) xmlLogTuple.getField(2).getValue();
				XMLTuple xt = (XMLTuple)xmlSet.getField(1).getValue();
				Field f = xt.getField("origTupleID");

				if( f != null ) {
					String origId = (String)f.getValue();
					SuperTuple orig = (SuperTuple)committed.get( origId );
					if( orig != null ) {
						// The header slot is replaced by the committed original whose ID the
						// document names.
						xmlSet.getField(0).setValue( orig );
					} else {
						System.err.println("XML parts deleted without deleting an entire doc?!?");
					}
				}
				
				// Process external waiters
				TSDB xmlTsdb = (TSDB) xmlLogTuple.getField(0).getValue();
				xmlTsdb.checkExternalWaiters( trid, xmlLogTuple);
				
				// Process internal waiters
				if( xmlTsdb.checkInternalWaiters( trid, xmlLogTuple )) {
					wakeEmUp = true;
					if( !wakeSpaces.contains( xmlTsdb )) wakeSpaces.addElement( xmlTsdb );
				}
			}
			} catch( TupleSpaceException tse ) {
            		if( Debug.ON) Debug.out( tse );
			}
		
		}
			
		// Waiters are woken only after the lock manager has ended this transaction.
		endTrans(clientID_, trid);

		// Wake up waiters
		if( wakeEmUp ) {
		  for (int i = 0; i < wakeSpaces.size(); i++)
		    ((TSDB) wakeSpaces.elementAt(i)).wakeup();
		}
		
		return x;
	}
	
	private void endTrans(String clientID_, Integer intObj) {
		if (Debug.ON) Debug.out("TransactionManager.endTrans: " + clientID_ + " " + intObj);
		
		_lockManager.endTrans(intObj);

		// Client and state entries exist only for non-null clients; ID 0's state is left for the
		// next begin to overwrite.
		if (clientID_ != null) {
		    	_clientTidMap.remove(clientID_);
		    	_tidClientMap.remove(intObj);
		    	_tidStateMap.remove(intObj);
		}
		
		// no more undo records 
		_tidUndoRecordsMap.remove(intObj);

		// no more buffered data/transaction records. 
		_tidRecordsMap.remove(intObj);

	
    	}


  	public String getClientID(int transID_) {
    		if (transID_ == 0) { // non-existant.
      			return _NO_CLIENTID;
    		}

		if( transID_ == TransactionManager._CHECKPOINTMGR_TID) {
	    		return TransactionManager._CHECKPOINTMGR_CLIENTID;
		}
		
		if( transID_ == TransactionManager._FILESTORE_TID) {
	    		return TransactionManager._FILESTORE_CLIENTID;
		}
    	
	    	String clientID = (String)_tidClientMap.get(new Integer(transID_));

		if(clientID == null) {
			if (Debug.ON) Debug.out("Warning: No valid ClientID for id# " + transID_);
			// An unmapped ID returns this marker rather than null, which is reserved for ID 0.
			return "BadClientID";
		}
		
		return clientID;
		
		
   	}
  
  	public int getTransID(String clientID_) {
   		Integer intObject=null;

		if( clientID_==null ) {
			// no transaction
			return 0;
		} else {
			intObject = (Integer) _clientTidMap.get(clientID_);
		}

		// The checkpointer and file store resolve to their fixed IDs even without a map entry.
		if( intObject == null) {
			if (clientID_.equals(_CHECKPOINTMGR_CLIENTID))
	    			intObject = new Integer(_CHECKPOINTMGR_TID);
			else if (clientID_.equals(_FILESTORE_CLIENTID))
	    			intObject = new Integer(_FILESTORE_TID);
			else
	    			return -1;
			}

		return intObject.intValue();
   	}

   	/**
   	 * Synchronized so concurrent begins never receive the same ID.
   	 */
   	private synchronized int nextFreeTid() {
		return _nextFreeTid++;
   	}

	public String toString() {

		StringBuffer sb = new StringBuffer( "" );

		sb.append("TransactionManager: ClientTidMap " + 
                                   _clientTidMap.size() + 
                                   " entries\n");

		// Lists only client-to-ID pairs; null-client transactions do not appear.
		Enumeration e = _clientTidMap.keys();

		while (e.hasMoreElements()) {
			String      clientID = (String)e.nextElement();
			Integer       tid = (Integer)_clientTidMap.get(clientID);
			sb.append(clientID + ":" + tid + "\n");
		}
		return sb.toString();
	}
	
	public void writeLogRecord(String clientID_, 
			TSDB tsdb_, 
			String operation_, 
			SuperTuple argTuple_) {

		Vector Records = null;

		// Do not bother to log or create a list for the "NO CLIENT", or the checkpointer. 
		int transID = getTransID(clientID_);

		if( transID == TransactionManager._CHECKPOINTMGR_TID ) {
	    		return;
		}
		else if( transID == 0 ) {
            	// this commit was unassociated with transaction
	    		return;
		}
		

		try {
			String state = (String)_tidStateMap.get(new Integer(transID));
			// State strings are compared by identity, so the map must hold these same string
			// literals.
			if (state == "Normal") {
			  Records = (Vector) _tidRecordsMap.get(new Integer(transID));
			  Tuple logTuple = new Tuple(tsdb_, operation_, argTuple_); 
			  Records.addElement(logTuple);
			}
	    	}
	    	catch (TupleSpaceException tse_) {
		    Debug.out( "TransatcionManager.writeLogRecord(): ", tse_);
		    Debug.out(transID + ": Problem writing log record for " + argTuple_);
		}
	}


	public void writeUndoRecord(String clientID_, 
			TSDB tsdb_, 
			String operation_, 
			SuperTuple argTuple_) {

		Vector undoRecords = null;
	
		// Do not bother to log or create a list for the "NO CLIENT", or the checkpointer. 
		int transID = getTransID(clientID_);

		if( transID == TransactionManager._CHECKPOINTMGR_TID ) {
	    		return;
		}
		else if( transID == 0 ) {
            	// this commit was unassociated with transaction
	    		return;
		}
		
	
		try {
			String state = (String)_tidStateMap.get(new Integer(transID));
			if (state == "Normal") {
			  undoRecords = (Vector) _tidUndoRecordsMap.get(new Integer(transID));

			  Tuple logTuple = new Tuple(tsdb_, operation_, argTuple_); 
			  
			  undoRecords.addElement(logTuple);
			}
	    	}
	    	catch (TupleSpaceException tse_) {
		    Debug.out( "TransactionManager.writeLogRecord(): ", tse_);
		    Debug.out(transID + ": Problem writing UNDO log record for " + argTuple_);
		}
	}



}
