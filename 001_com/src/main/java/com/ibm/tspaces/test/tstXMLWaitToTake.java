/*
 * Tests blocking read and take with XMLQuery templates, using threads that share one static
 * TupleSpace. The _number given to each instance picks its role in run: 1 does a read and then a
 * waitToRead, 2 does a waitToTake, and 3 writes a tuple whose NAME element holds _node. main seeds
 * the space with an "Init" document and starts a reader and a taker on the query "NAME". It joins
 * them, reruns the same two instances on new threads, and releases them by writing "Reader" and
 * then "Taker" documents. Apart from joins, ordering comes only from pause delays, and main must
 * set _ts before any thread starts.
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

/**
 * Test XMLField matching with waitTo... 
 */
public class tstXMLWaitToTake implements Runnable, Callback {
	/**
	 * Role selector for run; any value other than 1, 2 or 3 makes run do nothing.
	 */
	int _number = 0;

	static String _tsServerName = "localhost";
	
	// first half of xml doc
	final static String xml1 = "" + 
		"<?xml version=\"1.0\"?>" +
		"<TEST>" +
		"  <PARENT>" +
		"    <CHILD>" +
		"      <NAME>";

	/**
	 * For roles 1 and 2 this string is the XQL query; for role 3 it is the NAME text that gets
	 * written.
	 */
	String _node = "XXX";
	
	// second half of xml doc
	final static String xml2 = "" +
		"</NAME>" + 
		"    </CHILD>" +
		"  </PARENT>" +
		"</TEST>";
	
	boolean _callbackOK = false;
	SuperTuple _callbackTuple = null;
	/**
	 * Static, so every thread shares one space handle.
	 */
	static TupleSpace _ts = null;
	/**
	 * Test tuple
	 */
	public tstXMLWaitToTake(int number, String node) {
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
			
			Debug.out("Issue read for: "+xql);
			// read returns at once, while the waitToRead below is the form that blocks until a
			// match exists.
			result = _ts.read(query);
			Debug.out(0, "read returned: " + result);
	
			Debug.out("Issue waitToRead for: "+xql);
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
		// Only a normal event sets _callbackOK and keeps the tuple; both paths return false.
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
			// The Tuple carries the string "Test" as its first field and the XML field after it.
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

	/**
	 * Sleep for the given number of milliseconds
	 */
	public static void pause(int time) {
		 try {
			 Thread.sleep(time);
     } catch (InterruptedException inte) {
	  }
  }

	/**
	 * Run the test
	 */
	public static void main (String argv[]) {
		if (argv.length == 1 && argv[0].equals("-D")) {
			Debug.setDebugOn(true);
		}

		Debug.out(0, "Test waitToTake with XMLQuery");
		try {
			_ts = new TupleSpace("xmlWaitToTake", _tsServerName);
			Debug.out("xmlWaitToTake TSpace created.");
			// deleteAll returns how many tuples it removed, and the count is logged so leftovers
			// from earlier runs show up.
			int count = _ts.deleteAll(); 
			Debug.out("deleteAll erased " + count + " tuples.");
			Debug.setAssert(true);
			
			// initialize
			tstXMLWaitToTake tst0 = new tstXMLWaitToTake(3, "Init");
			Thread t0 = new Thread(tst0, "tst0");			  
			t0.start();
            // t0 is not joined, so this 5 second pause is all that lets the Init write land before
            // the reader starts.
            pause(5000);

            
            // start the 1st ones
			// start a waitToRead
			tstXMLWaitToTake tst1 = new tstXMLWaitToTake(1,"NAME");
			Thread t1 = new Thread(tst1,"tst1");			  
			t1.start();
            pause(1000);

			// start a waitToTake
			tstXMLWaitToTake tst2 = new tstXMLWaitToTake(2,"NAME");
			Thread t2 = new Thread(tst2,"tst2");			  
			t2.start();
            pause(1000);
			
			// In this first round only the Init tuple has been written, so it is the only tuple
			// that can satisfy these blocking calls.
			t1.join();
			t2.join();
			Debug.out("First part of test is done");
			// now, start the second ones
			// start a waitToRead
			Thread t1b = new Thread(tst1,"tst1b");			  
			t1b.start();
			
			// start a waitToTake
			Thread t2b = new Thread(tst2,"tst2b");			  
			t2b.start();
            pause(1000);
			
			// now trigger them
			tstXMLWaitToTake tst3 = new tstXMLWaitToTake(3,"Reader");
			Thread t3 = new Thread(tst3,"tst3b");			  
			t3.start();
			t1b.join();
			t3.join();
			
			tstXMLWaitToTake tst4 = new tstXMLWaitToTake(3,"Taker");
			Thread t4 = new Thread(tst4,"tst4");			  
			t4.start();
			t2b.join();
			t4.join();

		} catch (Exception e) {
			Debug.out(0, e);
		}
	}
}
