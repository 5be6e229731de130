/*
 * Writes one XML document to the "xmlEvent" tuple space on localhost, queries it by the tag name
 * LASTNAME with multiRead and then take, and finally clears the space and checks that counting
 * with an Example2Tuple or an XMLTuple template finds nothing. main only switches on debug output
 * for "-D" and calls run, which drives the whole sequence and uses write to store and read back
 * the tuple. Failures are logged through Debug, never thrown to the caller.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.query.XMLQuery;

/**
* Test subclass of XMLTuple
*/
public class tstXMLSubclass {
	static String _tsServerName = "localhost";

	/**
	 * LASTNAME occurs twice, under GRANDGRANDCHILD and under NEIGHBOR, so the LASTNAME query has
	 * two candidate elements inside the same field.
	 */
	final static String xml = "" + 
		"<?xml version=\"1.0\"?>" +
		"<TEST>" +
  		"  <TAG1 x=\"y\">valueA</TAG1>" +
		"  <TAG2 a=\"b\">valueB</TAG2>" +
		"  <PARENT>" +
		"    <CHILD>" +
		"       <GRANDBABY age=\"0\">baby</GRANDBABY>" +
		"       <GRANDBOY age=\"1\">boy</GRANDBOY>" +
		"       <GRANDGIRL age=\"2\">girl</GRANDGIRL>" +
		"       <GRANDGRANDCHILD age=\"3\">" +
		"           <FIRSTNAME>Alex</FIRSTNAME>" +
		"           <LASTNAME>Sample</LASTNAME>" +
		"       </GRANDGRANDCHILD>" +
		"    </CHILD>" +
		"  </PARENT>" +
		"  <NEIGHBOR>" +
	    "    <LASTNAME>Example</LASTNAME>" +
	    "    <FIRSTNAME>Sam</FIRSTNAME>" +
	    "  </NEIGHBOR>" +
		"</TEST>";
		
	boolean _callbackOK = false;
	SuperTuple _callbackTuple = null;
	/**
	 * Run the test
	 */
	public static void main (String argv[]) {
		if (argv.length == 1 && argv[0].equals("-D")) {
			Debug.setDebugOn(true);
		}
		
		tstXMLSubclass txt = new tstXMLSubclass();
		txt.run();
	}


	/**
	   * Run the test
	   */
	public void run() {
		int seq = 0;
		try {
			TupleSpace ts = new TupleSpace("xmlEvent", _tsServerName);
			Debug.out("XMLEvent TSpace created.");
			// Clearing first removes tuples from earlier runs, so the counts checked later reflect
			// only this run.
			ts.deleteAll();
			Debug.setAssert(true);

            // --- Test Query ----
            
            String xql = "LASTNAME";

			new Tuple(new XMLQuery(xql));

			write(ts, xml); 
			Debug.out("Simple match on tag name. XQL: " + xql);

			SuperTuple result = ts.multiRead(new XMLQuery(xql));
			Debug.out(result);

			Debug.out("Test take");
			// Unlike the multiRead above, take removes the tuple it returns from the space.
			result = ts.take(new XMLQuery(xql));
			Debug.out("Take Result: " + result);
			
			Debug.out("Test: deleteAll");
			ts.deleteAll();
			
			// After deleteAll both counts must be 0; a nonzero count prints "Test Failed." but the
			// run goes on to "Test ended".
			int count = ts.countN(new Example2Tuple());
			if (count != 0) {
				Debug.out(0,"Test Failed.");
			}
			count = ts.countN(new XMLTuple());
			if (count != 0) {
				Debug.out(0,"Test Failed.");
			}
			Debug.out(0, "Test ended");
		} catch (Exception e) {
			Debug.out(0, e);
		}
	}

	/**
	* Write the events
	*/
	private TupleID write (TupleSpace ts, String xml) {
		try {
			// The tuple holds the string "test" first and the XML field second.
			XMLField xmlF = new XMLField(xml);
			Example2Tuple xmlT = new Example2Tuple();
			xmlT.add("test");
			xmlT.add(xmlF);
			Debug.out("XMLTest tuple created.");
			TupleID tid = ts.write(xmlT);
			Debug.out("XMLTest tuple written.");

			// Reading back by the returned TupleID logs what the server actually stored.
			SuperTuple wrote = ts.readTupleById(tid);
			Debug.out(tid +":"+wrote);
			return tid;
		} catch (Exception e) {
			Debug.out(e);
		}
		// Reached only when building or writing the tuple threw; run ignores the returned value.
		return null;
	}

	public static void pause(int time) {
		 try {
			 Thread.sleep(time);
      } catch (InterruptedException inte) {
	  }
  }

}
