/*
 * Stresses concurrent creation of tuple spaces. main destroys any existing "tstMultiCreate" space
 * and exits if it still exists. It then starts 20 threads that all open that same space and call
 * deleteAll, and waits for them. Next it starts 20 threads that each open their own space,
 * "tstMultiCreate0" to "tstMultiCreate19", and destroy it. The counter passed to each thread
 * chooses the operation in run; it does not number the thread.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class tstMultiCreate extends Thread {
  int         _counter = 0;
  static TupleSpace _ts = null;

  static String host = "localhost";
  static String tsName = "tstMultiCreate";

  /**
   * Defaults to the class's space name; a null name passed to the constructor keeps this default.
   */
  String _name = tsName;


  tstMultiCreate(
    int counter,
    String name) {
    // Thread names come from the counter, so every thread in a batch is named "T0" or "T1".
    super("T" + counter);
    _counter = counter;

    if (name != null) {
      _name = name;
    }
  }

  public void run()
  {
    TupleSpace ts = null;

    try
    {
      pause(100);
      ts = new TupleSpace(_name, host);
      Debug.out("ts=" + ts);
      switch (_counter) {
      case 0:
        ts.deleteAll();
        break;
      case 1:
        ts.destroy();
        break;
      }
    }
    catch (TupleSpaceException tse)
    {
      Debug.out(tse);
    }

    Debug.out("run() finished");
  }

  public static void main(String argv[]) {
    int numThreads = 20;
    String tsName = "tstMultiCreate";
    String host = "localhost";

    try
    {
      if (TupleSpace.exists(tsName, host))
      {
        TupleSpace ts = new TupleSpace(tsName,host);
        ts.destroy();
        // A second exists check confirms that the destroy took effect before the test continues.
        if (TupleSpace.exists(tsName, host))
        {
          Debug.out(0,"Failed.  unable to destroy old space");
          System.exit(0);
        }
      }
      pause(1000);
      tstMultiCreate threads[] = new tstMultiCreate[numThreads];
      for (int i=0; i<numThreads; i++)
      {
        // Counter 0 makes all 20 threads call deleteAll on the one shared space.
        threads[i] = new tstMultiCreate(0,tsName);
        threads[i].start();
      }
      // Wait for threads to complete
      for (int i=0; i<numThreads; i++)
      threads[i].join();

      for (int i=0; i<numThreads; i++)
      {
        // Counter 1 makes each thread destroy a space with its own indexed name.
        threads[i] = new tstMultiCreate(1,tsName + i);
        threads[i].start();
      }

      // Wait for threads to complete
      for (int i=0; i<numThreads; i++)
      threads[i].join();
			Debug.out(0,"tstMultiCreate OK");
    }
    catch (Exception e)
    {
      Debug.out(e);
    }
  }

  public static void pause (int time) {
    try {
      Thread.sleep(time);
    }
    catch (InterruptedException inte) {
    }
  }
}
