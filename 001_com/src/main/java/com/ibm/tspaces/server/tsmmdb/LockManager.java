/*
 * Manages locks for transactions on tuple spaces, at two levels: a whole space and a single tuple,
 * in read, write, intention-read and intention-write modes. Tuple locks live in a shared table
 * keyed by "space:tupleID", while a space's lock entry comes from its TSMMDB object; changes to
 * entries are made while holding the table's monitor. lockSpace and lockTuple loop on obtainLock,
 * waiting on the database object between tries, and releaseLock wakes compatible waiters by
 * interrupting their threads. Granted locks are recorded in the TransactionRecord so that endTrans
 * can release them all. buildWaitGraph feeds a wait-for graph, and a waiting call that finds its
 * request marked dead-locked aborts its transaction.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSException;
import com.ibm.tspaces.server.TSHGalaxy;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TSServerRuntimeException;
import com.ibm.tspaces.server.TransactionManager;
import com.ibm.tspaces.server.TransactionRecord;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;


/**
 *  Lock Manager
 * 
 */

public class LockManager implements TSLogTypes
{ 
  /**
   * Registers this instance with TSReference, the same registry endTrans uses to find the
   * transaction manager by class. Then it creates and starts the wait-for graph that beginTrans,
   * endTrans and buildWaitGraph update.
   */
  public            LockManager()
  {   
    TSReference.setRef( this);  
    _waitForGraph = new WaitGraph();
    _waitForGraph.start();

    // The field's initializer is null, so this always creates the table here, with an initial
    // capacity of 101.
    if ( _lockHashTable == null )
    {
       _lockHashTable = new Hashtable( 101 );
    }
  }

  /**
   * Answers _LockCompat[requested][current]. The table is symmetric, so swapping the two arguments
   * gives the same answer. Example: READ (1) against INTENTION_READ (3) is true; READ against
   * INTENTION_WRITE (4) is false; WRITE (2) is compatible only with UNLOCKED.
   */
  private static boolean   iscompatible( int requested_, int current_ )
  {
    String methodName = "LockMan.iscompatible()";

    // Codes above 4 lie outside the 5x5 table. The dead-lock marker 5 is reported as incompatible
    // with everything, so a flagged request never counts as compatible. Any other out-of-range
    // code is logged and raised as a runtime exception.
    if (( requested_ > _MAX_LOCK_VALUE ) ||
        ( current_  > _MAX_LOCK_VALUE )    )
    {
       if (( requested_ == _DEAD_LOCKED_MODE ) ||
           ( current_  == _DEAD_LOCKED_MODE )    )
       {
         return false;   // dead lock, isn't compatible
       }

       _logger.error( methodName,
                          "Lock Error (iscompatible):" +
                          "  Current = " + current_ + 
                          ",  Requested = " + requested_ );
       throw new TSServerRuntimeException( "iscompatible" );
    }
    
    boolean result = _LockCompat[ requested_ ][ current_ ];

    if ( TSLogger.traceOn )
    {
      _logger.text( 1056772L, 
                    "LockManager",
                    "iscompatible",
                    _Mode[ requested_] + ":" +
                    _Mode[ current_ ] + "=" +
                    result ); 
    }

    return result;
  }

  /**
   * Builds keys of the form space, colon, then tuple name or ID. Example: space "S" with ID 7
   * gives "S:7". Space locks use the bare space name instead.
   */
  public String createLockName( String spaceName_, String tupleName_)
  { 
    return  spaceName_ + ":" + tupleName_ ; 
  } 

  /**
   * Every tuple-lock path (lockTuple, obtainLock, grantLock, releaseLock, upgradeLock, testLock)
   * builds its key through this overload, which is what lets them all find the same table entry.
   */
  public String createLockName( String spaceName_, TupleID tupleID_)
  { 
    return spaceName_ + ":" + tupleID_.getID();
  }

  /**
   * This manager aborts a transaction whose lock request was marked dead-locked. endTrans fills it
   * in from TSReference when it is still null.
   */
  public void  setTransMgr( TransactionManager transMgr_ )
  {
     _transactionMgr = transMgr_;
  }

  /**
   * Stops the wait-for graph started in the constructor.
   */
  public void shutdown( )
  { 
    _waitForGraph.shutdown();
  } 

  /**
   * Polls the wait-for-graph to start deadlock detection.
   */
  public void deadlockDetector()
  {
    _waitForGraph.special();
  }

  /**
   * Begins a transaction.
   */
  public void beginTrans( TransactionRecord transRec_ )
  {
    int transID = transRec_.getTransID();

    if ( TSLogger.traceOn )
    {
      _logger.text( 1056772L, 
                    this,
                    "beginTrans", 
                    transID + ": Begin transaction" );
    }

    // Each transaction becomes a graph node. Graph changes synchronize on the graph object itself,
    // as endTrans does when removing the node.
    synchronized(  _waitForGraph )
    {
       _waitForGraph.addNode( transID );
    }
  }


  /**
   * Ends a transaction.
   */
  public void endTrans( TransactionRecord transRec_ )
  {
    String methodName = "LockMan.endTrans()";
    int transID = transRec_.getTransID();
 
  // The TransactionManager Class is resolved once through classForName and cached in the static
  // field. TSReference then supplies the registered instance.
  if ( _transactionMgr == null )
  {
     _transactionMgr = (TransactionManager)
        TSReference.getRef(  
                  (transactionManagerClass == null) 
                  ?transactionManagerClass = classForName( "com.ibm.tspaces.server.TransactionManager")
                  : transactionManagerClass  );
  }

  try 
  {
    // Takes the table's monitor first and then the record's monitor. grantLock takes the record's
    // monitor while its callers hold the table's, so both paths keep the same order for these two
    // monitors.
    synchronized ( _lockHashTable )
    {
    synchronized ( transRec_ )
    {
      Vector readLocks = transRec_.getReadLockVector();

      // Read locks (READ and INTENTION_READ grants) are released before write locks (every other
      // granted mode). Empty lists are skipped.
      if ( readLocks.size() > 0 ) 
      {
        unlockTupleSet( transRec_, 
                        readLocks, 
                        "ReadLocks" );
      }

      Vector writeLocks = transRec_.getWriteLockVector();

      if ( writeLocks.size() > 0 )
      {
        unlockTupleSet( transRec_, 
                        writeLocks, 
                        "WriteLocks" );
      }
    }
    }

    // The graph node is removed only after every lock is released. If a release throws, control
    // goes to the catch block and the node is left in place.
    synchronized( _waitForGraph )
    {
       _waitForGraph.removeNode( transID );
    }
  }
  catch ( Exception tse )
  {
     _logger.error(  methodName, 
                     "Failure releasing Locks" );

     _logger.exception( 4612L,
                        this,
                        "endTrans",
                        tse );

     if ( TSLogger.traceOn )
     { 
       _logger.text( 270852L,
                     _className, 
                     "endTrans", 
                     "Failure releasing locks" );  
     } 
 
    // Any failure while releasing is logged and rethrown wrapped, so the caller sees endTrans
    // fail.
    throw new TSServerRuntimeException( "EndTransExc", tse  );
  }

    if ( TSLogger.traceOn )
    {
      _logger.text( 270340L, 
                    _className, 
                    "LockMgr:endTrans", 
                    "All done with Transaction(" +
                    transID + ")" );
    }
  }  

  /**
   * Try to acquire a lock on a space.
   * This lock method vectors its requests 
   * to the obtainLock() method.
   */
  public void lockSpace( Object  db_,
                         TransactionRecord   transRec_, 
                         String      space_,
                         int         lockMode_,
                         long        timeout_
                      )   throws LMAbortedException
   {
     String methodName = "LockMgr.lockSpace()";

     int transID = transRec_.getTransID();
 
     // The database object is also the monitor this thread waits on between attempts.
     TSMMDB  mmdb  = (TSMMDB) db_;

     boolean deadlockProblem = false;

     if ( TSLogger.traceOn )
     {
       _logger.text( 1056772L, 
                     this,
                     "lockSpace", 
                     "--- Lock Manager --- (** lockSpace **) Transid(" +
                     transID + ") " +
                     "Space(" + space_ + ") " + 
                     "Mode(" + _Mode[ lockMode_ ] + ")" ); 
     }

     // One request object is reused across every retry. After an interrupt, the dead-lock check
     // below reads this object's mode.
     LockRequest lockRequest =
        new LockRequest (  transID, 
                           lockMode_,
                           Thread.currentThread() );


       boolean gotLock = false;
       // Backoff starts at 1000 ms and doubles while it is below 10000. The waits are therefore
       // 1000, 2000, 4000, 8000, then 16000 ms for every later retry.
       int lockWaitTime = MIN_LOCK_WAIT_TIME;

     while( !gotLock )
     {
       // obtainLock runs under the table's monitor. That monitor is released before waiting, so
       // releasers can reach the entry meanwhile.
       synchronized( _lockHashTable 
                   )
       {
         gotLock = obtainLock ( (TSDB) db_,
                                lockRequest,
                                transRec_,
                                space_,
                                null, //tupleID
                                lockMode_,
                                timeout_ );
       }

       if ( !gotLock )
       {
         try
         {
            // Object.wait requires the caller to hold db_'s monitor, so lockSpace must be called
            // inside a block synchronized on db_; wait gives up that monitor while sleeping. A
            // timeout, a notify or an interrupt all lead back to another obtainLock attempt.
            db_.wait( lockWaitTime );

            if (lockWaitTime < MAX_LOCK_WAIT_TIME)
              lockWaitTime = lockWaitTime * 2;

            if ( TSLogger.traceOn )
            {
             _logger.text( 1056772L,
                           this,
                           "lockSpace",
                           transID +
                           ": returned from wait" );
            }
         }
         catch (  InterruptedException intex )
         {
            //
            // this checks to see if the signal came from the deadlock
            // detection process. If so, the exit is ok. If not,
            // then this communaiton is not intended for this transaction.
            // Loop back and try again..
            if ( lockRequest._lockMode == _DEAD_LOCKED_MODE )
            {
              // Setting this flag stops the finally block from checking validity for a transaction
              // that is being aborted right here.
              deadlockProblem = true;

              if ( TSLogger.traceOn )
              {
                _logger.text( 270340L,
                              this,
                              "lockSpace",
                              "transID(" + transID + ") " +
                              "DeadLock detected on space(" + space_ + ")" );
              }

              // Takes this transaction off the space entry's waiter queue, aborts the transaction
              // through the transaction manager, and reports DEADLOCK to the caller.
              LockEntry lockEntry = mmdb.getSpaceLock();

              if ( lockEntry  == null ) 
              { 
                _logger.error( methodName,
                               "This should not happen!!!" );
              }
             lockEntry.removeWaiter( transID );
             _transactionMgr.abortTrans( transRec_ );
             throw new LMAbortedException( "DEADLOCK" ); 
            }
            else
            {
               if ( TSLogger.traceOn )
               {
                 _logger.text( 1056772L,
                               this,
                               "lockSpace",
                               transID  +
                               ": received a notify signal" );
               }
            }
         }
         catch ( Exception e )
         {
            // Other failures from waiting are only logged. The loop then tries obtainLock again.
            _logger.error( "lockSpace", "Problems with Wait", e );
         }
         finally
         {
           if ( !deadlockProblem )
           {
             // Runs after every wait, including a normal return. If the transaction is no longer
             // valid, it leaves the space entry's waiter queue and fails with LOCKING_FAILURE
             // instead of retrying.
             if ( !transRec_.isValidTransaction() )
             { 
               LockEntry lockEntry = mmdb.getSpaceLock();

               if ( lockEntry != null )
               {
                 lockEntry.removeWaiter( transID );
               }
               _logger.error( methodName, "Locking problem" ); 
              
               throw new LMAbortedException( "LOCKING_FAILURE" );
             } 
           }
         } // finally
       }  // if !gotLock
     } // while !gotLock

    return;
  }

  /**
   * Try to acquire a lock on the tuple. If it can't acquire 
   * the lock, it will append the tid to the lock queue
   * and suspend the requesting thread.
   */
  public void lockTuple( Object db_,
                         TransactionRecord   transRec_, 
                         String      space_,
                         TupleID     tupleID_,
                         int         lockMode_,
                         long        timeout_ 
                      )   throws LMAbortedException
    {
       String methodName = "LockMgr.lockTuple()";

       int transID = transRec_.getTransID();

       // The key is computed once because the finally block needs it to find this tuple's entry in
       // the table.
       String lockName = createLockName( space_, tupleID_ );

       boolean deadlockProblem = false;

     if ( TSLogger.traceOn )
     {
       _logger.text( 1056772L,
                     this,
                     "lockTuple",
                     "Transid(" + transID + ") " +
                     "Space(" + space_ + ")  TupleID(" +
                     tupleID_ + ") Mode(" +
                     _Mode[ lockMode_ ] + ")" );
     }

       LockRequest lockRequest =
             new LockRequest(  transID,
                               lockMode_, 
                               Thread.currentThread() );

       boolean gotLock = false;
       // Same backoff as lockSpace: waits of 1000, 2000, 4000, 8000, then 16000 ms.
       int lockWaitTime = MIN_LOCK_WAIT_TIME;

     while( !gotLock )
     {
       synchronized( _lockHashTable )
       {
         gotLock = obtainLock( (TSDB) db_,
                               lockRequest,
                               transRec_,
                               space_,
                               tupleID_,
                               lockMode_, 
                               timeout_ );
       }

       if ( !gotLock )
       {
         try
         {
            // As in lockSpace, the caller must hold db_'s monitor. There is no general catch here,
            // so any other exception from wait runs the finally block and then propagates to the
            // caller.
            db_.wait( lockWaitTime );

            if (lockWaitTime < MAX_LOCK_WAIT_TIME)
                 lockWaitTime = lockWaitTime * 2;

            if ( TSLogger.traceOn )
            {
             _logger.text( 1056772L,
                           this,
                           "lockTuple",
                           transID +
                           ": returned from wait" );
            }
         }
         catch (  InterruptedException intex  )
         {
           // An interrupt whose request was marked dead-locked aborts the transaction and throws
           // DEADLOCK. Any other interrupt simply leads to another attempt.
           if ( lockRequest._lockMode == _DEAD_LOCKED_MODE )
           { 
             if ( TSLogger.traceOn )
             {
               _logger.text( 1056772L,
                             this,
                             "lockTuple",
                             transID 
                             + ": DeadLock detected" );
             }
              deadlockProblem = true;
              _transactionMgr.abortTrans( transRec_ );
              throw new LMAbortedException( "DEADLOCK" );  
            }
            else
            {
              if ( TSLogger.traceOn )
              {
                _logger.text( 1056772L,
                              this,
                              "lockTuple",
                              transID +
                              ": received a notify signal" );
              }
            }
         }
         finally
         {
           if ( !deadlockProblem ) 
           {
             // A transaction that became invalid while waiting is removed from the tuple entry's
             // waiters and fails with LOCKING_FAILURE.
             if ( !transRec_.isValidTransaction() )
             { 
               LockEntry lockEntry =
                 (LockEntry) _lockHashTable.get( lockName );

               lockEntry.removeWaiter( transID );
               _logger.error( methodName, "Locking problem" ); 
              
               throw new LMAbortedException( "LOCKING_FAILURE" );
             }
           }
         } // finally
       }   //gotLock 
     }  // while
 
    return;
  } 

  /**
   * Get the lock for the entity specified in lockName.
   */
  private boolean obtainLock( TSDB db_,
                              LockRequest  lockRequest_,
                              TransactionRecord   transRec_, 
                              String      space_, 
                              TupleID     tupleID_, 
                              int         reqLockMode_, 
                              long        timeout_ 
                              )
                              throws LMAbortedException
 {
    LockRequest     holder  = null;
    TSMMDB        mmdb    = (TSMMDB) db_;

    String        lockName = null;
    LockEntry     lockEntry        = null;

    // Tuple entries come from the shared table and may be absent. The space entry is owned by the
    // TSMMDB object.
    if ( tupleID_ != null )  // A tuple is being locked
    {
      lockName = createLockName( space_, tupleID_ );
      lockEntry = (LockEntry) 
                  _lockHashTable.get( lockName );
    }
    else  // a space is being locked
    {
      lockName = space_;
      lockEntry = mmdb.getSpaceLock();
    }

    int transID = transRec_.getTransID();

      // Fast path for a transaction that already holds this lock, handled before any queueing.
      if ( lockEntry != null )
      {
       holder = (LockRequest)
         lockEntry.getHolder( transID );
      }
          
      if ( holder != null )
      {
        int currentMode = lockEntry._lockMode;
        int heldMode    = holder._lockMode;
        int requestedMode = reqLockMode_;
  
        // The requested mode is exactly the held mode, so nothing changes.
        if ( heldMode == requestedMode )
        {
          return true;
        }
         
        // The request equals the entry's overall mode. The holder's record is replaced by the new
        // request, taking that mode without a conflict check.
        if ( requestedMode == currentMode )
        {
          lockEntry.removeHolder( transID );
          lockEntry.addHolder( lockRequest_ );
          return true;
        }
 
        // If combining the request with the entry's mode leaves the entry mode unchanged, the
        // entry already covers the request. Example: held INTENTION_READ, entry WRITE, requested
        // READ. The combination is WRITE, equal to the entry, so the lock is granted. READ
        // combined with INTENTION_READ is READ, not the held mode, so the holder record is swapped
        // for the READ request.
        if ( _LockUpgrade[requestedMode][currentMode] == currentMode  )
        {
          if ( _LockUpgrade[ requestedMode ][ heldMode ] != heldMode )
          {
            lockEntry.removeHolder( transID );
            lockEntry.addHolder( lockRequest_ );
          }
          return true;
        }
      }
 

    Enumeration e = null;
    LockRequest grantedRequest = null;
    LockRequest waitingRequest = null;
    Vector         lockHolders = null;
    Vector         lockWaiters = null;

    boolean gotLock = false;


    // A missing entry is created and stored under lockName, so later waiters and releasers work on
    // the same object.
    if ( lockEntry == null )
    {
        lockEntry = new LockEntry();
        _lockHashTable.put( lockName, lockEntry );
    }

    lockHolders = lockEntry._lockHolders;
    lockWaiters = lockEntry._lockWaiters;
    int currLockMode = lockEntry._lockMode;
        
    // An unlocked entry has no holders and no waiters, so the lock is granted at once.
    if ( currLockMode == _UNLOCKED_MODE )  // No holders, No waiters
    {
      grantLock( db_, 
                 transRec_, 
                 lockRequest_, 
                 space_, 
                 tupleID_, 
                 reqLockMode_ );

      gotLock = true;
    }
    else if ( lockHolders.isEmpty()  ) 
    {
      // The lock holders are empty but the lockmode isn't unlocked.
      // This shouldn't happen...
      if ( TSLogger.traceOn )
      { 
        _logger.text( 1056772L,
                      this,
                      "obtainLock",
                      "No Lock Holders but Lock was set to " +
                      _Mode[ currLockMode ] );

        _logger.error( "ObtainLock()",  
                       "Lock Holders empty, but the lock was not set to UNLOCKED, it was set to: " +
                       _Mode[ currLockMode ] );
      } 
        
      grantLock( db_, 
                 transRec_, 
                 lockRequest_, 
                 space_, 
                 tupleID_, 
                 reqLockMode_ );
      
      gotLock = true;
    }
    else 
    {
      // We have a lock, so is this request already
      // in the holders list?  If so, it's an upgrade.

      grantedRequest = lockEntry.getHolder( transID );

      // transaction already was holder, need to upgrade
      // to requested lock mode: 
      if ( grantedRequest != null )  
      {
        if ( TSLogger.traceOn )
        {
          _logger.text( 1056772L,
                        this,
                        "obtainLock",
                        transID + ": Already a holder " +
                        "current = " + _Mode[ currLockMode ] +
                        " requested = " + _Mode[  reqLockMode_ ] );
        }

        // A holder is already covered in two cases: its request equals the entry mode, or the
        // entry is WRITE, the strongest mode.
        if (  currLockMode == reqLockMode_   )
        {
          if ( TSLogger.traceOn )
          {
            _logger.text( 1056772L,
                          this,
                          "obtainLock",
                          transID + ": Lock already held" );
          }
          gotLock = true;
        }
        else if (  currLockMode == _WRITE_MODE  )
        {
          if ( TSLogger.traceOn )
          {
            _logger.text( 1056772L,
                          this,
                          "obtainLock",
                          transID + ": WriteLock already held" );
          }
          gotLock = true;
        }
        else 
        {
          // Otherwise the held lock must be raised. Space requests go to upgradeSpaceLock and
          // tuple requests to upgradeTupleLock; for WRITE, the tuple path first takes
          // INTENTION_WRITE on the space.
          if ( tupleID_ == null )
          {
             gotLock = upgradeSpaceLock( db_,
                                         transRec_,
                                         space_,
                                         reqLockMode_ );
          }
          else
          {
              gotLock 
               = upgradeTupleLock(  db_,
                                    transRec_, 
                                    space_, 
                                    tupleID_, 
                                    reqLockMode_ );
          } 
        }
      }
    }

    // gotLock is still false in two cases: a transaction that is not a holder of an already-held
    // entry, or an upgrade that could not be granted yet. Both fall through to the queue logic.
    if ( gotLock )
    {
      return true;
    }
    
    // Records whether this transaction was at the head of the queue before its entry from an
    // earlier try is removed. The removal keeps retries from leaving duplicate queue entries.
    boolean wasFirst = !lockWaiters.isEmpty() &&
      ( ((LockRequest) lockWaiters.elementAt( 0 ))._transID == transID );
    lockEntry.removeWaiter( transID );  //reset the entry

    // When others are already queued ahead of it, the request joins the back of the queue even if
    // it would be compatible. This keeps waiters served in arrival order.
    if ( !lockWaiters.isEmpty() && !wasFirst )
    {
      lockWaiters.addElement( lockRequest_ );
      return false;
    }
    else
    {
      // With the queue empty, or with this transaction first, the lock is granted only if no
      // upgrade is pending and the modes are compatible. A pending upgrade blocks new grants.
      // Example: entry READ with an INTENTION_READ request is granted; entry READ with a WRITE
      // request is queued.
      Vector upgradeWaiters = lockEntry._upgradeWaiters;

      // If this lock can be granted right now, then do so
      // Otherwise, add the request to the wait queue
      //

      if (   (upgradeWaiters.size() == 0 )  && 
              iscompatible( lockEntry._lockMode, 
                            reqLockMode_ )      )
      {
        grantLock( db_, 
                   transRec_, 
                   lockRequest_,
                   space_,
                   tupleID_,
                   reqLockMode_ );

        gotLock = true;
      }
      else
      {
        // Queued at the back. The caller then waits until releaseLock interrupts it or its wait
        // times out.
        lockWaiters.addElement( lockRequest_ );
        gotLock = false;
      }

    }

    return gotLock;
  } // obtainLock 

  /**
   * Grant a lock to the calling transaction.
   */
  private void grantLock( TSDB db_,
     TransactionRecord transRec_, 
     LockRequest lockRequest_, 
     String space_, 
     TupleID  tupleID_, 
     int lockMode_) throws LMAbortedException
{
      String methodName = "LockMgr.grantLock()";
      String lockName;

      int transID = transRec_.getTransID();

      TSMMDB mmdb = (TSMMDB) db_;

      LockEntry     lockEntry        = null;

      if ( tupleID_ != null ) // Tuple-level lock
      {
         lockName = createLockName( space_, tupleID_ );
         lockEntry = (LockEntry) _lockHashTable.get( lockName );
      }
      else // Space-level lock
      {
         lockName = space_;
         lockEntry = mmdb.getSpaceLock();
      }


      // The holder is added and its queue entry dropped in one step, under the table monitor held
      // by every caller.
      lockEntry.addHolder( lockRequest_ ); 
      lockEntry.removeWaiter( transID );
      // The entry's mode is raised to cover both its current mode and the granted mode. Both grant
      // paths call this only when the entry is unlocked or the request is compatible with it.
      lockEntry.setLockMode( _LockUpgrade[ lockEntry._lockMode ][ lockMode_ ] ); 

      // The LockObject keeps the name, space, database, mode and tuple ID, so unlockTupleSet can
      // release the lock later without the caller's arguments.
      LockObject lockObj = 
        new LockObject( lockName,
                        space_,
                        (TSMMDB) db_, 
                        lockMode_, 
                        tupleID_ ); 
      if ( TSLogger.traceOn )
      {
        _logger.text( 1056772L,
                      this,
                      "grantLock",
                      transID + ": Lock Granted" );
      } 

      // Takes the record's monitor inside the caller's table monitor, the same order endTrans
      // uses. READ and INTENTION_READ go to the read list; every other mode goes to the write
      // list.
      synchronized( transRec_ )
      {
        if (  ( lockMode_ == _READ_MODE ) || 
              ( lockMode_ == _INTENTION_READ_MODE ) )
        {
          transRec_.addReadLock( lockObj );
        }
        else
        {
          transRec_.addWriteLock( lockObj );
        }
      } 
}  // grantLock

  /**
   * Release a lock on a space.
   */
  public void unlockSpace( Object db_,
                           TransactionRecord transRec_, 
                           String    space_,
                           boolean    early_ )
  {  
     TSMMDB  mmdb = (TSMMDB) db_;

     if ( TSLogger.traceOn )
     {
        _logger.text( 1056772L,
                      this,
                      "unlockSpace",
                      "--- LockManager --- (<> unlockSpace <>) " +
                      "TransID(" + 
                      transRec_.getTransID() + ") " +
                      "UNLocking Space(" + mmdb.getSpace() + ")" );
     } 

     synchronized( _lockHashTable )
     {
       // With early_ true, releaseLock also removes the lock name from the transaction record.
       // endTrans passes false because it releases from the record's own lists.
       releaseLock( transRec_, mmdb, space_, null, early_ );
     }
 } 


  /** 
   * Release a lock on a tuple. The tuple is identifed by the
   * tid and space. The effect of this method is to remove the 
   * requesting task's tid from the hashtable entry associated
   * with the lock.  
   */
  public void unlockTuple (  Object db_,     
                             TransactionRecord   transRec_, 
                             String      space_,
                             TupleID     tupleID_,
                             boolean     early_ )
  {
      int transID = transRec_.getTransID();

      if ( TSLogger.traceOn )
      {
        String lockName = createLockName( space_, tupleID_ );
        _logger.text( 1056772L,
                      this,
                      "unlockTuple", 
                      "--- LockManager --- (<> unlockTuple <>) " +
                      "TransID(" +
                      transID + ") " + 
                      "UnLocking tuple lock(" + lockName + ")" );
      } 

      synchronized( _lockHashTable )  
      {
        // Same path as unlockSpace, keyed by the tuple's "space:ID" name instead of the space
        // name.
        releaseLock( transRec_, (TSMMDB) db_, space_, tupleID_, early_ );
      }
 } 

  /**
   * Release a lock (either space or tuple) held by the 
   * calling thread
   */
  public void unlockTupleSet(    TransactionRecord  transRec_,
                          Vector             lockVector_,
                          String             lockType_
   )
  {
    // A null list is a no-op; endTrans already skips empty lists.
    if (lockVector_ == null) return; // There's no lock to release

    String methodName = "LockMgr.unlockTupleSet()"; 


    LockEntry spaceLock = null;


    int vectorSize = lockVector_.size();

    for ( int i = 0; i < vectorSize; i++ )
    {
       try
       {
         LockObject lockObj = (LockObject) lockVector_.elementAt( i );

         if (TSLogger.traceOn)
         {
            _logger.text( 1056772L,
                          this,
                          "unlockTupleSet",
                          "releaseLock(" + lockType_ + ")" + 
                          lockObj );
         }

         // Each LockObject carries its own database and space, so one list can mix locks from
         // several spaces.
         String space = lockObj._spaceName;
         TSMMDB   mmdb = lockObj._mmdb;

         // A null tuple ID marks a space lock recorded by grantLock for lockSpace. Each release
         // takes the table monitor separately.
         if ( lockObj._tupleID == null )  //space level lock
         {
            spaceLock = mmdb.getSpaceLock(); 
            synchronized( _lockHashTable )
            {
              releaseLock(  transRec_, 
                            mmdb,
                            space,
                            null, 
                            false );
            }
         }
         else
         {
           synchronized( _lockHashTable )
           {
             TupleID tupleID = lockObj._tupleID;

             releaseLock(  transRec_, 
                           mmdb,
                           space,
                           tupleID, 
                           false );
           }
         }
       }
       catch ( Exception e )
       {
         // The first failure ends the loop, is logged, and is rethrown wrapped; locks later in the
         // list are not released by this call.
         _logger.error( methodName, "problems releasing locks" );
         _logger.exception( 4612L,
                            this,
                            "unlockTupleSet",
                            e );
         throw new TSServerRuntimeException( "unlockTupleSet",
                                             e );
       }
   }
 }

  /**
   * Maintenance of the rep for a particular lock. Called on 
   * behalf of the caller of unlock space. Result is to either
   * remove the waiters from the list, or release a waiter to
   * acquire the lock.
   */
  private void releaseLock(      TransactionRecord  transRec_, 
                                TSDB                db_,
                                String             space_,
                                TupleID            tupleID_,
                                boolean            early_ )
  {
    String methodName = _className + ".releaseLock():";

    if ( TSLogger.traceOn )
    {
      _logger.text( 1056772L,
                    this,
                    "releaseLock",
                    "ENTRY: transRec(" +  
                    transRec_ + ") Space(" +
                    space_ + ") " + 
                    " Tupleid(" + tupleID_ + ")" );
    }

    String lockName = null;
    
    int transID = transRec_.getTransID();
    Enumeration e = null;
    LockRequest grantedRequest = null;
    LockRequest waitingRequest = null;
    LockRequest lockRequest    = null;
    boolean foundDeadlock      = false;
    boolean tupleLock          = false;

    TSMMDB mmdb = (TSMMDB) db_;
    LockEntry  lockEntry = null;

    // Same key choice as obtainLock and grantLock, so the release finds the entry those methods
    // filled.
    if ( tupleID_ != null )  // Tuple-level locking
    {
      lockName = createLockName( space_, tupleID_ );
      lockEntry = (LockEntry)  _lockHashTable.get( lockName );

      tupleLock = true;
    }
    else  // Space-level locking
    {
      lockName = space_;
      lockEntry = mmdb.getSpaceLock();
    }

    if ( TSLogger.traceOn )
    {
      _logger.text(  1056772L,
                     this,
                     "releaseLock",
                     " " + transID + ": Unlocking " + lockName  );
    }

    // Nothing is recorded for this key. With early_ set, the name is still dropped from the
    // transaction record.
    if ( lockEntry == null )
    {
      if ( TSLogger.traceOn )
      {
        _logger.text( 1056772L,
                      this,
                      "releaseLock",
                      "null lockEntry??? " + lockName + " " + transID );
      }
      if ( early_ )
      { 
        _logger.debug( " EARLY RELEASE HAS NULL LOCK ENTRY" );
        transRec_.removeHolder( lockName, false );
      }
      return;
    }

    // The entry holds no one. Tuple entries are removed from the table, but a space entry stays
    // with its TSMMDB object.
    if ( lockEntry.empty() )
    {

      if ( tupleID_ != null )
      {
//--- don't want to do this for the spaceLock
        _lockHashTable.remove( lockName );
      }

      if ( early_ )
      { 
        transRec_.removeHolder( lockName, false );
      }

      if ( TSLogger.traceOn )
      {
        _logger.text( 1056772L,
                      this,
                      "releaseLock",
                      "lockName(" + lockName + ") " +
                      "empty lockEntry(" + lockEntry + ")" );
      }

      return;
    }

    Vector lockHolders    = lockEntry._lockHolders;
    Vector lockWaiters    = lockEntry._lockWaiters;
    Vector upgradeWaiters = lockEntry._upgradeWaiters;

    // This transaction is removed from all three lists of the entry. Not being a holder is logged,
    // but the release continues.
    lockEntry.removeWaiter( transID );
    lockEntry.removeUpgrader( transID );

    boolean removed = lockEntry.removeHolder( transID );
 
    if ( removed != true )
    {
       String msg = "releaseLock: " 
                    + "Lock released was not in list of lock holders. "
                    + "LockName(" + lockName
                    + ") TransID("+ transID + ")";
       _logger.error( methodName,
                      msg );
    }
   
      // An early release also drops the lock from the transaction record; the flag is true here
      // and false on the missing-entry and empty-entry paths.
      if ( early_ )
      {
        transRec_.removeHolder( lockName, true );
      }

    // The new entry mode is the combination of every remaining holder's mode, starting from
    // UNLOCKED. Example: holders INTENTION_READ and READ give READ; no holders give UNLOCKED.
    int tobeLockMode = _UNLOCKED_MODE;

    e = lockHolders.elements();

    while ( e.hasMoreElements()  )
    { 
      LockRequest holder = (LockRequest)  e.nextElement();

      int nextLockMode = holder._lockMode;

      tobeLockMode = _LockUpgrade[ tobeLockMode ][ nextLockMode ];
    }

    // Pending upgrades are handled before ordinary waiters. If one holder remains and it has an
    // upgrade pending, the entry takes the upgrader's mode and that thread is interrupted.
    // Otherwise, each upgrader that is not dead-locked, not this thread and compatible with the
    // new mode is interrupted.
    if ( upgradeWaiters.size() > 0 )
    {
      // More than one upgrader means deadlock...
      // Sort of... This situation shouldn't happen
      // Because a deadlock should be detected first.

      if ( upgradeWaiters.size() > lockHolders.size()  )
      {
      }

      if (  lockHolders.size() ==1 )
      {
        if ( upgradeWaiters.size() != 1 ) 
        {
        }

        LockRequest holder = (LockRequest) lockHolders.elementAt( 0 );

        LockRequest upgradeRequest = 
          lockEntry.getUpgrader( holder._transID );

        if ( upgradeRequest != null )
        {
          tobeLockMode = upgradeRequest._lockMode;

          Thread waitingThread = upgradeRequest._thread;

          if ( TSLogger.traceOn )
          {
            _logger.text( 1056772L,
                          this, 
                          "releaseLock",
                          "Sending interrupt to Upgrade " 
                          + waitingThread.getName()  );
          }
          // An interrupt makes the waiter's wait throw InterruptedException. lockSpace or
          // lockTuple then retries obtainLock, which runs the upgrade again.
          waitingThread.interrupt();
        }
      }
      else
      {
        e = upgradeWaiters.elements();

        while( e.hasMoreElements() ) 
        {
          waitingRequest = (LockRequest)e.nextElement();
          Thread waitingThread = waitingRequest._thread;
          if ( (waitingRequest._lockMode != _DEAD_LOCKED_MODE)  &&
               (waitingThread != Thread.currentThread() ) && 
               ( iscompatible( waitingRequest._lockMode, tobeLockMode ))
            ) 
          {
            if ( TSLogger.traceOn )
            {
              _logger.text( 1056772L,
                            this,
                            "releaseLock",
                            "Sending interrupt to upgrader " 
                            + waitingThread.getName()  );
            }
            waitingThread.interrupt();
          }
        }
      }   
    }   // if upgrade    

     // Each ordinary waiter compatible with the new mode is interrupted to retry. Dead-locked
     // waiters are only noted here. The queue order in obtainLock then decides who is granted,
     // since a waiter behind others is sent to the back.
     e = lockWaiters.elements();
 
     while( e.hasMoreElements() ) 
    {
        waitingRequest = (LockRequest)e.nextElement();
        Thread waitingThread = waitingRequest._thread;

        if ( waitingRequest._lockMode == _DEAD_LOCKED_MODE)
        {
          foundDeadlock = true;
        }
        else
        { 
          // Skips the releasing thread itself. Interrupting the current thread would make its own
          // next wait throw at once.
          if (waitingThread != Thread.currentThread() &&
              iscompatible( waitingRequest._lockMode, tobeLockMode )
            ) 
          {
            if ( TSLogger.traceOn )
            {
               _logger.text( 1056772L,
                             this, 
                             "releaseLock",
                             "Sending interrupt to " + waitingThread.getName() );
            }
            waitingThread.interrupt();
          }
        }
      } // while


      // The mode is stored under the table monitor that every woken thread needs for obtainLock. A
      // woken thread can therefore only run after the new mode is in place.
      if ( lockEntry._lockMode != tobeLockMode )
      {
        if ( TSLogger.traceOn )
        {
           _logger.text( 1056772L,
                         this,
                         "releaseLock",
                         " change " + lockName + " " +
                         _Mode[ lockEntry._lockMode ] + " to " +
                         _Mode[  tobeLockMode ] );
        }
         lockEntry._lockMode = tobeLockMode;
      }
      
      if ( foundDeadlock )
      {
        // Removes the waiters marked dead-locked. Decrementing i after each removal rechecks the
        // element that shifted into that slot, so two flagged waiters in a row are both removed.
        for( int i = 0; i < lockWaiters.size();  i++ )
        {
           waitingRequest = (LockRequest) lockWaiters.elementAt( i );
          
           if ( waitingRequest._lockMode == _DEAD_LOCKED_MODE )
           {
             lockWaiters.removeElementAt( i );
             i--;
           }
        }
      }

      // The entry is dropped from the table once empty; for a space lock the key is the space
      // name.
      if ( lockEntry.empty() )
      {
        _lockHashTable.remove( lockName );
      }
  }

  /** 
   * Try to upgrade a held space lock to the requested mode.
   */
  private boolean upgradeSpaceLock( Object db_,
                                    TransactionRecord   transRec_, 
                                    String      space_,
                                    int         lockmode_) 
                                    throws LMAbortedException
    {
       int transID = transRec_.getTransID();
       TSMMDB  mmdb = (TSMMDB) db_;

       boolean gotLock = false;
 
          
        if ( TSLogger.traceOn )
        {
          _logger.text( 1056772L, 
                        this,
                        "upgradeSpaceLock",
                        transID + ": Upgrading Space Lock " +
                        space_ + " in " + _Mode[  lockmode_ ] + " mode" );
        }

        // A fresh request object. upgradeLock overwrites its mode with the combined target mode
        // before it can be queued.
        LockRequest upgradeRequest = 
          new LockRequest ( transID, 
                            lockmode_,
                            Thread.currentThread() );

        gotLock = upgradeLock (  upgradeRequest, 
                          mmdb, 
                          transRec_, 
                          space_, 
                          null, //tupleID
                          lockmode_ );

      return gotLock;
   }

/**
 * An upgrade to a tuple may entail an upgrade to the space:
 * if lockmode_ is a write lock, then the lock will be upgraded to:
 * <br>
 *    <ul>
 *      <li> Space - Intention Write
 *      <li> Tuple - Write
 *    </ul>
 *
 * If the space was upgraded to intention write but the 
 * tuple level write fails, the space will not be downgraded.
 */
private boolean upgradeTupleLock( Object db_,
                                  TransactionRecord transRec_,
                                  String space_,
                                  TupleID tupleID_,
                                  int  lockmode_ )
                                  throws LMAbortedException
    {
       int transID = transRec_.getTransID();
       TSMMDB mmdb = (TSMMDB) db_;

       boolean gotLock = false;
 
        LockRequest upgradeRequest = null;

        // For WRITE, INTENTION_WRITE on the space is taken first. If that is not granted, false is
        // returned before the tuple lock is touched.
        if ( lockmode_ == _WRITE_MODE ) // Go for an upgrade at the
                                       // space level also
        {

          int spaceLockMode = _INTENTION_WRITE_MODE;

          upgradeRequest = 
              new LockRequest ( transID, 
                                spaceLockMode, 
                                Thread.currentThread() );

          gotLock = upgradeLock (  upgradeRequest,
                                   mmdb,
                                   transRec_,
                                   space_,
                                   null, //tupleID
                                   spaceLockMode );

          if ( gotLock == false )
          {
            return false;
          }

          // let it fall through to tuple level lock
             
        } // end of write space lock upgrade

        // Only reached when the space step succeeded or was not needed.
        upgradeRequest = 
          new LockRequest ( transID, 
                            lockmode_, 
                            Thread.currentThread() );

        gotLock = upgradeLock( upgradeRequest,
                               mmdb,
                               transRec_,
                               space_,
                               tupleID_,
                               lockmode_ );

      return gotLock;
    }


  /** 
   * Attempts to upgrade a held lock to the required mode.
   * Returns true if the upgrade is granted immediately; otherwise
   * the request is registered as an upgrade waiter and false
   * is returned.
   */

  private boolean upgradeLock( LockRequest upgradeRequest_,
                               TSMMDB mmdb_,
                               TransactionRecord transRec_,
                               String space_,
                               TupleID  tupleID_, 
                               int requiredLock_)
  throws LMAbortedException
  {
   String      methodName = "LockMgr.upgradeLock()";

   int transID = transRec_.getTransID();

   String     lockName;
   LockEntry  lockEntry;

   if ( tupleID_ != null )  // Tuple-level lock
   {
      lockName = createLockName ( space_, tupleID_ );
      lockEntry = (LockEntry) 
                  _lockHashTable.get( lockName );
   }
   else  // Space-level lock
   {
      lockName = space_;
      lockEntry = mmdb_.getSpaceLock();
   }

    if ( TSLogger.traceOn )
    {
      _logger.text( 1056772L,
                    this,
                    "upgradeLock",
                    transID + ": Upgrade " + lockName + " to " + 
                    _Mode[ requiredLock_ ] );
    }
    LockRequest waitingRequest = null;
    Enumeration e = null;
    Vector lockHolders    = lockEntry._lockHolders;
    Vector lockWaiters    = lockEntry._lockWaiters;
    Vector upgradeWaiters = null;
    // The target mode combines the entry mode with the requested mode. Example: entry READ with
    // INTENTION_WRITE requested gives WRITE.
    int newLockMode       = _LockUpgrade[lockEntry._lockMode][ requiredLock_ ];


    LockRequest holder = null;
    boolean holding = false;

    e = lockHolders.elements();
    
   // Finds this transaction's holder record. After the break, holder still refers to it, and that
   // record is changed if the upgrade is granted.
   while ( e.hasMoreElements()  )
   { 
     holder = (LockRequest)  e.nextElement();

     if ( holder._transID == transID ) 
     { 
       holding = true;
       break;
     }
   } 

   // Only holders may upgrade; any other caller gets LMAbortedException with "InvUpgradeReq".
   if (  holding == false ) 
   {
     if ( TSLogger.traceOn )
     {
       _logger.text( 1056772L,
                     this, 
                     "upgradeLock",
                     "Must be a lock holder to call upgrade");
     }
     _logger.error( methodName,
                    "Must be a lock holder to call upgrade" );

     throw new LMAbortedException( "InvUpgradeReq" );
   }

   upgradeRequest_._lockMode = newLockMode;

   boolean upgradeOK = false;

   // A sole holder can always upgrade. With several holders, the target mode must be compatible
   // with the current entry mode. Example: two holders on INTENTION_READ asking for
   // INTENTION_WRITE are granted; two holders on READ asking for WRITE must wait.
   if ( lockHolders.size() == 1  )
   {
      upgradeOK = true;
   }

   else if ( iscompatible( newLockMode, lockEntry._lockMode ) )
   {
      upgradeOK = true;
   }

      
   if ( upgradeOK )
   {
     // A grant changes the holder record and the entry mode in place, and clears any pending
     // upgrade for this transaction.
     holder._lockMode = newLockMode;
     lockEntry.removeUpgrader( transID );
     lockEntry._lockMode = newLockMode;
     if ( TSLogger.traceOn )
     {
       _logger.text( 1056772L,
                     this,
                     "upgradeLock",
                     transID + ": Upgrade to " + _Mode[ newLockMode ] + 
                     " granted" );
     }
      return true;
   }

   upgradeWaiters = lockEntry._upgradeWaiters;

   // At most one upgrade request is kept per transaction. A repeat call keeps the first request
   // and the mode it was given.
   if ( lockEntry.getUpgrader( transID ) == null )
   {
     upgradeWaiters.addElement( upgradeRequest_ );
   }

   return false; // upgrade not granted
}

  /** 
   * Decides what kind of lock is held by the space or tuple.
   */  
  public int testLock( Object db_,
                       String space_,
                       TupleID tupleID_ ) 
  {
    // Returns 0 (_NO_LOCK, the same value as _UNLOCKED_MODE) when no tuple entry exists.
    int lockMode = _NO_LOCK;  // Lock Mode
    LockEntry lockEntry = null;

    TSMMDB mmdb = (TSMMDB) db_;

    if ( tupleID_ != null )   // Tuple-level lock
    {
      String lockName = createLockName( space_, tupleID_ );
      synchronized( _lockHashTable )
      {
        try
        {
          lockEntry = (LockEntry)  
            _lockHashTable.get( lockName );

          if ( lockEntry != null )
          {
             lockMode   = lockEntry._lockMode;
             if ( TSLogger.traceOn )
             {
               _logger.text( 1056772L, 
                             this,
                             "testLock",
                             "lockEntry: " + lockEntry );
             }
          }
        } // end try
 
        catch( Exception e ) 
        {
          _logger.exception( 4612L,
                             _className,
                             "testLock",
                             e );
          throw new TSServerRuntimeException( "TestLockExc", e );
        }
      } //synch
    }

    else  // space-level lock
    {
      // The space branch reads the TSMMDB's entry directly, without taking the table's monitor.
      lockEntry = mmdb.getSpaceLock();
      lockMode = lockEntry.getLockMode();

      if ( TSLogger.traceOn )
      {
         _logger.text( 1056772L, 
                       this,
                       "testLock",
                       "lockEntry: " + lockEntry );
      }
    }

    return lockMode;
 }


 /**
  * Returns the mode this transaction holds on the space or tuple, or _UNLOCKED_MODE when there is
  * no entry or the transaction is not a holder. The holder scan synchronizes on the entry rather
  * than on the table.
  */
 public int getTransactionLockmode(  TSMMDB      db_, 
                                     String      space_,
                                     TupleID     tupleID_,
                                     TransactionRecord  transRec_)
{
   int transID = transRec_.getTransID();

   LockEntry lockEntry = null; 
   int lockMode = _UNLOCKED_MODE;

   String lockName;

   try
   {
     if ( tupleID_ != null )
     { 
       lockName = createLockName( space_, tupleID_ );

       lockEntry = (LockEntry) 
                    _lockHashTable.get( lockName );
     }
     else  // space-level lock
     {
        lockName = space_;
        lockEntry = db_.getSpaceLock();
     }
  }

  catch ( Exception e )
  {
     // A failed lookup is only logged; lockEntry stays null and the result is _UNLOCKED_MODE.
     _logger.exception( 4612L, 
                        _className,
                        "getTransactionLockMode",
                        e );
  }
  if ( lockEntry != null )   
  {
    synchronized( lockEntry )
    {
      Vector holderVector = lockEntry.getHolderList();

      int vectorSize = holderVector.size();
      
      for ( int i = 0;  i < vectorSize;  i++ )
      {
        LockRequest lr = (LockRequest) holderVector.elementAt( i );

        if ( lr.getTransID() == transID )
        {
          lockMode = lr.getLockMode(); 
          break;
        }
      }
    }
  }
  return lockMode;
}

/**
 * Adds wait-for edges first for every entry in the table, then for the lock entry of each space
 * backed by TSMMDB. Spaces are found by running a Scan command with TSHGalaxy.galaxyTemplate() on
 * the galaxy TS, as "SuperUser".
 */
void buildWaitGraph() throws TSException

 {  
   synchronized( _lockHashTable )
   {
      // Keys are enumerated from a copy of the table. Entries are then read from the live table
      // under its monitor.
      Hashtable temp =
                         (Hashtable) _lockHashTable.clone();   

      Enumeration keys = temp.keys();

      while ( keys.hasMoreElements() )
      {
        String key = (String) keys.nextElement();
        LockEntry le = (LockEntry) _lockHashTable.get( key );

        buildWaitGraphLockEntry( le );
      }
  }  

    // Now take care of space level locks

  TS galaxyTS = null;
  Tuple allSpaces = null;
  
  Tuple galaxyTemplate = TSHGalaxy.galaxyTemplate();
  String ignoreClientID = "ignore client id"; 

  try
  {
    galaxyTS = TSServer.getRef2().galaxyRef2();
    allSpaces =
      (Tuple) galaxyTS.command( "Scan",
                                galaxyTemplate,
                                ignoreClientID,
                                null,
                                "SuperUser" );
  }	
  catch ( LMAbortedException lmae )
  {
    // A failed scan is logged and the space-level pass is skipped. Tuple edges already added stay
    // in the graph.
    _logger.exception( 4096L, 
                       _className,
                       "buildWaitGraph",
                       lmae );
    if ( TSLogger.messageOn )
    {
      _logger.message( 294914L,
                       _className,
                       "buildWaitGraph",
                       "TS_TRANS0010E" );
    }
    return;
  }

  int i = 0;


  try
  {
     // Each field of the scan result holds one space tuple, and field 3 of that tuple holds the
     // space's TS. Only TSMMDB-backed spaces have a space entry to visit, each under the table
     // monitor.
     for ( i = 0; i < allSpaces.numberOfFields( ); i++ )
     {
       Tuple spaceTuple = (Tuple) allSpaces.getField( i ).getValue();

       TS spacePtr = (TS) spaceTuple.getField( 3 ).getValue();

       if ( spacePtr.getTSDB() instanceof TSMMDB ) 
       {
         TSMMDB mmdb = (TSMMDB) spacePtr.getTSDB(); 
         synchronized( _lockHashTable )
         {
           buildWaitGraphLockEntry( mmdb.getSpaceLock() );
         }
       }
     }
   }
   catch( TupleSpaceException tse )
   {
     _logger.error( "LockMgr.buildWaitGraph()", "eeek" );
     _logger.message( 294914L,
                      _className,
                      "buildWaitGraph",
                      "TS_TRANS0010E" );
   }
}

/**
 * For each waiter and each upgrader, adds an edge to every holder whose mode conflicts with its
 * own. Requests marked dead-locked are skipped, as is an upgrader's own holder record. The request
 * object travels with the edge. Example: a READ waiter against an INTENTION_WRITE holder gives an
 * edge from waiter to holder; against an INTENTION_READ holder, no edge.
 */
protected void buildWaitGraphLockEntry( LockEntry le_ )
{
  // A null or empty entry adds nothing.
  if ( le_ == null ) return;

  if ( le_.empty() ) return;

  Vector holders   = le_._lockHolders;
  Vector waiters   = le_._lockWaiters;
  Vector upgraders = le_._upgradeWaiters;

  int i, j;

  int waitersSize  = waiters.size();
  int holdersSize  = holders.size();
  int upgradersSize = upgraders.size();

  for ( i = 0; i < waitersSize ; i++ )
  {
    LockRequest waiting = (LockRequest) waiters.elementAt( i );

    if ( waiting._lockMode == _DEAD_LOCKED_MODE ) continue;

    for ( j = 0; j < holdersSize; j++ )
    {
      LockRequest holder = (LockRequest) holders.elementAt( j );

      if ( holder._lockMode == _DEAD_LOCKED_MODE ) continue;

      if ( !iscompatible( holder._lockMode,
                          waiting._lockMode ) 
         )
      {
        _waitForGraph.addEdge( waiting._transID,
                               holder._transID,
                               waiting );
      }
    }
  }

  for ( i = 0; i < upgradersSize ; i++ )
  {
    LockRequest upgrade = (LockRequest) upgraders.elementAt( i );

    if ( upgrade._lockMode == _DEAD_LOCKED_MODE ) continue;

    for ( j = 0; j < holdersSize; j++ )
    {
      LockRequest holder = (LockRequest) holders.elementAt( j );
      if ( holder._lockMode == _DEAD_LOCKED_MODE ) continue;

      if ( upgrade._transID == holder._transID )  continue;

      if ( !iscompatible( holder._lockMode,
                          upgrade._lockMode ) 
         )
      {
        _waitForGraph.addEdge( upgrade._transID,
                               holder._transID,
                               upgrade );
      }
    }
  }
}


/**
 * Lists each table entry with its mode, holders, waiters and upgraders. The 5000-character limit
 * is checked before each entry, so the output can exceed it by up to one entry.
 */
public String toString()
{
  StringBuffer sb = new StringBuffer( 512 );

  int limit = 5000;

  if ( _lockHashTable == null )
  {
    sb.append( "Can't print Lock Manager -- Hashtable is Null" );
    return sb.toString();
  }

  sb.append( 
    "LockManager::LockHashTable " + 
    _lockHashTable.size() + " entries\n" );

  synchronized( _lockHashTable ) 
  {
  Enumeration e = _lockHashTable.keys();

  while( e.hasMoreElements() && sb.length() < limit )
  {
    String key = (String)e.nextElement();
    LockEntry le = (LockEntry)_lockHashTable.get( key );

      sb.append( " " + key + ": " + 
                 "Lock Entry=" + _Mode[  le._lockMode ] + "\n" );   

      if ( le._lockHolders.size() > 0 )
      {
         sb.append( "       Holders=" + le._lockHolders.toString() + "\n" ); 
      }

      if ( le._lockWaiters.size() > 0 )
      { 
        sb.append( "       Waiters=" + le._lockWaiters.toString() + "\n" );
      }      

      if ( le._upgradeWaiters.size() > 0 )
      {
         sb.append( "       Upgrade=" + le._upgradeWaiters.toString() + "\n" ); 
      }
 
      sb.append( "\n" );
    }
  }

  return sb.toString();
}

/////////////////  debug code ///////////

 synchronized void debugRecordLockActivity( TransactionRecord   tr_,
                                                     String lockName_, 
                                                     int    lockMode_, 
                                                     String operation_, 
                                                     LockEntry lockEntry_ ) 
{
  // Appends an event to a history kept per lock name in _debugLockTable; the history is created on
  // the first event for that name. Each event holds the transaction, mode, operation, a timestamp
  // and the entry's debug text.
  String methodName = "LockMgr.debugRecordLockActivity()";
  if ( lockEntry_ == null )
  {
    _logger.error( methodName, "Null Lock Entry: Bad News" );
    return;
  } 

  int transID = tr_.getTransID(); 

  DebugLockEntry dbgLockEntry = null;

  synchronized( _debugLockTable )
  {
    dbgLockEntry = 
       (DebugLockEntry) _debugLockTable.get( lockName_ );

    if ( dbgLockEntry == null ) 
    {
      dbgLockEntry = new DebugLockEntry( lockName_ );

      _debugLockTable.put( lockName_, dbgLockEntry );
    }

 
    String lockEntryMsg = lockEntry_.getDebugInfo();
  
    // The timestamp comes from getCalendarTime, so events compare by local wall-clock time to the
    // millisecond.
    long time = getCalendarTime();

    DebugLockEvent dlEvent = 
      new DebugLockEvent( tr_,
                          lockMode_,
                          operation_,
                          time,
                          lockEntry_,
                          lockEntryMsg );
    dbgLockEntry.add( dlEvent ); 
  } // synch block
}


/**
 * Packs local time into the digits of year, month, day, hour, minute, second and millisecond,
 * padding each part, and parses the result as a decimal long. With a four-digit year this gives 17
 * digits, well within the range of long.
 */
public long getCalendarTime()
{
  long problemNum;

  Calendar cal = Calendar.getInstance();

  int    year   = cal.get( Calendar.YEAR );
  int    month  = cal.get( Calendar.MONTH );
  int    day    = cal.get( Calendar.DATE );
  int    hour   = cal.get( Calendar.HOUR_OF_DAY );
  int    min    = cal.get( Calendar.MINUTE );
  int    sec    = cal.get( Calendar.SECOND );
  int    msec   = cal.get( Calendar.MILLISECOND );


  // Calendar months are zero-based

  month = month + 1 ;

  String sMonth, sDay, sHour, sMin, sSec, sMsec;

  // Padding keeps every part a fixed width. Example: month 3 becomes "03", millisecond 7 becomes
  // "007", and millisecond 45 becomes "045".
  if (  month < 10 ) 
  {
    sMonth = "0" + month;
  }
  else
  {
    sMonth = "" + month;
  }

  if ( day  < 10 ) 
  {
    sDay = "0" + day;
  }
  else
  {
    sDay =  "" + day;
  }

  if ( hour < 10    ) 
  {
    sHour = "0" + hour;
  }
  else
  {
    sHour = "" + hour;
  }

  if ( min < 10   ) 
  {
    sMin = "0" + min;
  }
  else
  {
    sMin = "" + min;
  }

  if ( sec < 10 ) 
  {
    sSec = "0" + sec;
  }
  else
  {
    sSec = "" + sec;
  }

  if (msec < 10 ) 
  {
    sMsec = "00" + msec;
  }
  else
  {
    if ( msec < 100 )
    {  
      sMsec = "0" + msec;
    }
    else
    {
      sMsec = "" + msec;
    }
  }

   String s = "" + year + 
               sMonth + 
               sDay + 
               sHour + 
               sMin + 
               sSec + 
     sMsec ;

   Long iNum = Long.valueOf( s );

   problemNum = iNum.longValue();

   return problemNum;
}

/**
 * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so endTrans can
 * resolve the class inside an expression without a try block.
 */
static Class classForName( String className_ )
{
  try
  {
    return Class.forName( className_ );
  }
  catch ( ClassNotFoundException cnfe )
  {
    throw new NoClassDefFoundError( cnfe.getMessage() );
  }
}

/**
 * Mode codes index _Mode, _LockCompat and _LockUpgrade. Each mode has a short alias with the same
 * value, and _NO_LOCK shares 0 with _UNLOCKED_MODE.
 */
public static final int _UNLOCKED_MODE       =   0;
public static final int _NO_LOCK             =   0;
public static final String _NO_LOCK_NAME     =   "unlocked";

public static final int _READ_MODE           =   1;
public static final int _R_MODE              =   1;
public static final String _READ_MODE_NAME   =   "read";

public static final int _WRITE_MODE          =   2;
public static final int _W_MODE              =   2;
public static final String _WRITE_MODE_NAME  = "write";

public static final int _INTENTION_READ_MODE = 3;
public static final int _IR_MODE             = 3;
public static final String _INTENTION_READ_NAME = "intention read";

public static final int _INTENTION_WRITE_MODE = 4;
public static final int _IW_MODE              = 4;
public static final String _INTENTION_WRITE_NAME  = "intention write";

/**
 * Counts the real modes 0 through 4, matching the 5x5 tables.
 */
public static final int _HELD_MODES          =   5;  // How many are there
public static final int _REQUESTED_MODES     =   5;

/**
 * Marks a request as dead-locked. It lies one past the tables, so iscompatible tests for it before
 * indexing.
 */
public static final int  _DEAD_LOCKED_MODE  =   5;
public static final String _DEAD_LOCKED_NAME =  "DeadLock!";

/**
 * _Mode has six names, for codes 0 to 5. Codes above 4 are rejected by iscompatible.
 */
public static final int  _MODES_ARRAY_SIZE  =    6;
public static final int  _MAX_LOCK_VALUE    =    4;

/**
 * Bounds of the wait backoff in lockSpace and lockTuple, in milliseconds as passed to Object.wait.
 */
public static final int MAX_LOCK_WAIT_TIME  =    10000;
public static final int MIN_LOCK_WAIT_TIME  =    1000;
   


/** Reference to the Wait For Graph **/
  public WaitGraph _waitForGraph = null;
  /**
   * Maps tuple lock names to LockEntry objects. Its monitor guards entry changes in obtainLock,
   * grantLock, releaseLock and upgradeLock.
   */
  private Hashtable             _lockHashTable = null;
  static TSLogger  _logger = TSLogger.getLogger();  
                               

/**
 * Names for trace and toString output, indexed by mode code, including the dead-lock marker.
 */
public static final String[] _Mode =
    { _NO_LOCK_NAME,       // 0
      _READ_MODE_NAME,     // 1
      _WRITE_MODE_NAME,    // 2
      _INTENTION_READ_NAME, // 3
      _INTENTION_WRITE_NAME,// 4
      _DEAD_LOCKED_NAME    // 5
     };

/** The lock compatibility table, indexed by lock mode. */
static boolean[][] _LockCompat = 
   {   //                     U      R      W     IR    IW
   /*   UNOLOCKED        */  { true,  true,  true, true, true  },
   /*   READ_LOCK        */  { true,  true,  false, true, false },
   /*   WRITE_LOCK       */  { true,  false, false, false, false },
   /*   INTENTION_READ   */  { true,  true,  false, true, true },
   /*   INTENTION_WRITE  */  { true,  false, false, true, true }
   };

/**
 * Each cell is the mode that covers both row and column, and the table is symmetric. It raises
 * entry modes on grant and recomputes them on release. Example: READ with INTENTION_WRITE gives
 * WRITE, INTENTION_READ with READ gives READ, and UNLOCKED with any mode gives that mode.
 */
static int[][] _LockUpgrade =
   {   //                         U                R          W          IR         IW
   /*   UNOLOCKED        */  {     _UNLOCKED_MODE,  _R_MODE,   _W_MODE,   _IR_MODE,  _IW_MODE },
   /*   READ_LOCK        */  {     _R_MODE,         _R_MODE,   _W_MODE,   _R_MODE,   _W_MODE },
   /*   WRITE_LOCK       */  {     _W_MODE,         _W_MODE,   _W_MODE,   _W_MODE,   _W_MODE },
   /*   INTENTION_READ   */  {     _IR_MODE,        _R_MODE,   _W_MODE,   _IR_MODE,  _IW_MODE },
   /*   INTENTION_WRITE  */  {     _IW_MODE,        _W_MODE,   _W_MODE,   _IW_MODE,  _IW_MODE }
   };

   public static final int _DEFAULT_TIMEOUT = 30;

   private static   String _className = "com.ibm.tspaces.server.tsmmdb.LockManager";   

  /**
   * Set by setTransMgr, or filled in lazily by endTrans. Used to abort a transaction whose request
   * was marked dead-locked.
   */
  private TransactionManager _transactionMgr  = null;
  private static final boolean _useDebugLockTable = false;

  private static final boolean LOCAL_DEBUG = false;
  /**
   * Lock-name keyed event histories written by debugRecordLockActivity.
   */
  Hashtable _debugLockTable = null;

  /**
   * Caches the TransactionManager Class resolved by endTrans.
   */
  static Class transactionManagerClass;
}
