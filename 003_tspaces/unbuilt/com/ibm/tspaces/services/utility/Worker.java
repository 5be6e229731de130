package com.ibm.tspaces.services.utility;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.io.Serializable;

/**
 * Worker participates in the Master-Worker paradigm.
 * Worker waits when connected to a TupleSpace for work
 * to arrive.  _Work_ is performed by taking (removing) the
 * tuple from the TupleSpace, executing it, and writing
 * the result back to the TupleSpace.
 * 
 * Each worker is run
 * as a separate thread.
 */

public class Worker extends Thread {
  public final static String WORKER_TSNAME   = "Worker";
  public final static String WORKER_TSHOST   = "tspaces";
  public final static String WORKER_KEY      = "Work";
  public final static String WORKER_RESULT   = "WorkResult";

  private TupleSpace _ts       = null;
  private String _tsHost     = null;
  private String _tsName     = null;

 public Worker(String tsName, String tsHost, int index) {
    super("Worker-" + index);
    _tsHost     = tsHost;
    _tsName     = tsName;
  }

  public static void main(String argv[]) {
    try {

      String tsName = WORKER_TSNAME;
      String tsHost = WORKER_TSHOST;
      int numWorkers = 2;

      // With no arguments, usage is printed and two workers start with the default space and host.
      if (argv.length == 0) 
        System.out.println("Usage:  Worker [-D] [-h tsHost] [-n tsName] [number]");

      for (int i = 0; i < argv.length; i++) {
        if (argv[i].equals("-D")) {
          Debug.setDebugOn(true);
          TupleSpace.setDebug(true);
        }
        else if (argv[i].equals("-h")) 
          tsHost = argv[++i];
        else if (argv[i].equals("-n")) 
          tsName = argv[++i];
        else {
          try {
            numWorkers = Integer.parseInt(argv[i]);
          }
          catch (NumberFormatException e) {
            // It must be a host name
            tsHost = argv[i];
          }

        }
      }

      System.out.println("Start " + numWorkers + " workers for Space: "
                       + tsName + " at host: " + tsHost);

      Thread t[] = new Thread[numWorkers];
      for(int i = 0; i < numWorkers; i++) {
        t[i] = new Worker(tsName, tsHost, i);
        t[i].start();
      }

      // Wait for all Worker threads to end
      // If they don't stop, the program won't end.
      for(int i = 0; i < numWorkers; i++) {
        // Workers return only after repeated errors, so this join, and the program, waits until
        // every worker has given up.
        t[i].join();
      }

      pause(10);
      TupleSpace.cleanup();
      System.exit(0);
    }
    catch (Exception e) {
        Debug.out("Exception: " + e.getMessage());
    }
    catch (Error err) {
        Debug.out("Error: " + err.getMessage());
    }
  }

  private static void pause(int seconds) {
    try { Thread.sleep(1000*seconds); }
    catch (InterruptedException e) {};
  }

  public void run() {
    Debug.out("Worker starting");
    try {
      // Create template tuple
      Tuple templateTuple = new Tuple (WORKER_KEY, 
                             new Field(String.class),     // Work type
                             new Field(String.class),     // Work id
                             new Field(Eval.class));      // Task to run
      // These settings are static and shared by every worker thread.
      TupleSpace.setConnectionTries(0);
      TupleSpace.setConnectionWaitTime(120);
      Tuple workTuple; 
      Tuple resultTuple; 
      Serializable result;
      String type;
      String id;
      int errorCt = 0;

      while (true) { // Infinite loop that never ends! (almost)
        try {
          if (_ts == null) {
             Debug.out("Connect to Space "
              + _tsName + " at " + _tsHost);
          }
          // A new TupleSpace is made on each pass.
          _ts = new TupleSpace(_tsName, _tsHost);

          Debug.out("Get more work");
          workTuple = _ts.waitToTake(templateTuple);

          if (workTuple == null) {
            Debug.out("Null returned from waitToTake");
            Debug.out("This should not happen. Reissue request");
            // Does not count as an error, so errorCt is unchanged.
            continue;
          }
          
          Debug.out("WorkTuple=" + workTuple);
          Eval task = (Eval)workTuple.getField(3).getValue();
          type      = (String)workTuple.getField(1).getValue();
          id        = (String)workTuple.getField(2).getValue();

          // Run the work as new thread but wait for it to end
          Thread t = new Thread(task, type + "-" + id);
          // Runs the task two priority levels below the worker; the join keeps each worker to one
          // task at a time.
          t.setPriority(t.getPriority() - 2);
          t.start();
          t.join();

          Debug.out("Work ended");
          result = task.getResult();
          Debug.out("Result=" + result);

          // Type and id are copied from the work tuple, so the result can be matched to its
          // request.
          resultTuple = new Tuple(WORKER_RESULT, type, id, result);
          _ts.write(resultTuple);
          // Only consecutive failures count toward the limit below.
          errorCt = 0; 
        }
        catch (Exception tse) { // Print error & continue
          Debug.out(tse);
          tse.printStackTrace();
          // A null _ts makes the next pass log the reconnect.
          _ts = null;

          // Exit this worker if over 4 errors.
          // Specify more or less errors allowed based 
          // on your needs.
          if (errorCt++ > 4) 
            return;
        }
      }
    } catch (TupleSpaceException tse) {
      // Reached when building the template tuple fails, which ends the worker at once.
      Debug.out(tse);
    }
  }

}
