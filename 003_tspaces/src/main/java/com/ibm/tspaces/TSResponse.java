package com.ibm.tspaces;

import java.security.Principal;
import java.util.Vector;

/** An application which implements the TSServer 
 *  must implement this interface.
 *  Client socket connections will be accessible using
 *  <code> TSResponse </code> 
 */

public interface TSResponse {
	/**
	 * Sends a response to the original invoker of a request
	 *
	 * @param name_ Tuplespace name
	 * @param commandSequence_  
         * @param obj
	 *
	 * @return true if successful
	 */
	public boolean sendResponse(String name_, Integer commandSequence_, SuperTuple obj);


        /**
         * Returns the TSpaces clients
	 * @return Vector of clients
         */
	public Vector getTSpaceClients();

        /**
         * Returns the invoker's identity based on the invoker's or service's
	 * authentication mechanism.
	 *
         * @return Principal
         */
	public Principal getUserPrincipal();
}
