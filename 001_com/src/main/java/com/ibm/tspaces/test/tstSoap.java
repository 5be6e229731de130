/*
 * Runs TupleSpace operations through the SOAP command implementation and checks the results with
 * Debug assertions. main parses options, checks the server status directly, then switches
 * TupleSpace to the SOAP implementation and proxy and checks the status again. It then starts
 * THREAD_COUNT threads, each running test() on its own space, joins them, cleans up, times a short
 * write run in perfTest() and exits. test() does two transactions of writes, reads, updates and
 * marshalling checks, then registers this object for "Write" events; call() sets _quit, which
 * test() asserts after a pause. The static host and space settings are set by main before any
 * thread starts.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSCmd;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.URLCopy;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.query.MatchQuery;

import java.util.Date;
import java.util.Vector;

/**
 * Tests TupleSpace operations through the SOAP command implementation. <BR>
 */
public class tstSoap extends Thread implements Callback {
    TupleSpace _ts = null;

    int _counter = 0;

    /**
     * Set by call() when an event arrives on this instance; each thread registers itself, so each
     * flag only reflects its own space's events.
     */
    boolean _quit = false;

    /**
     * Shared by startTest() and endTest(); it is only used by perfTest(), which runs after all
     * threads have been joined.
     */
    static long _startTime;

    final static int NUM_WRITE = 10;

    final static int THREAD_COUNT = 2;

    /**
     * Base space name; run() appends the thread counter, giving "tstSoap0" and "tstSoap1" by
     * default.
     */
    static String _tsName = "tstSoap";

    static String _host = "localhost:8200";

    /**
     * Changed by -soap and handed to TupleSpace.setProxy once the SOAP command implementation is
     * selected.
     */
    static String _soapHost = "localhost:8080";

    tstSoap(int counter) {
	_counter = counter;
    }

    public void run() {
	TupleSpace ts = null;
	try {
	    // The counter picks the space; any counter above 1 does nothing, and with THREAD_COUNT at
	    // 2 only cases 0 and 1 occur.
	    switch (_counter) {
	    case 0:
		test(_tsName + "0");
		break;
	    case 1:
		test(_tsName + "1");
		break;
	    default:
		;
	    }
	} catch (Exception e) {
	    Debug.out(0, e);
	}
	Debug.out("run() finished");
    }

    // event callback for "Write" events registered in test()
    public boolean call(String eventName, String tsName, int seqNum,
	    SuperTuple tuple, boolean isException) {
	try {
	    Debug.out("in call for " + eventName + ", TupleSpace = " + tsName
		    + ",Seq #=" + seqNum + ",Tuple=" + tuple
		    + ", isException=" + isException);
	    // A normal event carries the written tuple; the template is ("Key2", String), so field 1
	    // is the data string and "Quit" ends the wait.
	    if (!isException) {
		String data = (String) tuple.getField(1).getValue();
		if (data.equals("Quit"))
		    _quit = true;
	    } else {
		// An exception event carries the Exception in field 0; either kind of exception sets
		// _quit, so test() stops waiting on a close as well.
		Exception e = (Exception) tuple.getField(0).getValue();
		// on a "close" event
		if (e.getMessage().equals("Normal Close")) {
		    Debug.out(0, "Normal close event from server");
		}
		else {
		    Debug.out(0, e);
		}
		_quit = true;
	    }
	} catch (Exception e) {
	    Debug.out(e);
	}
	return false;
    }

    private void test(String tsName_) {
	Transaction trans = new Transaction();
	try {
	    TupleSpace ts = new TupleSpace(tsName_, _host);
	    // The space is emptied first so that the count of 5 checked later depends only on this
	    // run.
	    ts.deleteAll();
	    trans.addTupleSpace(ts);
	    // Start transaction
	    trans.beginTrans();
	    Tuple tuple = new Tuple("a");
	    TupleID tupleID = ts.write(tuple);
	    Debug.out("New TupleID = " + tupleID);
	    Tuple tuple2 = new Tuple("a", new Tuple("b", new Tuple("c"), "d"));
	    ts.write(tuple2);
	    // The template has one String field; it matches ("a") but not tuple2, which has two
	    // fields, so the read must return tuple. The ternary loads the Class once and caches it in
	    // stringClass.
	    Tuple template = new Tuple(new Field(stringClass == null ? (stringClass = classForName("java.lang.String"))
		    : stringClass));
	    Tuple read = ts.read(template);
	    Debug.asserted(tuple.equals(read));
	    Debug.out("read: " + read);
	    // The ID of the stored tuple lets update() replace ("a") with ("b") in place; the same
	    // template then has to find ("b").
	    tupleID = read.getTupleID();
	    Debug.out("Read TupleID = " + tupleID);
	    // Test update
	    Tuple tupleb = new Tuple("b");
	    ts.update(tupleID, tupleb);
	    read = ts.read(template);
	    Debug.asserted(tupleb.equals(read));

	    // test multi write
	    Debug.out("Try multiwrite");
	    // multiWrite gets one tuple that holds three tuples; the count check expects them stored
	    // separately: ("b") and tuple2 plus these 3 make 5.
	    Tuple multiTuple = new Tuple(tuple, tuple2, new Tuple(
		    new Integer(1)));
	    ts.multiWrite(multiTuple);
	    // The first transaction is committed before countAll(), so the count sees the committed
	    // writes.
	    trans.commitTrans();
	    // test countAll
	    int count = ts.countAll();
	    Debug.asserted(count == 5);
	    // test delete
	    ts.deleteAll();
	    // test marshalling
	    trans.beginTrans();

	    // Each added value has a different wrapper or Date type, so it tests how every type is
	    // marshalled by the SOAP path.
	    Tuple tuple3 = new Tuple("ab");
	    tuple3.add(new Integer(1));
	    tuple3.add(new Double(3.48));
	    tuple3.add(new Boolean(true));
	    byte b = 67;
	    tuple3.add(new Byte(b));
	    tuple3.add(new Long(50));
	    tuple3.add(new Character('a'));
	    tuple3.add(new Date());
	    tuple3.add(new Character('b'));
	    ts.write(tuple3);

	    // Test Vector
	    Vector v = new Vector();
	    v.add(new Integer(1));
	    v.add("String");
	    v.add(tuple3);
	    Tuple tuple4 = new Tuple(v);
	    ts.write(tuple4);

	    // Test Arrays
	    String[] stringArray = { "aa", "ab" };
	    Integer[] intArray = { new Integer(1), new Integer(2) };
	    Tuple[] tupleArray = { tuple3 };
	    // The three fields are arrays of String, Integer and Tuple, the last nesting tuple3.
	    Tuple tuple5 = new Tuple(stringArray, intArray, tupleArray);
	    ts.write(tuple5);

	    // test URLCopy
	    URLCopy copy = new URLCopy("tspaces.cfg");
	    Tuple tuple6 = new Tuple(copy);
	    Debug.out(tuple6);
	    ts.write(tuple6);
	    // The template matches on the URLCopy class alone, so the read returns tuple6.
	    template = new Tuple(new Field(urlCopyClass == null ? (urlCopyClass = classForName("com.ibm.tspaces.URLCopy"))
		    : urlCopyClass));
	    Tuple tuple7 = ts.read(template);
	    Debug.out("tuple7.url: " + tuple7);
	    // test MatchQuery read for Vector
	    Tuple mqTemplate = new Tuple(new Field(vectorClass == null ? (vectorClass = classForName("java.util.Vector"))
		    : vectorClass));
	    MatchQuery mq = new MatchQuery(mqTemplate);
	    // A plain template read and a MatchQuery built from the same template must return equal
	    // tuples.
	    Tuple tuple4t = ts.read(mqTemplate);
	    Tuple tuple4mq = (Tuple) ts.read(mq);
	    Debug.asserted(tuple4t.equals(tuple4mq));

	    // test XMLField
	    Tuple tuple8 = new Tuple(new XMLField("<name>aaa</name>"));
	    ts.write(tuple8);
	    // The second transaction is committed before any events are registered.
	    trans.commitTrans();

	    // Test Callback
	    Tuple eventTemplate = new Tuple("Key2", new Field(stringClass == null ? (stringClass = classForName("java.lang.String"))
		    : stringClass));
	    boolean newThread = false;
	    // The returned sequence number is kept so the same registration can be removed at the end.
	    int seqNum = ts.eventRegister("Write", eventTemplate, this,
		    newThread);
	    ts.write("Key2", "data");
	    ts.write("Key2", "Quit");
	    // Waits 5000 ms for the "Quit" write to reach call() before checking _quit.
	    pause(5000);
	    Debug.asserted(_quit, "EventRegister callback failure");
	    ts.eventDeRegister(seqNum);

	    Debug.out(0, "test() OK");
	} // end try
	catch (Exception e) {
	    Debug.out(e);
	    try {
		trans.abortTrans();
	    } catch (TupleSpaceException tse) {
		Debug.out(tse);
	    }
	} catch (Error err) {
	    Debug.out(err); // trap Error cases (IllegalMonitorState and
	    // Assertion failures)
	    try {
		trans.abortTrans();
	    } catch (TupleSpaceException tse) {
		Debug.out(tse);
	    }
	}
    }

    // perfTest: Run 10 writes without a Transaction with Persistence off
    private static void perfTest() {
	// perfTest: writes num tuples ("#0" to "#9") to _tsName with Persistence and ResultOrderFIFO
	// off, timing the loop.
	int num = 10;
	try {
	    Debug.out("Access Space@Server " + _tsName + "@" + _host);
	    ConfigTuple config = new ConfigTuple();
	    config.setOption("Persistence", Boolean.FALSE);
	    config.setOption("ResultOrderFIFO", Boolean.FALSE);
	    TupleSpace.appletEnvironment(true);
	    TupleSpace ts = new TupleSpace(_tsName, _host, config);
	    ts.deleteAll();
	    Debug.out("Start test");
	    startTest();
	    for (int i = 0; i < num; i++) {
		Tuple test1 = new Tuple("#" + i);
		ts.write(test1);
	    }
	    endTest(num + " Tuples written to TS.");
	    // Logs the TSCmd object behind ts, which comes from the implementation chosen in main.
	    TSCmd tscmd = ts.getTSCmd();

	    Debug.out(0, tscmd);
	    TupleSpace.cleanup(ts);
	} catch (Exception e) {
	    Debug.out(e);
	}
    }

    public static void usage() {
	System.out.println("** Command line parameters:");
	System.out.println("**");
	System.out.println("**  java com.ibm.tspaces.test.tstSoap [options]");
	System.out
		.println("**    -h hostname      Host name for server (localhost)");
	System.out.println("**    -n tsname        Space Name");
	System.out
		.println("**    -soap hostname   Host name for tomcat server (localhost:8080)");
	System.out.println("**    -D               Debug output");
    }

    public static void main(String argv[]) {
	Debug.setAssert(true);
	int i = 0;
	try {
	    // -h, -n and -soap read the next argument; if that is missing, the index error is caught
	    // below and parsing stops with the defaults still in place.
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
		} else if (argv[i].equals("-soap")) {
		    i++;
		    _soapHost = argv[i];
		} else if (argv[i].startsWith("-")) {
		    usage();
		    return;
		}
	    }
	} catch (Exception e) {
	    Debug.out(e);
	}

	Debug.out(0, "tstSoap: -soap " + _soapHost + " -h " + _host
		+ " -n " + _tsName);
	try {
	    int count = THREAD_COUNT;
	    // Print the TSPaces status
	    Tuple status = TupleSpace.status(_host);
	    Debug.out("TSpaces status: " + status);
	    if (status.getField(0).getValue().equals("NotRunning")) {
		Debug.out(0, "******** TSPaces Server is not running: ");
		Debug.out(0, "******** " + status.getField(1).getValue());
	    }
	    // From here on TupleSpace calls go through the SOAP implementation and proxy; a NotRunning
	    // status now ends the program after cleanup.
	    TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSoapImpl");
	    TupleSpace.setProxy(_soapHost); // set the soap host to be used
	    status = TupleSpace.status(_host);
	    Debug.out("TSpaces via SOAP status: " + status);
	    if (status.getField(0).getValue().equals("NotRunning")) {
		Debug.out(0, "******** TSpaces via SOAP status is not running");
		Debug.out(0, "******** " + status.getField(1).getValue());
		TupleSpace.cleanup();
		return;
	    }
	    // run two threads
	    Thread[] threads = new Thread[count];
	    // All threads are started before any join, so the two spaces are tested at the same time.
	    for (int i1 = 0; i1 < count; i1++) {
		threads[i1] = new tstSoap(i1);
		threads[i1].start();
	    }
	    for (int i1 = 0; i1 < count; i1++) {
		threads[i1].join();
	    }
	    // The threads' connections are cleaned up before perfTest() opens a new space with the
	    // same SOAP settings.
	    TupleSpace.cleanup();
	    perfTest();
	    System.exit(0);
	} catch (Exception e) {
	    Debug.out(e);
	}
    }

    private static void startTest() {
	_startTime = System.currentTimeMillis();
    }

    private static void endTest(String msg) {
	long totaltime = System.currentTimeMillis() - _startTime;
	Debug.out(0, msg + " Total time =" + totaltime);
    }

    private static void pause(int time) {
	try {
	    // An interruption is swallowed, so the pause may end early.
	    Thread.sleep(time);
	} catch (Exception e) {
	}

    }

    // loads a class by name for the cached class references below
    static Class classForName(String className) {
        try {
                return Class.forName(className);
        } catch (ClassNotFoundException e) {
                // Turning the checked exception into an Error lets the caching ternaries run
                // without try blocks; in test() the Error handler aborts the transaction.
                throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Class caches filled on first use by the ternaries in test().
     */
    static Class stringClass;
    static Class urlCopyClass;
    static Class vectorClass;
 
}
