package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.TransactionDeadlockException;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * Test that provokes a transaction deadlock in TSpaces.
 *
 * Two transactions each write one tuple and then try to take the tuple
 * written by the other one, which creates a circular dependency between
 * the two transactions.
 *
 * When a TransactionDeadlockException is received, the transaction is
 * aborted and retried, and the deadlock flag is set.
 */
public class TSTestDeadlock1 extends TSTest implements Runnable {

    //---------------------------------------------------------------------
    // Instance Variables...
    //---------------------------------------------------------------------
    // Indicates which iteration of the test.
    int _counter = 0;

    // All threads use the same tuple space
    static TupleSpace _ts = null;

    // what host is the ts defn't on
    static String host = "localhost";

    // the name of the tuple space
    static String tsName = "tstDeadlock";

    //Results returned by the two threads
    static Tuple _result0 = null;
    /**
     * Written by the worker threads and read by testRun1 only after both have been joined; join
     * provides the visibility, so the fields need not be volatile.
     */
    static Tuple _result1 = null;
    /**
     * Set only on the retry path after a TransactionDeadlockException, so true means at least one
     * side was chosen as the deadlock victim and recovered.
     */
    static boolean _deadlocked = false;

    private Thread _runner;

    String _className = "TSTestDeadlock1";

    /**
     * The instance that takes part in the deadlock. The case for _counter 0 uses this field
     * directly, and it must have been assigned before run() starts.
     */
    TupleSpace _ts1 = null;
    TupleSpace _ts2 = null;

    //---------------------------------------------------------------------
    // Constructors ...
    //---------------------------------------------------------------------
    /**
     * Constructor.
     * @param argv String[]
     * @param testName String
     */
    public TSTestDeadlock1(String[] argv, String testName) {
        super(argv, testName);
    }

    /**
     * Start called for this TestDeadlock Class.
     */
    public void start() {
        pout("----->  Start called for Thread <--------");
        // A second start() on the same object must not launch a second worker, because both
        // workers would run the same side of the deadlock.
        if (_runner == null) {
            _runner = new Thread(this);
            _runner.start();
        } else {
            dout(0, "HEY -- Start was called with a non-NULL thread!!!");
        }
    }

    /**
     * Run.  Each case of the switch performs one side of the deadlock,
     * selected by _counter.
     */
    public void run() {

        TupleSpace ts = null;
        String methodName = _className + ".run()";

        try {

            // _counter picks which side of the deadlock this thread plays: 0 writes "write0" and
            // takes "write1", and 1 does the reverse. Any other value falls through and does
            // nothing.
            switch (_counter) {

                case 0:

                    Transaction trans0 = null;
                    try {

                        //-------------------------------------------------
                        // Start a transaction
                        //-------------------------------------------------
                        trans0 = new Transaction();
                        // The space must be registered with the transaction before beginTrans, so
                        // that the write and take below run under trans0 and stay invisible to the
                        // other transaction until commit.
                        trans0.addTupleSpace(_ts1);
                        trans0.beginTrans();

                        //-------------------------------------------------
                        // Wait a second to make sure they're synced
                        //-------------------------------------------------
                        pause(1000);

                        //-------------------------------------------------
                        // Write one tuple and read another tuple
                        //-------------------------------------------------
                        Tuple write0 = new Tuple("write0");
                        Tuple template0 = new Tuple("write1");
                        try {
                            // Because this write is uncommitted, the other side's take for
                            // "write0" has to wait on trans0, which is half of the circular wait.
                            _ts1.write(write0);
                            Debug.out(methodName + ": Wrote " + write0);

                            //-------------------------------------------------
                            // Wait a bit
                            //-------------------------------------------------
                            pause(1000);

                            //-------------------------------------------------
                            // Now try to take the first tuple.
                            // One of the tuples should return, the other should
                            // cause an exception to be thrown.
                            //-------------------------------------------------
                            Debug.out(methodName + ": issue take for write1");
                            Debug.out("One take should return null and the other an exception");
                            Debug.out(methodName + ": Issue take for " + template0);
                            // This take waits on trans1's uncommitted "write1" while trans1 waits
                            // on "write0", so the server must break the cycle by throwing in one
                            // of the two threads.
                            _result0 = _ts1.take(template0);
                        } catch (TransactionDeadlockException tde) {

                            //-------------------------------------------------
                            // If we receive the Deadly Transaction Exception,
                            // just try again...
                            //-------------------------------------------------
                            Debug.out(0, "Exception: " + tde.getMessage() + " - OK - retry.");
                            try {
                                // The abort can fail if the server has already ended the
                                // transaction while breaking the deadlock. That failure is only
                                // logged so that the retry still runs.
                                trans0.abortTrans();
                            } catch (Exception e) {
                                // Log and continue with the retry.
                                Debug.out(e);
                            }
                            // The retry reuses the same Transaction object. The aborted write0 is
                            // written again because the abort discarded it.
                            trans0.beginTrans();
                            _ts1.write(write0);
                            _result0 = _ts1.take(template0);
                            // The flag is set only after the retried take returns. If the retry
                            // throws, the flag stays false and the outer handler logs the
                            // exception.
                            _deadlocked = true;
                        }

                        //-------------------------------------------------
                        // Tuple was received.  OK.
                        //-------------------------------------------------
                        Debug.out(methodName + ": take returned " + _result0);

                        //-------------------------------------------------
                        // Wait a bit -- then commit.
                        //-------------------------------------------------
                        pause(1000);

                        // Committing only after the pause keeps this transaction's tuples
                        // invisible long enough for the other side to be blocked on them.
                        trans0.commitTrans();

                    } catch (TupleSpaceException tse) {
                        Debug.out(tse);
                        // This abort is outside any inner try, so if it throws a
                        // TupleSpaceException, the outer catch at the end of run() handles it.
                        trans0.abortTrans();
                    }
                    break;

                case 1:

                    Transaction trans1 = null;
                    try {

                        //-------------------------------------------------
                        // Open the space by name on the host.
                        //-------------------------------------------------
                        TupleSpace _ts2 = new TupleSpace(tsName, host);

                        //-------------------------------------------------
                        // Start a transaction
                        //-------------------------------------------------
                        trans1 = new Transaction();
                        trans1.addTupleSpace(_ts2);
                        trans1.beginTrans();

                        //-------------------------------------------------
                        // Wait a bit - try to be the tightest of the two
                        // threads.
                        //-------------------------------------------------
                        pause(1000);

                        //-------------------------------------------------
                        // Write one tuple and take the other.
                        //-------------------------------------------------
                        Tuple write1 = new Tuple("write1");
                        Tuple template1 = new Tuple("write0");
                        try {
                            _ts2.write(write1);
                            Debug.out(methodName + ": Wrote " + write1);

                            //-------------------------------------------------
                            // Wait a bit
                            //-------------------------------------------------
                            pause(1000);

                            //-------------------------------------------------
                            // Now try to take the second tuple.
                            // One of the take requests should succeed, the
                            // other should return null.
                            //-------------------------------------------------
                            Debug.out(methodName + ": Issue take for " + template1);
                            // This is the mirror of the take in case 0. It blocks on trans0's
                            // uncommitted "write0" and completes the cycle.
                            _result1 = _ts2.take(template1);
                        } catch (TransactionDeadlockException tde) {

                            //-------------------------------------------------
                            // If we receive the Deadly Transaction Exception,
                            // just try again.
                            //-------------------------------------------------
                            Debug.out(0, "Exception: " + tde.getMessage() + " - OK - retry.");
                            try {
                                // Unlike case 0, a failed abort here is silently ignored before
                                // the retry.
                                trans1.abortTrans();
                            } catch (Exception e) {
                            }
                            trans1.beginTrans();
                            _ts2.write(write1);
                            Debug.out("Wrote " + write1);
                            _result1 = _ts2.take(template1);
                            _deadlocked = true;
                        }

                        //-------------------------------------------------
                        // Tuple was received - everything OK, but one of the
                        // two ends up here with a NULL result.
                        //-------------------------------------------------
                        Debug.out(methodName + ": take returned " + _result1);

                        //-------------------------------------------------
                        // WAIT about one second, then commit
                        //-------------------------------------------------
                        pause(1000);
                        trans1.commitTrans();

                    } catch (TupleSpaceException tse) {

                        //--------------------------------------------------------
                        // Log the unexpected exception and try to abort trans1.
                        //--------------------------------------------------------
                        Debug.out(tse);
                        trans1.abortTrans();
                    }
                    break;

            } //end switch
        } catch (TupleSpaceException tse) {
            //Should end up here for just a silly exception outside the
            //the trans0, trans1 Exception catcher.
            Debug.out(tse);
        }

        Debug.out("run() finished");
    }

    /**
     * Starts two deadlock worker threads, waits for them to finish,
     * reports their results and checks the contents of the space.
     */
    public boolean testRun1() {

        String methodName = _testName + ".testRun1()";
        dout(3, methodName + ": Entering with no parameters");
        boolean problems = false;
        int numThreads = 2;

        try {

            //-----------------------------------------------------------------
            // Output the version number
            //-----------------------------------------------------------------
            dout(0, "TSpaces Client Version = " + TupleSpace.getVersion());

            //-----------------------------------------------------------------
            // Create two Worker Threads...
            //-----------------------------------------------------------------
            dout(5, methodName + ": Starting TWO threads to run into deadlock.");
            // The workers come from tstDeadlock, not from this class, so the static result fields
            // of this class are set only if tstDeadlock writes them.
            tstDeadlock[] threads = new tstDeadlock[numThreads];
            for (int i = 0; i < numThreads; i++) {
                threads[i] = new tstDeadlock(i);
                threads[i].start();
            }

            //-----------------------------------------------------------------
            // Wait for each of the threads to Finish
            //-----------------------------------------------------------------
            dout(5, methodName + ": Now looking to JOIN the threads.");
            for (int i = 0; i < numThreads; i++) {
                // Both workers must finish before the shared results and the deadlock flag are
                // read.
                threads[i].join();
            }

            //-----------------------------------------------------------------
            // Check the results of the two threads.
            //-----------------------------------------------------------------
            dout(5, methodName + ": One of the results should be null and the other " + " result should be an exception.");
            // A recovered deadlock counts as success even when the other branches would have
            // reported the result values.
            if (_deadlocked) {
                //-----------------------------------------------------------------
                // Everything OK.
                //-----------------------------------------------------------------
                Debug.out(0, methodName + ": Expected results returned.");
                Debug.out(0, methodName + ": The DeadLock Flag is TRUE.");
            } else if (_result0 == null && _result1 == null) {
                //-----------------------------------------------------------------
                // They both returned NULL.  Not expected, but not horrible.
                //-----------------------------------------------------------------
                Debug.out(0, methodName + ": UnExpected null results returned.");
                Debug.out(0, methodName + ": _result0=" + _result0);
                Debug.out(0, methodName + ": _result1=" + _result1);
            } else {
                //-----------------------------------------------------------------
                // Something really bad happened.
                //-----------------------------------------------------------------
                Debug.out(0, methodName + ": Unexpected results!");
                problems = true;
                Debug.out(0, methodName + ": _result0=" + _result0);
                Debug.out(0, methodName + ": _result1=" + _result1);
            }

            //-----------------------------------------------------------------
            // Done -- Output the contents of the TS.
            //-----------------------------------------------------------------
            _ts = new TupleSpace(tsName, host);
            Tuple scanall = new Tuple(new Field(String.class));
            Tuple contents = _ts.multiRead(scanall);
            // The template with one String field matches every one-field String tuple. After both
            // commits, only one of "write0" and "write1" should be left, because one side took the
            // other's tuple. That gives the expected count of 1.
            int count = _ts.countN(scanall);
            Debug.out(methodName + ": TS contains: " + contents);
            Debug.asserted(count == 1);

            Debug.out(methodName + ": TestRun1 finished");

        } catch (Exception e) {
            //Catch any exceptions that occur during the test.
            Debug.out(e);
            problems = true;
        } finally {
            // Unexpected results, a failed assertion or any other exception are reported as failure.
            dout(3, methodName + ": Exiting with result: " + !problems);
        }
        return (!problems);
    }

    /**
     * Main.
     */
    public static void main(String[] argv) {
        String testName = "TSTestDeadlock1";
        String methodName = testName + ".main()";

        try {

            //-------------------------------------------------------------
            // Create the test, and the space -- process the args and
            // Init the test, and check the servers.
            //-------------------------------------------------------------
            TSTestDeadlock1 test = new TSTestDeadlock1(argv, "TSTestDeadlock1");
            test.setUsageString();

            //-------------------------------------------------------------
            // Process the help requests
            //-------------------------------------------------------------
            if (test.processHelp(argv, null) == true) {
                System.exit(0);
            }

            printStartBanner(testName);
            printStep(0, methodName + ": Initialize the test -- check servers, etc");

            if (!test.serverStatus(test._hostName1, test._port1)) {
                dout(0, methodName + ": Server (" + test._hostName1 + ") on port(" + test._port1 + ") is down, testing is not possible.  Exiting...");
                System.exit(1);
            }

            if (!test.serverStatus(test._hostName2, test._port2)) {
                dout(0, methodName + ": Server (" + test._hostName2 + ") on port(" + test._port2 + ") is down, testing is not possible.  Exiting...");
                System.exit(1);
            }

            if (!test.testInit(1)) {
                System.exit(0);
            }

            printStep(2, methodName + ": Run Test One -- test simple replication");
            if (!test.testRun1()) {
                dout(0, testName + ":  Bummer -- Test Run ONE failed");
            }
            printStep(3, methodName + ": Cleanup");
            test.testCleanup();
        } catch (Exception e) {
            dout(0, methodName + ": Exception in main:" + e.getMessage());
        }
        // This line runs even after an exception in main, so "Successful run" is printed either
        // way.
        dout(0, testName + ":  Successful run. ");
        printFinishBanner(testName);
    }
}
