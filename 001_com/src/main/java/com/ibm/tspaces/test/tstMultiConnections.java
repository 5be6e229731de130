/*
 * Opens many client connections to one tuple space by running separate JVMs. With no name
 * argument, main starts NUM_PROCESSES threads built with the (int, String) constructor. Each one
 * execs "java com.ibm.tspaces.test.tstMultiConnections -D job-Pn", waits, and then copies the
 * child's stderr and stdout to this console. In the child, the name argument sends main down the
 * other branch: its thread writes the name into the space and then sleeps an hour, holding the
 * connection. run picks its path only by whether _name is null.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpace;

import java.io.InputStream;

public class tstMultiConnections extends Thread {
  final static int CONNECTION_DELAY = 60;
  final static int NUM_PROCESSES = 10;

  int         _counter = -1;
  static TupleSpace _ts = null;

  static String host = "localhost";
  static String tsName = "tstMultiConnections";

  String _name = null;
  String _process = null;
  int    _processNum = 0;


  /**
   * Child-mode constructor: setting _name makes run connect and write rather than exec.
   */
  tstMultiConnections(String process, int counter) {
    super("T" + counter);
    _counter = counter;
    _name = process;
    Debug.out("Constructor: " + process + " " + counter);
  }

  /**
   * Parent-mode constructor: _name stays null, so run starts a child process named by _process.
   */
  tstMultiConnections(
    int counter,
    String process) {
    super(process);
    Debug.out("Constructor: " + process);
    _process = process;
    _processNum = counter;

  }

  public void run() {
    TupleSpace ts = null;
    Debug.out("run: " + _name + " " + _counter);
    try
    {
      if (!(_name == null))
      {
        Debug.out("TupleSpace(" + tsName + "," + host + ")");
        TupleSpace ts0 = new TupleSpace(tsName, host);
        // The name string itself is the tuple, e.g. "job-P3".
        ts0.write(_name);
        Debug.out(_name);
        // 60 * 60 * 1000 = 3600000 ms, which is one hour.
        tstMultiConnections.pause(60 * 60 * 1000);
        Debug.out("done");
      }
      else
      {
        Runtime rt = Runtime.getRuntime();
        String cmd[] = {"java", "com.ibm.tspaces.test.tstMultiConnections", "-D",  "job-" + _process};
        Process p = rt.exec(cmd);
				// Readers are staggered by process number, e.g. P9 waits 18 s before reading.
				pause(_processNum*2000);
				Debug.out(_processNum+" Process="+p);
				// stderr is read to its end before stdout, so this thread blocks until the child
				// closes its error stream.
				printstream(p.getErrorStream());
				printstream(p.getInputStream());
      }
    }
    catch (Exception tse)
    {
      Debug.out(tse);
    }
    Debug.out("run() finished");
  }

  public static void main(String argv[])
  {

    int numProcesses = NUM_PROCESSES;
    int numThreads = 1;
    String name = null;
    Debug.setDebugOn(true);
    // process command line flags.
    // needs to be in a try catch block - since invalid flags will throw an
    // exception.
    try
    {
      for (int i = 0; i < argv.length; i++)
      {
        if (argv[i].equals("-D"))
        Debug.setDebugOn(true);
        else if (argv[i].equals("-h"))
        {
          i++;
          host = argv[i];
        }
        else
        name = argv[i];
      }

      Debug.out("Name=" + name);
      if (name == null)
      {
        tstMultiConnections threads[] = new tstMultiConnections[numProcesses];
        for (int i = 0; i < numProcesses; i++)
        {
          threads[i] = new tstMultiConnections(i,"P" + i);
          threads[i].start();
        }
        // Wait for threads to complete
        for (int i = 0; i < numThreads; i++)
        threads[i].join();
        // After a one-minute wait, System.exit also ends any threads still running.
        pause(60 * 1000);
        Debug.out("Done");
        System.exit(0);
      }
      else
      {
        Debug.out("spawned process");
        tstMultiConnections threads[] = new tstMultiConnections[numThreads];
        for (int i = 0; i < numThreads; i++)
        {
          threads[i] = new tstMultiConnections(name, i);
          threads[i].start();
        }

        // Wait for threads to complete
        for (int i = 0; i < numThreads; i++)
          threads[i].join();

        Debug.out("Spawned process exiting");
        System.exit(1);
      }
    } // end try
    catch (Exception e)
    {
      Debug.out(e);
    }

  }

  /**
   * Copies the stream one byte at a time until read returns -1, printing each byte as a char, then
   * closes it.
   */
  public static void printstream(InputStream in)
  {
  	try {
	  	int c;
	  	while((c=in.read())!=-1) {
	  		System.out.print((char)c);
	  	}
	  	in.close();
  	}
  	catch(Exception e) {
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
