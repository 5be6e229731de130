package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSServer;

/**
* Implicilty test
* * Thread support
* * Registered Eventlisteners
* tstLocalServer.java
*/
/*
	Sketch of Test.
	1 - start the main tuplespace server
	2 - make a TupleSpace that is bound locally
	3 - start a thread to write 100 tuples
	4 - at the same time, start a thread to
	    issue 100 waitToTakes
	5 - at the same time, start a thread that registers
	    for write events and waits for 2 callbacks
	6 - At this point ensure that the tuple space is empty
	    and the callback listener got 2 notifications
	7 - Shutdown the tuple space server
*/
public class tstLocalServer implements Runnable,Callback {
	/**
	 * Each of the writing and taking threads handles exactly num tuples, so the space is empty at
	 * the end only if both finish all their loops.
	 */
	static int num = 100;
	int _counter = 0;
	static TupleSpace _ts = null;
	static String _host = "localhost";
	static String _tsName = "tstLocalServer";
	/**
	 * Shared by all instances and changed from the callback without synchronization; thread 2
	 * polls it until it reaches 2.
	 */
	static int callbacks = 0;
	static Thread _serverThread = null;
    static long delay = 1000;
	
	tstLocalServer (int counter) {
		_counter = counter;
	}
	
	/**
	 * Implementation of the Callback interface method call().
	 * Each time this method is called the static variable
	 * callbacks is incremented.
	 */
	public boolean call(String eventName_, String  tsName_, int seq_, SuperTuple tuple_, boolean isException_){
		if (Debug.ON) {
			Debug.out("tstLocalServer.call: " + eventName_ + ";" + tsName_ + ";" + seq_ + ";" + tuple_ + ";" + isException_);
		}
		// Returning false keeps the registration active, so later write events keep arriving until
		// eventDeRegister.
		callbacks++;
		return false;
	}
	
	/**
	 * Make the current thread pause for the specified time. 
	 */
	public static void pause(long time) {
		try {
			Thread.sleep(time);
		}
		catch(InterruptedException inte) {}
	}
	
	public void run() {
		TupleSpace ts = null;
        try {
		switch (_counter) {
			case 0: { 
				// Writing thread
				ts = new TupleSpace(_tsName, _host);
				for (int i=0; i<num; i++) {
					// With delay at 1000 ms, writing 100 tuples takes about 100 seconds, which
					// sets the length of the whole test.
					pause(delay);
					Tuple writeit = new Tuple("write" + i);
					ts.write(writeit);
					Debug.out("Wrote " + writeit);
				}
				Debug.out("Wrote "+num+" tuples");
				break;
			}
			case 1: {
				// waitToTakeing thread
				
				ts = new TupleSpace(_tsName, _host);

				// Create a template tuple to match every tuple
				Tuple template = new Tuple(new Field(String.class));

				Debug.out("Issue waitToTake for " +template);

				Tuple result = null;
			  

				for (int i=0; i<num; i++) {

					// Blocks until a tuple with one String field exists, so this loop ends only
					// after the writer has written num tuples.
					result = ts.waitToTake(template);
					Debug.out("WaitToTake got " +result);
				}
				pause(delay);
				Debug.out("Read "+num+" tuples");
			  	break;
			}
			case 2: {
				// eventRegister thread
				ts = new TupleSpace(_tsName, _host);
				Tuple t = new Tuple();
				// An empty template registers for every write; the thread then polls every delay/2
				// (500 ms) until two callbacks have arrived.
				int seq = ts.eventRegister("Write", t, this);
				

				while (callbacks<2) pause(delay/2);

				ts.eventDeRegister(seq);
				break;
				}
			}
		}catch (TupleSpaceException tse) {
			Debug.out(0, "tstLocalServer Failed");
			Debug.out (tse);
		}
		Debug.out("run() finished");
	}
	
	public static void main(String argv[]) {
		Debug.setDebugOn(false);

		int port = 8200;
		String checkpointDir = null;
		boolean freshStart=true;
		double checkpointInterval = -1;
		String cacheDir = null;
		String configFile = "c:\\allwork\\tsproject\\tspaces\\install\\tspaces.cfg";
		boolean noPrompt = true;
		if (argv == null) {
			System.out.println("Weird -- main() argv is null");
		}
		else if (argv.length >= 3) {
			_tsName = argv[0];
			_host = argv[1];
			// argv[3] is read only when more than three arguments are given, so the debug flag is
			// optional here.
			if (argv.length > 3 && argv[3].equals("yes"))
			{
				Debug.setDebugOn(true);
			}
			else
			{
				Debug.setDebugOn(false);
			}
		}
		
		final int numThreads = 3;
		try {
	        // Starts an in-process server on port 8200 with a fresh start, no checkpoint directory
	        // and no periodic checkpoint (interval -1); the config file path is fixed.
	        TSServer ts = new TSServer(port, checkpointDir, freshStart, checkpointInterval, configFile);
			_serverThread = new Thread(ts, "TSServer");
			_serverThread.start();

			// Gives the server thread one second to start before the first client connects.
			pause(1000);

			Debug.out("Start local test");

			// Set before any TupleSpace is created so that the main space and every thread's space
			// use the local command implementation.
			TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdLocalImpl");

			Debug.out("Create new Space");
			_ts = new TupleSpace(_tsName, _host);

			Debug.out("Do DeleteAll");
			_ts.deleteAll();

			Thread[] threads = new Thread[numThreads];
			
			for (int i=0; i<numThreads; i++) {
				threads[i] = new Thread(new tstLocalServer(i));
				threads[i].start();
			}
			// Wait for threads to finish
			for (int i=0; i<numThreads; i++) {
				// join blocks until all three threads end; if the callback thread never sees two
				// events, main waits forever.
				threads[i].join();
			}
			
			// Verify the number of tuples remaining in the space
			Tuple scanall = new Tuple(new Field(String.class));
			Tuple contents = _ts.scan(scanall);
			// An empty template counts every tuple, so any leftover tuple of any shape fails the
			// test.
			int count = _ts.countN(new Tuple());
			if (count>0)
			{
				Debug.out(0, "tstLocalServer Failed");
				Debug.out("** ERROR: TS contains: "+contents);
			}
			else if (callbacks != 2)
			{
				Debug.out(0, "tstLocalServer Failed");
				Debug.out("** ERROR: Callback count incorrect: "+callbacks);
			}
			else
			{
				Debug.out("OK, shuting down server");
			}
			Debug.out("Main finished");
			// Called even on failure, so the server always stops once main reaches this point.
			ts.shutdown(0);
			Debug.out("Shutdown issued");
			Debug.out(0, "tstLocalServer ended");
		}catch (Exception e) {
		Debug.out(0, "tstLocalServer Failed");
			Debug.out (e);
		}

	} // end of main
}
