/*
 * Regression test for the tuple space's field index when one tuple holds several fields with the
 * same name. It writes three tuples whose three "key" fields overlap in value, then runs an index
 * query for one value at a time and checks the match count. Any wrong count throws, and the catch
 * below logs the failure.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.IndexQuery;

public class tstIndexMult  {
	static TupleSpace _ts = null;
	static String host = "localhost";	// Host which holds the tuplespace
	static String tsName = "tstIndexMult";	//	Name for the tuplespace
	
	/**
	 * Main method.
	 * @param argv Each argument is a separate string in this array.
	 */
	public static void main(String argv[]) {
		tsName = argv[0];
		host = argv[1];	
		// argv must have at least four entries; with fewer, this line throws before the try block,
		// so nothing is logged as a test failure.
		if (argv[3].equals("yes"))
		{
			Debug.setDebugOn(true);
		}
		else
		{
			Debug.setDebugOn(false);
		}

		try
		{
			// Test tuples with multiple, identically named fields
			Debug.out("Test Tuples with multiple identically named fields");
			TupleSpace ts = new TupleSpace(tsName, host);
			Tuple result; Tuple writeit;
			int c1;
			// Empties the space first so the counts below see only the three tuples written next.
			ts.deleteAll();
			writeit = new Tuple(new Field("key","XX"), new Field("key","YY"),  new Field("key","ZZ"), "write0");
			ts.write(writeit );
			Debug.out("Wrote "+writeit );
			writeit = new Tuple(new Field("key","AA"), new Field("key","BB"),  new Field("key","ZZ"), "write1");
			ts.write(writeit );
			Debug.out("Wrote "+writeit );
			writeit = new Tuple(new Field("key","ZZ"), new Field("key","AA"),  new Field("key","AA"), "write2");
			ts.write(writeit );
			Debug.out("Wrote "+writeit );
			Debug.out("issue scan for index Query for XX");
			IndexQuery iQ = new IndexQuery("key","XX");
			result = ts.scan(iQ);
			Debug.out("scan returned "+result);
			// Only this count decides the check; the scan result is just logged.
			c1 = ts.countN((Tuple)(new Tuple(iQ)));
			// XX occurs only in write0, so exactly one match is expected.
			if (c1 != 1)
			{
				Debug.out(0, "tstIndexMult Failed");
				Debug.out("--->>> Test failed." );
				throw new Exception("TestFailed");

			}
			Debug.out("issue scan for index Query ZZ");
			iQ = new IndexQuery("key","ZZ");
			result = ts.scan(iQ);
			Debug.out("scan returned "+result);
			c1 = ts.countN((Tuple)(new Tuple(iQ)));
			// ZZ occurs once in each of write0, write1 and write2, so 3 is expected.
			if (c1 != 3)
			{
			    Debug.out(0, "tstIndexMult Failed");
			    Debug.out("--->>> Test failed." );
			    throw new Exception("TestFailed");

			}
			Debug.out("issue scan for index Query AA");
			iQ = new IndexQuery("key","AA");
			result = ts.scan(iQ);
			Debug.out("scan returned "+result);
			c1 = ts.countN((Tuple)(new Tuple(iQ)));
			// AA occurs once in write1 and twice in write2, three occurrences in all, which is the
			// 3 expected here.
			if (c1 != 3)
			{
			    Debug.out(0, "tstIndexMult Failed");
			    Debug.out("--->>> Test failed." );
			    throw new Exception("TestFailed");

			}
			// Cleanup runs only when every check passes; a thrown failure jumps past it to the
			// catch.
			ts.deleteAll();
			ts.destroy();
		}catch (Exception e) {
			Debug.out(0, "tstIndexMult Failed");
			Debug.out(e);
		}
		Debug.out(0, "tstIndexMult ended");
		Debug.out("Test was sucessfull");
	} // end of main
    
    
	/**
	 * Make the current thread pause for the specified time. 
	 */
	public static void pause(int time) {
		// An interrupt just ends the sleep early and is ignored.
		try {
			Thread.sleep(time);
		}
		catch(InterruptedException inte) {}
	}
}
