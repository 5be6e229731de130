/*
 * A smaller form of the waitToTake test, with the same three roles picked by _number and the same
 * static TupleSpace shared by all threads. main writes an "XXXX" document, waits for that write,
 * and then erases everything so the space starts empty. It raises server tracing, starts one
 * waitToTake on the query "NAME", and one second later writes a document whose NAME element holds
 * "NAME" to release it. Tracing is then reset to 0.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.query.XMLQuery;

public class tstXMLwtt implements Runnable, Callback {
	/**
	 * Role selector: 1 is waitToRead, 2 is waitToTake, 3 is write; any other value makes run do
	 * nothing.
	 */
	int _number = 0;

	static String _tsServerName = "localhost";
	
	/**
	 * Concatenated as xml1 + _node + xml2; node "NAME" gives <NAME>NAME</NAME> inside
	 * TEST/PARENT/CHILD.
	 */
	final static String xml1 = "" + 
		"<?xml version=\"1.0\"?>" +
		"<TEST>" +
		"  <PARENT>" +
		"    <CHILD>" +
		"      <NAME>";

	String _node = "XXX";
	final static String xml2 = "" +
		"</NAME>" + 
		"    </CHILD>" +
		"  </PARENT>" +
		"</TEST>";
	
	boolean _callbackOK = false;
	SuperTuple _callbackTuple = null;
	/**
	 * Shared by all instances, so main must assign it before starting any thread.
	 */
	static TupleSpace _ts = null;
	/**
	 * Test tuple
	 */
	public tstXMLwtt(int number, String node) {
		_number = number;
		_node = node;
	}

	/**
	 * Run the consumer/producers
	 */
	public void run() {
		Tuple result = null;

		int seq = 0;
		if (_number == 1) { // waitToRead
			try {
			String xql = _node;
			Tuple query = new Tuple(new XMLQuery(xql));
			
			Debug.out("Issue waitToRead for: "+xql);
			// Blocks this thread until some tuple matches the XMLQuery built from _node.
			result = _ts.waitToRead(query);
			Debug.out(0, "waitToRead returned: " + result);
			} catch (Exception e) {
				Debug.out(0, e);
			}
		}
		if (_number == 2) { // waitToTake
			try {
			String xql = _node;
			Tuple query = new Tuple(new XMLQuery(xql));
			Debug.out("Issue waitToTake for: "+xql);
			result = _ts.waitToTake(query);
			Debug.out(0, "waitToTake returned: " + result);
			
			} catch (Exception e) {
				Debug.out(0, e);
			}
		}
		if (_number == 3) { // start
			try {
				write(_ts);
			} catch (Exception e) {
				Debug.out(0, e);
			}
		}
	}

	/* Callback */
	public boolean call(
		String eventName,
		String tsName,
		int seqNum,
		SuperTuple tuple,
		boolean isException) {
		// Records the tuple only for a normal event, and returns false either way.
		if (!isException) {
			Debug.out("call: "+eventName+"; "+tuple);
			_callbackOK = true;
			_callbackTuple = tuple;
		} else { // exception
			Debug.out(0, tuple);
		}
		return false;
	}

	/**
	 *  Write the tuple
	 */
	private TupleID write (TupleSpace ts) {
		try {
			// The document is rebuilt from _node on every write, so each role 3 instance stores
			// its own NAME text.
			String xml = xml1 + _node + xml2;
			XMLField xmlF = new XMLField(xml);
			Tuple xmlT = new Tuple("Test");
			xmlT.add(xmlF);
			Debug.out("XMLTest tuple created : "+xmlT);
			TupleID tid = ts.write(xmlT);
			Debug.out("XMLTest tuple written. "+tid);
			return tid;
		} catch (Exception e) {
			Debug.out(e);
		}
		return null;
	}

	public static void pause(int time) {
		 try {
			 Thread.sleep(time);
     } catch (InterruptedException inte) {
	  }
  }

	public static void main (String argv[]) {
		if (argv.length == 1 && argv[0].equals("-D")) {
			Debug.setDebugOn(true);
		}

		Debug.out(0, "Test waitToTake with XMLQuery");
		try {
			_ts = new TupleSpace("xmlWaitToTake", _tsServerName);
			Debug.out("xmlWaitToTake TSpace created.");
			int count = _ts.deleteAll(); 
			Debug.out("deleteAll erased " + count + " tuples.");
			Debug.setAssert(true);
			
			// initialize
			tstXMLwtt tst0 = new tstXMLwtt(3, "XXXX");
			Thread t0 = new Thread(tst0, "tst0");			  
			t0.start();
			// Joining t0 before deleteAll makes sure the XXXX tuple is stored before it is erased,
			// not after.
			t0.join();
			_ts.deleteAll();

			// Tracing is raised only around the blocking take and its triggering write, and
			// lowered again at the end.
			_ts.trace(3);

				// start a waitToTake
				tstXMLwtt tst2 = new tstXMLwtt(2,"NAME");
				Thread t2b = new Thread(tst2,"tst2b");			  
				t2b.start();
                // The one second gap lets the waitToTake be issued before the matching tuple is
                // written.
                pause(1000);
				
				// now trigger it
				tstXMLwtt tst3 = new tstXMLwtt(3,"NAME");
				Thread t3 = new Thread(tst3,"tst3b");			  
				t3.start();
				// Only the writer is joined; t2b is not, so main can reach trace(0) before the
				// taker logs its result.
				t3.join();
			_ts.trace(0);
		} catch (Exception e) {
			Debug.out(0, e);
		}
	}
}
