/*
 * Saves a tuplespace database to disk and rebuilds it at startup, using two checkpoint directories
 * owned by CheckpointManager and a redo log in whichever one is active. Each logged operation is
 * appended to the active directory's redo log as a (transaction id, operation tuple) pair. Once a
 * configured number of writes is reached, the shared CheckpointManager is asked for a checkpoint.
 * checkpoint() dumps the whole database into the other directory, marks it with a timestamp file,
 * deletes the old redo log and opens a new one beside the dump. rollback() picks the directory
 * with the newest timestamp, loads its dump, replays its redo log and resumes logging there.
 * Nothing is logged until startLogging has opened the log stream.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class Checkpointer
{
    public static final String  DBASE = "dbs";
    public static final String  TIMESTAMP = "tst";
    public static final String  THEREDOLOG = "redolog";

    private static final String checkpointerVersion = "$Revision: 2.1 $ $Date: 1999/11/05 22:22:42 $";

    /**
     * Points at one of CheckpointManager's left or right directories. The redo log is written
     * there and the next dump goes into the other one.
     */
    private File _activeDirectory = null;

    private String          _tsName;
  
    /**
     * Stays null until startLogging succeeds. While it is null, logTransactionOperation returns
     * without logging anything.
     */
    private ObjectOutput    _logFile = null;

    // these 2 are used to make sure we only force checkpts
    private int             _writeThresholdCP = -1; // writes before checkpt
    /**
     * Starts at -1, meaning nothing has been counted yet. A successful checkpoint sets it to 0.
     */
    private int             _writeCountCP = -1; // actual writes w/o checkpt

    /**
     * Shared by every Checkpointer and filled in by the first init() call.
     */
    private static CheckpointManager CHECKPOINTMANAGER = null;

    public Checkpointer(String tsName_)
    {
        _tsName = tsName_;
        // Starts in the left directory. The first checkpoint therefore dumps into the right one.
        _activeDirectory = CheckpointManager._leftCheckpointDirectory;
        // startLogging is not called here, so operations are not logged until a caller opens the
        // log.
        init();
    }

    // needs to only be called on Recovery
    private Checkpointer(String tsName_, File activeDirectory_)
    {
        _tsName = tsName_;
        // rollback passes the directory it recovered from, so the restored space keeps logging
        // into that directory.
        _activeDirectory = activeDirectory_;
        init();
    }

    private File activeDirectory()
    {
       return _activeDirectory;
    }

    public void checkpoint(TSDB tsdb) throws CheckpointException,
                                             LMAbortedException
    {
        // Saved before switchActiveDirectory. It is needed to delete the old redo log, or to
        // restore the active directory if the dump does not complete.
        File oldDirectory = activeDirectory(); // directory whose log we remove at end
        boolean dumped = false;
        TransactionManager transManager =
            (TSServer.getRef()).getTransMgr();

        try
        {
            transManager.beginTrans("Checkpointer");
 
            try
            {
                // Only a TSMMDB is locked. Other TSDB types are dumped without a lock, though
                // still inside the transaction.
                if (tsdb instanceof TSMMDB)
                   ((TSMMDB) tsdb).lock("Checkpointer", _tsName, 1);
            }
            catch (LMAbortedException lme)
            {
                   throw new LMAbortedException();
            }

            // Dumping into the other directory leaves the previous dump and its redo log untouched
            // until the new dump is complete.
            switchActiveDirectory();
            File checkpointDirectory = activeDirectory();

            // write the db file
            try
            {
                ObjectOutputStream oos =
                     new ObjectOutputStream(new FileOutputStream
                          (new File(checkpointDirectory,
                                    _tsName+"."+Checkpointer.DBASE)));
                
                // rollback reads this string first and compares it with its own, warning if they
                // differ.
                oos.writeObject(checkpointerVersion);
                tsdb.dumpCtlInfo(oos);
                tsdb.dumpTuples(oos);
                oos.close();
                oos = null; // GC
                // The timestamp file is created only after the dump stream is closed.
                // newestDumpDirectory compares its modification time between the two directories.
                File timestampfile = 
                        new File(checkpointDirectory,
                                 _tsName+"."+Checkpointer.TIMESTAMP);
                FileOutputStream timestamp = 
                        new FileOutputStream(timestampfile);
                timestamp.close();
                timestamp = null;
                dumped = true;
            }
            catch (Exception e)
            {
                // On failure the lock and transaction are released before the exception is thrown.
                // dumped stays false, so the finally block puts the old directory back.
                Debug.out(e);
                if (tsdb instanceof TSMMDB)
                   ((TSMMDB) tsdb).unlock("Checkpointer",_tsName);
                transManager.commitTrans("Checkpointer");
                throw new CheckpointException(e.getMessage());
            }

            try
            {
                 if (tsdb instanceof TSMMDB)
                    ((TSMMDB) tsdb).unlock("Checkpointer",_tsName);
            }
            catch (LMAbortedException lme)
            {
                   throw new LMAbortedException();
            }

            // The transaction is committed only after the unlock, the same order as the failure
            // path above.
            transManager.commitTrans("Checkpointer");
        }
        finally 
        {
          if (dumped)
          {
            // stop logging before we remove the old log file
            try
            {
                // The log must be closed before it is deleted. This finally block runs even when
                // the dump throws; only after a complete dump does it switch logging into the new
                // active directory.
                _logFile.close();
            }
            catch (IOException ioe)
            {
                Debug.out("Unable to close redo log file in the old directory", ioe);
            }

            // delete the old log file since the dump is now current
            File deleted = new File(oldDirectory, _tsName+"."+Checkpointer.THEREDOLOG);
            // A missing old log is not an error. A failed delete is only reported, and the new log
            // is still opened.
            if (deleted.exists())
            {
                if (!deleted.delete())
                    Debug.out("Unable to delete the redo log file" +
                              "Deleting file "+oldDirectory+
                              File.separator+_tsName+"."+Checkpointer.THEREDOLOG);
            }               
            // The counter is reset so the threshold in logTransactionOperation counts again from
            // this checkpoint.
            _writeCountCP = 0; // reset the write count

            // finally, open the new redo log file to start logging tuplespace ops
            startLogging();
          }
          else
            _activeDirectory = oldDirectory; // keep logging into the current redo log
        }

    }

    /**
     * Cached on first use by rollback so the class lookup happens only once.
     */
    static Class configTupleClass;
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            // The checked ClassNotFoundException is rethrown as an unchecked error, so callers
            // need no catch.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Removes the dump, redo log and timestamp files for this tuplespace from the given directory.
     * A file that exists but cannot be deleted raises an Error rather than being skipped.
     */
    private void cleanDir(File directory_)
    {
        File oldDumpFile = new File(directory_, _tsName+"."+Checkpointer.DBASE);
        if (oldDumpFile.exists())
        {
            if (!oldDumpFile.delete())
                throw new Error("*********Couldn't delete the old dump file "+
                                oldDumpFile);
        }

        File oldLogFile = new File(directory_, _tsName+"."+Checkpointer.THEREDOLOG);
        if (oldLogFile.exists())
        {
            if (!oldLogFile.delete())
                throw new Error("*********Couldn't delete the old log file "+
                                oldLogFile);
        }

        File oldTSFile = new File(directory_, _tsName+"."+Checkpointer.TIMESTAMP);
        if (oldTSFile.exists())
        {
            if (!oldTSFile.delete())
                throw new Error("********* Couldn't delete the old timestamp file "+
                                oldTSFile);
        }
    }

    public int getCountCP()
    {
        return _writeCountCP;
    }

    private void init()
    {
        // get the checkpointWriteThreshold
        Configuration config = TSServer.getConfiguration();
        try
        {
            // The current value, -1, is the default, so a missing setting turns off checkpoints
            // triggered by write count.
            _writeThresholdCP =
                 config.getIntValue("Server", "checkpointWriteThreshold",
                                    _writeThresholdCP);
        }
        catch (ConfigException ce)
        {
            // A bad configuration value is only reported, and the threshold stays at -1.
            Debug.out(ce);
        }

        if (CHECKPOINTMANAGER == null)
           CHECKPOINTMANAGER = CheckpointManager.getCheckpointManager();
    }

    public void logTransactionOperation(int transID_, Tuple logTuple,
                                        TSDB callingDB) throws CheckpointException
    {
        if (_logFile == null)
        {
            return;
        }

        // ensure that the log is forced to disk at certain intervals

        try
        {
            Tuple writeTuple = null;
            try {
               // A failed Tuple construction is only reported, and writeTuple is then written as
               // null.
               writeTuple = new Tuple(new Integer(transID_), logTuple);
            }
            catch (TupleSpaceException tse)
            {
               Debug.out("Inside logTransactionOperation: ",tse);
            }

            _logFile.writeObject(writeTuple);
            // flush pushes the record through the BufferedOutputStream. reset clears
            // ObjectOutputStream's table of written objects, so a later tuple is written in full
            // and not as a back-reference to an earlier one.
            _logFile.flush();
            ((ObjectOutputStream) _logFile).reset();
            if (_writeCountCP == -1) _writeCountCP = 1;
            else
               _writeCountCP++;
            // For example, with a threshold of 3, the third write requests a checkpoint. Every
            // later write requests one again until checkpoint() resets the count to 0.
            if (_writeThresholdCP > -1)
               if (_writeCountCP >= _writeThresholdCP)  // time for it!
                  CHECKPOINTMANAGER.requestCheckpoint(_tsName);
        }
        catch (Exception e)
        {
           if (TSServer._DEBUG)
              e.printStackTrace();
           throw new CheckpointException(e.getMessage());
        }
    }

    /**
     * Chooses which of the two checkpoint directories to recover from. The most recently modified
     * timestamp file wins, and a tie goes to left. For example, a left timestamp of 1000 and a
     * right of 2000 selects right.
     */
    private static File newestDumpDirectory(String tsName_)
    {
        // check which one is most recently modified!

        long   leftDate=0, rightDate=0;
        boolean itExists = true;

        File leftTimeStamp = new File(CheckpointManager._leftCheckpointDirectory,
                 tsName_+"."+Checkpointer.TIMESTAMP);
        File rightTimeStamp = new File(CheckpointManager._rightCheckpointDirectory,
                 tsName_+"."+Checkpointer.TIMESTAMP);

        if ( leftTimeStamp.exists() ) leftDate = leftTimeStamp.lastModified();
        if ( rightTimeStamp.exists() ) rightDate = rightTimeStamp.lastModified();

        // With no timestamp in either directory, a directory that holds a redo log is chosen, left
        // first. If neither holds one, right is used.
        if (leftDate==0 && rightDate==0) { // test for redo logs
           File leftLog = new File(CheckpointManager._leftCheckpointDirectory,
                           tsName_+"."+Checkpointer.THEREDOLOG);
           if (leftLog.exists()) 
              return CheckpointManager._leftCheckpointDirectory;
           else { 
              File rightLog = new File(CheckpointManager._rightCheckpointDirectory, 
                               tsName_+"."+Checkpointer.THEREDOLOG);
              if (rightLog.exists()) 
                 return CheckpointManager._rightCheckpointDirectory;
              else
                 return CheckpointManager._rightCheckpointDirectory;  // DEFAULT
            }
        }
        else if (leftDate >= rightDate)
           return CheckpointManager._leftCheckpointDirectory;
        else 
           return CheckpointManager._rightCheckpointDirectory;
    }

    // rebuild a tuplespace from its newest checkpoint and redo log
    public static TS rollback(TSServer tsServer_, TS galaxy_, String tsName_, String dbType_)
        throws RollbackException
    {
        ObjectInputStream in = null;

        File dumpDirectory = newestDumpDirectory(tsName_);
        File activeDirectory = dumpDirectory; // temporarily!
        // This Checkpointer is handed to the new TSDB and later opens the redo log in the
        // directory recovered from.
        Checkpointer checkpointer = new Checkpointer(tsName_, activeDirectory);

        TSDB tsdb;
        int maxtid=0;
        ConfigTuple ct = new ConfigTuple();
        // Galaxy and Admin are built from a default ConfigTuple. Any other space looks up its
        // stored ConfigTuple in the galaxy.
        if (tsName_.equals("Galaxy") || tsName_.equals("Admin"))
           tsdb = TSDB.makeTSDB(tsName_, checkpointer, ct);
        else
        {
           try {
              Tuple config = new Tuple("ConfigTuple", tsName_, 
                      new Field((configTupleClass != null) ? configTupleClass :
                      (configTupleClass = classForName("com.ibm.tspaces.ConfigTuple"))));

              // The template matches ("ConfigTuple", name, any ConfigTuple), so field 2 of a match
              // holds the stored configuration.
              SuperTuple found = galaxy_.command("Read", config, null, null, "SuperUser");
              if (found == null)  {
                 // With no stored configuration, the requested database type is used. SmallDB also
                 // gets an IndexField of -1.
                 ct.setOption("TSDBTYPE", dbType_);
                 if (dbType_.equals("SmallDB"))
                     ct.setOption("IndexField", new Integer(-1));
              }
              else // we have a ConfigTuple to use
                 ct = (ConfigTuple) ((found.getField(2)).getValue());

           } catch (TupleSpaceException tse) { Debug.out(tse); }

           tsdb = TSDB.makeTSDB(tsName_, checkpointer, ct);
        }
        boolean recovered = false;
        boolean dumpFailed = false;

        // restore from DB check point
        try {
                File dumpFile = new File(dumpDirectory,tsName_+"."+Checkpointer.DBASE);

                // With no dump file, the space starts empty and counts as recovered, apart from
                // the redo log replayed below.
                if (dumpFile.exists())
                {
                        in = new ObjectInputStream(new FileInputStream(dumpFile));

                        String filesCheckpointerVersion = (String) in.readObject();
                         if (!filesCheckpointerVersion.equals(checkpointerVersion))
                                Debug.out(0,"Warning: checkpoint file used checkpointer "
                                        + filesCheckpointerVersion
                                        + " and this is version "
                                        + checkpointerVersion);

                        tsdb.readCtlInfo(in);
                        SuperTuple tuple = null;

			// The dump has no count of its tuples, so reading stops at the EOFException after the
			// last one.
			boolean           done = false;
                        while (! done)
                        {
				try
				{
					tuple = (SuperTuple) in.readObject();
				}
				catch (EOFException e)
				{
					done = true;
				}

				if (!done)
				{
	                                // get the highest unique id
	                                int tid = tuple.getTupleID().getUniqueID();
	                                if (tid > maxtid)
                                	   maxtid = tid;

	                                tsdb.insertTuplePlain((String) null, tuple);
				}
                        }
                        try
                        {
                                in.close();
                                in = null;
                        }

                        catch (IOException ioe)
                        {
                                ioe.printStackTrace();
                        }

                        if (Debug.ON)
                                Debug.out("Recovered "+tsName_+" from checkpoint file "+dumpFile);

                        recovered = true;

                        // The next id is set above every restored one. For example, dumped ids 4,
                        // 9 and 7 set it to 10.
                        tsdb.setUniqueID(maxtid+1);
                } else
		{
			if (Debug.ON)
				Debug.out(2, "No checkpoint file for " + tsName_);
			recovered = true;
		}
        }
        catch (FileNotFoundException e)
        {
                // no previous state to recover!
                Debug.out(e);
                throw new RollbackException("RollbackFNF", tsName_, e.getMessage());
        }
        catch (IOException e)
        {
                Debug.out(e);
                throw new RollbackException("RollbackIO", tsName_, e.getMessage());
        }
        catch (Exception e)
        {
                Debug.out(e);
                // Other exceptions, such as a bad cast, do not stop the redo log replay. They only
                // mark the recovery as failed at the end.
                dumpFailed = true;
        }

        try {
                File redoLogFile = new File(dumpDirectory, tsName_+"."+Checkpointer.THEREDOLOG);
                if (Debug.ON)
                        Debug.out(2,"redologfile="+redoLogFile+" len="+redoLogFile.length());
                // A non-empty redo log resets recovered to false. It becomes true again only after
                // the whole log is replayed.
                if (redoLogFile.exists() && redoLogFile.length()>0)
                {
                        recovered = false;
                        try
                        {
                                in = new ObjectInputStream(new FileInputStream(redoLogFile));
                        }
                        catch (EOFException e)
                        {
                                in = null;
                        }
                        catch (IOException e)
                        {
                                Debug.out("Checkpointer.rollback: ", e);
                                in = null;
                        }

                        // If the log could not be opened, in is null, no replay happens and
                        // recovered stays false.
                        if (in!=null)
                        {
                                SuperTuple  	logTuple = null;
				boolean 	done = false;
                                int transactionID;

                                SuperTuple cmdTuple = null, val = null;
                                recovered = false;
                                while (! done)
                                {
					try
					{
						logTuple = (SuperTuple) in.readObject();
						if (Debug.ON)
							Debug.out("LogTuple=" + logTuple);
					}
					catch (EOFException e)
					{
						done = true;
					}

					if (!done)
					{
                                		// Unpacks the layout written by logTransactionOperation:
                                		// field 0 is the transaction id and field 1 the command
                                		// tuple. The command tuple's fields are the operation name
                                		// and the tuple it acts on.
                                		transactionID = ((Integer) (logTuple.getField(0)).getValue()).intValue();

                                		cmdTuple = (SuperTuple) (logTuple.getField(1)).getValue();

                                		String op = (String) (cmdTuple.getField(0).getValue());
                                		val = (SuperTuple) (cmdTuple.getField(1).getValue());
			 			// Expired tuples are skipped, so they neither come back nor raise maxtid.
			 			if (!val.isExpired())
						{
		                                	if (Debug.ON)
								Debug.out("redo: "+op+" "+val);

               	                                	tsdb.redo(op, val);

                        	                        // get the highest unique id
                                	                int tid = val.getTupleID().getUniqueID();
                                        	        if (tid > maxtid)
                                                	   maxtid = tid;
						}
					}
                                }
                                if (Debug.ON)
                                        Debug.out("Recovered "+tsName_+" from "+redoLogFile);

                                recovered = true;
                                in.close();
                                // maxtid still holds the highest id from the dump, so the result
                                // covers both the dump and the log.
                                tsdb.setUniqueID(maxtid+1);
                        }
                }
        } // try
        catch (FileNotFoundException e)
        {
                Debug.out(e);
                throw new RollbackException("RollbackFNF", tsName_, e.getMessage());
        }
        catch (IOException e)
        {
                Debug.out(e);
                throw new RollbackException("RollbackIO", tsName_, e.getMessage());
        }
        catch (Exception e)
        {
                Debug.out(e);
        }

        // A failed dump read marks the whole recovery as failed, even if the redo log replayed
        // cleanly.
        if (dumpFailed)
                recovered = false;
        if (!recovered)
        {
                Debug.out(0, "Recovery failed for "+tsName_);
        }

        // Only Galaxy returns null after a failed recovery. Any other space is restored with
        // whatever was loaded.
        if (!recovered && tsName_.equals("Galaxy"))
           return null;

        TS ts = TS.restoreTS(tsServer_, tsName_, tsdb);

        Debug.out(tsName_+" restored.");

        // open the redo log file for further logging
        checkpointer.startLogging();

        return ts;

    }

    public void startLogging()
    {
        // With no active directory there is nowhere to log, and _logFile keeps its current value.
        if (_activeDirectory == null)
        {
                return;
        }

        try
        {
                // FileOutputStream opens without append, so any redo log already in the directory
                // is replaced by an empty one.
                _logFile = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream (new File(_activeDirectory, _tsName+"."+Checkpointer.THEREDOLOG))));
        }
        catch (IOException ioe)
        {
                Debug.out("Weird problem creating redo log file", ioe);
        }
    }

    private void switchActiveDirectory()
    {
       // Anything other than the left directory, including null, switches to left.
       _activeDirectory = (_activeDirectory == CheckpointManager._leftCheckpointDirectory) ?
            CheckpointManager._rightCheckpointDirectory : CheckpointManager._leftCheckpointDirectory;
    }
}
