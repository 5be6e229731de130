/*
 * Tracks one open transaction per client ID and drives its commit or abort. beginTrans puts a
 * TransactionRecord in the NORMAL state into the table and registers it with the lock manager.
 * While the record is NORMAL, writeLogRecord and writeUndoRecord append (TSDB, operation, tuple)
 * records to its redo and undo vectors. Commit replays the redo records in order into each TSDB's
 * log and wakes matching waiters. Abort replays the undo records in reverse. Both change state
 * under the record's monitor, then call endTrans to release locks and drop the table entry, and
 * finally call cleanupTransaction on every TSDB the transaction touched.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.server.tsmmdb.LMAbortedException;
import com.ibm.tspaces.server.tsmmdb.LockManager;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/* This class manages the transactions.
 */

public class TransactionManager implements TSLogTypes {

    /**
     * Maps a client ID string to its open TransactionRecord. Entries are added only in beginTrans
     * and removed only in endTrans, so a client has at most one open transaction at a time.
     */
    Hashtable _transactionTable = null;
    /**
     * Told about each transaction when it begins (beginTrans) and when it ends (endTrans).
     */
    LockManager _lockManager = null;

    String _clientIDNull = "NULL_CLIENT";

    public static final String _CHECKPOINTMGR_CLIENTID =
            "Checkpointer";

    public static final String _EXPIREMGR_CLIENTID =
            "Expire Mgr";

    public static final String _STATUSMGR_CLIENTID =
            "Status Mgr";

    public static final String _FILESTORE_CLIENTID =
            "FileStore Mgr";

    public static final String _CLASS_LOADER_CLIENTID =
            "Class Loader Init";

    /**
     * Passing this ID makes beginTrans return null, makes abortTrans and commitTrans return -1,
     * and makes the log and undo writers return without recording anything.
     */
    public static final String _IGNORE_CLIENTID = "ignore client id";


    /**
     * The first ID handed out after construction; the constructor also uses it as the initial
     * capacity of the transaction table.
     */
    public static final int _STARTING_TRANS_ID = 13;
    /**
     * Returned by getTransID when the client has no open transaction.
     */
    public static final int _TRANSID_NOT_DEFINED = -1;

    public static final String _REPLICATIONMGR_CLIENTID =
            "Replication Mgr";

    public static final String _TRANSACTIONMGR_CLIENTID =
            "Transaction Mgr";

    public static final String _OPERATIONDIS_CLIENTID =
            "Operation Dispat";

    public static final String _OPERATIONMGR_CLIENTID =
            "Operation Mgr";

    public static final String _REPLICATEDLOCKMGR_CLIENTID =
            "Replicated LockMgr";

    public static final String _VOTINGMGR_CLIENTID =
            "Voting Mgr";

    /**
     * Null, so passing it to beginTrans, abortTrans, commitTrans or the record writers throws
     * TRANS0006.
     */
    public static final String _NO_CLIENTID = null;
    public static final String _BAD_CLIENTID = "BadClientID";


    /**
     * Shared counter for transaction IDs and generated client names. nextFreeTid and
     * createTransactionClientName both post-increment it, so a number taken for a name is never
     * used as a transaction ID. The constructor resets it to _STARTING_TRANS_ID.
     */
    private static int _nextFreeTid = 0;



    /// Transaction states
    /// note that the State Strings must be in 1-1 correspondence with the
    /// integer transaction state.
    public static final int _UNKNOWN_STATE = -1;
    /**
     * What getTransStateName returns for any state outside 0 to _STATE_COUNT-1.
     */
    public static final String _UNKNOWN_STATE_STRING = "Unknown State";

    public static final int _EMPTY_STATE = 0;
    public static final String _EMPTY_STATE_STRING = "Empty State";

    public static final int _NORMAL_STATE = 1;
    public static final String _NORMAL_STATE_STRING = "Normal State";

    public static final int _ABORT_STATE = 2;
    public static final String _ABORT_STATE_STRING = "ABORT State";

    public static final int _UNDO_STATE = 3;
    public static final String _UNDO_STATE_STRING = "UNDO State";

    /*
     * DO NOT put any new States in this area!
     * New states must be placed after _STATE_COUNT
     */
    public static final int _PREPARE_STATE = 4;
    public static final String _PREPARE_STATE_STRING = "Prepare State";

    public static final int _COMMIT_STATE = 5;
    public static final String _COMMIT_STATE_STRING = "Commit State";

    /**
     * Exclusive upper bound for indexing _stateNames in getTransStateName, so only states 0
     * through 5 get a name from the array.
     */
    public static final int _STATE_COUNT = 6; // The count of valid states

    /**
     * Indexed directly by the state value, so the order must match the constants 0..5. For
     * example, _ABORT_STATE (2) maps to "ABORT State" and _COMMIT_STATE (5) maps to "Commit
     * State".
     */
    public static final String[] _stateNames = {_EMPTY_STATE_STRING,
                                                _NORMAL_STATE_STRING,
                                                _ABORT_STATE_STRING,
                                                _UNDO_STATE_STRING,
                                                _PREPARE_STATE_STRING,
                                                _COMMIT_STATE_STRING};

    /* New States MUST be installed after _STATE_COUNT
     *
     * When some new states are implemented then
     * _FINAL_STATE may have to be changed
     */

    public static final int _FINAL_STATE = 6;
    /**
     * _FINAL_STATE equals _STATE_COUNT, so getTransStateName(6) falls outside the array and
     * returns the unknown-state string, not this one.
     */
    public static final String _FINAL_STATE_STRING = "Final State";

    /**
     * Together with _HIGH_STATUS, brackets the status range from _NORMAL_STATE (1) to _FINAL_STATE
     * (6).
     */
    public static final int _LOW_STATUS = _NORMAL_STATE;
    public static final int _HIGH_STATUS = _FINAL_STATE;


    // debugging flg
    private static final boolean _tranDebug = false;

    private static final String _className =
            "com.ibm.tspaces.server.TransactionManager";

    private static final TSLogger _log = TSLogger.getLogger();


    /**
     * Because the counter is reset here, the first beginTrans after construction gets ID 13, the
     * next gets 14, and so on.
     */
    TransactionManager(LockManager lockManager_) {
        _transactionTable = new Hashtable(_STARTING_TRANS_ID);
        _lockManager = lockManager_;
        _nextFreeTid = _STARTING_TRANS_ID;
    }

    /**
     * Returns the current counter value and then advances it: the first call after construction
     * returns 13 and leaves 14 for the next.
     */
    private synchronized int nextFreeTid() {
        return (_nextFreeTid++);
    }


    /**
     * Builds "component:originalClient:N", where N is taken from the shared counter. For example,
     * with component "Transaction Mgr", client "c1" and counter 20 the result is "Transaction
     * Mgr:c1:20" and the counter becomes 21. A null component gives the "OrphanedClient:" prefix,
     * and a null original client drops that segment entirely.
     */
    public static synchronized String createTransactionClientName(
            String compName_,
            String origClientID_) {
        StringBuffer sb = new StringBuffer(128);

        if (compName_ != null) {
            sb.append(compName_ + ":");
        }
        else {
            sb.append("OrphanedClient:");
        }

        if (origClientID_ != null) {
            sb.append(origClientID_ + ":");
        }

        // Consumes a number from the same sequence as transaction IDs, so the next beginTrans gets
        // the following value.
        sb.append(_nextFreeTid++);
        if (TSLogger.traceOn) {
            _log.text(270338L,
                      _className,
                      "createTransClientName",
                      "Returning new client name:" + sb.toString());
        }
        return (sb.toString());
    }

    /**
     * Returns -1 when the client has no open transaction; a null client ID throws TRANS0006 from
     * getTransRecord instead.
     */
    public int getTransID(String clientID_) {
        TransactionRecord transRecord = getTransRecord(clientID_);

        if (transRecord != null) {
            return (transRecord.getTransID());
        }

        _log.error("TranMan.getTransID", "Trans ID not defined");
        return (_TRANSID_NOT_DEFINED);
    }

    /**
     * Table lookup by client ID. An unknown ID gives null, while a null ID is rejected with
     * TRANS0006 because Hashtable cannot look up a null key.
     */
    public TransactionRecord getTransRecord(String clientID_) {

        if (clientID_ != null) {
            TransactionRecord transRecord = (TransactionRecord)_transactionTable
                    .get(clientID_);

            if (transRecord != null) {
                return (transRecord);
            }
            return (null);
        }

        if (TSLogger.traceOn) {
            _log.text(270338L, _className, "getTransRecord",
                      "Client Name string was NULL");
        }

        _log.error("TranMan.getTransRecord", "Bad client ID");
        throw new TSServerRuntimeException("TRANS0006");

    }

    /**
     * Throws TRANS0006 for every argument, after logging; no mapping from transaction ID back to
     * client ID is kept.
     */
    public String getClientID(int transID_) {
        if (TSLogger.traceOn) {
            _log.text(270338L,
                      _className,
                      "getClientID",
                      "ERROR -- THIS ROUTINE SHOULD NOT BE CALLED");
        }

        _log.error("TranMan.getTransRecord", "This routine should not be called");
        throw new TSServerRuntimeException("TRANS0006");
    }

    /**
     * Begin a transaction for the client and return its transaction record.
     */

    public TransactionRecord beginTrans(String clientID_) {

        // Checked before the equals call below, which would otherwise fail on null.
        if (clientID_ == null) {
            if (TSLogger.traceOn) {
                _log.text(1056770L, _className, "beginTrans",
                          "clientID is null");
            }
            _log.error("TranMan.getTransRecord", "The client is NULL!!");
            throw new TSServerRuntimeException("TRANS0006");
        }
        // No record is created for the ignore ID, so callers receive null rather than a
        // TransactionRecord.
        if (clientID_.equals(_IGNORE_CLIENTID)) {
            return (null);
        }

        TransactionRecord transRecord = getTransRecord(clientID_);

        // A second begin for a client whose transaction is still open throws TRANS0005 and leaves
        // the existing record untouched.
        if (transRecord != null) {
            if (TSLogger.traceOn) {
                _log.text(270338L,
                          _className,
                          "beginTrans",
                          "Transaction " + transRecord.getClientID() +
                          " already has id = " + transRecord.getTransID());
            }
            _log.error("TranMan.beginTrans", "This trans already defined -- oops!");
            throw new TSServerRuntimeException("TRANS0005");
        }

        // The state is set to NORMAL before the record becomes visible in the table. NORMAL is the
        // only state in which log and undo records are accepted and in which commit, abort or
        // prepare do any work.
        transRecord = new TransactionRecord(clientID_, nextFreeTid());
        transRecord.setTransactionState(_NORMAL_STATE);
        _transactionTable.put(clientID_, transRecord);
        // The lock manager learns of the transaction only after the table entry exists, so lookups
        // by client ID already succeed at that point.
        _lockManager.beginTrans(transRecord);

        if (TSLogger.traceOn) {
            _log.text(270338L,
                      _className,
                      "beginTrans",
                      "getTransID(" + clientID_ + ") = " +
                      transRecord.getTransID());
        }
        return (transRecord);
    }

    /**
     * Aborts the transaction of the client passed in and frees all locks
     * associated with it. Don't use this unless you're the TupleSpace Aware
     * Object.
     */
    public int abortTrans(String clientID_) {

        // A null client ID throws TRANS0006. The ignore ID and an unknown client both return -1
        // without touching any TSDB.
        if (clientID_ == null) {
            _log.text(4098L, _className, "abortTrans",
                      "clientID is null");

            _log.error("TranMan.getTransRecord", "The client is NULL!!");
            throw new TSServerRuntimeException("TRANS0006");
        }
        if (clientID_.equals(_IGNORE_CLIENTID)) {
            return ( -1);
        }

        TransactionRecord transRecord = getTransRecord(clientID_);
        if (transRecord == null) {
            _log.text(270338L, _className, "abortTrans",
                      "TransactionRecord for client(" + clientID_ +
                      ") does not exist.");
            return ( -1);
        }

        return (abortTrans(transRecord));

    }

    /**
     * Runs the undo only if the record is still NORMAL. For any other state it skips straight to
     * the cleanup loop with an empty set and returns the transaction ID.
     */
    public int abortTrans(TransactionRecord transRecord_) {

        // Collects the distinct TSDBs named in the undo records, so cleanup can run after the
        // record's monitor is released.
        HashSet tsdbs = new HashSet(2);

        if (TSLogger.traceOn) {
            _log.text(532482L,
                      _className,
                      "abortTrans",
                      "entry: clientID: " + transRecord_.getClientID());
        }
        // Commit, prepare and abort all test and change the state while holding this monitor. Only
        // the first of them to find the record NORMAL does any work, and later calls see a
        // different state and skip it.
        synchronized (transRecord_) {

            if (transRecord_.getTransactionState() == _NORMAL_STATE) {
                // Moving out of NORMAL first means any later writeLogRecord or writeUndoRecord
                // call for this record adds nothing, because both append only in NORMAL.
                transRecord_.setTransactionState(_UNDO_STATE);
                if (TSLogger.traceOn) {
                    _log.text(270338L,
                              _className,
                              "abortTrans",
                              transRecord_.getTransID() +
                              ": Undoing operations");
                }
                Vector undoRecords = transRecord_.getUndoVector();
                // undo the operations in reverse order of the undo log
                TSDB lasttsdb = null;
                // Walks the undo log from newest to oldest. For example, with records [write A,
                // take B], B's take is undone before A's write.
                for (int i = undoRecords.size() - 1; i >= 0; i--) {
                    Tuple logTuple = (Tuple)undoRecords.elementAt(i);
                    TSDB tsdb = null;
                    String op = null;
                    SuperTuple val = null;
                    try {
                        // Each record holds the TSDB in field 0, the operation name in field 1 and
                        // the tuple in field 2, as built by writeUndoRecord.
                        tsdb = (TSDB)logTuple.getField(0).getValue();
                        op = (String)logTuple.getField(1).getValue();
                        val = (SuperTuple)logTuple.getField(2).getValue();

                        // Skips the set insert for consecutive records on the same TSDB; the
                        // HashSet removes any remaining duplicates.
                        if (tsdb != lasttsdb) {
                            tsdbs.add(tsdb);
                            lasttsdb = tsdb;
                        }

                    }
                    catch (TupleSpaceException tse_) {
                        if (TSLogger.traceOn) {
                            _log.error("TranMan.abortTrans()",
                                       "Unable to get fields of undo record");

                            _log.text(270338L,
                                      _className, "abortTrans",
                                      "Unable to get fields of undo record");
                            _log.exception(8706L,
                                           _className, "abortTrans", tse_);
                            throw new TSServerRuntimeException("TRANS0001", tse_);
                        }
                        else {
                            break;
                        }
                    }

                    if (TSLogger.traceOn) {
                        _log.text(532482L,
                                  _className, "abortTrans",
                                  transRecord_.getTransID() +
                                  ": Undoing operation[" + i + "]: " + logTuple);
                    }
                    // Delegates each undo to the TSDB, which must be a TSMMDB. A lock failure is
                    // rethrown as TRANS0001 before endTrans is reached, so the record is left in
                    // the UNDO state.
                    try {
                        ( (TSMMDB)tsdb).undo(transRecord_.getClientID(), op, val);
                    }
                    catch (LMAbortedException lmae) {
                        _log.error("TranMan.abortTrans()",
                                   "Deadlock or lock failure while undoing operation");
                        if (TSLogger.traceOn) {
                            _log.text(4106L,
                                      _className,
                                      "abortTrans",
                                      "Deadlock or lock failure while undoing operation");
                        }
                        throw new TSServerRuntimeException("TRANS0001", lmae);
                    }

                    // After each undo, internal waiters matching the restored tuple are checked
                    // and any matches are released with that record. Null is passed for the XML
                    // set because undo does no XML grouping.
                    ArrayList plainMatches =
                            tsdb.asyncCheckInternalWaiters(transRecord_, logTuple,
                            null);
                    if (plainMatches.size() > 0) {
                        // do any concurrent waiters.
                        tsdb.releaseMarkedWaiters(plainMatches, logTuple);

                    }

                }
                // ABORT is set, and endTrans releases the locks and removes the table entry, all
                // while the record's monitor is still held.
                transRecord_.setTransactionState(_ABORT_STATE);
                endTrans(transRecord_);
            }
        }

        // walk the set and cleanup all the touched TSDBs
        Iterator iter = tsdbs.iterator();
        while (iter.hasNext()) {
            TSDBInterface tsdb = (TSDBInterface)iter.next();
            tsdb.cleanupTransaction(transRecord_.getClientID());

        }

        // Returns the transaction ID whether or not any undo ran.
        return (transRecord_.getTransID());

    }

    /**
     * Commits the transaction of the client passed in and frees all locks
     * associated with it. Don't use this unless you're the TupleSpace Aware
     * Object.
     */
    public int commitTrans(String clientID_) {

        // Same entry checks as abortTrans: null throws TRANS0006, and the ignore ID or an unknown
        // client returns -1.
        if (clientID_ == null) {
            throw new TSServerRuntimeException("TRANS0006");
        }
        if (clientID_.equals(_IGNORE_CLIENTID)) {
            return ( -1);
        }

        // For an unknown client this is null, and -1 is returned as in abortTrans.
        TransactionRecord transRecord = getTransRecord(clientID_);
        if (transRecord == null) {
            return ( -1);
        }

        return (commitTrans(transRecord));
    }

    /**
     * The commit path in use delegates to oldCommitTrans; newCommitTrans runs only when it is
     * called directly.
     */
    public int commitTrans(TransactionRecord transRecord_) {

        return (oldCommitTrans(transRecord_));
    }

    /**
     * Inside the record's monitor, replays the redo records through flushRedoLogRecords when the
     * record is NORMAL, then ends the transaction. Cleanup iterates the touched-TSDB set stored on
     * the record rather than a local set. Returns the ID read at entry.
     */
    public int newCommitTrans(TransactionRecord transRecord_) {
        String methodName =
                "com.ibm.tspaces.server.TransactionManager.processPrepareTrans()";
        int transID = transRecord_.getTransID();
        if (TSLogger.traceOn) {
            _log.text(1056770L, _className,
                      "commitTrans",
                      "entry : clientID: " + transRecord_.getClientID());
        }
        synchronized (transRecord_) {
            ArrayList plainMatches = null;
            ArrayList xmlMatches = null;
            if (transRecord_.getTransactionState() == _NORMAL_STATE) {
                flushRedoLogRecords(transRecord_, true); // true = local commit
                endTrans(transRecord_);

            }
        }

        // walk the touched TSDB set and cleanup the transactions
        Iterator iter = transRecord_.getTouchedTSDBs();
        while (iter.hasNext()) {
            TSDBInterface tsdb = (TSDBInterface)iter.next();

            tsdb.cleanupTransaction(transRecord_.getClientID());
        }
        return (transID);
    }

    /**
     * Replays the redo log and writes a commit marker to each touched TSDB. When the state is not
     * NORMAL, nothing is replayed, the cleanup loop sees an empty set, and the ID is returned.
     */
    public int oldCommitTrans(TransactionRecord transRecord_) {
        int transID = transRecord_.getTransID();
        Integer tmpID = new Integer(transID);

        // set for the set of touched tsdb instances during this transaction
        HashSet tsdbs = new HashSet(2);

        if (TSLogger.traceOn) {
            _log.text(1056770L, _className,
                      "commitTrans",
                      "entry : clientID: " + transRecord_.getClientID());
        }
        synchronized (transRecord_) {
            ArrayList plainMatches = null;
            ArrayList xmlMatches = null;
            if (transRecord_.getTransactionState() == _NORMAL_STATE) {
                // Leaving NORMAL first stops the log writers from appending to the redo vector
                // while it is being enumerated.
                transRecord_.setTransactionState(_COMMIT_STATE);

                Vector redoRecords = transRecord_.getRedoVector();
                Enumeration redoElement = redoRecords.elements();
                Tuple logTuple = null;
                String cmdString = null;
                SuperTuple argTuple = null;
                if (TSLogger.traceOn) {
                    _log.text(270338L, _className, "commitTrans",
                              "Committing(" + redoRecords.size() +
                              ") log records for transaction ID " +
                              transRecord_.getTransID());
                }

                Vector xmlDocs = new Vector();
                Tuple xmlDocTuple = null;
                Tuple xmlTuples = null;
                boolean xmlInsert = false;
                // Filled with each plain tuple, keyed by its tuple ID.
                Hashtable committed = new Hashtable();

                // this is the transaction log tuple for writing into the
                // stable log
                Tuple origXMLLogTuple = null;

                TSDB tsdb = null;
                TSDB lasttsdb = null;
                String clientID = transRecord_.getClientID();
                try {
                    // Redo records are replayed in the order they were written.
                    while (redoElement.hasMoreElements()) {
                        logTuple = (Tuple)redoElement.nextElement();
                        tsdb = (TSDB)logTuple.getField(0).getValue();
                        cmdString = (String)logTuple.getField(1).getValue();
                        argTuple = (SuperTuple)logTuple.getField(2).getValue();

                        if (tsdb != lasttsdb) {
                            tsdbs.add(tsdb);
                            lasttsdb = tsdb;
                        }

                        // log transaction Log Message
                        if (TSLogger.traceOn) {
                            _log.text(532482L,
                                      _className, "commitTrans",
                                      "Committing log record: " + logTuple);
                        }
                        // The TSDB's monitor is taken inside the record's monitor, so each log
                        // write and its waiter checks run as one step on that TSDB.
                        synchronized (tsdb) {

                            tsdb.log(transRecord_.getClientID(), cmdString,
                                     argTuple);

                            // 3 basic cases
                            // 1) xmlTuple but not xmlInsert, start a new set
                            // 2) xmlTuple and xmlInsert, add to xml tuple set
                            // 3) not xmlTuple, okay

                            if (argTuple instanceof XMLTuple) {
                                // A run of consecutive XML tuples forms a single group, with an
                                // empty placeholder at index 0. For example, with records [X1, X2,
                                // P1, P2], xmlTuples becomes [placeholder, X1, X2]. P1 closes the
                                // group and is saved as origXMLLogTuple without a waiter check,
                                // and P2 is handled as an ordinary plain tuple.
                                if (xmlInsert == false) {
                                    xmlInsert = true;

                                    xmlTuples = new Tuple();
                                    xmlDocTuple = new Tuple(new Field(tsdb),
                                            new Field(cmdString),
                                            new Field(xmlTuples));
                                    xmlDocs.addElement(xmlDocTuple);

                                    // add a placeholder for the
                                    // tuple fields
                                    xmlTuples.add(new Tuple());
                                    xmlTuples.add(argTuple);
                                    xmlInsert = true;
                                    // The continue skips the plain-tuple handling below, so XML
                                    // tuples do not wake waiters one by one; the whole group is
                                    // checked after the loop.
                                    continue;
                                }
                                // if got xmlTuples after first one,
                                xmlTuples.add(argTuple);
                                // A later XML tuple in the same run joins the current group.
                                xmlInsert = true;
                                continue;
                            } // if(argTuple instanceof XMLTuple)

                            // Plain Java tuple.
                            if (xmlInsert == false) {
                                // A plain tuple that does not close an XML group is recorded by
                                // its tuple ID. External waiters are notified first, then internal
                                // ones, and the current xmlTuples (possibly null or from an
                                // earlier group) is passed along.
                                committed.put(argTuple.getTupleID().getID(),
                                              argTuple);
                                tsdb.checkExternalWaiters(transRecord_,
                                        logTuple, null);

                                plainMatches =
                                        tsdb.asyncCheckInternalWaiters(
                                        transRecord_, logTuple, xmlTuples);
                                // Internal waiters that matched are released with this log record.
                                if (plainMatches.size() > 0) {
                                    // do any concurrent waiters.
                                    tsdb.releaseMarkedWaiters(
                                            plainMatches, logTuple);
                                }
                            }
                            else {
                                // We have a java tuple, following an XML
                                // insert; it ends the current XML group
                                xmlInsert = false;
                                // The plain tuple that ends an XML group gets no waiter check
                                // here; its record is used for the group's check after the loop.
                                committed.put(argTuple.getTupleID().getID(), argTuple);
                                if (TSLogger.traceOn) {
                                }
                                // Only the most recent group-closing record is kept, and the
                                // post-loop check pairs it with the last xmlTuples group.
                                origXMLLogTuple = logTuple;
                            } // case java tuple

                        } // synch tsdb
                    } // end while
                    // write a commit marker into each touched db instance
                    Iterator dbi = tsdbs.iterator();
                    // Commit markers are written only after every redo record has been logged, one
                    // marker for each distinct TSDB.
                    while (dbi.hasNext()) {
                        TSDB curTsdb = (TSDB)dbi.next();
                        synchronized (curTsdb) {
                            curTsdb.logCommitMarker(clientID);
                        }
                    }
                }
                catch (TupleSpaceException tse) {
                    // A failure while replaying still ends the transaction, releasing locks and
                    // dropping the table entry, before TRANS0002 is thrown. The state remains
                    // COMMIT, and records logged before the failure stay logged.
                    _log.error("TranMan.oldCommitTrans",
                               "Exception occurred while trying to commit transaction.");
                    _log.exception(8706L, _className,
                                   "commitTrans", tse);
                    endTrans(transRecord_);
                    throw new TSServerRuntimeException("TRANS0002", tse);
                } // end catch

                // Fills the placeholder with the closing record's tuple, then notifies external
                // and internal waiters with the whole group. Here tsdb is the TSDB of the last
                // redo record processed.
                if (xmlTuples != null) {

                    try {
                        Field f = xmlTuples.getField(0);
                        f.setValue(origXMLLogTuple.getField(2).getValue());

                        tsdb.checkExternalWaiters(transRecord_,
                                                  origXMLLogTuple, xmlTuples);

                        xmlMatches =
                                tsdb.asyncCheckInternalWaiters(transRecord_, origXMLLogTuple, xmlTuples);
                        if (xmlMatches.size() > 0) {
                            // do any concurrent waiters.
                            tsdb.releaseMarkedWaiters(xmlMatches, origXMLLogTuple);
                        }

                    }
                    catch (TupleSpaceException tse) {
                        // Failures in the XML waiter step are only logged, and the commit still
                        // goes on to endTrans.
                        _log.error("TranMan.oldCommitTrans", "problems during XML proc");
                        _log.exception(8706L, _className, "commitTrans", tse);
                    }
                }

                // Locks are released and the table entry is removed only after all waiters have
                // been handled.
                endTrans(transRecord_);

            }
        }

        // have to walk the touched tsdb set
        // and call cleanupTransaction() on them now
        Iterator iter = tsdbs.iterator();
        // Cleanup runs outside the record's monitor, for each TSDB named in the redo log.
        while (iter.hasNext()) {
            TSDBInterface tsdb = (TSDBInterface)iter.next();
            tsdb.cleanupTransaction(transRecord_.getClientID());
        }

        return (transID);
    }

    /**
     * Does the same replay and XML grouping as oldCommitTrans, but writes no commit marker and
     * records touched TSDBs on the transaction record. Both callers, processPrepareTrans and
     * newCommitTrans, invoke it while holding the record's monitor.
     */
    void flushRedoLogRecords(TransactionRecord transRecord_, boolean local_) {

        String methodName = "com.ibm.tspaces.server.TransactionManager.flushRedoLogRecords()";
        int transID = transRecord_.getTransID();

        if (TSLogger.traceOn) {
            _log.text(1056770L, _className,
                      "flushRedoLogRecords",
                      "entry : clientID: " + transRecord_.getClientID());
        }

        ArrayList plainMatches = null;
        ArrayList xmlMatches = null;
        if (transRecord_.getTransactionState() == _NORMAL_STATE) {
            // Leaving NORMAL first stops further appends to the redo vector during enumeration.
            transRecord_.setTransactionState(_COMMIT_STATE);

            Vector redoRecords = transRecord_.getRedoVector();
            Enumeration redoElement = redoRecords.elements();
            Tuple logTuple = null;
            String cmdString = null;
            SuperTuple argTuple = null;
            if (TSLogger.traceOn) {
                _log.text(270338L, _className, "commitTrans",
                          "Committing(" + redoRecords.size() +
                          ") log records for transaction ID " +
                          transRecord_.getTransID());
            }

            Vector xmlDocs = new Vector();
            Tuple xmlDocTuple = null;
            Tuple xmlTuples = null;
            boolean xmlInsert = false;
            Hashtable committed = new Hashtable();

            // this is the transaction log tuple for writing into the
            // stable log
            Tuple origXMLLogTuple = null;

            TSDB tsdb = null;
            TSDB lasttsdb = null;
            try {
                while (redoElement.hasMoreElements()) {
                    logTuple = (Tuple)redoElement.nextElement();
                    tsdb = (TSDB)logTuple.getField(0).getValue();
                    cmdString = (String)logTuple.getField(1).getValue();
                    argTuple = (SuperTuple)logTuple.getField(2).getValue();

                    if (tsdb != lasttsdb) {
                        // Touched TSDBs are stored on the record, so the cleanup loop here and the
                        // one in newCommitTrans both read them through getTouchedTSDBs.
                        transRecord_.addTouchedTSDB(tsdb);
                        lasttsdb = tsdb;
                    }

                    // log transaction Log Message
                    if (TSLogger.traceOn) {
                        _log.text(532482L, _className,
                                  "commitTrans",
                                  "Committing log record: " + logTuple);
                    }

                    synchronized (tsdb) {

                        tsdb.log(transRecord_.getClientID(), cmdString,
                                 argTuple);

                        // 3 basic cases
                        // 1) xmlTuple but not xmlInsert, start a new set
                        // 2) xmlTuple and xmlInsert, add to xml tuple set
                        // 3) not xmlTuple, okay

                        if (argTuple instanceof XMLTuple) {
                            // Starts a new XML group with a placeholder at index 0, using the same
                            // grouping rules as oldCommitTrans.
                            if (xmlInsert == false) {
                                xmlTuples = new Tuple();
                                // add a placeholder for the
                                // tuple fields
                                xmlTuples.add(new Tuple());
                                xmlTuples.add(argTuple);
                                xmlInsert = true;
                                continue;
                            }
                            // if got xmlTuples after first one,
                            xmlTuples.add(argTuple);
                            xmlInsert = true;
                            continue;
                        } // if(argTuple instanceof XMLTuple)

                        // Plain Java tuple.
                        if (xmlInsert == false) {
                            committed.put(argTuple.getTupleID().getID(), argTuple);
                            tsdb.checkExternalWaiters(transRecord_, logTuple,
                                                      null);

                            plainMatches =
                                    tsdb.asyncCheckInternalWaiters(transRecord_, logTuple, xmlTuples);
                            if (plainMatches.size() > 0) {
                                // do any concurrent waiters.
                                tsdb.releaseMarkedWaiters(plainMatches, logTuple);
                            }
                        }
                        else {
                            // We have a java tuple, following an XML insert;
                            // it ends the current XML group
                            xmlInsert = false;
                            committed.put(argTuple.getTupleID().getID(), argTuple);
                            if (TSLogger.traceOn) {
                            }
                            // The record that closes an XML group is kept for the deferred group
                            // check after the loop.
                            origXMLLogTuple = logTuple;
                        } // case java tuple


                    } // synchronized(tsdb)

                } // while()
            }
            catch (TupleSpaceException tse) {
                _log.error("TranMan.flushRedoRecords", "problems during XML proc");
                _log.exception(8706L, _className, "commitTrans", tse);
                // The exception is rethrown as TRANS0002; endTrans is not reached on this path.
                throw new TSServerRuntimeException("TRANS0002", tse);
            }

            // Fills the placeholder with the closing record's tuple and notifies waiters for the
            // group. Errors here are only logged.
            if (xmlTuples != null) {

                try {
                    Field f = xmlTuples.getField(0);
                    f.setValue(origXMLLogTuple.getField(2).getValue());

                    tsdb.checkExternalWaiters(transRecord_,
                                              origXMLLogTuple, xmlTuples);

                    xmlMatches =
                            tsdb.asyncCheckInternalWaiters(transRecord_,
                            origXMLLogTuple, xmlTuples);
                    if (xmlMatches.size() > 0) {
                        // do any concurrent waiters.
                        tsdb.releaseMarkedWaiters(xmlMatches, origXMLLogTuple);
                    }

                }
                catch (TupleSpaceException tse) {
                    _log.error("TranMan.flushRedoRecords", "problems during XML proc");
                    _log.exception(8706L, _className, "commitTrans", tse);
                }
            }
            // Ends the transaction after the replay, releasing locks and removing the table entry.
            endTrans(transRecord_);
        }

        // have to walk the touched tsdb set
        // and call cleanupTransaction() on them now
        Iterator iter = transRecord_.getTouchedTSDBs();
        // Runs even when the record was not NORMAL, calling cleanup on whatever TSDBs were already
        // recorded on it.
        while (iter.hasNext()) {
            TSDBInterface tsdb = (TSDBInterface)iter.next();

            tsdb.cleanupTransaction(transRecord_.getClientID());
        }
    }

    /**
     * Locks are released before the table entry goes. After this, a commit or abort by client ID
     * returns -1, and beginTrans may open a new transaction for the same client.
     */
    private void endTrans(TransactionRecord transRecord_) {
        if (TSLogger.traceOn) {
            _log.text(270338L, _className, "endTrans",
                      "entry: clientID: " + transRecord_.getClientID() + " " +
                      transRecord_.getTransID());

        }
        _lockManager.endTrans(transRecord_);
        _transactionTable.remove(transRecord_.getClientID());
    }

    // Replication Hooks
    boolean processPrepareTrans(TransactionRecord transRecord_) {
        String methodName =
                "com.ibm.tspaces.server.TransactionManager.processPrepareTrans()";
        // True only when the record was NORMAL and flushRedoLogRecords returned without throwing.
        boolean result = false;

        if (TSLogger.traceOn) {
            _log.text(270338L, _className, "prepareTrans",
                      "Transaction Record: " + transRecord_);
        }
        synchronized (transRecord_) {
            if (transRecord_.getTransactionState() == _NORMAL_STATE) {

                flushRedoLogRecords(transRecord_, false);
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds a copy of the record's server list without the entry whose host and port match this
     * server. Any exception is caught and logged, and 0 is returned on every path.
     */
    public int distributedCommitTrans(TransactionRecord transRec_) {
        String methodName =
                "com.ibm.tspaces.server.TransactionManager.distributecCommitTrans()";
        if (TSLogger.traceOn) {
            _log.text(270338L, _className,
                      "distributedCommitTrans",
                      "@@@@@@@@@@@@@@@@@@@@@@   Enter  @@@@@@@@@@@@@@@@@@@");
        }

        _log.text(270338L, _className,
                  "distributedCommitTrans", "TransRec: " + transRec_);
        try {

            int transaction_id = transRec_.getTransID();

            TSServer tsServer = TSServer.getRef();
            ServerInfo ourServerInfo = tsServer.getServerInfo();
            String thisHost = ourServerInfo.getHostName();
            int thisPort = ourServerInfo.getHostPort();

            int i = 1;
            boolean isLastServer = false;
            Vector oldServerList = transRec_.getServerList();

            // get the old size and subtract 1 for the current server
            Vector newServerList = new Vector(oldServerList.size() - 1);

            // loop through the old server list and add each element
            // minus the current server
            Enumeration siEnum = oldServerList.elements();
            ServerInfo si = null;
            while (siEnum.hasMoreElements()) {
                si = (ServerInfo)siEnum.nextElement();
                // The match on this server's host and port decides which entry is left out of the
                // copy.
                if (!si.serverMatch(thisHost, thisPort)) {
                    newServerList.add(si);
                }
                i++;
            }

        }
        catch (Exception e) {
            _log.error(methodName, "problems in distributed commit");
        }
        return 0;
    }

    /**
     * Logs the call and generates a "Transaction Mgr:client:N" name, which advances the shared
     * counter. Returns null.
     */
    public SuperTuple processDistributedCommitTrans(TransactionRecord transRec_) {
        String methodName =
                "com.ibm.tspaces.server.TransactionManager.distributecCommitTrans()";
        if (TSLogger.traceOn) {
            _log.text(270338L, _className,
                      "distributedCommitTrans", "TransRec: " + transRec_);
        }
        _log.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        _log.debug("@@ Calling Distributed Transaction Commit @@@@@@@@@");
        _log.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

        String origClientID = transRec_.getClientID();

        createTransactionClientName(_TRANSACTIONMGR_CLIENTID,
                                    origClientID);

        return null;
    }

    /**
     * Only logs and returns the transaction ID; the record and its locks are left unchanged.
     */
    public int distributedAbortTrans(TransactionRecord transRec_) {
        _log.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        _log.debug("@@ Calling Distributed Transaction Abort @@@@@@@@@");
        _log.debug("@@ NOTE:  Not Yet implemented!!!!        @@@@@@@@@");
        _log.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        return (transRec_.getTransID());
    }

    /**
     * write log record to the current transaction given the current clientID
     */
    public void writeLogRecord(String clientID_, TSDB tsdb_, String operation_,
                               SuperTuple argTuple_) {
        // A null client ID throws TRANS0006, the ignore ID records nothing, and any other ID is
        // expected to have an open transaction in the table.
        if (clientID_ == null) {
            if (TSLogger.traceOn) {
                _log.text(1056770L, _className, "writeLogRecord",
                          "clientID is null");
            }
            throw new TSServerRuntimeException("TRANS0006");
        }
        if (clientID_.equals(_IGNORE_CLIENTID)) {
            return;
        }

        TransactionRecord transRecord = getTransRecord(clientID_);

        // logging is off
        if (transRecord.getLoggingAttribute() == false) {
            // When the record's logging attribute is off, nothing is written; the overload below
            // checks the attribute again.
            return;
        }

        writeLogRecord(transRecord, tsdb_, operation_, argTuple_);

    }

    /**
     * write log record to the transaction given its transaction record
     */

    public void writeLogRecord(TransactionRecord transRecord_, TSDB tsdb_,
                               String operation_, SuperTuple argTuple_) {
        Vector Records = null;

        // A null record throws TRANS0006 rather than being skipped.
        if (transRecord_ == null) {
            if (TSLogger.traceOn) {
                _log.text(1056770L, _className, "writeLogRecord",
                          "Transaction Record is null");
            }
            throw new TSServerRuntimeException("TRANS0006");
        }
        if (transRecord_.getLoggingAttribute() == false) {
            return;
        }

        try {
            int state = transRecord_.getTransactionState();
            // Redo records are appended only while the transaction is NORMAL. Once commit, prepare
            // or abort has moved the state, further writes are dropped without error.
            if (state == _NORMAL_STATE) {
                // The field order (TSDB, operation, tuple) is the one the commit and flush loops
                // read back from fields 0, 1 and 2.
                Tuple logTuple = new Tuple(tsdb_, operation_, argTuple_);
                transRecord_.addRedoRecord(logTuple);
            } // if normal

            return;

        }
        catch (TupleSpaceException tse_) {

            if (TSLogger.traceOn) {
                _log.exception(8706L, _className,
                               "writeLogRecord", tse_);
            }

            if (TSLogger.traceOn) {
                _log.text(270338L, _className, "writeLogRecord",
                          transRecord_.getTransID() +
                          ": Problem writing log record for " + argTuple_);
            }
            // A failure building the log tuple is wrapped as TRANS0003.
            throw new TSServerRuntimeException("TRANS0003", tse_);
        }
    }

    /**
     * Write the undo log record
     *
     *
     * @param clientID_
     *            String
     * @param tsdb_
     *            TSDB
     * @param operation_
     *            String
     * @param argTuple_
     *            SuperTuple
     */
    public void writeUndoRecord(String clientID_, TSDB tsdb_, String operation_,
                                SuperTuple argTuple_) {

        // Same entry checks as writeLogRecord: null throws TRANS0006, the ignore ID records
        // nothing, and the client must have an open transaction.
        if (clientID_ == null) {
            if (TSLogger.traceOn) {
                _log.text(1056770L, _className, "writeLogRecord",
                          "clientID is null");
            }
            throw new TSServerRuntimeException("TRANS0006");
        }
        if (clientID_.equals(_IGNORE_CLIENTID)) {
            return;
        }

        TransactionRecord transRecord = getTransRecord(clientID_);

        // logging is off
        if (transRecord.getLoggingAttribute() == false) {
            return;
        }

        // Logging being on was already checked above; the overload checks it again before
        // appending.
        writeUndoRecord(transRecord, tsdb_, operation_, argTuple_);

    }

    /**
     * write undo record to the transaction given its transaction record
     */
    public void writeUndoRecord(TransactionRecord transRecord_, TSDB tsdb_,
                                String operation_, SuperTuple argTuple_) {
        Vector Records = null;

        // A null record throws TRANS0006.
        if (transRecord_ == null) {
            if (TSLogger.traceOn) {
                _log.text(1056770L, _className, "writeUndoRecord",
                          "Transaction Record is null");
            }
            throw new TSServerRuntimeException("TRANS0006");
        }
        if (transRecord_.getLoggingAttribute() == false) {
            return;
        }

        try {
            int state = transRecord_.getTransactionState();
            // Undo records are appended only in NORMAL, in execution order, and abortTrans replays
            // them newest first.
            if (state == _NORMAL_STATE) {
                Tuple logTuple = new Tuple(tsdb_, operation_, argTuple_);

                transRecord_.addUndoRecord(logTuple);
            } // if normal

            return;

        }
        catch (TupleSpaceException tse_) {
            if (TSLogger.traceOn) {
                _log.error("TranMan.writeUndoRecord()", "Error during write");
            }
            _log.exception(8706L, _className,
                           "writeUndoRecord", tse_);

            if (TSLogger.traceOn) {
                _log.text(270338L, _className, "writeUndoRecord",
                          transRecord_.getTransID() +
                          ": Problem writing log record for " + argTuple_);
            }
            // A failure building the undo tuple is wrapped as TRANS0003.
            throw new TSServerRuntimeException("TRANS0003", tse_);
        }
    }

    /**
     * Maps a state to its name. For example, 5 gives "Commit State", while 6 (_FINAL_STATE) and -1
     * both give "Unknown State".
     */
    public static String getTransStateName(int state_) {
        if ( (state_ >= _EMPTY_STATE) &&
            (state_ < _STATE_COUNT)) {
            return (_stateNames[state_]);
        }

        return (_UNKNOWN_STATE_STRING);
    }

    /**
     * Lists each open transaction as "clientID:transID", one per line, after a header with the
     * entry count.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(256);

        if (_transactionTable == null) {
            System.out.println(
                    "Major Error!!! Null TRANSACTION TABLE in TransMgr");
            return ("Null Transaction Table -- Major Error");
        }
        sb.append("TransactionManager: Transaction Table " +
                  _transactionTable.size() + " entries\n");

        Enumeration transTableElement = _transactionTable.elements();
        if (transTableElement == null) {
            System.out.println(
                    "Major Error!!! Null trans Table Element in TransMgr");
            return (sb.toString());
        }

        while (transTableElement.hasMoreElements()) {
            TransactionRecord transRecord = (TransactionRecord)
                                            transTableElement.
                    nextElement();

            sb.append(transRecord.getClientID() + ":" +

                      transRecord.getTransID() + "\n");
        }
        return (sb.toString());
    }

	/**
	 * Builds an HTML list from a copy of the table rather than the live one, with one item per
	 * open transaction.
	 */
	public String htmlStatus() {
		StringBuffer sb = new StringBuffer(256);
		Hashtable ht = new Hashtable(_transactionTable);
		sb.append(" " + ht.size() + " open transactions.<ul>");
		for (Iterator i = ht.entrySet().iterator(); i.hasNext();) {
			Map.Entry me = (Map.Entry) i.next();
			TransactionRecord tr = (TransactionRecord) me.getValue();
			sb.append("<li>");
			if (tr == null) {
				sb.append("<b>Major error:</b> Client id " + me.getKey()
						+ " refers to a null TransactionRecord.");
			} else {
				// Each item's body comes from the record's own htmlStatus.
				sb.append(tr.htmlStatus());
			}
			sb.append("</li>");
		}
		sb.append("</ul>");
		return sb.toString();
	}

}
