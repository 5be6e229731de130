/*
 * Runs a pool of worker threads that pull work requests from a tuple space, execute them and write
 * back results. main parses the command line, starts the Worker threads, waits for them all to
 * stop, then cleans up connections and exits. Each Worker loops taking tuples that match a
 * four-field template, runs the carried Eval in its own thread, and writes a result tuple tagged
 * with the request's registry and key.
 */
package com.ibm.tspaces.services.utility;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.io.Serializable;

public class Worker extends Thread {

  public static final String WORKER_TSNAME = "Worker";
  public static final String WORKER_TSHOST = "localhost";
  public static final String WORKER_KEY = "Work";
  public static final String WORKER_RESULT = "WorkResult";

  private TupleSpace _ts = null;
  private String _tsHost = null;
  private String _tsName = null;

  public Worker(String tsName, String tsHost, int index) {

    super("Worker-" + index);
    _tsHost = tsHost;
    _tsName = tsName;
  }

  public void run() {

    Debug.out("Worker starting");

    try {

      // Matches tuples whose field 0 is WORKER_KEY: field 1 is the registry, field 2 the key,
      // field 3 the Eval to run.
      Tuple template = new Tuple(
        WORKER_KEY,
        new Field(String.class),
        new Field(String.class),
        new Field(Eval.class));

      TupleSpace.setConnectionTries(0);
      TupleSpace.setConnectionWaitTime(120);

      Tuple req, rsp;
      Eval ev;
      int errorCt = 0;
      // Loops until six failures in a row; only the early return ends it.
      for (; ; ) {
        try {
          if (_ts == null) {
            Debug.out("Connect to Space " + _tsName + " at " + _tsHost);
          }

          _ts = new TupleSpace(_tsName, _tsHost);

          Debug.out("Get more work");
          req = _ts.waitToTake(template);
          if (req == null) {
            Debug.out("Null returned from waitToTake");
            Debug.out("This should not happen. Reissue request");
            continue;
          }

          Debug.out(0, "WorkTuple=" + req);
          ev = (Eval) req.getField(3).getValue();
          String registry = (String) req.getField(1).getValue();
          String key = (String) req.getField(2).getValue();

          Thread t = new Thread(ev, registry + "-" + key);
          t.setPriority(t.getPriority() - 2);
          t.start();
          // Joining before getResult makes sure the Eval has finished before its result is read.
          t.join();
          Debug.out("Work ended");

          Serializable result = ev.getResult();
          Debug.out(0, "Result=" + result);

          // Echoing registry and key lets the requester match this result to its request.
          rsp = new Tuple(WORKER_RESULT, registry, key, result);
          _ts.write(rsp); // write result tuple
          // Each success resets the count, so only consecutive failures end the worker.
          errorCt = 0;
        } catch (Exception tse) {
          Debug.out(tse);

          TupleSpace.cleanup(); // delete down all TupleSpace connections

          _ts = null;

          // give up after six successive failed requests
          if (errorCt++ > 4) {
            return;
          }
        }
      }
    } catch (TupleSpaceException tse) {
      Debug.out(tse);
      _ts = null;
    }

  }

  /**
   * Utility pause method
   * @param seconds the number of seconds to sleep
   */
  private static void pause(int seconds) {
    try {
      sleep(seconds * 1000);
    } catch (InterruptedException ie) {
    }
  }

  public static void main(String[] argv) {

    try {

      String tsName = WORKER_TSNAME;
      String tsHost = WORKER_TSHOST;
      int numWorkers = 2;
      // With no arguments the usage is printed but startup continues with 2 workers on "Worker" at
      // localhost.
      if (argv.length == 0) {
        System.out.println("Usage:  Worker [-D] [-h tsHost] [-n tsName] [number]");
      }

      for (int i = 0; i < argv.length; i++) {
        if (argv[i].equals("-D")) {
          Debug.setDebugOn(true);
          TupleSpace.setDebug(true);
        } else if (argv[i].equals("-h")) {
          // A trailing "-h" or "-n" without a value throws, is caught below, and no workers start.
          tsHost = argv[++i];
        } else if (argv[i].equals("-n")) {
          tsName = argv[++i];
        } else {
          try {
            numWorkers = Integer.parseInt(argv[i]);
          } catch (NumberFormatException nfe) {
            // A bare argument that is not a number is taken as the host, so "Worker 4 server1"
            // starts 4 workers at server1.
            tsHost = argv[i];
          }
        }
      }

      System.out.println("Start " + numWorkers + " workers for Space: " + tsName + " at host: " + tsHost);

      Thread[] t = new Thread[numWorkers];
      for (int i = 0; i < numWorkers; i++) {
        t[i] = new Worker(tsName, tsHost, i);
        t[i].start();
      }
      for (int i = 0; i < numWorkers; i++) {
        t[i].join();
      }

      pause(10);
      TupleSpace.cleanup(); // delete down all TupleSpace connections

      System.exit(0);

    } catch (Exception e) {
      Debug.out("Exception: " + e.getMessage());
    } catch (Error err) {
      Debug.out("Error: " + err.getMessage());
    }

  }
}
