package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.tsmmdb.LMAbortedException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This Administration handler supports the administrative commands available to ADMIN:
 *
 * (1) Get the list of commands that a TupleSpace handles
 * (2) Tell the server that an update request began
 */
public class TSHAdmin extends TSHandler {

	//--- Command strings handled by this handler
	public static final String GET_COMMAND_LIST = "GetCommandList";
	public static final String SET_UPDATE_FLAG = "SetUpdateFlag";

	private TsAclDBase _aclDB = null;
	private Hashtable _userTable = null;

	public AccessAttribute[] attributes(
		String commandString,
		SuperTuple argTuple) {
		// Every command in this handler requires the single "Admin" attribute, whatever the
		// command string or arguments.
		AccessAttribute[] ret = new AccessAttribute[1];
		ret[0] = new AccessAttribute("Admin");
		return ret;
	}

	//-----------------------------------------------------------------------
	/**
	 * Process the administrative commands listed above.
	 * <p><p>
         *@return Tuple containing the result of the command.
         *@see TS
        *@see TSFactory
	 */
	public synchronized SuperTuple command(
		TS ts, // reference to local (ignored)
		String cmdString, // command string
		SuperTuple argTuple, // arguments
		String idString, // clients idString
		TSResponse communicator_, // thread running the command
		String user_)
		throws TSHandlerException, LMAbortedException {
		Thread myThread = Thread.currentThread();
		TS targetTS = null;
		boolean modified = false;
		Tuple retValue = new Tuple(); 
		try {
			// Both commands report modified = false, since neither changes a tuple in the space.
			if (cmdString.equals(GET_COMMAND_LIST)) {
				retValue = getCommandList(argTuple,idString);
				modified = false;
			} else if (cmdString.equals(SET_UPDATE_FLAG)) {
				retValue = setUpdateFlag();
				modified = false;
			} else {
				// Any other command string is rejected, not ignored.
				throw new TSHandlerException("Unsupported Admin command " +
					cmdString);
			}
		} catch(TupleSpaceException e) {
			// A TupleSpaceException is printed, then rethrown as a TSHandlerException that carries
			// only its message.
			e.printStackTrace();
			throw new TSHandlerException(e.getMessage());
		} 

		if (TSLogger.traceOn)System.err.println("retValue = " + retValue);
		return retValue;
	}

	/** List all the commands that the specified TupleSpace handles. */
	private Tuple getCommandList(
		SuperTuple argTuple,
		String idString)
		throws TSHandlerException, LMAbortedException {
		String tsname = "";
		try {
			// The space name comes from the first argument field, and only when the tuple has
			// fields. That value must be a String, or the cast throws ClassCastException.
			if (argTuple.numberOfFields() > 0) {
				tsname = (String) argTuple.getField(0).getValue();
			}
		} catch (TupleSpaceException tse) {
			throw new TSHandlerException(tse.getMessage());
		}
		Tuple result = null;
		TS userTS = null;
		try {
			// A failed lookup is only printed here; the null check below then reports the space as
			// missing.
			userTS = TS.getTS(TSServer.getRef().galaxy(),tsname,idString);
		} catch (TupleSpaceException e) {
                    e.printStackTrace();
		}
		if (userTS == null) {
			System.out.println("Space does not exist");
			throw new TSHandlerException(
				"GetComandList: Space " + tsname + " does not exist");
		}
		Vector cmds = new Vector(20);
		TSFactory factory = userTS.getFactory();
		Enumeration commands = factory.getCommands();
		// Walks the factory chain through nextFactory and collects each factory's commands in
		// chain order. The walk ends at the first factory with no successor. A command offered by
		// two factories is listed twice.
		while (commands != null) {
			while(commands.hasMoreElements()) cmds.addElement(commands.nextElement());
			factory = factory.nextFactory;
			if (factory != null) commands = factory.getCommands(); else commands = null;
		}
		// Each collected element must be a String for this copy. The result tuple gets one field
		// per command.
		String[] cmdArray = new String[cmds.size()];
		commands = cmds.elements();
		int i = 0;
		while(commands.hasMoreElements()) cmdArray[i++] = (String) commands.nextElement();
		try {
			result = new Tuple(cmdArray);
		} catch (TupleSpaceException tse) {
			throw new TSHandlerException(tse.getMessage());
		}
		return result;
	}

	//---------------------------------------------------------------
	// private  -- place to tell server that update request began
	//---------------------------------------------------------------
	private Tuple setUpdateFlag()
		throws TSHandlerException, LMAbortedException {
		Tuple result = new Tuple();
		// Only raises the admin manager's update count; the returned tuple is always empty.
		TSServer.getRef().getAdminManager().incrementUpdateCount();
		return result;
	}
}
