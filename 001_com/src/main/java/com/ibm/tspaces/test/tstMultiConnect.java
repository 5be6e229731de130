/*
 * Exercises two concurrent connections and their cleanup. main stores up to two host names in the
 * static _host0 and _host1 and starts one thread for counter 0 and one for counter 1. run switches
 * on _counter. Thread 0 writes 100 Integer tuples to its space and calls cleanup. Thread 1 clears
 * its space, calls cleanup, opens the space again, writes 50 tuples and calls cleanup again. Each
 * thread logs its own exceptions, and main returns as soon as both have started.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpace;

public class tstMultiConnect implements Runnable {
	static long _startTime;
	static long _startMemory;

	static int num = 5;
	/**
	 * Selects the branch in run; values other than 0 and 1 do no work and only log the finish.
	 */
	int _counter = 0;

	static String _host0 = "Localhost";
	static String _host1 = "localHost";

	tstMultiConnect(int counter) {
		_counter = counter;
	}

	public void run() {
		TupleSpace ts = null;
		try {
			switch (_counter) {
			case 0:
				Debug.out("Thread 0");
				// The space name is built from the host string, e.g. "space_Localhost".
				TupleSpace ts0 = new TupleSpace("space_"+_host0,_host0);
				ts0.deleteAll();
				for (int i=0; i<100; i++) {
					ts0.write(new Integer(i));
				}
				Debug.out("Wrote 100 tuples");
                // cleanup is given this connection's server ID and port, and runs only after all
                // writes are done.
                TupleSpace.cleanup(ts0.getServerID(), ts0.getPort());
                Debug.out("TS0 is done");
				break;
			case 1:
				Debug.out("Thread 1");
				TupleSpace ts1 = new TupleSpace("space_"+_host1,_host1);
				ts1.deleteAll();
				Debug.out("issue Cleanup");
				TupleSpace.cleanup(ts1.getServerID(), ts1.getPort());
				Debug.out("Cleanup complete");
				// After cleanup a new TupleSpace object is opened on the same host, so the later
				// writes go through it.
				ts1 = new TupleSpace("space_"+_host1,_host1);
				ts1.deleteAll();
				for (int i=0; i<50; i++) {
					ts1.write(new Integer(i));
				}
				Debug.out("Wrote 50 tuples");
                TupleSpace.cleanup(ts1.getServerID(), ts1.getPort());
                Debug.out("TS1 is done");
				break;
			}
		} catch (Exception e) {
			Debug.out(0, e);
		}
		Debug.out("run() finished");
	}

	public static void usage() {
		System.out.println("** Command line parameters:");
		System.out.println("**");
		System.out
				.println("**  java com.ibm.tspaces.test.tstMultiConnect [options] host1 host2");
		System.out.println("**    ");
	}

	public static void main(String argv[]) {

		String tsName = "test";
		String host = "localhost";
		ConfigTuple config = new ConfigTuple();
		boolean persistent = true;
		Debug.setAssert(true);

		// process command line flags.
		// needs to be in a try catch block - since invalid flags will throw an
		// exception.
		try {
			for (int i = 0; i < argv.length; i++) {
				if (argv[i].equals("?")) {
					usage();
					return;
				} else if (argv[i].equals("-D"))
					Debug.setDebugOn(true);
				else if (argv[i].startsWith("-")) {
					usage();
					return;
				} else {
					// Plain arguments fill the hosts in pairs: "a b c" sets _host0 "a" and _host1
					// "b", then "c" replaces _host0, leaving "c" and "b".
					_host0 = argv[i];
					if (i + 1 < argv.length)
						_host1 = argv[++i];
				}
			}

			config = new ConfigTuple();
			config.setOption("Persistence", Boolean.FALSE);

		} // end try
		catch (Exception e) {
			Debug.out(e);
		}

		TupleSpace.appletEnvironment(true);
		try {
			// The threads are started and never joined, so main ends while they run.
			for (int i=0; i<2; i++) {
				tstMultiConnect t = new tstMultiConnect(i);
				Thread thread = new Thread(t,"T"+i);
				thread.start();
			}
		} catch(Exception e) {
			Debug.out(e);
		}

	}

	private static void startTest() {
		_startTime = System.currentTimeMillis();
		System.gc();
		pause(1000);
		_startMemory = getMemory();
	}

	private static void endTest(String msg) {
		long totaltime = System.currentTimeMillis() - _startTime;
		long endMemory = getMemory();
		long newMemory = endMemory - _startMemory;

		System.out.println(msg + " Time : " + totaltime + "; Memory: "
				+ newMemory);
	}

	/**
	 * Logs total and free bytes, runs gc, pauses 1 s, logs again, and returns used bytes.
	 */
	private static long getMemory() {
		Runtime runtime = Runtime.getRuntime();
		Debug.out("mem=" + runtime.totalMemory()
				+ ";" + runtime.freeMemory());
		System.gc();
		pause(1000);
		Debug.out(0,"mem=" + runtime.totalMemory()
				+ ";" + runtime.freeMemory());
		return runtime.totalMemory() - runtime.freeMemory();
	}

	private static void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}
}
