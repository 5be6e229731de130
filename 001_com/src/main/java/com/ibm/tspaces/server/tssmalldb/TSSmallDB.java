package com.ibm.tspaces.server.tssmalldb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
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
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TransactionManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 *  This class is a tiny implementation of a TupleSpace database.
 *  Its designed as a small footprint implementation
 *  to serve as a main or backing store for tuples within a server.
 *  <p>
 *  One notable difference is that readTuple returns
 *  the first matching tuple and not just a random one.
 *
 */
public class TSSmallDB extends TSDB implements TSLogTypes {

   /** Vector of tuples stored as super tuples in the database. 
    *  Each entry is either a tuple or an EmptySlot object.
    */
   private Vector _tupleSet;

   /** A Hashtable for an index if the field index is enabled: */
   private Hashtable _hashIndex;

   /** For configuring an index for this database--initially  no index */
   private int _indexField = -1;

   /** Max index of tuples stored in _tupleSet Vector. */
   private int _maxIndex;

   /** Index of first empty slot in _tupleSet Vector. */
   private int _firstEmpty;

   /** Count of empty slots in _tupleSet Vector. */
   private int _emptyCount;

   static final int _INVALID_TID = -1;

   /** Transaction manager, as designated by the server */
   private TransactionManager _transManager = null;

   /** Techical name of this database implementation. */
   public static final String _DB_TYPE = "SmallDB";

   private static final boolean LOCAL_DEBUG = false;

   private static String _className = "com.ibm.tspaces.server.tssamlldb.TSSmallDB";

   private static TSLogger _logger = TSLogger.getLogger();

   /**
    *  Create a new Tuple Space small footprint main store.
    *  @param tsName_     Name of database namespace.
    *  @param checkpointer_ Object to use for database checkpoints 
    *                    by this instance.
    */
   public TSSmallDB(String tsName_, Checkpointer checkpointer_) {
      super(tsName_, checkpointer_);
      super.setDBType(_DB_TYPE);
      initialize();
   }

   /**
    *  Create a new Tuple Space small footprint main store
    *  by initialization configuration tuple.
    *  @param tsName_     Name of database namespace.
    *  @param checkpointer_ Object to use for database checkpoints 
    *                    by this instance.
    *  @param configTuple_ Tuple containing configuration data.
    */
   public TSSmallDB(String tsName_, Checkpointer checkpointer_,
         ConfigTuple configTuple_) {
      super(tsName_, checkpointer_);
      super.setDBType(_DB_TYPE);

      // default is to not have an index
      _indexField = -1;
      // Without a config tuple, or without an IndexField option, the store keeps no index.
      if (configTuple_ != null) {
         _indexField = configTuple_.getOptionInt("IndexField", _indexField);
      }
      initialize();
   }

   private void initialize() {
      // Starts with room for 50 entries, growing by 25 at a time.
      _tupleSet = new Vector(50, 25);
      _tupleCount = 0;
      _maxIndex = 0;
      _firstEmpty = -1;
      _emptyCount = 0;

      if (_indexField == -1) // no index?
         _hashIndex = null;
      else {
         _hashIndex = new Hashtable(101, (float) 0.75);
      }

      // the transaction manager is looked up eagerly
      _transManager = (TransactionManager) TSReference.getRef(transactionManagerClass == null ? transactionManagerClass = classForName("com.ibm.tspaces.server.TransactionManager") : transactionManagerClass);
   }

   /** Return a SuperTuple, the super class of the Tuple class.
    *  This is a performance enhansed version of Tuple
    *  Can think of it as super fast and efficeint "internal format".
    *  Since this lowest level of the TS server, the efficieny is
    *  achieved by trusting the Tuple into this DB (and hence Tinman) 
    *  to be valid. In other words, there's little if any parameter checking
    *  and assumes all tuple data correct.
    *   @param  argTuple_    SuperTuple to use as the query.
    *   @return The passed SuperTuple.
    *   @exception TSDBException if the first field holds a Query or
    *             the tuple fields can't be read.
    */
   public SuperTuple getQuery(SuperTuple argTuple_) throws TSDBException {
      try {
         // A Query object in the first field marks a query tuple, which this store does not
         // handle; plain template tuples are used as given.
         if (argTuple_.numberOfFields() > 0
               && argTuple_.getField(0).getValue() instanceof Query)
            throw new TSDBException("TSDB0013");
         // easy
         return argTuple_;
      } catch (TupleSpaceException tse) {
         throw new TSDBException("TSDB0014", tse);
      }
   }

   //Dump en entire database into a stream such that it can be recovered later. 
   protected synchronized void dumpTuples(ObjectOutputStream out_)
         throws CheckpointException {
      Object inObj;
      try {
         // Slots up to _maxIndex may hold EmptySlot markers, so only SuperTuples are written, and
         // expired ones are skipped so a restore does not bring them back.
         for (int tupleSlot = 0; tupleSlot < _maxIndex; tupleSlot++) {
            inObj = _tupleSet.elementAt(tupleSlot);
            if (inObj instanceof SuperTuple) {
               if (((SuperTuple) inObj).isExpired()) {
                  if (TSLogger.traceOn)
                     _logger.text(
                           532484L,
                           _className,
                           "dumpTuples",
                           "> Expired " + inObj);
               } else {
                  if (TSLogger.traceOn)
                     _logger.text(
                           532484L,
                           _className,
                           "dumpTuples",
                           ">: " + (SuperTuple) inObj);
                  out_.writeObject((SuperTuple) inObj);
               }
            }
         }
      } catch (IOException e) {
         throw new CheckpointException("CheckpointIOE", e);
      }
   }

   synchronized void setIndexField(int indexField_) {
      // Setting the same field again is a no-op only while an index exists; otherwise a fresh
      // empty index is built.
      if (_indexField == indexField_ && _hashIndex != null)
         return;
      _indexField = indexField_;
      if (_indexField == -1)
         _hashIndex = null;
      else {
         _hashIndex = new Hashtable(101, (float) 0.75);
         // Existing tuples are not re-indexed, so with an index enabled they cannot be found by
         // lookup.
         if (_tupleCount != 0) {
            _logger.text(
                  516L,
                  _className,
                  "setIndexField",
                  "Warning you changed the index field while there were tuples in the space");
            _logger.text(
                  516L,
                  _className,
                  "setIndexField",
                  "Those other tuples will now not be accessible by the index field");
         }
      }
   }

   //////////////////////////////////////////////////////
   // TSTransaction Methods 
   
   public final synchronized TupleID updateTuple(String clientID_,
         SuperTuple template, SuperTuple replacer) throws TSDBException {
      TupleID tid;
      tid = template.getTupleID();
      // Without an id in the template the tuple to replace is found by matching the template
      // instead.
      if (tid == null)
         tid = lockTupleByQuery(clientID_, template);

      if (tid != null) {
         TupleID[] tids = { tid };
         replacer.setTupleID(tid);// keep same ID
         // A zero timestamp lets the write path recompute it; the id is already set, so writeTuple
         // will not stamp it itself.
         replacer.setTimeStamp(0); //recalc if writeTuple needs to
         // When writeTuple would not store the replacement, the old tuple is kept.
         if (TSServer.memoryAvailable() == false || replacer.isExpired())
            return null;
         // The old tuple is deleted before the replacement is written, and the replacement reuses
         // the same TupleID so callers holding the id still find it.
         deleteTuplesById(clientID_, tids);
         writeTuple(clientID_, replacer);
      } else
         throw new TSDBException("TSDB0005");
      return tid;
   }

   ////////////////////////////////////////////////////////////////////////////
   // Non-transactional Methods
   ////////////////////////////////////////////////////////////////////////////

   /** Append a tuple to the tuplespace.
    *  This method is a low level-one that must be surround by other support,
    *  such as throwing tuple events, possible populating original tuple form,
    *  supporting indexed fields and verifying valid data in tuple.
    *   @param clientID_ ID of transaction, if "ignore client id" indicates
    *               non-transaction write.
    *   @param  t_   Tuple to write in database.
    *   @return The tuple's id, or null if no memory or the tuple expired.
    *   @exception TSDBException when a unrecoverable error occures writing
    *             the tuple.
    */
   public final synchronized TupleID writeTuple(String clientID_, SuperTuple t_)
         throws TSDBException {

      // is memory available, if not reject write
      if (TSServer.memoryAvailable() == false)
         return null;

      // Only tuples without an id get a fresh id and timestamp; a tuple arriving with an id, as
      // from updateTuple, keeps both.
      if (t_.getTupleID() == null) {
         TupleID tid = new com.ibm.tspaces.TupleID(_serverName, getUniqueID());
         t_.setTupleID(tid);
         timestamp(t_);
      }

      // An already-expired tuple is never stored and the caller gets null, the same result as when
      // memory is short.
      if (t_.isExpired()) {
         return null;
      }

      if (t_.getFieldType() != 0)
         handleFieldTypes(clientID_, t_, 1);

      insertIntoStoreAndIndex(clientID_, t_);

      // in a transaction?
      if (!clientID_.equals("ignore client id")) {
         // add undo and log after we know index
         _transManager.writeUndoRecord(clientID_, this, "Delete", t_);

         // add log message for redo
         _transManager.writeLogRecord(clientID_, this, "Write", t_);
      }

      // need to keep track of a tuple to expire it
      if (t_.getExpire() > 0) {
         // The expire manager is looked up lazily on the first tuple that has an expiry.
         if (_expireManager == null)
            _expireManager = (ExpireManager) TSReference
                  .getRef(expireManagerClass == null ? expireManagerClass = classForName("com.ibm.tspaces.server.ExpireManager")
                        : expireManagerClass);

         _expireManager.addTuple(this, t_);

         // debug to show when added for expire
         _logger.debug("add expire: " + t_);
      }

      return t_.getTupleID();
   }

   /** Insert a tuple into the backing store and any index if declared.
    * Mark the spot for it in the store, update max, keep track of number entries.
    * @param t_   The SuperTuple to insert.
    * @throws TSDBException
    */
   protected void insertIntoStoreAndIndex(String clientID_, SuperTuple t_)
         throws TSDBException {
      int tupleSlot = -1;
      // A free slot can exist only when the store has more slots than live tuples, so a gap
      // between _maxIndex and _tupleCount means the empty-slot chain must be non-empty; otherwise
      // the counters are inconsistent and the write is refused.
      if (_maxIndex > _tupleCount) {
         // reuse an empty spot?
         if (_firstEmpty != -1 && _emptyCount > 0) {
            int index = _firstEmpty;
            EmptySlot es = (EmptySlot) _tupleSet.elementAt(index);
            // The freed slots form a linked list through EmptySlot objects, newest first;
            // unlinking the head here keeps _firstEmpty pointing at the next reusable slot or -1.
            _firstEmpty = es.nextIndex();
            _tupleSet.setElementAt(t_, index);
            tupleSlot = index;
            // incease the real amount of tuples
            _tupleCount++;
         } else
            throw new TSDBException("TSDB0019");
      } else {
         // no empty slot
         _tupleSet.addElement(t_);
         // Reached only when there are no gaps, so _tupleCount equals the Vector size and is the
         // index the element was just appended at; for example, with 3 tuples in slots 0 to 2 the
         // new tuple lands in slot 3 and both counters become 4.
         tupleSlot = _tupleCount++;
         _maxIndex++;
      }
      Thread t = Thread.currentThread();
      // don't display expensive toString unless really needed
      if (TSLogger.traceOn) {
         _logger.text(532484L, _className, "insertIntoStoreAndIndex",
               "insertTuple " + tupleSlot + " -> " + t_.toString());
      }

      if (_hashIndex != null) {
         Field f;
         try {
            f = t_.getField(_indexField);
         } catch (TupleSpaceException tse) {
            _logger.exception(4612L, _className, "insertIntoStoreAndIndex", tse);
            _logger.text(
                  4612L,
                  _className,
                  "insertIntoStoreAndIndex",
                  "Index on field("
                        + _indexField
                        + ") seems to be wrong, since that field doesn't exist.");
            // A tuple too short for the index field is still kept in the store but gets no index
            // entry, so lookups through the index will never find it.
            return;
         }
         if (f.isFormal()) {
            // tuple must have non-formal field values for hash index
            removeTupleFromStore(tupleSlot);
            throw new TSDBException("TSDB0016");
         }
         if (f.getValue() == null) {
            // field used for hash index must be non-null
            removeTupleFromStore(tupleSlot);
            throw new TSDBException("TSDB0017");
         }
         Integer tupleSlotObject = new Integer(tupleSlot);
         // Hashtable.put replaces any previous mapping, so on a duplicate key the old slot is put
         // back before failing; the index then still points at the first tuple with that value,
         // and the new tuple's slot in the store is freed again.
         Object oldObject = _hashIndex.put(f.getValue(), tupleSlotObject);
         if (oldObject != null) {
            _hashIndex.put(f.getValue(), oldObject);
            removeTupleFromStore(tupleSlot);
            throw new TSDBException("TSDB0018", new Integer(_indexField),
                  f.getValue(), (Integer) oldObject);
         }
      }
   }

   /** Delete/Remove Tuple at index position.
    *  The tuple is only logically deleted; its slot is replaced
    *  by an empty slot that can be reused.
    *  @param clientID_ ID of transaction, if "ignore client id" indicates
    *               non-transaction write.
    *  @param  tupleHandle_  Slot for tuple in store.
    *
    *  @exception TSDBException if difficulties deleting tuple.
    */
   private synchronized void deleteTuple(String clientID_
         , int tupleHandle_) throws TSDBException {
      SuperTuple tuple = (SuperTuple) _tupleSet.elementAt(tupleHandle_);

      Field f = null;
      if (_hashIndex != null) {
         try {
            f = tuple.getField(_indexField);
         } catch (TupleSpaceException e) {
            _logger.text(
                  4612L,
                  _className,
                  "deleteTuple",
                  "Index on field("
                        + _indexField
                        + ") seems to be wrong, since that field doesn't exist.");
            _logger.exception(4612L, _className, "deleteTuple", e);
            throw new TSDBException("TSDB0020", e);
         }
         Integer tupleSlot = f.getValue() == null ? null
               : (Integer) _hashIndex.get(f.getValue());
         // Every indexed tuple is expected to have its value mapped to its own slot; a different
         // slot means the index and store disagree, and the delete is refused before anything is
         // removed.
         if (tupleSlot != null && tupleSlot.intValue() != tupleHandle_) {
            // can't locate or delete the hash entry
            throw new TSDBException("TSDB0021", new Integer(tupleHandle_),
                  f.getValue(), tupleSlot);
         }

         if (tupleSlot != null)
            _hashIndex.remove(f.getValue());
      }

      // need to remove from expiration queue?
      if (tuple.getExpire() > 0) {
         if (_expireManager == null)
            _expireManager = (ExpireManager) TSReference.getRef(expireManagerClass == null ? expireManagerClass = classForName("com.ibm.tspaces.server.ExpireManager") : expireManagerClass);

         _expireManager.removeTuple(this, tuple);
      }

      // This check runs after the index entry and expire registration are already removed, so a
      // failure here leaves the tuple in the store but gone from both.
      if (tuple.getFieldType() != 0) {
         // values were replaced with types in a persistent type so
         // need to load the value by id from db
         _logger.text(516L, _className, "deleteTuple",
               "?Special Handling for smallDB Tuple???: " + tuple);
         throw new TSDBException("TSDB0022");
      }

      if (TSLogger.traceOn) {
         _logger.text(532484L, _className, "deleteTuple", "deleteTuple: "
               + tuple.toString() + " <- " + tupleHandle_);
      }
      removeTupleFromStore(tupleHandle_);

      // in a transaction?
      if (!clientID_.equals("ignore client id")) {
         // undo puts the tuple back; the log tells redo to remove it again
         _transManager.writeUndoRecord(clientID_, this, "Write", tuple);
         _transManager.writeLogRecord(clientID_, this,
               tuple.isExpired() ? "Expire" : "Delete", tuple);
      }
   }

   /** Delete/Remove all tuples.
    *
    *  @param  clientID_ Id of client
    *  @return int       Number of tuples deleted.
    *
    * @exception TSDBException
    */
   public synchronized int deleteAll(String clientID_) throws TSDBException {
      int count = _tupleCount;
      // Each tuple is deleted as a take deletes it, so the deletes are logged and leave the
      // expire queue.
      for (int i = 0; i < _maxIndex; i++)
         if (_tupleSet.elementAt(i) instanceof SuperTuple)
            deleteTuple(clientID_, i);
      return count;
   }

   // =====  Read Methods =====

   /** Rerturn first* tuple matching passed query.
    *   @param clientID_ ID of transaction, if "ignore client id" indicates
    *               non-transaction write.
    *   @param  queryTuple_   SuperTuple representing a TS Query.
    *   @return Tuple found or NULL if none meet criteria.
    *   @exception TSDBException when a unrecoverable error occures reading
    *             the tuple.
    */
   public synchronized SuperTuple readTuple(String clientID_,
         SuperTuple queryTuple_) throws TSDBException {
      int tupleHandle = findTupleHandle(clientID_, queryTuple_);
      if (tupleHandle == -1)
         return null;
      return (SuperTuple) _tupleSet.elementAt(tupleHandle);
   }

   /** Find the slot of the tuple that matches the query SuperTuple.
    *  Used in matching by readTuple.
    *  Check the hashIndex or do a sequnetial search for the first tuple
    *  that matches given query against the set of stored tuples.
    *  If not found return -1.
    *   @param clientID_ ID of transaction, if "ignore client id" indicates
    *               non-transaction write.
    *   @param  queryTuple_   SuperTuple representing a TS Query.
    *   @return Slot position in the _tupleSet of the first matching tuple.
    *   @exception TSDBException when the indexed query field is formal
    *             or null.
    */
   private int findTupleHandle(String clientID_, SuperTuple queryTuple_)
         throws TSDBException {

      // With an index, only the single tuple mapped to the query's field value is tested; the rest
      // of the query must still match it, or nothing is returned.
      if (_hashIndex != null) {
         Field f;
         try {
            f = queryTuple_.getField(_indexField);
         } catch (TupleSpaceException e) {
            _logger.text(
                  516L,
                  _className,
                  "findTupleHandle",
                  "Index on field("
                        + _indexField
                        + ") seems to be wrong, since that field doesn't exist.");
            _logger.exception(
                  516L,
                  _className,
                  "findTupleHandle",
                  e);
            // A query too short for the index field finds nothing rather than falling back to a
            // sequential scan.
            return -1;
         }
         if (f.isFormal()) {
            // tuple must have non-formal field values for hash index
            throw new TSDBException("TSDB0016");
         }
         if (f.getValue() == null) {
            // field used for hash index must be non-null
            throw new TSDBException("TSDB0017");
         }
         Integer tupleSlotInteger = (Integer) _hashIndex.get(f.getValue());
         if (tupleSlotInteger == null)
            return -1;
         int tupleSlot = tupleSlotInteger.intValue();

         Object inObj = _tupleSet.elementAt(tupleSlot);
         if (inObj instanceof SuperTuple) {
            if (isCandidate(inObj, queryTuple_))
               return tupleSlot;
         }
      } else {
         // search each for match
         int tupleSlot;
         Object inObj;
         // Without an index the lowest matching slot wins, which gives the first-match behaviour
         // noted on the class; reused slots mean this is not always the oldest tuple.
         for (tupleSlot = 0; tupleSlot < _maxIndex; tupleSlot++) {
            inObj = _tupleSet.elementAt(tupleSlot);
            if (inObj instanceof SuperTuple) {
               if (isCandidate(inObj, queryTuple_))
                  return tupleSlot;
            }
         } // end loop look through tuples
      }
      // failed to find
      return -1;
   }

   /** Return Tuple with all of the tuples that match 
    *  given query tuple.
    *   @param  queryTuple_   SuperTuple representing a TS Query.
    *   @return Tuple holding the matches; empty if none meet criteria.
    *   @exception TSDBException when a unrecoverable error occures reading
    *             the tuples.
    */
   public synchronized Tuple scanTuple(String clientID_, SuperTuple queryTuple_)
         throws TSDBException {
      Tuple outTuple = new Tuple();
      Object inObj;
      // This walks the whole Vector, including empty slots, which the type check skips; errors on
      // one tuple are logged and the scan continues.
      Iterator it = _tupleSet.iterator();
      while (it.hasNext()) {
         inObj = it.next();
         try {
            if (inObj instanceof SuperTuple) {
               if (isCandidate(inObj, queryTuple_))
                  outTuple.add((SuperTuple) inObj);
            }
         } catch (TupleSpaceException e) {
            _logger.exception(4612L, _className, "scanTuple", e);
         }
      }

      return outTuple;
   }

   ////////////////////////////////////////////////////
   //
   //     METHODS - Tuple read methods used by Indexes

   /** Delete Tuples from a client's tspace.
    * @param clientID_ ID of the transaction, for ignoring or permanant writes
    * @param id_       Ids of the tuples to delete.
    * @exception TSDBException if a tuple with one of the ids isn't found.
    */
   public synchronized void deleteTuplesById(String clientID_, TupleID[] id_)
         throws TSDBException {
      Tuple outTuple = new Tuple();
      Object inObj;
      int num = id_.length;
      for (int j = 0; j < num; j++) {
         boolean found = false;
         // Each id is looked up by a full scan of the store; expired tuples are deleted too, as
         // the expire manager asks, and the first missing id aborts the call after earlier ids
         // are already deleted.
         for (int i = 0; i < _maxIndex; i++) {
            // if this is not the slot (and is a tuple) the move on
            inObj = _tupleSet.elementAt(i);
            if (inObj instanceof SuperTuple)
               if (((SuperTuple) inObj).getTupleID().equals(id_[j])) {
                  deleteTuple(clientID_, i);
                  found = true;
                  break;
               }
         }
         if (!found)
            throw new TSDBException("TSDB0024", id_);
      }
   }

   // same as deleteTuplesById
   public void deleteTuplesByIdWithE(String clientID_, TupleID[] tids_)
         throws TSDBException {
      deleteTuplesById(clientID_, tids_);
   }

   public SuperTuple[] getTuplesById(String clientID_, TupleID[] ids_)
         throws TSDBException {
      return readTuplesById(clientID_, ids_);
   }

   /** Return matching tuples given an array of ids.
    *
    * @param id_   TupleID[] to match
    * @return      SuperTuple[] containing matches, null where none found
    * @exception TSDBException
    */
   public synchronized SuperTuple[] readTuplesById(String clientID_,
         TupleID[] id_) throws TSDBException {
      int num = id_.length;
      SuperTuple[] outTuple = new SuperTuple[num];
      Object inObj;

      for (int j = 0; j < num; j++) {

         // Ids that are not found, or whose tuple has expired, leave null at their position in the
         // result.
         for (int i = 0; i < _maxIndex; i++) {
            // if this is not the slot (and is a tuple) the move on
            inObj = _tupleSet.elementAt(i);
            if (inObj instanceof SuperTuple)
               if (((SuperTuple) inObj).getTupleID().equals(id_[j])
                     && ((SuperTuple) inObj).isExpired() == false) {
                  outTuple[j] = (SuperTuple) inObj;
                  break;
               }
         }

      }
      return outTuple;
   }

   /** Return the number of tuples that match a given query.
    * <b>Important:</b> it doesn't give you a number of locks
    * or tuples locked, rather the number of matchs.
    * @param queryTuple_  SuperTuple to match in query
    * @return   Number of matches.
    */
   public synchronized int countTuple(String clientID_, SuperTuple queryTuple_) {
      int count = 0;
      Object inObj;
      // Counts every match; no lock or transaction state is consulted.
      for (int i = 0; i < _maxIndex; i++) {
         inObj = _tupleSet.elementAt(i);
         if (inObj instanceof SuperTuple)
            if (isCandidate(inObj, queryTuple_))
               ++count;
      }
      return count;
   }

   ////////////////////////////////////////////////////
   //       UTILITY METHODS       ///////////////////

   void removeTupleFromStore(int index_) throws TSDBException {
      // The bound admits index_ equal to _maxIndex, which is one past the last used slot.
      if (index_ < 0 || index_ > _maxIndex)
         throw new TSDBException("TSDB0025", new Integer(index_));

      // leave empty slot
      EmptySlot es = new EmptySlot(_firstEmpty);
      _tupleSet.setElementAt(es, index_);

      // adjust
      _firstEmpty = index_;
      _tupleCount--;
      _emptyCount++;
   }

   public boolean verifyTransaction(String clientID_) {
      return true;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer(512);
      sb.append("TSSmallDB: Name=" + _tsName);
      return sb.toString();
   }

   static Class transactionManagerClass;
   static Class expireManagerClass;

   // resolves a class by name, failing hard if it's missing
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException shouldnotoccur) {
         throw new NoClassDefFoundError(shouldnotoccur.getMessage());
      }
   }
}
