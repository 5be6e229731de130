/*
 * Keeps a tuple space in memory as a Vector of slots, each holding either a SuperTuple or an
 * EmptySlot left behind by a delete. Freed slots form a last-in-first-out chain headed by
 * _firstEmpty, and insertIntoStoreAndIndex reuses that chain before it appends. When an index
 * field is set, a Hashtable maps that field's value to its slot, so findTupleHandle can skip the
 * linear scan; deleteTuple keeps the table in step. The public operations are synchronized and
 * walk slots 0 to _maxIndex - 1, handing EmptySlot entries to isCandidate or filtering them out
 * with instanceof.
 */
package com.ibm.tspaces.server.tssmalldb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.query.Query;
import com.ibm.tspaces.server.CheckpointException;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSDBException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class TSSmallDB extends TSDB {
    /**
     * Maps the value of field _indexField to an Integer slot number; null when no index field is
     * set.
     */
    private Hashtable _hashIndex;
    /**
     * Position of the indexed field; -1 means no index.
     */
    private int _indexField = -1;
    /**
     * Slot positions are the handles used by deleteTuple, removeTupleFromStore and the index, so
     * tuples are never shifted between slots.
     */
    private Vector _tupleSet;
    /**
     * Counts every slot ever used, freed ones included; it only grows until initialize resets it.
     */
    private int _maxIndex; // Max Size of _tupleSet
    /**
     * -1 means the chain of freed slots is empty.
     */
    private int _firstEmpty; // First empty slot from which to insertTuple
    private int _emptyCount; // Num empty slots in vector
    /**
     * Returned by findTupleHandle when no slot matches.
     */
    static final int _INVALID_TID = -1;
    public static final String _DB_TYPE = "SmallDB";

    public TSSmallDB(String tsName_, Checkpointer checkpointer_) {
        super(tsName_, checkpointer_);
        initialize();
    }

    /**
     * The IndexField option is read with -1 as its default, and without a config tuple the value
     * stays -1, which means no index.
     */
    public TSSmallDB(String tsName_, Checkpointer checkpointer_,
            ConfigTuple configTuple_) {
        super(tsName_, checkpointer_);
        _indexField = -1;
        if (configTuple_ != null)
            _indexField = configTuple_.getOptionInt("IndexField", _indexField);
        initialize();
    }

    /**
     * Freeing a slot puts an EmptySlot in its place, so later positions stay where they are and
     * the loop goes on to i + 1 within the same pass.
     */
    public synchronized Tuple consumingScanTuple(String clientID_,
            SuperTuple queryTuple_) {
        Tuple outTuple;

        outTuple = new Tuple();
        try {
            for (int i = 0; i < _maxIndex; i++) {
                Object obj = _tupleSet.elementAt(i);
                if (isCandidate(obj, queryTuple_)) {
                    outTuple.add((SuperTuple) obj);
                    deleteTuple(clientID_, i);
                }
            }
            return outTuple;
        }

        catch (TupleSpaceException e) {
            Debug.out("consumingScanTuple got a tuple space exception ", e);
        }

        return outTuple;
    }

    public synchronized int countTuple(String clientID_, SuperTuple queryTuple_) {
        int count;

        count = 0;
        for (int i = 0; i < _maxIndex; i++) {
            Object obj = _tupleSet.elementAt(i);
            if (isCandidate(obj, queryTuple_)) {
                count++;
            }
        }

        return count;
    }

    /**
     * The count is read before initialize zeroes _tupleCount; the index comes back empty if an
     * index field is set.
     */
    public synchronized int deleteAll(String clientID_) throws TSDBException {
        int count = _tupleCount;
        initialize();
        return count;
    }

    /**
     * Frees only the first candidate slot found and throws if no slot matches.
     */
    public synchronized void deleteExactTuple(String clientID_,
            SuperTuple queryTuple_) throws TSDBException {
        for (int i = 0; i < _maxIndex; i++) {
            Object obj = _tupleSet.elementAt(i);
            if (isCandidate(obj, queryTuple_)) {
                deleteTuple(clientID_, i);
                return;
            }
        }
        throw new TSDBException(
                "deleteExactTuple: not found " + queryTuple_);
    }

    /**
     * Removes the index entry before freeing the slot; if the index maps the key to another slot,
     * it throws and the slot stays occupied.
     */
    private synchronized void deleteTuple(String clientID_, int tupleHandle_)
            throws TSDBException {
        SuperTuple tuple = (SuperTuple) _tupleSet.elementAt(tupleHandle_);

        Field f = null;
        if (_hashIndex != null) {
            try {
                f = tuple.getField(_indexField);
            } catch (TupleSpaceException e) {
                Debug.out("Index on field(" + _indexField
                        + ") seems to be wrong, "
                        + "since that field doesn't exist.");
                Debug.out(e);
                // A tuple without the index field has no index entry, so only its slot is freed.
                removeTupleFromStore(tupleHandle_);
                return;
            }
            // A stored tuple may have no entry in the index; then only its slot is freed.
            Integer tupleSlot = (Integer) _hashIndex.get(f.getValue());
            if (tupleSlot != null && tupleSlot.intValue() != tupleHandle_) {
                throw new TSDBException("Tuple put into index( "
                        + tupleHandle_ + ") with value " + "" + f.getValue()
                        + "is different the tuple returned "
                        + tupleSlot.intValue());
            }
            _hashIndex.remove(f.getValue());
        }


        if (tuple.getFieldType() != 0) {
            Debug.out(0, "?Special Handling for smallDB Tuple???: " + tuple);
        }
        if (Debug.ON)
            Debug.out("deleteTuple: " + tuple.toString() + " <- "
                    + tupleHandle_);
        removeTupleFromStore(tupleHandle_);
    }

    /**
     * Expired tuples are passed over, so an expired tuple with this id leads to the not-found
     * exception.
     */
    public synchronized void deleteTupleById(String clientID_, TupleID id_)
            throws TSDBException {
        Tuple tuple = new Tuple();
        for (int i = 0; i < _maxIndex; i++) {
            Object obj = _tupleSet.elementAt(i);
            if (obj instanceof SuperTuple
                    && ((SuperTuple) obj).getTupleID().equals(id_)
                    && !((SuperTuple) obj).isExpired()) {
                deleteTuple(clientID_, i);
                return;
            }
        }
        throw new TSDBException("id does not exist for delete:" + id_);
    }

    /**
     * Repeats single find-and-delete until nothing matches; without an index each round restarts
     * the scan from slot 0, so n matches cost n scans.
     */
    public synchronized int deleteTuples(String clientID_,
            SuperTuple queryTuple_) throws TSDBException {

        SuperTuple tuple;
        int count = 0;

        while ((tuple = this.findAndDeleteTuple(clientID_, queryTuple_)) != null) {
            count++;
        }
        return count;
    }

    /**
     * Writes each unexpired SuperTuple; EmptySlot markers and expired tuples are left out of the
     * checkpoint.
     */
    protected synchronized void dumpTuples(ObjectOutputStream out_)
            throws CheckpointException {
        try {
            for (int i = 0; i < _maxIndex; i++) {
                Object obj = _tupleSet.elementAt(i);
                if (obj instanceof SuperTuple) {
                    if (((SuperTuple) obj).isExpired()) {
                        if (Debug.ON)
                            Debug.out("> Expired " + obj);
                    } else {
                        if (Debug.ON)
                            Debug.out(">: " + ((SuperTuple) obj).toString());
                        out_.writeObject((SuperTuple) obj);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new CheckpointException("CheckpointIOE", e.getMessage());
        }
    }

    /**
     * Frees expired tuples and recounts those whose expiry is still pending; an _expireCount of 0
     * skips the scan entirely.
     */
    protected synchronized void expire() {
        if (_expireCount == 0)
            return;
        int cnt = 0;

        if (Debug.ON)
            Debug.out("TSSmallDB.expire: " + this);
        try {
            for (int i = 0; i < _maxIndex; i++) {
                Object obj = _tupleSet.elementAt(i);
                if (obj instanceof SuperTuple) {
                    if (((SuperTuple) obj).getExpire() > 0) {
                        if (((SuperTuple) obj).isExpired()) {
                            if (Debug.ON)
                                Debug.out("> Expired " + obj);
                            deleteTuple("Expire", i);
                        } else
                            cnt++;
                    }
                }
            }
        } catch (Exception e) {
            Debug.out(e);
            Debug.out(0, "Expire Failed for " + this);
        }
        // Only surviving tuples with an expiry are counted, e.g. three with an expiry of which one
        // has lapsed leaves 2; if an exception ends the loop early, the count covers only the
        // slots visited.
        _expireCount = cnt;
    }

    /**
     * Uses the same match rule as deleteTupleById but returns null instead of throwing.
     */
    public synchronized SuperTuple fetchTupleById(String clientID_, TupleID id_)
            throws TSDBException {
        Tuple tuple = new Tuple();
        for (int i = 0; i < _maxIndex; i++) {
            Object obj = _tupleSet.elementAt(i);
            if (obj instanceof SuperTuple
                    && ((SuperTuple) obj).getTupleID().equals(id_)
                    && !((SuperTuple) obj).isExpired())
                return (SuperTuple) obj;
        }
        return null;
    }

    /**
     * The tuple is read before deleteTuple replaces its slot with an EmptySlot.
     */
    public synchronized SuperTuple findAndDeleteTuple(String clientID_,
            SuperTuple queryTuple_) throws TSDBException {

        int tupleHandle = findTupleHandle(clientID_, queryTuple_);
        if (tupleHandle == _INVALID_TID)
            return null;

        SuperTuple retValue = (SuperTuple) _tupleSet.elementAt(tupleHandle);

        deleteTuple(clientID_, tupleHandle);
        return retValue;
    }

    /**
     * Leaves the tuple stored; returns null when no slot matches.
     */
    public synchronized SuperTuple findTuple(String clientID_,
            SuperTuple queryTuple_) throws TSDBException {
        int tupleHandle = findTupleHandle(clientID_, queryTuple_);
        if (tupleHandle == _INVALID_TID) {
            return null;
        }
        return (SuperTuple) _tupleSet.elementAt(tupleHandle);
    }

    /**
     * Returns a slot number or _INVALID_TID. With an index, the query's index field must hold an
     * actual non-null value; a formal field there throws, so an indexed lookup can't use a
     * wildcard on that field.
     */
    private int findTupleHandle(String clientID_, SuperTuple queryTuple_)
            throws TSDBException {

        int tupleSlot;
        if (_hashIndex != null) {
            Field f;
            try {
                f = queryTuple_.getField(_indexField);
            } catch (TupleSpaceException e) {
                Debug.out("Index on field(" + _indexField
                        + ") seems to be wrong, "
                        + "since that field doesn't exist.");
                Debug.out(e);
                return _INVALID_TID;
            }

            if (f.isFormal())
                throw new TSDBException("Can't index formal field");
            if (f.getValue() == null)
                throw new TSDBException("Can't index null field");
            Integer tupleSlotInteger = (Integer) _hashIndex.get(f.getValue());
            if (tupleSlotInteger == null)
                return _INVALID_TID;
            tupleSlot = tupleSlotInteger.intValue();
            Object obj = _tupleSet.elementAt(tupleSlot);
            // The index matches only one field, so the whole query is still checked against the
            // slot it names.
            if (isCandidate(obj, queryTuple_))
                return tupleSlot;
            else
                return _INVALID_TID;
        }
        // no index: linear scan over all slots
        for (tupleSlot = 0; tupleSlot < _maxIndex; tupleSlot++) {
            Object obj = _tupleSet.elementAt(tupleSlot);
            if (isCandidate(obj, queryTuple_))
                return tupleSlot;
        }
        return _INVALID_TID;
    }

    public synchronized String getDBType() {
        return _DB_TYPE;
    }

    /**
     * Rejects a tuple whose first field value is a Query; any other tuple is returned unchanged as
     * its own query.
     */
    public SuperTuple getQuery(SuperTuple argTuple_) throws TSDBException {
    	try {
            if(argTuple_.numberOfFields()>0 && argTuple_.getField(0).getValue() instanceof Query)
                throw new TSDBException("query unsupported in SmallDB");
        }
        catch(TupleSpaceException tse) {
        	throw new TSDBException(tse.getMessage());
        }
        return argTuple_;
    }

    private void initialize() {
        // The Vector starts with room for 50 slots and grows by 25.
        _tupleSet = new Vector(50/*_INIT_SIZE*/, 25/*_SIZE_INCREMENT*/);
        _tupleCount = 0;
        _maxIndex = 0;
        _firstEmpty = -1;
        _emptyCount = 0;
        if (_indexField == -1) {
            _hashIndex = null;
        } else {
            _hashIndex = new Hashtable(101, 0.75f);
        }
    }

    /**
     * Reuses the head of the freed-slot chain when one exists, otherwise appends, and then records
     * the slot in the index.
     */
    protected void insertIntoStoreAndIndex(String clientID_, SuperTuple t_)
            throws TSDBException {

        int tupleSlot;

        tupleSlot = _INVALID_TID;
        // More slots than tuples means at least one EmptySlot is in the chain.
        if (_maxIndex > _tupleCount) {

            // we must find an emtpy slotNum and insert this tuple into it
            if (_firstEmpty == -1 || _emptyCount <= 0)
                throw new TSDBException("Bad empty space");

            // Example: freeing slot 1 and then slot 3 leaves the chain 3 -> 1 -> -1, so this
            // insert takes slot 3 and the next one takes slot 1.
            int index = _firstEmpty;
            EmptySlot es = (EmptySlot) _tupleSet.elementAt(index);
            _firstEmpty = es.nextIndex(); // move
            // _firstEmpty, set
            // tupleSlot.
            _tupleSet.setElementAt(t_, index);
            tupleSlot = index;
            _tupleCount++;
        } else {
            // With no free slot, _maxIndex equals _tupleCount and both give the new position, e.g.
            // with 5 tuples in slots 0-4 the new tuple lands in slot 5.
            _tupleSet.addElement(t_);
            tupleSlot = _tupleCount++;
            _maxIndex++;
        }

        Thread.currentThread();
        if (Debug.ON)
            Debug.out("insertTuple " + tupleSlot + " -> " + t_.toString());
        if (_hashIndex != null) {
            Field f;
            try {
                f = t_.getField(_indexField);
            } catch (TupleSpaceException tse) {
                Debug.out(tse);
                Debug.out("Index on field(" + _indexField
                        + ") seems to be wrong, "
                        + "since that field doesn't exist.");
                // A tuple lacking the index field stays stored but unindexed, so indexed lookups
                // never reach it and only the scanning methods find it.
                return;
            }
            // A formal or null key can't be indexed, so the tuple just stored is freed again
            // before the exception is thrown.
            if (f.isFormal() || f.getValue() == null)
                removeTupleFromStore(tupleSlot);
            if (f.isFormal())
                throw new TSDBException("Can't index formal field");
            if (f.getValue() == null)
                throw new TSDBException("Can't index null field");
            Integer tupleSlotObject = new Integer(tupleSlot);
            // Hashtable.put returns the previous mapping; on a duplicate key the old slot is put
            // back so the earlier tuple stays reachable, and the new tuple is taken out of its
            // slot again.
            Object oldObject = _hashIndex.put(f.getValue(), tupleSlotObject);
            if (oldObject != null) {
                _hashIndex.put(f.getValue(), oldObject);
                removeTupleFromStore(tupleSlot);
                throw new TSDBException("Field(" + _indexField
                        + " with value(" + f.getValue()
                        + ") is not unique.  Collision between "
                        + tupleSlot + " and old value "
                        + ((Integer) oldObject).intValue());
            }
        }
    }

    /**
     * Pushes the slot onto the front of the freed-slot chain, and the old head becomes its
     * successor.
     */
    void removeTupleFromStore(int index_) throws TSDBException {
        if (index_ < 0 || index_ > _maxIndex)
            throw new TSDBException("Bad vector index " + index_);
        EmptySlot es = new EmptySlot(_firstEmpty);
        _tupleSet.setElementAt(es, index_);
        _firstEmpty = index_;
        _tupleCount--;
        _emptyCount++;
    }

    /**
     * Skips EmptySlot markers and expired tuples.
     */
    public synchronized Tuple scanAllTuple(String clientID_) {
        Tuple outTuple;

        outTuple = new Tuple();
        try {
            for (int i = 0; i < _maxIndex; i++) {
                Object obj = _tupleSet.elementAt(i);
                if (obj instanceof SuperTuple
                        && !((SuperTuple) obj).isExpired()) {
                    outTuple.add((SuperTuple) obj);
                }
            }
            return outTuple;
        }

        catch (TupleSpaceException e) {
            Debug.out("scanAllTuple got a tuple space exception", e);
        }

        return outTuple;
    }

    /**
     * A TupleSpaceException on one slot is logged and the scan moves on to the next slot, whereas
     * consumingScanTuple stops at the first one.
     */
    public synchronized Tuple scanTuple(String clientID_, SuperTuple queryTuple_) {
        Tuple outTuple;

        outTuple = new Tuple();
        for (int i = 0; i < _maxIndex; i++) {
            try {
                Object obj = _tupleSet.elementAt(i);
                if (isCandidate(obj, queryTuple_)) {
                    outTuple.add((SuperTuple) obj);
                }
            } catch (TupleSpaceException e) {
                Debug.out("scanTuple got a tuple space exception ", e);
            }
        }
        return outTuple;
    }

    /**
     * Replaces the index with an empty table instead of rebuilding it, so tuples already stored
     * have no entry; passing -1 drops the index.
     */
    public synchronized void setIndexField(int indexField_) {
        // Skips the reset only when this field is already indexed.
        if (_indexField == indexField_ && _hashIndex != null)
            return; // already set
        _indexField = indexField_;
        if (_indexField == -1) {
            _hashIndex = null;
            return;
        } else {
            _hashIndex = new Hashtable(101, 0.75f);
        }
        if (_tupleCount != 0) {
            Debug
                    .out(0,
                    "Warning you changed the index field while there were tuples in the space");
            Debug
                    .out(0,
                    "Those other tuples will now not be accessible by the index field");
        }
    }

    /**
     * Empty body, so no LMAbortedException is raised from here.
     */
    public void verifyTransaction(String clientID_) throws LMAbortedException
    {
        // no op
    }

}
