/*
 * Registers one shared static handler for the two admin command strings, rejects every attempt to
 * add a downloaded handler or attach another factory, and answers true from handles for any
 * command and argument tuple.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.server.TS;

/**
 * Administration Factory; Used for administrative commands
 */
public class TSFAdmin extends TSFactory {
	//---------------------------------------------------------------------------------------
	private static TSHAdmin handler = new TSHAdmin();

	//---------------------------------------------------------------------------------------
	/*
	 * Create Admin factory and add the handlers it cares about!
	 */
	public TSFAdmin() {
		// Both commands map to the same static handler object, so all Admin factories share it.
		handle("GetCommandList", handler);
		handle("SetUpdateFlag", handler);
	}

	public Tuple addHandler(
		String handlerName,
		String handlerClassName,
		byte[] handlerByteCode,
		String[] supportNames,
		byte[][] supportByteCodes,
		TS theTS)
		throws TSFactoryException {
		throw new TSFactoryException("NoAddHandler", getName());
	}

	public final boolean canAttach(TSFactory f) {
		return false;
	}

	public String getName() {
		String s = "Admin";
		return s;
	}

	/**
	 * Ignores the command and its arguments, so no command string is refused here.
	 */
	public final boolean handles(String commandString, SuperTuple argTuple) {
		return true;
	}

}
