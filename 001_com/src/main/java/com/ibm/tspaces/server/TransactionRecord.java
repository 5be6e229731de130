/*
 * Holds the server-side state of one client transaction. That state is a state number, the undo
 * and redo log tuples, the read and write lock objects, the servers of a distributed transaction
 * and the set of TSDBs it touched. Callers append records and locks through the add methods and
 * read back the same live vectors through the getters, so a change made through a returned vector
 * shows up in the record. removeHolder drops a named lock from both lock vectors under the
 * object's monitor. The display methods render the record as plain text or as HTML status output.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.tsmmdb.LockEntry;
import com.ibm.tspaces.server.tsmmdb.LockObject;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * This object is used to describe the context of a transaction.
 * It holds the client ID, the transaction ID, the undo and redo log
 * records and the read and write locks of the transaction.
 */
public class TransactionRecord implements TSLogTypes 
{
  private String _clientID = null;
  private Vector _undoRecords = null;
  private Vector _redoRecords = null;
  /**
   * State 0 is the empty state set by the constructor; setTransactionState can never return a
   * record to it, because it accepts only 1 through 6.
   */
  private int _transactionState = 0;  // initial state
  private boolean _paused = false;
  private boolean _isDistributed = false;
  private Vector _distServerList = null;  // if this transaction is distributed, then keep a list of the servers in the distribution.
  private int _transactionID = 0;
  /**
   * Both attributes start as true and change only through setLoggingAttribute and
   * setLockingAttribute.
   */
  private boolean _logOpsForThisTrans = true;
  private boolean _lockEntitiesForThisTrans = true;
  private Vector _readLocks;
  private Vector _writeLocks;
  /**
   * Set semantics mean a TSDB added twice is held once, as decided by that object's equals and
   * hashCode.
   */
  HashSet _affectedTSDBs = null;  // TSDBs touched by this transaction.

  private static final String _className = "com.ibm.tspaces.server.TransactionRecord";
  private static final TSLogger _log = TSLogger.getLogger();

  /**
   * Starts in state 0 with empty collections; the numbers are initial capacities only, and each
   * vector grows as records are added.
   */
  TransactionRecord(String clientID_, int transactionID_)
  {
    _clientID = clientID_;
    _undoRecords = new Vector(12);
    _redoRecords = new Vector(12);
    _transactionState = 0;
    _transactionID = transactionID_;
    _readLocks = new Vector(11);
    _writeLocks = new Vector(11);
    _distServerList = new Vector(7); 
    _affectedTSDBs = new HashSet(11);
  }

  /**
   * Two records are equal when their client IDs match, whatever their transaction IDs or contents,
   * which keeps this consistent with hashCode below; the argument must be a TransactionRecord
   * because it is cast directly.
   */
  public boolean equals(Object tr_)
  {
    TransactionRecord tr = (TransactionRecord)tr_;
    if (_clientID.equals(tr._clientID))
      return true;
    return false;
  }

  public int hashCode()
  {
    return _clientID.hashCode();
  }

  /**
   *  Returns the transaction state as an integer.
   *
   *  @return The state of the transaction.
   */
  public int getTransactionState()
  {
    return _transactionState;
  }
 
  /**
   *  Sets the transaction state.  Only values from 1 to 6 are accepted;
   *  any other value throws a TSServerRuntimeException.
   */
  public void setTransactionState(int newTransState_)
  {
    if ((newTransState_>=1) && (newTransState_<=6))
    {
      _transactionState = newTransState_;
      return;
    }
    throw new TSServerRuntimeException("TRANS0005");
  }

  public String displayState(boolean long_)
  {
    StringBuffer sb = new StringBuffer(64);

    if (long_)
      sb.append("The status of transaction ").append(_clientID).append(" is it's in the: ");
    // A state with no case here, such as 4, is shown as Unknown State.
    switch (_transactionState)
    {
      case 0:   { sb.append("Empty State"); break; }
      case 1:   { sb.append("Normal State"); break; }
      case 2:   { sb.append("ABORT State"); break; }
      case 3:   { sb.append("UNDO State"); break; }
      case 5:   { sb.append("Commit State"); break; }
      case 6:   { sb.append("Final State"); break; }
      default: { sb.append("Unknown State"); break; }
    }
    return sb.toString();
  }

  public void addUndoRecord(Tuple logTuple_)
  {
    _undoRecords.addElement(logTuple_);
  }

  /**
   * Returns the live vector, not a copy, in the order records were added, so a caller walking it
   * sees the undo tuples oldest first.
   */
  public Vector getUndoVector()
  {
    return _undoRecords;
  }

  public void addRedoRecord(Tuple logTuple_)
  {
    _redoRecords.addElement(logTuple_);
  }

  public Vector getRedoVector()
  {
    return _redoRecords;
  }

  public Vector getReadLockVector()
  { return _readLocks; }
  /**
   * A lock vector may hold several entries; removeHolder takes them out again by lock name.
   */
  public void addReadLock( LockObject lockObj_ )
  { _readLocks.addElement( lockObj_ ); }

  public Vector getWriteLockVector()
  { return _writeLocks; }
  public void addWriteLock( LockObject lockObj_ )
  { _writeLocks.addElement( lockObj_ ); }

  public boolean getLoggingAttribute()
  { return _logOpsForThisTrans; }
  public boolean getLockingAttribute()
  { return _lockEntitiesForThisTrans; }
  public void setLoggingAttribute( boolean newLoggingValue_ )
  { _logOpsForThisTrans = newLoggingValue_; }
  public void setLockingAttribute( boolean newLockingValue_ )
  { _lockEntitiesForThisTrans = newLockingValue_; }

  /**
   * Only the normal state 1 counts as valid, so a new record in state 0 is not valid until
   * setTransactionState(1) is called.
   */
  public boolean isValidTransaction()
  {
    if (_transactionState==1)
      return true;
    return false;
  }
  
  public String getClientID()
  { return _clientID; }

  public int getTransID()
  { return _transactionID; }

  public Vector getServerList()
  { return _distServerList; }
  
  /**
   * Each field of the tuple must hold a nested tuple whose field 0 is a host name String and whose
   * field 1 is an Integer port. Each one becomes a ServerInfo appended to the server list in field
   * order. A TupleSpaceException stops the loop and is printed, not rethrown, so servers parsed
   * before it stay in the list.
   */
  void processServerListTuple( Tuple serverListTuple_ ) throws TupleSpaceException
  {
    try
    {
      // The returned count is not used; the loop below walks the fields directly.
      serverListTuple_.numberOfFields();

      for ( Enumeration e = serverListTuple_.fields(); e.hasMoreElements(); )
      {
        Field f = (Field)e.nextElement();
        Tuple serverInfoTuple = (Tuple)f.getValue();
        String hostName = (String)serverInfoTuple.getField(0).getValue();
        Integer portNum = (Integer)serverInfoTuple.getField(1).getValue();
        ServerInfo si = new ServerInfo( hostName, portNum.intValue());
        _distServerList.addElement( si );
      }
    }
    catch ( TupleSpaceException tse )
    {
      System.out.println("Poop -- exception on TR: " + tse);
      if (TSLogger.traceOn)
        _log.text(270338L, _className, "run", "LMAbortedOK, dispatch thread ending");
    }
    System.out.println("=================================================");
    System.out.println("== All done processing Server List.  The result:=");
    System.out.println("=================================================");
    System.out.println(_distServerList);
  }
  
  //---------------------------------------------------------
  // methods for tracking the TSDBs touched by this transaction
  
  public void addTouchedTSDB(TSDB touchedTSDB_)
  {
    _affectedTSDBs.add(touchedTSDB_);
  }

  /**
   * The iterator runs over the live set; adding a TSDB while iterating makes it fail fast, as
   * HashSet iterators do.
   */
  public Iterator getTouchedTSDBs()
  {
    return _affectedTSDBs.iterator();
  }

  /**
   * Scans the read locks first and then the write locks, removing every entry whose lock name
   * matches. Once one entry has been found, any further match in either vector is logged as an
   * error. With complain_ set, finding no match at all is also logged.
   */
  public synchronized void removeHolder(String lockName_, boolean complain_)
  {
    Vector    lockHolder = null;
    LockObject lockObj = null;
    boolean found=false;

    lockHolder = _readLocks;
    int vectorSize = _readLocks.size();
    String holderName = "ReadLocks";

    for ( int i=0; i<vectorSize; i++ )
    {
      lockObj = (LockObject)lockHolder.elementAt(i);
      if ( lockObj._lockName.equals(lockName_))
      {
        if ( found==true )
          _log.error("removeHolder()", holderName + ": Found two lock entries(" + lockName_ + ") in transaction:"+this);
        found=true;
        // After removal at i, later entries shift down by one, so the size is reduced and i steps
        // back to recheck the same index; removing index 2 of 5 leaves size 4, and the next pass
        // rereads index 2.
        lockHolder.removeElementAt(i);
        vectorSize--;
        i--;
      }
    }

    lockHolder = _writeLocks;
    vectorSize = _writeLocks.size();
    holderName = "WriteLocks";
    for ( int i=0; i<vectorSize; i++ )
    {
      lockObj = (LockObject)lockHolder.elementAt(i);
      if ( lockObj._lockName.equals(lockName_))
      {
        if ( found==true )
          _log.error("removeHolder()", holderName + ": Found two lock entries(" + lockName_ + ") in transaction:"+this);
        found=true;
        lockHolder.removeElementAt(i);
        vectorSize--;
        i--;
      }
    }

    if (complain_ && !found)
      _log.error("removeHolder()", "Didn't find lockentry(" + lockName_ + ") in transaction Record(" + this + ")");
  }
  
  //===============================================================
  // Display methods -- run these to convert the contents
  // of the transaction record to text or HTML display output.
  
  public String toString()
  {
    // Lists only the redo records, each tagged with its zero-based position and placed between the
    // <@*=- and -=*@> markers.
    StringBuffer sb = new StringBuffer(512);
    Tuple logRecord = null;
    int count = 0;
    
    sb.append( "TransactionRecord: Client ID: "+_clientID+",  TransID:"+ _transactionID);

    sb.append( ",  REDO Records: ");
    sb.append( " count(" + _redoRecords.size() + ") <@*=- ");
    for (Enumeration e = _redoRecords.elements(); e.hasMoreElements() ;)
    {
      logRecord = (Tuple)e.nextElement();
      sb.append("[tuple #"+count+"]:"+logRecord);
      count++;
    }
    sb.append(" -=*@>");
    return sb.toString();
  }
  
  /**
   * Renders each tuple as (index)[[tuple]]; a null or empty vector gives ZERO Log Records. Any
   * exception while rendering is printed, and whatever text was built so far is returned.
   */
  public String htmlLogRecords(String name_, Vector logRecords_)
  {
    StringBuffer sb = new StringBuffer(256);
    sb.append("<b>" + name_ + " Records: </b>");

    Tuple logTuple = null;

    try 
    {
      if (logRecords_==null || logRecords_.size()==0)
      {
        sb.append("ZERO Log Records");
      }
      else
      {
        int count = logRecords_.size();
        for (int i=0; i<count; i++)
        {
          logTuple = (Tuple)logRecords_.get(i);
          sb.append("(").append(i).append(")[[").append(logTuple.toString()).append("]]  ");
        }
      }
    }
    catch (Exception e)
    { System.out.println("Error printing log records in html status."); }
    return sb.toString();
  }

  /**
   * Mirrors htmlLogRecords using {{ }} delimiters and casting each entry to LockEntry; a failing
   * cast or toString is caught, and the partial text is returned.
   */
  public String htmlLockEntries(String name_, Vector lockEntries_)
  {
    StringBuffer sb = new StringBuffer(256);
    sb.append("<b>" + name_ + " Lock Entries: </b>");

    LockEntry lock = null;

    try 
    {
      if (lockEntries_==null || lockEntries_.size()==0)
      {
        sb.append("ZERO Lock Entries");
      }
      else
      {
        int count = lockEntries_.size();
        for (int i=0; i<count; i++)
        {
          lock = (LockEntry)lockEntries_.get(i);
          sb.append("(").append(i).append("){{").append(lock.toString()).append("}}  ");
        }
      }
    }
    catch (Exception e)
    { System.out.println("Error printing Lock Entries in html status."); }
    return sb.toString();
  }

  /**
   * Builds a bold header with the transaction ID, client ID and the state name from
   * TransactionManager, followed by one list item each for the undo, redo, read-lock and
   * write-lock sections.
   */
  public String htmlStatus()
  {
    StringBuffer sb = new StringBuffer(512);

    sb.append("<b>"+ 
          "TransactionRecord: " + 
          "TransID(" + _transactionID +")" + 
          "clientID(" + _clientID +") " + 
          "state" +
          "(" + TransactionManager.getTransStateName(_transactionState) + ")" + 
          "</b><ul>");
    sb.append("<li>");

    sb.append(htmlLogRecords("Undo",_undoRecords));
    sb.append("</li><li>");
    sb.append(htmlLogRecords("Redo",_redoRecords));
    sb.append("</li><li>");
    sb.append(htmlLockEntries("Read",_readLocks));
    sb.append("</li><li>");
    sb.append(htmlLockEntries("Write",_writeLocks));

    sb.append("</li>");
    sb.append("</ul>");
    
    return sb.toString();
  }
}
