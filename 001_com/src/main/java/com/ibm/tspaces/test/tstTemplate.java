/*
 * Provides a skeleton for a threaded TupleSpace test. main parses options, opens the shared static
 * space with persistence and FIFO ordering off and empties it, starts NUM_THREADS threads whose
 * run() only logs its counter, and joins them. After the threads finish it runs test() on a fresh
 * instance, which times three rounds of ten writes to the shared space, then exits.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/**
 * Template for a multi-threaded TupleSpace test. <BR>
 */
public class tstTemplate extends Thread {
    long _startTime;

    long _startMemory;

    // run N threads
    final static int NUM_THREADS = 2;

    static String _tsName = "space";

    static String _host = "localhost";

    /**
     * Set once by main before any thread starts or test() runs; all instances write through it.
     */
    static TupleSpace _ts = null;

    int _counter = 0;

    tstTemplate(int counter) {
	_counter = counter;
    }

    public void run() {
	TupleSpace ts = null;
	try {
	    // Each thread's branch is only a log line, to be replaced by real work.
	    switch (_counter) {
	    case 0:
		Debug.out("Thread 0");
		break;
	    case 1:
		Debug.out("Thread 1");
		break;
	    default:
		;
	    }
	} catch (Exception e) {
	    Debug.out(0, e);
	}
	Debug.out("run() finished");
    }

    public void test() {
	// test Multi Write
	try {
	    // The clock restarts each round, so each printed time covers only that round's 10 writes;
	    // nothing is deleted between rounds, so 30 tuples accumulate.
	    for (int j = 0; j < 3; j++) {
		startTest();
		int num = 10;
		for (int i = 0; i < num; i++) {
		    Tuple test1 = new Tuple("#" + i);
		    _ts.write(test1);
		}
		endTest(num + " Tuples written to TS.");
	    }
	} catch (Exception e) {
	    Debug.out(e);
	}
    }

    public static void usage() {
	System.out.println("** Command line parameters:");
	System.out.println("**");
	System.out.println("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
	System.out
		.println("**    -h hostname      Host name for server (localhost)");
	System.out.println("**         If -h Local then run with Local server");
	System.out.println("**    -n tsname        Space Name");
    }

    public static void main(String argv[]) {
	Debug.setAssert(true);
	int i = 0;
	try {
	    for (; i < argv.length; i++) {
		if (argv[i].equals("?")) {
		    usage();
		    return;
		} else if (argv[i].equals("-D")) {
		    Debug.setDebugOn(true);
		} else if (argv[i].equals("-h")) {
		    i++;
		    _host = argv[i];
		} else if (argv[i].equals("-n")) {
		    i++;
		    _tsName = argv[i];
		} else if (argv[i].startsWith("-")) {
		    usage();
		    return;
		}
	    }
	} catch (Exception e) {
	    Debug.out(e);
	}
	ConfigTuple config = new ConfigTuple();
	config.setOption("Persistence", Boolean.FALSE);
	config.setOption("ResultOrderFIFO", Boolean.FALSE);
	TupleSpace.appletEnvironment(true);
	try {
	    int count = NUM_THREADS;
	    Debug.out("Access Space@Server " + _tsName + "@" + _host);
	    // The space is opened and emptied before the threads start, so they and test() all see the
	    // same empty space.
	    _ts = new TupleSpace(_tsName, _host, config);
	    _ts.deleteAll();
	    Debug.out("Start test");
	    SuperTuple tup = null;
	    // run two threads
	    Thread[] threads = new Thread[count];
	    for (int i1 = 0; i1 < count; i1++) {
		threads[i1] = new tstTemplate(i1);
		threads[i1].start();
	    }
	    for (int i1 = 0; i1 < count; i1++) {
		threads[i1].join();
	    }
	    // test() runs only after every thread has been joined, so its timings do not overlap with
	    // them.
	    tstTemplate t = new tstTemplate(0);
	    t.test();
	    Debug.out("That's all!");
	    System.exit(0);
	} catch (Exception e) {
	    Debug.out(e);
	}
    }

    private void startTest() {
	_startTime = System.currentTimeMillis();
    }

    private void endTest(String msg) {
	long totaltime = System.currentTimeMillis() - _startTime;
	// Results go to System.out directly, so they print whether or not Debug output is on.
	System.out.println(msg + " Time : " + totaltime);
    }

    private static void pause(int time) {
	try {
	    Thread.sleep(time);
	} catch (Exception e) {
	}

    }
}
