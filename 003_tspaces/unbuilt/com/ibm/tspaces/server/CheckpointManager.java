package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.handler.TSHGalaxy;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Checkpoint Manager maintains interval checkpoint frequency 
 * and handles checkpoint exceptions.  It also rolls back from 
 * the faulty state into a valid checkpoint state.
 * 
 */
public class CheckpointManager extends Thread {
	

	/**
	 * Default checkpoint interval in minutes.
	 */
	public final static double DEFAULTINTERVAL = 5.0;
	
	/**
	 * Static, so building another manager changes the interval for every instance.
	 */
	private static double _checkpointInterval;
	
	private TS _galaxyTS;
	private boolean _freshStart = false;

	static File _leftCheckpointDirectory = null;
	static File _rightCheckpointDirectory = null;
	
	private boolean _stop = false;
	private double _sleepTime;
	private double _wakeTime;
	private Vector _checkpointRequests = new Vector(10);
	
	private static CheckpointManager _checkpointManager;

	/**
	 * Construct the CheckpointManager, deleting old checkpoint files if requested.
	 * 
	 * @param freshStart_ Start with an empty tuple space as opposed to a recovery from a checkpoint.
	 * @param checkpointInterval_ The time in minutes between checkpoints.
	 * @param server_ The TSServer object.
	 */
  public CheckpointManager(TS galaxyTS_, boolean freshStart_, double checkpointInterval_, TSServer server_)
    throws CheckpointException {

    // Requires setUpDirectories to have run first, or the directory check below throws Error.
    super("CheckpointManager");

    // Assumes setUpDirectories has been called.
    _galaxyTS = galaxyTS_;
    
    // -1.0 means the interval is taken from the config file.
    if (checkpointInterval_ == -1.0) {
		// Return value unused; only the configuration lookup that follows matters.
		TSServer.getRef();
		String intervalString = TSServer.getConfiguration().getStringValue("Server", 
			                                                       "checkpointInterval", 
															            null);
		if (intervalString != null) { 
		   try {
		   	// The interval is in minutes and may be fractional, e.g. "0.5" means 30 seconds.
		   	_checkpointInterval = new Double(intervalString).doubleValue();
		   }
		   catch (NumberFormatException e) {
		   	Debug.out(0, "Invalid CheckpointInterval in Config file: " + intervalString);

		   	// Set to default here as safety.
		   	_checkpointInterval = DEFAULTINTERVAL;
		   }
		}
		else {
			// Set to default here as safety.
			_checkpointInterval = DEFAULTINTERVAL;
		}
    }
    else
      _checkpointInterval = checkpointInterval_;

    // An Error, not a CheckpointException, so callers that catch only checked exceptions will not
    // see it.
    if (_leftCheckpointDirectory == null || _rightCheckpointDirectory == null) {
    	throw new Error("Checkpoint directory not specified or invalid");
    }
    
    _freshStart = freshStart_;
    // A fresh start deletes .redolog, .dbs and .tst files from both directories, so rollback has
    // nothing to restore.
    if (freshStart_) {
      // Delete the old checkpoint files so it is fresh.
      deleteFiles(_leftCheckpointDirectory);
      deleteFiles(_rightCheckpointDirectory);
    }
    // The most recently built manager becomes the one returned by getCheckpointManager.
    _checkpointManager = this;
  }

  /**
   * The checkpoint is synchronized with itself and concurrent commands 
   * are blocked.
   */
  private synchronized void checkpoint(String tsName_) throws CheckpointException {      
    try {
      Tuple galaxyTemplate = TSHGalaxy.galaxyTemplate();
      // need to prevent updates while checkpointing.
      TSServer.getTransMgr().beginTrans("Checkpointer");
      Tuple allSpaces;
      try {
      	allSpaces = (Tuple) _galaxyTS.command("Scan", galaxyTemplate, "Checkpointer", null, "SuperUser");
      }
      catch (LMAbortedException e) {
      	Debug.out("Checkpointing operation aborted due to deadlock");
      	// Returns without committing the "Checkpointer" transaction that was begun.
      	return;
      }
      TSServer.getTransMgr().commitTrans("Checkpointer");

      Debug.out("---------------------------------------");
      for (int i=0; i<allSpaces.numberOfFields(); i++) {
      	Tuple next = (Tuple) allSpaces.getField(i).getValue();
	  	  
      	String tsName  = (String) next.getField(0).getValue();
        TS nextTS = (TS) next.getField(3).getValue();
	  	  
        // A null name checkpoints every persistent space; otherwise only the matching one.
        if (tsName_ == null || tsName_.equals(tsName)) {
      		if (nextTS.getPersistence()) {
		  		Debug.out("Checkpointing " + tsName);
		  		try {
					TSDB db = nextTS.getTSDB();
					db.checkpoint();
		  		}
		  		catch (LMAbortedException e) {
		  			Debug.out("Checkpointing of " + tsName + " aborted due to deadlock");
		  		}
	  		}
	  		else
				Debug.out("Not checkpointing " + tsName);
	  	  }
		}
      Debug.out("---------------------------------------");
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure is rethrown as CheckpointException, which makes run stop the thread.
      throw new CheckpointException(e.getMessage());
    }
  }

  /**
   * Delete old files from a checkpoint directory.
   */
  private void deleteFiles(File directory_) {
    // delete each .redolog, .dbs and .tst file

    SuffixFilter redologFilter = new SuffixFilter(".redolog");
    // list returns null if the directory cannot be read, which would throw here.
    String redologNames[] = directory_.list(redologFilter);

    for (int i=0; i<redologNames.length; i++) {
      File deleted = new File(directory_, redologNames[i]);
      if (!deleted.delete())
	 Debug.out(0, "problem deleting " + deleted);
    }

    SuffixFilter dbsFilter = new SuffixFilter(".dbs");
    String dbsNames[] = directory_.list(dbsFilter);

    for (int i=0; i<dbsNames.length; i++) {
      File deleted = new File(directory_, dbsNames[i]);
      if (!deleted.delete())
	 Debug.out(0, "problem deleting " + deleted);
    }

    SuffixFilter tstFilter = new SuffixFilter(".tst");
    String tstNames[] = directory_.list(tstFilter);

    for (int i=0; i<tstNames.length; i++) {
      File deleted = new File(directory_, tstNames[i]);
      if (!deleted.delete())
	 Debug.out(0, "problem deleting " + deleted);
    }

  }
  
  /**
   * Get the single checkpoint manager.
   */
  public static CheckpointManager getCheckpointManager() {
  	return _checkpointManager;
  }
  
  /**
   * There is an invalid galaxy.  Throw an exception to roll back.
   */
  public void invalidGalaxy(SuperTuple allSpaces) throws RollbackException {
    Debug.out(0, "Galaxy invalid. " + allSpaces);
    throw new RollbackException("Galaxy Space is invalid");
  }
  
  /**
   * For a specified tuple space set a request to perform a checkpoint.
   * This happens immediately at the next time that a checkpoint manager
   * thread wakes up.
   * 
   * @param tsName_ Name of the tuple space that needs a checkpoint.
   */
  public void requestCheckpoint(String tsName_) {
  	// Duplicate names are dropped, so repeated requests before the wake-up cause one checkpoint.
  	synchronized(_checkpointRequests) { 
  		if (!_checkpointRequests.contains(tsName_)) {
  			_checkpointRequests.addElement(tsName_);
  		}
  	}
  	
  	// Wakes the sleeping thread so the request is handled now, not at the next interval.
  	interrupt();
  }
  
  
  /**
   * Roll back Galaxy and then for each other valid tuple space rollback that.
   * Return the Galaxy object.  If rollback fails for Galaxy then return failure
   * by null.
   */
  public TS rollback(TSServer tsServer_) throws RollbackException {
  	
  	// Assume failure returns null
  	TS galaxyTS = null;
  	String tsName = null;
  	
  	// On a fresh start galaxy stays null, so this returns null and no space is restored.
  	if (!_freshStart) {
  		galaxyTS = Checkpointer.rollback(tsServer_, null, "Galaxy", "MMDB");
  		}
  	    	
  	if (galaxyTS == null) {
		Debug.out("Galaxy Checkpointer.rollback() returned null");
  		return null;
  	}
  	
  	// Set the local version
  	_galaxyTS = galaxyTS;
  	
  	try {
  		// Scan all tuple spaces but look at Galaxy first.
		Tuple galaxyTemplate = TSHGalaxy.galaxyTemplate();
  		Tuple allSpaces = (Tuple) _galaxyTS.command("Scan", galaxyTemplate, null, null, "SuperUser");
  		
  		// Assume two at least and galaxy first.  (Need Admin also).
  		if (allSpaces == null || allSpaces.numberOfFields() < 2) {
  			invalidGalaxy(allSpaces);
  		}
  		
	      for (int i=0; i<allSpaces.numberOfFields(); i++) {
	      	Tuple next = (Tuple) allSpaces.getField(i).getValue();
		  	  
	      	tsName  = (String) next.getField(0).getValue();
		    String tsType  = (String) next.getField(1).getValue();
		    
		    if (i == 0 && !tsName.equals("Galaxy")) {
		    	invalidGalaxy(allSpaces);
		    }
		    if (i == 1 && !tsName.equals("Admin")) {
		    	invalidGalaxy(allSpaces);
		    }
		        
			// Don't rollback galaxy as it is already done.
			if (tsName.equals("Galaxy")) {
			  // Galaxy was already rolled back, so only the restored object is stored in its
			  // tuple.
			  next.getField(3).setValue(_galaxyTS);
		    }
		  
			else {				
		        // Rollback the other spaces.
			    TS ts = null;
		    		    		    
		    	try {
					ts = Checkpointer.rollback(_galaxyTS.tsServer(), _galaxyTS, tsName, tsType);
			    }
			    catch (TupleSpaceException e) {
			    	// ignored; a failed rollback leaves ts null and is handled below.
			    }
		
			    // A space that cannot be restored is removed from Galaxy rather than stopping
			    // recovery.
			    if (ts == null) {
					Debug.out(0, "Failure in rollback for " + tsName +
			                                  " Space will be deleted!");

					// Delete the tuple from Galaxy.
					TupleID id = next.getTupleID();
					Tuple t = new Tuple ();
					t.setTupleID(id);
					_galaxyTS.command("DeleteTupleById", t, null, null, "SuperUser");
				    }
			   	else {
				 	// Field 3 of a galaxy tuple holds the live TS object for that space.
				 	next.getField(3).setValue(ts);
				}
		    } // end of else for Galaxy ts.
	  	} // end of loop through tuple spaces.
  	}	       	  
  	catch (TupleSpaceException e) {
    	Debug.out(0, e);
  		throw new RollbackException("Rollback failure for " + tsName);
  	}

  	return galaxyTS;

  }
  
  /**
   * The main body of the thread. Checkpoint all persistent tuple spaces,
   * then wait for the interval, checkpointing requested spaces whenever
   * the thread is interrupted while waiting.
   * If there is an exception then exit the thread.
   */
  public void run() {
    // Return value unused.
    Runtime.getRuntime();
    while (true) {
      try {
          checkpoint(null);
      } catch (CheckpointException cpe) {
      	Debug.out(0, cpe);
          _stop = true; 
      }

      if (_stop) {
      	  return;
      }
	  // Wait for the interval.
      _sleepTime = _checkpointInterval * 60.0 * 1000.0;
      _wakeTime = System.currentTimeMillis() + _sleepTime;
      // Leftover waits of 10 ms or less are skipped and the next full checkpoint starts.
      while (_sleepTime > 10.0) {
	  	try {
	  		Thread.sleep( (long) _sleepTime);
	  	}
	  	catch (InterruptedException e) {
	  		// Sleep clears the interrupt flag, so it is set again for the request loop below.
	  		interrupt();
	  	}
	  	if (_stop) {
	  		break;
	  	}
	  	// as long as the thread has been interrupted process the request.
	  	while (Thread.interrupted()) {
	  		
	  		// copy and zero out the requests.
	  		Vector v = (Vector) _checkpointRequests.clone();
	  		Enumeration spacesToCheckpoint = v.elements();
	  		// Not done under the _checkpointRequests lock, unlike requestCheckpoint.
	  		_checkpointRequests.removeAllElements();

	  		while (spacesToCheckpoint.hasMoreElements()) {
	  			try {
	  				checkpoint((String) spacesToCheckpoint.nextElement());
	  			} catch (CheckpointException cpe) {
			      	Debug.out(0, cpe);
	  			}
	  		}
	  	}
      	// Recalculate sleep time and take it if it is worth taking.
      	// This approach includes doing in the checkpoints.
      	_sleepTime = _wakeTime - System.currentTimeMillis();
      }
    }
  }
  
  /**
   * Set the Galaxy space used for checkpointing.
   */
  public void setGalaxy(TS galaxy_) {
   _galaxyTS = galaxy_;
	}

  /**
   * Initialize the directory that will be used for checkpointing.
   */
  public static void setUpDirectories(String dirName_) throws CheckpointException {
  	// Two directories, "left" and "right", are made under the given path.
  	_leftCheckpointDirectory = new File(dirName_+File.separator+"left");
  	_rightCheckpointDirectory = new File(dirName_+File.separator+"right");
  	
    // Make the directory
    if (!_leftCheckpointDirectory.isDirectory()) {
      // mkdirs also creates missing parents; failure raises CheckpointMkdir with the path.
      if (!_leftCheckpointDirectory.mkdirs()) {
        throw new CheckpointException("CheckpointMkdir", _leftCheckpointDirectory.toString());
      }
    }
    if (!_rightCheckpointDirectory.isDirectory()) {
      if (!_rightCheckpointDirectory.mkdirs()) {
        throw new CheckpointException("CheckpointMkdir", _rightCheckpointDirectory.toString());
      }
    }
  }
  
  
  /**
   * Used to stop thread gracefully stop the checkpoint manager.
   */
  void shutdown() {
  	_stop = true;
  	// Interrupt cuts the sleep short so the stop flag is seen at once.
  	interrupt();
  }
  
}
