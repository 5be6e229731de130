/*
 * Builds one snapshot tuple of thread-pool statistics each time update is called, under the tuple
 * name and interval given to the Status superclass. The constructor rejects a null server and
 * looks up the ThreadPool once through TSReference. update reads each counter from that pool and
 * packs them into a tuple in a fixed order, or returns null when no pool was registered.
 */
package com.ibm.tspaces.server.console;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.util.threadp.ThreadPool;

/**
 ThreadPoolStatus notifies subscribers of thread pool information at a given time interval (in miliseconds).
 
 **/

public class ThreadPoolStatus extends Status {
 	
    
	private TSServer _tsServer;
	/**
	 * Resolved once in the constructor, so a pool registered in TSReference after this object is
	 * built is not seen; a null here makes every update return null.
	 */
	private ThreadPool _threadPool;
	  
	
   /**
   @param tupleName is the main tuple name which gets the status update
   @param frequency update interval in miliseconds
   @param tsServer the server
   @exception NullPointerException if tsServer is null
   */
   public ThreadPoolStatus(String tupleName, int frequency, TSServer tsServer) 
          throws NullPointerException {
	   // The superclass call must come first, so the null check on tsServer runs only after the
	   // Status part is already set up.
	   super(tupleName, frequency);
	   if(tsServer == null) 
		   throw new NullPointerException("TSServer is null in "+getClass().getName()+".ctor()");
	   _tsServer = tsServer;
	   _threadPool = (ThreadPool)TSReference.getRef(ThreadPool.class);
  
   }

   /** 
   @return SuperTuple
   @exception TupleSpaceException
   */
   public SuperTuple update() throws TupleSpaceException {
   	
   		SuperTuple tuple = new Tuple();

		// Callers get null instead of an empty tuple when there is no pool, and must handle it.
		if(_threadPool == null) return null;

	    // Each getter is a separate call, so the values do not form one atomic reading and may
	    // come from slightly different moments while the pool is busy.
	    int poolSize = _threadPool.getPoolSize();
	    int maximumPoolSize = _threadPool.getMaximumPoolSize();
	    int minimumPoolSize = _threadPool.getMinimumPoolSize();
	    int idleThreadCount = _threadPool.getIdleThreadCount();
	    long processedTasks = _threadPool.getNumberOfTasksProcessed();
	    int queuedTasks = _threadPool.getNumberOfQueuedTasks();
	    long exceptions = _threadPool.getNumberOfThreadExceptions();
	    long interrupts = _threadPool.getNumberOfThreadInterrupts();
	    long deaths = _threadPool.getNumberOfThreadDeaths();
	    long idleThreadLife = _threadPool.getThreadLife();
	    long watchDogInterval = _threadPool.getWatchDogInterval();

	    
	    // _name and _interval are inherited from Status; these fields carry no labels, so readers
	    // must find each value by its position.
	    Field type = new Field(_name);
    	Field updateInterval = new Field(_interval);
    	Field poolSizeField = new Field(poolSize);
    	Field maximumPoolSizeField = new Field(maximumPoolSize);
    	Field minimumPoolSizeField = new Field(minimumPoolSize);
    	Field idleThreadCountField = new Field(idleThreadCount);
    	Field processedTasksField = new Field(processedTasks);
    	Field queuedTasksField = new Field(queuedTasks);
    	Field exceptionsField = new Field(exceptions);
    	Field interruptsField = new Field(interrupts);
    	Field deathsField = new Field(deaths);
    	Field idleThreadLifeField = new Field(idleThreadLife);
    	Field watchDogIntervalField = new Field(watchDogInterval);
    	
    	// Field order is the contract: name, interval, then the eleven counters in the order they
    	// were read above, 13 fields in all.
    	tuple.add(type);
      	tuple.add(updateInterval);
      	tuple.add(poolSizeField);
      	tuple.add(maximumPoolSizeField);
      	tuple.add(minimumPoolSizeField);
      	tuple.add(idleThreadCountField);
      	tuple.add(processedTasksField);
      	tuple.add(queuedTasksField);
      	tuple.add(exceptionsField);
      	tuple.add(interruptsField);
      	tuple.add(deathsField);
      	tuple.add(idleThreadLifeField);
      	tuple.add(watchDogIntervalField);

       	return tuple;
   }   
}
