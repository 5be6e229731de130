/*
 * Keeps a tuple space's tuples as rows of one shared JDBC table, keyed by space name and the tuple
 * ID's unique number, each tuple serialized to bytes. Reads load and deserialize the space's rows
 * and match templates in memory with isCandidate, so a scan costs a pass over the whole space.
 * Writes and removals keep _tupleCount and the expire manager in step with the table and, unless
 * the client is NO_CLIENT, write undo and log records through the TransactionManager.
 */
package com.ibm.tspaces.server.tsjdbc;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.CheckpointException;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.ExpireManager;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSDBException;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TransactionManager;
import com.ibm.tspaces.server.util.Configuration;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The JDBCDB database type: the tuples of a space are kept in a table of a
 * JDBC database, one row a tuple (space name, tuple ID, serialized tuple).
 * The database is named by [JDBCDB] URL, User and Password in the server's
 * configuration (an H2 database in the server's directory by default).
 * <p>
 * Templates are matched in the server as for the other types.  A space
 * starts empty, as the other types do; its contents after a restart come
 * from the server's checkpoint and logs.
 */
public class TSJDBC extends TSDB implements TSLogTypes {

  public static final String _DB_TYPE = "JDBCDB";

  /**
   * A relative URL, so the H2 files lie under the process's working directory; used when no
   * Configuration is registered or it names no URL.
   */
  private static final String DEFAULT_URL = "jdbc:h2:./tspacesdb/tspaces";
  /**
   * One table serves every space; the SPACE column keeps their rows apart, so each query filters
   * on _tsName.
   */
  private static final String TABLE = "TSPACES_TUPLES";

  /** the client ID of the server's own work, which no transaction records */
  private static final String NO_CLIENT = "ignore client id";

  private final transient Connection _connection;
  private transient TransactionManager _transManager;

  private static final String _className = "com.ibm.tspaces.server.tsjdbc.TSJDBC";
  private static final TSLogger _log = TSLogger.getLogger();

  public TSJDBC(String tsName_, Checkpointer checkpointer_, ConfigTuple configTuple_)
      throws TSDBException {
    super(tsName_, checkpointer_);
    setDBType(_DB_TYPE);
    Configuration config = (Configuration) TSReference.getRef(Configuration.class);
    String url = (config == null) ? DEFAULT_URL : config.getStringValue("JDBCDB", "URL", DEFAULT_URL);
    String user = (config == null) ? "" : config.getStringValue("JDBCDB", "User", "");
    String password = (config == null) ? "" : config.getStringValue("JDBCDB", "Password", "");
    try {
      _connection = DriverManager.getConnection(url, user, password);
      Statement st = _connection.createStatement();
      // IF NOT EXISTS lets every space's constructor run this; the first creates the table, later
      // ones reuse it.
      st.execute("CREATE TABLE IF NOT EXISTS " + TABLE
                 + " (SPACE VARCHAR(255) NOT NULL, ID INT NOT NULL, TUPLE VARBINARY(1000000000),"
                 + " PRIMARY KEY (SPACE, ID))");
      st.close();
      PreparedStatement ps = _connection.prepareStatement(
          "DELETE FROM " + TABLE + " WHERE SPACE = ?");
      // Rows left from an earlier run are dropped so the space starts empty; left in place,
      // restored tuples with the same ID would break the (SPACE, ID) primary key on insert.
      ps.setString(1, tsName_);
      ps.executeUpdate();
      ps.close();
    } catch (SQLException e) {
      // The SQL failure is logged, then wrapped with the URL so the caller sees which database
      // could not be reached.
      _log.exception(4112L, _className, "<init>", e);
      throw new TSDBException("JDBC0001", url, e.getMessage());
    }
    _transManager = (TransactionManager) TSReference.getRef(TransactionManager.class);
    if (TSLogger.traceOn) {
      _log.text(270352L, _className, "<init>", "JDBC space " + tsName_ + " at " + url);
    }
  }

  /* ------------------------------------------------------------------ */
  /* rows                                                                  */
  /* ------------------------------------------------------------------ */

  /** @return the space's tuples, in the order they were written */
  private Vector allTuples() throws TSDBException {
    Vector result = new Vector();
    try {
      // Rows come back sorted by ID, so readTuple returns the match with the lowest ID; expired
      // rows are included.
      PreparedStatement ps = _connection.prepareStatement(
          "SELECT TUPLE FROM " + TABLE + " WHERE SPACE = ? ORDER BY ID");
      ps.setString(1, _tsName);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        result.addElement(fromBytes(rs.getBytes(1)));
      }
      ps.close();
    } catch (SQLException e) {
      throw new TSDBException("JDBC0002", e.getMessage());
    }
    return result;
  }

  /** @return the live tuple of the ID, or null */
  private SuperTuple fetch(TupleID tid) throws TSDBException {
    // Expired tuples still in the table, not yet taken out by the expire manager, count as absent
    // here.
    SuperTuple t = stored(tid);
    return (t != null && !t.isExpired()) ? t : null;
  }

  /** @return the stored tuple of the ID, expired or not, or null */
  private SuperTuple stored(TupleID tid) throws TSDBException {
    try {
      PreparedStatement ps = _connection.prepareStatement(
          "SELECT TUPLE FROM " + TABLE + " WHERE SPACE = ? AND ID = ?");
      ps.setString(1, _tsName);
      ps.setInt(2, tid.getUniqueID());
      ResultSet rs = ps.executeQuery();
      SuperTuple t = rs.next() ? fromBytes(rs.getBytes(1)) : null;
      ps.close();
      // Rows are keyed by the unique number alone, so the stored tuple's full TupleID is compared
      // too; an ID with the same number that differs otherwise gives null.
      return (t != null && t.getTupleID().equals(tid)) ? t : null;
    } catch (SQLException e) {
      throw new TSDBException("JDBC0002", e.getMessage());
    }
  }

  private void insert(SuperTuple t) throws TSDBException {
    try {
      // A tuple whose ID already has a row in this space breaks the primary key and surfaces as
      // TSDBException JDBC0003.
      PreparedStatement ps = _connection.prepareStatement(
          "INSERT INTO " + TABLE + " (SPACE, ID, TUPLE) VALUES (?, ?, ?)");
      ps.setString(1, _tsName);
      ps.setInt(2, t.getTupleID().getUniqueID());
      ps.setBytes(3, toBytes(t));
      ps.executeUpdate();
      ps.close();
    } catch (SQLException e) {
      throw new TSDBException("JDBC0003", t.getTupleID(), e.getMessage());
    }
  }

  /** Removes the row of a stored tuple and records the removal. */
  private void remove(String clientID_, SuperTuple t) throws TSDBException {
    try {
      PreparedStatement ps = _connection.prepareStatement(
          "DELETE FROM " + TABLE + " WHERE SPACE = ? AND ID = ?");
      ps.setString(1, _tsName);
      ps.setInt(2, t.getTupleID().getUniqueID());
      ps.executeUpdate();
      ps.close();
    } catch (SQLException e) {
      throw new TSDBException("JDBC0004", t.getTupleID(), e.getMessage());
    }
    // The bookkeeping follows the row delete, so a failed delete leaves the count, the expire
    // manager and the records untouched.
    if (t.getFieldType() != 0) {
      handleFieldTypes(clientID_, t, _SPECIAL_DELETE);
    }
    _tupleCount--;
    if (t.getExpire() > 0) {
      expireManager().removeTuple(this, t);
    }
    // The undo record names an insert of the removed tuple; the log record is _LOG_EXPIRE for an
    // expired tuple, else _LOG_DELETE. Work under NO_CLIENT writes neither.
    if (!clientID_.equals(NO_CLIENT)) {
      _transManager.writeUndoRecord(clientID_, this, _LOG_INSERT, t);
      _transManager.writeLogRecord(clientID_, this, t.isExpired() ? _LOG_EXPIRE : _LOG_DELETE, t);
    }
  }

  private ExpireManager expireManager() {
    if (_expireManager == null) {
      _expireManager = (ExpireManager) TSReference.getRef(ExpireManager.class);
    }
    return _expireManager;
  }

  private static byte[] toBytes(SuperTuple t) throws TSDBException {
    try {
      return SuperTuple.toBytes(t);
    } catch (IOException e) {
      throw new TSDBException("JDBC0005", e.getMessage());
    }
  }

  private static SuperTuple fromBytes(byte[] b) throws TSDBException {
    try {
      // Any failure, a bad stream or a row that is not a SuperTuple, becomes TSDBException
      // JDBC0005.
      return (SuperTuple) SuperTuple.fromBytes(b);
    } catch (Exception e) {
      throw new TSDBException("JDBC0005", e.getMessage());
    }
  }

  /* ------------------------------------------------------------------ */
  /* TSDB                                                                  */
  /* ------------------------------------------------------------------ */

  public synchronized TupleID writeTuple(String clientID_, SuperTuple t_) throws TSDBException {
    // A tuple without an ID gets one from this server's name and getUniqueID; an ID already set,
    // as updateTuple sets it, is kept.
    if (t_.getTupleID() == null) {
      t_.setTupleID(new TupleID(_serverName, getUniqueID()));
    }
    // A zero time stamp means none yet, so one is set; updateTuple clears it to get a fresh one.
    if (t_.getTimeStamp() == 0) {
      timestamp(t_);
    }
    // An already expired tuple yields null before any row or record is written.
    if (t_.isExpired()) {
      return null;
    }
    if (t_.getFieldType() != 0) {
      handleFieldTypes(clientID_, t_, _SPECIAL_INSERT);
    }
    // The row goes in before the count and the records, so a failed insert leaves them unchanged.
    insert(t_);
    _tupleCount++;
    // The undo record names a delete of the new tuple.
    if (!clientID_.equals(NO_CLIENT)) {
      _transManager.writeUndoRecord(clientID_, this, _LOG_DELETE, t_);
      _transManager.writeLogRecord(clientID_, this, _LOG_INSERT, t_);
    }
    // Only tuples with a positive expire time go to the expire manager, and only once their row
    // exists.
    if (t_.getExpire() > 0) {
      expireManager().addTuple(this, t_);
    }
    return t_.getTupleID();
  }

  public synchronized SuperTuple readTuple(String clientID_, SuperTuple template_)
      throws TSDBException {
    Vector all = allTuples();
    // Returns the first match in ID order without removing it, or null when none matches.
    for (int i = 0; i < all.size(); i++) {
      if (isCandidate(all.elementAt(i), template_)) {
        return (SuperTuple) all.elementAt(i);
      }
    }
    return null;
  }

  public synchronized Tuple scanTuple(String clientID_, SuperTuple template_)
      throws TSDBException {
    Tuple result = new Tuple();
    Vector all = allTuples();
    try {
      for (int i = 0; i < all.size(); i++) {
        if (isCandidate(all.elementAt(i), template_)) {
          // Each match becomes a Field of the result tuple; a TupleSpaceException from that
          // becomes JDBC0002.
          result.add(new Field((SuperTuple) all.elementAt(i)));
        }
      }
    } catch (TupleSpaceException e) {
      throw new TSDBException("JDBC0002", e);
    }
    return result;
  }

  public synchronized int countTuple(String clientID_, SuperTuple template_)
      throws TSDBException {
    // Counts by building the full scan result, so it costs as much as scanTuple.
    return scanTuple(clientID_, template_).numberOfFields();
  }

  public synchronized SuperTuple[] readTuplesById(String clientID_, TupleID[] tids_)
      throws TSDBException {
    SuperTuple[] result = new SuperTuple[tids_.length];
    for (int i = 0; i < tids_.length; i++) {
      // A null ID fails the whole call; an unknown or expired ID gives null at its position, so
      // the result stays parallel to tids_.
      if (tids_[i] == null) {
        throw new TSDBException("InvTupleID");
      }
      result[i] = fetch(tids_[i]);
    }
    return result;
  }

  public synchronized SuperTuple[] getTuplesById(String clientID_, TupleID[] tids_)
      throws TSDBException {
    // Same result as readTuplesById: the tuples stay in the table.
    return readTuplesById(clientID_, tids_);
  }

  /** Deletes expired tuples too: the expire manager removes them this way. */
  public synchronized void deleteTuplesById(String clientID_, TupleID[] tids_)
      throws TSDBException {
    for (int i = 0; i < tids_.length; i++) {
      // Null and unknown IDs are skipped; stored is used rather than fetch, so expired rows are
      // removed too.
      SuperTuple t = (tids_[i] == null) ? null : stored(tids_[i]);
      if (t != null) {
        remove(clientID_, t);
      }
    }
  }

  public synchronized void deleteTuplesByIdWithE(String clientID_, TupleID[] tids_)
      throws TSDBException {
    for (int i = 0; i < tids_.length; i++) {
      SuperTuple t = (tids_[i] == null) ? null : stored(tids_[i]);
      // The first null or unknown ID throws; tuples of earlier IDs in the array stay removed.
      if (t == null) {
        throw new TSDBException("DeleteFailureNF", tids_[i]);
      }
      remove(clientID_, t);
    }
  }

  public synchronized TupleID updateTuple(String clientID_, SuperTuple oldTuple_,
                                          SuperTuple newTuple_) throws TSDBException {
    TupleID tid = oldTuple_.getTupleID();
    // Without an ID on the old tuple its ID comes from lockTupleByQuery; a null ID or a missing or
    // expired tuple raises TSDB0005.
    if (tid == null) {
      tid = lockTupleByQuery(clientID_, oldTuple_);
    }
    SuperTuple old = (tid == null) ? null : fetch(tid);
    if (old == null) {
      throw new TSDBException("TSDB0005");
    }
    // The old row goes first, so the new tuple can take the same ID without a primary key clash;
    // its time stamp is cleared so writeTuple sets a fresh one.
    remove(clientID_, old);
    newTuple_.setTupleID(tid);
    newTuple_.setTimeStamp(0);
    writeTuple(clientID_, newTuple_);
    return tid;
  }

  public synchronized int deleteAll(String clientID_) throws TSDBException {
    // Removes every row of the space, expired ones too, and returns how many there were; each
    // removal is recorded like any other.
    Vector all = allTuples();
    for (int i = 0; i < all.size(); i++) {
      remove(clientID_, (SuperTuple) all.elementAt(i));
    }
    return all.size();
  }

  protected synchronized void dumpTuples(ObjectOutputStream out_) throws CheckpointException {
    try {
      Vector all = allTuples();
      for (int i = 0; i < all.size(); i++) {
        SuperTuple t = (SuperTuple) all.elementAt(i);
        // Only unexpired tuples go to the checkpoint; reset afterwards makes the stream forget the
        // objects written, so later writes send them whole.
        if (!t.isExpired()) {
          out_.writeObject(t);
        }
      }
      out_.reset();
    } catch (TSDBException e) {
      throw new CheckpointException("CheckpointIOE", e.getMessage());
    } catch (IOException e) {
      throw new CheckpointException("CheckpointIOE", e.getMessage());
    }
  }

  /** Templates are matched as they are; query objects are not served. */
  protected SuperTuple getQuery(SuperTuple argTuple_) {
    return argTuple_;
  }

  public String toString() {
    return "TSJDBC: Name=" + _tsName + " Count=" + _tupleCount;
  }
}
