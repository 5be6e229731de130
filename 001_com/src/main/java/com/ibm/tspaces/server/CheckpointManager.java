package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.tsmmdb.LMAbortedException;
import com.ibm.tspaces.server.util.Configuration;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The CheckpointManager thread periodically checkpoints the persistent
 * TupleSpaces of the server. Checkpoint is in a separate thread so that
 * checkpoints do not interfere with other TS operations. When checkpoint
 * processing is enabled, the directory is checked on startup to assure that it
 * exists (if not attempts to create it). Two directories are checked (and
 * created as needed), "left" and "right". On a fresh start any checkpoint
 * information stored within these directories is deleted.
 * 
 */
public class CheckpointManager extends Thread implements TSLogTypes
{

    /**
     * default interval in minutes
     */
    public static final double DEFAULTINTERVAL = 5;

    // galaxy checkpoint Interval request in minutes
    private static double _checkpointInterval;

    // the TSS checkpointer creates/populates this TS
    private TS _galaxyTS;

    // if set, do not attempt restore of data
    private boolean _freshStart = false;

    // if set, this is the root checkpoint directory
    String _checkpointDir = null;

    // checkpoint data directory "left"
    static File _leftCheckpointDirectory = null;

    // checkpoint data directory "right"
    static File _rightCheckpointDirectory = null;

    // if set, stop checkpointing thread
    private boolean _stop = false;

    // time to sleep in between checkpoints
    private double _sleepTime;

    private double _wakeTime;

    // list of TS names requested for checkpointing.
    private Vector _checkpointRequests = new Vector(10);

    private static int _transCounter = 111;

    private static CheckpointManager _checkpointManager;

  /**
   * class name used in log entries
   */
  private static final String _className = "com.ibm.tspaces.server.CheckpointManager";

  /**
   * local reference to the privileged logger
   */
  private static final TSLogger _log = TSLogger.getLogger();

  /**
   * Checkpoint manager. If freshStart_ is true, or no checkpoint data exists,
   * the checkpoint data in the checkpoint directories is deleted.
   * 
   * @param galaxyTS_
   *          the galaxy TS
   * @param freshStart_
   *          if true, do not restore data from a previous run
   * @param checkpointDir_
   *          name of directory for checkpoint files; if null, read config file value
   * @param checkpointInterval_
   *          the checkpoint interval in minutes, if -1, read config file value;
   *          if the config file value is not a number, use the default value
   */
  public CheckpointManager(TS galaxyTS_, boolean freshStart_,
          String checkpointDir_, double checkpointInterval_)
          throws CheckpointException
  {
    super("CheckpointManager");

    _freshStart = freshStart_;
    _galaxyTS = galaxyTS_;
    _checkpointDir = checkpointDir_;
    _checkpointInterval = checkpointInterval_;

    Configuration config = (Configuration) TSReference
            .getRef(configurationClass == null ? configurationClass = classForName("com.ibm.tspaces.server.util.Configuration")
                    : configurationClass);

    if (_checkpointDir == null)
    {
      _checkpointDir = config.getStringValue("Server",
              "checkpointDir", null);
    }

    if (_checkpointDir != null)
    {
      boolean ckptExists = false;
      try
      {
        ckptExists = setUpDirectories(_checkpointDir);
      }
      catch (Exception e)
      {
        _log.exception(8706, _className, "checkpointDir", e);
        // Clearing the name here disables checkpointing, but the left and right File fields may
        // already be set from setUpDirectories.
        _checkpointDir = null;
      }
      // An unusable directory, or one whose left and right subdirectories had to be created, is
      // treated as a fresh start with nothing to restore.
      if (!ckptExists)
        _freshStart = true;
    }

    if (_checkpointDir == null)
    {
      _log.text(4098, _className, "<init>",
              "CheckPointing not supported.");
      _freshStart = true;
    }
    else
    {
      if (TSLogger.traceOn)
         _log.text(532482, _className, "<init>", "CheckPointDirectory: "
                 + _checkpointDir);
    }

    // -1 is the only value that means "use the configuration". Any other value, including zero or
    // a negative, is kept as given.
    if (_checkpointInterval == -1)
    {
      String intervalString = config.getStringValue("Server",
              "checkpointInterval", null);
      if (intervalString != null)
      {
        try
        {
          _checkpointInterval = Double.valueOf(intervalString).doubleValue();
        }
        catch (NumberFormatException nfe)
        {
          _log.message(36866, _className, "<init>", "TS_TRANS0009E",
                  intervalString);
          // A configured value that is not a number falls back to the 5 minute default instead of
          // failing the constructor.
          _checkpointInterval = CheckpointManager.DEFAULTINTERVAL;
        }
      }
      else
      {
        _checkpointInterval = CheckpointManager.DEFAULTINTERVAL;
      }
    }

    // if specified, restoring data from a previous run is not required.
    // If requested, delete the checkpoint data from the local directory.
    if (_freshStart)
    {
      // Files are deleted only when a directory is in use, because the left and right fields are
      // set only by setUpDirectories.
      if (_checkpointDir != null)
      {
        deleteFiles(_leftCheckpointDirectory);
        deleteFiles(_rightCheckpointDirectory);
      }
    }
    // The static reference is replaced by each new manager. _checkpointInterval and the directory
    // fields are static too, so the last constructed manager decides them for all.
    _checkpointManager = this;
  }

  /**
   * set up the base, "left" and "right" checkpoint directories if they do not
   * exist.
   * 
   * @param dirName_
   *          the name of the base checkpoint directory
   * @return true if both checkpoint directories already existed, false if they
   *         had to be created
   */
  static boolean setUpDirectories(String dirName_) throws CheckpointException
  {
    File parentDir = new File(dirName_);

    if (parentDir.exists())
    {
      if (!parentDir.isDirectory() || !parentDir.canWrite()
              || !parentDir.canRead())
      {
        throw new CheckpointException("CheckpointInvalidDirectory", dirName_);
      }
    }
    else
    {
      if (!parentDir.mkdirs())
      {
        throw new CheckpointException("CheckpointInvalidDirectory", dirName_);
      }
    }

    // Both subdirectories are always built from dirName_, for example "ckpt" gives "ckpt/left" and
    // "ckpt/right" on Unix.
    _leftCheckpointDirectory = new File(dirName_ + File.separator + "left");
    _rightCheckpointDirectory = new File(dirName_ + File.separator + "right");

    // A path that exists but is not a directory passes this check and then fails at mkdirs below.
    if (_leftCheckpointDirectory.isDirectory()
            && !_leftCheckpointDirectory.canWrite())
    {
      throw new CheckpointException("CheckpointInvalidDirectory",
              _leftCheckpointDirectory.toString());
    }

    if (_rightCheckpointDirectory.isDirectory()
            && !_rightCheckpointDirectory.canWrite())
    {
      throw new CheckpointException("CheckpointInvalidDirectory",
              _rightCheckpointDirectory.toString());
    }

    // if both exist, we are in business
    if (_leftCheckpointDirectory.isDirectory()
            && _rightCheckpointDirectory.isDirectory())
    {
      return true;
    }
    else
    {
      if (!_leftCheckpointDirectory.isDirectory()
              && !_leftCheckpointDirectory.mkdirs())
      {
        throw new CheckpointException("CheckpointMkdir",
                _leftCheckpointDirectory.toString());
      }

      if (!_rightCheckpointDirectory.isDirectory()
              && !_rightCheckpointDirectory.mkdirs())
      {
        throw new CheckpointException("CheckpointMkdir",
                _rightCheckpointDirectory.toString());
      }
      // false is returned even when one of the two already existed, so the caller deletes its old
      // data as on a fresh start.
      return false;
    }
  }

  /**
   * 
   * @return the most recently created checkpoint manager
   */
  static CheckpointManager getCheckpointManager()
  {
    return _checkpointManager;
  }

  /**
   * @return left checkpoint directory
   */
  public static File getLeftCheckpointDirectory()
  {
    return _leftCheckpointDirectory;
  }

  /**
   * @return right checkpoint directory
   */
  public static File getRightCheckpointDirectory()
  {
    return _rightCheckpointDirectory;
  }

  public static synchronized String createCheckpointTransactionClientName()
  {
    // Synchronized so each checkpoint transaction gets a distinct client name, for example
    // "Checkpointer:111", then "Checkpointer:112".
    return "Checkpointer:" + _transCounter++;
  }

  /**
   * Add a space name to the queue of checkpoint requests, unless it is already
   * queued, and wake up the checkpoint thread so the requests are processed.
   * 
   * @param tsName_
   *          the name of the TS to checkpoint
   */
  public void requestCheckpoint(String tsName_)
  {
    synchronized (_checkpointRequests)
    {
      // Duplicates are ignored, so many requests for one space while the thread is busy give one
      // checkpoint.
      if (_checkpointRequests.contains(tsName_))
        return;

      _checkpointRequests.addElement(tsName_);
    }
    // if checkpointer is blocking, interrupt it
    interrupt();
  }

  /**
   * Do a checkpoint on the specified TS, or on all TSs if the name is null. Only
   * persistent TSs are checkpointed.
   * 
   * @param tsName_
   *          the name of the TS to checkpoint
   * @exception CheckpointException
   */
  private synchronized void checkpoint(String tsName_) throws CheckpointException
  {

    try
    {

      // fetch all Galaxy entries
      Tuple galaxyTemplate = TSHGalaxy.galaxyTemplate();
      TransactionManager tranMgr = TSServer.getTransMgr();
      String clientID = createCheckpointTransactionClientName();
      TransactionRecord transRecord = tranMgr.beginTrans(clientID);
      Tuple allSpaces;
      try
      {
        allSpaces = (Tuple) _galaxyTS.command("Scan",
                galaxyTemplate, clientID, null, "SuperUser");
      }
      catch (LMAbortedException lmae)
      {
        if (TSLogger.messageOn)
        {
          _log.message(294914, _className, "checkpoint", "TS_TRANS0010E");
        }
        // The transaction begun above is not committed on this path, and the checkpoint is skipped
        // without an exception.
        return;
      }
      tranMgr.commitTrans(transRecord);
      if (TSLogger.traceOn)
         _log.text(532482, _className, "checkpoint", "---------------------------------------");
      for (int i = 0; i < allSpaces.numberOfFields(); i++)
      {
        Tuple next = (Tuple) allSpaces.getField(i).getValue();
        String tsName = (String) next.getField(0).getValue();
        // Galaxy entries have the space name in field 0 and its TS object in field 3. rollForward
        // relies on the same layout.
        TS nextTS = (TS) next.getField(3).getValue();
        if (tsName_ == null || tsName_.equals(tsName))
        {
          if (nextTS.getPersistence())
          {
            if (TSLogger.traceOn)
               _log.text(532482, _className, "checkpoint", "Checkpointing "
                       + tsName);
            try
            {
              TSDBInterface db = nextTS.getTSDB();
              db.checkpoint();
            }
            catch (LMAbortedException lmae)
            {
              if (TSLogger.traceOn)
              {
                _log.text(270338, _className, "checkpoint", "Checkpointing of "
                        + tsName + " aborted due to deadlock.");
              }
            }
          }
          else
          {
            if (TSLogger.traceOn)
               _log.text(532482, _className, "checkpoint",
                     "Not checkpointing " + tsName);
          }
        }
      }
      if (TSLogger.traceOn)
        _log.text(532482, _className, "checkpoint", "---------------------------------------");
    }
    catch (Exception e)
    {
       _log.exception(8706, _className, "checkpoint", e);
      // All other failures, including a bad cast of a galaxy entry, are wrapped so the caller sees
      // one exception type.
      throw new CheckpointException("CHECKPT0002", e);
    }
  }

  /**
   * Delete all .tst, .redolog, and .dbs files in the given directory
   * 
   * @param directory_
   *          the name of the directory to clear
   */
  private void deleteFiles(File directory_)
  {

    // Only files with these three suffixes are removed. Other files in the directory are left
    // alone.
    SuffixFilter sf = new SuffixFilter(".redolog");
    // list returns null when the path is not a readable directory. That case is only logged at
    // debug level.
    String names[] = directory_.list(sf);

    if (names != null)
    {
      for (int i = 0; i < names.length; i++)
      {

        File deleted = new File(directory_, names[i]);

        if (!deleted.delete())
        {
          _log.message(36866, _className, "deleteFiles", "TS_TRANS0011E", deleted);
        }
      }
    }
    else
    {
      _log.debug("Hey -- Delete Files has a NULL entry for the list of REDO files "
              + "found in directory(" + directory_ + ")");

    }

    sf = new SuffixFilter(".dbs");
    names = directory_.list(sf);

    if (names != null)
    {
      for (int i = 0; i < names.length; i++)
      {

        File deleted = new File(directory_, names[i]);

        if (!deleted.delete())
        {
          _log.message(36866, _className, "deleteFiles", "TS_TRANS0011E", deleted);
        }
      }
    }
    else
    {
      _log.debug("Hey -- Delete Files has a NULL entry for the list of DB files "
              + "found in directory(" + directory_ + ")");
    }
    sf = new SuffixFilter(".tst");
    names = directory_.list(sf);

    if (names != null)
    {
      for (int i = 0; i < names.length; i++)
      {
        File deleted = new File(directory_, names[i]);

        if (!deleted.delete())
        {
          _log.message(36866, _className, "deleteFiles", "TS_TRANS0011E", deleted);
        }
      }
    }
    else
    {
       _log.debug("Hey -- Delete Files has a NULL entry for the"
              + " list of TimeStamp files found in directory(" + directory_
              + ")");
    }
  }

  /**
   * set the Galaxy TS used for checkpointing.
   * 
   * @param galaxy_
   *          the Galaxy Tuple Space
   */
  public void setGalaxy(TS galaxy_)
  {
    _galaxyTS = galaxy_;
  }

  /**
   * Roll forward the Galaxy TS from the checkpoint data and then each TS listed
   * in it. TSs that cannot be rolled forward are removed from the Galaxy.
   * 
   * @param tsServer_
   *          the server
   * @return the Galaxy TS, or null if it was not restored
   * @exception RollbackException
   * @exception TSFactoryException
   */
  public TS rollForward(TSServer tsServer_)
          throws RollbackException, TSFactoryException
  {
    TS galaxyTS = null;

    // On a fresh start there is nothing to restore, so null is returned and the caller must build
    // a new Galaxy.
    if (!_freshStart)
    {
      galaxyTS = Checkpointer.rollForward(tsServer_, null, "Galaxy",
              "MMDB");
    }
    if (galaxyTS == null)
    {
      if (TSLogger.traceOn)
         _log.text(270338, _className, "rollForward",
                 "Galaxy Checkpointer.rollForward() returned null");
      return null;
    }

    _galaxyTS = galaxyTS;
    TSFactory galaxyFactory = new TSFGalaxy();
    // The restored Galaxy gets a new factory because the checkpoint data does not carry one.
    _galaxyTS.setFactory(galaxyFactory);

    // scan all galaxy entries
    String ignoreClientID = "ignore client id";
    String tsName = null;
    try
    {
      Tuple galaxyTemplate = TSHGalaxy.galaxyTemplate();
      // tuple of spaces to be created; will be used after scan
      // of galaxy is successful
      Tuple allSpaces = (Tuple) _galaxyTS.command("Scan", galaxyTemplate,
              ignoreClientID, null, "SuperUser");

      // validate contents
      if (allSpaces == null || allSpaces.numberOfFields() < 2)
      {
        invalidGalaxy(allSpaces);
      }

      // do the rollforward on each of the spaces
      for (int i = 0; i < allSpaces.numberOfFields(); i++)
      {
        TS ts;
        Tuple next = (Tuple) allSpaces.getField(i).getValue();
        tsName = (String) next.getField(0).getValue();
        String tsType = (String) next.getField(1).getValue();

        // validate
        if (i == 0)
        {
          if (!tsName.equals("Galaxy"))
          {
            invalidGalaxy(allSpaces);
          }
        }
        if (i == 1)
        {
          if (!tsName.equals("Admin"))
          {
            invalidGalaxy(allSpaces);
          }
        }
        if (tsName.equals("Galaxy"))
        {
          // The Galaxy entry points back at the restored Galaxy itself instead of rolling it
          // forward again.
          next.getField(3).setValue(_galaxyTS);
        }
        else
        {
          ts = null;
          try
          {
            if (TSLogger.traceOn)
              _log.text(12290, _className, "rollForward",
                      "Checkpointer rolling forward  tsName(" + tsName + ") ");
            // rolls foward a TupleSpace based on data checkpointed
            // previously
            ts = Checkpointer.rollForward(TSServer.getRef(), _galaxyTS, tsName,
                    tsType);
          }
          catch (TupleSpaceException e)
          {
            _log.exception(12802, _className, "rollForward", e);
          }
          if (ts == null)
          {
            // A space that cannot be restored is deleted from the Galaxy by tuple ID, so later
            // scans no longer list it.
            _log.message(36866, _className,
                    "rollForward", "TS_TRANS0012E", tsName);
            TupleID id = next.getTupleID();
            Tuple tuple = new Tuple();
            tuple.setTupleID(id);
            _galaxyTS.command("DeleteTupleById", tuple, ignoreClientID, null,
                    "SuperUser");
          }
          else
          {
            next.getField(3).setValue(ts);
          }

          /**
           * If this TS is the ClassManager, then use it to setup the classes.
           */
          if (tsName.equals("TS_ClassManager"))
          {
            // Runs whether or not the class manager space was restored, and after its Galaxy entry
            // was updated or removed.
            TSServer.getClassManager().setup(_galaxyTS);
          }
        }
      }
    }
    // report rollback failure
    catch (TupleSpaceException e)
    {
      _log.exception(12802, _className, "rollForward", e);
      // The name in the exception is the space being handled when the error happened, or null if
      // the initial scan failed.
      throw new RollbackException("ROLLBK0001", tsName);
    }
    return _galaxyTS;
  }

  /**
   * The Galaxy does not match what is expected (must have at least 2 entries,
   * the 1st must be the Galaxy TS and the 2nd the Admin TS)
   * 
   * @param allSpaces_
   *          the tuple describing TS Space
   */
  public void invalidGalaxy(SuperTuple allSpaces_) throws RollbackException
  {
    _log.text(12290, _className, "invalidGalaxy",
            "CheckpointManager: Galaxy invalid. " + allSpaces_);
    throw new RollbackException("ROLLBK0002");
  }

  /**
   * this thread periodically drives checkpoint processing for all TSs
   */
  public void run()
  {
    // The result is not used, so this call has no effect.
    Runtime.getRuntime();
    // With no usable directory the thread exits at once, and requestCheckpoint then only fills the
    // queue.
    if (_checkpointDir == null)
    {
      _log.text(270338, _className, "run",
              "CheckpointManager: No Checkpoint directory defined.");
      return;
    }
    while (true)
    {
      try
      {
        // The full checkpoint runs right at thread start, before the first sleep.
        checkpoint(null); // pass null TS name which - checkpoints all TSs
      }
      catch (CheckpointException cpe)
      {
        _log.exception(12802, _className, "run", cpe);
        // Any failure of the full checkpoint ends the thread. Periodic checkpointing does not
        // resume until a new manager thread is started.
        _stop = true; // checkpoint failed - stop
      }
      if (_stop)
        return; // checkpoint failure or TS shutdown - stop

      // Minutes to milliseconds, for example the default of 5 gives 5 * 60 * 1000 = 300000 ms.
      _sleepTime = _checkpointInterval * 60 * 1000; // convert to milliseconds
      _wakeTime = System.currentTimeMillis() + _sleepTime;
      // Anything left that is 10 ms or less counts as done, so the next full checkpoint starts at
      // once.
      while (_sleepTime > 10)
      {
        try
        {
          sleep((long) _sleepTime);
        }
        catch (InterruptedException ie)
        {
          // Catching InterruptedException clears the interrupt flag. Setting it again lets the
          // interrupted() loop below see that a request woke the thread.
          interrupt(); // reset interrupt flag
        }
        // check to see if thread was stopped, and if so stop
        if (_stop)
        {
          break;
        }
        // process any specific checkpoint requests
        while (interrupted())
        {
          // The list is copied before being emptied so requests added while these checkpoints run
          // stay queued for the next pass. The copy and the clear are not in one synchronized
          // block, so a name added between them is dropped.
          Vector v = (Vector) _checkpointRequests.clone();
          Enumeration spacesToCheckpoint = v.elements();
          _checkpointRequests.removeAllElements();

          while (spacesToCheckpoint.hasMoreElements())
          {
            try
            {
              checkpoint((String) spacesToCheckpoint.nextElement());
            }
            catch (CheckpointException cpe)
            {
              _log.exception(12802, _className, "run", cpe);
            }
          }
        }
        // set the remaining sleep time until the next checkpoint
        _sleepTime = _wakeTime - System.currentTimeMillis();
      }
    }
  }

  /**
   * stop the thread
   */
  void shutdown()
  {
    _stop = true;
    // The interrupt ends a sleep early so the _stop check runs without waiting for the rest of the
    // interval.
    interrupt(); // wake up from sleep
  }
  
  // cached Configuration class
  static Class configurationClass;

  // convert checked to runtime exception:  ClassNotFoundException
  static Class classForName(String className)
  {
    try
    {
      // The class is loaded once and kept in configurationClass by the constructor.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
