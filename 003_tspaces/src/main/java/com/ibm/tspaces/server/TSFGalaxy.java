package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.server.TS;

/**
 * This factory takes all the commands for the Galaxy and routes them to the
 * Galaxy handler.
 */
public class TSFGalaxy extends TSFactory {
	//---------------------------------------------------------------------------------------
    // Handler that can route basic command format to specific handlers
	private static TSHGalaxy handler = new TSHGalaxy();
        // static String representing the basic command.
    public static final String PROCESSCMD = "ProcessCommand";

	//---------------------------------------------------------------------------------------
    /*
     * Create Galaxy factory and add the command handlers it cares about!
     */
	public TSFGalaxy() {
		// All six commands go to one handler, which is static and so shared by every instance of
		// this factory.
		handle(PROCESSCMD, handler);
		handle("TupleSpaceExists", handler);
		handle("TSCreate", handler);
		handle("TSDestroy", handler);
		handle("Shutdown", handler);
		handle("Status", handler);
	}

	//---------------------------------------------------------------------------------------
	public Tuple addHandler(
		String handlerName,
		String handlerClassName,
		byte[] handlerByteCode,
		String[] supportNames,
		byte[][] supportByteCodes,
		TS theTS)
		throws TSFactoryException {
		// Always throws; no handler can be added to this factory at run time.
		throw new TSFactoryException("NoAddHandler", getName());
	}

	//---------------------------------------------------------------------------------------
	public final boolean canAttach(TSFactory f) {
		// Always refuses to attach another factory.
		return false;
	}

	//---------------------------------------------------------------------------------------
	public String getName() {
		String s = "Galaxy";
		return s;
	}

	//---------------------------------------------------------------------------------------
	public final boolean handles(String commandString, SuperTuple argTuple) {
		// Returns true for every command and argument tuple, not only the registered names.
		return true;
	}

}
