package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/* this class tests the matches() method in tuple.java
Matching occurs by taking a template and comparing it with the
tuple. The test checks for both tuple to tuple matching
and the matching of nested tuples (tuples within tuples)

There are three reads in the test:
  template1: ("T1", Number field)        -> should return t1
  template2: ("T0", template1)           -> should return t2 (nested)
  t2 itself used as the template         -> should return t2
*/
public class tstMatches {
	int _counter = 0;
	static TupleSpace _ts = null;
	static String _tsServerName = "localhost";
	static String _tsName = "tstMatches";
	final static int DELAY = 1000;

	/**
	 * Main method.
	 * @param argv Each argument is a separate string in this array.
	 */
	public static void main(String argv[]) {
		_tsName = argv[0];
		_tsServerName = argv[1];
		if (argv[3].equals("yes"))
		{
			Debug.setDebugOn(true);
		}
		else
		{
			Debug.setDebugOn(false);
		}
		
	  try {
 			Tuple result;

			_ts = new TupleSpace(_tsName, _tsServerName);
			_ts.deleteAll();

			// test simple tuple to tuple matching
			// make a tuple and write it
			Tuple t1 = new Tuple( "T1", new Integer(5));
			Tuple t2 = new Tuple( "T0", t1);
			_ts.write(t1);
			Debug.out("Wrote: "+t1);
			_ts.write(t2);
			Debug.out("Wrote: "+t2);

			// make a template that will be tested with the other tuples
			// using the matches() method. Note different field is specified
			// from the tuple (it's a Number not an Integer)
			Tuple template1 = new Tuple("T1", new Field(Number.class));
			// The nested field is the template itself, so matching t2 requires the inner Tuple to
			// be matched field by field with Number accepting the Integer 5.
			Tuple template2 = new Tuple("T0", template1);
			// Builds a tuple and discards it; nothing reads it.
			new Tuple("T0", template1);

			// test simple template matching
			result = _ts.read(template1);
			Debug.out("result: "+result);
			// A failed check only logs; the test goes on and still reports "Test ran OK".
			if ((result == null) || (result.equals(t1)==false))
			{
				Debug.out(0, "tstMatches Failed");
				Debug.out("template="+template1);
				Debug.out("Result="+result);
				Debug.out("Test failed");
			}
			// test nested tuple matching
			result = _ts.read(template2);
			Debug.out("result: "+result);
			if ((result == null) || (result.equals(t2)==false))
			{
				Debug.out(0, "tstMatches Failed");
				Debug.out("template="+template2);
				Debug.out("Result="+result);
				Debug.out("Test failed");
			}
			// test using tuple as template
			result = _ts.read(t2);
			Debug.out("result: "+result);
			if ((result == null) || (result.equals(t2) == false))
			{
				Debug.out(0, "tstMatches Failed");
				Debug.out("template="+t2);
				Debug.out("Result="+result);
				Debug.out("Test failed");
			}
			

			// This template has two String fields, while t1 and t2 each have a String and a
			// non-String field, so the printed count is expected to be 0.
			Tuple scanall = new Tuple(new Field(String.class),new Field(String.class));
			_ts.scan(scanall);
			int count = _ts.countN(scanall);
			Debug.out("TS contains: "+count+" tuples");
			_ts.deleteAll();
			_ts.destroy();
			Debug.out("Test ran OK");
			Debug.out(0, "tstMatches ended");

	  }catch (Exception e) {
			Debug.out(0, "tstMatches Failed");
			Debug.out (e);
	  }
	}
	
	/**
	 * Make the current thread pause for the specified time. 
	 */
	public static void pause(int time) {
		try {
			Thread.sleep(time);
		}
		catch(InterruptedException inte) {}
	}
}
