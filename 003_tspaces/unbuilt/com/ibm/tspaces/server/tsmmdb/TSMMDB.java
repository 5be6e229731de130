package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.lock.LockManager;
import com.ibm.tspaces.query.Query;
import com.ibm.tspaces.server.CheckpointException;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSDBException;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TransactionManager;
import com.ibm.tspaces.server.handler.TSFSmallTS;
import com.ibm.tspaces.server.handler.TSFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The TSMMDB class is the main memory implementation of the TSDB object.
 */
public class TSMMDB extends TSDB
{
  /**
   * Holds Partition objects; only the first _partCount slots are filled, and loops cast each entry
   * to Partition.
   */
  Object[] _partTable;        /* Array of Partitions.             */
  int    _partCount;     /* Number of Partitions in _partTable. */
  /**
   * Starts at 64 and doubles as the table grows, capped at _MAX_PARTITIONS (64, 128, 256, 512,
   * 1024 cut back to 1000).
   */
  int    _partCurrentMax;  /* Number of slots in _partTable. */
  int    _partHWM;       /* Index of next free slot in _partTable. */
  /**
   * Head of the chain of deleted slots that inserts reuse before growing a partition.
   */
  EmptyTupleSlot _firstETS;      /* Pointer to first empty tuple slots. */
  /**
   * Pool of spent EmptyTupleSlot objects, kept so they need not be reallocated; unrelated to which
   * tuple slots are free.
   */
  EmptyTupleSlot _freeETSList;   /* List of empty tuple slots for reuse. */
  int    _freeETSCount;  /* Count of empty tuple slots in _freeETSList. */
  IndexManager _indexManager;

  /**
   * Caps the _freeETSList pool; slots freed beyond this are simply dropped.
   */
  final static int _MAX_FREE_ETS    = 10000;             /* Limit numbers of free ETS's. */
  /**
   * Upper bound on partitions; with 4096 slots each the space holds at most 4,096,000 tuples.
   */
  final static int _MAX_PARTITIONS  = 1000;
  final public static String _DB_TYPE = "MMDB";

  /**
   * Set by every lock() call and read by the scan and result methods to choose tuple-level or
   * space-level lock handling.
   */
  private int _lockGranularity;  // Last method call to set the lock mode
                                 // (1 = space level, 2 = tuple level).
  private LockManager _lockManager = null;
  private TransactionManager  _transManager = null;
  
  /**
   * TupleIDs with a unique id below this are found by direct array index; larger ids go through
   * _MMTupleHash.
   */
  private static final int MM_ARRAY_MAX = 1024;
  private MMTupleID[] _MMTupleArray = new MMTupleID[MM_ARRAY_MAX];
  private Hashtable _MMTupleHash = new Hashtable();
  private Hashtable _IndexConfig = new Hashtable();
  private ConfigTuple _config = null;

  public TSMMDB(String tsName_, Checkpointer checkpointer_, ConfigTuple configTuple_)
  {
    super(tsName_, checkpointer_);
    _tupleCount = 0;          /* Total tuples in the database.    */
    _partCount = 0;           /* Number of Partitions in _partTable. */
    _partHWM = 0;             /* HWM of _partTable.               */
    _firstETS = null;         /* Pointer to first empty tuple slots     */
    _freeETSList = null;      /* List of empty tuple slots for re-use.  */
    _freeETSCount = 0;        /* Count of empty tuple slots in _freeETSList. */

    // Result order defaults to non-FIFO; the Galaxy and Admin spaces ignore the server-wide
    // setting.
    boolean isFIFO = false;
    if (!tsName_.equals("Galaxy") && !tsName_.equals("Admin"))
      isFIFO = TSServer.getConfiguration().getBooleanValue("Server", "ResultOrderFIFO", false);
    if (configTuple_ != null)
    {
      _config = configTuple_;
      // A per-space ConfigTuple option overrides the server default.
      isFIFO = configTuple_.getOptionBoolean("ResultOrderFIFO", isFIFO);
    }
    
    // Must exist before the FIFO branch below, since indexCreate registers the TimeStamp index
    // with it.
    _indexManager = new IndexManager(this);

    if (isFIFO)
    {
      if (Debug.ON) Debug.out("TSMMDB: isFIFO: " + tsName_);

      try
      {
        // Create TimeStamp index
        ConfigTuple ct = new ConfigTuple("TimeStamp Index");
        Tuple t = new Tuple("TimeStamp Index", Long.class, ct, new Boolean(true));
        // A null client skips the space lock, as there is no transaction yet during construction.
        indexCreate(null, t); 
      } catch (TupleSpaceException tse) {
        // A failed index creation is logged only; the space still works, without FIFO ordering.
        Debug.out(tse);
      }
    }

    _lockManager = TSServer.getLockMgr();
    _transManager = TSServer.getTransMgr();
    
    // Initial partition table size; insertIntoStoreAndIndex doubles it when full.
    _partCurrentMax = 64;
    _partTable = new Partition[_partCurrentMax];
    for (int i = 0; i < _partCurrentMax; i++)
      _partTable[i] = null;

  }

  //--------------------------------
  // Add a tuple slot to the free list
  //--------------------------------
  void addFreeTupleSlot(int partNumber, int offset)
  {
    // Pushes the freed position on the front of _firstETS, so the most recently freed slot is
    // tried first.
    EmptyTupleSlot slot = newEmptyTupleSlot();
    slot._nextEmpty  = _firstETS;
    slot._thisPart   = partNumber;
    slot._thisOffset = offset;
    _firstETS = slot;

  }

  //-------------------------------------------------------------------
  // Remove and answer all tuples matching the query.
  //-------------------------------------------------------------------
  public synchronized Tuple consumingScanTuple(String clientID_, SuperTuple queryTuple_)
    throws TSDBException, LMAbortedException
  {
    // Removes every match, upgrading its lock to write mode (2) first so the deletes run under a
    // write lock.
    Vector answerSet = null;
    ResultTuple answerTuple = null;

    answerSet = createResultSet(clientID_, queryTuple_);

    //
    //this looks at the result and upgrades all tuples to write lock before
    //deleteing them
    //
    if(answerSet != null){
      // Tuple-level locks were taken per result, so each one is upgraded; otherwise the single
      // space lock is.
      if ( _lockGranularity == 2 ) {
        Enumeration e = answerSet.elements();

        while(e.hasMoreElements()){
          answerTuple = (ResultTuple) e.nextElement();

          upgradeTuplelock(clientID_, _tsName, answerTuple._tupleID, 
              2);
        }
      } else {
        upgradeSpacelock(clientID_, _tsName, 2);
      }
        
      // Deletes only after all upgrades succeed, so a lock abort leaves every tuple in place.
      removeTupleSet(clientID_,answerSet);
    }

    // A null result set yields an empty Tuple, not null.
    return convertToPlainTuple(answerSet);
  }


  //-------------------------------------------------------------------
  // Convert result set of tuples such as returned from a scan to a Tuple.
  //-------------------------------------------------------------------
  private Tuple convertToPlainTuple(Vector resultSet)
  {
    // Always returns a Tuple; with no results it has zero fields.
    Tuple res = new Tuple();

    if (resultSet != null)
    {
      Enumeration e = resultSet.elements();
      while(e.hasMoreElements())
      {
        ResultTuple rt = null;
        rt = (ResultTuple) e.nextElement();
        try
        {
          res.add( rt.getValue() );
        }
        catch (TupleSpaceException te)
        {
          // A field that cannot be added is logged and skipped, so the result may hold fewer
          // entries than the set.
          te.printStackTrace();
        }
      }
      return res;
    }
    // Nothing to convert.
    else
      return res;
  }

  //-------------------------------------------------------------------
  // Count the tuples matching the query.
  //-------------------------------------------------------------------
  public synchronized int countTuple(String clientID_, SuperTuple t)
    throws TSMMDBException,LMAbortedException {

      // Counting runs a full query, so it takes the same locks a scan would.
      Vector res = createResultSet(clientID_, t);
      if (res != null)
        return res.size();
      else
        return 0;

    }

  //-------------------------------------------------------------------
  // Generate a single matching tuple for a query.
  //-------------------------------------------------------------------
  private ResultTuple createResult(String clientID_, SuperTuple queryTuple_)
    throws TSMMDBException,LMAbortedException
  {
    // Get the Query Plan (If there is one).
    QueryPlan queryPlan = new QueryPlan(this, clientID_, queryTuple_, true);
    // The final true asks the plan for a single result; the plan may still return several
    // candidates, handled below.
    Vector resultSet = queryPlan.apply(this);
    ResultTuple resultTuple = null;

    //the following releases all of the locks other than the selected lock.
    //this way the transaction won't hold locks that they don't need.

    if ((resultSet != null) && (resultSet.size() > 0))
    {
      // The first candidate is the answer; the rest only need their locks dropped.
      resultTuple = (ResultTuple)resultSet.firstElement();
      //should drop it back to the lowest reasonible: in, inp, rd,
      //rdp drops to tuple level read lock

      // If space level lock demote to tuple level.
      if ( _lockGranularity == 1 ) {
        // With a space lock, it is lowered to a read lock on the chosen tuple so other tuples
        // become available.
        deEscalatelock(clientID_, _tsName, resultTuple._tupleID, 1);
      }
      else if(resultSet.size() > 1){
        Enumeration e = resultSet.elements();
        while(e.hasMoreElements()){
          ResultTuple unlockTuple = (ResultTuple) e.nextElement();
          if(unlockTuple != resultTuple) {
            // Tuple-level locks on the unchosen candidates are released, so the transaction keeps
            // only the lock it uses.
            unlock(clientID_, _tsName, unlockTuple._tupleID);
          }
        }
        return resultTuple;
      }
    }
    else {
      if ( _lockGranularity  == 1 ) {
        // No match under a space lock: the space lock is dropped rather than held for nothing.
        unlock(clientID_, _tsName);
      }
    }

    return resultTuple;
  }


  //-------------------------------------------------------------------
  // Generate a list of matching tuples for a query.
  //-------------------------------------------------------------------
  private Vector createResultSet(String clientID_, SuperTuple queryTuple_)
    throws TSMMDBException,LMAbortedException
  {
    // Get the Query Plan (If there is one).
    QueryPlan queryPlan = new QueryPlan(this, clientID_, queryTuple_, false);
    // The false flag asks the plan for all matches.
    return queryPlan.apply(this);
  }

  //-------------------------------------------------------------------
  // De-escalate a lock held on a tuple.
  //-------------------------------------------------------------------
  /** De-escalate a lock on a tuple to a lower lock mode.
   *  @param clientID_ ClientID Unique client identifier used to obtain a transaction identifier to perform the lock on behalf of.
   *  @param space_    Space name.
   *  @param mmTupleID_  MMTupleID, identifies which tuple the lock is to be de-escalated.
   *  @param lockMode_ The mode to the lock is to be changed to.
   *  @exception com.ibm.tspaces.lock.LMAbortedException Timeout or deadlock occurred.
   */
  public void deEscalatelock(String clientID_, String space_, MMTupleID mmTupleID_, int lockMode_)
    throws LMAbortedException
  {
    // A null client means no transaction; the call is a no-op, as in every lock helper here.
    int transID = 0;

    // No transaction manager being used.
    if (clientID_ == null)
      return;

    transID = _transManager.getTransID(clientID_);

    // -1 from the transaction manager means the client's transaction has already aborted.
    if ( transID == -1 ) 
    {
      if (Debug.ON) Debug.out("TSMMDB.deEscalate(tuple): " + clientID_ +": Transaction was already aborted");
      throw new LMAbortedException("Lock error: invalid clientID");
    }

    _lockManager.deEscalateLock(this, transID, space_, mmTupleID_, lockMode_);
  }

  //--------------------------
  // Generate a TSFactory
  //--------------------------
  public static TSFactory defaultFactory() { return new TSFSmallTS(); }

  //-------------------------------------------------------------------
  // Delete all the tuples.
  //-------------------------------------------------------------------
  public synchronized int deleteAll(String clientID_)
    throws LMAbortedException, TSDBException{
      // Takes a space write lock, then visits every slot of every partition.
      int count = 0; 
      SuperTuple cur = null; 
      MMTupleID id = new MMTupleID(); 

      //lock the space 
      lock(clientID_, _tsName, 2);
    
      for (int i = 0; i < _partCount; i++) { 
        // 4096 is the slot count of one partition; each slot index is probed directly.
        for(int j = 0; j < 4096; j++){
          id._partitionNumber = i;
          id._offset = j; 
          // A single MMTupleID is reused for each probe; deleteTuple must not keep a reference to
          // it.
          cur = ((Partition)_partTable[i]).fetchTuple(id); 

          if (cur != null){
            deleteTuple(clientID_, id); 
            count++;
          } 
        }
      }  
      return(count); 
    }

  //-------------------------------------------------------------------
  // Delete this exact tuple.
  //-------------------------------------------------------------------
  public synchronized void deleteExactTuple(String clientID_, SuperTuple queryTuple_) throws
   TSDBException, LMAbortedException
  {
    // Deletes only the first slot holding this very object (reference equality, not field match);
    // no match does nothing.
    SuperTuple cur = null;
    MMTupleID id = new MMTupleID();

    for (int i = 0; i < _partCount; i++) {
      for(int j = 0; j < 4096; j++){
        id._partitionNumber = i;
        id._offset = j;
        cur = ((Partition)_partTable[i]).fetchTuple(id);
        if (cur == queryTuple_) {
          deleteTuple(clientID_, id);
          return;
        }
      }
    }
  }

  //-------------------------------------------------------------------
  // Delete a tuple from the database.
  //-------------------------------------------------------------------
  private synchronized void deleteTuple(String clientID_,
      MMTupleID mmTupleId_)
    throws LMAbortedException, TSDBException
  {
    // Removes a stored tuple, its indexes and its id mapping, frees the slot and logs an undo
    // record; an empty slot throws.
    SuperTuple tuple = null;

    tuple = ((Partition)_partTable[mmTupleId_._partitionNumber]).fetchTuple(mmTupleId_);

    if ( tuple == null )
    {
      if (Debug.ON) Debug.out("Invalid MMTupleID: " + mmTupleId_);;
      throw new TSDBException("Error in DeleteTuple");
    }
    else
    {
      // Non-zero field types need extra handling in mode 2 before removal.
      if(tuple.getFieldType() != 0)
        handleFieldTypes(clientID_, tuple, 2);

      //This updates __MMTupleArray and MMTupleHash__
      removeMMTupleIDArray( tuple.getTupleID());

      // Index entries are removed while the tuple is still readable from its partition.
      _indexManager.deleteTuple(mmTupleId_, tuple); 
      _tupleCount--; 
      ((Partition)_partTable[mmTupleId_._partitionNumber]).deleteTuple(mmTupleId_._offset);
      // The slot becomes reusable only by inserts that find it unlocked; see newFreeTupleSlot.
      addFreeTupleSlot(mmTupleId_._partitionNumber,
          mmTupleId_._offset);
      // The undo record is "Write" so an abort can put the tuple back; the log record replays the
      // delete.
      TSServer.getTransMgr().writeUndoRecord(clientID_, this, "Write", tuple);	
      TSServer.getTransMgr().writeLogRecord(clientID_, this, "Delete", tuple);
    }
  }

  /**
   * Deletes by external TupleID; an unknown id, or a slot now holding a different tuple, throws.
   */
  public synchronized void deleteTupleById(String clientID_, com.ibm.tspaces.TupleID tupleID_)
    throws TSDBException, LMAbortedException{

    SuperTuple cur = null;
    Tuple result = new Tuple();

    //
    //do a lookup to the ID and then fetch
    //
    MMTupleID id = getMMTupleID(tupleID_);

    //
    //if Id not null retouch tupleID as a sanity check
    //
    if(id != null)
      cur = fetchTuple(id);

    // The slot may have been reused, so the stored tuple's id is compared before deleting.
    if(cur != null && cur.getTupleID().equals(tupleID_)){
      // Write-locks the tuple before deleting it.
      lock(clientID_, _tsName, id, 2);

      deleteTuple(clientID_, id);
    }
    else throw new TSDBException("delete failed. Non-existent id: "+tupleID_);
  }

  //-------------------------------------------------------------------
  // Delete tuples from the database.
  //-------------------------------------------------------------------
  public synchronized int deleteTuples(String clientID_, SuperTuple queryTuple_)
    throws LMAbortedException
  {
    // Repeats single find-and-delete until nothing matches; returns the number removed, 0 if none.
    int count = 0;
    SuperTuple cur = null;

    while ((cur = findAndDeleteTuple(clientID_, queryTuple_)) != null)
      count++;
    return count;
  }

  //-------------------------------------------------------------------
  // Output the control information whch will be checkpointed to disk.
  //-------------------------------------------------------------------
  protected synchronized void dumpCtlInfo(ObjectOutputStream out_)  throws CheckpointException
  {
    // Writes the space configuration and each index definition as tagged tuples, ended by an empty
    // Tuple that readCtlInfo stops on.
    Debug.out("DumpCtlInfo: "+this);
    try
    {
      if (_config != null)
      {
        Tuple ctl = new Tuple("Configuration", _config);
        out_.writeObject(ctl);
      }
      Enumeration enumeration = _IndexConfig.elements();
      while(enumeration.hasMoreElements())
      {
        SuperTuple configInfo = (SuperTuple) enumeration.nextElement();
        Tuple ctl = new Tuple("IndexCreate", configInfo);
        out_.writeObject(ctl);
      }

      // Write a terminating delimiter so that we can roll forward logged tuples.
      Tuple endCtlInfo = new Tuple();
      // This zero-field tuple is the end marker; readCtlInfo returns on it.
      out_.writeObject(endCtlInfo);
    }
    catch(IOException e)
    {
      // Other exceptions are logged and the checkpoint continues.
      throw new CheckpointException("CheckpointIOE", e.getMessage());
    } catch (Exception z) { Debug.out(z); }
  }


  //-------------------------------------------------------------------
  // Output the tuples in TSMMDB
  //-------------------------------------------------------------------
  protected synchronized void dumpTuples(ObjectOutputStream out_)
    throws CheckpointException
  {
    // Writes every live, unexpired tuple; expired ones are left out of the checkpoint.
    SuperTuple tuple = null;
    MMTupleID id = new MMTupleID();

    try
    {
      for (int i = 0; i < _partCount; i++) {
        for(int j = 0; j < 4096; j++)
        {
          id._partitionNumber = i;
          id._offset = j;
          tuple = ((Partition)_partTable[i]).fetchTuple(id);

          if (tuple != null)
          {
            // Only write the tuple if it has not expired.
            if (tuple.isExpired())
            {
              if (Debug.ON) Debug.out("> Expired "+tuple);
            }
            else 
            {
              if (Debug.ON) Debug.out(2, ">"+tuple);
              out_.writeObject(tuple);
            }
          }
        }
      }
    }
    catch(IOException e)
    {
      throw new CheckpointException("CheckpointIOE", e.getMessage());
    }
  }

  //-----------------------------------------------------
  // Delete the expired tuples and recount the tuples
  // that still have an expiration time.
  //-----------------------------------------------------
  protected synchronized void expire() {

    // Skips the full slot scan when no tuple carries an expiry time.
    if( _expireCount == 0 ) return;

    // Counts tuples that expire later; becomes the new _expireCount.
    int cnt = 0;

    if (Debug.ON) Debug.out("TSMMDB.expire: "+this);
    SuperTuple tuple = null;
    MMTupleID id = new MMTupleID();
    try { 
      // All expiry deletes run in one transaction named "Expire", so they commit or abort
      // together.
      TSServer.getTransMgr().beginTrans("Expire");

      for (int i = 0; i < _partCount; i++) {
        for(int j = 0; j < 4096; j++){
          id._partitionNumber = i;
          id._offset = j;
          tuple = ((Partition)_partTable[i]).fetchTuple(id);

          // An expire value of 0 or less means the tuple never expires.
          if (tuple != null && tuple.getExpire() > 0)
          {
            if (tuple.isExpired())
            {
              if (Debug.ON) Debug.out("> Expired "+tuple); 
              // "Expire" serves as the client id so the delete is logged under that transaction.
              deleteTuple("Expire", id); 
            }
            else cnt++;
          }
        }
      }
      TSServer.getTransMgr().commitTrans("Expire");
    }
    catch (Exception e)
    {
      Debug.out(e);
      Debug.out(0, "Expire Failed for "+this);
      // On any failure the transaction is aborted, undoing the deletes made so far.
      TSServer.getTransMgr().abortTrans("Expire");
    }
    // Set even after a failure, from the tuples seen before it.
    _expireCount = cnt;
  }

  //-------------------------------------------------------------------
  // Fetch a tuple from the database and return it.
  //-------------------------------------------------------------------
  public SuperTuple fetchTuple(MMTupleID tid_)
  {
    // Not synchronized and unchecked; the partition number must be below _partCount.
    int partNum = tid_._partitionNumber;
    SuperTuple retval;
   
    retval = ((Partition)_partTable[partNum]).fetchTuple(tid_);

    return retval;
  }

  //-------------------------------------------------------------------
  // Answer the tuple associated with the specified TupleID.
  // @returns SuperTuple associated with the tupleID, or null
  // if the tuple does not exist or has expired.
  // A null TupleID causes a TSDBException.
  //-------------------------------------------------------------------
  public synchronized SuperTuple fetchTupleById(String clientID_, com.ibm.tspaces.TupleID tupleID_)
    throws TSDBException, LMAbortedException
  {
    // A null TupleID throws; an unknown or expired one returns null.
    if(tupleID_ == null){
      Debug.out(0,
          "TSMMDB.fetchTupleById(): "+this
          +" TupleID was null.");
      throw new TSDBException("Invalid TupleID");
    }

    MMTupleID id = getMMTupleID(tupleID_);

    if (id == null)
    {
      Debug.out(0,
          "TSMMDB.fetchTupleById(): "+this
          +" TupleID "+tupleID_+" does not exist.");
      return null;
    }

    SuperTuple cur = fetchTuple(id);
    // The id was found, so the slot is expected to hold a tuple.
    if (cur.isExpired()) {
      Debug.out(0, "?TSMMDB.fetchTupleById(): "+this
          +" TupleID "+tupleID_+" has expired.");
      return null;
    }
    else return cur;
  }

  //-------------------------------------------------------------------
  // Do a findAndDelete
  //-------------------------------------------------------------------
  public synchronized SuperTuple findAndDeleteTuple(String clientID_, SuperTuple queryTuple_) throws
    LMAbortedException
  {
    // Finds one match and deletes it; returns null when nothing matches or the delete fails.
    if (Debug.ON) Debug.out("findAndDeleteTuple: " + clientID_ + " " + queryTuple_);

    ResultTuple res = findTupleHandle(clientID_, queryTuple_);

    MMTupleID mmTupleId = null;

    if (res == null)
      return null;

    try
    {
      // Without a client, no locks are taken and hasIndex stays false.
      boolean hasIndex = false;
      if (clientID_ != null)
      {
        SuperTuple resTuple=res._tuple;
        hasIndex = _indexManager.hasIndex(resTuple);

        //
        // Upgrade to space level to prevent interfering reads or writes.
        // Escalate.
        //

        if (hasIndex)
        {
          if (Debug.ON) Debug.out("findAndDelete: get space write lock ");
          // Indexed tuples need a space write lock, since deleting changes shared index
          // structures.
          lock(clientID_, _tsName, 2);
        }
        else
          lock( clientID_, _tsName, res._tupleID, 2);
      }

      // The delete takes place under whichever write lock was obtained above.
      deleteTuple(clientID_, res._tupleID);

      if (hasIndex && clientID_ != null)
      {
        if (Debug.ON) Debug.out("findAndDelete: Deescalate back to tuple lock");
        // After the delete the space lock is lowered back to a tuple lock.
        deEscalatelock(clientID_, _tsName, res._tupleID, 2);
      }
    }
    catch(LMAbortedException lmae)
    {
      Debug.out("findAndDeleteTuple: Lock Exception ", lmae);
      // Rethrown as a new exception carrying only the message.
      throw new LMAbortedException(lmae.getMessage());
    } catch (TupleSpaceException tse) {
        Debug.out(0,"findAndDeleteTuple:", tse);
        // Other tuple space errors are logged and reported as no match.
        return null;
    }

    return res._tuple;
  }

  //-------------------------------------------------------------------
  // Do a find
  //-------------------------------------------------------------------
  public synchronized SuperTuple findTuple(String clientID_, SuperTuple queryTuple_) throws
    LMAbortedException
  {
    // Get the single result tuple matching query_
    ResultTuple found = findTupleHandle(clientID_, queryTuple_);

    if (found == null)
      return null;

    return found.getValue();
  }

  //-------------------------------------------------------------------
  // Do a find but return a ResultTuple
  //-------------------------------------------------------------------
  private ResultTuple findTupleHandle(String clientID_, SuperTuple queryTuple_)
    throws LMAbortedException
  {
    // Query errors are logged and turned into a null result, as for no match.
    ResultTuple resultTuple = null;

    try
    {
      // Get the single result tuple matching query_
      resultTuple = createResult(clientID_, queryTuple_);
    }
    catch(TSDBException e)
    {
      if (Debug.ON) Debug.out(e.getMessage());
    }
    return resultTuple;
  }

  //-------------------------------------------------------------------
  // Put the space on the free list
  //-------------------------------------------------------------------
  private void freeEmptyTupleSlot(EmptyTupleSlot slot_)
  {
    // Beyond _MAX_FREE_ETS the slot object is not pooled and is left to garbage collection.
    if (_freeETSCount < _MAX_FREE_ETS ){
      slot_._nextEmpty = _freeETSList;;
      _freeETSList = slot_;
      _freeETSCount++;
    }
  }

  //-------------------------------------------------------------------
  // Answer the database type (MMDB)
  //-------------------------------------------------------------------
  public String getDBType() {
    String dbType = _DB_TYPE;
    return dbType;
  }

  //-------------------------------------------------------------------
  // Convert the external ID to an MMTupleID
  // @returns MMTupleID associated with the tupleID, or null
  // if the tuple does not exist.
  //-------------------------------------------------------------------
  public synchronized MMTupleID getMMTupleID(com.ibm.tspaces.TupleID tupleid) {
    MMTupleID mmid = null;
    // Unique ids below MM_ARRAY_MAX index the array; e.g. 17 reads _MMTupleArray[17], 5000 looks
    // up the hash.
    int tid = tupleid.getUniqueID();
    //
    //check id against max array element
    //
    if(tid >= MM_ARRAY_MAX){
      mmid = (MMTupleID)_MMTupleHash.get(new Integer(tid));
    }
    else {
      mmid = _MMTupleArray[tid];
    }
    return mmid;
  }

  /**
   * Turns a tuple whose first field is a Query into a configured TSQuery tuple; other tuples are
   * returned unchanged.
   */
  public SuperTuple getQuery(SuperTuple argTuple_)
    throws TSDBException{
      QueryPlan qp = null;

      try
      {
        if ((argTuple_.numberOfFields() > 0) &&
            ((argTuple_.getField(0).getValue()) instanceof Query))
        {

          // "-1" stands in for a client id, so query setup runs outside any client transaction.
          try {
            // Query tuple, set query plan.
            qp = new QueryPlan(this, "-1", argTuple_, true);
          } catch (TSMMDBException tsmmdbe) {
            if (Debug.ON) Debug.out("Couldn't create query plan object");
            throw new TSDBException(tsmmdbe.getMessage());
          }

          TSQuery tsq = qp.getTSQuery();
          tsq.config(this, "-1");
          return new Tuple(tsq);
        }
        else{
          return argTuple_;
        }
      }
      catch (TupleSpaceException tse) {
        if (Debug.ON) Debug.out("Couldn't create query tuple");
        throw new TSDBException(tse.getMessage());
      }
    }

  //-------------------------------------------------------------------
  // Create index
  //-------------------------------------------------------------------
  public Tuple indexCreate(String clientID_, SuperTuple t_)
    throws TSDBException, LMAbortedException
  {
    // Expects fields: index name, indexed class, ConfigTuple, rebuild flag; a malformed tuple
    // returns null.
    String iname;

    try {

      iname = (String) t_.getField(0).getValue();
      Class iclass = (Class) t_.getField(1).getValue();
      ConfigTuple ct = (ConfigTuple) t_.getField(2).getValue();
      Boolean rebuild = (Boolean) t_.getField(3).getValue();

      // Null client skips locking, as used at construction and during checkpoint restore.
      if (clientID_ != null)
        lock( clientID_, _tsName, 2);

      _indexManager.indexCreate(iname, iclass, ct, rebuild);
      // Remembered by name so dumpCtlInfo can write it and readCtlInfo can recreate it; a
      // same-named entry is replaced.
      _IndexConfig.put(iname, t_);
    } catch (TupleSpaceException tse) {
        Debug.out(tse);
        return null;
    }

    return _indexManager.indexStatus(iname);

  }

  //-------------------------------------------------------------------
  // Destroy index
  //-------------------------------------------------------------------
  public void indexDestroy(String clientID_, SuperTuple t_) throws
    TSDBException, LMAbortedException
  {
    try {

      if (Debug.ON) Debug.out("indexDestroy(): " + t_);

      // Removing the name also stops the index being written at the next checkpoint.
      String iname = (String) t_.getField(0).getValue();
      _indexManager.indexDestroy(iname);
      _IndexConfig.remove(iname);

    } catch (TupleSpaceException tse) {
      Debug.out(tse);
    }
  }

  //-------------------------------------------------------------------
  // Status of the index
  //-------------------------------------------------------------------
  public Tuple indexStatus(String clientID_, SuperTuple t_)
      throws TSDBException, LMAbortedException
  {
    try {
      if (Debug.ON) Debug.out("indexStatus(): " + t_);

      String iname = (String) t_.getField(0).getValue();
      return _indexManager.indexStatus(iname);
    } catch (TupleSpaceException tse) {
      Debug.out(tse);
      return null;
    }
  }

  //-------------------------------------------------------------------
  // Insert the tuple into the space and update any indexes.
  // Insert should be done with a write lock.
  //-------------------------------------------------------------------
  public synchronized void insertIntoStoreAndIndex(String clientID_, SuperTuple obj_)
    throws TSDBException, LMAbortedException 
  {

    // Inserts under a space write lock, choosing in order: a free unlocked slot, room in the last
    // partition, a new partition, or a larger partition table.
    int insertPart = -1;
    int insertOffset = -1;
    Partition part = null;
    // Returns null if every freed slot is still locked by some transaction.
    EmptyTupleSlot nextEmpty = newFreeTupleSlot();
    MMTupleID mmTupleId = null;
    int i;
    SuperTuple nextTuple = null, prevTuple = null, currTuple = null;
    TTreeNode currentNode = null;

    if (Debug.ON) Debug.out(2, "TSMMDB.InsertIntoStoreAndIndex: "+obj_);
    if (clientID_ != null)
      lock( clientID_, _tsName, 2);

    //
    // Check if there is an empty tuple slot in the Partition List.
    //   else
    //   If last partition has room, use it.
    //   else
    //   make a new partition and insert the tuple there.
    //
    if (nextEmpty != null)
    {
      // Reuse an existing tuple slot.
      insertPart = nextEmpty._thisPart;
      insertOffset = nextEmpty._thisOffset;
      // The slot object goes back to the pool; its position is now in use.
      freeEmptyTupleSlot(nextEmpty);
    }
    else
    {
      // Try to add the tuple to the last partition.
      if (_partCount == 0)
      {
        // The first partition is created lazily on the first insert.
        part = new Partition(0);
        insertPart = 0;
        insertOffset = part.nextAvailable();
        _partCount++;
        _partHWM++;
        _partTable[0] = part;
      }
      else
      {
        // Only the last partition is tried; earlier ones refill through the free slot list.
        part = (Partition)_partTable[_partCount-1];
        if (part.spaceAvail())
        {
          insertPart = part._partNumber;
          insertOffset = part.nextAvailable();
        }
        else
        {
          // Room remains in the table for another partition.
          if (_partHWM < _partCurrentMax)
          {
            // Create a new Partition in the next free slot.
            part = new Partition(_partHWM);
            _partTable[_partHWM] = part;
            _partCount++;
            insertPart = _partHWM++;
            insertOffset = part.nextAvailable();
          }
          else if (_partHWM >= _partCurrentMax)
          {
            // We need more Partition slots.
            if (_partCurrentMax >= _MAX_PARTITIONS)
              throw new TSDBException("TSDBFull", new Integer(_MAX_PARTITIONS * 4096));

            // Create a new Partition Table.
            int oldmax = _partCurrentMax;

            // Doubles the table, e.g. 64 to 128; 512 would give 1024, which is cut back to 1000.
            _partCurrentMax *= 2;
            if (_partCurrentMax > _MAX_PARTITIONS) _partCurrentMax = _MAX_PARTITIONS;

            // Existing partitions are copied by reference, so their numbers stay the same.
            Object[] tmpPartTable = new Partition[_partCurrentMax];
            for (i = 0; i < oldmax; i++)
              tmpPartTable[i] = _partTable[i];
            for (; i < _partCurrentMax; i++)
              tmpPartTable[i] = null;
            
            // Use the new Partition table.
            _partTable = tmpPartTable;

            // Create a new Partition in the next free slot.
            part = new Partition(_partHWM);
            _partTable[_partHWM] = part;
            _partCount++;
            insertPart = _partHWM++;
            insertOffset = part.nextAvailable();
          }
        }
      }
    } 
    
    // Set only when reusing a freed slot, since the other paths already have the partition.
    if (part == null) 
      part = (Partition)_partTable[insertPart];

    try 
    {
      // The tuple is stored before indexing, so a failed index step must undo the store.
      part.insertTuple(obj_, insertOffset);
    } 
    catch (TupleSpaceException e) 
    {
      Debug.out(e);
      throw new TSDBException(e.getMessage());
    }

    try
    {
      _indexManager.indexTuple(obj_, insertPart, insertOffset);
    }
    catch (TupleSpaceException tse) 
    {
      Debug.out(tse);
      // Unstore tuple from Partition and free up slot.
      part.deleteTuple(insertOffset);
      addFreeTupleSlot(insertPart, insertOffset);
      throw new TSDBException(tse.getMessage());
    }
    catch (OutOfMemoryError e)
    {
      if (Debug.ON) Debug.out(0, "Out of memory trying to index a tuple", e);

      // Unstore tuple from Partition and free up slot.
      _tupleCount--;
      part.deleteTuple(insertOffset);
      addFreeTupleSlot(insertPart, insertOffset);
      throw e;
    }

    // The count and id mapping are updated only once both store and index succeed.
    _tupleCount++;
    mmTupleId = new MMTupleID(insertPart, insertOffset);
    com.ibm.tspaces.TupleID tid = obj_.getTupleID();
    setMMTupleIDArray(tid,mmTupleId);

    // The space write lock taken above is lowered to a tuple lock on the new tuple.
    if (clientID_ != null)
      deEscalatelock(clientID_, _tsName, mmTupleId, 2);
  }

  //-------------------------------------------------------------------
  // Set a lock on the space.
  //-------------------------------------------------------------------
  /** Perform a lock on the whole tuple space.
   *  @param clientID_ ClientID Unique client identifier used to obtain a transaction identifier to perform the lock on behalf of.
   *  @param space_    Space name.
   *  @param lockMode_ The requested lock mode.
   *  @exception com.ibm.tspaces.lock.LMAbortedException Timeout or deadlock occurred.
   */
  public void lock(String clientID_, String space_, int lockMode_)
    throws LMAbortedException
  {
    // Takes a space lock with a timeout argument of 30 and records space-level granularity.
    int transID = 0;

    // No transaction manager being used.
    if (clientID_ == null)
      return;

    transID = _transManager.getTransID(clientID_);
    
    if ( transID == -1 ) 
    {
      if (Debug.ON) Debug.out("TSMMDB.lock(space): " + clientID_ +": Transaction was already aborted");
      throw new LMAbortedException("Lock error: invalid clientID");
    }

    // lockMode_ 1 is used for reading and 2 for writing in this class.
    _lockManager.lockSpace(this, transID, space_, lockMode_, 30);
    _lockGranularity = 1;
  }

  //-------------------------------------------------------------------
  // Set a lock on a tuple.
  //-------------------------------------------------------------------
  /** Perform a lock on a single tuple.
   *  @param clientID_ ClientID Unique client identifier used to obtain a transaction identifier to perform the lock on behalf of.
   *  @param space_    Space name.
   *  @param mmTupleID_  MMTupleID, identifies which tuple the lock is to be placed on.
   *  @param lockMode_ The requested lock mode.
   *  @exception com.ibm.tspaces.lock.LMAbortedException Timeout or deadlock occurred.
   */
  public void lock(String clientID_, String space_, MMTupleID mmTupleID_, int lockMode_)
    throws LMAbortedException
  {
    // No transaction manager being used.
    if (clientID_ == null)
      return;
    
    int transID = _transManager.getTransID(clientID_);
      
    if ( transID == -1 ) 
    {
      if (Debug.ON) Debug.out("TSMMDB.lock(tuple): " + clientID_ +": Transaction was already aborted");
      throw new LMAbortedException("Lock error: invalid clientID");
    }

    // Same timeout as the space lock; records tuple-level granularity.
    _lockManager.lockTuple(this, transID, space_, mmTupleID_, lockMode_, 30);
    _lockGranularity = 2;
  }

  //-------------------------------------------------------------------
  // Create a new tuple slot or get one from the free list.
  //-------------------------------------------------------------------
  EmptyTupleSlot newEmptyTupleSlot()
  {
    // Takes a pooled slot object if any, otherwise allocates one.
    EmptyTupleSlot ets;

    // Both count and list are checked, so a count out of step with the list never dereferences
    // null.
    if ( _freeETSCount > 0 && _freeETSList != null)
    {
      // Reuse tuple slot.
      ets = _freeETSList;
      _freeETSList = _freeETSList._nextEmpty;
      _freeETSCount--;
    }
    else
    {
      ets = new EmptyTupleSlot();
    }
    return ets;
  }

  //-------------------------------------------------------------------
  // Take the first unlocked empty tuple slot off the empty list,
  // or answer null if there is none.
  //-------------------------------------------------------------------
  EmptyTupleSlot newFreeTupleSlot()
  {
    // Skips slots still locked by some transaction, since an uncommitted delete may need that
    // position back on abort.
    EmptyTupleSlot slot = _firstETS;
    EmptyTupleSlot previous = null;
    MMTupleID mmTupleID = null;

    while (slot != null)
    {
      // Test if the tuple is locked.
      mmTupleID = new MMTupleID(slot._thisPart, slot._thisOffset);
      // A lock mode of 0 means no transaction holds a lock on this position.
      int lockMode = _lockManager.testLock(this, _tsName, mmTupleID);

      if (lockMode == 0)
      {
        // Fix chain.
        if (previous == null)
          _firstETS = slot._nextEmpty;
        else
          previous._nextEmpty = slot._nextEmpty;

        // Return the first unlocked slot.
        return slot;
      }

      previous = slot;
      slot = slot._nextEmpty;
    }
    // Reached only when the chain is exhausted, so this returns null.
    return slot;
  }

  //---------------------------------------
  // Print the named index.
  //---------------------------------------
  public void printIndex(String indexName_)
  {
    Object index = _indexManager.getIndex(indexName_);

    if (Debug.ON) Debug.out(2, indexName_ + " : " + index);
  }

  //---------------------------------------
  // Print the structure index.
  //---------------------------------------
  public void printStructIndex()
  {
    Object index = _indexManager.getIndex("Structure Index");

    if (Debug.ON) Debug.out(2, "StructureIndex : " + index);
  }

  // Synonym for FindTuple() because JavaSpaces and Linda expect a non-destructive read
  // to be called 'read' or in our case 'query'.
  public synchronized SuperTuple queryTuple(String clientID_, SuperTuple queryTuple_) throws
    LMAbortedException
  {
    // Behaves like findTuple but returns the stored tuple directly.
    ResultTuple rt = findTupleHandle(clientID_,  queryTuple_);
    if ( rt != null )
      return rt._tuple;
    else
      return null;
  }

  //-------------------------------------------------------------------
  // Read in the control information.
  //-------------------------------------------------------------------
  protected synchronized void readCtlInfo(ObjectInputStream in_) throws CheckpointException
  {
    // Reads tagged control tuples until the zero-field end marker written by dumpCtlInfo.
    Debug.out("ReadCtlInfo: "+this);
    try
    {
      SuperTuple t;
      while (true)
      {
        Tuple tin = (Tuple) in_.readObject();
        if (Debug.ON) Debug.out("TSMMDB.readCtlInfo: "+tin);
        if ( tin.numberOfFields() == 0 )
          return; // End of ControlInfo.
        else if ( ((String)tin.getField(0).getValue()).equals("Configuration") )
        {
          // The configuration tuple is read and not applied here.
          t = (SuperTuple) tin.getField(1).getValue();
        }
        else if ( ((String)tin.getField(0).getValue()).equals("IndexCreate") )
        {
          t = (SuperTuple) tin.getField(1).getValue();
          // Rebuilds each checkpointed index, with no client lock.
          indexCreate(null, t);
        }
        else
          throw new CheckpointException("Invalid Checkpoint CtlInfo");
      }
    }
    catch (Exception e)
    {
      // Every failure, including the invalid-tag one above, surfaces as a CheckpointIOE.
      throw new CheckpointException("CheckpointIOE", e.getMessage());
    }
  }

  //-------------------------------------------------------------------
  // Remove a TupleID
  //-------------------------------------------------------------------
  protected synchronized void removeMMTupleIDArray(com.ibm.tspaces.TupleID tupleid) {
    // Must use the same array-or-hash split as setMMTupleIDArray.
    int tid = tupleid.getUniqueID();
    if (tid >= MM_ARRAY_MAX) {
      _MMTupleHash.remove(new Integer(tid));
    }
    else _MMTupleArray[tid] = null;
  }

  //-------------------------------------------------------------------
  // Remove a set of tuples from the database.
  //-------------------------------------------------------------------
  private void removeTupleSet(String clientID_, Vector resultTuples)
    throws LMAbortedException, TSDBException
  {
    ResultTuple rt;
    Enumeration e = resultTuples.elements();
    while(e.hasMoreElements())
    {
      rt = (ResultTuple) e.nextElement();
      // Deletes one at a time; a failure partway leaves earlier deletes done within the
      // transaction.
      deleteTuple(clientID_, rt.getID());
    }
  }

  //-------------------------------------------------------------------
  // Answer all unexpired tuples in the database.
  //-------------------------------------------------------------------
  public synchronized Tuple scanAllTuple(String clientID_)
    throws TSDBException, LMAbortedException
  {
    // Returns every unexpired tuple under a space read lock; returns an empty Tuple if none.
    Tuple res = new Tuple();
    SuperTuple cur = null;
    MMTupleID id = new MMTupleID();

    //
    //lock the space so that cursor can treat the space as read only.
    //Does the query lock .... cursor lock granularity.
    //
    lock(clientID_, _tsName, 1);
    //
    //TODO: make sure the lock is unlocked w/ blowups etc.
    // Make destroy unlock the scan.
    // (copy to ensure that the space does not change under the reads).
    //

    for (int i = 0; i < _partCount; i++) {
      for(int j = 0; j < 4096; j++){
        id._partitionNumber = i;
        id._offset = j;
        cur = ((Partition)_partTable[i]).fetchTuple(id);

        if (cur != null && !cur.isExpired())
        {
          try
          {
            res.add(cur);
          }
          catch (TupleSpaceException e)
          {
            throw new TSDBException(e.getMessage());
          }
        }
      }
    }
    return res;
  }

  //-------------------------------------------------------------------
  // Answer all tuples matching the query.
  //-------------------------------------------------------------------
  public synchronized Tuple scanTuple(String clientID_, SuperTuple t)
    throws TSDBException, LMAbortedException
  {
    try {

      // Query errors become TSDBException carrying the same message.
      Vector res = createResultSet(clientID_, t);
      return convertToPlainTuple(res);
    }
    catch (TupleSpaceException e)
    {
      throw new TSDBException(e.getMessage());
    }

  }

  //------------------------------
  // Store the MMTupleID in a Array Indexed by the tid.
  //------------------------------
  protected synchronized void setMMTupleIDArray(com.ibm.tspaces.TupleID tupleid, MMTupleID mmid) {
    // Ids below MM_ARRAY_MAX go to the array, larger ones to the hash; a repeated id replaces the
    // earlier mapping.
    int tid = tupleid.getUniqueID();
    //
    //check id against max array element
    //
    if(tid >= MM_ARRAY_MAX)
      _MMTupleHash.put(new Integer(tid), mmid);
    else
      _MMTupleArray[tid] = mmid;
  }

  //-------------------------------------------------------------------
  // Output a single line description of the TSMMDB for console mode.
  //-------------------------------------------------------------------
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("TSMMDB: Name="+_tsName+" Count="+_tupleCount);
    return sb.toString();
  }

  /**
   * Unlock a space.
   *  @param clientID_ ClientID Unique client identifier used to obtain a transaction identifier to perform the lock on behalf of.
   *  @param space_    Space name.
   *  @exception com.ibm.tspaces.lock.LMAbortedException Timeout or deadlock occurred.
   */
  public void unlock(String clientID_, String space_)
    throws LMAbortedException
  {
    int transID = 0;

    // No transaction manager being used.
    if (clientID_ == null)
      return;

    transID = _transManager.getTransID(clientID_);
    
    if ( transID == -1 ) 
    {
      if (Debug.ON) Debug.out("TSMMDB.unlock(space): " + clientID_ +": Transaction was already aborted");
      throw new LMAbortedException("Lock error: invalid clientID");
    }

    _lockManager.unlockSpace(this, transID, space_);    
  }

  /**
   * Unlock a tuple.
   *  @param clientID_ ClientID Unique client identifier used to obtain a transaction identifier to perform the lock on behalf of.
   *  @param space_    Space name.
   *  @param mmTupleID_ MMTupleID identifies the tuple to unlock.
   *  @exception com.ibm.tspaces.lock.LMAbortedException Timeout or deadlock occurred.
   */
  public void unlock(String clientID_, String space_, MMTupleID mmTupleID_) 
    throws LMAbortedException
  {
    int transID = 0;

    // No transaction manager being used.
    if (clientID_ == null)
      return;

    transID = _transManager.getTransID(clientID_);
    
    if ( transID == -1 ) 
    {
      if (Debug.ON) Debug.out("TSMMDB.unlock(tuple): " + clientID_ +": Transaction was already aborted");
      throw new LMAbortedException("Lock error: invalid clientID");
    }

    _lockManager.unlockTuple(this, transID, space_, mmTupleID_);
  }

  //----------------------------------------------------------
  // Upgrade space lock request mode
  //----------------------------------------------------------
  /**
   * Upgrade a lock on a space.
   *  @param clientID_ ClientID Unique client identifier used to obtain a transaction identifier to perform the lock on behalf of.
   *  @param space_    Space name.
   *  @param lockMode_ The new lock mode.
   *  @exception com.ibm.tspaces.lock.LMAbortedException Timeout or deadlock occurred.
   */
  public void upgradeSpacelock(String clientID_, String space_, int lockMode_)
    throws LMAbortedException
  {
    int transID = 0;

    // No transaction manager being used.
    if (clientID_ == null)
      return;

    transID = _transManager.getTransID(clientID_);
    
    if ( transID == -1 ) 
    {
      if (Debug.ON) Debug.out(clientID_ + ": Transaction was already aborted");
      throw new LMAbortedException("Lock error: invalid clientID");
    }

    _lockManager.upgradeSpaceLock(this, transID, space_, lockMode_);
  }

  /**
   * Upgrade a lock to a tuple.
   *  @param clientID_ ClientID Unique client identifier used to obtain a transaction identifier to perform the lock on behalf of.
   *  @param space_    Space name.
   *  @param mmTupleID_ MMTupleID identifies the tuple to upgrading the lock on.
   *  @param lockMode_ The new lock mode.
   *  @exception com.ibm.tspaces.lock.LMAbortedException Timeout or deadlock occurred.
   */
  public void upgradeTuplelock(String clientID_, String space_, MMTupleID mmTupleID_, int lockMode_)
    throws LMAbortedException
  {
    int transID = 0;

    // No transaction manager being used.
    if (clientID_ == null)
      return;

    transID = _transManager.getTransID(clientID_);
    
    if ( transID == -1 ) 
    {
      if (Debug.ON) Debug.out("TSMMDB.upgrade(space): " + clientID_ +": Transaction was already aborted");
      throw new LMAbortedException("Lock error: invalid clientID");
    }

    _lockManager.upgradeTupleLock(this, transID, space_, mmTupleID_, lockMode_);
  }

  //-------------------------------------------------------------------
  // Verify that the enclosing transaction is valid
  //-------------------------------------------------------------------
  public void verifyTransaction(String clientID_)
    throws LMAbortedOKException
  {
    // Throws LMAbortedOKException rather than LMAbortedException when the client's transaction has
    // already aborted.
    if (clientID_ == null)
      return;

    int transID = _transManager.getTransID(clientID_);
    
    if ( transID == -1 ) 
    {
      if (Debug.ON) Debug.out("TSMMDB.verifyTransaction - Transaction Previously aborted. " + clientID_);
      throw new LMAbortedOKException("Transaction Previously Aborted");
    }
  }
}
