package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 *  this test only is for the Delete operations for a null query.
 */
public class TSTestNullDelete extends TSTest implements Runnable
{
	/**
	 * Fully qualified name, used only as a prefix for the method names passed to Debug.proc and
	 * perror.
	 */
	public static final String CLASSNAME = "com.ibm.tspaces.test.TSTestNullDelete";

	public static final String TESTNAME = "TSTestNullDelete";
    public static final String TEST_SPACE_NAME = "TSTestNullDelete_SPACE";


	public TSTestNullDelete(String[] argv_, String testName_)
	{
		super(argv_, testName_);
		localArgProcessing(argv_);
	}



	/**
	 *  no-op, used as a space filler for un-used methods.
	 */
	public void XXXX()
	{
		final String methodName = CLASSNAME + ".XXXX()";
		Debug.proc(methodName, "enter...");

	}



    /**
     * method for test-specific argument processing.
     */
    public void localArgProcessing(String[] argv_)
    {
        // The label says localProcessArgs while the method is localArgProcessing, so debug output
        // shows that name.
        final String methodName = CLASSNAME + ".localProcessArgs()";
        Debug.proc(methodName, "enter...");
 		// This runs from the constructor, so every instance has all debugging on before init or
 		// start.
 		debugAllOn();
    }



	/**
	 * for simple tests, we use a single space.
	 */
	public void init(String spaceName_)
	{
		// Only index 0 of each array is used. Arrays that already exist are kept, and only
		// _spaceNames[0] is overwritten.
		final String methodName = CLASSNAME + ".init()";
		Debug.proc(methodName, "enter with SpaceName(" + spaceName_ + ") ");

		// let's allocate an array of space names.
		if (spaceName_ != null)
		{
			// if we've got a space name, and no space array, allocate an array with just one name in it.
			if (_spaceNames == null)
			{
				_spaceNames = new String[1];
			}
			// A null spaceName_ leaves _spaceNames as it was, and testSetup then reads
			// _spaceNames[0] from it.
			_spaceNames[0] = spaceName_;
		}
		_spaceCount = 1;	// there is only one space at this point.

		// let's allocate an array of port numbers.
		// + we are testing a single local server, so, allocate the arrays for a single server and port
		if (_hostNames == null)
		{
			_hostNames = new String[1];
			_hostNames[0] = "localhost";
		}

		if (_ports == null)
		{
			_ports = new int[1];
			// The localhost and 8200 defaults apply only when the arrays are still null.
			_ports[0] = 8200;
		}
	}//-- end of init()



	/**
	 *  starts a test, use this way of running the test so that admin stuff can get involved if needed.
	 */
	public Thread start()
	{
		final String methodName = CLASSNAME + ".start()";
		Debug.proc(methodName, "enter ...");
		pout("----->  Start called for Test Thread (" + _testName  + ")<--------");
		Thread result = null;

		// Each instance starts at most one runner. A second call logs an error and returns null.
		if (_runner == null)
		{
			_runner = new Thread(this);
			_runner.start();
			result = _runner;
		}
		else
		{
			perror(methodName, "Start called with non-NULL thread(" + _testName + ")!!");
		}

		return result;

	}//-- end of start()



	/**
	 * run the actual test.
	 */
	public void run()
	{
		final String methodName = CLASSNAME + ".run()";

		testSetup();
		testRun();
		// Cleanup runs after testRun even when testSetup returned false.
		testCleanup();

		pout("testName(" + _testName + ") done.");

	}//-- end of run()



	/**
	 *  make sure we get a good basic test setup.
	 */
	public boolean testSetup()
	{
		final String methodName = CLASSNAME + ".testSetup()";

		Debug.proc(methodName, "enter...");

		try
		{
			final String host = _hostNames[0];
			final String space = _spaceNames[0];
			final int port = _ports[0];
			
			if (serverStatus(host, port) == false)
			{
				dout(0, methodName + ": Server (" + host + ") on port(" + port + ") " + " is down, testing is not possible.");
				return false;
			}

			// The space is removed first, so step 1 sees a space that does not exist yet.
			removeSpace(space, host);
			set_ts(null);
		}
		catch (Exception e)
		{
            e.printStackTrace();
			perror(methodName, "General exception", e);
            e.printStackTrace();
			return false;
		}

		return true;
	}//-- end of testSetup()


	
	/**
	 *  here we test some basic null Delete scenarios.
	 */
	public void testRun()
	{
		final String methodName = CLASSNAME + ".testRun()";
		Debug.proc(methodName, "enter...");

		final String host = _hostNames[0];
		final String space = _spaceNames[0];
		final int port = _ports[0];
        int c = 0;
		TupleSpace ts = null;
		boolean error = false;
		Tuple queryTuple = null;
        Tuple writeTuple = null;

		int insertAmount = 50;

		// let's set up the Tuples we will be using for the query and the space.
		try
		{
			// The query and write tuples differ in both fields, so the query never matches
			// writeTuple.
			queryTuple = new Tuple("Fake Tuple Flag", "Fake Tuple");
			writeTuple = new Tuple("Real Tuple Flag", "Real Tuple");
		}
		catch (TupleSpaceException tse)
		{
			perror(methodName, "(0b)This should not throw a TS exception.", tse);
			error = true;
		}
		catch (Exception e)
		{
			perror(methodName, "(0c)This should not throw a GENERAL exception.", e);
			error = true;
		}

		// delete from a space that wasn't there.
		try
		{
			pout("About to delete from a space that isn't there.");
			ts = new TupleSpace(space, host);
            // The constructor opens the space after removeSpace deleted it. A delete matching
            // nothing must return 0, not throw.
            c = ts.delete(queryTuple);
			if (c > 0)
			{
				perror(methodName, "(1a) There should be NO count(" + c + ") for delete.");
				error = true;
			}
		}
		catch (TupleSpaceException tse)
		{
			perror(methodName, "(1b)This should not throw a TS exception.", tse);
			error = true;
		}
		catch (Exception e)
		{
			perror(methodName, "(1c)This should not throw a GENERAL exception.", e);
			error = true;
		}

		// delete from an empty space.
		try
		{
			pout("About to delete from an empty space.");
			ts = new TupleSpace(space, host);
            // Writing and then calling deleteAll leaves a space that exists but holds no tuples.
            ts.write(writeTuple);
            ts.deleteAll();

            c = ts.delete(queryTuple);
			if (c > 0)
			{
				perror(methodName, "(2a)There should be NO count(" + c + ") for delete.");
				error = true;
			}
		}
		catch (TupleSpaceException tse)
		{
			perror(methodName, "(2b)This should not throw a TS exception.", tse);
			error = true;
		}
		catch (Exception e)
		{
			perror(methodName, "(2c)This should not throw a GENERAL exception.", e);
			error = true;
		}

		// delete from a space that has stuff in it -- using the filler tuple to get the negative search.
        TupleID[] tids = null;
		try
		{
			pout("About to delete from a filled space -- search fails, though.");
			ts = new TupleSpace(space, host);
            // 50 "small" tuples are written. The test expects none of them to match queryTuple, so
            // the count must stay 0.
            Tuple[] tsArray = buildTuples(insertAmount, "small");
            // The returned IDs are used by steps 4 and 5. If this try fails before the assignment,
            // tids stays null and indexing it lands in the general catch.
            tids = writeTuples(space, tsArray);

            c = ts.delete(queryTuple);
			if (c > 0)
			{
				perror(methodName, "(3a)There should be NO count(" + c + ") for delete.");
				error = true;
			}
		}
		catch (TupleSpaceException tse)
		{
			perror(methodName, "(3b)This should not throw a TS exception.", tse);
			error = true;
		}
		catch (Exception e)
		{
			perror(methodName, "(3c)This should not throw a GENERAL exception.", e);
			error = true;
		}

        // test something that isn't there.
		try
		{
			pout("About to delete a single tuple by ID that is not there.");
			ts = new TupleSpace(space, host);
            // delete one so it isn't there.
            ts.deleteTupleById(tids[0]);
            pout("Successful delete after the first time.");
            // try to delete again --> shouldn't throw an exception, though.
            ts.deleteTupleById(tids[0]);
            pout("no complaints after doing it a second time");
		}
		catch (TupleSpaceException tse)
		{
			perror(methodName, "(4b)This should not throw a TS exception.", tse);
			error = true;
		}
		catch (Exception e)
		{
			perror(methodName, "(4c)This should not throw a GENERAL exception.", e);
			error = true;
		}

		// error has been accumulating across steps 0 to 4, so this reports all of them together.
		if (error)
		{
			pout("TestRun() HAD ERRORS.  Bummer.");
		}
		else
		{
			pout("TestRun() successful.  No errors.");
		}




		// delete whatever is left in the space
		try
		{
			pout("About to delete the remaining Tuples.");
			ts = new TupleSpace(space, host);
            // deleteAll has already emptied the space, so every deleteTupleById below targets an
            // ID that is gone.
            ts.deleteAll();
            pout("Successful delete after the first time.");
            // The loop starts at 1 because tids[0] was deleted in step 4. That makes insertAmount
            // - 1 = 49 calls.
            for (int i = 1;i < insertAmount; i++)
            {
                ts.deleteTupleById(tids[i]);
            }
            pout("no complaints after deleting (" + (insertAmount - 1) + ") tuples.");
		}
		catch (TupleSpaceException tse)
		{
			perror(methodName, "(5b)This should not throw a TS exception.", tse);
			error = true;
		}
		catch (Exception e)
		{
			perror(methodName, "(5c)This should not throw a GENERAL exception.", e);
			error = true;
		}

		if (error)
		{
			pout("TestRun() HAD ERRORS.  Bummer.");
		}
		else
		{
			pout("TestRun() successful.  No errors.");
		}




	}//-- end of testRun()


	/**
	 *  cleanup test.
	 */
	public void testCleanup()
	{
		final String methodName = CLASSNAME + ".testCleanup()";
		Debug.proc(methodName, "enter...");

		final String host = _hostNames[0];
		final String space = _spaceNames[0];
		final int port = _ports[0];

		// removal of the space in the event it still exists.
		pout("cleaning up the test.");
		removeSpace(space, host);
	}//-- end of testCleanup()



	/**
	 * main routine to kick-off the test.
	 */
	public static void main(String []argv_)
	{
		final String testName = TESTNAME;
		final String spaceName = TEST_SPACE_NAME;

		final String methodName =  testName  + ".main()";

		try
		{
			// The constructor calls localArgProcessing before init sets the host, port and space
			// arrays.
			TSTestNullDelete test = new TSTestNullDelete(argv_, testName);

			test.init(spaceName);
			Thread t = test.start();
			// now, we wait for the test to complete.
			t.join();
		}
		catch (Exception e)
		{
			dout(0,  methodName + ": Exception in main:" + e.getMessage());
		}
	}//-- end of main()
}//--- end of TSTestNullDelete.java ---
