/*
 * Keeps a tuple space's tuples in memory in a growable table of Partition objects, addresses each
 * stored tuple by an MMTupleID (partition number plus offset), and maps each TupleID's unique id
 * to that address through a fixed array or, for large ids, a HashMap. Writes go through writeTuple
 * into insertIntoStoreAndIndex, which picks a freed slot or a fresh partition position, stores the
 * tuple, indexes it through the IndexManager and locks it for the writing client. Deletes go
 * through deleteTupleNS, which unindexes and removes the tuple and queues its position per client
 * until cleanupTransaction frees it. Queries are built as QueryPlan objects and applied to this
 * store, and locking goes to a LockManager but is skipped for a null client, for "ignore client
 * id" and for transactions whose locking attribute is false. writeTuple and deleteTupleNS pass
 * undo and log records to the TransactionManager, and checkpoints are written by dumpCtlInfo and
 * dumpTuples and read back by readCtlInfo.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.Query;
import com.ibm.tspaces.server.CheckpointException;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.ExpireManager;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSDBException;
import com.ibm.tspaces.server.TSFBasic;
import com.ibm.tspaces.server.TSFactory;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TSServerRuntimeException;
import com.ibm.tspaces.server.TransactionManager;
import com.ibm.tspaces.server.TransactionRecord;
import com.ibm.tspaces.server.util.Configuration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class TSMMDB extends TSDB implements TSLogTypes
{
/**
 * Number of tuples dumpTuples writes between calls to ObjectOutputStream.reset(); with 10 the
 * stream is reset after the 10th, 20th, 30th tuple and so on.
 */
private static int _RESET =  10;
/**
 * Partition objects indexed by partition number; entries from _partHWM up to _partCurrentMax are
 * null, and insertIntoStoreAndIndex swaps in a larger array when every entry is used.
 */
Object[] _partTable;
int _partCount;
/**
 * Current length of _partTable: starts at 64 and doubles on growth, capped at _MAX_PARTITIONS,
 * giving the sequence 64, 128, 256, 512, 1000.
 */
int _partCurrentMax;
/**
 * Next partition number to create; every shown path increments it together with _partCount, so
 * _partCount - 1 names the newest partition.
 */
int _partHWM;
/**
 * Head of a LIFO list of freed storage positions (partition, offset); insertIntoStoreAndIndex
 * reuses the head before asking any partition for fresh space.
 */
EmptyTupleSlot _firstETS;
/**
 * Pool of spare EmptyTupleSlot objects, filled by freeEmptyTupleSlot and drained by
 * newEmptyTupleSlot, with _freeETSCount holding its length.
 */
EmptyTupleSlot _freeETSList;
int _freeETSCount;
IndexManager _indexManager;
/**
 * Cap on the spare-object pool; once reached, released EmptyTupleSlot objects are dropped rather
 * than pooled.
 */
static final int _MAX_FREE_ETS = 10000;
static final int _MAX_PARTITIONS = 1000;
public final static String _DB_TYPE = "MMDB";
private LockManager _lockManager = null;
private LockEntry   _spaceLock = null;
private TransactionManager _transManager = null;

private final static int MM_ARRAY_MAX = 16384;
/**
 * Maps unique ids 0..16383 straight to their MMTupleID; the lookup methods compare against the
 * literal 16384, which has to stay equal to MM_ARRAY_MAX.
 */
private MMTupleID _MMTupleArray[] = new MMTupleID[MM_ARRAY_MAX];
/**
 * Holds the MMTupleID for unique ids of 16384 and above, keyed by Integer.
 */
private HashMap _MMTupleHash = new HashMap();

// List of 'pending free' entries
// key = clientIDString Value = Vector of MMTupID
private HashMap _pendingFree = new HashMap(100);

/**
 * Index name to the SuperTuple that created it, kept so dumpCtlInfo can write each index
 * definition into a checkpoint and readCtlInfo can recreate it.
 */
private HashMap _IndexConfig = new HashMap();
/**
 * Config tuple passed to the constructor, written out as the Configuration record by dumpCtlInfo;
 * null when none was given.
 */
private ConfigTuple _config = null;


private final static boolean LOCAL_DEBUG = false;



private static String _className="com.ibm.tspaces.server.tsmmdb.TSMMDB";
private static TSLogger _logger = TSLogger.getLogger();


public void XXXX()
{
    String methodName = _className + ".XXXX()";
    Debug.proc(methodName, "enter...");
}


/**
 * Starts empty: no tuples, no partitions, empty slot lists, and a 64-entry partition table whose
 * partitions are only created by the first inserts.
 */
public TSMMDB(String tsName_,
              Checkpointer checkpointer_,
              ConfigTuple configTuple_) { super(tsName_, checkpointer_);

   super.setDBType(_DB_TYPE);

   String methodName = "TSMMDB.constructor()";
   boolean isFIFO = false;
   Configuration configuration = (Configuration)TSReference.getRef(Configuration.class);


   _tupleCount  = 0;
   _partCount = 0;
   _partHWM = 0;
   _firstETS = null;
   _freeETSList = null;
   _freeETSCount = 0;

   // The Galaxy and Admin spaces ignore the server-wide ResultOrderFIFO setting; for other spaces
   // it is the default that the config tuple's own option may override.
   if (!tsName_.equals("Galaxy") && !tsName_.equals("Admin"))
       isFIFO = configuration.getBooleanValue("Server", "ResultOrderFIFO" , false);

   if (configTuple_ != null) {

      _config = configTuple_;  // Save off the config info...

      isFIFO = configTuple_.getOptionBoolean("ResultOrderFIFO", isFIFO);

   }

  _indexManager = new IndexManager(this);

   // FIFO result order is provided by a TimeStamp Index over Long values; the tuple's fields
   // follow the order indexCreate reads them: name, class, config, rebuild flag.
   if (isFIFO) {

         if (TSLogger.traceOn)
             _logger.text(270340L, _className, "<init>",
                "TSMMDB: isFIFO: " + tsName_);

      try {
         ConfigTuple ct = new ConfigTuple("TimeStamp Index");
         Tuple t = new Tuple("TimeStamp Index", Long.class, ct, new Boolean(true));

         indexCreate(null, t);

      } catch (TupleSpaceException tse) {
         _logger.error(methodName, "init problems");
         _logger.exception(516L,_className, "<init>", tse);
      }
   }

   // Both managers are looked up in the TSReference registry rather than created here.
   _lockManager = (LockManager) TSReference.getRef(LockManager.class);
   _transManager = (TransactionManager) TSReference.getRef(TransactionManager.class);

   _spaceLock = new LockEntry();

   _partCurrentMax = 64;
   _partTable = (Partition[]) new Partition[_partCurrentMax];
   for (int i=0;i < _partCurrentMax; i++)
         _partTable[i] = null;
}

/**
 * Returns the value of the first tuple matching the query under lock mode 1, or null when none
 * matches; query failures reach the caller as TSServerRuntimeException from findTupleHandle.
 */
public synchronized SuperTuple readTuple(String clientID_, SuperTuple queryTuple_) {

	ResultTuple found;

	found = findTupleHandle(clientID_, queryTuple_);
	if (found == null) return(null);

	return(found.getValue());
}



/**
 * Reads tuples by id with space lock mode 3 and tuple lock mode 1, leaving them stored.
 */
public synchronized SuperTuple[] readTuplesById(String clientID_, TupleID[] tupleIDs_) 
              throws TSDBException {

	return(privateReadTuplesById(clientID_, tupleIDs_, 3, 1));
}

/**
 * Same as readTuplesById but with space mode 4 and tuple mode 2, the modes takeLockedTuplesById
 * also uses before deleting.
 */
public synchronized SuperTuple[] getTuplesById(String clientID_, TupleID[] tupleIDs_) 
              throws TSDBException {

	return(privateReadTuplesById(clientID_, tupleIDs_, 4, 2));
}


/**
 *  Performs a "Read all" type operation.
 * @param tupleIDs_  array of TupleIDs
 * @return  Array of Tuples corresponding to TupleIDs
 * 
 * Returns null for elements in result array that no longer map to a physical tuple.
 * 
 * This code now performs the following operations
 * 
 *  1. Lock space with requested mode
 *  2.  For EACH tuple
 *  (a) Lock Tuple with request mode.
 *  (b)  Map tuple to physical address
 *  (c)  Get tuple from physical address
 *  (d)  Check to make sure it is not expired, and TupleIDs ARE same
 *  (d1)   If stage (d) is ok, then copy into return structure
 *  (d2   If stage (d) is NOT ok, unlock tuple, set return element to NULL
 *  
 */


private SuperTuple[] privateReadTuplesById(String clientID_, TupleID[] tupleIDs_,
                                   int spaceLockMode_, int tupleLockMode_) 
              throws TSDBException {

   TupleID tid = null;
   SuperTuple cur = null;
   MMTupleID mmTID = null;
   boolean problems = false;
   boolean ok = true;
   String msg = null;


   // The space lock is taken once for the whole batch, before any tuple lock.
   lockSpace(clientID_, _tsName, spaceLockMode_);

   int num = tupleIDs_.length;
   // Result slots line up with the input: result[i] stays null whenever tupleIDs_[i] could not be
   // locked or no longer resolves to a live, unexpired tuple with that same TupleID.
   SuperTuple[] result = new SuperTuple[num];

   // Put in Request order...
   for (int i = 0; i < num; i++) {
	   problems = false;
	   msg = null;

      tid = (TupleID)tupleIDs_[i];
        // A null id aborts the whole call with InvTupleID, even when earlier ids are already
        // locked.
        if (tid == null) { 
            _logger.text(516L, _className, "readTuplesById",
                         "TSMMDB(" + this + ") TupleID was null.");
            throw new TSDBException("InvTupleID");
       }
	   
	   try {
		    ok = lockTuple(clientID_, _tsName, tid, tupleLockMode_);
	   } catch (LMAbortedException lmae) {
		   result[i] = null;
		   if (TSLogger.traceOn) {
			   msg = "Failure to get lock:  clientID(" + clientID_ + ") "  +
					" TSName(" + _tsName + ")  TID(" + tid + ") " +
					" LockMode(" + LockManager._Mode[tupleLockMode_] + ")";

	           _logger.text(270340L, _className,
	        		   "readTupleById", msg );
		   }
		   	   // fall through to bottom of loop..
	         continue;
	   }

	   if (ok) {
          mmTID = getMMTupleID(tid);
           if (mmTID == null) {
              msg = "TupleID no longer maps to a physical address.   TSMMDB(" + this + 
                    "), TID(" + tid + ")";
		    	problems = true;
            }
           else if ((cur = privateFetchTuple(mmTID)) == null) {
        	  msg = "The Tuple corresponding to TID(" + tid +
        	        ") and MMTid(" + mmTID + ")" +
        	        " in TSMMDB(" + this + ") does not exist.";
		    	problems = true;
           }
           else if (cur.isExpired() ) {
        	  msg = "The Tuple corresponding to TID(" + tid +
        	        ") and MMTid(" + mmTID + ")" +
        	        " in TSMMDB(" + this + ") has expired.";
		    	problems = true;
           }
            	   
           else if (! cur.getTupleID().equals(tid)) {
             msg = "The Tuple corresponding to this TID(" + tid + ") has " +
            	   "MMTID(" + mmTID + ") and actual TID(" + cur.getTupleID() + ") and " +
            	   "TupleValue[[" + cur + "]].";
              problems = true;

           }
          if (TSLogger.traceOn && (msg != null)) {
	           _logger.text(270340L, _className,
	        		   "readTupleById", msg );
          }
		   
		   // The tuple lock just taken is released early when the tuple proves unusable, so failed
		   // ids do not stay locked.
		   if (problems) {
		      result[i] = null;
		      unlockTuple(clientID_, _tsName, tid, true);
		   }
		   else
		      result[i] = cur;
	   }   // lock is ok.
	   
   else { 
	      result[i] = null;
		   if (TSLogger.traceOn) {
			   msg = "Failure to get lock:  clientID(" + clientID_ + ") "  +
					" TSName(" + _tsName + ")  TID(" + tid + ") " +
					" LockMode(" + LockManager._Mode[tupleLockMode_] + ")";

	           _logger.text(270340L, _className,
	        		   "readTupleById", msg );
		   }
	   }
	} 

   return(result);

}

/**
 * Returns every tuple matching the query, each as one field of a single plain Tuple, using lock
 * mode 1.
 */
public synchronized Tuple scanTuple(String clientID_, SuperTuple query_) throws TSDBException {

	Vector res = createResultSet(clientID_, query_, 1);
	return(convertToPlainTuple(res));
}

/**
 * Deletes by id but swallows any TSDBException after printing its stack trace, so the caller sees
 * no failure; deleteTuplesByIdWithE passes the exception on.
 */
public synchronized void deleteTuplesById(String clientID_, TupleID[] tids_)
                throws TSDBException
        {
		try {
        privateDeleteTuplesById(clientID_, tids_);
		} catch (TSDBException tsdbe) {
			if (TSLogger.traceOn)
			    _logger.debug("DebugMsg:  Exception caught in DeleteTuplesById()");
			tsdbe.printStackTrace();
		}
	}

/**
 *  Deletes arbitrary Tuple[[IDs]], throws exceptions if IDs are bogus
 */
public synchronized void deleteTuplesByIdWithE(String clientID_, TupleID[] tids_)
                throws TSDBException
{
   privateDeleteTuplesById(clientID_, tids_);
}

private void oldPrivateDeleteTuplesById(String clientID_, TupleID[] tids_)
                throws TSDBException
{
   SuperTuple cur=null;
   MMTupleID mmTID = null;
   TupleID tid = null;


   int numTids = tids_.length;

   lockSpace(clientID_, _tsName, 4);   // Always Update mode...

   int retryMax = 4;
   int retryCount = 1;
   boolean ok = false;

   for (int i = 0; i < numTids; i++) {
       retryCount = 1;
	   while (true) {
		    mmTID = getMMTupleID(tids_[i]);
	   	    if (mmTID == null)
	   	         throw new TSDBException("TSDB0024", tids_[i]);

            cur = privateFetchTuple(mmTID);

            if ((cur == null) || (! cur.getTupleID().equals(tids_[i])))
                 throw new TSDBException("DeleteFailureNF", tids_[i]);
            else
               ok = lockTuple(clientID_, _tsName, (TupleID)mmTID, 2);
            if (ok) {
               deleteTupleNS(clientID_, mmTID);
               return;
            }
            else if (retryCount++ >= retryMax)
            	 break;
	   }           // retry loop
    }              // main loop...
}

/**
 * Deletes each id in order under a space lock in mode 4 and tuple locks in mode 2, stopping at the
 * first id that cannot be resolved or locked; tuples deleted before that point stay deleted.
 */
private void privateDeleteTuplesById(String clientID_, TupleID[] tupleIDs_)
throws TSDBException
{
    String methodName = _className + ".privateDeleteTuplesById()";
    SuperTuple cur=null;
    MMTupleID mmTID = null;
    TupleID tid = null;
    boolean ok = true;
    boolean problems = false;
    int tupleLockMode = 2;
    String msg = null;

    int numTids = tupleIDs_.length;

    lockSpace(clientID_, _tsName, 4);   // Always Update mode...

   for (int i = 0; i < numTids; i++) {
 	   problems = false;
	   msg = null;

	   tid = (TupleID)tupleIDs_[i];
       if (tid == null) { 
    	     msg = "TupleID: index(" + i + ") in TSMMDB(" + this + ") was null";
          _logger.error(methodName, msg);
          throw new TSDBException("InvTupleID");

       }
	   
	   // An aborted lock request skips this id silently: it is neither deleted nor reported.
	   try {
		    ok = lockTuple(clientID_, _tsName, tid, tupleLockMode);
	   } catch (LMAbortedException lmae) {
		   // fall through loop...
		   continue;
	   }

	   if (ok) {
          mmTID = getMMTupleID(tid);
          if (mmTID == null) {
        	  // The tuple lock is released before throwing so the failed id is not left locked;
        	  // unlockTupleAfterError logs rather than throws if that release itself fails.
        	  unlockTupleAfterError(clientID_, _tsName, tid);
        	  msg = "No physical tuple corresponds to tid clientID(" + clientID_ + ") " +
        	        " TSName(" + _tsName + ")  TID(" + tid + ") " +
              " LockMode(" + LockManager._Mode[tupleLockMode] + ")";
        	   if (TSLogger.traceOn)
        		   _logger.error(methodName, msg);

        	  throw new TSDBException("TSDB0024", tid);
          }
           
           cur = privateFetchTuple(mmTID);
           // The TupleID check guards against a position that now holds a different tuple.
           if ((cur == null) || (! cur.getTupleID().equals(tid))) {

        	  if (cur == null)
        		  msg = "Internal Fetch returned NULL for MMTupleID(" + mmTID + ")";
        	  else
        		  msg = "Internal Fetch returned tuple with a DIFFERENT TID." +
        		        "Requested TID(" + tid + ") Found TID(" + cur.getTupleID() + ")";


        	  unlockTupleAfterError(clientID_, _tsName, tid);
        	   msg = msg + " clientID(" + clientID_ + ") " +
        	               " TSName(" + _tsName + ")  TID(" + tid + ") " +
                    " LockMode(" + LockManager._Mode[tupleLockMode] + ")";
       	       if (TSLogger.traceOn)
					_logger.error(methodName, msg);
        	  
    		   throw new TSDBException("TSDB023", tid);
    	   }
           else
              deleteTupleNS(clientID_, mmTID);
	   }
	   else {  
    	  // A false result means the tuple disappeared while waiting; because unlock errors are
    	  // only logged here, LOCKING_ERROR below is what the caller receives.
    	  unlockTupleAfterError(clientID_, _tsName, tid);
    	  msg = "Failure to get lock:  clientID(" + clientID_ + ") " +
    	        " TSName(" + _tsName + ")  TID(" + tid + ") " +
                    " LockMode(" + LockManager._Mode[tupleLockMode] + ")";

		   if (TSLogger.traceOn)
				_logger.error(methodName, msg);

		   throw new TSDBException("LOCKING_ERROR", tid);
	   }
   } 
}


private void debugExamineDeleteTuples(String clientID_, TupleID[] tids_)
              throws TSDBException {

  SuperTuple cur=null;
  MMTupleID mmTID = null;

  int numTids = tids_.length;

}
private void printError(int marker) {

	_logger.debug("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
	_logger.debug("EE(" + marker + ") DeleteTupleByID Error              EE");
	_logger.debug("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
}

/**
 * Deletes ids without taking any locks, for callers that already hold them; ids with no MMTupleID
 * mapping are skipped, but a mapping to an empty position or a different tuple throws
 * DeleteFailureNF.
 */
private void deleteTuplesByIdWithoutLocks(String clientID_, TupleID[] tids_)
              throws TSDBException {

  SuperTuple cur=null;
  MMTupleID mmTID = null;

  int num = tids_.length;

   for (int i = 0; i < num; i++) {

	   mmTID = getMMTupleID(tids_[i]);
	   if (mmTID != null) {
          cur= privateFetchTuple(mmTID);
           if ((cur == null) || (! cur.getTupleID().equals(tids_[i]))) {
              _logger.error("TSMMDB.deleteTuplesByID", "delete failed.  Non-existent ID:");
              throw new TSDBException("DeleteFailureNF", tids_[i]);
          }

          deleteTupleNS(clientID_, mmTID);
       }
   }
}


public final synchronized TupleID writeTuple(String clientID_,
                                          SuperTuple t_)
                                          throws TSDBException {
      // Returns null instead of throwing when memory is short, so callers must check the result.
      if (!TSServer.memoryAvailable())
         return null;

      // A missing TupleID is built from the server name and a fresh unique id.
      if (t_.getTupleID() == null) {
         TupleID tid = new TupleID(_serverName, getUniqueID());
         t_.setTupleID(tid);
      }
      // A zero timestamp means unstamped; updateTuple relies on this by zeroing the replacer's
      // timestamp before writing it.
      if (t_.getTimeStamp() == 0) {
         timestamp(t_);
      }

      // Expiry is checked after stamping, so an already expired tuple is not stored and the caller
      // gets null.
      if (t_.isExpired())
         return null;

      // Field-type handling runs with mode 1 on write and with mode 2 on delete in deleteTupleNS.
      if (t_.getFieldType() != 0) {
         handleFieldTypes(clientID_, t_, 1);
      }
      insertIntoStoreAndIndex(clientID_, t_);

      // The undo record for a write is a Delete of the same tuple; a null or "ignore client id"
      // client gets neither undo nor log record.
      if ((clientID_ != null) && !clientID_.equals("ignore client id")) {
         _transManager.writeUndoRecord(clientID_, this, "Delete", t_);
         _transManager.writeLogRecord(clientID_, this, "Write", t_);
      }

      // The ExpireManager is fetched lazily on first need, here and in deleteTupleNS.
      if (t_.getExpire() > 0) {
          if (_expireManager == null)
              _expireManager = (ExpireManager) TSReference.getRef(ExpireManager.class);
          _expireManager.addTuple(this, t_);
      }
      return t_.getTupleID();
   }


/**
 * Replaces one tuple: the one named by the template's TupleID or, when it has none, the first
 * match that lockTupleByQuery locks is deleted, and the replacer is written under that same
 * TupleID.
 */
public final synchronized TupleID updateTuple(String clientID_,
                                        SuperTuple template,
                                        SuperTuple replacer)
      throws TSDBException {
   TupleID tid = template.getTupleID();
   boolean alreadyLocked = false;

   if (tid == null) {
      tid = lockTupleByQuery(clientID_, template);
      alreadyLocked = true;
   }
   if (tid != null) {
      TupleID[] tids = new TupleID[1];
      tids[0] = tid;
      // The query path already holds the tuple lock, so its delete must not lock again; the id
      // path deletes with locking.
      if (alreadyLocked) // Tuple already locked
         this.deleteTuplesByIdWithoutLocks(clientID_, tids);
      else
         this.privateDeleteTuplesById(clientID_, tids);

      replacer.setTupleID(tid);
      // Zeroing the timestamp makes writeTuple stamp the replacement afresh.
      replacer.setTimeStamp(0);
      // When the write yields null the old tuple is already deleted and null is returned.
      if (writeTuple(clientID_, replacer) == null)
         return null;

      return tid;
   }
   else {
      // No TupleID in the template and no query match gives TSDB0005.
      throw new TSDBException("TSDB0005");
   }
}

      /**
       * Reads under update-mode locks, then deletes without taking more locks. Only ids that were
       * read are passed to the delete; ids that came back null are left in place.
       */
      public synchronized SuperTuple[] takeLockedTuplesById(String clientID_, TupleID[] tupleIDs_)
              throws TSDBException
 {
	SuperTuple[] resultArray;

	// Space mode 4 and tuple mode 2 mean each returned tuple is locked before the lock-free delete
	// runs.
	resultArray = privateReadTuplesById(clientID_, tupleIDs_, 4, 2);
	for (int i = 0; i < tupleIDs_.length; i++)
		if (resultArray[i] != null)
			deleteTuplesByIdWithoutLocks(clientID_, new TupleID[] { tupleIDs_[i] });

	return(resultArray);
  }


/**
 * Chooses a storage position in this order: the most recently freed position on _firstETS, else
 * the next free offset of the newest partition, else a new partition, growing _partTable first
 * when it is full.
 */
public synchronized void insertIntoStoreAndIndex(String clientID_, SuperTuple obj_) throws TSDBException {

   int insertPart = -1;
   int insertOffset = -1;
   Partition part = null;
   // Taking the freed position here also unlinks it from _firstETS.
   EmptyTupleSlot nextEmpty = newFreeTupleSlot();
   MMTupleID mmTupleId=null;
   TupleID    tid=null;
   int i,oldmax;
   boolean ok = false;

   if (TSLogger.traceOn) 
       _logger.text(1056772L, _className, "insertIntoStoreAndIndex",
                    "object "+ obj_);

   if (!lockSpace(clientID_, this._tsName, 4))
         throw new TSDBException("LOCKING_FAILURE");

   if (nextEmpty != null) {
      insertPart = nextEmpty._thisPart;
      insertOffset = nextEmpty._thisOffset;
      // Once its partition and offset are copied out, the EmptyTupleSlot object goes back to the
      // spare pool.
      freeEmptyTupleSlot(nextEmpty);
   } else {
      // The first insert into an empty store creates partition 0.
      if (_partCount == 0) {
         part = new Partition(0);
         insertPart = 0;
         insertOffset = part.nextAvailable();
         _partCount++;
         _partHWM++;
         _partTable[0] = part;
      } else {
         part = (Partition) _partTable[_partCount - 1];
         // Only the newest partition is asked for fresh space; room left in older partitions comes
         // back only through freed positions.
         if (part.spaceAvail()) {
            insertPart = part._partNumber;
            insertOffset = (int) part.nextAvailable();
         } else {
            if (_partHWM < _partCurrentMax) {
               part = new Partition(_partHWM);
               _partTable[_partHWM] = part;
               _partCount++;
               insertPart = _partHWM++;
               insertOffset = part.nextAvailable();
            }
            else if(_partHWM >= _partCurrentMax){
                   if(_partCurrentMax >= _MAX_PARTITIONS)
                       throw new TSDBException("TSDBFull", new Integer(4096000));
                   oldmax = _partCurrentMax;
                   _partCurrentMax *= 2;
                   if(_partCurrentMax > _MAX_PARTITIONS)
                       _partCurrentMax = _MAX_PARTITIONS;
                   Partition[] tmpPartTable = new Partition[_partCurrentMax];
                   for(i=0;i < oldmax;i++)
                       tmpPartTable[i] = (Partition)_partTable[i];
                   for(;i < _partCurrentMax;i++)
                       tmpPartTable[i] = null;
                   _partTable = (Object[])tmpPartTable;
                   part = new Partition(_partHWM);
                   _partTable[_partHWM] = part;
                   _partCount++;
                   insertPart = _partHWM++;
                   insertOffset = part.nextAvailable();
               }
          }
        }
      }

   // part is still null when a freed position was reused, so it is looked up by partition number.
   if (part == null) 
        part = (Partition) _partTable[insertPart];

   try {
         part.insertTuple(obj_, insertOffset);
   } catch(TupleSpaceException e){
         _logger.exception(270852L, _className, "insertIntoStoreAndIndex", e);
         throw new TSDBException("IISAIExc", e);
   }

   // Index the tuple
   try {
         // If indexing fails, the stored tuple is removed and its position freed at once so store
         // and indexes agree before the exception propagates.
         _indexManager.indexTuple(obj_, insertPart, insertOffset);
   } catch(TupleSpaceException tse){
         if (TSLogger.traceOn)
               _logger.exception(270852L, _className, "insertIntoStoreAndIndex", tse);
         part.deleteTuple(insertOffset);
         addFreeTupleSlot(insertPart, insertOffset);
         throw new TSDBException("IISAIExc", tse);
   } catch(OutOfMemoryError e){
         _logger.message(4108L, _className, "insertIntoStoreAndIndex", "TS_MMDB0003E");
         _tupleCount--;

         part.deleteTuple(insertOffset);
         addFreeTupleSlot(insertPart, insertOffset);
         _logger.error("TSMMDB.InsertAndStoreIntoIndex()", "Ran out of Memory");
         throw new TSDBException("IISAIExc", e);
   }

   // The count and the id mapping change only after both storing and indexing succeeded.
   _tupleCount++;
   mmTupleId = new MMTupleID(insertPart, insertOffset);

   tid = obj_.getTupleID();
   setMMTupleIDArray(tid, mmTupleId);

   // Now lock the tuple that was just inserted, using the clientID_ that was passed in.
   ok = lockTuple(clientID_, _tsName, tid, 2);
   if (!ok) {
		_logger.error("TSMMDB.insertIntoStoreAndIndex", "Unable to lock TupleID " + tid);
		_logger.message(12292L, _className, "insertIntoStoreAndIndex", "Unable to lock TupleID " + tid);
		throw new TSDBException("Tuple Lock Error for W lock", tid);
   }
   if (TSLogger.traceOn)
       _logger.text(270340L, _className, "insertIntoStoreAndIndex",
                    "Inserted: " + tid + " " + obj_);
}

/**
 * Reads name, class, config and rebuild flag from fields 0 to 3, creates the index and records the
 * definition for checkpoints; returns the index status tuple, or null when a field or the creation
 * raises TupleSpaceException.
 */
public synchronized Tuple indexCreate(String clientID_, SuperTuple t_) throws TSDBException {
   String iname;
   try {
      iname = (String) t_.getField(0).getValue();
      Class iclass = (Class) t_.getField(1).getValue();
      ConfigTuple ct = (ConfigTuple) t_.getField(2).getValue();
      Boolean rebuild = (Boolean) t_.getField(3).getValue();

      _indexManager.indexCreate(iname, iclass, ct, rebuild);
      _IndexConfig.put(iname, t_);
   } catch (TupleSpaceException tse) {
      
      _logger.exception(4612L, _className, "indexCreate", tse);
      return null;
   }
   return _indexManager.indexStatus(iname);
}

/**
 * Looks the index up by the name in field 0; a TupleSpaceException yields null.
 */
public Tuple indexStatus(String clientID_, SuperTuple t_) throws TSDBException{
   try{
      if (TSLogger.traceOn)
         _logger.text(532484L, _className, "indexStatus",
			     "tuple "+ t_);
      String iname = (String) t_.getField(0).getValue();
      return _indexManager.indexStatus(iname);
   } catch (TupleSpaceException tse) {
      _logger.exception(12804L, _className, 
				       "indexStatus", tse);
      return null;
   }
}

/**
 * Drops the index and its checkpoint record; failures are only logged.
 */
public synchronized void indexDestroy(String clientID_, SuperTuple t_) throws TSDBException {
   try {
      if (TSLogger.traceOn)
         _logger.text(532484L, _className, "indexDestroy",
                      "tuple "+ t_);
      String iname = (String) t_.getField(0).getValue();

      _indexManager.indexDestroy(iname);
      _IndexConfig.remove(iname);
   } catch (TupleSpaceException tse) {
      _logger.exception(12804L, _className, 
				       "indexDestroy", tse);
   }
}

public TTreeRoot getIndex(String name_) {
   return (TTreeRoot) _indexManager.getIndex(name_);
}

/**
 * Deletes every tuple under space lock mode 2 and returns how many were removed. Each partition is
 * scanned from offset 0 up until as many tuples as its starting count were found, so a partition
 * holding 3 tuples at offsets 0, 5 and 9 stops after offset 9 instead of probing all 4096.
 */
public synchronized int deleteAll(String clientID_) throws TSDBException {

   int totalTupleCount= 0;
   SuperTuple cur;
   // One MMTupleID is reused for every position; deleteTupleNS clones it before queuing, so the
   // reuse does not corrupt the pending-free list.
   MMTupleID mmTID = new MMTupleID();

   lockSpace(clientID_, _tsName, 2);

    for (int partNum=0;partNum < _partCount; partNum++) {

   	
         // The count is read before deleting so the loop bound does not shrink as deletions
         // proceed.
         int partTupleCount = (int) ((Partition)_partTable[partNum]).getCount();
         int thisPartTupleCounter = 0;

         for (int j=0; (j < 4096 && thisPartTupleCounter < partTupleCount); j++) {
        	 mmTID._partitionNumber = partNum;
        	 mmTID._offset = j;
             cur = ((Partition)_partTable[partNum]).fetchTuple(mmTID);
             if (cur != null) {
                deleteTupleNS(clientID_, mmTID);
                totalTupleCount++;
                thisPartTupleCounter++;
          }
      }
    }

   return(totalTupleCount);
}

/**
 * Counts matches by building the full result set under lock mode 1; a null set counts as 0.
 */
public synchronized int countTuple(String clientID_, SuperTuple t_) throws TSMMDBException {
   Vector res;
   res = createResultSet(clientID_, t_, 1);

   if (res != null)
       return (res.size());

   return 0;
}

/**
 * Returns the first match under lock mode 1, or null; a TSDBException from the query is rethrown
 * unchecked as FindTupleExc.
 */
private ResultTuple findTupleHandle(String clientID_, SuperTuple queryTuple_) {

   ResultTuple resultTuple = null;  // For input Queries, ID must be null...
   try {
      resultTuple = createResult(clientID_, queryTuple_, 1);  // Lock mode ==  1
   }
   // occurs in case of an exception during scan or an invalid query
   catch(TSDBException e){
      if (TSLogger.traceOn)
            _logger.exception(8708L, _className, "findTupleHandle", e);
      throw new TSServerRuntimeException("FindTupleExc", e);
   }

   return resultTuple;
}



/**
 * Removes the tuple at mmTID_ without taking locks: drops its TupleID mapping, its expire entry
 * and its index entries, decrements the count and clears the partition position.
 */
private void deleteTupleNS(String clientID_, MMTupleID mmTID_)
                       throws TSDBException
{

   SuperTuple tuple;
   tuple = ((Partition)_partTable[mmTID_._partitionNumber]).fetchTuple(mmTID_);
   // An empty position throws DeleteTupErr before anything is changed.
   if (tuple == null) {
      _logger.error("TSMMDB.deleteTuple()", "Invalid MMTupleID " + mmTID_);
      _logger.text(12292L, _className, "deleteTuple",
                   "Invalid MMTupleID " + mmTID_);
      throw new TSDBException("DeleteTupErr");
   }

   if (tuple.getFieldType()!=0) {
      handleFieldTypes(clientID_, tuple, 2);
   }

   TupleID tid = tuple.getTupleID();
   removeMMTupleIDArray(tid);

   if (tuple.getExpire() > 0) {
      if (_expireManager == null)
          _expireManager = (ExpireManager) TSReference.getRef(ExpireManager.class);
      _expireManager.removeTuple(this, tuple);
   }
   _indexManager.deleteTuple(mmTID_, tuple);
   _tupleCount--;

   ((Partition)_partTable[mmTID_._partitionNumber]).deleteTuple(mmTID_._offset);

   // Put on 'to be freed' list, but only if we were given a clientID
   if (clientID_ != null) {
      // Freed positions are held per client until cleanupTransaction, so no insert reuses them
      // before then; with a null client the position is neither queued nor put on _firstETS here.
      Vector okToFree = (Vector) _pendingFree.get(clientID_);
      if (okToFree == null) {
          okToFree = new Vector(32);
          _pendingFree.put(clientID_, okToFree);
      }
      if (TSLogger.traceOn)
          _logger.text(532484L, _className, "DeleteTuple",
             "Pending free: " + mmTID_);

      // A clone is queued because callers such as deleteAll keep mutating the MMTupleID they
      // passed in.
      okToFree.addElement(mmTID_.clone());
   }

   // The log records Expire instead of Delete for an expired tuple; the undo record is a Write,
   // the inverse of writeTuple's Delete undo record.
   String operation = "Delete";
   if (tuple.isExpired())
      operation = "Expire";

   _transManager.writeUndoRecord(clientID_, this, "Write", tuple);
   _transManager.writeLogRecord(clientID_, this, operation, tuple);
}


/**
 * Returns every position this client's deletes queued onto the _firstETS free list, then drops the
 * client's queue; a client with nothing queued returns at once.
 */
public synchronized void cleanupTransaction(String clientID_) {

   MMTupleID mmTID = null;
   Enumeration enumeration;

      Vector okToFree = (Vector) _pendingFree.get(clientID_);
      if (okToFree == null)
           return;

      enumeration = okToFree.elements();
      while (enumeration.hasMoreElements()) {
           mmTID = (MMTupleID) enumeration.nextElement();
           if (TSLogger.traceOn)
               _logger.text(532484L, _className, "cleanupTransaction",
                  "Free: " + mmTID);

           addFreeTupleSlot(mmTID._partitionNumber, mmTID._offset);
     }

      _pendingFree.remove(clientID_);
      
}

/**
 * True for a null or "ignore client id" client and for a client that still has a transaction
 * record; false once that record is gone.
 */
public boolean verifyTransaction(String clientID_) {

	if ((clientID_ != null) && (! clientID_.equals("ignore client id"))) {

	    TransactionRecord transRec = _transManager.getTransRecord(clientID_);
	    if (transRec == null) {
	    	if (TSLogger.traceOn)
	            _logger.text(270340L, _className, "verifyTransaction",
	                     "clientID_(" + clientID_ + ")  Not found." + 
	                     " Perhaps Transaction was already aborted?");
	    	return false;
	    }
	}

    return true;
}

/**
 * Deletes the tuples carried as field values of resultTuples_ through deleteTuplesByIdWithE; any
 * failure, including a field that is not a SuperTuple, is wrapped as DEFAULT.
 */
private void removeTupleSet(String clientID_, Tuple resultTuples_) throws TSDBException
{
    try {
        int num = resultTuples_.numberOfFields();
        TupleID[] tids = new TupleID[num];
        for (int i=0; i < num; i++) {
           SuperTuple rt = (SuperTuple)resultTuples_.getField(i).getValue();  // deref the field object
           tids[i] =  rt.getTupleID();
        }

        deleteTuplesByIdWithE(clientID_, tids);
    }
    catch(Exception e) {
    	throw new TSDBException("DEFAULT", e);
   }
}

/**
 * Packs each ResultTuple's value as a field of a new Tuple; a null set gives an empty Tuple, and
 * values that fail to add are logged and left out.
 */
private Tuple convertToPlainTuple(Vector resultSet_) {
   Tuple res = new Tuple();
   ResultTuple rt;
   Enumeration e;

   if (resultSet_ != null) {
      e = resultSet_.elements();
      while (e.hasMoreElements()) {
         rt = (ResultTuple) e.nextElement();
         try {
            res.add(rt.getValue());
            } catch (TupleSpaceException te) {
                _logger.exception(8708L, _className, "convertToPlainTuple", te);
            }
         }
      }
   return res;
}

/**
 * Builds a QueryPlan with its last flag false, where createResult passes true, and returns all
 * matches it produces.
 */
private Vector createResultSet(String clientID_, SuperTuple queryTuple_, int lockMode_) throws TSMMDBException {
   QueryPlan queryPlan;

   queryPlan = new QueryPlan(this, clientID_, queryTuple_, lockMode_, false);

   return queryPlan.apply(this);
}

/**
 * Turns an argument whose first field is a Query into a Tuple wrapping the plan's TSQuery,
 * configured with lock mode 1 and "ignore client id"; empty tuples and tuples without a leading
 * Query come back unchanged.
 */
protected SuperTuple getQuery(SuperTuple argTuple_) throws TSDBException {
   QueryPlan qp =null;
   TSQuery tsq;
   Tuple tuple;

   try {
      // Is it a query ?
     
      if (argTuple_.numberOfFields() <=0)
          return argTuple_;
     
      if (!(argTuple_.getField(0).getValue() instanceof Query))
         return argTuple_;
      try {
         qp = new QueryPlan(this, "ignore client id", argTuple_, 1, true);
      }catch(TSMMDBException tsmmdbe){
         if (TSLogger.traceOn)
            _logger.text(270340L, _className, "getQuery",
                         "Could not create query plan object");
         throw new TSDBException("QueryPlanExc", tsmmdbe);
      }

      tsq = qp.getTSQuery();
      tsq.config(this, "ignore client id", 1);
      tuple = new Tuple(tsq);
      return tuple;
   } catch (TupleSpaceException tse) {
      if (TSLogger.traceOn)
            _logger.text(270340L, _className, "getQuery",
                "Could not create query tuple");
      throw new TSDBException("QueryTupExc", tse);
   }
}

/**
 * Applies the plan and keeps only the first element of the result set, or null when the set is
 * null or empty.
 */
private ResultTuple createResult(String clientID_, SuperTuple queryTuple_, int lockMode_)
throws TSMMDBException {

   QueryPlan queryPlan = new QueryPlan(this, clientID_, queryTuple_, lockMode_, true);

   Vector resultSet = queryPlan.apply(this);
   ResultTuple resultTuple = null;

   if ((resultSet != null) && (resultSet.size() > 0))
      resultTuple = (ResultTuple) resultSet.firstElement();
   return resultTuple;
}

/**
 * Takes a spare EmptyTupleSlot from the pool, allocating a new one only when the pool is empty.
 */
EmptyTupleSlot newEmptyTupleSlot() {

   EmptyTupleSlot ets;

   if ((_freeETSCount > 0) && (_freeETSList != null)) {
      ets = _freeETSList;
      _freeETSList = _freeETSList._nextEmpty;
      _freeETSCount--;
   }
   else {
      ets = new EmptyTupleSlot();
   }
   return ets;
}

/**
 * Pushes the spare object onto the pool until it holds 10000; past that the object is left for
 * garbage collection.
 */
private void freeEmptyTupleSlot(EmptyTupleSlot slot_) {

   if (_freeETSCount < _MAX_FREE_ETS) {
      slot_._nextEmpty = _freeETSList;
      _freeETSList = slot_;
      _freeETSCount++;
   }

   // else just throw it on the floor
}

/**
 * Records a free position at the head of _firstETS, so the most recently freed position is reused
 * first.
 */
void addFreeTupleSlot(int partNumber, int offset) {

   EmptyTupleSlot slot = newEmptyTupleSlot();

   slot._nextEmpty = _firstETS;
   slot._thisPart = partNumber;
   slot._thisOffset = offset;
   _firstETS = slot;
}

/**
 * Pops and returns the head of _firstETS, or null when no freed position is waiting.
 */
private EmptyTupleSlot newFreeTupleSlot() {
    EmptyTupleSlot slot = _firstETS;
    EmptyTupleSlot previous = null;

    if (slot != null) {
       if (previous == null)
          _firstETS = slot._nextEmpty;
       else
          previous._nextEmpty = slot._nextEmpty;
       return(slot);
    }
    return slot;
}

public static TSFactory defaultFactory() {
    return new TSFBasic();
}

/**
 * Synchronized entry point; internal callers already holding the monitor use privateFetchTuple.
 */
public synchronized SuperTuple fetchTuple(MMTupleID mmTID_){

    return privateFetchTuple(mmTID_);
 }

 /**
  * Returns whatever the partition holds at the offset, null for an empty position; it checks
  * neither expiry nor TupleID, so callers compare TupleIDs themselves.
  */
 private SuperTuple privateFetchTuple(MMTupleID mmTID_){

	 int partNum = mmTID_._partitionNumber;
     SuperTuple retval = ((Partition)_partTable[partNum]).fetchTuple(mmTID_);
     return retval;
}

/**
 * Ids below 16384 go in _MMTupleArray and others in _MMTupleHash; for example id 100 lands in
 * _MMTupleArray[100] and id 20000 under key Integer(20000).
 */
protected synchronized void setMMTupleIDArray(TupleID tupleid, MMTupleID mmTID_) {
  
	int tid = tupleid.getUniqueID();
	if (tid >= 16384)
		_MMTupleHash.put(new Integer(tid), mmTID_);
	else
	    _MMTupleArray[tid] = mmTID_;
}

/**
 * Clears the mapping in whichever store setMMTupleIDArray used for this id.
 */
protected synchronized void removeMMTupleIDArray(TupleID tupleID_) {

	int tid = tupleID_.getUniqueID();
	if (tid >= 16384)
		_MMTupleHash.remove(new Integer(tid));
	else
	     _MMTupleArray[tid] = null;
 }

 /**
  * Returns null when the id has no current mapping, which callers treat as a deleted tuple.
  */
 public synchronized MMTupleID getMMTupleID(TupleID tupleID_) {

	 MMTupleID mmTID_ = null;
	 int tid = tupleID_.getUniqueID();

	 if (tid >= 16384)
		 mmTID_ = (MMTupleID) _MMTupleHash.get(new Integer(tid));
	 else
		 mmTID_ = _MMTupleArray[tid];

	 return(mmTID_);
 }


/**
 * dumpTuples dumps out all tuples
 *
 */

protected synchronized void dumpTuples(ObjectOutputStream out_) throws CheckpointException {

   MMTupleID id = new MMTupleID();
   SuperTuple tuple;
   int count = 0;

   try {
      for (int i = 0; i < _partCount; i++) {
         // Every offset 0..4095 of each partition is probed; expired tuples are skipped and so are
         // left out of the checkpoint.
         for (int j = 0; j < 4096; j++) {
            id._partitionNumber = i;
            id._offset = j;
            tuple = ((Partition) _partTable[i]).fetchTuple(id);

            if (tuple != null) {
                if (tuple.isExpired()) {
                    if (TSLogger.traceOn)
                        _logger.text(532484L, _className, "dumpTuples",
                          "> Expired " + tuple);
                }
                else {

                   if (TSLogger.traceOn)
                       _logger.text(1056772L, _className, "dumpTuples",
                     ">"+ tuple );

                   out_.writeObject(tuple);
                   count++;
                   // Resetting every _RESET writes clears the stream's table of already written
                   // objects, which otherwise keeps every dumped tuple referenced; objects shared
                   // across a reset are written again in full.
                   if ((count%_RESET) == 0) {  out_.reset(); }
                }
            }
         }
      }

      if (TSLogger.traceOn)
    	  _logger.debug("--->>> TSMMDB.dumpTuples: " + _tsName + " dumped " + count);

      // A final reset leaves no back-references for whatever is written to the stream next.
      out_.reset();
   } catch (IOException e) {
      throw new CheckpointException("CheckpointIOE", e.getMessage());
   }

}



/**
 * Writes control records in the order readCtlInfo expects: an optional Configuration tuple, one
 * IndexCreate tuple per recorded index, then an empty Tuple as end marker; IOException becomes
 * CheckpointIOE while other exceptions are only logged.
 */
protected synchronized void dumpCtlInfo(ObjectOutputStream out_) throws CheckpointException {

   if (TSLogger.traceOn)
       _logger.text(1056772L, _className, "dumpCtlInfo",
                    "instance " + this);

   try {
      if (_config != null) {
         Tuple ctl = new Tuple("Configuration", _config);
         out_.writeObject(ctl);
      }

      Iterator it = _IndexConfig.values().iterator();
      while (it.hasNext()) {
         SuperTuple configInfo = (SuperTuple) it.next();
         Tuple ctl = new Tuple("IndexCreate", configInfo);
         out_.writeObject(ctl);
      }

      Tuple endCtlInfo = new Tuple();
      out_.writeObject(endCtlInfo);

   } catch (IOException e) {
      throw new CheckpointException("CheckpointIOE", e.getMessage());
   } catch (Exception e){
      _logger.exception(12804L, _className, "dumpCtlInfo", e);
   }
}

/**
 * Reads tuples until the empty end marker, recreating each IndexCreate index through indexCreate;
 * every exception, including the InvCtlInfo thrown for an unknown record kind, reaches the caller
 * as CheckpointIOE.
 */
protected synchronized void readCtlInfo(ObjectInputStream in_)
   throws CheckpointException {

   if (TSLogger.traceOn)
       _logger.text(1056772L, _className, "readCtlInfo",
                    "instance " + this);

   try {
      while (true) {
         Tuple tin = (Tuple) in_.readObject();
         if (TSLogger.traceOn)
             _logger.text(532484L, _className, "readCtlInfo",
                          "tuple "+ tin);

         if (tin.numberOfFields() == 0)
            break;

         if (((String) tin.getField(0).getValue()).equals("Configuration")) {
            SuperTuple t = (SuperTuple) tin.getField(1).getValue();
         }
         else if (((String) tin.getField(0).getValue()).equals("IndexCreate")) {
            SuperTuple t = (SuperTuple) tin.getField(1).getValue();

            indexCreate(null, t);
         }
         else
            throw new CheckpointException("InvCtlInfo");
      }

   } catch (Exception e) {
      throw new CheckpointException("CheckpointIOE", e.getMessage());
   }
}




LockEntry getSpaceLock() {
   return _spaceLock;
}


/**
 *  "lock" the requested tuple  (blocks until granted)
 */

public boolean lockTuple(String clientID_, String space_, TupleID tupleID_, int lockMode_) {
	
	MMTupleID mmTID = null;

	// No client id, or "ignore client id", means no transaction, so the call succeeds without
	// locking.
	if ((clientID_ == null) || (clientID_.equals("ignore client id")))
		return true;

    // A missing transaction record means the client is unknown or already aborted, reported as
    // LMAbortedException, which batch callers catch per id.
    TransactionRecord transRec = _transManager.getTransRecord(clientID_);
    if (transRec == null) {	
    	if (TSLogger.traceOn)
            _logger.text(270340L, _className, "lock ERROR",
                    "lock TupleID(" + tupleID_ + ") clientID(" + clientID_ + ") not found -- perhaps it was already aborted?");
    	throw new LMAbortedException("InvClientID");
    }
       
    if (transRec.getLockingAttribute() == false) 
    	return true;

    mmTID = getMMTupleID(tupleID_);
    // Locking an id with no live tuple throws instead of waiting for a lock.
    if ((mmTID == null) || (privateFetchTuple(mmTID) == null)) {
	    if (TSLogger.traceOn)
	            _logger.text(270340L, _className, "lock ERROR",
	                 "lockTuple(): Attempted to lock a null tuple." +
	                 "Space(" + space_ + ") tupleID(" + tupleID_ + ") " +
	                 "client id(" + clientID_ + ")" +
	                 "trans ID(" + transRec.getTransID() + ")");
       throw new LMAbortedException("DFLT_EXC", "Lock error: Attempted to lock a null tuple.");
    }

    // Blocks until the LockManager grants the lock, passing 30L as the last argument.
    _lockManager.lockTuple(this, transRec, space_, tupleID_, lockMode_, 30L);

    // The tuple may have been removed while waiting for the lock; if so, release it again.
    mmTID = getMMTupleID(tupleID_);
    if ((mmTID != null) && (privateFetchTuple(mmTID) != null))
       return true;

    // This is the only false result, returned after releasing the lock early.
    _lockManager.unlockTuple(this, transRec, space_, tupleID_, true);
    return false;
}


/**
 * Applies the same bypass rules as lockTuple; every path that returns gives true, so failure shows
 * only as a thrown exception.
 */
public boolean lockSpace(String clientID_, String space_, int lockMode_) {

    if ((clientID_ != null) && (! clientID_.equals("ignore client id"))) { 
   
          TransactionRecord transRec = _transManager.getTransRecord(clientID_);
          if (transRec == null) {	
        	if (TSLogger.traceOn)
                  _logger.text(270340L, _className, "lock ERROR",
                    "lock Space(" + space_ + ") clientID(" + clientID_ + ") not found -- perhaps it was already aborted?");
        	throw new LMAbortedException("InvClientID");
          }
             
          if (transRec.getLockingAttribute() == false) 
        	  return true;

       _lockManager.lockSpace(this, transRec, space_, lockMode_, 30L);

    } // if lock required...
    return true;
}

/**
 * lockTuple locks the first tuple matching the query then returns its id
 *
 * param clientID_      current client nid thread
 * param queryTuple_ Query objects
 * return lockTuple returns the ID of locked tuple
 */

   public synchronized TupleID lockTupleByQuery(String clientID_, SuperTuple queryTuple_) throws TSDBException {

   if (TSLogger.traceOn)
           _logger.text(532484L, _className, "lockTuple",
               "clientID "+clientID_+" queryTuple "+ queryTuple_);

   ResultTuple resultTuple = null;

   // "scan", lock the result, then return TID of that one tuple...
   // query contains TupleID's, but tid better be null so that we do
   // not end up with something that was deleted.

   try {
       // Lock mode 2 makes the query itself lock the first match; a query error is logged and
       // treated as no match, giving null.
       resultTuple = createResult(clientID_, queryTuple_, 2);
   } catch (TSDBException e) {
       _logger.exception(516L, _className, "lockTuple", e);
   }
   if (resultTuple == null) return null;

   // Since lock was obtained as part of createResult(), no need to
   // explicitly lock here...

   return resultTuple._tuple.getTupleID();
}



/**
 * Locks every match in mode 2 through the query and returns their TupleIDs in result-set order, or
 * an empty array when nothing matches.
 */
public TupleID[] lockTuplesByQuery(String clientID_, SuperTuple query_) throws TSDBException {
   int size=0;
   ResultTuple rt;

   Vector res = createResultSet(clientID_, query_, 2);
   if (res != null)
      size = res.size();

   TupleID[] result = new TupleID[size];
   for (int i=0; i < size; i++) {
      rt = (ResultTuple)res.elementAt(i);
      result[i] = rt._tuple.getTupleID();
   }
   return(result);
}

/**
 * Locks each id in mode 2 under a space lock in mode 4 and reports per id whether the lock held; a
 * null id throws, leaving the ids before it locked.
 */
public boolean[] lockTuplesById(String clientID_, TupleID[] tupleIDs_, String lockOwner_)
                          throws TSDBException
{
   int  arrayLength = tupleIDs_.length;
   boolean[] resultArray = new boolean[arrayLength];

   lockSpace(clientID_, _tsName, 4);
   

   for (int i=0; i < arrayLength; i++) {
      if (tupleIDs_[i] == null) {
         _logger.error("TSMMDB.lockTuplesById", "TupleID was null.");
         _logger.text(516L, _className, "lockTuplesById",
              "TSMMDB " + this + " TupleID was null.");
         throw new TSDBException("InvTupleID");
      }

      resultArray[i] = lockTuple(clientID_, _tsName, tupleIDs_[i], 2);
   }
  return(resultArray);
} 
/**
 * Unlocks early and logs instead of throwing, so an error path can release a lock without hiding
 * the error it is about to raise.
 */
public void unlockTupleAfterError(String clientID_, String tsName_, TupleID tid_) {

String methodName = _className + ".unlockTupleAfterError()";
String msg = null;

    try {
    	unlockTuple(clientID_, tsName_, tid_, true);	
    } 
    catch (Exception e) {
        msg = "General error during error Unlock." +
	   		  "  clientID("  + clientID_ + ")" +
	   		  " TSName(" + tsName_ + ")" +
	   		  " TID(" + tid_ + ")";
	   	_logger.error(methodName, msg, e);
    }  
}

 /**
  * Mirrors lockTuple's rules: nothing to do without a client or with locking off,
  * LMAbortedException when the transaction record is gone.
  */
 void unlockTuple(String clientID_, String space_, TupleID tupleID_, boolean early_)  {

	if ((clientID_ == null) || (clientID_.equals("ignore client id"))) {
		return;
	}
    TransactionRecord transRec = _transManager.getTransRecord(clientID_);
    if (transRec == null) {	
    	if (TSLogger.traceOn)
                _logger.text(270340L, _className, "unlock ERROR",
                "unlock TupleID(" + tupleID_ + ") clientID(" + clientID_ + ") not found -- perhaps it was already aborted?");
    	throw new LMAbortedException("InvClientID");
    }
       
       if (transRec.getLockingAttribute() == false) 
    	   return;


      _lockManager.unlockTuple(this, transRec, space_, tupleID_, early_);
}


/**
 * Same rules as unlockTuple, applied to the space lock.
 */
public void unlockSpace(String clientID_, String space_, boolean early_)  {


   if ((clientID_ == null) || (clientID_.equals("ignore client id"))) {
         return;
      }
       TransactionRecord transRec = _transManager.getTransRecord(clientID_);
       if (transRec == null) {	
       	if (TSLogger.traceOn)
                   _logger.text(270340L, _className, "unlock ERROR",
                   "unlock Space(" + space_ + ") clientID(" + clientID_ + ") not found -- perhaps it was already aborted?");
       	throw new LMAbortedException("InvClientID");
       }
          
          if (transRec.getLockingAttribute() == false) 
       	   return;

         _lockManager.unlockSpace(this, transRec, space_, early_);
   }

   int testlock(String space_, TupleID tupleID_) {
      return _lockManager.testLock(this, space_, tupleID_);
   }

    /**
     * Returns 0 when there is no client, otherwise the mode the LockManager reports for this
     * transaction; throws LMAbortedException when the transaction is gone.
     */
    public int getTransactionLockmode(String space_, TupleID tupleID_, String clientID_) {
        if ((clientID_ == null) || (clientID_.equals("ignore client id")))
             return 0;

        TransactionRecord transRec = _transManager.getTransRecord(clientID_);
        if (transRec == null) {
			if (TSLogger.traceOn)
				_logger.text(270340L, _className, "getTransactionLock",
						"clientID_ " + clientID_ + ": Transaction does not exist (perhaps already aborted)");
			throw new LMAbortedException("InvClientID");
		}
        
        return _lockManager.getTransactionLockmode(this, space_, tupleID_, transRec);
   }


 public TransactionRecord getTransactionRecord(String clientID_) {

	String methodName = _className + ".getTransactionRecord()";
	Debug.proc(methodName, "enter...");

    return _transManager.getTransRecord(clientID_);
 }


 /**
  * Logs the index's string form only while tracing is on.
  */
 public void printIndex(String indexName_) {
   Object index;

   index = (Object) _indexManager.getIndex(indexName_);
   if (TSLogger.traceOn)
        _logger.text(1056772L, _className, "printIndex",
                   indexName_ +" : "+index);
}

public void printStructIndex() {
   Object index;

   index = (Object) _indexManager.getIndex("Structure Index");
   if (TSLogger.traceOn)
       _logger.text(1056772L, _className, "printStructIndex",
                     "StructureIndex : "+index);
}

/**
 * Prefixes the base class status with this space's name and tuple count.
 */
public String status() {
   StringBuffer sb = new StringBuffer();

   sb.append("TSMMDB: Name=" + _tsName + " Count=" + _tupleCount);
   sb.append("\n");
   sb.append(super.status());
   return(sb.toString());
}

public String toString() {
   StringBuffer sb = new StringBuffer(512);

   sb.append("TSMMDB: Name=" + _tsName + " Count=" + _tupleCount);
   return sb.toString();
}

}
