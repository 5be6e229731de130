package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.tsmmdb.LMAbortedException;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.server.util.TSNLS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class implements the checkpointer which is responsible for
 * redo logging transactions and for check pointing the TS.
 */
public class Checkpointer implements TSLogTypes {
  /**
   * The database dump base file name
   * This allows us to do defensive programming with respect to
   * OS limitations.
   */
  public static final String _DBASE = "dbs";
  /**
   * timestamp file
   */
  public static final String _TIMESTAMP = "tst";
  /**
   * The redo log file base name
   * This allows us to do defensive programming with respect to
   * OS limitations
   */
  public static final String _THE_REDO_LOG = "redolog";
  private static final String checkpointerVersion = "$Revision: 2.28 $ $Date: 2004/03/23 20:19:14 $";
  static final int _BUFSIZE = 8 * 1024;
  /**
   * The base directory of the active checkpoint directory
   * (i.e., _leftCheckpointDirectory or _rightCheckpointDirectory)
   */
  private File _activeDirectory = null;
  /**
   * The name of the TS which owns this object
   */
  private String _tsName;
  /**
   * The number of checkpoint transaction operations. That is,
   * commands that are not also part of user transactions.
   */
  private int _checkpointTransCounter = 0;
  /**
   * the stream onto which a log of the transaction commands is written
   */
  private ObjectOutput _logFile = null;
  /**
   * The number of writes which have to happen
   * before we checkpoint this buffer.
   */
  private int _writeThresholdCP = -1;
  /**
   * The current number of operations logged
   */
  private int _writeCountCP = -1;
  private static CheckpointManager CHECKPOINTMANAGER = null;
  private static TSLogger _trcLog = TSLogger.getLogger();
  private static String _className = "com.ibm.tspaces.server.Checkpointer";
  private boolean _failed = false;

  public Checkpointer(String tsName_) {
    _tsName = tsName_;
    // The public constructor always starts in the left directory. rollForward uses the private one
    // to start in whichever directory holds the newest dump.
    _activeDirectory = CheckpointManager._leftCheckpointDirectory;
    init();
  }

  private Checkpointer(String tsName_, File activeDirectory_) {
    _tsName = tsName_;
    _activeDirectory = activeDirectory_;
    init();
  }

  /**
   * Placeholder that does nothing observable.
   */
  public void XXXX() {
    new StringBuffer().append(_className).append(".XXXX()").toString();
  }

  /** Returns the number of operations logged since the last checkpoint. */
  public int getCountCP() {
    return _writeCountCP;
  }

  /**
   * Reads the checkpoint write threshold and obtains the checkpoint manager.
   */
  private void init() {
    Configuration config = (Configuration) (TSReference.getRef(configurationClass == null ? (configurationClass = classForName(("com.ibm.tspaces.server.util.Configuration"))) : configurationClass));
    // Default Checkpoint Thresholds
    // check pointing is forced by transaction commands
    // unless the number of commands threshold is
    // non-negative.
    // number of write operations thresholds
    try {
      // The threshold keeps its default of -1 unless the configuration supplies one. A
      // ConfigException is only traced.
      _writeThresholdCP = config.getIntValue("Server",
                                             "checkpointWriteThreshold",
                                             _writeThresholdCP);
    } catch (ConfigException ce) {
      if (TSLogger.traceOn)
        _trcLog.exception(270850L, _className, "init", ce);
    }
    // The manager is shared by all instances and fetched only once.
    if (CHECKPOINTMANAGER == null)
      CHECKPOINTMANAGER = CheckpointManager.getCheckpointManager();
  }

  /**
   * return the base directory for the active spaces checkpoint files.
   */
  private File activeDirectory() {
    return _activeDirectory;
  }

  /**
   * Toggle the active checkpoint directory.
   */
  private void switchActiveDirectory() {
    _activeDirectory = (_activeDirectory == CheckpointManager._leftCheckpointDirectory
                        ? CheckpointManager._rightCheckpointDirectory
                        : CheckpointManager._leftCheckpointDirectory);
  }

  /**
   * Write a committing transaction log the operation from Tuple logTuple_.<br>
   * If the log file is null, do nothing; checkpointing is off.<br>
   * Otherwise increment the count of logged writes and request a new
   * checkpoint if the count reaches the checkpoint write threshold.
   */
  public void logTransactionOperation(int transID_,
                                      Tuple logTuple_,
                                      TSDB callingDB_)
  throws CheckpointException {
    if (_logFile == null) {
      return;
    }
    try {
      Tuple writeTuple = null;
      try {
        // If the tuple cannot be built, writeTuple stays null and a null record is written to the
        // log.
        writeTuple = new Tuple(new Integer(transID_), logTuple_);
      } catch (TupleSpaceException tse) {
      if (TSLogger.traceOn)
        _trcLog.exception(270850L, _className, "logTransactionOperation", tse);
      }
      _logFile.writeObject(writeTuple);
      _logFile.flush();
      // flush the buffers used by writeObject
      ((ObjectOutputStream)_logFile).reset();
      // retest counted vs. tuple count thresholds
      if (_writeCountCP == -1) {
        _writeCountCP = 1;
      } else {
        ++_writeCountCP;
      }
      // A negative threshold turns off write-count checkpoints. With a threshold of 100, the 100th
      // write and every write after it request a checkpoint until checkpoint resets the count.
      if (_writeThresholdCP > -1 && _writeCountCP >= _writeThresholdCP) {
        CHECKPOINTMANAGER.requestCheckpoint(_tsName);
      }
    } catch (Exception e) {
      throw new CheckpointException("CHECKPT0001", e);
    }
  }

  /**
   * Write that a transaction has committed into the log_ file.
   * If no log file is open, do nothing.
   */
  public void logTransactionCommitMarker(int transID_,
                                         TSDB callingDB_)
  throws CheckpointException {
    if (_logFile == null) {
      return;
    }
    try {
      _logFile.writeObject(new Integer(transID_));
      _logFile.flush();
      // flush the buffers used by writeObject
      ((ObjectOutputStream)_logFile).reset();
    } catch (Exception e) {
      throw new CheckpointException("CHECKPT0001", e);
    }
  }

  /**
   * This routine determines which of the checkpoint subdirectories has
   * the more current files.  Returns the File object representing the directory.
   * This routine is used when the TSServer is rolling forward tuplespaces.
   *   @param tsName_ the destination tuplespace
   *   @return File pointer to directory contains the newest tuplespace dumps.
   */
  private static File newestDumpDirectory(String tsName_) {
    long leftDate = 0L;
    long rightDate = 0L;
    File leftTimeStamp = new File(CheckpointManager._leftCheckpointDirectory,
                                  new StringBuffer().append(tsName_).append(".").append(_TIMESTAMP).toString());
    File rightTimeStamp = new File(CheckpointManager._rightCheckpointDirectory,
                                   new StringBuffer().append(tsName_).append(".").append(_TIMESTAMP).toString());
    // get a timestamp if one is found
    if (leftTimeStamp.exists()) {
      leftDate = leftTimeStamp.lastModified();
    }
    if (rightTimeStamp.exists()) {
      rightDate = rightTimeStamp.lastModified();
    }
    // With no timestamps anywhere, a directory holding only a redo log is chosen, the left one
    // first. With nothing found at all, the right directory is returned, and the dump and log
    // checks that follow find no files there.
    if ((leftDate == 0L) && (rightDate == 0L)) { // we do not find the timestamp
      // look for a log also
      File leftLog = new File(CheckpointManager._leftCheckpointDirectory,
                              new StringBuffer().append(tsName_).append(".").append(_THE_REDO_LOG).toString());
      if (leftLog.exists()) {
        return (CheckpointManager._leftCheckpointDirectory);
      }
      File rightLog = new File(CheckpointManager._rightCheckpointDirectory,
                               new StringBuffer().append(tsName_).append(".").append(_THE_REDO_LOG).toString());
      if (rightLog.exists()) {
        return (CheckpointManager._rightCheckpointDirectory);
      }
      // if we did not find a timestamp and did not find a log
      // then just use the right.
      return (CheckpointManager._rightCheckpointDirectory);
    }
    // On equal timestamps the left directory wins.
    if (leftDate >= rightDate) {
      return (CheckpointManager._leftCheckpointDirectory);
    } else {
      return (CheckpointManager._rightCheckpointDirectory);
    }
  }

  /**
   * Make sure we have a clean directory before proceeding
   */
  private void cleanDir(File directory_) {
    File oldDumpFile = new File(directory_,
                                new StringBuffer().append(_tsName).append(".").append(_DBASE).toString());
    if (oldDumpFile.exists()) {
      if (!oldDumpFile.delete()) {
        throw new Error(TSNLS.formatMsg("TS_CHECKPT0002E", new Object[]{oldDumpFile}));
      }
    }
    File oldLogFile = new File(directory_,
                               new StringBuffer().append(_tsName).append(".").append(_THE_REDO_LOG).toString());
    if (oldLogFile.exists()) {
      if (!oldLogFile.delete()) {
        throw new Error(TSNLS.formatMsg("TS_CHECKPT0003E", new Object[]{oldLogFile}));
      }
    }
    File oldTSFile = new File(directory_,
                              new StringBuffer().append(_tsName).append(".").append(_TIMESTAMP).toString());
    if (oldTSFile.exists()) {
      if (!oldTSFile.delete()) {
        throw new Error(TSNLS.formatMsg("TS_CHECKPT0004E", new Object[]{oldTSFile}));
      }
    }
  }

  /**
   * Dumps the current tuplespace contents to disk.<br>
   * This code does not dump when no redo log is open.
   * This code does not dump if the tuplespace has failed.
   *  @param tsdb the tsdb type for the tuplespace
   */
  public void checkpoint(TSDB tsdb)
  throws CheckpointException {
    if (_logFile == null) {
      return;
    }
    // ignore if the tuplespace has failed
    if (_failed) {
      return;
    }
    File oldDirectory = activeDirectory();
    boolean dumped = false;
    TransactionRecord transRec = null;
    String clientID = null;
    TransactionManager transManager = TSServer.getRef().getTransMgr();
    try {
      clientID = CheckpointManager.createCheckpointTransactionClientName();
      transRec = transManager.beginTrans(clientID);
      // Make sure our transaction does not see anyone elses work.
      try {
        // Only a TSMMDB takes the space lock; other TSDB types are dumped without it.
        if (tsdb instanceof TSMMDB)
          ((TSMMDB)tsdb).lockSpace(clientID, _tsName, 1);
      } catch (LMAbortedException lmae) {
        throw new LMAbortedException();
      }
      // The dump goes into the other directory, so the previous dump and its log stay intact until
      // this dump is finished. If the write fails, the newest complete pair is still on disk.
      switchActiveDirectory();
      File checkpointDirectory = activeDirectory();
      ObjectOutputStream oos = null;
      try {
        oos = new ObjectOutputStream(new FileOutputStream(new File(checkpointDirectory,
                                                                   new StringBuffer().append(_tsName).append(".").append(_DBASE).toString())));
        oos.writeObject(checkpointerVersion);
        // write out the control information for this tuplespace
        tsdb.dumpCtlInfo(oos);
        // ask the tsdb for the target set to dump
        tsdb.dumpTuples(oos);
        oos.close();
        oos = null; // in case of exceptions
        // The timestamp file is created only after the dump has been closed. newestDumpDirectory
        // compares these timestamps, so a directory whose dump never finished is not preferred for
        // its timestamp.
        File timestampfile = new File(checkpointDirectory,
                                      new StringBuffer().append(_tsName).append(".").append(_TIMESTAMP).toString());
        FileOutputStream timestamp = new FileOutputStream(timestampfile);
        // Only the file's modification time matters; the byte written is never read.
        timestamp.write(1);
        timestamp.close();
        timestamp = null; // in case of exceptions
        dumped = true;
      } catch (InterruptedIOException iioe) {
        // checkpoint interrupted; it is retried later
        _trcLog.exception(270850L, _className, "checkpoint", iioe);
        _trcLog.debug(new StringBuffer().append("Retry checkpointing of ").append(_tsName).toString());
        if (oos != null) {
          try {
            oos.close();
            oos = null; // in case of exceptions
          } catch (IOException ioe) {
          }
        }
      } catch (Exception e) {
        // Once a checkpoint has failed, every later checkpoint call returns at once.
        _failed = true;
        // be sure that we always close the file stream
        if (oos != null) {
          try {
            oos.close();
            oos = null; // in case of exceptions
          } catch (IOException ioe) {
            _trcLog.exception(270850L, _className, "checkpoint", ioe);
          }
        }
        throw new CheckpointException(e.getMessage(), e);
      }
    } finally {
      // If this was to a mmdb, then make sure we put things back where we
      // found them (aka. release the space lock). If this was a local TS,
      // this will simply be a NOP
      try {
        if (tsdb instanceof TSMMDB)
          ((TSMMDB)tsdb).unlockSpace(clientID, _tsName, true);
      } catch (LMAbortedException lmae) {
        throw new LMAbortedException();
      }
      // Dispose of the older checkpoint files before we commit
      // this transaction (in case that fails we can correct the problem)
      // delete the now out of date log.
      if (!dumped) {
        // The dump did not finish: the previous directory stays active and its log stays open.
        _activeDirectory = oldDirectory;
      } else {
      try {
        // This cleanup runs only after a complete dump. The old
        // log is closed and deleted, and a new log is started.
        _logFile.close();
      } catch (IOException ioe) {
        if (TSLogger.traceOn)
          _trcLog.exception(270850L, _className, "checkpoint", ioe);
        if (TSLogger.messageOn)
          _trcLog.message(294918L, _className, "checkpoint", "TS_TRANS0001E",
                          oldDirectory.getAbsolutePath());
      }
      // oldDirectory is the directory that was active before the switch. Its log is now covered by
      // the new dump.
      File deleted =
        new File(oldDirectory,
                 new StringBuffer().append(_tsName).append(".").append(_THE_REDO_LOG).toString());
      if (deleted.exists()) {
        if (!deleted.delete()) {
          if (TSLogger.messageOn) {
            String fName =
              new StringBuffer().append(oldDirectory).append(File.separator).append(_tsName).append(".").append(
                _THE_REDO_LOG).toString();
            _trcLog.message(294914L, _className, "checkpoint", "TS_TRANS0002W", fName);
          }
        }
      }
      // The count restarts for the new log, so the next checkpoint request comes after another
      // _writeThresholdCP writes.
      _writeCountCP = 0;
      // The new redo log is opened in the directory that now holds the fresh dump. Each directory
      // therefore pairs a dump with the log of operations made after it.
      startLogging();
      }
      try {
        transManager.commitTrans(transRec);
      } catch (Exception e) {
        transManager.abortTrans(transRec);
        throw new CheckpointException("CHECKPT0001", e);
      }
    }
  }

  /**
   * The master recovery routine: this routine reads
   * a checkpointed or dumped tuple space and replays
   * the redo log up to but not including any incomplete
   * transaction.
   *   @return a reference to a completely reconstituted TS
   */
  static TS rollForward(TSServer tsServer_,
                        TS galaxy_,
                        String tsName_,
                        String dbType_)
  throws RollbackException {
    ObjectInputStream in = null;
    String classSpace = null;
    // Find the newest directory containing a checkpoint or a log
    // Assume that even if one has a more current timestamp than the
    // other, that the proper log is contained in according log file.
    File dumpDirectory = newestDumpDirectory(tsName_);
    File activeDirectory = dumpDirectory;
    // a reserve buffer released when we run out of memory
    byte[] reserveMemory = new byte[32000];
    // build a checkpointer for this tuplespace
    Checkpointer checkpointer = new Checkpointer(tsName_, activeDirectory);
    // track highest tuple id we find as we restore a tuplespace.
    int maxtid = 0;
    // dummy client id used while restoring
    String ignoreClientID = "ignore client id";
    boolean msg = false;
    // try to read ConfigTuple for the tuplespace
    ConfigTuple ct = new ConfigTuple();
    // The Galaxy and Admin spaces skip the ConfigTuple lookup and use a default ConfigTuple.
    if (!(tsName_.equals("Galaxy")) && !(tsName_.equals("Admin"))) {
      Tuple config = null;
      SuperTuple found = null;
      try {
        msg = true;
        config = new Tuple("ConfigTuple", tsName_, new Field((configTupleClass == null ? (configTupleClass = classForName(("com.ibm.tspaces.ConfigTuple"))) : configTupleClass)));
        found = galaxy_.command("Read",
                                config,
                                ignoreClientID,
                                null,
                                "SuperUser");
        // With no stored ConfigTuple, the database type comes from dbType_. SmallDB additionally
        // gets an IndexField of -1.
        if (found == null) {
          ct.setOption("TSDBTYPE", dbType_);
          if (dbType_.equals("SmallDB")) {
            ct.setOption("IndexField", new Integer(-1));
          }
        }
        // set ctuple
        else {
          ct = (ConfigTuple) found.getField(2).getValue();
        }
      } catch (TupleSpaceException tse) {
      if (TSLogger.traceOn)
        _trcLog.exception(270850L, _className, "rollForward", tse);
      }
    }
    TSDB tsdb = TSDB.makeTSDB(tsName_, checkpointer, ct);
    classSpace = ct.getOptionString("ClassSpace", tsName_);
    boolean recovered = false;
    /*************************
     **         Start with dump
     ***********************
     */
    try {
      File dumpFile = new File(dumpDirectory,
                               new StringBuffer().append(tsName_).append(".").append(_DBASE).toString());
      if (dumpFile.exists()) {
        InputStream inStream = new BufferedInputStream(new FileInputStream(dumpFile), _BUFSIZE);
        ClassLoader serverCL = (checkpointerClass == null ? (checkpointerClass = classForName(("com.ibm.tspaces.server.Checkpointer"))) : checkpointerClass).getClassLoader();
        // Under the TSClassLoader, objects are read through TSObjectInputStream with the space's
        // ClassSpace so that their classes resolve.
        if (serverCL.getClass().getName().equals("com.ibm.tspaces.tsrunner.TSClassLoader")) {
          in = new TSObjectInputStream(inStream, serverCL, classSpace);
          if (TSLogger.traceOn)
            _trcLog.text(270338L, _className, "rollForward", "Allocated TSObjectInputStream " + serverCL + ";" + classSpace);
        } else {
          in = new ObjectInputStream(inStream);
        }

        String filesCheckpointerVersion = (String)in.readObject();
        // check is not proper to refuse work.  Just log it.
        if (!filesCheckpointerVersion.equals(checkpointerVersion)) {
          if (TSLogger.messageOn) {
            _trcLog.message(294914L, _className, "rollForward", "TS_TRANS0003W", filesCheckpointerVersion,
                            checkpointerVersion);
          }
        }
        // read the saved control information.  This enables the database
        // to restore the indexes and other control information.
        tsdb.readCtlInfo(in);

        SuperTuple tuple = null;
        boolean done = false;
        // Dump records are read until end of file; the dump has no record count.
        while (!done) {
          try {
            tuple = (SuperTuple) in.readObject();
          } catch (EOFException e) {
            done = true;
          }
          if (!done) {
            if (msg) {
              msg = false;
              _trcLog.debug(new StringBuffer().append("Restoring ").append(tsName_).toString());
            }
            int tid = tuple.getTupleID().getUniqueID();
            if (tid > maxtid) {
              maxtid = tid;
            }
            tsdb.writeTuple(ignoreClientID, tuple);
          }
        }
        try {
          in.close();
          in = null; // in case of exceptions
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
        if (TSLogger.messageOn)
          _trcLog.message(557059L, _className, "rollForward", "TS_TRANS0004I", tsName_, dumpFile);
        recovered = true;
        // The next tuple id is set one above the highest restored id, so new tuples never reuse a
        // dumped id.
        tsdb.setUniqueID(maxtid + 1);
      } else {
        if (TSLogger.messageOn) {
          _trcLog.message(557059L, _className, "rollForward", "TS_TRANS0005I", tsName_);
        }
        // A missing dump still counts as recovered: the space starts empty and may be rebuilt from
        // the redo log.
        recovered = true;
      }
    } catch (OutOfMemoryError oom) {
      // release the reserve memory
      reserveMemory = null;
      // try and clean up what we can so that we can
      // go forward and restore the other tuple spaces and
      // handlers.
      System.gc();
      Runtime r = null;
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ie) {
      }
      System.out.println("OutOfMemoryError in checkpoint processing");
      r = Runtime.getRuntime();
      System.out.println("??? MemoryAvailable: total=" +
                         r.totalMemory() +
                         " free=" +
                         r.freeMemory());
      // At this point in is still open only if the error came while reading the dump. The tuples
      // restored so far are discarded before giving up.
      try {
        in.close();
        tsdb.deleteAll(null);
        // force reclaim
        System.gc();
        Thread.sleep(5000);
      } catch (Throwable te) {
        System.out.println("Problems in checkpointer.rollForward() during out of memory");
      }
      in = null;
      System.out.println("???-MemoryAvailable: total=" +
                         r.totalMemory() +
                         " free=" +
                         r.freeMemory());
      throw new RollbackException("RollbackIO", tsName_, "OutOfMemory");
    } catch (FileNotFoundException e) {
      if (TSLogger.traceOn)
        _trcLog.exception(270850L, _className, "rollForward", e);
      throw new RollbackException("RollbackFNF", tsName_, e.getMessage());
    } catch (Throwable e) {
        _trcLog.exception(4610L, _className, "rollForward", e);
      throw new RollbackException("RollbackIO", tsName_, e.getMessage());
    }
    /*************************
     **         Now redo
     ***********************
     */
    try {
      File redoLogFile = new File(dumpDirectory,
                                  new StringBuffer().append(tsName_).append(".").append(_THE_REDO_LOG).toString());
      if (TSLogger.traceOn)
        _trcLog.text(1056770L, _className, "rollForward", "redologfile=" + redoLogFile + " len=" + redoLogFile.length());
      // A present, non-empty log marks the space unrecovered until the log has been replayed to
      // its end.
      if (redoLogFile.exists() && (redoLogFile.length() > 0)) {
        recovered = false;
        try {
          InputStream inStream = new BufferedInputStream(new FileInputStream(redoLogFile), _BUFSIZE);
          ClassLoader serverCL = (checkpointerClass == null ? (checkpointerClass = classForName(("com.ibm.tspaces.server.Checkpointer"))) : checkpointerClass).getClassLoader();
          if (serverCL.getClass().getName().equals("com.ibm.tspaces.tsrunner.TSClassLoader")) {
            in = new TSObjectInputStream(inStream, serverCL, classSpace);
            if (TSLogger.traceOn)
              _trcLog.text(532482L, _className, "rollForward", "Checkpointer.rollForward.redo: Allocated  TSObjectInputStream " + serverCL + ";" + classSpace);
          } else {
            in = new ObjectInputStream(inStream);
          }
        } catch (EOFException e) {
          in = null;
        } catch (IOException e) {
        if (TSLogger.traceOn)
          _trcLog.exception(270850L, _className, "rollForward", e);
          in = null;
        }
        if (in != null) {
          SuperTuple logTuple = null;
          boolean done = false;
          recovered = false;
          // map to hold open transactions
          // for the operations to ignore until the commit marker shows up
          Map transactions = new HashMap();
          while (!done) {
            Object record = null;
            try {
              record = in.readObject();
            } catch (EOFException e) {
              done = true;
            }

            if (!done) {
              if (record instanceof SuperTuple) {
                logTuple = (SuperTuple)record;
                if (TSLogger.traceOn)
                  _trcLog.text(270338L, _className, "rollForward", "LogTuple=" + logTuple);
                int transID = ((Integer)logTuple.getField(0).getValue()).intValue();
                // Each record pairs a transaction id (field 0) with the logged command tuple
                // (field 1), as built in logTransactionOperation. Operations are held per
                // transaction and applied only once that transaction's commit marker is read.
                // Operations whose transaction never commits stay in the map and are never
                // replayed.
                SuperTuple cmdTuple = (SuperTuple)logTuple.getField(1).getValue();
                // map the op against the transID
                Integer key = new Integer(transID);
                if (!transactions.containsKey(key)) {
                  transactions.put(key, new ArrayList());
                }
                ArrayList al = (ArrayList)transactions.get(key);
                al.add(cmdTuple);
              }

              // must have a commit operations so redo it against the tuplespace
              else {
                // Any record that is not a SuperTuple must be an Integer commit marker written by
                // logTransactionCommitMarker. The cast fails on anything else, and the failure is
                // turned into a RollbackException.
                Integer commitMarker = (Integer)record;
                // A commit marker with no logged operations gives a null list here, and the
                // iterator call then throws. That failure is also reported as a RollbackException.
                ArrayList al = (ArrayList)transactions.get(commitMarker);
                Iterator i = al.iterator();
                while (i.hasNext()) {
                  SuperTuple cmdTuple = (SuperTuple)i.next();
                  String op = (String) cmdTuple.getField(0).getValue();
                  SuperTuple val = (SuperTuple) cmdTuple.getField(1).getValue();
                  /*
                   * We ignore all expired tuples.
                   */
                  if (val.isExpired()) {
                    continue;
                  }
                  if (TSLogger.traceOn)
                    _trcLog.text(270338L, _className, "rollForward", "redo: " + op + " " + val);
                  tsdb.redo(op, val);
                  // Track the highest tupleID so that we can restore it after
                  // the log is consumed.
                  int tid = val.getTupleID().getUniqueID();
                  if (tid > maxtid) {
                    maxtid = tid;
                  }
                }
                // The map entry is dropped once it is replayed, so a repeated marker for the same
                // id finds no list.
                transactions.remove(commitMarker);
              }
            }
          }
        if (TSLogger.messageOn)
          _trcLog.message(557058L, _className, "rollForward", "TS_TRANS0006I", tsName_, redoLogFile);
          recovered = true;
          in.close();
          // The next tuple id must be above every id seen in both the dump and the redo log. For
          // example, if the highest id found is 41, new tuples start at 42.
          tsdb.setUniqueID(maxtid + 1);
        }
      }
    } catch (OutOfMemoryError oom) {
      in = null;
      System.gc();
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ie) {
      }
      System.out.println("OutOfMemoryError in ReDo processing.");
      throw new RollbackException("RollbackIO", tsName_, "OutOfMemory");
    } catch (FileNotFoundException e) {
      if (TSLogger.traceOn)
        _trcLog.exception(270850L, _className, "rollForward", e);
      throw new RollbackException("RollbackFNF", tsName_, e.getMessage());
    } catch (IOException e) {
      if (TSLogger.traceOn)
        _trcLog.exception(270850L, _className, "rollForward", e);
      throw new RollbackException("RollbackIO", tsName_, e.getMessage());
    } catch (Exception e) {
      _trcLog.exception(270850L, _className, "rollForward", e);
      throw new RollbackException("RollbackIO", tsName_, e.getMessage());
    }
    if (!recovered) {
      if (TSLogger.messageOn)
        _trcLog.message(294918L, _className, "rollForward", "TS_TRANS0007E", tsName_);
      // Only the Galaxy space aborts the restore. Other spaces are restored with whatever was
      // read.
      if (tsName_.equals("Galaxy")) { // cannot recover the Galaxy space
        _trcLog.message(294922L, _className, "rollForward", "TS_TRANS0008F");
        return null; // TSServer SHOULD check that TS got made or not!
      }
    }
    /*************************
     **         Now restore the image
     ***********************
     */
    TS ts = TS.restoreTS(tsServer_, tsName_, tsdb, ct);
    if (TSLogger.traceOn)
      _trcLog.text(270338L, _className, "rollForward", tsName_ + " restored.");

    // If persistent transactions, then begin a new redo log file.
    if (ts.getPersistence())
      checkpointer.startLogging();

    Object handlerRecord = ct.getOption("Handler");
    if (handlerRecord != null) {
      TSFactory.handlerRollback(ts, handlerRecord);
    }
    return ts;
  }

  /**
   * Reopens only the log file associated with this TS
   * in preparation for additional writes while we wait
   * for the next checkpoint to occur.
   */
  public void startLogging() {
    // nothing to do if checkpointing is suppressed
    if (_activeDirectory == null)
      return;
    try {
      // Opening the stream truncates any existing log of the same name in the active directory.
      _logFile = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(_activeDirectory,
                                                                                               new StringBuffer().append(_tsName).append(".").append(_THE_REDO_LOG).toString()))));
    } catch (IOException ioe) {
      if (TSLogger.traceOn) {
        _trcLog.text(270338L, _className, "startLogging", "Weird problem creating redo log file");
        _trcLog.exception(270850L, _className, "startLogging", ioe);
      }
    }
  }
  static Class configurationClass;
  static Class configTupleClass;
  static Class checkpointerClass;

  /**
   * A missing class is rethrown as an Error, since these lookups name classes of this server.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
