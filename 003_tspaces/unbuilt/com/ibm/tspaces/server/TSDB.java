/*
 * Abstract base for a tuple store whose storage is supplied by subclasses through the abstract
 * scan, find, delete and insertIntoStoreAndIndex methods. On insert it assigns an ID and
 * timestamp, sends tuples with special field types through XML tree handling, and writes an undo
 * record and a log record through the server's transaction manager. Threads that block in
 * blockingFindTuple or blockingDeleteTuple queue a blocker tuple and wait on this object's monitor
 * until checkInternalWaiters or removeInternalWaiter replaces its first field and wakeup()
 * notifies them. Event registrations are held separately and answered through TSResponse objects;
 * redo and undo replay logged operations, and makeTSDB picks the subclass from configuration.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.server.handler.TSFSmallTS;
import com.ibm.tspaces.server.handler.TSFactory;
import com.ibm.tspaces.server.tsmmdb.MMTupleID;
import com.ibm.tspaces.server.tsmmdb.ResultTuple;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;
import com.ibm.tspaces.server.tsmmdb.TSQuery;
import com.ibm.tspaces.server.tssmalldb.TSSmallDB;
import com.ibm.tspaces.xtuples.TSXQuery;
import com.ibm.tspaces.xtuples.TupleTree;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * <b>An abstract object representing a generic Tuple Store.  TSDB can be
 * subclassed to implement different storage mechanisms.
 * </b>
*/
public abstract class TSDB
  implements Serializable
{
   /**
    * Name of the space this store backs, returned by getSpace.
    */
   protected String       _tsName;

   /***************************************************************************
    * Below are the operation names used for logging method calls that
    * change the state of the tuple space
    **************************************************************************/
   protected final static String _LOG_DELETE         = "Delete";
   protected final static String _LOG_DELETE_ALL     = "DeleteAll";
   /**
    * redo and undo dispatch on these exact strings, so they must match the names written by
    * insertTuplePlain: an insert is logged as _LOG_INSERT and its undo record as _LOG_DELETE.
    */
   protected final static String _LOG_INSERT         = "Write";

   /**
    * Values for the type_ argument of handleFieldTypes, which processXMLField uses to choose
    * between building the XML tree and consuming the tuples derived from it.
    */
   protected final static int _SPECIAL_INSERT        = 1;
   protected final static int _SPECIAL_DELETE        = 2;

    //vector of registered external waiters (event registrations)
    //these waiters are sent a response when an operation matching
    //their command and query occurs
    public Vector _waiters = new Vector();

    /*
     * _internalWaiter holds the blocker tuples of threads blocked in
     * blockingFindTuple or blockingDeleteTuple.
     * The first field of each tuple is set to the matching tuple when one
     * is written, or to null when the request is purged.
     */
    private Vector _internalWaiters = new Vector();

    //
    // statistics
    //
    protected int _tupleCount = 0;
    /**
     * Raised for tuples with a positive expire time; insertTuple and insertTuplePlain each add one
     * for the same new tuple.
     */
    protected int _expireCount = 0;

    //
    // checkpointer used for checkpoints and transaction logging
    //
    private Checkpointer _checkpointer = null;

   
    /**
     * Number for the next TupleID; it starts at 1, getUniqueID post-increments it and setUniqueID
     * only ever raises it.
     */
    protected int _uniqueID = 1;

    /**
     * The checkpointer may be null for log(), which checks for it, but checkpoint() calls it
     * without a check.
     */
    protected TSDB(String tsName_, Checkpointer checkpointer_)
    {
      _checkpointer = checkpointer_;
      _tsName = tsName_;
    }


  /**
   * adds an external waiter
   * @param argTuple_ the tuple paramaters
   * @param clientResp_ the response object to be invoked
   */

  public final void addExternalWaiter(SuperTuple argTuple_, TSResponse clientResp_) throws TupleSpaceException {
   // Field 3 of the registration tuple holds the response object; checkExternalWaiters and
   // removeExternalWaiter read it there, along with the command in field 0 and the sequence number
   // in field 2.
   argTuple_.getField(3).setValue((Serializable)clientResp_);
   try
         {
           SuperTuple query = getQuery((SuperTuple)argTuple_.getField(1).getValue());
       Tuple t = new Tuple(argTuple_, query);
       waiters().addElement(t);
         }
         catch (TSDBException e)
         {
           // A store whose getQuery throws drops the registration here, and the caller gets no
           // error.
           if (Debug.ON) Debug.out ("DB must not support queries..");
         }
  }

   /**
    * Loops until findAndDeleteTuple returns a tuple; otherwise it queues a blocker whose field 0
    * starts as queryTuple_ itself and waits. Once a writer sets that field, the outer loop
    * searches again instead of returning the written tuple, because another waiter may already
    * have taken it. wait() releases this monitor, so other synchronized methods such as inserts
    * can run.
    */
   public final synchronized SuperTuple blockingDeleteTuple(String clientID_, SuperTuple queryTuple_)
      throws TSDBException, LMAbortedException
   {
      SuperTuple returnTuple = null;
      boolean first = true;

    l1:    while (returnTuple == null)
      {
	 if (Debug.ON) Debug.out(2, "TSDB.blockingDeleteTuple: " + clientID_);
	 if ((returnTuple = findAndDeleteTuple(clientID_, queryTuple_)) != null) 
	 {      
	    break l1;
	 } 
	 else
	 {
	    if (Debug.ON) Debug.out(2, "findAndDeleteTuple returned null");
	    SuperTuple tupleq = getQuery(queryTuple_);
	    Tuple blocker;
	    try {	  
	       blocker = new Tuple(queryTuple_, tupleq, clientID_);
	    } catch (TupleSpaceException e) {
	       throw new TSDBException(e.getMessage());
	    }
	    internalWaiters().addElement(blocker);

         try
	    {
	       SuperTuple ckTuple;

	       // Identity comparison: the field still refers to the very queryTuple_ object until
	       // checkInternalWaiters stores a match or removeInternalWaiter stores null.
	       while ((ckTuple = (SuperTuple)blocker.getField(0).getValue()) == queryTuple_)
		   {
		       try 
		       { 
			   // An interrupt restarts the outer loop, which searches again and queues a fresh
			   // blocker if nothing is found.
			   wait(); 
		       } 
		       catch(InterruptedException e){ continue l1; } 

		       if (Debug.ON) Debug.out(2, "blockingDeleteTuple wakeup. " + clientID_);	    
		       // Runs after every wakeup and before the purge test, so an LMAbortedException from
		       // the client's transaction check ends the wait and reaches the caller.
		       verifyTransaction(clientID_);

		       //
		       // adding this check if the Tuple is still referred to
		       // by the blocking entry. If the value is null then
		       // this is an indication that the blocking request is
		       // is performed for the last time. Auto abort will be
		       // executed here to clear up the lock table
		       // cleaning ugly ...
		       //

		       if(blocker.getField(0).getValue()==null){

			  Debug.out("blockingDeleteTuple(): purging");
			  throw new LMAbortedOKException("Request was purged");
		       }
		   }
	    }
	    catch (LMAbortedOKException lme) {
          // Rethrown unchanged so the caller can tell a purged request from other failures.
          Debug.out(lme.getMessage());
          //No action required
          throw lme;
	    }
	    catch (TupleSpaceException e) {
	       // Any other field access failure is reported as a TSDBException.
	       Debug.out(0, "TSDB.blockingDeleteTuple() caught exception : ", e);
	       throw new TSDBException(e.getMessage());
	    }
	 }
      }
      return returnTuple;
   }

   /**
    * Uses the same blocker protocol as blockingDeleteTuple but with findTuple, so a matched tuple
    * stays in the store; after each wait it re-searches rather than using the tuple stored in the
    * blocker.
    */
   public final synchronized SuperTuple blockingFindTuple(String clientID_, SuperTuple queryTuple_)
      throws TSDBException, LMAbortedException
   {
      SuperTuple returnTuple = null;

      while (returnTuple == null)
      {
         if ((returnTuple = findTuple(clientID_, queryTuple_)) != null)
        {
          //
          // found it, so get out
          //
          break;
        }
        else
        {
	    if (Debug.ON) Debug.out(2, "findTuple returned null");
          //
          // didn't find it, queue ourselves up and wait
          //
          SuperTuple tupleq = getQuery(queryTuple_);
          Tuple blocker;
	  try {
	     blocker = new Tuple(queryTuple_, tupleq, clientID_);
	  } catch (TupleSpaceException e) {
	     throw new TSDBException(e.getMessage());
	  }
          internalWaiters().addElement(blocker);

           //
           // loop on waiting until something is inserted and we
           // find it
           //
           try
           {
	       SuperTuple ckTuple;
              while ((ckTuple = (SuperTuple)blocker.getField(0).getValue()) == queryTuple_)
              {
                 // An interrupt leaves the wait loop early; the transaction check and the purge
                 // test still run before the outer loop searches again.
                 try { wait(); } catch(InterruptedException e){ break; }
              }
	      if (Debug.ON) Debug.out(2, "blockingFindTuple wakeup. " + clientID_);
          verifyTransaction(clientID_);
          //
          // same as for blockingDeleteTuple above
          //
          if(blocker.getField(0).getValue()==null){

             Debug.out("blockingFindTuple(): purging");
             throw new LMAbortedOKException("Request was purged");
          }
        }
        catch (LMAbortedOKException lme) {
          //No action required
          throw lme;
        }
        catch (TupleSpaceException e) {
	   throw new TSDBException(e.getMessage());
	}
      }
   }

    return returnTuple;
  }

  /**
   * Reads the operation name from field 1 and the affected tuple from field 2 of logTuple. Each
   * registration is notified when its command equals that name and its query accepts the tuple. A
   * registration whose connection fails is dropped, and a response object that is not a TSResponse
   * stops the scan with an exception.
   */
  protected void checkExternalWaiters(Integer intObj, Tuple logTuple) throws TupleSpaceException {
      String cmdString = null;
      SuperTuple argTuple = null;
      SuperTuple resTuple = null;

      cmdString = (String) logTuple.getField(1).getValue();
      argTuple = (SuperTuple) logTuple.getField(2).getValue();
      if (waiters().size() > 0) {
	if (Debug.ON) {
		Debug.out(String.valueOf(intObj) +
			  ": external wakeup for" + logTuple);
	}
	// The index only advances at the bottom, so after a removal the `continue` re-reads the
	// element that shifted into the same slot.
	for (int curElement = 0;curElement < waiters().size(); ) {
	  Tuple waiter = (Tuple) waiters().elementAt(curElement);
	  Tuple origTuple = (Tuple) waiter.getField(0).getValue();
	  SuperTuple tsq = (SuperTuple) waiter.getField(1).getValue();
	  String waitCmd = (String) origTuple.getField(0).getValue();
	  boolean matches = false;
	  resTuple = null;
	  if (tsq.numberOfFields() > 0 &&
		tsq.getField(0).getValue() instanceof TSQuery) {
		TSQuery tsquery = (TSQuery) tsq.getField(0).getValue();
		// The tuple is wrapped with a fresh MMTupleID so a TSQuery can evaluate it as if it were
		// stored.
		matches = tsquery.satisfiedBy(new ResultTuple(new MMTupleID(), argTuple));
		if (matches && tsquery instanceof TSXQuery)
			resTuple = (SuperTuple) argTuple.getField(0).getValue();
	  } else {
		matches = tsq.matches(argTuple);
	  }
	  // Both tests are needed: a registration for "Write" whose query matches is not notified by a
	  // "Delete" of the same tuple.
	  if (waitCmd.equals(cmdString) && matches) {
	    Integer seqNumber = (Integer) origTuple.getField(2).getValue();
	    Object obj = origTuple.getField(3).getValue();
	    // resTuple is set only by an XML query match and is reset for each waiter, so it is sent
	    // only to the waiter whose query produced it.
	    SuperTuple response = (resTuple != null) ? resTuple : argTuple;
	    if (obj instanceof TSResponse) {
		if (Debug.ON) Debug.out(2, "Commit: Send response");
		// A false return means the client could not be reached, so the registration is removed
		// rather than retried.
		if (!((TSResponse)obj).sendResponse("EventRegister", seqNumber, response)) {
		    if (Debug.ON) {
			Debug.out("Aborting an event registration due to bad connection back to client: " + waiter);
		    }
		    waiters().removeElement(waiter);
		    continue;
		}
	    } else {
	      Debug.out(0, "Unable to communicate");
	      // Registrations after this one are not checked for this operation.
	      throw new TupleSpaceException("Invalid External waiter", obj);
	    }
	  }
	  curElement++;
	}
    }
  }

   /**
    * Returns true if any blocker matched. Each matching blocker is removed and its field 0 set to
    * the written tuple, which ends the identity-check loop in the blocking methods. No notify
    * happens here, so blocked threads only resume after wakeup() is called. Every matching blocker
    * receives the same tuple; for example, two deleters waiting on one template both wake for one
    * insert, and each retries findAndDeleteTuple itself. A TupleSpaceException returns false,
    * leaving earlier matches already updated.
    */
   protected boolean checkInternalWaiters(Integer intObj, Tuple logTuple)
   {
      String     cmdString   = null;
      SuperTuple argTuple    = null;
      boolean    wakeEmUp    = false;

      try
      {
         cmdString = (String)logTuple.getField(1).getValue();
         argTuple  = (SuperTuple)logTuple.getField(2).getValue();
         Vector v  = internalWaiters();

         if (v.size() > 0)
         {
            if (Debug.ON)
               Debug.out(String.valueOf(intObj) +
                  ": wakeup " + v.size() + " waiters for " + logTuple);

             for (int i = 0; i < v.size(); ++i)
               {
               Tuple waiter = (Tuple)v.elementAt(i);
	         if (Debug.ON)
	             Debug.out("Waiter: " + waiter);

               SuperTuple tsq = (SuperTuple)waiter.getField(1).getValue();
	       boolean matches = false;
	       if (tsq.numberOfFields() > 0 &&
		   tsq.getField(0).getValue() instanceof TSQuery) {
		   TSQuery tsquery = (TSQuery) tsq.getField(0).getValue();
		   matches = tsquery.satisfiedBy(new ResultTuple(new MMTupleID(), argTuple));
	       } else {
		   matches = tsq.matches(argTuple);
	       }

		if (matches)
		{
		    wakeEmUp = true;
		    if (Debug.ON) Debug.out(2, "Matched " + i);
		    // Decrementing i keeps the loop on the element that shifted down into this slot.
		    v.removeElementAt(i);
		    i--;
		    Field resField = waiter.getField(0);
		    
		    // Setting the field is the signal the blocked thread checks, so it must happen here;
		    // removal alone would leave the thread waiting.
		    resField.setValue(argTuple);
		}
               }
            }

         if (Debug.ON) Debug.out("returning " + wakeEmUp);
         return wakeEmUp;
       }
       catch (TupleSpaceException tse)
      {
         Debug.out("TransactionManager.checkInternalWaiters(): ", tse);
         return false;
      }
   }

    public synchronized void checkpoint()
  throws CheckpointException, LMAbortedException
   {
     // A checkpoint is taken only when the checkpointer's count is non-zero.
     if (_checkpointer.getCountCP() != 0)
     {
      _checkpointer.checkpoint(this);
    }
   }

   public abstract Tuple consumingScanTuple(String clientID_, SuperTuple queryTuple_) throws TSDBException, LMAbortedException;
	  
   public abstract int countTuple(String clientId_, SuperTuple argTuple) throws TSDBException, LMAbortedException;

    /**
     * Creates a new small-store handler factory on every call.
     */
    public static TSFactory defaultFactory() {
	return new TSFSmallTS();
    }

    public abstract int deleteAll(String clientID_)
   throws TSDBException, LMAbortedException;

    public abstract void deleteExactTuple(String clientID_, SuperTuple t_) throws TSDBException, LMAbortedException;

    public abstract void deleteTupleById(String clientID_, TupleID tupleId) throws TSDBException, LMAbortedException;

   public abstract int deleteTuples(String clientID_, SuperTuple argTuple) throws TSDBException, LMAbortedException;


   /**
    * Does nothing by default; it pairs with readCtlInfo as the place where a subclass can write
    * extra control data into a checkpoint stream.
    */
   protected void dumpCtlInfo(ObjectOutputStream out_)
   throws CheckpointException
   {
   }

   protected abstract void dumpTuples(ObjectOutputStream out_)
   throws CheckpointException;

   protected abstract void expire();


    public abstract SuperTuple fetchTupleById(String clientID_, TupleID tupleID)
	throws TSDBException, LMAbortedException;

   /**
    * The blocking methods treat a null result as no match and block.
    */
   public abstract SuperTuple findAndDeleteTuple(String clientID_, SuperTuple keyTuple) throws TSDBException, LMAbortedException;


   public abstract SuperTuple findTuple(String clientID_, SuperTuple keyTuple) throws TSDBException, LMAbortedException;

   public abstract String getDBType();
  
  
   /**
    * return number of tuples in database
    */
   public final synchronized int getNumberOfTuples()
   {
      return _tupleCount;
   }

    /**
     * Converts a template into the query tuple stored in waiters; addExternalWaiter treats a
     * TSDBException from it as meaning queries are unsupported.
     */
    public abstract SuperTuple getQuery(SuperTuple t) throws TSDBException;

    public String getSpace() {
       return _tsName;
    }

   private synchronized int getUniqueID()
   {
      // Returns the current value and then increments it, so the first tuple gets ID 1.
      return _uniqueID++;
   }

    public final synchronized void handleFieldTypes(String clientID_,SuperTuple t_, int type_)
   throws TSDBException, LMAbortedException
   {
      int    bitVector;

      if (Debug.ON) Debug.out(2, "Entering handleFieldTypes: " + t_);

      // Only bit 0x1 is handled: a vector of 0x3 goes to XML processing, while 0x2 has bit 0 clear
      // and throws.
      bitVector = t_.getFieldType();

      // bit 0x1 is set if the tuple has one or more XMLFields
      if ((bitVector & 0x1) == 1)
      {
          processXMLField(clientID_, t_, type_);
         return;
      }
      else throw new TSDBException("ERROR: invalid bit vector!");

   }

    /**
     * Index operations do nothing by default: create and status return null and destroy is empty.
     */
    public Tuple indexCreate(String clientID_, SuperTuple t_) throws TSDBException, LMAbortedException {
	return null;
    }

    public void indexDestroy(String clientID_, SuperTuple t_) throws TSDBException, LMAbortedException {
    }

    public Tuple indexStatus(String clientID_, SuperTuple t_) throws TSDBException, LMAbortedException {
	return null;
    }

    protected abstract void insertIntoStoreAndIndex(String clientID_, SuperTuple t_)
    throws TSDBException, LMAbortedException;

    public final synchronized TupleID insertTuple(String clientID_, SuperTuple t_)
   throws TSDBException, CheckpointException, LMAbortedException
   {
      // The ID and timestamp are set before insertTuplePlain, so XML processing and the log
      // records see them.
      t_.setTupleID(new TupleID(getUniqueID()));
      t_.setTimeStamp(new Date().getTime());

      if (t_.getExpire() > 0)
      {
         _expireCount++;
      }
      insertTuplePlain(clientID_, t_);

      return t_.getTupleID();
   }

   /**
    * Shared by new inserts, updates, redo and undo. An already expired tuple is dropped without
    * storage or logging. Special fields are handled before storage so the XML root ID is recorded
    * in the tuple before it is stored. The undo record is a delete by this tuple's ID, and the log
    * record is the insert itself.
    */
   public final synchronized void insertTuplePlain(String clientID_,SuperTuple t_)
   throws TSDBException, LMAbortedException
   {
      /*
       *  Tuples that are already created, but need to be re-inserted
       *  require a check for the expire time
       */
      if (t_.getExpire() > 0)
      {
        if (t_.isExpired()){
            return;
         }
        _expireCount++; 
      }
      /*
       *  case of regular tuples no Transient.. bitVector = 0
       */
      if (t_.getFieldType() != 0x0)
      {
         handleFieldTypes(clientID_,t_, _SPECIAL_INSERT);
      }

        insertIntoStoreAndIndex(clientID_,t_);        
      TSServer.getTransMgr().writeUndoRecord(clientID_, this,
	 TSDB._LOG_DELETE, t_);
      TSServer.getTransMgr().writeLogRecord(clientID_, this,
        TSDB._LOG_INSERT, t_);
   }


  final public Vector internalWaiters() {
      return _internalWaiters;
  }

   /**
    * Any exception, including a ClassCastException for a candidate that is not a SuperTuple,
    * yields false, as does an expired candidate.
    */
   public static boolean isCandidate(Object candidate_, SuperTuple query_)
   {
      try
      {
         if (((SuperTuple)candidate_).isExpired())
         {
	    return false;
         }
         return query_.matches((SuperTuple)candidate_);
      }
      catch (Exception e)
      {
	  if (Debug.ON) Debug.out("IsCandidate: " + e.getMessage());
         return false;
      }
   }

   protected final void log(String clientID_, String op_, SuperTuple argTuple_)
   throws CheckpointException
   {
      // The transaction ID comes from the client's current transaction and is passed with the
      // operation tuple to the checkpointer; nothing is logged when no checkpointer was supplied.
      int transID = TSServer.getTransMgr().getTransID(clientID_);
      if(Debug.ON) 
	  Debug.out("LOG->" + clientID_ + " " + 
		    transID + " " + op_ + " " + argTuple_);
      Tuple logTuple = null;
      try {
	 logTuple = new Tuple(op_, argTuple_);
      } catch (TupleSpaceException e) {
	  e.printStackTrace(); 
      }
      if (_checkpointer != null)
      {
         _checkpointer.logTransactionOperation(transID, logTuple, this);
      }
   }

    /**
     * Uses "MMDB" unless the config's TSDBTYPE option says otherwise; only the exact string
     * "SmallDB" selects TSSmallDB. Any other value, for example "smalldb", falls back to TSMMDB,
     * with a message when it differs from TSMMDB._DB_TYPE.
     */
    public static TSDB makeTSDB(String tsName_, Checkpointer checkpointer_, ConfigTuple configTuple_)
    {
	TSDB retValue = null;
	String dbType = "MMDB";

	if (configTuple_ != null) {
	    dbType = configTuple_.getOptionString("TSDBTYPE", dbType);
	}
	if (dbType.equals("SmallDB")) {
	    retValue = new TSSmallDB(tsName_, checkpointer_, configTuple_);
	} else {
	    if (!dbType.equals(TSMMDB._DB_TYPE)) {
		Debug.out(0, "DBType " + dbType + " does not exist defaulting to MMDB");
	    }
	    retValue = new TSMMDB(tsName_, checkpointer_, configTuple_);
	}
	return retValue;
    }

    /**
     * Visits every field and handles each XMLField it finds. On insert, it builds a TupleTree from
     * the field's XML string, giving it the source tuple's ID, timestamp and expire time, and
     * records the tree root's ID in the field. On delete, it consumes the tuples whose origTupleID
     * index equals this tuple's ID, running that scan once for each XMLField.
     */
    private void
	processXMLField(String clientID_,SuperTuple t_,int type_)
   throws TSDBException, LMAbortedException
   {
      int        j;         // loopIndex
      Field      fPtr;      // Field Reference
      XMLField   xmlField;  // Quick Cast for XMLField type
      TupleTree  tt=null;         // To generate a tree


      j = t_.numberOfFields();
      xmlField = null;
      
      for (int i=0; i < j; i++)
      {
         try
         {
            fPtr = t_.getField(i);
         }
         catch (TupleSpaceException tse)
         {
            Debug.out(0,tse);
            throw new TSDBException(tse.getMessage()+
                                    "Invalid Field Reference!");
         }

         if (fPtr instanceof XMLField)
         {
            xmlField = (XMLField)fPtr;

            switch (type_)               // Switch on caller type.
            {                            // _SPECIAL_INSERT or _SPECIAL_DELETE
                                         //
            case _SPECIAL_INSERT:
               //
               //  if the tree has been generated then leave it be.


               if (xmlField.getRootTuple() == null)
               {
            	   /*****************
            	    * First we get the XML String, the original TupleID,
            	    * the Time Stamp, and the expire time
            	    *****************/
                  String xField = (String)xmlField.getValue();
                  TupleID origTupleID = t_.getTupleID();
            	   
                  /******************
            	    *  From the original tuple now we get the 
                   *  timestamp and expire time.
            	    ******************/
            	   
            	   
                  try {
                     // The tree is built against this store and client, so any failure is reported
                     // to the caller as a TSDBException.
                     tt = new TupleTree(xField, this, clientID_, t_.getTimeStamp(), t_.getExpire(), 
            		                   origTupleID);
            	   }
                  catch (TupleSpaceServerException tsse) {
            	      Debug.out(0,tsse);
                      throw new TSDBException(tsse.getMessage());
            	   }

            	    /*
            	    * set the root tuple in the XMLField of t
                   */
            	   TupleID tid = tt.getRoot().getTupleID();
            	   // Once the root ID is recorded, a later reinsert of the same tuple, such as an
            	   // update or redo, skips tree generation.
            	   xmlField.setRootTuple(tid);

               }
               break;

            case _SPECIAL_DELETE:

               try
               {
            	  TupleID tid = t_.getTupleID();
                  // Selects derived tuples whose "origTupleID" index equals this tuple's numeric
                  // ID.
                  Tuple template = new Tuple(new IndexQuery("origTupleID",tid.getID()));

                  /* consume the tuples whose origTupleID refers
                   * to this tuple
                   */
                  consumingScanTuple(clientID_, template);
               }
               catch (Exception e)
               {
            	   Debug.out(0,e);
                  throw new TSDBException("Exception while deleting XML Tuples! "+
                		                    e.getMessage());
               }
               break;

            default:
               throw new TSDBException("Invalid call to ProcessXML!");
            }
         }
      }
   }

   protected void readCtlInfo(ObjectInputStream in_)
   throws CheckpointException
   {
   }


   /**
    * Replays a logged operation with a null client during recovery. A tuple without an ID is
    * skipped with a message. TSDBExceptions are reported and swallowed, while an unknown operation
    * name throws an Error, which is not caught here.
    */
   public final synchronized void redo(String op_, SuperTuple val_)
      throws LMAbortedException
   {
      if (Debug.ON) Debug.out(2,
         "Redoing[" + op_ + "," + val_ + "]");
      if (val_.getTupleID() == null) {
        Debug.out (0, "Redo Error: Tuple uniqueId is null");
        return;
      }
      try
      {
         if (op_.equals(_LOG_INSERT))
         {
            TupleID id = val_.getTupleID();
            // Raising the counter past the logged ID before re-inserting means new IDs continue after
            // the replayed ones; setUniqueID never lowers it.
            setUniqueID(id.getUniqueID() + 1);
            insertTuplePlain(null, val_);
         }
         else if (op_.equals(_LOG_DELETE))
         {
            // A logged delete is replayed by ID, so the tuple needs only its TupleID to be
            // removed.
            deleteTupleById(null, (TupleID)val_.getTupleID());
         }
         else {
            throw new Error("Unknown REDO operation: " + op_);
         }
      }
	  catch (TSDBException e) {
            Debug.out (0, "ReDo Error: " + e.getMessage());
	    Debug.out (1, e);
	  }
   }

    /**
     * Field 0 of the argument is the sequence number to deregister. A value of 0 removes every
     * registration from every client. Otherwise a registration is removed only when its sequence
     * number is equal and its response object is the same instance; for example, 5 sent by client
     * A removes A's registration 5 but not B's registration 5.
     */
    public final synchronized void removeExternalWaiter(SuperTuple argTuple_, TSResponse clientResp_) throws TupleSpaceException {
	Debug.out("dereg=" + argTuple_);
	Integer dereg = (Integer) argTuple_.getField(0).getValue();
	Vector waiters = waiters();
	synchronized (waiters) {
	    for (int i = 0; i < waiters.size(); i++) {
		SuperTuple waitTuple = (SuperTuple) waiters.elementAt(i);
		SuperTuple argTuple = (SuperTuple) waitTuple.getField(0).getValue();
		Debug.out("Waiter=" + waitTuple);
		Integer seqNum = (Integer) argTuple.getField(2).getValue();
		if (dereg.intValue() == 0 ||
		    (dereg.equals(seqNum) &&
		     (clientResp_ == argTuple.getField(3).getValue()))) {
		    // Decrementing i re-reads the element that shifted into this index.
		    waiters.removeElementAt(i);
		    i--;
		}
	    }
	}
    }

   /**
    * Purges every blocker whose field 2 equals the client ID by setting its field 0 to null, then
    * notifies all waiters. The purged threads resume once this method releases the monitor, see
    * the null and throw LMAbortedOKException. wakeup() runs even when nothing was removed.
    */
   public final synchronized void removeInternalWaiter(String clientID_)
   {
      Vector iWaiters = internalWaiters();

      try
      {
         for (int i = 0; i < iWaiters.size(); ++i)
         {
            Tuple waiter = (Tuple)iWaiters.elementAt(i);
                if (clientID_.equals(((String)waiter.getField(2).getValue())))
                {
               Debug.out("removeInternalWaiter(): remove element for: "+clientID_);
               iWaiters.removeElementAt(i);
                    --i;
                    //
                    // set this to null; the blocked thread checks the value
                    // when it wakes up and throws the purged exception
                    //
                    Field resField = waiter.getField(0);
                    resField.setValue(null);
                 }
          }
          //
          // this is to simply wake up the purged to check for its value
          //
          wakeup();
         }
      catch (Exception e)
      {
	  Debug.out(0,e);
      }
   }

  public abstract Tuple  scanAllTuple(String clientID_)
	   throws TSDBException, LMAbortedException;
  
  public abstract Tuple  scanTuple(String clientID_, SuperTuple queryTuple_)
	   throws TSDBException, LMAbortedException;
  
  /**
   * Only raises the counter, so replaying IDs out of order never moves it backwards.
   */
  synchronized void setUniqueID (int newUniqueID) {
    if (newUniqueID > _uniqueID) {
      _uniqueID = newUniqueID;
    }
  }

   /**
    * Applies the operation named in an undo record, with the names reversed by insertTuplePlain:
    * undoing an insert arrives as _LOG_DELETE and deletes by ID. Re-inserting goes through
    * insertTuplePlain, which writes fresh undo and log records for this client. A null TupleID is
    * reported but processing continues, and unknown names throw an Error.
    */
   public final synchronized void undo(String  clientID_,String op_, SuperTuple val_)
   throws LMAbortedException
   {
      if (Debug.ON) Debug.out("Undoing[" + op_ + "," + val_ + "]");

      if (val_.getTupleID() == null) {
	Debug.out (0, "Undo Error: Tuple uniqueId = 0");
      }
      try
      {
         if (op_.equals(_LOG_INSERT))
         {
            insertTuplePlain(clientID_,val_);
         }
         else if (op_.equals(_LOG_DELETE))
         {
            deleteTupleById(clientID_, (TupleID)val_.getTupleID());
         }
         else {
            throw new Error("Unkown UNDO operation: " + op_);
         }
      }
      catch (TSDBException e) {
	Debug.out (0, "Undo failure: " + e.getMessage());
	if (Debug.ON) Debug.out (0, e);
      }
   }

   /**
    * Requires the tuple to already have an ID, which it keeps; only the timestamp is refreshed
    * before it goes through insertTuplePlain.
    */
   public final synchronized TupleID updateTuple(String clientID_,SuperTuple t_)
      throws TSDBException, CheckpointException, LMAbortedException
   {
      if (t_.getTupleID() == null) {
        throw new TSDBException ("No TupleID in Update Tuple");
      }
      t_.setTimeStamp(new Date().getTime());

      insertTuplePlain(clientID_,t_);

      return t_.getTupleID();
   }

    public abstract void verifyTransaction(String clientId_) throws LMAbortedException;

  /**
   * Callers lock this vector directly in removeExternalWaiter, as well as this store's monitor.
   */
  final public Vector waiters() {
      return _waiters;
  }

   //
   // do a wakeup on the synch object
   //
   public final synchronized void wakeup()
   {
      // Wakes every thread blocked in the blocking methods; each re-checks its own blocker field
      // and waits again if that field is unchanged.
      notifyAll();
   }

}
