package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * Description:  TSTestDeleteAll is a test class designed to
 * test the deleteAll function of TupleSpaces.
 *
 * The test can be set up by the constructor, and the thread started
 * and joined elsewhere.
 *
 * Implements Runnable.
 *
 */
public class TSTestDeleteAll extends TSTest implements Runnable {

    //---------------------------------------------------------------------
    // Instance Variables...
    //---------------------------------------------------------------------

    // iteration of the test this object represents.
    private int _iteration = 0;

    // test flavor ?
    private int _flavor = 0;

    /**
     * The name of the class exercised in these tests.
     */
    public static final String CLASSNAME = "TSTestDeleteAll";

    /**
     * The name of this test
     */
    public static final String TESTNAME = "TSTestDeleteAll";

    //---------------------------------------------------------------------
    // Constructors ...
    //---------------------------------------------------------------------
    /**
     * initialization of the iteration object.
     * Standard test initialization procedure.
     *
     * @param argv      invocation args to be processed.
     * @param iteration of this specific object
     * @param flavor of this specific object
     */
    public TSTestDeleteAll(String[] argv, int iteration, int flavor) {

        // The iteration and the flavor are encoded in the test name, so parallel instances can be
        // told apart in the logs.
        super(argv, TESTNAME + ":" + iteration + ":" + flavor);

        // this before local Arg Processing
        localArgProcessing(argv);

        //instance after local arg processing
        _iteration = iteration;
        _flavor = flavor;
    }

    //---------------------------------------------------------------------
    // Start Methods...
    //---------------------------------------------------------------------
    // For the testcase-specific definitions...
    public void XXXX() {
        String methodName = "TSTestDeleteAll.XXXX()";
        Debug.proc(methodName, "enter...");
    }

    // For any command-line argument processing...
    public void localArgProcessing(String argv[]) {
        String methodName = "TSTestDeleteAll.localProcessArgs()";
        Debug.proc(methodName, "enter...");
        Debug.debug(methodName, "Nothing Special to do in Local Processing()");
    }

    public void init() {
        String methodName = "TSTestDeleteAll.init()";
        Debug.proc(methodName, "enter ...");
        Debug.msg(methodName, "Nothing Special needed in init().");
        // Marks the init stage as done in the shared stage table kept by the base class.
        _testStage[INIT_STAGE] = true;
    }

    public Thread start() {
        String methodName = "TSTestDeleteAll.start()";
        Debug.proc(methodName, "enter ...");

        Debug.line(methodName, "----->  Start called for Test Thread (" + _testName + ")<--------");

        // Will be returned
        Thread resultThread = null;

        // Only start a thread if none has been started yet
        if (_runner == null) {
            // Returning the thread lets the caller join it. On a repeated call, null is returned
            // and the error is logged instead.
            _runner = new Thread(this);
            _runner.start();
            resultThread = _runner;

        } else {
            perror(methodName, "Start called with non-NULL thread(" + _testName + ")!!");
        }
        return resultThread;
    }

    //---------------------------------------------------------------------
    // Test Methods
    //---------------------------------------------------------------------
    /**
     * Run.  Sets up the spaces, runs the tests and cleans up.
     */
    public void run() {

        String methodName = "TSTestDeleteAll.run()";

        //---------------------------------------------------------------------
        // Set up the space
        //---------------------------------------------------------------------
        testSetup();

        //---------------------------------------------------------------------
        // Now run a bunch of tests.
        //---------------------------------------------------------------------
        testRun();

        //---------------------------------------------------------------------
        // Now do the ugly stuff
        //---------------------------------------------------------------------
        testCleanup();

        pout("testName(" + _testName + ") done.");
    }

    /**
     * Test Setup
     */
    public boolean testSetup() {
        String methodName = "TSTestDeleteAll.testSetup()";
        Debug.proc(methodName, "enter...");

        // The test methods address spaces by index into this array, and the index matches
        // _tsArray: test1 uses 0, test3 uses 2 and test4 uses 3. Index 1 is built but never
        // exercised. Any reorder must keep these indices in step.
        _spaceNames = new String[]{"DelAllSpace1", "DelAllSpace2", "DelAllSpace3", "DelAllSpace4"};
        try {
            // A false result from buildSpaces becomes an assertion failure, so testSetup returns
            // false and never continues with missing spaces.
            Debug.asserted(buildSpaces(_spaceNames), "buildSpaces() failed.");
            return true;
        } catch (Exception e) {
            Debug.error(methodName, "Problems in testSetup, building spaces.", e);
            return false;
        }
    }

    /**
     * Test Run.  Master run method calls all the sub tests.
     */
    public void testRun() {

        String methodName = "TSTestDeleteAll.testRun()";
        Debug.proc(methodName, "enter...");

        Debug.line(methodName, "Starting Test Run.");
        // The order matters. test1 and test2 leave space 0 empty, test3 relies on space 2 being
        // empty, and test4 fills space 3 last.
        test1();
        test2();
        test3();
        test4();

        Debug.line(methodName, "Done with Test Run.");
    }

    /**
     * Write 100 tuples, then delete them all.
     */
    private boolean test1() {

        String methodName = "TSTestDeleteAll.test1()";
        Debug.proc(methodName, "enter...");

        //Track the result
        boolean result = true;

        //index of the TupleSpace 0, _tsName[0], _ts[0]
        int index = 0;
        TupleSpace ts = _tsArray[index];
        String spaceName = this._spaceNames[index];

        //test specific definitions
        int insertTupleCount = 100;
        int deleteTupleCount = 0;
        int resultCount = 0;
        try {
            /*
             * Create 100 normal tuples
             * - write to ts
             * - delete all from ts
             */
            Tuple[] tuples = buildTuples(insertTupleCount, "regular");
            Debug.asserted(tuples != null, "BuildGenericTuples returned null.");
            Debug.asserted(writeTuples(spaceName, tuples) != null,
                    "Problems writing tuples");

            /*
             * Now Delete them
             */
            Debug.msg(methodName, "Deleting ALL tuples");
            // deleteAll returns the number of tuples removed, so with a fresh space it must equal
            // the 100 written.
            deleteTupleCount = ts.deleteAll();

            /*
             * Returns number of tuples deleted.
             */
            Debug.msg(methodName, "Delete Count (" + deleteTupleCount + ")");
            Debug.asserted(insertTupleCount == deleteTupleCount,
                    "insert(" + insertTupleCount + ")  " + "and delete(" + deleteTupleCount + ") do not match.");

            /*
             * Now count tuples
             * should be zero
             */
            resultCount = ts.countAll();

            /*
             * result count should be ZERO
             */
            Debug.asserted(resultCount == 0, "Result Count(" + resultCount + ") " + "should be zero. ");

            /*
             * Call deleteAll again.
             * - OK -- Nothing to delete,
             * - should return zero.
             */
            Debug.msg(methodName, "Deleting ALL tuples again.");
            // A deleteAll on an empty space is expected to succeed and return 0, not to throw.
            deleteTupleCount = ts.deleteAll();

            /*
             * Returns number of tuples deleted.
             */
            Debug.msg(methodName, "Delete Count (" + deleteTupleCount + ")");
            Debug.asserted(deleteTupleCount == 0,
                    "delete count(" + deleteTupleCount + ") should be ZERO.");
        } catch (TupleSpaceException tse) {
            Debug.error(methodName, "TupleSpace Problems in test1.", tse);
            result = false;
        } catch (Exception e) {
            Debug.error(methodName, "General Problems in test1.", e);
            result = false;
        }
        Debug.proc(methodName, "done with test(" + methodName + "), "
                + "  result(" + result + ")");
        return result;
    }

    /**
     * Write 100 tuples, then delete them all, 10 times in a row.
     */
    private boolean test2() {

        String methodName = "TSTestDeleteAll.test2()";
        Debug.proc(methodName, "enter...");

        boolean result = true;
        for (int i = 0; i < 10; i++) {
            // Each pass reuses space 0, so every pass depends on the previous deleteAll having
            // emptied it. The loop stops at the first failed pass.
            result = test1();
            if (!result) {
                break;
            }
        }
        return result;
    }

    /**
     * Call Delete All 10 times in a row.
     */
    private boolean test3() {

        String methodName = "TSTestDeleteAll.test3()";
        Debug.proc(methodName, "enter...");

        //Track the result
        boolean result = true;

        //index of the TupleSpace 2, _tsName[2], _ts[2]
        int index = 2;
        TupleSpace ts = _tsArray[index];
        String spaceName = this._spaceNames[index];

        //test specific definitions
        int resultCount = 0;
        int deleteTupleCount = 0;
        try {
            /*
             * Check current count.
             * - it should be zero
             */
            resultCount = ts.countAll();
            // A non-empty space here means an earlier run left tuples behind. It is cleared first,
            // so that the zero checks below test only repeated deleteAll calls.
            if (resultCount > 0) {
                Debug.debug(methodName, "Oops, The Space should be empty. "
                        + "Instead, "
                        + " there are (" + resultCount + ") tuples in it. "
                        + " Calling " + " deleteAll() first to clear out the space.");

                /*
                 * Clear out the tuples...
                 */
                deleteTupleCount = ts.deleteAll();
                Debug.asserted(resultCount == deleteTupleCount,
                        "DeleteTupleCount(" + deleteTupleCount + ") should "
                        + "match " + "Count(" + resultCount + ")");
            }

            /*
             * Now call deleteAll 10 times in a row.
             * All should return zero.
             */
            for (int i = 0; i < 10; i++) {
                deleteTupleCount = ts.deleteAll();
                Debug.asserted(deleteTupleCount == 0,
                        "DeleteCount(" + deleteTupleCount + ") should be"
                        + " ZERO.");
            }
        } catch (TupleSpaceException tse) {
            Debug.error(methodName, "TupleSpace Problems in test1.", tse);
            result = false;
        } catch (Exception e) {
            Debug.error(methodName, "General Problems in test1.", e);
            result = false;
        }
        Debug.proc(methodName, "done with test(" + methodName + "), "
                + "  result(" + result + ")");
        return result;
    }

    /**
     * Big Boy test.  Write 100,000 tuples to the space, time insertion.
     * Delete 100,000 tuples, time deletion.
     */
    private boolean test4() {

        String methodName = "TSTestDeleteAll.test4()";
        Debug.proc(methodName, "enter...");

        //Track the result
        boolean result = true;

        //index of the TupleSpace 3, _tsName[3], _ts[3]
        int index = 3;
        TupleSpace ts = _tsArray[index];
        String spaceName = this._spaceNames[index];

        //test specific definitions
        int totalInsertTupleCount = 100000;
        int iterations = 10;
        // 10 batches of 10000 give the 100000 tuples that the messages and the per-tuple division
        // assume. Changing either value without the other makes those numbers wrong.
        int insertTupleCount = 10000;

        int deleteTupleCount = 0;
        Tuple[] tuples = null;

        //Timing definitions
        long startTime = 0;
        long endInsertTime = 0;
        long endDeleteTime = 0;

        int totalTupleCount = 0;
        long before = 0;
        long after = 0;

        try {

            startTime = newLongDateTime();
            Debug.msg(methodName, "Starting TestRun 4, Time(" + startTime + ")");

            //Get a timestamp BEFORE running the test and write it
            //to the console.
            pout("Time(" + startTime
                    + "): about to write 100,000 tuples.");

            // startTime is overwritten here. The value from newLongDateTime is used only in the
            // log lines above, and the elapsed times are measured from this millisecond clock.
            startTime = System.currentTimeMillis();

            //Write the total number of tuples to the space in batches;
            //each batch starts at a different offset (i * insertTupleCount).
            for (int i = 0; i < iterations; i++) {

                //build a set of tuples to write.
                tuples = buildTuples(insertTupleCount, "regular", i * insertTupleCount);
                Debug.asserted(tuples != null, "BuildGenericTuples returned null.");

                //time one cycle
                before = System.currentTimeMillis();

                //write the array of tuples.
                Debug.asserted(writeTuples(spaceName, tuples) != null,
                        "Problems writing tuples");

                after = System.currentTimeMillis();

                totalTupleCount += insertTupleCount;
                pout("Wrote (" + insertTupleCount + ") tuples, " + "total(" + totalTupleCount + ")"
                        + " time(" + (after - before) + ")");
            }

            //Get a timestamp AFTER all tuples are written.
            endInsertTime = System.currentTimeMillis();
            pout("Time(" + endInsertTime + "): about to delete 100,000 tuples.");

            //call deleteAll.
            Debug.msg(methodName, "Deleting ALL tuples");
            // Only the delete count is logged here. Unlike test1, it is not asserted against the
            // number of tuples inserted.
            deleteTupleCount = ts.deleteAll();

            /*
             * Get a timestamp after deleteAll returns.
             */
            endDeleteTime = System.currentTimeMillis();

            /*
             * Returns number of tuples deleted.
             */
            Debug.msg(methodName, "Delete Count (" + deleteTupleCount + ")");
            pout("Time(" + endDeleteTime + "): Done");

            pout("InsertTime(" + (endInsertTime - startTime) + " ms)");
            // This is integer division of milliseconds, so a total under 100000 ms prints as 0 ms
            // per tuple. For example, 45000 ms gives 0.
            pout("InsertTime per tuple(" + ((endInsertTime - startTime)/100000) + " ms)");
            pout("DeleteTime(" + (endDeleteTime - endInsertTime) + " ms)");
            pout("TotalTime(" + (endDeleteTime - startTime) + " ms)");


        } catch (TupleSpaceException tse) {
            Debug.error(methodName, "TupleSpace Problems in test1.", tse);
            result = false;
        } catch (Exception e) {
            Debug.error(methodName, "General Problems in test1.", e);
            result = false;
        }
        Debug.proc(methodName, "done with test(" + methodName + "), "
                + "  result(" + result + ")");
        return result;
    }

    /**
     * Cleanup time.  Destroy the space(s).
     */
    public void testCleanup() {

        String methodName = "TSTestDeleteAll.testCleanup()";
        Debug.proc(methodName, "enter...");

        boolean result = true;
        TupleSpace ts = null;
        String spaceName = null;

        try {

            //Destroy the spaces...one at a time.
            for (int i = 0; i < _tsArray.length; i++) {

                spaceName = this._spaceNames[i];
                ts = _tsArray[i];

                Debug.msg(methodName, "Calling Destroy for space(" + spaceName + ")");
                ts.destroy();
            }
        } catch (TupleSpaceException tse) {
            Debug.error(methodName, "TupleSpace Problems in cleanup.", tse);
            result = false;
        } catch (Exception e) {
            Debug.error(methodName, "General Problems in cleanup.", e);
            result = false;
        }
        Debug.proc(methodName, "Leaving with result(" + result + ")");
    }

    //---------------------------------------------------------------------
    // Static -- Main Methods
    //---------------------------------------------------------------------
    /**
     * Main.
     */
    public static void main(String[] argv) {

        String testName = "TSTestDeleteAll";
        String methodName = testName + ".main()";

        try {

            //Create the test instance
            TSTestDeleteAll test = new TSTestDeleteAll(argv, 0, 0);

            /*
             * Init the test
             */
            test.init();

            /*
             * START the test
             */
            Thread t = test.start();

            /*
             * Wait for the test to finish.
             */
            t.join();

        } catch (Exception e) {
            dout(0, methodName + ": Exception in main:" + e.getMessage());
        }
    }
}
