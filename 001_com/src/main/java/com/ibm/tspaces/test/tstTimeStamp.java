/*
 * Writes two batches of tuples one second apart and queries them by content and by the TimeStamp
 * index. Each batch holds num tuples of the form (batch number, "#i"); the stored timestamp of the
 * last tuple sets a cutoff 5000 ms earlier. The queries then read by template, by template
 * combined with an open-ended range from the cutoff, and by a range up to the cutoff, logging each
 * result. The timing and memory helpers take the heap in use after a garbage collection.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.Range;

/**
 * Test for tuple timestamps and queries on the TimeStamp index.
 */
public class tstTimeStamp implements Runnable {
    // measure time and memory
    static long _startTime;

    static long _startMemory;

    int _counter = 0;

    /**
     * Tuples per batch; it also sets how wide the timestamp window is, since each write is
     * followed by a one-second pause.
     */
    static int num = 5;

    // create test object with given number
    tstTimeStamp(int counter) {
	_counter = counter;
    }

    public void run() {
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
	String tsName = "space";
	String host = "localhost";
	// Created before parsing, so if parsing throws a default config is still passed to the
	// TupleSpace.
	ConfigTuple config = new ConfigTuple();
	try {
	    for (int i = 0; i < argv.length; i++) {
		if (argv[i].equals("?")) {
		    usage();
		    return;
		} else if (argv[i].equals("-D")) {
		    Debug.setDebugOn(true);
		} else if (argv[i].equals("-h")) {
		    i++;
		    host = argv[i];
		} else if (argv[i].equals("-n")) {
		    i++;
		    tsName = argv[i];
		} else if (argv[i].startsWith("-")) {
		    usage();
		    return;
		}
	    }
	    config = new ConfigTuple();
	    // FIFO result order is set, so multiRead results are expected in the order they were
	    // written.
	    config.setOption("ResultOrderFIFO", Boolean.TRUE);
	} catch (Exception e) {
	    Debug.out(e);
	}

	try {
	    int j = 0;
	    System.out.println("Access Space@Server " + tsName + "@" + host);
	    TupleSpace ts = new TupleSpace(tsName, host, config);
	    ts.deleteAll();
	    Tuple test1 = null;
	    TupleID tid = null;

	    // Batch 0 holds (0,"#0") to (0,"#4"); the one-second pauses keep neighbouring timestamps
	    // about 1000 ms apart.
	    for (int i = 0; i < num; i++) {
		test1 = new Tuple(new Integer(j), "#" + i);
		tid = ts.write(test1);
		pause(1000);
	    }
	    // Get timestamp of mid tuple
	    test1 = (Tuple) ts.readTupleById(tid);
	    long mid = test1.getTimeStamp();
	    j++;
	    for (int i = 0; i < num; i++) {
		test1 = new Tuple(new Integer(j), "#" + i);
		tid = ts.write(test1);
		pause(1000);
	    }
	    // Get timestamp of last tuple
	    test1 = (Tuple) ts.readTupleById(tid);
	    long last = test1.getTimeStamp();

	    // Get tuples later then mid tuple
	    mid = last - 5000; // last 5 tuples
	    String indexName = "TimeStamp Index";

	    // chk timestamp index 
	    Tuple index = ts.indexStatus(indexName);
	    Debug.out(0, "Index=" + index);

	    // test matchquery for second
	    Tuple template = new Tuple(new Field(integerClass == null ? (integerClass = classForName("java.lang.Integer"))
		    : integerClass), "#2");
	    Tuple result = ts.multiRead(template);
	    Debug.out(0, result);

	    // test read last 5 seconds and matchquery
	    Range range = new Range(new Long(mid), null);
	    IndexQuery iq = new IndexQuery(indexName, range);
	    MatchQuery mq = new MatchQuery(template);
	    // The AndQuery keeps tuples that pass both the index range and the template, so only
	    // (1,"#2") is expected.
	    AndQuery andq = new AndQuery(iq, mq);
	    result = ts.multiRead(andq);
	    Debug.out(0, result);

	    // test read first 5 seconds 
	    Range range2 = new Range(null, new Long(mid));
	    IndexQuery iq2 = new IndexQuery(indexName, range2);
	    result = ts.multiRead(iq2);
	    Debug.out(0, result);

	    System.exit(0);
	} catch (Exception e) {
	    Debug.out(e);
	}
    }

    /**
     * A garbage collection and a one-second pause come before the baseline, so leftover garbage
     * does not inflate the later difference.
     */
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

    private static long getMemory() {
	Runtime runtime = Runtime.getRuntime();
	Debug.out("mem=" + runtime.totalMemory() + ";" + runtime.freeMemory());
	System.gc();
	pause(1000);
	Debug.out(0, "mem=" + runtime.totalMemory() + ";"
		+ runtime.freeMemory());
	// Memory in use is total heap minus free heap, read after a collection and a one-second pause.
	return (runtime.totalMemory() - runtime.freeMemory());
    }

    private static void pause(int time) {
	try {
	    Thread.sleep(time);
	} catch (Exception e) {
	}

    }

    // loads a class by name for the cached class reference below
    static Class classForName(String className) {
        try {
                return Class.forName(className);
        } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class integerClass;

}
