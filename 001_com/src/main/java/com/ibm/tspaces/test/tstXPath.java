/*
 * Checks that XPathField templates select the expected XMLDocField tuples. main reads "-D", "-h
 * host" and "-n name" options, clears the space, and writes two contract documents that differ
 * only in name and duration. It then reads with one XPath template for each document, requires
 * each read to return the tuple that was written, and exits with status 1 on a mismatch, a null
 * result or any exception. On success it calls TupleSpace.cleanup and reports OK.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.XMLDocField;
import com.ibm.tspaces.XPathField;

/**
* Test XPath fields
*/
public class tstXPath {
	int _counter = 0;

	// TS handle, server and name
	static TupleSpace _ts = null;
	static String _tsServerName = "localhost";
	static String _tsName = "tstXPath";

	// Constants
	static final int DELAY = 1000;

	/**
	 * doc1 and doc2 differ only in name (test1 or test2) and duration (100 or 500), the two values
	 * the templates test.
	 */
	static String doc1 = " "
		+ "<?xml version=\"1.0\" ?> "
		+ "<contractdef>"
		+ " <name>test1</name>"
		+ "  <description>test fun</description>"
		+ "  <createdTimestamp>0</createdTimestamp>"
		+ "  <reservation>"
		+ "  <resource>"
		+ "    <name>Pentium 4 PC</name>"
		+ "   </resource>"
		+ "  <duration>100</duration>"
		+ "   <startDate>Jan 01 01:00:00 CET 1970</startDate>"
		+ "  </reservation>"
		+ "</contractdef>";
		
	static String doc2 = " "
		+ "<?xml version=\"1.0\" ?> "
		+ "<contractdef>"
		+ " <name>test2</name>"
		+ "  <description>test fun</description>"
		+ "  <createdTimestamp>0</createdTimestamp>"
		+ "  <reservation>"
		+ "  <resource>"
		+ "    <name>Pentium 4 PC</name>"
		+ "   </resource>"
		+ "  <duration>500</duration>"
		+ "   <startDate>Jan 01 01:00:00 CET 1970</startDate>"
		+ "  </reservation>"
		+ "</contractdef>";
		
	public tstXPath() {
	}

	/**
	* Run the test
	*/
	public static void main(String argv[]) {
		_tsServerName = "localhost";
		for (int i = 0; i < argv.length; i++) {
			if (argv[i].equals("-D")) {
				Debug.setDebugOn(true);
			} else if (argv[i].equals("-h")) {
				// "-h" and "-n" take the next argument as their value, so i is advanced past it.
				i++;
				_tsServerName = argv[i];
			} else if (argv[i].equals("-n")) {
				i++;
				_tsName = argv[i];			
			} else {
				// An unknown argument prints this line, and parsing then carries on.
				System.out.println("Usage:  tstXPath [-D] [-h tsHost] ");
			}
		}

		try {
			// Get a TS handle
				_ts = new TupleSpace(_tsName, _tsServerName);
				_ts.deleteAll();
				Tuple t1 = new Tuple(new XMLDocField(doc1));
				Tuple t2 = new Tuple(new XMLDocField(doc2));
				_ts.write(t1);
				Debug.out("Wrote: "+t1);
				_ts.write(t2);
				Debug.out("Wrote: "+t2);
				// template1 holds only for duration 100, which is doc1; template2 needs both name
				// test2 and duration 500, which only doc2 has.
				Tuple template1 = new Tuple(new XPathField("//duration = 100"));
				Tuple template2 = new Tuple(new XPathField("(/contractdef/name = 'test2') and (//duration = 500)"));
				Tuple result = _ts.read(template1);
				Debug.out("result: "+result);
				// The result must equal the tuple that was written, not just be non-null.
				if (result == null || !result.equals(t1)) {
					Debug.out(0,"template="+template1);
					Debug.out(0,"Result="+result);
					Debug.out(0,"Test failed");
					System.exit(1);
				}
				result = _ts.read(template2);
				Debug.out("result: "+result);
				if (result == null || !result.equals(t2)) {
					Debug.out(0,"template="+template2);
					Debug.out(0,"Result="+result);
					Debug.out(0,"Test failed");
					System.exit(1);
				}
				// cleanup runs only on the success path, before the OK message.
				TupleSpace.cleanup();
				Debug.out(0,"Test ran OK");
		} catch (Exception e) {
			Debug.out(0, e);
			System.exit(1);
		}
	}

	/**
	* Sleep for the given number of milliseconds
	*/
	public static void pause(int time) {
		// An interrupt ends the sleep early and is ignored.
		try {
			Thread.sleep(time);
		} catch (InterruptedException inte) {
		}
	}
}
