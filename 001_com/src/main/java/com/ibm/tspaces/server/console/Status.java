package com.ibm.tspaces.server.console;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

/**
 Status is a status source run by the StatusManager: at its time interval (in miliseconds)
 the manager calls update() and writes the tuple it returns to the STATUS space.
 
 **/

public abstract class Status {

	/**
	 * The main tuple name, field 0 of the status tuple.
	 */
	protected String _name;
	/**
	 * Update interval in miliseconds.
	 */
	protected int _interval;

   /**
   @param name is the main tuple name which gets the status update
   @param ms update interval in miliseconds
   */
   public Status(String name, int ms) {
	   // StatusManager uses _name as the key of the tuple it replaces. It updates the status once
	   // at least _interval milliseconds have passed since its last update.
	   _name = name;
	   _interval = ms;
   }

   /** 
   @return the status tuple, or null when there is none to write for this interval
   @exception TupleSpaceException
   */
   public abstract SuperTuple update() throws TupleSpaceException;
}
