package com.ibm.tspaces.server.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.AccessAttribute;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSHandler;
import com.ibm.tspaces.server.TSHandlerException;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TSServerException;
import com.ibm.tspaces.server.util.threadp.ThreadPool;

import java.util.Vector;

/**
 ThreadPoolInfoHandler is a default handler for TSpaces that provides services
 that allows a client to subscribe to thread pool statistics
 
 **/

public class ThreadPoolInfoHandler extends TSHandler {

    /**
     * Command names a client passes as cmdString to command(); they must match exactly, since
     * dispatch uses String.equals.
     */
    public static final String READ_QUEUED_TASKS   = "ReadQueueTasks";
	public static final String READ_RUNNING_TASKS   = "ReadRunningTasks";
    
    public ThreadPoolInfoHandler() {
		Debug.out("ThreadPoolInfoHandler()");
	}
	/**	  
	@param commandString abbreviated Command
	@param argTuple the commands parameter
	@return boolean
	**/ 
	public final boolean handles(String commandString, SuperTuple argTuple){
		// Always true, so this handler accepts every command string; unknown ones are rejected
		// later in command() with STAT001.
		return true;
	}

	public AccessAttribute[] attributes(String cmdString,
		SuperTuple argTuple) throws TSHandlerException {

		AccessAttribute[] admin =
			{ AccessAttribute._ADMIN_ATTRIBUTE };
		AccessAttribute[] read =
		    { AccessAttribute._READ_ATTRIBUTE };
		
		// Only the literal command "Read" needs read access; every other string, including
		// READ_QUEUED_TASKS and READ_RUNNING_TASKS, requires admin.
		if (cmdString.equals("Read"))
			return read;
		else
			return admin;
	}


  /**
     This is the default handler command.  It is the catch all command
     that can execute any name and parameter. 
     @param: ts the tuple space this was called on
     @param: cmdString the command string issued by the client
     @param: argTuple the tuple passed by the client
     @param clientID_ the unique IOHandler ID
     @param communicator_ the TSResponse object for communication to the client
     @param user_ name of the user 
     @exception TSHandlerException for an unknown command or a failure
	 @return result tuple
     */
  public SuperTuple command( TS ts, String cmdString, SuperTuple argTuple,
									 String clientID_, TSResponse communicator_,
									 String user_)
    throws TSHandlerException {
		
		// Replaced on every successful branch, so this empty tuple is never what gets returned.
		SuperTuple retValue = new Tuple();
		try {           
			if (cmdString.equals(READ_QUEUED_TASKS)){
				retValue = getQueuedTasks();
			} else if (cmdString.equals(READ_RUNNING_TASKS)){
				retValue = getRunningTasks();
			} else {
		    	// STAT001 carries the unrecognised command string back to the client.
		    	throw new TSHandlerException("STAT001",cmdString);
			}
		} catch (TupleSpaceException e) {         
	    	// Checked tuple-space failures from the readers, including the missing-server
	    	// TSServerException, are rewrapped as STAT002.
	    	throw new TSHandlerException("STAT002",e);
		}        
        return retValue;	
    }


   /**
      This method reads the Queue Tasks.
      @return SuperTuple 
      @exception TupleSpaceException exception
  */
   protected SuperTuple getQueuedTasks() throws
          TupleSpaceException {
	   
		// Result layout is TYPE, UPDATE INTERVAL, QUEUED TASKS; clients read fields by this
		// position and name.
		SuperTuple tuple = new Tuple();
		Field type = new Field("TYPE","READ QUEUED TASKS");
		// An interval of 0 marks a one-shot reply rather than a periodic status update.
		Field updateInterval = new Field("UPDATE INTERVAL",new Integer(0));
	    Vector queuedTasks = new Vector();
		TSServer tsServer =
			(TSServer)TSReference.getRef(TSServer.class);
		// Without a registered server there is nothing to report, so the request fails instead of
		// returning an empty list.
		if(tsServer == null){
	    	Debug.out("tsServer == null in "+getClass().getName()+".getQueuedTasks()");
	    	throw new TSServerException("STAT003");
	    }
		queuedTasks = ((ThreadPool)TSReference.getRef(ThreadPool.class)).toSVQueuedTasks();
		Field queuedTasksField = new Field("QUEUED TASKS",queuedTasks);		
		tuple.add(type);
	    tuple.add(updateInterval);
		tuple.add(queuedTasksField);
		return tuple;
	}
	
	
	/**
      This method reads the Running Tasks.
      @return SuperTuple 
      @exception TupleSpaceException exception
  */
   protected SuperTuple getRunningTasks() throws
          TupleSpaceException {
	   
	// Same three-field layout as getQueuedTasks, with TYPE naming the running-task request.
	SuperTuple tuple = new Tuple();
	Field type = new Field("TYPE","READ RUNNING TASKS"); 
	Field updateInterval = new Field("UPDATE INTERVAL",new Integer(0));
	Vector runningTasks = new Vector();
	TSServer tsServer =
		(TSServer)TSReference.getRef(TSServer.class);
	if(tsServer == null){
		Debug.out("tsServer == null in "+getClass().getName()+".getRunningTasks()");
		throw new TSServerException("STAT003");
	}
	runningTasks = ((ThreadPool)TSReference.getRef(ThreadPool.class)).toSVRunningTasks();
	Field runningTasksField = new Field("RUNNING TASKS",runningTasks);
		
	tuple.add(type);
    tuple.add(updateInterval);
	tuple.add(runningTasksField);
    return tuple;	
   }

   /**
	Main here for unit tests only.
   */
   public static void main(String[] argv) 
   {
   	String Host = "localhost";
   	String TSName = "STATUS";
   	String MyUserid = "sysadmin"; 
	String MyPassword = "admin";
 
	// Arguments are positional: host, space name, user id, password; any beyond the fourth are
	// reported and ignored.
	for (int i=0; i<argv.length; i++) {
		switch (i) {
		case 0:
                     Host = argv[i];
                     break;

		case 1:
                     TSName = argv[i];
                     break;

		case 2:
                     MyUserid = argv[i];
                     break;

                case 3:
                     MyPassword = argv[i];
                     break;

                default:
                     System.out.println ("Too many parameters"); break;
		}
      }

      Debug.setDebugOn(true);
      TupleSpace.setDebug(true);

		TupleSpace ts = null;

		// Try instantiating a TupleSpace creation like always .
		try {
		// Port 8200 is fixed; only the host and space name come from the arguments.
		ts = new TupleSpace(TSName,Host,8200,
					null,null, MyUserid,MyPassword);

		} catch (Exception e) {
	   Debug.out(e);
       }
	}

  
   
}
