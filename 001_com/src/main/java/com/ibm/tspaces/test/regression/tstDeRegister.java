/*
 * Runs a regression check of event deregistration against a tuple space named by the arguments.
 * main clears the space, then starts four threads of this class whose counter picks a role in run:
 * one writes 20 tuples, two each block to take half of them, and one registers Write and Delete
 * callbacks that land in call. call counts each event in the shared static counters and
 * deregisters Delete on its first Delete event, while the event thread deregisters Write after two
 * hits. After all threads join, main expects an empty space, exactly two Write callbacks and one
 * Delete callback, then clears and destroys the space.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class tstDeRegister implements Runnable, Callback {

    /**
     * Tuples written by the writer thread; each of the two taker threads takes num / 2, so with 20
     * they take 10 each and leave none.
     */
    static int                num = 20;
    int                       _counter = 0;
    static TupleSpace         _ts = null;
    static String             host = "localhost";
    static String             tsName = "tstDeRegister";
    /**
     * Counts of Write and Delete callbacks, raised by call on event threads and read by main and
     * the event thread; main requires 2 and 1.
     */
    static int                callbackW = 0;
    static int                callbackD = 0;
    static Thread             _serverThread = null;
    /**
     * Milliseconds slept before each write; the taker and event threads derive their own sleeps
     * from it.
     */
    static long delay = 500;
    
    // Lazily resolved String class used for field templates
    static Class stringClass;

    /**
     * The counter selects which branch of the switch in run this instance executes.
     */
    tstDeRegister(int counter) {
	_counter = counter;
    }

    /**
     * The seq_ passed with a Delete event is the registration number, so deregistering it at once
     * stops further Delete callbacks, which main checks by requiring callbackD to equal 1.
     */
    public boolean call(String eventName_, String tsName_, int seq_,
			SuperTuple tuple_, boolean isException_) {
	try {
	    Debug.out("tstDeRegister.call: "+eventName_+";"+tsName_+";"+seq_+";"+tuple_+";"+isException_);
	    if (eventName_.equals("Write")) {
		callbackW += 1;

		// The first field of the written tuple decides whether the callback also removes that
		// tuple by its TupleID.
		String f1 = (String) tuple_.getField(0).getValue();
		if ("take".equals(f1)) {
		    // attempt to take this by using the Tuple ID. 
		    TupleID id = tuple_.getTupleID();
		    SuperTuple taken = _ts.takeTupleById(id);
		    if (taken == null) {
			Debug.out(0,"tstDeRegister Failed");
			Debug.out("Test failed doing a takeTupleById");
		    }
		}
	    } else {
		callbackD += 1;
		Debug.out("EventDeregister the Delete");
		_ts.eventDeRegister(seq_);

	    }
	} catch (Exception e) {
	    Debug.out(0,"tstDeRegister Failed");
	    Debug.out(e);
	    
	}
	// Every path, including the exception path, returns false.
	return (false);
    }

    // -------------------------------------------------------

    public static void main(String argv[]) {
	// argv[0] names the space, argv[1] the host, and argv[3] equal to "yes" turns debug output on;
	// argv[2] is not read.
	tsName = argv[0];
	host = argv[1];
	if (argv[3].equals("yes")) {
	    Debug.setDebugOn(true);
	} else {
	    Debug.setDebugOn(false);
	}
	int numThreads = 4;
	try {
	    Debug.out("Create new Space");
	    _ts = new TupleSpace(tsName, host);
	    Debug.out("Do DeleteAll");
	    _ts.deleteAll();
	    pause(1000);
	    Thread[] threads = new Thread[numThreads];
	    for (int i = 0; i < numThreads; i++) {
		threads[i] = new Thread(new tstDeRegister(i));
		threads[i].start();
	    }
	    for (int i = 0; i < numThreads; i++) {
		threads[i].join();
	    }
	    // A single String-typed field matches the one-field string tuples the writer produces;
	    // stringClass is resolved on first use and reused afterwards.
	    Tuple scanall = new Tuple(new Field(
		    stringClass == null ? (stringClass = classForName("java.lang.String"))
				     : stringClass));
	    Tuple contents = _ts.scan(scanall);
	    // With 20 written and 10 taken by each taker, the count should be 0; anything left makes
	    // main log the contents as an error.
	    int count = _ts.countN(new Tuple());
	    if (count > 0) {
		Debug.out("** ERROR: TS contains: " + contents);
	    } else if (callbackW != 2) {
                Debug.out(0,"tstDeRegister Failed");
		Debug.out("** ERROR: Callback Write count incorrect: " + callbackW);
            } else if (callbackD != 1) {
                Debug.out(0,"tstDeRegister Failed");
                Debug.out("** ERROR: Callback Delete count incorrect: " + callbackD);
	    } else {
		Debug.out("OK");
	    }
	    Debug.out("Main finished");
	    _ts.deleteAll();
	    _ts.destroy();

	    Debug.out(0,"tstDeRegister ended");
	} catch (Exception e) {
	    Debug.out(0,"tstDeRegister Failed");
	    Debug.out(e);
	}

    }

    // -------------------------------------------

    public static void pause(long time) {
	try {
	    Thread.sleep(time);
	} catch (java.lang.InterruptedException inte) {
	}
    }

    // -------------------------------------------

    public void run() {
	TupleSpace ts = null;
	try {
	    switch (_counter) {
	    case 0: // write
		TupleSpace ts0 = new TupleSpace(tsName, host);
		// i is declared in the switch block, so it stays in scope for cases 1 and 2, which assign
		// it before use.
		int i = 0;
		for (; i < num; i++) {
		    // Sleeping delay before each write spreads 20 writes over about 10 seconds.
		    pause(delay);
		    Tuple writeit = new Tuple("write" + i);
		    ts0.write(writeit);
		    Debug.out("Wrote " + writeit);
		}

		Debug.out("Wrote " + num + " tuples");
		break;

	    case 1: // read/take
		TupleSpace ts1 = new TupleSpace(tsName, host);
		Tuple template1 = new Tuple(new Field(
                        stringClass == null ? (stringClass = classForName("java.lang.String"))
                                         : stringClass));
		Debug.out("Issue waitToTake for " + template1);
		// waitToTake blocks until a match exists, so this loop ends only after this thread has
		// taken 10 tuples.
		for (i = 0; i < num / 2; i++) {
		    Tuple result = ts1.waitToTake(template1);
		    Debug.out("WaitToTake got " + result);
		}
		pause(3 * delay);
		Debug.out("Read " + num / 2 + " tuples");
		break;

	    case 2: // read/take
		TupleSpace ts2 = new TupleSpace(tsName, host);
		Tuple template2 = new Tuple(new Field(
                        stringClass == null ? (stringClass = classForName("java.lang.String"))
                                         : stringClass));
		Debug.out("Issue waitToTake for " + template2);
		for (i = 0; i < num / 2; i++) {
		    Tuple result = ts2.waitToTake(template2);
		    Debug.out("WaitToTake got " + result);
		}
		pause(2 * delay);
		Debug.out("Read " + num / 2 + " tuples");
		break;
	    case 3: // events
		TupleSpace ts3 = new TupleSpace(tsName, host);
		Tuple template = new Tuple();
		boolean newThread = true;
		// Write is registered through this thread's own connection, Delete through the shared _ts,
		// which is the space call later deregisters Delete on.
		int seq1 = ts3.eventRegister("Write", template, this,
					     newThread);
		newThread = true;
		int seq2 = _ts.eventRegister("Delete", template, this,
					     newThread);

		// Polls every 250 ms until call has seen two Write events, then deregisters Write while
		// the writer keeps writing, so callbackW stays at 2 only if deregistration takes effect.
		while (callbackW < 2) {
		    pause(delay / 2);
		}

		ts3.eventDeRegister(seq1);
		break;
	    case 4: // TakeTupleById tester.
		TupleSpace ts4 = new TupleSpace(tsName, host);
		pause(5000);
		Tuple writeit = new Tuple("take", "Tuple to takeById");
		ts4.write(writeit);
		Debug.out("Wrote " + writeit);
		break;
	    }
	} catch (TupleSpaceException tse) {
	    Debug.out(0,"tstDeRegister Failed");
	    Debug.out(tse);
	}
	Debug.out("run() finished");
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so the inline lazy
     * stringClass expressions can call it without a throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException notFound) {
            throw new NoClassDefFoundError(notFound.getMessage());
        }
    }

}
