package com.ibm.tspaces.server.console;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.server.TSServer;

/**
 TransactionStatus has the StatusManager calculate the transaction rate at a given time interval (in miliseconds).
 
 **/

public class TransactionStatus extends Status {
 	
	/**
	 * Never assigned in this class.
	 */
	private TSServer _tsServer;
	private StatusManager _statusManager = null;
	private int _frequency;

	
   /**
   @param tupleName is the main tuple name which gets the status update
   @param frequency update interval in miliseconds
   @param statusManager the manager that calculates the transaction rate
   */
   public TransactionStatus(String tupleName, int frequency, StatusManager statusManager) {
	   super(tupleName, frequency);
	   // Kept separately so the same interval is passed to the rate calculation on every update.
	   _frequency = frequency;
	   _statusManager = statusManager;
   }

   /** 
   @return null, the rate is kept by the StatusManager
   */
   public SuperTuple update() {
		// The interval lets the manager turn a count into a rate; with 1000 ms, 50 transactions
		// give 50 per second. A null manager makes this throw.
		_statusManager.calculateTransactionRate(_frequency);
	    return null;
   }   
}
