package com.ibm.tspaces.server.util.threadp;

import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.util.LinkList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ThreadPool
extends ThreadFactory
implements TSLogTypes
{

    // Defaults
    public static final int DEFAULT_MAXIMUM_POOL_SIZE = 2000;  //2000
    public static final int DEFAULT_MINIMUM_POOL_SIZE = 1;
    public static final long DEFAULT_WATCHDOG_INTERVAL = 60000 ; //1 minute
    public static final long DEFAULT_THREAD_LIFE = 600000; //10 minutes
    public static final long MAX_TASK_TIME_MEMBERS = 100;
    public static final int POOL_SIZE_INCREMENT = 2;

  
    // Number of pool objects created
    private static long _numPools = 0;

    // Tunables
    private volatile int _maximumPoolSize = DEFAULT_MAXIMUM_POOL_SIZE;
    private volatile int _minimumPoolSize = 0;
    private Object _objWatchdogIntLock = new Object(); 
    private volatile long _watchdogInterval = DEFAULT_WATCHDOG_INTERVAL;  // in milliseconds
    private Object _objThreadLifeLock = new Object(); 
    private volatile long _threadLife = DEFAULT_THREAD_LIFE;              // in milliseconds
    private volatile boolean _shutdown = false;
    private volatile boolean _statistics = true;
    private Thread _watchDogThread = null;
    
    // Statistics
    private Object _objStatisticsLock = new Object(); 
    private LinkList _taskTimeList = new LinkList();
    private volatile long _maximumTaskTime = 0; 
    private volatile long _numTasksProcessed = 0;
    private volatile long _numThreadDeaths = 0;
    private volatile long _numThreadInterrupts = 0;
    private volatile long _numThreadExceptions = 0;

    // Pool for thread objects
    private volatile int _poolSize = 0;
    private Object _objThreadPoolLock = new Object(); 
    /**
     * Static, so every ThreadPool in the process shares one task queue and its blocked count.
     */
    static TaskQueue _TaskQueue = new TaskQueue();

    // Thread Collections
    private final Hashtable _htThreads = new Hashtable();
    private final Hashtable _htExecuting = new Hashtable();
    private final Hashtable _htNotifyComplete = new Hashtable();

    /**
     * Numbers pools from 1 in creation order; the unsynchronized static increment can repeat a
     * number if pools are built on several threads at once.
     */
    private final long _thisPoolNum = ++_numPools;

    private static final String _className = "com.ibm.tspaces.server.util.threadp.ThreadPool";
    private static final TSLogger _log = TSLogger.getLogger();  
    

    /**
    * Use default values
    */
    public ThreadPool() {
    
        /*
        * Maximum pool size will be 2000, 
        * the minimum will be 1,
        *
        * De-allocation is handled by timing out the thread from inactivity,
        * which would normally destroy the thread.
        *
        * Hangs (deadlocks, ect.) would cause the thread to continue living
        *   and never be reused.
        *
        * For every hang that occurs, assuming the pool size is at
        *  maximumslot size, the pool size will increase by two.
        */

        this(DEFAULT_MAXIMUM_POOL_SIZE);
    }    

    /**
    * Use default minimum value, user-specified maximum value
    */
    public ThreadPool(int maxPoolSize_) 
    {
        /*
        * Maximum pool size will be whatever the user passed
        * The minimum will be 1
        * 
        * De-allocation is handled by timing out the thread,
        * which would normally destroy the thread.
        *
        * Hangs (deadlocks, etc) would cause the thread to continue living
        *   and never be reused.
        *
        * For every hang that occurs, assuming the pool size is at
        *  maximum slot size, the pool size will increase by two.
        */

        this(maxPoolSize_, DEFAULT_MINIMUM_POOL_SIZE);
    }


    /**
    * User-specified maximum and minimum values.
    * ??? Can minimum+NonBlockedThreads be greater than maximum?
    *   It will try this...
    */
    public ThreadPool(int maxPoolSize_, int minPoolSize_) 
    {
        // Maximum before minimum: the default minimum of 0 lets any positive maximum pass, then
        // the minimum is checked against it.
        setMaximumPoolSize(maxPoolSize_);
        setMinimumPoolSize(minPoolSize_);    
    }
        


    /**
    * User-tunable parameters
    *  
    * @param maxPoolSize_ maximum number of threads allowed in this pool
    * @param minPoolSize_ minimum number of threads allowed to live in
    *         pool at one time.
    * @param idleThreadLife_ milliseconds before thread is automatically
    *         killed due to inactivity (no blocking).  Note that this does
    *         not end the 'task' if it no longer blocks on the Task Queue.  
    *
    * Minimum threads cannot be greater than Maximum threads.
    */
    public ThreadPool(int maxPoolSize_, int minPoolSize_, long idleThreadLife_) 
    {
        setThreadLife(idleThreadLife_);
        setMaximumPoolSize(maxPoolSize_);
        setMinimumPoolSize(minPoolSize_);    
    }
    
        
    /** return total number of threads in pool, busy and idle */
    public int getPoolSize()
    {
        return _poolSize;
    }
    
        
    /** 
    * Returns thread life in milliseconds
    */
    public long getThreadLife() 
    {
        long l;
        synchronized (_objThreadLifeLock) {
            l = _threadLife;
        }
        return l;
    }


    /** return maximum threads allowed in pool */
    public int getMaximumPoolSize()
    {
        return _maximumPoolSize;
    }


    /**
    * Returns watch dog interval in milliseconds
    */
    public long getWatchDogInterval() 
    {
        long l;
        synchronized (_objWatchdogIntLock) {
            l = _watchdogInterval;
        }
        return l;
    }

    /** return minimum threads allowed in pool */
    public int getMinimumPoolSize() 
    {
        return _minimumPoolSize;
    }
    

    /** return number of tasks processed */
    public long getNumberOfTasksProcessed() 
    {
        return _numTasksProcessed;
    }

    /** return number of blocked (idle) threads */
    public int getIdleThreadCount() 
    {
        return _TaskQueue.checkBlockedCount();
    }

    /** return number of tasks on queue waiting for threads */
    public int getNumberOfQueuedTasks()
    {
        return _TaskQueue.getNumberOfTasksInQueue();
    }

    /** return number of thread deaths */
    public long getNumberOfThreadDeaths() 
    {
        return _numThreadDeaths;
    }
    
    /** return number of thread interruptions */
    public long getNumberOfThreadInterrupts() 
    {
        return _numThreadInterrupts;
    }
    
    /** return number of thread uncaught exceptions */
    public long getNumberOfThreadExceptions() 
    {
        return _numThreadExceptions;
    }

    public long getMaximumTaskTime() 
    {
        long l;
        synchronized (_objStatisticsLock) {
            l = _maximumTaskTime;
        }
        return l;
    }


     /**
    * Get the average run time of the tasks that have been processed
    */
    public long getAverageTaskRunTime()
    {
        long lTotal = 0;
        int size = 0;
        long avg;
        synchronized (_objStatisticsLock) {
            size = _taskTimeList.size();
    
            for (int i = 0; i < size; i++) {
                Long longObj = (Long) _taskTimeList.elementAt( i );
                lTotal += longObj.longValue();
            }
        }

        if (size > 0) {
           // Integer division, e.g. times 3 and 4 average 3; an empty list gives 0, not a divide
           // by zero.
           avg = lTotal / size;
        }
        else {
           avg = 0L;
        }
        
        return avg;
    }



    /** Add run time for the task that has been processed */
    private void addTaskTime( long mSec )
    {
        
        synchronized (_objStatisticsLock) {

            // Keeps only the latest MAX_TASK_TIME_MEMBERS times, dropping the oldest, so the
            // average below covers at most the last 100 tasks; the maximum covers all.
            Long longObj = new Long( mSec );

            _taskTimeList.addElement( longObj );

            if (_taskTimeList.size() > MAX_TASK_TIME_MEMBERS ) {
               _taskTimeList.removeElementAt(0);
            }

            if (mSec > _maximumTaskTime) {
               _maximumTaskTime = mSec;
            }
        }
    }
            
      
        
    /** 
    * Sets thread life in milliseconds
    */
    public void setThreadLife(long milliSeconds_) 
    {
        synchronized(_objThreadLifeLock) {
            _threadLife = milliSeconds_;
        }
    }


    /**
    * Sets pool watch dog interval in milliseconds
    */
    public void setWatchDogInterval(long milliSeconds_) 
    {
        synchronized(_objWatchdogIntLock) {
            _watchdogInterval = milliSeconds_;
        }
    }
     
    
    /**
    * Sets maximum pool size and starts threads if tasks are
    * waiting on queue.
    *
    * This is synchronized so that threads will not create
    * copies that will cause unneeded slots located 
    * beyond maximum slot
    * @param newMaximum maximum number of threads allowed to live
    *        in pool
    */
    public synchronized void setMaximumPoolSize ( int newMaximum )
    {
        // The maximum must be positive and never below the current minimum.
        if (newMaximum <= 0 || newMaximum < _minimumPoolSize )
            throw new IllegalArgumentException(); 
        
        int oldMaximum = _maximumPoolSize;
        int iIncrease = newMaximum - _maximumPoolSize; 
        
        _maximumPoolSize = newMaximum;

        if ( iIncrease > 0 ) {
            // If the pool was below the old maximum, threads could still be made on demand, so
            // none are started here; at the old maximum, up to the added room, capped by queued
            // tasks, e.g. 3 added and 5 queued starts 3.
            if (_poolSize >= oldMaximum) {
               int i = _TaskQueue.getNumberOfTasksInQueue();
               if (i > 0) {
                  int number = Math.min(iIncrease, i );
                  createThreads( number );
               }
            }
        } 
    }



    /**
    * Sets minimum pool size and starts threads, needed to 
    * alleviate potential hung threads.
    * @param newMinimum minimum number of threads allowed to live
    *        in pool
    */
    public synchronized void setMinimumPoolSize ( int newMinimum )
    {
        // The minimum may be zero but never above the current maximum; both setters share the
        // object lock, so the two limits are checked consistently.
        if (newMinimum < 0 || newMinimum  > _maximumPoolSize )
            throw new IllegalArgumentException(); 

        int iIncrease = newMinimum - _minimumPoolSize;  

        _minimumPoolSize = newMinimum;

        if ( iIncrease > 0 ) {
            // It starts the full increase, not newMinimum minus _poolSize, so the pool may go past
            // the new minimum; createThread still caps it at the maximum.
            if (_poolSize < newMinimum) {
               createThreads( iIncrease );
            }     
        }
    }


  
    /**
    * Turn on statistics measurement
    * @param on_off if true, statistics will be gathered
    *               if false, no statistics (minimum overhead)
    */
    public void setStatistics( boolean on_off )
    {
        _statistics = on_off;
        
    }

    /**
    * start watch dog thread with the interval specified.
    * @param msecs_ a watch dog is a thread that runs
    *        continuously and attempts to detect hangs in 
    *        thread pools. If it detects a hang it will
    *        increase the pool size to give the appearance 
    *        of less hangs
    */
    public synchronized void startHangWatchDog( long msecs_ )
    {
        setWatchDogInterval( msecs_ );
        startHangWatchDog();
    }



    public synchronized void startHangWatchDog()
    {
        // Only one watchdog per pool; the old one is interrupted before a new one starts.
        if (_watchDogThread != null)  {
            stopHangWatchDog();
            }
        _watchDogThread = new WatchDog( this );
        _watchDogThread.start();
    } 
   
    

    public synchronized void stopHangWatchDog()
    {
        if (_watchDogThread != null)  {
            _watchDogThread.interrupt();
            _watchDogThread = null;
        }
    }
    
                
    /**
    * This will attempt to kill any tasks waiting on the queue.
    * You will want to call this method before using abortAndInterruptTask()
    *  because the thread is the one to release the client waiting
    *  for the task.
    *
    * @return status. true if task was queued, false if executing 
    *         at the time of call
    */
    public boolean abortQueuedTask( Runnable task_ )
    {
         return abortTaskFromQueue( _TaskQueue, task_ );
    }


    
    /**
    * This will attempt to kill any tasks waiting on the queue.
    * You will want to call this method before using abortAndInterruptTask()
    *  because the thread is the one to release the client waiting
    *  for the task.
    *
    * @return status. true if task was queued, false if executing 
    *         at the time of call
    */
    public boolean abortTaskFromQueue( TaskQueue TaskQueue_, Runnable task_ )
    {
         // Only a task still queued can be removed; a removed task is reported to its notifier as
         // not completed, since no runner will ever report it.
         boolean boolStatus = TaskQueue_.removeTask( task_ );
         if (boolStatus) {
            notifyTaskComplete( task_, false );
         }
        return boolStatus;
    }


    /**
    * Aborts a currently executing task
    *
    * If threds task is blocked on a monitor wait, instead of a timed 
    * wait, 'interrupted' exception will be thrown and presumed won't
    * do anything with it.
    */
    public void abortAndInterruptTask( Runnable task_ )
    {
      
        Object obj;

        // Only an executing task is interrupted. _htExecuting is locked before the pool lock here;
        // any other path taking both must use the same order.
        if ( !abortQueuedTask( task_ )) {
           synchronized( _htExecuting ) {
              obj = _htExecuting.get( task_ );
              if( obj != null ) {
                 TaskRunner tr = (TaskRunner) obj;
                 synchronized(_objThreadPoolLock) {
                    obj = _htThreads.get( tr );
                    if ( obj != null ) {
                       Thread thread = (Thread) obj;
                       thread.interrupt();
                    }
                 }
              }
           }
        }
    }
 

    /**
    * Determines if we need to create new slots, and starts them
    *  via the thread factory
    */
    public boolean createThread( Runnable task)
    {
        synchronized ( _objThreadPoolLock ) {
    
            if( _poolSize < getMaximumPoolSize() ) {
                // The count goes up before the thread starts, under the lock, so racing callers
                // cannot pass the maximum.
                _poolSize++;
                
                TaskRunner taskRunner_= new TaskRunner(task);
                // The runner is the key and the thread the value; endThread removes by runner, and
                // abortAndInterruptTask finds the thread through it.
                Thread thread = getThreadFactory().createThread( taskRunner_ );
            
                _htThreads.put( taskRunner_, thread );
                if(TSLogger.traceOn) _log.text( 532544L, _className, "createThread",
                                                "Started new thread for " + task + 
                                                "- # of Threads= " + _poolSize);
                                                
                thread.start();
                return true;
            }
            else {
                return false;
            }
        }
    }



    /**
    * used only to create min size during startup and until max are
    * reached during main execution
    *
    * @param numberOfThreads number of slots we want created
    * @return number actually created before max reached
    */   
    public int createThreads(int numberOfThreads) 
    {    
        int numberCreated = 0;
        boolean result;

        for (int i = 0; i < numberOfThreads; i++) {
            synchronized ( _objThreadPoolLock ) { 
                result = createThread( null );
                if (result) {
                   numberCreated++;
                }
                else {
                   break;
                }
            }
        }

        return numberCreated;
    }
    


    /**
    * Interrupts all threads in the pool.
    * Will wait for all threads to exit, or for the given time, then return.
    * If there are threads executing and they are not 'blocked'
    * on a monitor wait at the time of their interruption,
    * they will continue to run.
    * 
    * @param maxWaitMsec time to wait for threads to die before
    *        returning, unless all threads have died earlier.
    */
    public void interruptWaitingThreads(long maxWaitMsec) throws InterruptedException
    {
        synchronized(_objThreadPoolLock) {

            if (_poolSize > 0) {
               Enumeration e = _htThreads.elements();
                
               if (TSLogger.traceOn) _log.text(270400L, _className, "interruptWaitingThreads",
                                               "interrupting all waiting threads in pool");
               while (e.hasMoreElements()) {
                   Thread thread = ( Thread ) e.nextElement();

                   //interrupt will only get threads that are blocked
                   //on Object.wait, we must kill them before shutdown
                   //created by the pool that are not being used..
                   if (TSLogger.traceOn) _log.text(532544L, _className, "interruptWaitingThreads",
                                                   "interrupting " + thread.toString());
                   thread.interrupt();
               }
                
               // allow threads a limited time to die
               if (_poolSize > 0) { 
                  if (TSLogger.traceOn) _log.text(270400L, _className, "interruptWaitingThreads",
                                                  "waiting for interrupted threads to complete.." +
                                                  "(" + maxWaitMsec + " ms)");
                  // endThread calls notifyAll when _poolSize reaches zero; wait releases the pool
                  // lock so dying threads can get into endThread.
                  _objThreadPoolLock.wait( maxWaitMsec );
                  if (_poolSize > 0) {
                      _log.text(12352L, _className, "interruptWaitingThreads",
                                    "all threads did not die from interrupt!");
                  }
               }
            }
        }
    }



    /**
    * Interrupts every thread in the pool and waits a limited time
    * for them to die.
    *
    * @param maxWaitMsec time to wait for threads to die before
    *        returning.
    */
    public void stopThreads(long maxWaitMsec) throws InterruptedException    
    {
       Thread thread;
       Iterator iterator_;

 
       synchronized(_objThreadPoolLock) {
    
          if (_poolSize > 0) {
             iterator_ = _htThreads.values().iterator();
                
             if(TSLogger.traceOn) _log.text(270400L, _className, "stopThreads",
                                            "stopping all threads in the pool");
             while ( iterator_.hasNext() ) {
                   thread = (Thread) iterator_.next();
                   if (TSLogger.traceOn) _log.text(532544L, _className, "stopThreads",
                                                   "destroy thread " + thread.toString());
                       _log.debug("???? ThreadPool.stopThreads: thread=" + thread);
                       thread.interrupt();
             }
    
             // allow threads a limited time to die
             if (_poolSize > 0) {
                 if (TSLogger.traceOn) _log.text(270400L, _className, "stopThreads",
                                                 "waiting for stopped threads to die.." +
                                                 "(" + maxWaitMsec + " ms)");
                 _objThreadPoolLock.wait( maxWaitMsec );
                 if (_poolSize > 0) {
                     _log.text(12352L, _className, "stopThreads",
                                   "all threads did not die from Thread.stop()!");
                 }
             }
          }
       }
    }


   
    /**
    * When done, make sure to shutdown the pool to avoid a hang.
    *
    * Wait only for the amount of time specified for clearing out
    * the queue and timing out threads.
    * If any threads or blocked, interrupt them.  This will also interrupt
    * threads that are blocked while executing runnables on the queue.
    *
    * 
    * @param maxWaitInSeconds_ time to allow for remaining tasks
    *        to complete on the queue and threads to die gracefully
    */
    public void shutdown(long maxWaitInSeconds_)
    {  
        // Seconds become milliseconds plus one, e.g. 5 s gives 5001 ms; a 0 argument still gives 1
        // ms, not 0, which Object.wait would treat as waiting forever.
        long maxWaitMsec = ( maxWaitInSeconds_ * 1000 ) + 1;  //+ 1 because if any time left < 1ms, it drops to 0, hence forever!
        
        _shutdown = true;
        // A minimum of zero lets every idle thread end at its next empty wait instead of being
        // kept alive.
        setMinimumPoolSize(0);   //kick out threads graciously
        stopHangWatchDog();      //stop hang detections... we are shutting down

        // With a 1 ms life, idle threads fall out of their wait loop almost at once and end.
        setThreadLife(1);        //only 1ms or wait...

        if (TSLogger.traceOn) _log.text(270400L, _className, "shutdown",
                                        "shutdown called, maxwait in sec: " + maxWaitInSeconds_ );

        try {
         
           //wait for all tasks in queue to complete
           if ( _poolSize > 0 ) {
              // Waiting for the queue only makes sense if threads exist to empty it.
              _TaskQueue.waitUntilEmpty( maxWaitMsec );
           }

           interruptWaitingThreads( maxWaitMsec );

           Runnable Task;

           // the only purpose of this is as a last resort, so that
           // anyone waiting on something won't wait forever
           if ( _TaskQueue.getNumberOfTasksInQueue() != 0) {
              // Tasks still queued after the wait are run on the calling thread so that callers
              // blocked on them are released; a 1 ms wait stops this when the queue is empty.
              while ((Task = _TaskQueue.getFirstTask(1)) != null) {
                 _log.text(12352L, _className, "shutdown",
                               "SHUTDOWN ERROR, manually running task in pool: " + Task );
                 Task.run();     //we know that it is no longer executing 
              }
           }

           // last resort
           if ( _poolSize > 0 ) {
              _log.text(12352L, _className, "shutdown",
                            "SHUTDOWN ERROR, aborting all threads with stop(): " + _poolSize + " threads left." );
              // stopThreads only interrupts again; threads that ignore interrupts keep running,
              // and that is reported below.
              stopThreads( maxWaitMsec );
           }
 
        } 
        catch (InterruptedException ex) {
         //don't care if it was interrupted
        }

      
        if(TSLogger.traceOn)  _log.text(270400L, _className, "shutdown",
                                        "tasks processed= " + getNumberOfTasksProcessed() );

        if ( _TaskQueue.getNumberOfTasksInQueue() != 0) {
           _log.text( 12360L, _className, "shutdown",
                          "ERROR: Tasks left in work queue: " + _TaskQueue.getNumberOfTasksInQueue() + " tasks." );
                       
        }

        if ( _poolSize != 0 ) {  //should be zero from threads dieing
           _log.text( 12360L, _className, "shutdown",
                          "ERROR: Pool threads left running: " + _poolSize + " threads." );
        }
    }


    /**
    * notifys taskNotify objects that task is complete
    */
    private void notifyTaskComplete(Runnable task_, boolean status_)
    {
        Object obj = _htNotifyComplete.remove( task_ );
        if (obj != null) {
            TaskNotify tn = (TaskNotify) obj;
           tn.taskComplete(task_, status_);
        }
    }


    /**
    * allows for notification of completion of a threaded task
    * @param task_ task of runnables we want executed
    * @param taskNotify_ object implementing TaskNotify 
    *        interface for callback events
    */
    public void executeAndNotify(Runnable task_, TaskNotify taskNotify_ )
    {
        // Registered before execute so a fast task cannot finish before its notifier is in place;
        // notifyTaskComplete removes the entry, so each notifier is called at most once.
        _htNotifyComplete.put( task_, taskNotify_ );
        execute( task_ );
    }
    
        
    /**
    * Attempts to execute task using a new thread in the pool, 
    * or places the task on the queue if a thread is idle or the
    * pool is full.
    *
    * @param task_ a runnable task for which you would like a thread to run
    */
    public void execute(Runnable task_)
    {

        //if we are over minimum, threads above minimum
        //will be terminated at their next blocking period
        
        if ( _TaskQueue.getBlockedCount() < 1 ) {
           // A new thread is made only when no thread is blocked on the queue; if the pool is full
           // the task is queued instead.
           if( createThread( task_ ) ) {  //thread took over task
	       return;
           }
        }

        _TaskQueue.putTaskOnQueue( task_ );
    }


    /**
    * Can be called from a thread to indicate that it has ended.
    * It is used to keep the pool count accurate, so that new threads can be
    * added to the pool.
    */
    protected void endThread( TaskRunner taskRunner_ )

    {
       synchronized(_objThreadPoolLock) {
          // Every TaskRunner ends here through its finally block, so each started thread is
          // subtracted exactly once.
          _poolSize--;
          if(TSLogger.traceOn) _log.text(270400L, _className, "endThread",
                                         Thread.currentThread().getName() + " Removed- # of Threads= " + _poolSize );
          _htThreads.remove( taskRunner_ );
          if ( _poolSize == 0 ) {
             // Wakes interruptWaitingThreads and stopThreads, which wait on this lock for the pool
             // to empty.
             _objThreadPoolLock.notifyAll();
          }
       }
    }
    

  
    /**
    * dumps the names of the fields of this object along with
    * their current values and a hashcode identifing this object
    *
    * @return String of this objects runtime data
    */
    public String toStringDump()
    {
       Hashtable h = new Hashtable();
       Class c = getClass();
       Field[] f = c.getDeclaredFields();
       
       for(int i=0; i< f.length; i++) {
          try {
             Object o = f[i].get(this);
             if(o==null) o="null";
             h.put(f[i].getName(), o);
          }
          catch (IllegalAccessException e) {
             h.put(f[i].getName(), "???" );
          }
       }
    
       Enumeration e = _htThreads.elements();
       while (e.hasMoreElements()) {
            Thread thread = (Thread) e.nextElement();
            _log.text(12352L, _className, "toStringDump", "--------------------------------------");
            _log.text(12352L, _className, "toStringDump", "Thread Pool Running " + thread.toString());
       }

        return c.getName() + "@" + hashCode() +
        c.toString() + h;
    }


    /**
    * Attempts to run a method to get a thread custom status if obj_ is a thread
    */
    private String getStringFromObj(Object obj_)
    {  
       String str;
       
       try {
          Class classOfObj = obj_.getClass();
          Method method = classOfObj.getDeclaredMethod( "threadStatus" );
          str = (String) method.invoke( obj_ );
       }
       catch (Exception e) {
          str = obj_.toString();
       }
       
       // Newlines are flattened so each task takes one line in the status vectors.
       return str.replace('\n', ' ');
    }       

    /**
    * returns a string vector of the currently running tasks in pool
    */
    public Vector toSVRunningTasks()
    {
        Vector vector = new Vector();
        Enumeration e = _htExecuting.keys();
        while (e.hasMoreElements()) {
           Object obj = e.nextElement();
           vector.addElement( getStringFromObj( obj ) );
        }
        return vector;
    }



    /**
    * returns a string vector of the currently queued tasks in pool
    */
    public Vector toSVQueuedTasks()
    {
        Vector vector = new Vector();

        //don't run synchronized... blocked threads could get in on us
        Enumeration e = _TaskQueue.elements();
        while (e.hasMoreElements()) {
           Object obj = e.nextElement();        
           vector.addElement( getStringFromObj( obj ) );
        }
        return vector;
    }



    /**
    * create a status string of this object for logging based upon tunables
    */
    public String status()
    {

       StringBuffer sb = new StringBuffer(200);

       sb.append("ThreadPool " + _thisPoolNum + ": ");
       sb.append("Tasks Processed=" + _numTasksProcessed + "  ");
       sb.append("Idle Threads=" + _TaskQueue.checkBlockedCount() + "  ");
       sb.append("Threads=" + _poolSize + "  ");
       sb.append("Queued Tasks=" + _TaskQueue.getNumberOfTasksInQueue() + "\n");
       sb.append("               ");
       sb.append("MinThreads=" + getMinimumPoolSize() + "  ");
       sb.append("MaxThreads=" + getMaximumPoolSize() + "  ");
       sb.append("IdleThreadLife=" + getThreadLife() + "\n");

       return sb.toString();
    }



    /**
    * create a signature string of this object.
    */
    public String toString()
    {
       StringBuffer sb = new StringBuffer(200);
       sb.append("ThreadPool" + _thisPoolNum + ": ");
       return sb.toString();
   }
   
   
   
   /**
   * Threads run the tasks in this thread pool within a task runner
   */
   protected class TaskRunner implements Runnable
   {
    
      private Runnable _firstTask;
      private long _waitTimeStart;
      private String _name;
      private boolean _systemNameSet = true;
      
      
      TaskRunner(Runnable firstTask)
      { 
	   _firstTask = firstTask; 
      }
      
      public void run()
      {
	 // The first task is taken and the field cleared, so the runner keeps no reference to it after
	 // handing it to the loop.
	 long lwaitTime = getThreadLife();
	 Runnable task = _firstTask;
	 Thread thisThread = Thread.currentThread();

	 _firstTask = null;
     
	 _name = thisThread.getName();

	 try {
   
	    do {     	

		    if (task != null) {
			setThreadName(task);
      
			// Maps the task to this runner so abortAndInterruptTask can find the thread; the entry
			// is removed after the run whether or not the task threw.
			_htExecuting.put(task, (TaskRunner)this);   //extra overhead on executions

			try {
			    task.run();
			    notifyTaskComplete(task, true);
			}
			catch (Exception ex)  {  //task died due to exception, let thread live
			    synchronized (_objStatisticsLock) {
				_numThreadExceptions++;
			    }
			    if (!_shutdown)  {
                  _log.text( 12352L, _className + "[TaskRunner]", "run",
                                 "ThreadPool:" + thisThread.getName() + " Thread had an uncaught exception " );
                  _log.exception( 12864L, _className + "[TaskRunner]", "run", ex );
                  notifyTaskComplete(task, false);
			    }
			}
			_htExecuting.remove( task );  
			// Clears any interrupt left by the task or by abortAndInterruptTask, so the next
			// getFirstTask does not throw at once and kill this thread.
			Thread.interrupted(); //clear status
			setThreadName( null );

			if (_statistics) {
			    synchronized (_objStatisticsLock) {
				_numTasksProcessed++;
			    }
			}
		    }
   
      
		    //if am over the max set for pool, kill thread
		    //To avoid synchronizing 'new' tasks,
		    //we can do it in two steps (if our threads exceeds max)
		    if ( _poolSize > _maximumPoolSize ) {
			// The size check is repeated under the pool lock so the common case takes no lock; the
			// unlocked read only decides whether to look again.
			synchronized ( _objThreadPoolLock ) {
                      if ( _poolSize > _maximumPoolSize ) {
                          // Returning here still runs the finally block, so endThread decrements
                          // _poolSize and drops this runner from _htThreads.
                          return;   //the finally block ends the thread
                      }
			}  //release pool lock
		    }
   
		    // The wait start is taken once per idle period, while getThreadLife is reread on every
		    // pass, so a shorter life set by shutdown takes effect within one wait.
		    _waitTimeStart = System.currentTimeMillis(); //in this block, we want to
						 //get wait tunable everytime

		    //We let the thread 'try' to get a task every 'getThreadLife'
		    //until it dies or is assigned one
		    do {
			lwaitTime = getThreadLife();
			task = _TaskQueue.getFirstTask( lwaitTime );
		    } while ( task == null && 
			      (System.currentTimeMillis() - _waitTimeStart) < getThreadLife() );
		
		} while (task != null || _poolSize <= _minimumPoolSize); //will die in while if min reached

	 } 
	 catch (InterruptedException ex) {
	    synchronized (_objStatisticsLock) {
	       _numThreadInterrupts++;
	    }
	    if (!_shutdown)  {
               _log.text( 12352L, _className + "[TaskRunner]", "run",
                              thisThread.getName() + " TaskRunner interrupted exception caught ##" );
               _log.exception( 12352L, _className + "[TaskRunner]", "run", ex );
	       
	       // An interrupt outside shutdown loses this thread, so one replacement is requested;
	       // createThread refuses it if the pool is at its maximum.
	       createThread( null );
	    }
	 } 
	 catch (ThreadDeath ex) {
	    synchronized (_objStatisticsLock) {
	       _numThreadDeaths++;
	    }
	    if(TSLogger.traceOn) _log.text(270400L, _className + "[TaskRunner]", "run",
                                           "---------------------------------------");
	    if(TSLogger.traceOn) _log.text(270400L, _className + "[TaskRunner]", "run",
                                           thisThread.getName() + ": ThreadDeath caught, thread will be stopped ");
 
	    // No replacement during shutdown, since the pool is being drained to zero.
	    if (!_shutdown)   //don't recreate a thread when we are attempting shutdown
                createThread( null );
	 } 
	 catch (Exception ex) {
	    synchronized (_objStatisticsLock) {
               _numThreadExceptions++;
	    }
            _log.text( 12352L, _className + "[TaskRunner]", "run",
                           "Thread died because of unknown exception " );
            _log.exception(12352L, _className + "[TaskRunner]", "run", ex );
   
	    // _poolSize still counts this dying thread, so subtracting one gives the size after it
	    // ends; a replacement is made only if that falls below the minimum.
	    if (_poolSize - 1 < getMinimumPoolSize()) {   //thread being de-lobotimized is not dead yet!
		if(TSLogger.traceOn) _log.text(270400L, _className + "[TaskRunner]", "run",
                        thisThread.getName() + ": creating replacement thread.");
                  createThread( null );
	    }
	} finally {
	    endThread(this);
	}
      }
      

      protected void setThreadName(Object obj_)
      { 
	 // The thread's base name, saved at start, gets the task's name appended, and is restored once
	 // the task ends so names don't pile up.
	 if (obj_ != null && obj_ instanceof ThreadName) {
	    ThreadName tn = (ThreadName)obj_;
	    String strName = tn.getThreadName();
	    Thread.currentThread().setName( _name + strName );
	    _systemNameSet = false;
	 }
	 else if (!_systemNameSet) {
	    Thread.currentThread().setName( _name );
	    _systemNameSet = true;
	 }
      }

   }  //End of the TaskRunner class


   
   /**
   * a thread that runs on the class of the thread pool, 
   * and detects hangs in task execution on the pool, and
   * attempts to fix them.
   */
   protected static class WatchDog extends Thread
   {
      private final ThreadPool pool;
      
      WatchDog(ThreadPool pool) 
      { 
	 this.pool = pool; 
      }
      
    public void run()
      {  
	 //compares last hashcode to current hashcode
	 //if not changed, may be hang
	 long lLastHC = 0;
	 long lCurrentHC = 0;

      
	 try { while (true) {  
		    lCurrentHC = _TaskQueue.getHeadsHashCode();      
              
		    // A zero hash means an empty queue and is never taken as a hang. The same non-zero
		    // head on two checks one interval apart means nothing took it, so the maximum grows by
		    // POOL_SIZE_INCREMENT, for example 2000 to 2002.
		    if ( lCurrentHC != (long)0 && lCurrentHC == lLastHC )  { 
			_log.text( 12352L, _className + "[WatchDog]", "run",
				       "WatchDog says: Possible hang - Raising thread limit by "+
				       Integer.toString(POOL_SIZE_INCREMENT) );
            
			// setMaximumPoolSize starts new threads only when the pool is already at the old
			// maximum and tasks are queued.
			pool.setMaximumPoolSize( pool.getMaximumPoolSize() + POOL_SIZE_INCREMENT );
		    }      
      
		    lLastHC = lCurrentHC;
		    synchronized (this) {
			// Waits on itself with nothing calling notify, so this is a timed sleep that
			// stopHangWatchDog's interrupt can cut short.
			wait( pool.getWatchDogInterval() );
		    }
                 
		    // Checked after each wait so the dog exits within one interval of shutdown even if the
		    // interrupt is missed.
		    if ( pool._shutdown)  {
			return; 
		    }
		}
	 }
         catch (InterruptedException ex) {
	     // An interrupt ends the dog in every case; it is only logged when it did not come from
	     // shutdown.
	     if ( !pool._shutdown )  {
                  _log.text( 12352L, _className + "[WatchDog]", "run",
                                 "WatchDog says: I was interrupted, but not during shutdown--goodbye " );
	     }
	 }
      }
   }  //End of the WatchDog class



   /**
   * Used for grouping and controlling tasks for a task pool.
   */
   public class SubPool
   implements Runnable

   {
      private long _maxThreads;
      private Object _objTILock = new Object();
      private long _currentThreads = 0;
      private TaskQueue _SPTaskQueue = new TaskQueue();
      private Vector _runners = new Vector();   // the threads running this subpool

      public SubPool( long maxThreads_)
      {
	 _maxThreads = maxThreads_;
      }
      
      /**
      * Aborts queued and currently running tasks
      *
      * If thread is blocked on a monitor wait, instead of a timed 
      * wait, 'interrupted' exception will be thrown and ignored
      */
      public void abortAll()
      {
            _SPTaskQueue.removeAll();
            
            // The SubPool is the task key for every runner, so this drops its queued runs, up to
            // _maxThreads; the executing key names one runner only, so each runner is interrupted.
            for (int i=0; i < _maxThreads; i++) {
               abortAndInterruptTask(this);
            }
            for (Enumeration e = _runners.elements(); e.hasMoreElements(); ) {
               ((Thread) e.nextElement()).interrupt();
            }
      }

      public void asyncExecute(Runnable task_)
      {
	 synchronized(_objTILock)
	 {
	    if(TSLogger.traceOn) _log.text(532544L, _className + "[SubPool]", "asyncExecute",
                "new runnable task: " + task_);
	 
               // A new pool thread is asked for only while under this subpool's limit and no
               // subpool runner is waiting on _SPTaskQueue; otherwise the task waits for a running
               // runner to take it.
               if (_currentThreads < _maxThreads && _SPTaskQueue.getBlockedCount() < 1 ) {
		    _SPTaskQueue.putTaskOnQueue(task_);
		    _currentThreads++;
		    if(TSLogger.traceOn) _log.text(532544L, _className + "[SubPool]", "asyncExecute",
                                                   "pool will execute: " + task_);
	         // The SubPool itself is what the parent pool runs; its run method drains
	         // _SPTaskQueue, so each counted slot is one parent task.
	         ThreadPool.this.execute(this);
	    }
	    else {
	        if(TSLogger.traceOn) _log.text(532544L, _className + "[SubPool]", "asyncExecute",
					       "task will be put on queue: " + task_);
                _SPTaskQueue.putTaskOnQueue(task_);
	    }
         }    
      }
      
      
    public void run()
    {
      Runnable task = null;
      Thread thisThread = Thread.currentThread();
      _runners.addElement(thisThread);

           do {   //run our first task, or rentered a cleared task, we need again if task != null
	    if (task != null) {
		  try {
                      if(TSLogger.traceOn) _log.text(1056832L, _className + "[SubPool]", "run",
                                                     "subpool running task: " + task);
		      task.run();
                  }
                  catch (Exception ex) {  //task died due to exception, let thread live
			    synchronized (ThreadPool.this._objStatisticsLock) {
                       _numThreadExceptions++;
			    }
			    if (!_shutdown)  {
                    _log.text( 12352L, _className + "[SubPool]", "run",
                                   "SubPool:" + thisThread.getName() + " Thread had an uncaught exception ");
                    _log.exception( 12864L, _className + "[SubPool]", "run", ex );
			    }
		  }
	       Thread.interrupted(); //clear status
	    }
      
	    // Taking the next task and decrementing _currentThreads under the same lock as
	    // asyncExecute keeps the count true; otherwise asyncExecute could queue a task just as
	    // this runner leaves, and no runner would be started for it.
	    synchronized(_objTILock) {  //we do this to avoid thread between wait and us running doing the task AGAIN
	       try {
                   task = null;   //time to grab next..
		   // A 1 ms wait makes this a poll; an empty queue ends this runner at once.
		   task = _SPTaskQueue.getFirstTask(1);
                   if ( task == null ) {
		       // The slot count drops only when this runner is about to return, which makes room
		       // for asyncExecute to start another.
		       _currentThreads--;
                   }
   
               } 
               catch (InterruptedException ex) {
                  _currentThreads--;
	          synchronized (ThreadPool.this._objStatisticsLock) {
		      _numThreadInterrupts++;
	          }
	          if (!_shutdown)  {
		      _log.text( 12352L, _className + "[SubPool]", "run",
		                     thisThread.getName() + " SubPool interrupted exception caught ##" );
		      _log.exception( 12352L, _className + "[SubPool]", "run", ex );
	          }
               } catch (ThreadDeath ex) {
	          synchronized (ThreadPool.this._objStatisticsLock) {
		      _numThreadDeaths++;
	          }
	          if(TSLogger.traceOn) _log.text(270400L, _className + "[SubPool]", "run", 
                                                 "---------------------------------------");
	          if(TSLogger.traceOn) _log.text(270400L, _className + "[SubPool]", "run",
                                                 thisThread.getName() + ": ThreadDeath caught, thread will be stopped ");
               } catch (Exception ex) {
		  synchronized (ThreadPool.this._objStatisticsLock) {
	              _numThreadExceptions++;
	          }
	          _log.text( 12352L, _className + "[SubPool]", "run", 
                                         "Thread died because of unknown exception ");
	          _log.exception(12352L, _className + "[SubPool]", "run", ex );
	       }
	    }  /*End of sync*/
	 } while ( task != null) ;
      _runners.removeElement(thisThread);
    }  //End of the SubPool run
   }
}
