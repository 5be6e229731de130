/*
 * Keeps a tuple space in memory. Tuples live in fixed-size Partition objects held in a growable
 * table, and each TupleID's unique number maps to an MMTupleID (partition, offset) through an
 * array for small numbers or a HashMap for large ones. writeTuple feeds insertIntoStoreAndIndex,
 * which reuses a freed slot or opens a partition, then stores and indexes the tuple and records
 * the mapping. deleteTupleNS reverses this and parks the slot in _pendingFree until
 * cleanupTransaction frees it. Reads run a QueryPlan over the IndexManager's indexes. Operations
 * first take space and tuple locks through the LockManager and write undo and log records to the
 * TransactionManager.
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

/**
 *  TSMMDB
 *   
 */

public class TSMMDB extends TSDB implements TSLogTypes 
{
    /**
     *  XXXX() 
     */
    public void XXXX ()
    {
        // Only builds a trace name and logs entry; it touches no state of the space.
        String methodName;

        methodName = _className + ".XXXX()";
        Debug.proc( methodName, "enter..." );
      
    }

    /**
     * Number of tuples dumpTuples writes between ObjectOutputStream.reset() calls; with 10, the
     * stream's record of written objects is cleared after the 10th, 20th, 30th tuple and so on, so
     * it does not keep every written tuple reachable.
     */
    private static int _RESET = 10;

    /**
     * Partition table indexed by partition number; entries 0 to _partHWM - 1 hold Partition
     * objects and the rest are null, and its length always equals _partCurrentMax.
     */
    Object[]             _partTable;
    /**
     * Partitions created so far; every path that creates one increments it together with _partHWM,
     * and insertIntoStoreAndIndex, deleteAll and dumpTuples treat partitions 0 to _partCount - 1
     * as existing.
     */
    int                 _partCount;
    /**
     * Current length of _partTable; it starts at 64 and doubles when full, capped at
     * _MAX_PARTITIONS.
     */
    int                 _partCurrentMax;
    /**
     * Next partition number to create; the new partition is placed at _partTable[_partHWM] before
     * this is incremented.
     */
    int                 _partHWM;
    /**
     * Head of a last-in-first-out list of free (partition, offset) slots left by deletes;
     * insertIntoStoreAndIndex takes from here before looking at any partition.
     */
    EmptyTupleSlot      _firstETS;
    /**
     * Pool of spare EmptyTupleSlot nodes, recycled so the free-slot list does not allocate a node
     * per delete; _freeETSCount tracks its size.
     */
    EmptyTupleSlot      _freeETSList;
    int                 _freeETSCount;
    /**
     * Holds every index over this space; tuples are added to and removed from all indexes through
     * it, by partition and offset.
     */
    IndexManager        _indexManager;

    /**
     * Once the node pool holds this many nodes, freeEmptyTupleSlot drops further nodes instead of
     * pooling them.
     */
    final static int    _MAX_FREE_ETS = 10000;
    /**
     * Hard ceiling on _partCurrentMax; when the table is this long and every partition is full, an
     * insert fails with TSDBFull.
     */
    final static int    _MAX_PARTITIONS = 1000;
    /** Type name of this database class (MMDB). */
    public final static String  _DB_TYPE = "MMDB";  

    /**
     * Lock manager and transaction manager shared with the rest of the server, both looked up
     * through TSReference in the constructor; every lock, unlock and transaction-record method
     * below goes through them.
     */
    private LockManager            _lockManager = null;
    /**
     * One LockEntry per instance, returned by getSpaceLock().
     */
    private LockEntry              _spaceLock = null;
    private TransactionManager     _transManager = null;

    /** 
     *  Max index size for array storage.  The size is somewhat arbitrary.  
     */
    private static final int MM_ARRAY_MAX = 16*1024;  

    /** The array storage for ts with fewer than MM_ARRAY_MAX tuples. */
    private MMTupleID[] _MMTupleArray = new MMTupleID[MM_ARRAY_MAX];  
    
    /** The hash used to store MMtuple IDs for spaces with a lot of tuples. */
    private HashMap     _MMTupleHash  = new HashMap();   


    /** 
     *  Maps client IDs to Vectors of MMTupleIDs associated 
     *  with the deleted tuples.  The slots of these tuples are
     *  only returned to the free list when the transaction ends.
     */
    private HashMap      _pendingFree = new HashMap(100);   

    /**
     *  The Index configurations maps the index name to its 
     *  configuration tuple.
     */
    private HashMap     _IndexConfig = new HashMap();

    /** The configuration tuple for this DB. */
    private ConfigTuple _config = null;

    /** Debugging flag. */
    private static final boolean  LOCAL_DEBUG = false;

    /*  Logger Stuff  */
    private static String _className = "com.ibm.tspaces.server.tsmmdb.TSMMDB";
    /**
     * Process-wide logger; most trace messages below are built only when TSLogger.traceOn is set,
     * so their string building costs nothing otherwise.
     */
    private static TSLogger _logger = TSLogger.getLogger();


    /**
     * Cached Class objects, filled lazily by the "x == null ? (x = classForName(...)) : x" pattern
     * so each name is resolved once, then passed to TSReference.getRef or used as an index value
     * type.
     */
    static Class configurationClass;
    static Class longClass;
    static Class lockManagerClass;
    static Class transactionManagerClass;
    static Class expireManagerClass;

    /**
     *  Constructor
     *   @param tsName_ space name
     *   @param checkpointer_ the checkpointer object associated w/ this space.
     *   @param configTuple_ the configuration tuple.  If the tuple is null,
     *      then use the Server.config file to set up the config options.
     *      If the tuple is not null, then its options override the
     *      server configuration.
     */
    public TSMMDB( String tsName_, Checkpointer checkpointer_, ConfigTuple configTuple_)
    {

        super( tsName_, checkpointer_ );
        super.setDBType( _DB_TYPE );

        String                methodName = "TSMMDB.constructor()";
        boolean               isFIFO=false;

        // Start with no tuples, no partitions and empty free-slot lists; the partition table
        // itself is built at the end of the constructor.
        _tupleCount = 0;
        _partCount = 0;
        _partHWM = 0;
        _firstETS = null;
        _freeETSList = null;
        _freeETSCount = 0;

        // The server-wide configuration is read first; a non-null configTuple_ overrides its
        // ResultOrderFIFO value below.
        Configuration c = (Configuration)TSReference.getRef(configurationClass==null ? (configurationClass = classForName("com.ibm.tspaces.server.util.Configuration")) : configurationClass );
        
        /* look up ResultOrderFIFO in configuration file */

        /* If this is the Galaxy space or the Admin space, then make
         * sure it is unordered.
         */
        if (( tsName_.equals("Galaxy") ) ||
            ( tsName_.equals("Admin") ))
        {
            // Galaxy and Admin ignore the server setting and start unordered; a config tuple can
            // still switch them to FIFO.
            isFIFO = false;
        }
        else
        {
            // Defaults to false when the Server section has no ResultOrderFIFO entry.
            isFIFO  = c.getBooleanValue("Server","ResultOrderFIFO",false);
        }

        /* take the values in the config tuple, if it exists */
        if ( configTuple_ != null )
        {
            // Kept so dumpCtlInfo can checkpoint it; its ResultOrderFIFO option wins over the
            // value chosen above and falls back to that value when absent.
            _config = configTuple_;
            isFIFO = configTuple_.getOptionBoolean( "ResultOrderFIFO",
                                                    isFIFO);
        } // end if configuration tuple isn't null

        // Created before the FIFO branch, because indexCreate below goes through the index
        // manager.
        _indexManager = new IndexManager( this );

        if ( isFIFO )
        {
            if (TSLogger.traceOn)
            {
                _logger.text( 270340L,
                              _className,
                              "<init>",
                              "TSMMDB: " + "isFIFO: " + tsName_ );
            }
            try {
                // FIFO order comes from an index named "TimeStamp Index" over Long values, built
                // from the same four-field tuple (name, class, config, rebuild flag) that
                // indexCreate parses.
                ConfigTuple ct  = new ConfigTuple( "TimeStamp Index" );
                Tuple t = new Tuple( "TimeStamp Index",
                                     (longClass==null ? (longClass = classForName("java.lang.Long")) : longClass ),
                                     ct, 
                                     new Boolean( true ) );
                // A null client means indexCreate runs outside any transaction; indexCreate takes
                // no locks itself.
                indexCreate( null, t );
            } catch (TupleSpaceException tse )
            {
                // The failure is only logged; construction continues and the space has no
                // timestamp index.
                _logger.error( methodName, "init problems" );
                _logger.exception( 516L,
                                   _className,
                                   "<init>",
                                   tse );
            }
        }
        /* Get a reference to the LockManager so we can hand off
         * TupleLock requests and relinquishing of those locks when
         * necessary.
         */
        _lockManager = (LockManager)TSReference.getRef(lockManagerClass==null ? (lockManagerClass = classForName("com.ibm.tspaces.server.tsmmdb.LockManager")) : lockManagerClass );
        _transManager = (TransactionManager)TSReference.getRef(transactionManagerClass==null ? (transactionManagerClass = classForName("com.ibm.tspaces.server.TransactionManager")) : transactionManagerClass );

        _spaceLock = new LockEntry( );

        // The table starts with 64 empty slots and grows by doubling in insertIntoStoreAndIndex;
        // partitions themselves are created only on demand.
        _partCurrentMax = 64;
        _partTable = new Partition[ _partCurrentMax ];

        for (int i=0; i < _partCurrentMax; i++ )
        {
            _partTable[ i ] = null;
        }

    }

    /**
     * readTuple
     */

    /** synchronized */
    public synchronized SuperTuple readTuple( String clientID_, SuperTuple queryTuple_)
    {

        // Takes the first match under lock mode 1; findTupleHandle turns any TSDBException into a
        // TSServerRuntimeException, so this method declares nothing checked.
        ResultTuple  found = findTupleHandle( clientID_, queryTuple_ );

        if ( found == null )
        {
           return ( null );
        }
        
        return( found.getValue() );
    }

    /**
     * readTuplesById
     */
    /** synchronized */
    public synchronized SuperTuple[] readTuplesById( String clientID_, TupleID tupleIDs_[] ) throws TSDBException 
    {
        // Reading and getting differ only in the lock modes passed on: 3 and 1 here, 4 and 2 for
        // getTuplesById and takeLockedTuplesById.
        return privateReadTuplesById( clientID_, tupleIDs_, 3, 1 );
    }

    /** synchronized */
    public synchronized 
    SuperTuple[] getTuplesById( String clientID_, TupleID tupleIDs_[] ) throws TSDBException 
    {
        return privateReadTuplesById( clientID_, tupleIDs_,
                                      4,
                                      2 );
    }


    /**
     * Locks the space once, then each ID in turn, and fills a result array of the same length as
     * the input. A null ID aborts the whole call with InvTupleID. Any other per-ID failure leaves
     * null in that slot and moves on: lock refused or aborted, no mapping, no stored tuple, an
     * expired tuple, or a stored tuple carrying a different ID. A tuple that was locked and then
     * rejected has its lock released early, so a failed read keeps no tuple lock.
     */
    private SuperTuple[] 
    privateReadTuplesById( String          clientID_,
                           TupleID         tupleIDs_[],
                           int             spaceLockMode_,
                           int             tupleLockMode_ ) 
        throws TSDBException
    {
        TupleID              tid = null;
        SuperTuple              cur = null;
        MMTupleID            mmTID = null;
        boolean              problems=false;
        boolean              ok= true;
        String               msg=null;

        /* Transaction Locking */
        lockSpace( clientID_, _tsName, spaceLockMode_ );

        // An empty ID array yields an empty result, but only after the space lock has been taken.
        int num = tupleIDs_.length;
        SuperTuple resultArray[] = new SuperTuple[ num ];

        for (int i=0; i < num; i++)
        {
            problems = false;
            msg = null;

            tid = tupleIDs_[ i ];
            if (tid == null ) {
                _logger.text( 516L,
                              _className,
                              "readTuplesById",
                              "TSMMDB(" + this + ") TupleID was null." );
                throw new TSDBException("InvTupleID");
            }

            /* Transaction Locking */
            try {
                ok = lockTuple( clientID_, _tsName, tid, tupleLockMode_ );
            } catch (LMAbortedException lmae ) { 
                // lockTuple throws LMAbortedException when the transaction record is gone or the
                // tuple is not stored; either way this slot stays null and the loop goes on.
                resultArray[i] = null;
                /* When in doubt, drop data onto the floor.  Every element
                 * in the array needs an entry, but that entry can be
                 * null, and no error will be generated.   
                 */
                if (TSLogger.traceOn) {
                    msg = "Failure to get lock: "
                        + " clientID("  + clientID_       + ") "
                        + " TSName("    + _tsName         + ") "
                        + " TID("       + tid             + ") "
                        + " LockMode("  
                        + LockManager._Mode[ tupleLockMode_ ] 
                        + ")";
                    _logger.text( 270340L, _className, 
                                  "readTupleById", msg );
                }

                continue;
            }
            if ( ok ){

                // The tuple lock is now held, so the mapping and the stored tuple are checked
                // again; each failed check sets problems and a trace message.
                mmTID = getMMTupleID( tid );
                if ( mmTID == null )  
                {
                    msg = "TupleID no longer maps to a physical address.  " 
                        + " TSMMDB(" + this  + "), "
                        + "TID(" + tid + ")";
                    problems=true;
                }
                else 
                {
                    cur = privateFetchTuple( mmTID );
                    if ( cur == null ) 
                    {
                        msg = "The Tuple corresponding to TID(" + tid 
                            + ") and MMTid(" + mmTID + ")"
                            + " in TSMMDB(" + this + ")"  
                            + " does not exist.";
                        problems=true;
                    } 
                    else if ( cur.isExpired() ) 
                    {
                        msg = "The Tuple corresponding to TID(" + tid
                            + ") and MMTid(" + mmTID + ")" 
                            + " in TSMMDB(" + this + ")"  
                            + " has expired.";
                        problems=true;
                    } 
                    else if ( ! cur.getTupleID().equals( tid ) )
                    {
                        // A stored tuple whose own ID differs from the requested one is treated
                        // the same as a missing tuple.
                        msg = "The Tuple corresponding to this TID(" + tid  + ") has "
                            + "MMTID(" + mmTID + ") and actual TID("
                            + cur.getTupleID() + ") and " 
                            + "TupleValue[[" + cur + "]].";
                        problems = true;
                    }
                }
                if (TSLogger.traceOn) {
                    if ( msg != null ) {
                        _logger.text( 270340L,
                                      _className,
                                      "readTupleById",
                                      msg );
                        
                    }
                }
                if ( problems ) {
                    resultArray[i] = null;
                    // Release the tuple lock just taken, early (true), so a rejected read keeps
                    // nothing locked; the space lock taken at the start stays held.
                    unlockTuple( clientID_, _tsName, tid, true);
                } else {
                    resultArray[ i ] = cur;
                }
            } else {
                // lockTuple returns false only when the tuple vanished while waiting for the lock,
                // and it has already released that lock itself.
                resultArray[i] = null;
                    /* When in doubt, drop data onto the floor.  Every element
                     * in the array needs an entry, but that entry can be
                     * null, and no error will be generated.   
                     */
                if (TSLogger.traceOn) {
                    msg = "Failure to get lock: "
                        + " clientID("  + clientID_       + ") "
                        + " TSName("    + _tsName         + ") "
                        + " TID("       + tid             + ") "
                        + " LockMode("  
                        + LockManager._Mode[ tupleLockMode_ ] 
                        + ")";
                    _logger.text( 270340L, _className, 
                                  "readTupleById", msg );
                }
            }
        }
        return( resultArray );
    }


    /**
     * Tuple scanTuple( SuperTuple query_ )
     *
     * Scan a tuple converting SuperTuple resultset into a Tuple.
     */

    /** synchronized */
    public synchronized Tuple scanTuple( String clientID_, SuperTuple query_ ) 
        throws TSDBException 
    {

        // Collects every match under lock mode 1 and flattens the ResultTuples into one Tuple with
        // one field per matching tuple; no match gives an empty Tuple.
        Vector              res = createResultSet( clientID_, query_, 1 );  
        return( convertToPlainTuple( res ) );

    }

    /**
     * deleteTuplesById
     */
    /** synchronized */
    public synchronized void deleteTuplesById( String clientID_,
                                               TupleID tids_[] ) 
        throws TSDBException
    {
        try {
            // A TSDBException is printed here and not rethrown; deleteTuplesByIdWithE is the
            // variant that passes it on to the caller.
            privateDeleteTuplesById( clientID_, tids_ );
        } catch ( TSDBException tsdbe ) {
            if ( TSLogger.traceOn ) {
                _logger.debug( "DebugMsg:  Exception caught in DeleteTuplesById()" );
            }
            tsdbe.printStackTrace();
        }

    }

    public synchronized void deleteTuplesByIdWithE( String clientID_,
                                               TupleID tids_[] ) 
        throws TSDBException
    {

        // Same delete, but a TSDBException reaches the caller; removeTupleSet relies on this.
        privateDeleteTuplesById( clientID_, tids_ );

    }

    private
    void oldPrivateDeleteTuplesById( String clientID_,
                                     TupleID tids_[]  ) 
        throws TSDBException
    {
        
        SuperTuple           cur = null;
        MMTupleID         mmTID = null;
        TupleID           tid = null;

        int               numTids = tids_.length;
        int               i, retryCount, retryMax;
        boolean           ok;

        lockSpace( clientID_, _tsName, 4 );

        retryMax = 4;
        retryCount = 1;
        ok = false;
        for (i=0; i < numTids ; i++ )
        {
            for (retryCount=1; ; )
            {

                mmTID = getMMTupleID( tids_[ i ] );
                if ( mmTID == null )  
                {
                    throw new TSDBException( "TSDB0024", tids_[ i ] );
                }
                /* Paranoia:  Make sure the TupleID in the hashMap corresponds to 
                 * the Tuple in the TSMMDB partition managers.
                 */
                cur = privateFetchTuple( mmTID );
                if (( cur == null ) || 
                    ( ! cur.getTupleID().equals( tids_[ i ] )))
                {
                    throw new TSDBException( "DeleteFailureNF", tids_[ i ] );
                }

                /* Lock the tuple	*/
                ok = lockTuple( clientID_, _tsName, mmTID, 2 );
                if ( ok ) { 
                    deleteTupleNS( clientID_, mmTID );
                    return;
                }
                /* check for retry	 */
                if (retryCount++ >= retryMax) { break; }
            }
        }
    }

    /**
     * Locks the space once, then for each ID takes a mode 2 tuple lock, checks that the ID still
     * maps to a stored tuple carrying that same ID, and deletes it. Unlike the read path, this
     * stops at the first bad ID: a null ID, a refused lock, a missing mapping or a mismatched
     * tuple throws, after that ID's tuple lock is released. IDs earlier in the array stay deleted.
     * An LMAbortedException from the lock request only skips that ID.
     */
    private
    void privateDeleteTuplesById( String clientID_,
                                  TupleID tupleIDs_[]  ) 
        throws TSDBException
    {
        String            methodName = _className + ".privateDeleteTuplesById()";

        SuperTuple           cur = null;
        MMTupleID         mmTID = null;
        TupleID           tid = null;
        boolean           ok=true;
        boolean           problems=false;
        String            msg=null;

        int               numTids = tupleIDs_.length;
        int               i;
        int               tupleLockMode = 2;

        lockSpace( clientID_, _tsName, 4 );

        for (i=0; i < numTids; i++  )
        {

            problems = false;
            msg = null;

            tid = tupleIDs_[ i ];

            if (tid == null) {
                msg = "TupleID: index(" + i + ") "
                    + "in TSMMDB(" + this + ") was null";
                _logger.error( methodName, msg );
                throw new TSDBException("InvTupleID");
            }

            /* Transaction Locking */
            try {
                ok = lockTuple( clientID_, _tsName, tid, tupleLockMode );
            } catch (LMAbortedException lmae ) { 
                // The transaction is gone or the tuple was absent before locking; nothing was
                // locked, so the ID is skipped without an error.
                continue;
            }
            if (!ok) {
                unlockTupleAfterError( clientID_, _tsName, tid );
                msg = "Failure to get lock: "
                    + " clientID("  + clientID_       + ") "
                    + " TSName("    + _tsName         + ") "
                    + " TID("       + tid             + ") "
                    + " LockMode("  + LockManager._Mode[tupleLockMode] + ")";
                if (TSLogger.traceOn) {
                    _logger.error( methodName, msg );
                }
                // lockTuple answers false only when the tuple disappeared while this client waited
                // for its lock.
                throw new TSDBException( "LOCKING_ERROR", tid );
            }

            mmTID = getMMTupleID( tid );
            if ( mmTID == null )  
            {
                unlockTupleAfterError( clientID_, _tsName, tid );
                msg = "No physical tuple corresponds to tid " 
                    + "clientID(" + clientID_ + ") " 
                    + " TSName(" + _tsName         + ") "
                    + " TID("    + tid         + ") "
                    + " LockMode(" + LockManager._Mode[tupleLockMode] + ")";
                if (TSLogger.traceOn) {
                    _logger.error( methodName, msg );
                }
                throw new TSDBException( "TSDB0024", tid );
            }

            cur = privateFetchTuple( mmTID );

            /* Paranoia:  Make sure the TupleID in the hashMap corresponds to 
             * the Tuple in the TSMMDB partition managers.
             */
            if (( cur == null ) ||  
                ( ! cur.getTupleID().equals( tid ))) {
                if ( cur == null ) {
                    msg = "Internal Fetch returned NULL for MMTupleID("
                        + mmTID + ")";
                } else {
                    msg = "Internal Fetch returned tuple with a DIFFERENT TID."
                        + "Requested TID(" + tid + ") Found TID(" 
                        + cur.getTupleID() + ")";
                }
                unlockTupleAfterError( clientID_, _tsName, tid );
                msg = msg
                    + " clientID("  + clientID_               + ") " 
                    + " TSName("    + _tsName                 + ") "
                    + " TID("       + tid                     + ") "
                    + " LockMode("   + LockManager._Mode[tupleLockMode] + ")";
                if (TSLogger.traceOn) {
                    _logger.error( methodName, msg );
                }
                throw new TSDBException( "TSDB023", tid );
            }
            // Every check passed with the tuple lock held; deleteTupleNS does the physical delete,
            // the index cleanup and the transaction records.
            deleteTupleNS( clientID_, mmTID );
        }
    }

    /*
     * Diagnostic hook for delete problems; currently does nothing.
     */
    private
    void debugExamineDeleteTuples( String clientID_,
                                    TupleID tids_[] ) 
        throws TSDBException
    {
        
        SuperTuple           cur = null;
        MMTupleID         mmTID = null;
        int               numTids = tids_.length;

    }

    private void printError( int marker ) {
        _logger.debug("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE" );
        _logger.debug("EE(" + marker + ") DeleteTupleByID Error              EE" );
        _logger.debug("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE" );
    }

    /**
     * Deletes without taking any lock, for callers that already hold the tuple locks: updateTuple
     * after lockTupleByQuery, and takeLockedTuplesById. An ID with no mapping is skipped. An ID
     * whose address holds no tuple, or a tuple with another ID, throws DeleteFailureNF, and IDs
     * earlier in the array stay deleted.
     */
    private
    void deleteTuplesByIdWithoutLocks( String clientID_,
                                  TupleID tids_[] ) throws TSDBException
    {

        
        SuperTuple           cur = null;
        MMTupleID         mmTID = null;
        int               num = tids_.length;
        int               i;

        for (i=0; i < num; i++ )
        {
            mmTID = getMMTupleID( tids_[ i ] );
            if ( mmTID != null )
            {
                /* Paranoia:  Make sure the TupleID in the hashMap corresponds to 
                 * the Tuple in the TSMMDB partition managers.
                 */
                cur = privateFetchTuple( mmTID );
                if (( cur == null ) || 
                    ( ! cur.getTupleID().equals( tids_[ i ] )))
                {
                    _logger.error( "TSMMDB.deleteTuplesByID",
                                   "delete failed.  Non-existent ID:" );
                    throw new TSDBException( "DeleteFailureNF", tids_[ i ] );
                }
                deleteTupleNS( clientID_, mmTID );
            }
        }
    }
    

    /**
     * writeTuple
     */
    /** synchronized */
    public final synchronized TupleID writeTuple (String clientID_, SuperTuple t_) 
        throws TSDBException
    {
        // updateTuple turns a null return from this method into an IISAIExc exception.
        if (!TSServer.memoryAvailable())
            return null; /* no memory left: refuse the write without an exception */

        if (t_.getTupleID() == null)
        {
            // A tuple without an ID gets one built from this server's name and the next unique
            // number from TSDB; that unique number later decides whether setMMTupleIDArray stores
            // the mapping in the array or the hash.
            TupleID tid = new TupleID( _serverName,
                                       super.getUniqueID() );
            t_.setTupleID( tid );
        }

        if (t_.getTimeStamp() == 0)
        {
            // Zero means not yet stamped; updateTuple zeroes the replacer's stamp so that it is
            // stamped again here.
            timestamp(t_);
        }

        // Checked after stamping, so a tuple already past its expiry is dropped with a null return
        // and is never stored, indexed or logged.
        if (t_.isExpired()) {
            return null;
        }
       
        /* If the tuple has Type fields, then handle them appropriately */
        if (t_.getFieldType() != 0)
        {
            // handleFieldTypes gets 1 here on the write path and 2 from deleteTupleNS on the
            // delete path.
            handleFieldTypes( clientID_, t_, 1 );
        }

        // Stores, indexes, maps and tuple-locks the tuple; if this throws, no transaction record
        // is written for it.
        insertIntoStoreAndIndex(clientID_, t_);

        /**
         *  Unless this is the special client ID that ignores
         *  transaction records.
         */
        if ( ! clientID_.equals( "ignore client id" ) )
        {
            /* Write the undo record into the transaction manager. */
            _transManager.writeUndoRecord( clientID_, this, "Delete", t_ );
            
            // The undo entry above names Delete because undoing this write removes the tuple; this
            // log entry records the write itself.
            _transManager.writeLogRecord( clientID_, this, "Write", t_ );
        }

        if (t_.getExpire() > 0) {
            if (_expireManager == null)
                _expireManager = (ExpireManager)TSReference.getRef(expireManagerClass==null ? (expireManagerClass = classForName("com.ibm.tspaces.server.ExpireManager")) : expireManagerClass);
            // The ExpireManager is looked up on first use and told about every stored tuple with a
            // positive expire value; deleteTupleNS removes such tuples from it again.
            _expireManager.addTuple(this, t_);
        }
        return t_.getTupleID();
    }


    /**
     * updateTuple
     */
    /** synchronized */
    public final synchronized TupleID updateTuple(String clientID_, SuperTuple template, SuperTuple replacer) 
        throws TSDBException
    {
        // Replaces the tuple named by the template's ID or, when the template has no ID, the first
        // tuple matching the template as a query. The old tuple is deleted, and the replacer is
        // written under the same TupleID with a fresh timestamp. With no ID, lockTupleByQuery both
        // finds and locks the match, so the delete takes no further locks; with an ID,
        // privateDeleteTuplesById takes them. No match throws TSDB0005; a refused write throws
        // IISAIExc after the old tuple is already deleted.
        TupleID tid = template.getTupleID();
        boolean alreadyLocked = false;
        /** If tupleID is not set, lock it so we can get the tupleID */
        if (tid == null) {
            tid = lockTupleByQuery(clientID_, template);
            alreadyLocked = true;
        }
        if (tid != null)
        {
            /** Use the lock mgr delete for Update unless already locked */
            TupleID[] tids = { tid };
            if ( alreadyLocked ) {
                deleteTuplesByIdWithoutLocks(clientID_, tids);
            } else {
                privateDeleteTuplesById(clientID_, tids);
            }
            
            replacer.setTupleID(tid);
            replacer.setTimeStamp(0);
            if ( writeTuple(clientID_, replacer) == null ) {
                throw new TSDBException( "IISAIExc", tid );
            }
        }
        else
        {
            throw new TSDBException("TSDB0005");
        }

        return tid;
    }


    /**
     * takeLockedTuplesById
     */
    public synchronized SuperTuple[] takeLockedTuplesById( String clientID_, 
                                                         TupleID tupleIDs_[] )
        throws TSDBException
    {
        // Reads with the same lock modes as getTuplesById, so every tuple returned is locked, then
        // deletes the same IDs without requesting locks again. IDs whose read slot came back null
        // are still passed to the delete, which skips any that no longer map to an address.
        SuperTuple[]    resultArray;

        /* Read the tuples into an array of the same size as the input array. */
        resultArray = privateReadTuplesById( clientID_, tupleIDs_, 
                                             4,
                                             2 );
        
        /* Delete the tuples. */
        deleteTuplesByIdWithoutLocks( clientID_, tupleIDs_ );
        
        /* Return the result array. */
        return( resultArray );
    }
        
    /*
     * -----------------------------------------------------------------------------
     *  insertIntoStoreAndIndex( SuperTuple obj_ )
     * -----------------------------------------------------------------------------
     * Add information to this file store.
     */
    /*synchronized*/
    public synchronized void insertIntoStoreAndIndex(String clientID_, SuperTuple obj_) 
        throws TSDBException
    {
        // Steps run in a fixed order: take the space lock, choose a slot, store, index, map the
        // ID, then tuple-lock. The new tuple's own lock comes last because lockTuple looks the
        // tuple up by ID and refuses one that is not yet mapped. A failure while storing or
        // indexing leaves no mapping behind.
        int              insertPart= -1;
        int              insertOffset = -1;
        Partition        part = null;
        boolean          ok = true;
        EmptyTupleSlot   nextEmpty = newFreeTupleSlot();
        MMTupleID        mmTupleId = null;
        TupleID          tid = null;

        if (TSLogger.traceOn)
        {
            _logger.text( 1056772L,
                          _className,
                          "insertIntoStoreAndIndex",
                          "object " + obj_ );
        }

        /* Transaction Locking */
        if ( ! lockSpace( clientID_, _tsName, 4 ) ) 
        {
            throw new TSDBException( "LOCKING_FAILURE" );
        }

        // Slot choice, in order: reuse the most recently freed slot; else create partition 0; else
        // use the newest partition if it has room; else create the next partition; else grow the
        // table and create one there. Example: with 64 full partitions and no freed slots, the
        // table grows to 128 entries and partition 64 is created.
        if ( nextEmpty != null )
        {
            /*
             * Use an empty tuple slot left over from a delete
             */
            insertPart   = nextEmpty._thisPart;
            insertOffset = nextEmpty._thisOffset;
            // The list node goes back to the pool once its partition number and offset have been
            // copied out.
            freeEmptyTupleSlot(nextEmpty);
        } 
        /*
         * Is there any space at all allocated?
         */
        else if ( 0 == _partCount )
        {
            /* Create the first partition */
            part = new Partition( 0 );
            insertPart = 0;
            insertOffset = part.nextAvailable();
            _partCount++;
            _partHWM++;
            _partTable[ 0 ] = part;
        }
        else
        {
            /*
             * There is some space, but is the most recently added partition out of space?
             */
            part = (Partition)_partTable[ _partCount - 1 ];
            // Partitions are created in order, so the entry at _partCount - 1 is the newest and
            // the only one checked for room; older partitions regain space only through the
            // free-slot list.
            if ( part.spaceAvail() )
            {
                /* partCount - 1 may NOT be the HWM,
                 * so use part._partNumber.
                 */
                insertPart = part._partNumber;
                insertOffset = part.nextAvailable();
            }
            else if ( _partHWM < _partCurrentMax ) 
            {
                /* Create a new partition if there's room */
                part = new Partition( _partHWM );
                _partTable[ _partHWM ] = part;
                _partCount++;
                insertPart = _partHWM++;
                insertOffset = part.nextAvailable();
            }
            else if ( _partHWM >= _partCurrentMax ) {
                /* no more virgin partitions.  Resize the Object array 
                 * that hold the _partTable entries.
                 */
                if ( _partCurrentMax < _MAX_PARTITIONS ) { 
                    // Doubling runs 64, 128, 256, 512, and then 1024 is cut down to 1000; once the
                    // table is 1000 long and full, the else branch below throws TSDBFull.
                    int oldmax = _partCurrentMax;
                    _partCurrentMax *= 2; /* double the size of the Object array */
                    if ( _partCurrentMax > _MAX_PARTITIONS ) {
                        _partCurrentMax = _MAX_PARTITIONS;
                    }
                    // Existing partitions are copied by reference into the larger table; the new
                    // tail stays null until partitions are created there.
                    Object [] tmpPartTable = new Partition[ _partCurrentMax ];
                    int i;

                    for (i=0 ; i < oldmax; i++ ) {
                        tmpPartTable[ i ] = _partTable[ i ];
                    }
                    for (; i < _partCurrentMax; i++ ) {
                        tmpPartTable[ i ] = null;
                    }
                    _partTable = tmpPartTable;

                    /* Create a new partition if there's room */
                    part = new Partition( _partHWM );
                    _partTable[ _partHWM ] = part;
                    _partCount++;
                    insertPart = _partHWM++;
                    insertOffset = part.nextAvailable();
                } else {
                    throw new TSDBException( "TSDBFull",
                                             new Integer( 4096000 ) );
                }
            }
        }

        
        // A reused slot leaves part unset, so the partition is looked up from the slot's partition
        // number.
        if ( part == null )
        {
            part = (Partition)_partTable[ insertPart ];
        }

        try
        {
            part.insertTuple( obj_, insertOffset );

        }
        catch ( TupleSpaceException e )
        {
            _logger.exception( 270852L,
                               _className,
                               "insertIntoStoreAndIndex",
                               e );
            /* no freeing of slot here because the Tuple is being lost. */
            throw new TSDBException( "IISAIExc", e );
        }

        /*
         * Now add it to the index.  Note that the tuple slot is free'd
         * up if this operation fails.
         */
        try
        {
            _indexManager.indexTuple( obj_, insertPart, insertOffset );
        }
        catch ( TupleSpaceException tse )
        {
            if ( TSLogger.traceOn )
            {
                _logger.exception( 270852L,
                                   _className,
                                   "insertIntoStoreAndIndex",
                                   tse );
            }
            
            // Empty the slot and push it straight onto the free-slot list rather than
            // _pendingFree, since no transaction record exists for this tuple.
            part.deleteTuple( insertOffset );
            addFreeTupleSlot( insertPart, insertOffset );
            
            throw new TSDBException( "IISAIExc", tse);
        }
        catch ( OutOfMemoryError e )
        {
            _logger.message( 4108L,
                         _className,
                         "insertIntoStoreAndIndex",
                         "TS_MMDB0003E" );

            _tupleCount -- ;
            part.deleteTuple( insertOffset );
            addFreeTupleSlot( insertPart, insertOffset );
            _logger.error( "TSMMDB.InsertAndStoreIntoIndex()",
                           "Ran out of Memory" );
            throw new TSDBException( "IISAIExc", e );
        }
        // Counted only after both the store and the index step have succeeded.
        _tupleCount ++;


        /* Add this MMTupleID to the HashMap, so that someone 
         * can look up the MMTupleID
         */

        mmTupleId = new MMTupleID( insertPart, insertOffset );
        // The ID mapping is recorded only after indexing succeeded, so a failed insert never
        // leaves a TupleID pointing at an emptied slot.
        tid = obj_.getTupleID();
        setMMTupleIDArray( tid, mmTupleId );

        /* Transaction Locking */
        ok = lockTuple( clientID_, _tsName, tid, 2 );
        // The tuple is already stored, indexed and mapped when this lock is requested, and it
        // stays that way when the exception below is thrown.
        if ( ! ok ) {
            _logger.error("TSMMDB.insertIntoStoreAndIndex"
                         , "Unable to lock TupleID " + tid );
            _logger.message( 12292L,
                             _className,
                             "insertIntoStoreAndIndex",
                             "Unable to lock TupleID " + tid );
            throw new TSDBException( "Tuple Lock Error for W lock", tid );
        } 
        if ( TSLogger.traceOn ){
            _logger.text( 270340L,
                          _className,
                          "insertIntoStoreAndIndex",
                              "Inserted: " + tid + " " + obj_);
        }
    }

    /**
     * indexCreate
     */
    /** synchronized */
    public synchronized Tuple indexCreate( String clientID_, SuperTuple t_)
        throws TSDBException
    {
        // Expects a four-field tuple: index name (String), value Class, ConfigTuple and a Boolean
        // rebuild flag, in that order. The whole tuple is kept in _IndexConfig under the name so
        // dumpCtlInfo can write it out and readCtlInfo can replay it. A TupleSpaceException from
        // reading the fields or creating the index is logged and null is returned; otherwise the
        // index's status tuple is returned.
        String iname;

        try
        {
            iname = (String)t_.getField(0).getValue();
            Class iclass = (Class)t_.getField(1).getValue();
            ConfigTuple ct = (ConfigTuple)t_.getField(2).getValue();
            Boolean rebuild = (Boolean)t_.getField(3).getValue();

            _indexManager.indexCreate( iname, iclass, ct, rebuild );
            // Reusing a name replaces its earlier entry, so each index name is checkpointed once.
            _IndexConfig.put(iname, t_);


        } catch ( TupleSpaceException tse )
        {
            _logger.exception( 4612L,
                               _className,
                               "indexCreate",
                               tse );
            return( null );
        }
        
        return( _indexManager.indexStatus(iname) );
    }


    /**
     * indexStatus
     */
    /** not synchronized */
    public Tuple indexStatus( String clientID_, SuperTuple t_)
        throws TSDBException
    {
        // Reads the index name from field 0 and asks the IndexManager; a TupleSpaceException is
        // logged and gives null.
        String iname;

        try
        {
            if (TSLogger.traceOn)
            {
                _logger.text( 532484L,
                              _className,
                              "indexStatus",
                              "tuple " + t_ );
            }

            iname = (String)t_.getField(0).getValue();

            return(_indexManager.indexStatus(iname));

        } catch ( TupleSpaceException tse )
        {
            _logger.exception( 12804L,
                               _className,
                               "indexStatus",
                               tse );
            return( null );
        }
    }

    /**
     * indexDestroy
     */
    /** synchronized */
    public synchronized void indexDestroy( String clientID_, SuperTuple t_)
        throws TSDBException
    {
        // Removes the index and its saved configuration, so later checkpoints no longer recreate
        // it; a TupleSpaceException is only logged.
        String iname;

        try
        {
            if (TSLogger.traceOn)
            {
                _logger.text( 532484L,
                              _className,
                              "indexDestroy",
                              "tuple " + t_ );
            }

            iname = (String)t_.getField(0).getValue();
            _indexManager.indexDestroy(iname);
            _IndexConfig.remove(iname);

        } catch ( TupleSpaceException tse )
        {
            _logger.exception( 12804L,
                               _className,
                               "indexDestroy",
                               tse );
        }
    }


    /**
     * getIndex
     */
    /** not synchronized */
    public TTreeRoot getIndex(String name_)
    {
        // The cast requires the named index to be a TTreeRoot.
        return((TTreeRoot)_indexManager.getIndex(name_));
    }


    /** synchronized */
    public synchronized int deleteAll(String clientID_) 
        throws TSDBException
    {
        // Deletes every stored tuple under one mode 2 space lock instead of per-tuple locks and
        // returns how many were deleted. It visits partitions 0 to _partCount - 1 and offsets 0 to
        // 4095, leaving a partition as soon as it has found as many tuples as the partition
        // reported before the scan. Example: a partition holding tuples at offsets 0, 5 and 9 is
        // scanned only up to offset 9.
        int totalTupleCount=0;
        // One MMTupleID is reused for every probe; deleteTupleNS clones it before keeping it.
        MMTupleID mmTID = new MMTupleID();
        /* we take a space lock up front, instead of handling tuples one by one
         * This is a compromise
         */
        lockSpace( clientID_, _tsName, 2 );

        for ( int partNum=0;
              partNum < _partCount;
              partNum++ )
        {
            int partTupleCount = ( (Partition)_partTable[ partNum ] ).getCount();
            int thisPartTupleCounter = 0;
            for ( int j=0;
                  j < 4096
                      && thisPartTupleCounter < partTupleCount;
                  j++ )
            {
                mmTID._partitionNumber = partNum;
                mmTID._offset = j;
                SuperTuple cur = ( (Partition)_partTable[ partNum ] ).fetchTuple( mmTID );
                /* The tuple may be null */
                if ( cur != null )
                {
                    deleteTupleNS( clientID_, mmTID );
                    totalTupleCount++;
                    thisPartTupleCounter++;
                }
            }
        }
        return ( totalTupleCount );
    }

    /** synchronized */
    public synchronized
    int countTuple( String clientID_, SuperTuple t_) throws TSMMDBException 
    {
        // Counts by building the full result set under lock mode 1; a null result set counts as 0.
        Vector res = createResultSet( clientID_, t_, 1 );
        if ( res != null ) {
            return(res.size());
        }
        
        return( 0 );

    }

    /**
     * Wraps createResult for readTuple, which declares no checked exception: a TSDBException is
     * logged when tracing and rethrown as TSServerRuntimeException.
     */
    private ResultTuple findTupleHandle( String clientID_, SuperTuple queryTuple_  ) {

        ResultTuple          resultTuple = null;

        try {
            resultTuple = createResult( clientID_, queryTuple_, 1 );
        } catch ( TSDBException e ) {
            if ( TSLogger.traceOn ) {
                _logger.exception( 8708L,
                                   _className,
                                   "findTupleHandle",
                                   e );
            }
            throw new TSServerRuntimeException( "FindTupleExc", e);
        }
        return( resultTuple );
    }

    /*
     * Deletes the tuple at mmTID_.  The slot of a tuple deleted for a
     * client is not put back on the free list here; it is held in
     * _pendingFree until cleanupTransaction() runs for that client.
     */
    private
    void deleteTupleNS( String clientID_,
                        MMTupleID mmTID_ ) throws TSDBException
    {
        // The stored tuple is fetched first because the ID mapping, the expire registration, the
        // field-type cleanup and the index entries are all removed using its own data before the
        // partition slot is emptied.
        String            operation;

        /* Get the Tuple to be deleted */
        SuperTuple fetchObj =  ((Partition)_partTable[mmTID_._partitionNumber]).fetchTuple(mmTID_);

        // An empty address is an error, not a no-op, so callers check the mapping and the stored
        // tuple before calling.
        if (fetchObj == null) {
            _logger.error("TSMMDB.deleteTuple()", "Invalid MMTupleID "+mmTID_);
            _logger.text( 12292L,
                          _className,
                          "deleteTuple",
                          "Invalid MMTupleID " + mmTID_ );
            throw new TSDBException("DeleteTupErr");
        }
        /* Typed fields need their own cleanup */
        if (fetchObj.getFieldType() != 0)
        {
            handleFieldTypes( clientID_, fetchObj, 2 );
        }

        // The ID comes from the stored tuple, not from the caller, so the mapping removed belongs
        // to whatever actually sits at mmTID_.
        TupleID tid = fetchObj.getTupleID();

        /* Remove this from the set of available Tuple IDs. */
        removeMMTupleIDArray( tid );

        // Tuples with a positive expire value were registered by writeTuple, so they are taken off
        // the ExpireManager here.
        if (fetchObj.getExpire() > 0) {
            if (_expireManager == null)
                _expireManager = (ExpireManager)TSReference.getRef(expireManagerClass==null ? (expireManagerClass = classForName("com.ibm.tspaces.server.ExpireManager")) : expireManagerClass);
            _expireManager.removeTuple(this, fetchObj);
        }
        /**
         *  This will automatically remove the index entries from all
         *  the indices.
         */
        _indexManager.deleteTuple( mmTID_, fetchObj );

        _tupleCount -- ;

        /**
         *  Delete the Tuple.
         */
        ((Partition)_partTable[mmTID_._partitionNumber]).deleteTuple( mmTID_._offset );

        // Only a non-null client records the slot; cleanupTransaction for that client later pushes
        // it onto the free-slot list.
        if ( clientID_ != null )
        {
            /**
             *  The slot is remembered for this client and freed
             *  once its transaction is cleaned up.
             */
            Vector okToFree = (Vector)_pendingFree.get( clientID_ );

            if (okToFree == null)
            {

                /**
                 * We really dont know how many tuples will be in a transaction,
                 *   so use 32
                 */
                okToFree = new Vector(32);
                _pendingFree.put(clientID_, okToFree);
            }

            if ( TSLogger.traceOn )
            {
                _logger.text( 532484L,
                              _className,
                              "DeleteTuple",
                              "Pending free: " + mmTID_ );
            }

            // Cloned because deleteAll reuses one MMTupleID and overwrites its fields on the next
            // probe.
            okToFree.addElement( mmTID_.clone() );
        }

        // An already expired tuple is logged as Expire rather than Delete; the undo record is a
        // Write either way, so undoing the delete restores the tuple.
        operation = "Delete";
        if (fetchObj.isExpired())
            operation = "Expire";

        /* Write the undo record into the transaction manager. */
        _transManager.writeUndoRecord( clientID_, this, "Write", fetchObj );

        /* Write the log record into the transaction manager. */
        _transManager.writeLogRecord( clientID_, this, operation, fetchObj );
        
    }

    /*
     * At the end of the transaction, the slots of the tuples deleted
     * by this client can actually be freed.
     */
    public synchronized void cleanupTransaction( String clientID_ ) {

        // Pushes every slot held back by this client's deletes onto the free-slot list, then
        // forgets the client; a client with nothing pending returns at once, so a second call for
        // the same client does nothing.
        MMTupleID mmTID = null;

        Vector okToFree = (Vector)_pendingFree.get( clientID_ );
        
        if ( okToFree == null ) {
            return;
        }
        Enumeration enumeration = okToFree.elements();

        while ( enumeration.hasMoreElements() ) 
        {
            mmTID = (MMTupleID)enumeration.nextElement();
            if ( TSLogger.traceOn )
            {
                _logger.text( 532484L,
                              _className,
                              "cleanupTransaction",
                              "Free: " + mmTID );
            }
            addFreeTupleSlot( mmTID._partitionNumber, mmTID._offset  );
        }
        _pendingFree.remove( clientID_ );
    }

    /**
     *  Takes the client ID string and verifies that it corresponds to
     *  an existing Transaction Record.
     */
    public boolean verifyTransaction( String clientID_ ) {

        // True for a null client or the "ignore client id" client, which have no transaction;
        // otherwise true only while the TransactionManager still holds a record for the client.
        TransactionRecord transRec = null;

        /**
         *  If this is a client ID, and it's not the 
         *  special one that ignores transaction records.
         */
        if ( ( clientID_ != null ) &&
             ( ! clientID_.equals( "ignore client id" ) ) )
        {

            /**
             *  Get the local Transaction Record associated with this
             *  client ID.
             */
            transRec = _transManager.getTransRecord( clientID_ );
            if ( transRec == null )
            {
                if ( TSLogger.traceOn )
                {
                    _logger.text( 270340L,
                                  _className,
                                  "verifyTransaction",
                                  "clientID_(" + clientID_ + ")  Not found."
                                  + " Perhaps Transaction was already aborted?" );
                }
                return( false );
            }
        }
        return( true );
    }


    /**
     *  Deletes the tuples held in the fields of resultTuples_.
     */
    private void removeTupleSet( String clientID_, Tuple resultTuples_  ) throws TSDBException
    {

        // Each field of resultTuples_ must hold a SuperTuple; their IDs are collected in field
        // order and deleted through the variant that rethrows, and any exception, including a
        // failed cast, is wrapped as a DEFAULT TSDBException.
        try {
            int num = resultTuples_.numberOfFields();
            TupleID[] tids = new TupleID[ num ];
            SuperTuple rt;
            for (int i=0; i < num; i++ ) {
                rt = (SuperTuple) resultTuples_.getField(i).getValue();
                tids[i] = rt.getTupleID();
            }

            deleteTuplesByIdWithE( clientID_, tids );
        } catch ( Exception e ) {
            throw new TSDBException( "DEFAULT", e );
        }

    }

    /**
     *  This takes the Vector generated by createResultSet
     *  and creates a Tuple (the old Result Tuple) from it.
     */
    private Tuple convertToPlainTuple( Vector resultSet_ )
    {
        // A null result set gives an empty Tuple; a tuple that fails to be added is logged and
        // left out, so the result can hold fewer fields than the set has elements.
        Enumeration          e;
        ResultTuple          rt;
        Tuple                res=new Tuple();

        if ( resultSet_ != null )
        {
            for( e = resultSet_.elements(); e.hasMoreElements(); )
            {
                /* What comes back from
                 * createResultSet is a vector of ResultTuples.
                 */
                rt = (ResultTuple)e.nextElement();

                try {
                    res.add( rt.getValue() );
                } catch ( TupleSpaceException te ) {
                    _logger.exception( 8708L,
                                       _className,
                                       "convertToPlainTuple",
                                       te );
                }
            }
        }
        return( res );
    }

    /** private */
    private Vector createResultSet( String clientID_, SuperTuple queryTuple_, int lockMode_ ) throws TSMMDBException 
    {
        // Builds a QueryPlan with its last flag false and applies it to this space; the result is
        // a Vector of ResultTuple, which callers also accept as null.
        QueryPlan        queryPlan;

        queryPlan = new QueryPlan( this, clientID_, queryTuple_, lockMode_, false );
        return ( queryPlan.apply( this ) );
    }

    protected SuperTuple getQuery(SuperTuple argTuple_) throws TSDBException
    {
        // Turns an argument tuple whose first field is a Query object into a Tuple wrapping a
        // TSQuery bound to this space under the "ignore client id" client with lock mode 1. Any
        // other tuple, including one with no fields, is returned unchanged. A failure to build the
        // plan or read the field becomes a TSDBException.
        QueryPlan qp = null;

        try {
            if ((argTuple_.numberOfFields() > 0) && (argTuple_.getField(0).getValue() instanceof Query)) {
                try {
                    qp = new QueryPlan( this, "ignore client id", argTuple_, 1, true );
                } catch (TSMMDBException tsmmdbe ) {
                    if (TSLogger.traceOn) {
                        _logger.text( 270340L,
                                      _className,
                                      "getQuery",
                                      "Could not create query plan object" );
                    }
                    throw new TSDBException("QueryPlanExc", tsmmdbe);
                }
                TSQuery tsq = qp.getTSQuery();
                tsq.config(this, "ignore client id", 1);
                return new Tuple(tsq);
            }
        } catch (TupleSpaceException tse) {
            if (TSLogger.traceOn) {
                _logger.text( 270340L,
                              _className,
                              "getQuery",
                              "Could not create query tuple" );
            }
            throw new TSDBException("QueryTupExc", tse);
        }
        return argTuple_;
    }

    /** private */
    private ResultTuple createResult( String clientID_, SuperTuple queryTuple_, int lockMode_ ) throws TSMMDBException 
    {
        // Like createResultSet, but the plan is built with its last flag true and only the first
        // ResultTuple is kept; an empty or null result set gives null.
        QueryPlan            queryPlan;
        Vector      resultSet;
        ResultTuple resultTuple=null;

        /**
         *  Build the lockable query plan from the queryTuple_
         *  and take the first result, if any.
         */
        queryPlan = new QueryPlan( this, clientID_, queryTuple_, lockMode_, true );
        resultSet = queryPlan.apply( this );
        if (( resultSet != null ) && ( resultSet.size() > 0 )) {
            resultTuple = 
                (ResultTuple)resultSet.elementAt(0);
        }
        return ( resultTuple );
    }

    
    /**
     * Pops a node from the recycled pool, or allocates one when the pool is empty; the caller
     * overwrites all of its fields.
     */
    EmptyTupleSlot newEmptyTupleSlot() 
    {
        EmptyTupleSlot ets;
        if (_freeETSCount > 0 && _freeETSList != null)
        {
            ets = _freeETSList;
            _freeETSList = _freeETSList._nextEmpty;
            _freeETSCount--;
        }
        else
        {
            ets = new EmptyTupleSlot();
        }
        return(ets);
    }



    /**
     * Pushes the node back into the pool unless the pool already holds _MAX_FREE_ETS nodes, in
     * which case the node is dropped.
     */
    private void freeEmptyTupleSlot(EmptyTupleSlot slot_) 
    {
        if (_freeETSCount < _MAX_FREE_ETS)
        {
            slot_._nextEmpty = _freeETSList;
            _freeETSList = slot_;
            _freeETSCount++;
        }
    }

    /*
     * ---------------------------------------------------------------------
     *  addFreeTupleSlot( int partNumber, int offset )
     * ---------------------------------------------------------------------
     */
    void addFreeTupleSlot(int partNumber, int offset)
    {
        // Pushes (partNumber, offset) onto the front of the free-slot list, so the most recently
        // freed slot is the next one reused; called from cleanupTransaction and when indexing a
        // new tuple fails.
        EmptyTupleSlot slot = newEmptyTupleSlot();
        slot._nextEmpty = _firstETS;
        slot._thisPart = partNumber;
        slot._thisOffset = offset;
        _firstETS = slot;
    }

    private EmptyTupleSlot newFreeTupleSlot()
    {
        // Detaches and returns the head of the free-slot list, or null when no slot is free; the
        // caller hands the node back with freeEmptyTupleSlot once it has read it.
        EmptyTupleSlot  slot = _firstETS, previous = null;

        if ( null != slot )
        {
            if (null == previous)
            {
                /*
                 *  remove from the beginning of the list
                 */
                _firstETS = slot._nextEmpty;
            }
            else
            {
                /*
                 *  remove the slot " between " previous and slot.
                 */
                previous._nextEmpty = slot._nextEmpty;
            }
        }
        return(slot);
    }

    /**
     * Default TSFactory
     */
    public static TSFactory defaultFactory()
    {
        return(new TSFBasic());
    }

    /**
     * fetchTuple -- for testing
     */
    /** synchronized */
    public synchronized SuperTuple fetchTuple(MMTupleID mmTID_)
    {
        return(privateFetchTuple(mmTID_));
    }


    private SuperTuple privateFetchTuple(MMTupleID mmTID_)
    {
        SuperTuple           retval;
        // Looks up the partition by number and lets it read the slot; the partition must already
        // exist, because a null table entry would throw NullPointerException.
        int                  partNum = mmTID_._partitionNumber;
        
        retval = ((Partition)_partTable[partNum]).fetchTuple( mmTID_ );

        return( retval );
    }

    /* Associate the MMTupleID with the TupleID.
     */
    protected synchronized void setMMTupleIDArray( TupleID tupleID_, 
                                                   MMTupleID mmTID_ ) 
    {

        /* Large IDs go to the hash, small ones to the array. */
        int tid = tupleID_.getUniqueID();
        // Unique numbers below MM_ARRAY_MAX (16384) index the array directly; larger ones are
        // boxed as Integer keys in the hash. Example: unique number 100 lands in
        // _MMTupleArray[100], and 20000 goes into the hash under 20000. getMMTupleID and
        // removeMMTupleIDArray use the same test, so all three must change together. Unique
        // numbers must not be negative.
        if (tid >= MM_ARRAY_MAX )
        {
            _MMTupleHash.put(new Integer(tid), mmTID_ );            
        } 
        else 
        {        
            _MMTupleArray[ tid ] = mmTID_;
        }
        return;
    }

    /* Remove the MMTupleID from the array or hash.
     */
    protected synchronized void removeMMTupleIDArray( TupleID tupleID_ ) 
    {
        int tid = tupleID_.getUniqueID();
        if (tid >= MM_ARRAY_MAX )
        {
            _MMTupleHash.remove(new Integer(tid));
        } 
        else 
        {
            _MMTupleArray[ tid ] = null;
        }
        return;
    }


    public synchronized MMTupleID getMMTupleID( TupleID tupleID_ ) 
    {
        MMTupleID mmTID_ = null;

        /* Ensure the index is in bounds. */
        int tid = tupleID_.getUniqueID();
        // Same array-or-hash split as setMMTupleIDArray; null means the ID is not currently
        // stored.
        if (tid >= MM_ARRAY_MAX ) 
        {
            mmTID_ = (MMTupleID)_MMTupleHash.get(new Integer(tid));
        } 
        else 
        {
            mmTID_ = _MMTupleArray[ tid ];
        }
        return(mmTID_);
    }

    /**
     *  This dumps all Tuples in this TSMMDB to the ObjectOutputStream_ 
     */
    protected synchronized void dumpTuples(ObjectOutputStream out_) throws CheckpointException
    {
        // Writes every live, unexpired tuple as one object to out_, scanning partitions 0 to
        // _partCount - 1 and offsets 0 to 4095 and skipping expired tuples. The stream is reset
        // every _RESET tuples and once more at the end. An IOException becomes a
        // CheckpointException carrying its message.
        MMTupleID id = new MMTupleID();
        SuperTuple tuple;
        int count = 0;
        int i,j;

        try
        {
            for( i=0; i < _partCount; i++ ) {
                for (j=0; j < 4096; j++ ) {
                    id._partitionNumber = i;
                    id._offset = j;
                    tuple =  ((Partition)_partTable[i]).fetchTuple(id);
                    if (tuple != null) {
                        if (tuple.isExpired()) {
                            if (TSLogger.traceOn)
                            { 
                                _logger.text(532484L,_className,"dumpTuples","> Expired "+tuple); 
                            }
                        } else {
                            if (TSLogger.traceOn) 
                            { 
                                _logger.text(1056772L,_className,"dumpTuples",">"+tuple); 
                            }
                            out_.writeObject(tuple);
                            count++;
                            if ( count % _RESET == 0 ) 
                            {
                                // reset() clears the stream's record of objects already written,
                                // so a later identical object is written again in full instead of
                                // as a back-reference.
                                out_.reset(); 
                            }
                        }
                    }
                }
            }
            if (TSLogger.traceOn) { _logger.debug("--->>> TSMMDB.dumpTuples: "+_tsName+" dumped "+count); }
            /* reset to make sure all tuples get read */
            out_.reset();

        } catch(IOException e)
        {
            throw new CheckpointException("CheckpointIOE", e.getMessage());
        }

    }

    
    /**
     *  This dumps all Index/control information to the ObjectOutputStream_ 
     */
    protected synchronized void dumpCtlInfo(ObjectOutputStream out_) throws CheckpointException
    {
        // Control record layout, which readCtlInfo expects: an optional ("Configuration", config
        // tuple), then one ("IndexCreate", index tuple) per entry in _IndexConfig, then a Tuple
        // with no fields as the terminator. An IOException becomes a CheckpointException; any
        // other exception is logged and not rethrown.
        if (TSLogger.traceOn)
        {
            _logger.text( 1056772L,
                          _className,
                          "dumpCtlInfo",
                          "instance " + this );
        }
        
        try
        {
            /* first, put out the config tuple */
            SuperTuple configInfo;
            Tuple ctl;
            if (_config != null) {
                ctl = new Tuple("Configuration", _config );
                out_.writeObject(ctl);
            }

            /* then, put out the other stuff */
            for (Iterator it = _IndexConfig.values().iterator(); it.hasNext(); ) 
            {
                configInfo = (SuperTuple)it.next();
                ctl = new Tuple("IndexCreate", configInfo );
                out_.writeObject( ctl );
            }

            /* Put out the trailer tuple */
            Tuple endCtlInfo = new Tuple();
            out_.writeObject( endCtlInfo );

        } catch (IOException e)
        {
            throw new CheckpointException("CheckpointIOE", e.getMessage());
        }
        catch (Exception e)
        {
            _logger.exception( 12804L,
                               _className,
                               "dumpCtlInfo",
                               e );
        }
    }

    protected synchronized void readCtlInfo(ObjectInputStream in_) throws CheckpointException
    {
        // Reads control tuples until the field-less terminator that dumpCtlInfo writes. Each
        // IndexCreate entry is replayed through indexCreate with a null client, which also refills
        // _IndexConfig; an unknown tag raises InvCtlInfo.
        if (TSLogger.traceOn)
        {
            _logger.text( 1056772L,
                          _className,
                          "readCtlInfo",
                          "instance " + this );
        }

        try
        {

            SuperTuple t;
            for (;;)
            {

                Tuple tin = (Tuple)in_.readObject();

                if (TSLogger.traceOn)
                {
                    _logger.text( 532484L,
                                  _className,
                                  "readCtlInfo",
                                  "tuple " + tin );
                }

                // A zero-field tuple ends the section; every other record carries a String tag in
                // field 0 and a SuperTuple in field 1.
                if (tin.numberOfFields() == 0)
                	break;
                
                /* switch on the type of object here, when and if needed */

                if (((String)tin.getField(0).getValue()).equals("Configuration"))
                {
                    t = (SuperTuple)tin.getField(1).getValue();
                }
                else if (((String)tin.getField(0).getValue()).equals("IndexCreate"))
                {
                	t = (SuperTuple)tin.getField(1).getValue();
                    indexCreate(null, t);
                }
                else
                {
                	throw new CheckpointException("InvCtlInfo");
                }

                
            }

        } catch ( Exception e ) {
            // any failure, including one from indexCreate, is a checkpoint error
        	throw new CheckpointException("CheckpointIOE", e.getMessage());
        }

    }

    /**
     */
    LockEntry
    getSpaceLock() 
    {
        return this._spaceLock;
    }


    /*
     * ------------------------------------------------------------------------------------
     *  lock(), unlock() and testlock() methods
     * ------------------------------------------------------------------------------------
     */

    /** Passes the clientID to the Lock Manager.  The Transaction Record
     *  is looked up from clientID_; if it doesn't exist, an
     *  LMAbortedException is thrown.
     */
    public boolean lockTuple( String clientID_, String space_, 
                              TupleID tupleID_, int lockMode_ ) 
    {

            /* Verify the existence of the transaction, and see if it can 
             * get the lock.  
             */
        TransactionRecord transRec = null;
        // Returns true without locking for a null client, the "ignore client id" client, or a
        // transaction with locking turned off. Otherwise it throws LMAbortedException when the
        // transaction record is gone or the tuple is not stored. It then waits on the LockManager
        // (passing 30L) and checks the tuple again: if the tuple was deleted meanwhile, the lock
        // is released early and false is returned. LMAbortedException must be unchecked, since
        // this method declares no exceptions, so it leaves any caller that does not catch it.
        MMTupleID         mmTID = null;
        
        /**
         *  It's possible for the client ID to be null or to exist as
         *  a special value.  If so, then this call is ignored.
         */
        if ( ( clientID_ != null ) &&
             ( ! clientID_.equals( "ignore client id" ) ) )
        {

            /**
             *  Get the local Transaction Record associated with this
             *  client ID.
             */
            transRec = _transManager.getTransRecord( clientID_ );
            if ( transRec == null )
            {
                if ( TSLogger.traceOn )
                {
                    _logger.text( 270340L,
                                  _className,
                                  "lock ERROR",
                                  "lock TupleID("+tupleID_+") clientID("+clientID_+") not found -- perhaps it was already aborted?" );
                }
                throw new LMAbortedException( "InvClientID" );
            }
        } else {
            return( true );
        }

        // With locking off, every request succeeds without reaching the LockManager.
        if ( transRec.getLockingAttribute() == false ) {
            return( true );
        }
        
        /**
         *  Verify that the tuple exists before locking it.  Locking a
         *  tuple that is not there is a process error, so an
         *  exception is thrown.
         */

        mmTID = getMMTupleID( tupleID_ );
        // An absent tuple is refused before locking, so callers can tell a missing tuple
        // (exception) from one that vanished during the wait (false).
        if (( mmTID == null) || ( privateFetchTuple( mmTID ) == null ) ) {
            if ( TSLogger.traceOn ){
                _logger.text( 270340L,
                              _className,
                              "lock ERROR",
                              "lockTuple(): Attempted to lock a null tuple." +
                              "Space(" + space_ + ") tupleID(" + tupleID_ + ") " +
                              "client id(" + clientID_ + ")" +
                              "trans ID(" + transRec.getTransID() + ")" );
            }
            throw new LMAbortedException( "DFLT_EXC", "Lock error: Attempted to lock a null tuple." );
        }

        _lockManager.lockTuple( this, transRec, space_, tupleID_, lockMode_, 30L );

        /**
         *  The tuple may have been deleted while waiting for the lock.
         *  In that case release the lock and report failure instead
         *  of throwing.
         */

        mmTID = getMMTupleID( tupleID_ );
        if (( mmTID == null ) ||( privateFetchTuple( mmTID ) == null )) {
            _lockManager.unlockTuple( this, transRec, space_, tupleID_, true );
            return( false );
        }
        return( true );

    }

    /**
     * Same checks as lockTuple: no locking for a null or "ignore client id" client or a
     * transaction with locking off, and LMAbortedException for an unknown client. Otherwise it
     * waits on the LockManager for the space lock and returns true; this method never returns
     * false itself.
     */
    public boolean lockSpace( String clientID_, String space_, int lockMode_ )
    {
            /* Verify the existence of the transaction, and see if it can 
             * get the lock.  
             */
        TransactionRecord transRec = null;
        
        if ( ( clientID_ != null ) &&
             ( ! clientID_.equals( "ignore client id" ) ) )
        {

            /**
             *  Get the local Transaction Record associated with this
             *  client ID.
             */
            transRec = _transManager.getTransRecord( clientID_ );
            if ( transRec == null )
            {
                if ( TSLogger.traceOn )
                {
                    _logger.text( 270340L,
                                  _className,
                                  "lock ERROR",
                                  "lock Space("+space_+") clientID("+clientID_+") not found -- perhaps it was already aborted?" );
                }
                throw new LMAbortedException( "InvClientID" );
            }
        } else {
            return( true );
        }

        if ( transRec.getLockingAttribute() == false ) {
            return( true );
        }
        
        _lockManager.lockSpace( this, transRec, space_, lockMode_, 30L );

        return( true );
    }

    /* Obtain a Tuple lock via a query.
     */
    public synchronized TupleID lockTupleByQuery( String clientID_, SuperTuple queryTuple_ ) throws TSDBException 
    {

        // Runs the query with lock mode 2 and the last plan flag true, keeps only the first match
        // and returns its TupleID. A TSDBException is logged and treated as no match, so null
        // covers both "none found" and "query failed".
        if (TSLogger.traceOn)
        {
            _logger.text( 532484L,
                          _className,
                          "lockTuple",
                          "clientID " + clientID_ + " queryTuple " + queryTuple_ );
        }

        ResultTuple  resultTuple = null;
        try {
            resultTuple = createResult( clientID_, queryTuple_, 2 );
        } catch ( TSDBException e ) {
            _logger.exception( 516L,
                               _className,
                               "lockTuple",
                               e );
            /**
             *  The resultTuple stays null, and null is returned to
             *  the caller.
             */
        }

        if ( resultTuple == null )
        {
            return ( null );
        }

        /* Otherwise, creating the result set apparently held the lock. */
        return ( resultTuple._tuple.getTupleID() );
    }

    /* Obtain Tuple locks via queries. 
     */
    public TupleID[] lockTuplesByQuery( String clientID_, SuperTuple query_ ) throws TSDBException  
    {
        // Returns the IDs of all matches found with lock mode 2, in result-set order; a null
        // result set gives an empty array. Unlike lockTupleByQuery, this method is not
        // synchronized.
        int        size = 0;
        Vector     res = createResultSet( clientID_, query_, 2 );
        
        if ( res != null ) 
        {
            size = res.size();
        }

        TupleID[] result = new TupleID[size];

        ResultTuple rt;
        for (int i=0; i < size; i++ ) 
        {
            rt = (ResultTuple) res.elementAt(i);
            result[i] = rt._tuple.getTupleID();
        }

        return (result);
    }

    /* Lock tuples by ID.  
     */
    public 
    boolean[] lockTuplesById( String clientID_,
                              TupleID tupleIDs_[],
                              String lockOwner_ ) 
        throws TSDBException
    {
        // Takes the mode 4 space lock, then a mode 2 lock per ID, and stores lockTuple's answer in
        // the matching slot: true when locked or when no locking applies, false when the tuple
        // vanished during the wait. A null ID throws InvTupleID, and an LMAbortedException from
        // lockTuple passes straight out; locks already taken stay held.
        int        arrayLength = tupleIDs_.length;
        boolean[]  resultArray = new boolean[ arrayLength ];
        int        i=0;

        lockSpace( clientID_, _tsName, 4 );
        for (i=0; i < arrayLength; i++ ) {
            if (tupleIDs_[i] == null) {
                _logger.error( "TSMMDB.lockTuplesById", 
                               "TupleID was null." );
                _logger.text( 516L,
                              _className,
                              "lockTuplesById",
                              "TSMMDB " + this + " TupleID was null." );

                throw new TSDBException("InvTupleID");
            }
            resultArray[ i ] = lockTuple( clientID_,
                                          _tsName,
                                          tupleIDs_[ i ], 
                                          2 );
        }

        return (resultArray);
    }

    public
    void unlockTupleAfterError( String clientID_,
                                String tsName_,
                                TupleID tid_ ) 
    {

        // Releases a tuple lock early on an error path; any exception from the release, including
        // LMAbortedException, is logged and swallowed, so the caller's own TSDBException is the
        // one that surfaces.
        String methodName = _className + ".unlockTupleAfterError()";
        String msg = null;

        try {
            unlockTuple(clientID_, tsName_, tid_, true );
        } catch ( Exception e ) {
            msg = "General error during error Unlock.  "
                + "clientID("  + clientID_       + ") "
                + "TSName("    + tsName_         + ") "
                + "TID("       + tid_             + ")";
            _logger.error( methodName, msg, e );
        }
    }

    /**
     * Same checks as lockTuple: nothing to release for a null or "ignore client id" client or a
     * transaction with locking off, and LMAbortedException for a missing record. early_ goes
     * straight to the LockManager; the read and delete paths pass true when giving up a tuple.
     */
    void unlockTuple( String clientID_, String space_, TupleID tupleID_, boolean early_ )
    {
            /* Verify the existence of the transaction before 
             * releasing the lock.  
             */
        TransactionRecord transRec = null;

        if ( ( clientID_ != null ) &&
             ( ! clientID_.equals( "ignore client id" ) ) )
        {

            /**
             *  Get the local Transaction Record associated with this
             *  client ID.
             */
            transRec = _transManager.getTransRecord( clientID_ );
            if ( transRec == null )
            {
                if ( TSLogger.traceOn )
                {
                    _logger.text( 270340L,
                                  _className,
                                  "unlock ERROR",
                                  "unlock TupleID("+tupleID_+") clientID("+clientID_+") not found -- perhaps it was already aborted?" );
                }
                throw new LMAbortedException( "InvClientID" );
            }
        } else {
            return;
        }

        if ( transRec.getLockingAttribute() == false ) {
            return;
        }
        
        _lockManager.unlockTuple( this, transRec, space_, tupleID_, early_ );
    }

    /**
     * Space-level counterpart of unlockTuple, with the same client and transaction checks before
     * the LockManager call.
     */
    public void unlockSpace( String clientID_, String space_, boolean early_ )
    {
            /* Verify the existence of the transaction before 
             * releasing the lock.  
             */
        TransactionRecord transRec = null;
        
        if ( ( clientID_ != null ) &&
             ( ! clientID_.equals( "ignore client id" ) ) )
        {

            /**
             *  Get the local Transaction Record associated with this
             *  client ID.
             */
            transRec = _transManager.getTransRecord( clientID_ );
            if ( transRec == null )
            {
                if ( TSLogger.traceOn )
                {
                    _logger.text( 270340L,
                                  _className,
                                  "unlock ERROR",
                                  "unlock Space("+space_+") clientID("+clientID_+") not found -- perhaps it was already aborted?" );
                }
                throw new LMAbortedException( "InvClientID" );
            }
        } else {
            return;
        }

        if ( transRec.getLockingAttribute() == false ) {
            return;
        }
        
        _lockManager.unlockSpace( this, transRec, space_, early_ );
    }

    int testlock( String space_, TupleID tupleID_ )
    {
        // Asks the LockManager directly, with no client or transaction check.
        return( _lockManager.testLock( this, space_, tupleID_ ) );
    }

    /**
     * Returns 0 for a null or "ignore client id" client, throws LMAbortedException for an unknown
     * one, and otherwise reports the LockManager's mode for that transaction on the tuple; unlike
     * the lock methods, it does not check the transaction's locking attribute.
     */
    public int getTransactionLockmode( String space_, TupleID tupleID_, String clientID_ )
    {
            /* Verify the existence of the transaction. */
        TransactionRecord transRec = null;
        
        if ( ( clientID_ != null ) &&
             ( ! clientID_.equals( "ignore client id" ) ) )
        {

            /**
             *  Get the local Transaction Record associated with this
             *  client ID.
             */
            transRec = _transManager.getTransRecord( clientID_ );
            if ( transRec == null )
            {
                if ( TSLogger.traceOn )
                {
                    _logger.text( 270340L,
                                  _className,
                                  "getTransactionLock",
                                  "clientID_ " + clientID_ + ": Transaction does not exist (perhaps already aborted)" );
                }
                throw new LMAbortedException( "InvClientID" );
            }
        } else {
            // Looks like an untracked request
            return ( 0 );
        }

        return( _lockManager.getTransactionLockmode( this, space_, tupleID_, transRec ) );
    }

    /**
     *  Returns the transaction record associated with a client ID.
     */
    public TransactionRecord getTransactionRecord( String clientID_  )
    {
        // A missing record comes back as null; unlike the lock methods, this throws nothing for an
        // unknown client.
        String methodName = _className + ".getTransactionRecord()";
        Debug.proc( methodName, "enter..." );
        return( _transManager.getTransRecord( clientID_ ) );
    }

    public void printIndex(String indexName_)
    {
        // The index is fetched on every call, but it is only shown when tracing is on.
        Object index = _indexManager.getIndex(indexName_);
        if (TSLogger.traceOn)
        {
            _logger.text( 1056772L,
                          _className,
                          "printIndex",
                          indexName_ + " : " + index );
        }
    }

    public void printStructIndex()
    {
        Object index = _indexManager.getIndex("Structure Index");
        if (TSLogger.traceOn)
        {
            _logger.text( 1056772L,
                          _className,
                          "printStructIndex",
                          "StructureIndex : " + index );
        }
    }

    /**
     *  Updates the TSDB.status() to include the specific information
     *  from the TSMMDB. 
     */
    public String status()
    {
        StringBuffer        sb;

        // Puts this class's name and tuple-count line ahead of the TSDB status text.
        sb = new StringBuffer();

        sb.append( "TSMMDB: Name=" + _tsName + " Count=" + _tupleCount );
        sb.append( "\n" );

        sb.append( super.status() );

        return ( sb.toString() );
    }

    /** @return a description of this database */
    public String toString()
    {
        // Same first line as status(), without the TSDB part; the 512 only sets the buffer's
        // starting capacity.
        StringBuffer        sb;

        sb = new StringBuffer(512);

        sb.append( "TSMMDB: Name=" + _tsName + " Count=" + _tupleCount );
        return ( sb.toString() );
    }

    /**
     *  Method to get a Class ref.  
     */
    static Class classForName(String className) {
        try
        {
            // Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lookup
            // can sit inside the inline expressions used for the cached Class fields.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

}   // End: TSMMDB
