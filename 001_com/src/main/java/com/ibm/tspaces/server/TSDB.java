/*
 * Holds the shared base of a tuple space's storage back end: the concrete store is picked by
 * makeTSDB, and subclasses supply the tuple operations, while this class handles event
 * registrations, blocked read/take requests, XML field side effects, redo/undo replay and logging.
 * Blocked WaitToRead/WaitToTake requests sit in an internal waiter list; after a committed Write,
 * asyncCheckInternalWaiters picks the matching waiters and releaseMarkedWaiters hands them to a
 * per-space checker thread, which reads or takes the tuple and answers each client. External event
 * registrations are kept in a second list and are answered directly by checkExternalWaiters. Both
 * lists and the checker's queue are guarded by this object's monitor, which the checker thread
 * also waits on for new work.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.server.tsjdbc.TSJDBC;
import com.ibm.tspaces.server.tsmmdb.LMAbortedException;
import com.ibm.tspaces.server.tsmmdb.LMAbortedOKException;
import com.ibm.tspaces.server.tsmmdb.MMTupleID;
import com.ibm.tspaces.server.tsmmdb.ResultTuple;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;
import com.ibm.tspaces.server.tsmmdb.TSQuery;
import com.ibm.tspaces.server.tssmalldb.TSSmallDB;
import com.ibm.tspaces.server.xml.XmlEvaluatorFactory;
import com.ibm.tspaces.xtuples.TupleTree;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each instance serves one named space and owns one InternalWaitersChecker thread from
 * construction until shutdown() is called.
 */
public abstract class TSDB
	implements java.io.Serializable, TSLogTypes, TSDBInterface
{
	
    protected String      _tsName;  // space name

	// logging operations we handle, plus
	// internal semantics
    protected static final String _LOG_DELETE                = "Delete";
    protected static final String _LOG_DELETE_ALL            = "DeleteAll";
    /**
     * The insert record is named "Write", the same command string that asyncCheckInternalWaiters
     * requires before it wakes any blocked waiter.
     */
    protected static final String _LOG_INSERT                = "Write";
    protected static final String _LOG_EXPIRE                = "Expire";	
    protected static final String _LOG_PREPARE               = "DistributedPrepareTrans";
    protected static final String _LOG_COMMIT                = "DistributedCommitTrans";

	// special case handling
	protected static final int _SPECIAL_INSERT                 = 1;
	protected static final int _SPECIAL_DELETE                 = 2;

	/**
	 * External event registrations, each stored as Tuple(argTuple, query) by addExternalWaiter;
	 * sized for 64 entries up front but grows as needed.
	 */
	private ArrayList             _waiters                     = new ArrayList(64);
	/**
	 * Blocked WaitToRead/WaitToTake requests as IWTuple objects; entries leave only through
	 * removeInternalWaiter or the checker thread's removal pass.
	 */
	private ArrayList             _internalWaiters             = new ArrayList(64);
	/**
	 * Started in the constructor and stopped by shutdown(); status() also reports its queue.
	 */
	private InternalWaitersChecker _internalWaitersCheckThread = null;

    /**
     * Only read here through getNumberOfTuples, under this object's monitor.
     */
    protected       int           _tupleCount                  = 0;
    private         String        _dbType                      = ""; // implementation name

	private	Checkpointer		  _checkpointer				   = null;

	/**
	 * Next tuple id handed out by getUniqueID; starts at 1 and only moves up.
	 */
	protected	int					_uniqueID				 = 1;
protected ExpireManager _expireManager = null;
	/**
	 * Last timestamp handed out by timestamp(), used to keep successive timestamps strictly
	 * increasing.
	 */
	private	   long				    _timestamp;

    protected String _serverName = null;

private static final boolean TSDB_LOCAL_DEBUG = false;
private static final String			 _className = "com.ibm.tspaces.server.TSDB";
private static final TSLogger        _log = TSLogger.getLogger();

    /**
     * The checker thread is started at once, so it exists as soon as any subclass constructor
     * runs; the server name is read from the running TSServer instance.
     */
    protected TSDB(String tsName_, Checkpointer checkpointer_)
    {
        _checkpointer = checkpointer_;
		_tsName = tsName_; // unique space name
        _internalWaitersCheckThread = new InternalWaitersChecker(this);
        _internalWaitersCheckThread.start();
        _serverName = TSServer.getRef().getServerName();
    }

	
	/**
	 * Reads the TSDBTYPE option (MMDB when there is no config tuple or no option), and an unknown
	 * name also falls back to MMDB. Any exception from a constructor is logged and turns into a
	 * null return, so callers must handle null.
	 */
	static TSDB makeTSDB(String tsName_, Checkpointer checkpointer_, ConfigTuple configTuple_)
	{
		TSDB retValue = null;
		String dbType = "MMDB";
		if (configTuple_ != null)
		{
			dbType = configTuple_.getOptionString("TSDBTYPE", dbType);
		}
		
		try
		{
			if (dbType.equals("MMDB"))
			{
				retValue = new TSMMDB (tsName_, checkpointer_, configTuple_);
			}
			else if (dbType.equals("SmallDB"))
			{
				retValue = new TSSmallDB (tsName_, checkpointer_, configTuple_);
			}
			else if (dbType.equals("JDBCDB"))
			{
				retValue = new TSJDBC (tsName_, checkpointer_, configTuple_);
			}
			else
			{
				if (TSLogger.traceOn)
				{
					_log.text (4112L, _className, "makeTSDB", 
					    "WARNING: DBType "+dbType+" does not exist defaulting to MMDB");
				}
				retValue = new TSMMDB (tsName_, checkpointer_, configTuple_);
			}
		}
		catch (Exception e)
		{
			_log.text (4112L, _className, "makeTSDB", 
					"WARNING: DBType "+dbType+" cannot be created for space "+tsName_);
			retValue = null;
		}
		
		return retValue;
	}
	

    /**
     * Gives a new TSFBasic on each call, not a shared instance.
     */
    public static TSFactory defaultFactory()
    {
        return new TSFBasic();
    }

    public final String getSpace()
    {
        return _tsName;
    }
	
    /**
     * Returns without writing anything when the checkpointer's getCountCP() reports zero;
     * otherwise the checkpointer is handed this store.
     */
    public synchronized void checkpoint()
	throws CheckpointException
    {
        if (_checkpointer.getCountCP() == 0)
            return;
        
        _checkpointer.checkpoint(this);
    }


    public abstract Tuple scanTuple(String clientID_, SuperTuple template_)
		throws TSDBException;
		
    public abstract SuperTuple readTuple(String clientID_, SuperTuple template_)
		throws TSDBException;

	public abstract SuperTuple[]    readTuplesById(String clientID_, TupleID[] tids_)
		throws TSDBException;

	public abstract SuperTuple[]    getTuplesById(String clientID_, TupleID[] tids_)
		throws TSDBException;

    public abstract void            deleteTuplesById(String clientID_, TupleID[] tids_)
		throws TSDBException;

    public abstract void            deleteTuplesByIdWithE(String clientID_, TupleID[] tids_)
		throws TSDBException;

    public abstract TupleID         writeTuple(String clientID_, SuperTuple t_)
		throws TSDBException;

	public abstract TupleID			updateTuple(String clientID_, SuperTuple oldTuple_, SuperTuple newTuple_)
		throws TSDBException;


	/**
	 * Default locking just reads one matching tuple and returns its id, or null when nothing
	 * matches; stores with real locking override this.
	 */
	public TupleID				lockTupleByQuery(String clientID_, SuperTuple template_)
		throws TSDBException
	{
		SuperTuple t = readTuple(clientID_, template_);
		if (t != null)
			return t.getTupleID();
		return null;
	}
    
    /**
     * @param clientID_
     * @param template_
     * @return the tupleIDs of all tuple corresponding to the given query. 
     * @throws TSDBException
     */
	public TupleID[]			lockTuplesByQuery(String clientID_, SuperTuple template_)
    throws TSDBException
	{
        // scanTuple returns a Tuple whose fields each hold one matching SuperTuple; each one's
        // TupleID is copied out in order, and any failure while unpacking becomes TSDB0027.
        Tuple t = scanTuple(clientID_, template_);
		int num = t.numberOfFields();
		TupleID[] result = new TupleID[num];
		try
		{
			for (int i=0; i<num; i++)
				result[i] = ((SuperTuple)t.getField(i).getValue()).getTupleID();
		}
		catch (Exception e)
		{
			throw new TSDBException("TSDB0027", e);
		}
		return result;
	}

	/**
	 * Default says every requested id is locked by returning all true, one flag per id; an empty
	 * id array gives an empty result.
	 */
	public boolean[]		    lockTuplesById(String clientID_, TupleID tuid_[], String lockOwner_)
	throws TSDBException
	{
		int num = tuid_.length;
		boolean[] result = new boolean[num];
		for (int i=0; i<num; i++)
			result[i] = true;
		return result;
	}

	/**
	 * No-op, matching the default lockTuplesById, which takes no locks.
	 */
	public void               unlockTuplesById(String clientID_, TupleID tuid_[], String lockOwner_)
	throws TSDBException
	{
	}
    
	public SuperTuple[] takeLockedTuplesById(String clientID_, TupleID[] tuid_)
    throws TSDBException
	{
		SuperTuple[] result = null;
		
		// Default response is to take them sequentially.
		result = readTuplesById (clientID_, tuid_);
		// The read runs first so the tuple contents are captured before the delete removes them.
		deleteTuplesById (clientID_, tuid_);
		return result;
	}

    public synchronized String getDBType()
    {
        return _dbType;
    }

    public synchronized void setDBType(String type_)
    {
        _dbType = type_;
    }

	protected abstract void dumpTuples(ObjectOutputStream out_)
		throws CheckpointException;

	/**
	 * Hook for subclasses that need extra control data in a checkpoint; the base writes nothing.
	 */
	protected void dumpCtlInfo(ObjectOutputStream out_)
		throws CheckpointException
	{}
		
	/**
	 * Counterpart of dumpCtlInfo when a checkpoint is read back; the base reads nothing.
	 */
	protected void readCtlInfo(ObjectInputStream out_)
		throws CheckpointException
	{}

	
	/**
	 * Index operations default to no result; stores with index support override them.
	 */
	public Tuple indexCreate(String clientID_, SuperTuple t_)
		throws TSDBException
    { 
        return null; 
    }
    
	public Tuple indexStatus(String clientID_, SuperTuple t_)
		throws TSDBException
    { 
        return null; 
    }

	public void indexDestroy(String clientID_, SuperTuple t_)
		throws TSDBException
	{}


	public void cleanupTransaction(String clientID_)
	{
	}


	public abstract int deleteAll(String clientID_)
		throws TSDBException;

    public abstract int countTuple(String clientID_, SuperTuple template_)
		throws TSDBException;

	/**
	 * Returns the live list itself, so callers that iterate or change it should hold this object's
	 * monitor, as the other methods here do.
	 */
	public final ArrayList internalWaiters()
	{
		return _internalWaiters;
	}


    /**
     * Removes every entry whose client id equals clientID_, not just the first, and reports
     * whether any was removed; errors while iterating are logged and give the result found so far.
     */
    public final synchronized boolean removeInternalWaiter(String clientID_)
	{
		boolean removed = false;
		ArrayList iWaiters = this.internalWaiters();
		try {
			Iterator it = iWaiters.iterator();
			while (it.hasNext()) {
				IWTuple waiter = (IWTuple) it.next();
				if (clientID_.equals(waiter.getClientID()))
				{
					if (TSLogger.traceOn)
					{
						_log.text(4112L, 
								  _className, "makeTSDB", 
								  "removeInternalWaiter(): remove element for: " + clientID_);
					}
					it.remove();
					removed = true;
				}
			}
		} catch (Exception e) {
			_log.exception(8706L, _className,"removeInternalWaiter",e);
		}
		return removed;
	}
	
	
	
	/**
	 * type_ is _SPECIAL_INSERT or _SPECIAL_DELETE. Only bit 1 of the field-type vector is handled:
	 * a vector of 3 gives 3 & 1 = 1 and goes to XML processing, while a vector of 2 gives 0 and
	 * throws TSDB0006.
	 */
	public final synchronized void handleFieldTypes(String clientID_, SuperTuple t_, int type_)
		throws TSDBException
	{
		if (TSLogger.traceOn)
		{
			_log.text(4112L,_className, "handleFieldTypes",
					  "Entering handleFieldTypes: " + t_);

		}
		int bitVector = t_.getFieldType();
			
		// bit 1 marks a tuple containing an XML field
		if ((bitVector & 1) == 1) 
		{
			processXMLField(clientID_, t_, type_);
			return;
		}
		throw new TSDBException("TSDB0006");
	}
	
	/**
	 * Walks every field and acts only on XMLField instances, depending on storage method: method 1
	 * keeps the XML as a tree of tuples stored in this space, and method 2 keeps it in the shared
	 * DOM cache. Any other storage method falls through the switch with no action.
	 */
	private void processXMLField(String clientID_, SuperTuple t_, int type_)
		throws TSDBException
	{
		Field fPtr = null;
		int n = t_.numberOfFields();
		for (int i=0; i<n; i++) 
		{
			fPtr = null;
			
			try {
				fPtr = t_.getField(i);
			}
			catch (TupleSpaceException tse) {
				throw new TSDBException ("TSDB0001", tse);
			}
			
			if (fPtr instanceof XMLField) 
			{
				XMLField xmlField = (XMLField) fPtr;
				switch (xmlField.getStorageMethod())
				{
					case 1:
						
						if (type_ == _SPECIAL_INSERT) 
						{
							// A field that already has a root tuple was parsed before, so the tree
							// is built only once. The tree tuples carry the original tuple's id,
							// timestamp and expiry, and the new root's id is stored back into the
							// field.
							if (xmlField.getRootTuple() == null) 
							{
								Object o = xmlField.getValue();
								byte[] xBytes;
								if (o instanceof String)
									xBytes = ((String)o).getBytes();
								else
									xBytes = (byte[])o;
								
								TupleID origTupleID = t_.getTupleID();
								TupleTree tt = null;
								try 
								{
								  tt = new TupleTree(xBytes, this, clientID_, t_.getTimeStamp(), t_.getExpire(), origTupleID);
								}
								catch (TSServerException tsse)
								{
									throw new TSDBException ("TSDB0002", tsse);
								}
								TupleID tid = tt.getRoot().getTupleID();
								xmlField.setRootTuple(tid);
							}
						} 
						else if (type_ == _SPECIAL_DELETE)
						{
							try 
							{
								TupleID tid = t_.getTupleID();
								// Finds the tree tuples built for this tuple through the
								// origTupleID index, which holds the id given when the tree was
								// built on insert.
								Tuple template = new Tuple (new IndexQuery ("origTupleID", tid.getID()));
								Tuple resultTuples = scanTuple(clientID_, template);
						
								int num = resultTuples.numberOfFields();
								TupleID[] tids = new TupleID[num];
							
								// Get TupleID's to pull them in bulk
								for (int j=0; j<num; j++)
								{
									SuperTuple rt = (SuperTuple) resultTuples.getField(j).getValue();
									tids[j] = rt.getTupleID();
								}
								
								// All found tree tuples are deleted in one call; any failure in
								// the scan or delete becomes TSDB0003.
								deleteTuplesById(clientID_, tids);
							}
							catch (Exception e)
							{
								throw new TSDBException ("TSDB0003", e);
							}
						} 
						else 
						{
							throw new TSDBException ("TSDB0004");
						}
						
						break;
						
					case 2 :
					{
						 // A byte[] value is decoded with the platform default charset; a value of
						 // any other type leaves xmlString null.
						 Object o = xmlField.getValue();
						 String xmlString = null;
						 if (o instanceof String)
						 {
						   xmlString = (String)o;
						 }
						else if (o instanceof byte[])
						{
						  xmlString = new String((byte[])o);
						}
					
						 if (type_ == _SPECIAL_INSERT)
						 {
							 try 
							 {
							   // A failed cache insert aborts the operation with TSDB0028.
							   XmlEvaluatorFactory.getInstance().addToDOMCache(xmlString);
							 }
							 catch (Exception tsse)
							 {
								_log.text(4112L, _className, "processXMLField", "ERROR: exception while instantiating DOM: " + tsse);
								throw new TSDBException ("TSDB0028", tsse);
							 }
						 }
						 else if (type_ == _SPECIAL_DELETE)
						 {
							 try 
							 {
							   // On delete, a cache failure is only logged, so the tuple delete
							   // itself still goes ahead.
							   XmlEvaluatorFactory.getInstance().removeFromDOMCache(xmlString);
							 }
							 catch (Exception tsse)
							 {
								_log.text(4112L, _className, "processXMLField", "WARNING: exception while removing entry from DOM cache during delete: " + tsse);
							 }
						 }
						 else 
						 {
							 throw new TSDBException ("TSDB0004");
						 }
						 
					}
					  break;
				}
			}
		}
	}

	public final ArrayList waiters() 
	{
		return _waiters;
	}

	protected abstract SuperTuple getQuery(SuperTuple argTuple_) throws TSDBException;


	/**
	 * The argument tuple layout used here is: field 1 holds the query template and field 3
	 * receives the client's responder, so later matching can answer that client. A query that
	 * cannot be built is logged and the registration is silently dropped.
	 */
	public final void addExternalWaiter(SuperTuple argTuple_, TSResponse clientResp_) 
		throws TupleSpaceException
	{
		Field f = new Field((Serializable)clientResp_);
		argTuple_.setField(3, f);
		try {
			SuperTuple query = getQuery((SuperTuple)argTuple_.getField(1).getValue());
			Tuple t = new Tuple(argTuple_, query);
			// Only the list append is done under the monitor; building the query does not need it.
			synchronized(this)
			{
				waiters().add(t);
			}
		} catch (TSDBException tsdbe) {
			_log.exception(8706L, 
						   _className,
						   "addExternalWaiter",
						   tsdbe);
		}
	}

    /**
     * Field 1 of the log tuple holds the command and field 2 the tuple it acted on. A registration
     * fires only when its own command equals the logged one, and the client is sent an
     * EventRegister response with the registration's sequence number.
     */
    protected void checkExternalWaiters(TransactionRecord transRecord_, Tuple logTuple,Tuple xmlTuple)
		throws TupleSpaceException {
		String cmdString           = null;
		SuperTuple argTuple        = null;
		SuperTuple resTuple        = null;
 		
		cmdString = (String)logTuple.getField(1).getValue();
		argTuple  = (SuperTuple)logTuple.getField(2).getValue();
		
		ArrayList eWaiters = null;
		eWaiters = this.waiters();

		if (eWaiters.size()> 0)
		{
			if (TSLogger.traceOn)
				_log.text(4112L, _className,
						  "checkExternalWaiter",
						  " External wakeup for" + logTuple);

			synchronized(this) {
				
				Iterator it = eWaiters.iterator();
				while (it.hasNext()) {
					Tuple waiter = (Tuple)it.next();
					Integer seqNumber  = null;
					Tuple   origTuple  = (Tuple)waiter.getField(0).getValue();
					SuperTuple tsq     = (SuperTuple)waiter.getField(1).getValue();
					String  waitCmd    = (String)origTuple.getField(0).getValue();
					boolean matches    = false;
					resTuple = null;
					if (waitCmd.equals(cmdString)) {
						if (tsq.numberOfFields()> 0 &&
							tsq.getField(0).getValue() instanceof TSQuery) {
							TSQuery tsquery = (TSQuery) tsq.getField(0).getValue();
							// A TSQuery is tested against a ResultTuple with a fresh MMTupleID;
							// when an xmlTuple is supplied and the query matches, the response
							// becomes the result tuple's value instead of the raw argument tuple.
							ResultTuple rt  = new ResultTuple(new MMTupleID(),argTuple);
							matches = tsquery.satisfiedBy(rt,xmlTuple);
							if (matches && xmlTuple != null)
								resTuple = rt.getValue();
						} else {
							// Plain templates use ordinary tuple matching against the affected
							// tuple.
							matches = tsq.matches(argTuple);
						}
					}

					if (matches) 
					{
						boolean sent	   = true;
						seqNumber          = (Integer)origTuple.getField(2).getValue();
						Object obj         = origTuple.getField(3).getValue();
						SuperTuple response = (resTuple != null) ? resTuple : argTuple;
						if (obj instanceof TSResponse) 
						{
							if (TSLogger.traceOn)
							{
								_log.text(4112L, 
										  _className,
										  "checkExternalWaiters",
										  "Send response: "+response);
							}
							sent = ((TSResponse)obj).sendResponse("EventRegister",seqNumber, response);
							if (!sent)
							{
								if (TSLogger.traceOn)
								{
									_log.text(4112L, 
											  _className,
											  "checkExternalWaiters",
											  "Aborting an event registration due to bad"
											  + " connection back to client: " + waiter);
								}
								// A failed send means the client connection is gone, so the
								// registration is dropped through the iterator, which keeps the
								// loop valid.
								it.remove();
							}
						}
						else
						{
							// Field 3 must hold a TSResponse, as set by addExternalWaiter;
							// anything else stops the scan with a runtime exception.
							throw new TSServerRuntimeException ("TSDB0007", obj);
						}
					}
				}
			}
    	}
    }

	/**
	 * Returns the internal waiters matching a newly written tuple without removing them from the
	 * waiter list; only Write records can match. Any exception is logged and whatever was
	 * collected so far is returned.
	 */
	protected ArrayList asyncCheckInternalWaiters(TransactionRecord transRecord_, Tuple logTuple,Tuple xmlTuple)
	{
		String cmdString           = null;
		SuperTuple argTuple        = null;
		boolean matches            = false;
		ArrayList matchList        = new ArrayList();
		int readers                = 0; // WaitToReads go first: a take leaves them nothing to read
		
		try
		{
			cmdString = (String)logTuple.getField(1).getValue();
			if(!cmdString.equals("Write"))
				return matchList;
			argTuple  = (SuperTuple)logTuple.getField(2).getValue();
			
			ArrayList v = this.internalWaiters();
			int numWaiters = v.size();
			
			if (numWaiters > 0)
			{
				synchronized(this)
				{
					Iterator it = v.iterator();
					while (it.hasNext())
					{
						IWTuple iwTuple = (IWTuple) it.next();
						SuperTuple tsq = null;
						// Field 2 of each waiter's original argument tuple holds the query
						// template, the same slot asyncBlockingCmd reads.
						tsq = this.getQuery((SuperTuple)iwTuple.getOriginalArgTuple().getField(2).getValue());
						
						matches = false;
						if (tsq.numberOfFields() > 0 &&
								tsq.getField(0).getValue() instanceof TSQuery) {
							TSQuery tsquery = (TSQuery) tsq.getField(0).getValue();
							matches = tsquery.satisfiedBy(new ResultTuple(new MMTupleID(),argTuple),xmlTuple);
						} else {
							matches = tsq.matches(argTuple);
						}
						if(matches)
						{
							if (TSLogger.traceOn)
							{
								_log.text(270352L, 
										  _className, "asyncCheckInternalWaiters", 
										  "Matched:  " + iwTuple);
							}
							// Reads are inserted at the front and takes at the end. Example:
							// matches Take A, Read B, Take C, Read D give [A], then [B, A] with
							// readers 1, then [B, A, C], then [B, D, A, C].
							matchList.add(iwTuple.getCommandString().equals("WaitToRead") ? readers++ : matchList.size(), iwTuple);
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			_log.exception (8706L, _className,"asyncCheckInternalWaiter", e);
		}
		return matchList;
	}



	/**
	 * Queues the match list with its log tuple for the checker thread and wakes it, which is
	 * blocked in wait() on this same monitor.
	 */
	protected final void releaseMarkedWaiters(ArrayList matches, SuperTuple logtuple) 
	{
		synchronized(this)
		{
			_internalWaitersCheckThread.addMatches(matches, logtuple);
			this.notifyAll();
		}
	}



	/**
	 * Field 0 of the request is the sequence number to drop, and 0 means all registrations of this
	 * client. The responder is compared by identity, so only registrations made through the same
	 * TSResponse object are removed.
	 */
	public final synchronized void removeExternalWaiter(SuperTuple argTuple_, TSResponse clientResp_)
		throws TupleSpaceException
	{
		Integer dereg = (Integer)argTuple_.getField(0).getValue();
		
		ArrayList waiters = null;
		waiters = this.waiters();
		
		Iterator it = waiters.iterator();
		while (it.hasNext()) 
		{
			SuperTuple waitTuple     = (SuperTuple)it.next();
			SuperTuple argTuple      = (SuperTuple)waitTuple.getField(0).getValue();
			Integer seqNum           = (Integer)argTuple.getField(2).getValue();
			TSResponse responder     = (TSResponse)argTuple.getField(3).getValue();
	
			if ( (dereg.intValue() == 0 || dereg.equals(seqNum)) &&
				 clientResp_ == responder ) 
			{
				if (TSLogger.traceOn)
				{
					_log.text(270352L, 
							_className,
							"RemoveExternalWaiter",
							"Deregister "+dereg+";"+clientResp_+";"+waitTuple);
				}
				it.remove();
			}
		}
	}
	

	/**
	 * First tries to answer at once; if no tuple is found, the request is parked as an internal
	 * waiter and a NoResponseTuple is returned so no reply is sent yet. Because the method holds
	 * the monitor, the check and the parking cannot interleave with the checker thread's pass over
	 * the same list.
	 */
	public final synchronized SuperTuple asyncBlockingCmd(String clientID_, String cmdString_, SuperTuple IWTuple_, TSResponse communicator_, String user_)
		throws TSDBException
	{
		SuperTuple returnTuple = null;
		try
		{		
			IWTuple	IWTuple1 = (IWTuple)IWTuple_;
			SuperTuple argTuple = IWTuple1.getOriginalArgTuple();
			SuperTuple origQuery = (SuperTuple)argTuple.getField(2).getValue();
			SuperTuple queryTuple = getQuery(origQuery);
			
			if(cmdString_.equals("WaitToRead")) 
			{
				returnTuple = readTuple(clientID_, origQuery);
			} 
			else if (cmdString_.equals("WaitToTake")) 
			{
				
				// A take locks one matching tuple, reads it by id and then deletes it, so the
				// caller gets the contents of the removed tuple.
				TupleID tid = lockTupleByQuery(clientID_, origQuery);
				if (tid != null)
				{
					TupleID[] tids = new TupleID[] {tid};
					SuperTuple[] t = readTuplesById(clientID_, tids);						
					deleteTuplesById(clientID_, tids);
					returnTuple = t[0];
					
				}
			}
			// Any command other than WaitToRead or WaitToTake also lands here and is parked.
			if (returnTuple == null) 
			{
				if (TSLogger.traceOn)
				{
					_log.text(270352L, 
						  _className,
						  "asyncBlockingCmd",
						  "Blocking cmd="+cmdString_+ " query="+queryTuple);
				}

				this.internalWaiters().add(IWTuple1);
				returnTuple = new NoResponseTuple();
			} 
		}
		catch (TupleSpaceException e)
		{
			throw new TSDBException("TSDB0008", e);
		}
		if (TSLogger.traceOn)
		{
			_log.text(270352L, 
					  _className,
					  "asyncBlockingCmd",
					  "Returning: "+returnTuple);
		}
		return returnTuple;
	}

	
	public boolean verifyTransaction(String clientID_) {
		return true;
	}

	/**
	 * Replays one logged operation during recovery under a fixed placeholder client id. Prepare
	 * and commit records are only logged, and an unknown op or a store failure becomes a runtime
	 * exception.
	 */
	public final synchronized void redo(String op_, SuperTuple val_)
	{
		String ignoreClientID = "ignore client id";

		if (TSLogger.traceOn)
		{
			_log.text(270352L, 
					  _className, 
					  "redo", 
					  "Redoing[" + op_ + "," + val_ + "]");

		}

		TupleID tid = val_.getTupleID();

		// Every replayed operation needs the tuple's id, so a record without one is logged and
		// skipped.
		if (tid == null) 
		{
			_log.text(4112L, 
					  _className, 
					  "redo", 
					  "Redo Error: TupleID is null. " + op_ + ";" + val_);
			return;
		}

		try 
		{
			if (op_.equals(_LOG_INSERT)) 
			{
				// The tuple may have come with a TupleID
				setUniqueID(tid.getUniqueID()); 
				writeTuple(ignoreClientID, val_);				
			} 
			else if (op_.equals(_LOG_DELETE)) 
			{
				TupleID[] tids = new TupleID[] {tid};  
				deleteTuplesById(ignoreClientID, tids);
			}
			else if (op_.equals(_LOG_PREPARE))
			{
				_log.debug("Redo shows us processing a PREPARE log record");
			}
			else if (op_.equals(_LOG_COMMIT))
			{
				_log.debug("Redo shows us processing a distributed COMMIT log record");
			}
			else
			{
				throw new TSServerRuntimeException ("TSDB0009", op_);
			}
		} 
		catch (TSDBException e) 
		{
			throw new TSServerRuntimeException ("TSDB0010", e);
		}
	}

	
	/**
	 * Applies a compensating operation for a transaction's client: "Write" writes val_ back and
	 * "Delete" deletes it by id. Any other op, or a store failure, becomes a runtime exception,
	 * which is how a failed undo reaches the caller.
	 */
	public final synchronized void undo(String clientID_, String op_, SuperTuple val_)
		throws LMAbortedException
	{
        if (TSLogger.traceOn)
		{
			_log.text(270352L, 
					  _className, 
					  "undo", 
					  "Undoing[" + op_ + "," + val_ + "]");

		}
		
		// A missing id is only logged; the operation still runs.
		if (val_.getTupleID() == null) 
		{
			_log.text(4112L, 
					  _className, 
					  "undo", 
					  "Undo Error: TupleID = null for: " + val_);
		}

		try 
		{
			if (op_.equals(_LOG_INSERT)) 
			{
				writeTuple(clientID_, val_);
			} 
			else if (op_.equals(_LOG_DELETE)) 
			{                    
				TupleID tids[] = new TupleID[] {val_.getTupleID()};
				deleteTuplesById(clientID_, tids);
			}
			else 
			{
				throw new TSServerRuntimeException ("TSDB0011", op_);
			}
		} 
		catch (TSDBException e) 
		{
			throw new TSServerRuntimeException ("TSDB0012", e);
		}
	}

// TupleID Implementation
    protected synchronized int getUniqueID()
    {
		// Post-increment: the first call returns 1 and leaves 2 for the next.
		return _uniqueID++;
    }

    /**
     * Only moves the counter up: with _uniqueID at 5, setUniqueID(3) leaves 5 and setUniqueID(9)
     * sets 9, so replayed ids are never reissued.
     */
    protected synchronized void setUniqueID(int newUniqueID)
    {
		if (newUniqueID > _uniqueID)
			_uniqueID = newUniqueID;
    }

    /**
     * Builds a Tuple(op, argument tuple) and passes it to the checkpointer together with the
     * client's current transaction id; with no checkpointer nothing is recorded.
     */
    protected final void log(String clientID_, String op_, SuperTuple argTuple_)
		throws CheckpointException
	{
		int transID = TSServer.getTransMgr().getTransID(clientID_);
		
		if (TSLogger.traceOn)
		{
			_log.text(270352L, _className, "log", "LOG->" + clientID_ + " " + transID + " " + op_ + " "+ argTuple_);
		}

		Tuple logTuple = null;
  
		try
		{
			logTuple = new Tuple(op_, argTuple_);		
		}
		catch (TupleSpaceException e)
		{
			throw new CheckpointException("CHECKPT0001", e);
		}

		if(_checkpointer != null)
		{
			_checkpointer.logTransactionOperation(transID, logTuple, this);
		}
    }


	/**
	 * Marks the end of the client's transaction in the checkpointer's log; with no checkpointer it
	 * does nothing.
	 */
	final void logCommitMarker(String clientID_)	
		throws CheckpointException
	{
		int transID = TSServer.getTransMgr().getTransID(clientID_);

		if(_checkpointer != null)
		{
			_checkpointer.logTransactionCommitMarker(transID, this);
		}
	}


    public final synchronized int getNumberOfTuples()
    {
        return _tupleCount;
    }

	/**
	 * Expired tuples never qualify. Any Throwable, including a candidate that is not a SuperTuple,
	 * is logged and treated as no match.
	 */
	protected boolean isCandidate(Object candidate_, SuperTuple query_)
	{
		try
		{
			if (((SuperTuple)candidate_).isExpired()) return false;
			return query_.matches ((SuperTuple)candidate_);
		}
		catch (Throwable e)
		{
			_log.exception (8706L, _className, "isCandidate", e);
			return false;
		}
	}

        /**
         * This is here to ensure that timestamps are unique.
         */
	protected long timestamp(SuperTuple t_)
	{
                long timestamp = 0;
                timestamp = System.currentTimeMillis();

                // Keeps timestamps strictly increasing even within one millisecond: if the clock
                // reads 1000 and 1000 was already given out, the tuple gets 1001 and _timestamp
                // becomes 1001.
                if (timestamp <= _timestamp)
                        timestamp = _timestamp + 1;
                t_.setTimeStamp(timestamp);
                _timestamp = timestamp;
                return timestamp;
	}

	/**
	 * Setting the flag alone would not wake a checker blocked in wait(), so the thread is also
	 * interrupted.
	 */
	void shutdown() 
	{
		_internalWaitersCheckThread._stop = true;
		_internalWaitersCheckThread.interrupt();
	}

	/**
	 * Lists event registrations, then blocked requests, then the size of the checker queue when it
	 * is not empty.
	 */
	public String status() {
		StringBuffer sb = new StringBuffer();
		ArrayList waiters; 

		waiters = this.waiters();
		synchronized(waiters) {
			if (waiters.size() > 0) {
				sb.append("\nEvent Registrations:");
				Iterator it = waiters.iterator();
				while (it.hasNext()) {
					SuperTuple waitTuple = (SuperTuple)it.next();
					sb.append("\n"+waitTuple.toString());
				}
			}
		}

		waiters = this.internalWaiters();
		synchronized(waiters) {
			if (waiters.size() > 0) {
				sb.append("\nBlocking requests:");
				Iterator it = waiters.iterator();
				while (it.hasNext()) {
					SuperTuple waitTuple = (SuperTuple)it.next();
					sb.append("\n"+waitTuple.toString());
				}
			}
		}
		if (_internalWaitersCheckThread != null)
			sb.append(_internalWaitersCheckThread.status());
		return sb.toString();
	}

	public String htmlStatus() {
		StringBuffer sb = new StringBuffer();
		ArrayList waiters;
		sb.append("<ul>");

		waiters = this.waiters();

		synchronized(waiters) {
			if (waiters.size() > 0) {
				sb.append("<b>Event Registrations:</b><ul>");
				Iterator it = waiters.iterator();
				while (it.hasNext()) {
					SuperTuple waitTuple = (SuperTuple)it.next();
					sb.append("<li>");
					sb.append(" Implement HTMLUtils.htmlEscape(waitTuple.toString())");
					sb.append("</li>");
				}
				sb.append("</ul>");
			}
		}

		waiters = this.internalWaiters();

		synchronized(waiters) {
			if (waiters.size() > 0) {
				sb.append("<b>Blocking Requests:</b><ul>");
				Iterator it = waiters.iterator();
				while (it.hasNext()) {
					SuperTuple waitTuple = (SuperTuple)it.next();
					sb.append("<li>");
					sb.append(" Implement HTMLUtils.htmlEscape(waitTuple.toString())");
					
					sb.append("</li>");
				}
				sb.append("</ul>");
			}
		}
		if (_internalWaitersCheckThread != null) {
			sb.append("<li>");
			sb.append(_internalWaitersCheckThread.htmlStatus());
			sb.append("</li>");
		}
			
        sb.append("</ul>");
		return sb.toString();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(512);
		sb.append("TSDB: Name="+_tsName);
		return sb.toString();
	}
		

	/**
	 * Worker that delivers tuples to blocked waiters. It takes queued (matches, log tuple) entries
	 * one at a time and does all its work under the owning TSDB's monitor.
	 */
	private static class InternalWaitersChecker
		extends Thread {
		private TSDB _tsdb;
		private ArrayList _matchArrayList;
		boolean _stop;
		private static final boolean WAITERSCHECKER_DEBUG = false;
		private ArrayList _rememberedTransactions;
private static final String			 _className = "com.ibm.tspaces.server.TSDB.InternalWaitersChecker";

		public InternalWaitersChecker(TSDB tsdb_) {
			super(tsdb_.getSpace() + "_IWaiter");
			_tsdb = null;
			_matchArrayList = new ArrayList(64);
			_stop = false;
			_rememberedTransactions = null;
			_tsdb = tsdb_;
		}


		/**
		 * Each queued entry is a Tuple of the match list and the log tuple; a tuple build failure
		 * is logged and that batch is lost.
		 */
		public void addMatches(ArrayList matches, SuperTuple logTuple)
		{
			try
			{
				synchronized(_tsdb)
				{
					Tuple t = new Tuple(matches, logTuple);
					_matchArrayList.add(t);
				}
			} catch (TupleSpaceException tse) {
				_log.exception(8706L, _className, "addMatches", tse);
			}	
		}
		/**
		 * Loops until _stop is set: it handles one queued entry per pass, releasing the monitor
		 * between passes, and waits on the TSDB when the queue is empty.
		 */
		public void run() 
		{
			String ignoreClientID = "ignore client id";
			String methodName     = _className + ".run()";

			while(true)
			{
				if (_stop)
				{
					return;
				}
				synchronized(_tsdb)
				{
					if(!_matchArrayList.isEmpty())
					{ 
						
						Tuple queueEntry = null;
						// Entries are handled in first-in, first-out order.
						queueEntry = (Tuple) _matchArrayList.remove(0);
						if (queueEntry == null) {
							_log.error(methodName, "InternalWaitersChecker: Invalid call Matchlist(" + _matchArrayList.toString() + ")");
							throw new TSServerRuntimeException("DFLT_EXC");
						}
						boolean noMoreDeletes = false;
						ArrayList intWaitList = _tsdb.internalWaiters();
						ArrayList removalList = new ArrayList();
						try 
						{
							ArrayList matches = (ArrayList)queueEntry.getField(0).getValue();
							SuperTuple logTuple = (SuperTuple) queueEntry.getField(1).getValue();
							SuperTuple argTuple = (SuperTuple)logTuple.getField(2).getValue();
							Iterator it = matches.iterator();
						
/*
 * The written tuple has been committed and we have a set of internal
 * waiters that matched it; each of them may now read or take it.
 */
							while(it.hasNext())
							{
								IWTuple iwTuple = (IWTuple)it.next();
								// A waiter without a query can never be served, so it is purged.
								if (iwTuple.getField(0).getValue() == null) {
									// we have a problem
									if (TSLogger.traceOn) {
										_log.debug("??? Found null query. Purging"+iwTuple);
									}
									removalList.add(iwTuple);
									continue;
								}
								// The waiter may already have been served by an earlier entry or
								// removed with its client, so only waiters still in the list are
								// answered.
								if ( !intWaitList.contains(iwTuple) ) {
									// another process has delivered this one
									if (TSLogger.traceOn ) {
										_log.debug("??? WaitToTake already gone. Tuple("+argTuple+")");
									}
									continue;
								}
								String originalCmdString = iwTuple.getCommandString();
								// Once one take has removed this tuple, further takes in the same
								// batch are skipped; reads come earlier in the list, so they are
								// served before the take.
								if ((originalCmdString.equals("WaitToTake")) &&
								 	noMoreDeletes )
								{
									//  This thread has already been awoken
									//  to process a WaitToTake request, don't bother
									//  waking anyone up to read a tuple as this tuple 
									//  will disappear VERY SHORTLY 
									if (TSLogger.traceOn) {
										_log.debug("???? WaitToTake waiting. Tuple("+argTuple+")");
									}
									continue;
								}
								TupleID tids[] = {argTuple.getTupleID()};
								// Checks under the placeholder client that the written tuple still
								// exists before anything is answered.
								SuperTuple tx[] = _tsdb.readTuplesById(ignoreClientID, tids);
								if( tx == null || tx[0] == null) 
								{
								// tuple disappeared
								if (TSLogger.traceOn) {
									_log.debug("???? Tuple disappeared. Tuple("+argTuple+")");
								}
									continue;
								}
								
								Integer seqNumber = iwTuple.getSequenceNum();
								SuperTuple responseTuple = argTuple;
								String clientID = iwTuple.getClientID();

								Object obj = iwTuple.getTSResponse();
								if (obj instanceof TSResponse) {

									TSResponse tsResponse = (TSResponse)obj;
									if (TSLogger.traceOn)
									{
									_log.text(270352L, _className, "run", "Send response" + tsResponse);
									}
									if (originalCmdString.equals("WaitToTake"))
									{
										// Get the tuple to be deleted
										try
										{
											tids = new TupleID[] {argTuple.getTupleID()};
											// The take first fetches the tuple under the waiter's
											// own client id, then deletes it; noMoreDeletes is set
											// only after the delete succeeds.
											SuperTuple tr[] = _tsdb.getTuplesById(clientID, tids);
											if( tr == null || tr[0] == null) 
											{
											// tuple disappeared
												if (TSLogger.traceOn) {
													_log.debug( "WaitToTake Tuple disappeared. " + argTuple.getTupleID());
												}
												continue;
											}
											tids = new TupleID[] {argTuple.getTupleID()};
											_tsdb.deleteTuplesByIdWithE(clientID, tids);
											noMoreDeletes = true;
										}
										catch (LMAbortedOKException lmae)
								   		{
											// This exception is logged but does not skip the
											// waiter, so the response is still sent.
											if (TSLogger.traceOn)
											{
													_log.text(270352L, 
															_className,
															"run",
															lmae.getMessage());
											}
										}
										catch (TSDBException te)
								   		{
											if (TSLogger.traceOn)
											{
													_log.text(270352L, 
															_className,
															"run",
															te.getMessage());
											}
											continue;
										}
										catch (Exception exc)
										{
											_log.exception(8706L, 
												_className, "run", exc);
											continue;
										}
									} // WAIT TO TAKE CODE
									else
									{
										try {
											tids = new TupleID[] {argTuple.getTupleID()};
											// A read only checks, under the waiter's client id,
											// that the tuple is still visible; the response is the
											// written tuple itself.
											SuperTuple tr[] = _tsdb.readTuplesById(clientID, tids);
											if( tr == null || tr[0] == null) 
											{
											// tuple disappeared
											if (TSLogger.traceOn) {
												_log.debug("???? WaitToRead Tuple disappeared."+argTuple.getTupleID());
											}
												continue;
											}
										} catch (LMAbortedOKException lmae) {
											if (TSLogger.traceOn)
											{
												_log.text(270352L, 
														_className,
														"run",
														lmae.getMessage());
											}
											continue;
										} catch (Exception exc) {
											_log.exception(8706L, 
														   _className, 
														   "run", exc);
											continue;
										}
									}
									Integer flag = iwTuple.getCommandFlag();
									// Flag 1 asks for the waiter's transaction to be committed
									// before replying, and the client id is then removed from the
									// responder's client list.
									if (flag.intValue() == 1) {
										if (TSLogger.traceOn)
										{
									_log.text(270352L, _className, "run", "Commit transaction: "+clientID);
										}
										TransactionManager transMgr = null;
										transMgr = TSServer.getTransMgr();
										transMgr.commitTrans(clientID);
										// now clear the tsResponse from this transaction
										tsResponse.getTSpaceClients().removeElement(clientID);
									}


									long now = System.currentTimeMillis();
									responseTuple.setProcessTime(now - iwTuple.getStartTime());
									// The process time is the time from the waiter's start to this
									// reply.
									boolean sent = tsResponse.sendResponse("OK", seqNumber, responseTuple);
									if (sent)
									{
										if (TSLogger.traceOn)
										{
									_log.text(270352L, _className, "run",originalCmdString + " response="+responseTuple);
										}
									}
									else
									{
										if (TSLogger.traceOn)
										{
									_log.text(270352L, _className, "run",
											  "Aborting an Wait operation due to bad"
											  + " connection back to client: " + iwTuple);
										}
										
									}
									// The waiter is removed whether or not the send succeeded, so
									// a broken connection does not leave it waiting.
									removalList.add(iwTuple);
								} 
								else 
								{
									// A waiter without a usable responder stays in the list and
									// may match a later write.
									if (TSLogger.traceOn)
									{
									_log.text(270352L, _className, "run",
											  "Unable to communicate "+obj);
									}
								}
							}
						Iterator removalIt = removalList.iterator();
						while (removalIt.hasNext()) 
						{
							// Removal uses equality lookup, and waiters already gone from the list
							// are ignored.
							int index = intWaitList.indexOf(removalIt.next());
							if (index >= 0)
								intWaitList.remove(index);
						}
						} catch (Exception ex) {
							_log.exception(8706L, _className, "run", ex);
						}
						// release the lock and check for shutdown before the next entry
						continue;
					}
					try { 
						// Woken by releaseMarkedWaiters through notifyAll, or by the interrupt
						// from shutdown().
						_tsdb.wait(); 
					} catch(InterruptedException ie) {
						if (_stop) {
							return;
						}
					}
					if (_stop) {
						return;
					}
				} // end synchronized(_tsdb)
			}
		}

		public String status() {
			StringBuffer sb = new StringBuffer();
			// Reports only the size of the queue, and only when entries are pending.
			if ( _matchArrayList != null && _matchArrayList.size() > 0) {
				sb.append("\nInternalWaiterQueue: size="+_matchArrayList.size());
			}
			return sb.toString();
		}

		public String htmlStatus() {
			StringBuffer sb = new StringBuffer();
			sb.append("<b>Internal Waiter Queue</b>");
			if ( _matchArrayList != null && _matchArrayList.size() > 0) {
				ArrayList al = new ArrayList(_matchArrayList);
				sb.append("<ul>");
				Iterator i = al.iterator();
				while (i.hasNext()) {
					sb.append("<li>");
					
					sb.append(" implement HTMLUtils.htmlEscape(i.next().toString())");
					sb.append("</li>");
				}
				sb.append("</ul>");
			}
			return sb.toString();
		}
					
	}
}
