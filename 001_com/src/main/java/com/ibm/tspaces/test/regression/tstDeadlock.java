/*
 * Sets up two transactional clients that each write a tuple and then try to take the other's, to
 * check how the tuple space handles a cross wait between transactions. main optionally reads the
 * space name, host and debug flag, clears the space, starts threads T0 and T1 and joins them. Each
 * thread opens its own TupleSpace, begins a transaction, writes at about 3 seconds, then takes the
 * tuple the other thread wrote inside its uncommitted transaction. A thread whose take throws
 * leaves its case without committing; otherwise it commits and clears the space. main then logs
 * what remains, clears and destroys the space.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class tstDeadlock extends Thread {

    int                       _counter = 0;
    static TupleSpace         _ts = null;
    static String             _host = "localhost";
    static String             _tsName = "tstDeadlock";
    
    static Class stringClass;
    
    /**
     * The counter names the thread T0 or T1 and selects its branch in run.
     */
    protected tstDeadlock(int counter) {
        super("T" + counter);
	_counter = counter;
    }

    // -------------------------------------------

    public static void pause(int time) {
	// An interrupt is swallowed, so a sleep can end early without any signal to the caller.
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
	    case 0:
		TupleSpace ts0 = new TupleSpace(_tsName, _host);
		Transaction trans0 = new Transaction();
		trans0.addTupleSpace(ts0);
		trans0.beginTrans();

		// Both threads wait 3 seconds after beginning, so their writes land at about the same time
		// inside open transactions.
		pause(3000);
		Tuple write0 = new Tuple("write0");
		ts0.write(write0);
		Debug.out("Wrote " + write0);
		// T0 waits 2.5 seconds after its write and T1 waits 3, so T0's take at about 5.5 s comes
		// roughly half a second before T1's at about 6 s.
		pause(2500);

		Debug.out("T0 will issue take for write1");
		Debug.out("T1 will issue take for write0");
		Debug.out("One take should return null and the other an exception");
		Tuple template0 = new Tuple("write1");
		Debug.out("Issue take for " + template0);
		try {
			Tuple r0 = ts0.take(template0);
		    Debug.out("take returned " + r0);
	        } catch (TupleSpaceException tse) {
		    Debug.out("Exception for take caught as expected",tse);
			// Leaves the switch without commitTrans or deleteAll, so only the closing run()
			// finished log follows.
			break;
	        } catch (Exception e) {
		    Debug.out("General Exception",e);
			break;
		}
		Debug.out("Pausing for a second before commit.");
		pause(1000);
		trans0.commitTrans();
		Debug.out("Done with commit transaction, doing deleteAll()");
		ts0.deleteAll();
		Debug.out("Done with DeleteAll");
		break;

	    case 1:
		TupleSpace ts1 = new TupleSpace(_tsName, _host);
		Transaction trans1 = new Transaction();
		trans1.addTupleSpace(ts1);
		trans1.beginTrans();
		pause(3000);
		Tuple write1 = new Tuple("write1");
		ts1.write(write1);
		Debug.out("Wrote " + write1);

		pause(3000);
		Tuple template1 = new Tuple("write0");
		Debug.out("T1 Issue take for " + template1);
		try {
			Tuple r1 = ts1.take(template1);
		    Debug.out("take returned " + r1);
	        } catch (TupleSpaceException tse) {
		    Debug.out("Exception for take caught as expected",tse);
			break;
	        } catch (Exception e) {
		    Debug.out("General Exception",e);
			break;
		}

		Debug.out("Pausing for a second before commit.");
		pause(1000);
		trans1.commitTrans();
		Debug.out("Done with commit transaction, doing deleteAll()");
		ts1.deleteAll();
		Debug.out("Done with DeleteAll");
		break;
	    }
	} catch (TupleSpaceException tse) {
	    Debug.out(0,"tstDeadlock Failed");
		Debug.out(tse.getMessage());
	    Debug.out(tse);
	}
	Debug.out("run() finished");
    }

    // -------------------------------------------------------

    public static void main(String argv[]) {

	if (argv == null) {
	    System.out.println("Weird -- main() argv is null");
	} else {
	    // With fewer than three arguments the defaults localhost and tstDeadlock stay and the
	    // debug setting is left as it was; argv[3] is read only when present.
	    if (argv.length >= 3) {
		_tsName = argv[0];
		_host = argv[1];
		if (argv.length > 3 && argv[3].equals("yes")) {
		    Debug.setDebugOn(true);
		} else {
		    Debug.setDebugOn(false);
		}
	    }
	}
	int numThreads = 2;
	try {
	    _ts = new TupleSpace(_tsName, _host);
	    _ts.deleteAll();
	    pause(1000);
	    tstDeadlock[] threads = new tstDeadlock[numThreads];
	    for (int i = 0; i < numThreads; i++) {
		threads[i] = new tstDeadlock(i);
		threads[i].start();
	    }
	    for (int i = 0; i < numThreads; i++) {
		threads[i].join();
	    }
	    Debug.out("Done joining threads, back in main.");
	    Debug.out("Scanning table to see what is inside.");
	    // Matches any one-field String tuple, which covers write0 and write1 if either was
	    // committed and not cleared.
	    Tuple scanall = new Tuple(new Field(
                                            stringClass == null ? (stringClass = classForName("java.lang.String"))
                                                       : stringClass));
	    Tuple contents = _ts.multiRead(scanall);
	    Debug.out("TS contains: " + contents);
	    Debug.out("Main finished.  Deleting Space Contents.");
	    _ts.deleteAll();
	    Debug.out("DeleteAll finished.  Deleting Space.");
	    _ts.destroy();
	    Debug.out(0,"tstDeadlock ended");
	} catch (Exception e) {
	    Debug.out(0,"tstDeadlock Failed");
	    Debug.out(e);
	}

    }

    /**
     * Wraps Class.forName so the checked ClassNotFoundException becomes a NoClassDefFoundError,
     * letting the lazy stringClass lookup run inside an expression.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException notFound) {
        throw new NoClassDefFoundError(notFound.getMessage());
      }
    }

}
