package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSServer;

import java.util.Vector;

/**
 * Test of local server
 *
 * <p>This program starts a local server, creates a TupleSpace and starts
 * threads that exercise the server. One of the threads is doing
 * a read and then a waitToTake for tuples that are not yet written.
 * that thread is blocked until the other thread does the write of the tuples
 *
 * <p>A single TupleSpace is created and several different types of operations are
 * performed. These include a simple iteration for write, read and takes of
 * tuples and a multiWrite operation to create a large number of tuples
 * for the same template
 *
 * <p>Input Parameters:
 * <br> -D        Turn on Debugging
 *
 */
public class tstLocalServer implements Runnable, Callback {

    static int num = 10;
    int _counter = 0;
    /**
     * Shared space used by the event thread (case 3) and the callback; main sets it before any
     * worker starts.
     */
    static TupleSpace _ts = null;
    /**
     * Sequence number from eventRegister, kept so the callback can deregister the same event.
     */
    static int _eventSeq = 0;
    static String LOCALHOST = "localhost";
    static String LOCAL = "LOCAL";
    static String tsName = "tstLocalServer";
    static int _callbacks=0;
    static Thread _serverThread = null;
    static long delay = 1000;
    /**
     * Creates a new tstLocalServer
     *
     * @param counter Thread number
     */
    tstLocalServer(int counter) {
	_counter = counter;
    }
    /**
     * run
     */
    public void run() {
       TupleSpace ts = null;
       try {
          switch (_counter) {
             case 0:
                 // Each worker opens its own TupleSpace on the shared name, so all threads work on
                 // one space.
                 TupleSpace ts0 = new TupleSpace(tsName, LOCAL);
		             Vector v = new Vector(1);
		             for (int i=0; i < num; i++) {
		            	 pause(delay);
		                 // The single Vector is cleared and refilled for each write, so each
		                 // written tuple carries one string, "Write" plus i.
		                 v.removeAllElements();
		                 v.addElement("Write"+i);
		                 Tuple writeit = new Tuple(new Integer(i),v);
		                 ts0.write(writeit);
		                 Debug.out("Wrote "+writeit);
		             }
		             Debug.out(0,"Wrote "+num+" tuples");
		             break;
             case 1:
		             TupleSpace ts1 = new TupleSpace(tsName, LOCAL);
		             Tuple template1 = new Tuple(new Field(Integer.class),
			                                     new Field(Vector.class));
		             // No String-only tuple is ever written, so this read must find nothing; read
		             // does not block.
		             Tuple notfound = ts1.read(new Tuple(new Field(String.class)));
			           Debug.asserted(notfound==null);
			           // Waits four writes' time so some takes find their tuple already there and
			           // later ones block.
			           pause(4*delay);
		             Debug.out("Issue waitToTake for "+template1);
		             for (int i=0; i < num; i++) {
		                 // The template is rebuilt with the exact Integer, so takes run in order
		                 // 0..num-1 whatever order the writes land in.
		                 template1 = new Tuple(new Integer(i),
			                                   new Field(Vector.class));
		                 Tuple result = ts1.waitToTake(template1);
		                 Debug.out("WaitToTake got "+result);
		                 Vector v2 = (Vector)result.getField(1).getValue();
		                 Debug.asserted(v2.size() == 1);
		                 String data = (String)v2.elementAt(0);
		                 // Checks each taken Vector still holds the string written for that index.
		                 Debug.asserted(data.equals("Write"+i));
		             }
                 break;
	         case 2:
                 TupleSpace ts2 = new TupleSpace(tsName, LOCAL);
                 Tuple multi = new Tuple();
                 for (int i=0; i<100; i++) {
                
	                 Tuple nextTuple = new Tuple("Test MultiWrite", new Integer(i));
		             // Each tuple is wrapped as a Field so multiWrite stores 100 separate tuples,
		             // not one nested tuple.
		             multi.add(new Field(nextTuple));
                 }
                 ts2.multiWrite(multi);
                 Debug.out("Wrote "+multi);
                 // Verify if 100 matching tuples are in TS
                 // Use countN to count tuples.
                 int count = ts2.countN(new Tuple("Test MultiWrite",
                                                   new Field(Integer.class))
                                          );
                 // Only these 100 tuples have the "Test MultiWrite" string first, so countN must
                 // return exactly 100.
                 Debug.asserted(count==100);
                 break;

	         case 3:
		         Tuple template = new Tuple(new Field(Integer.class), // Match Integer,Vector Tuples
			                                new Field(Vector.class));
				     boolean newThread = true;
			       // The callback fires on writes of Integer,Vector tuples; case 0 writes 10 of
			       // them, but the callback deregisters after the 2nd.
			       _eventSeq = _ts.eventRegister("Write",
			    	                               template,
			    	                               this, // The callback
			    	                               newThread);
			       break;

	         case 4:
		             // Uses LOCALHOST, not LOCAL, so this goes to a separate server over the
		             // network; after the clear it holds one tuple, checked at the end of main.
		             TupleSpace ts4 = new TupleSpace(tsName, LOCALHOST);
		             ts4.deleteAll();
		             ts4.write("Data");
		             break;

             default:
                 break;
          } // End of switch
       } catch (TupleSpaceException tse) {
         Debug.out(tse);
       }
       Debug.out("run() finished");
    }
    /**
    * The callback method
    */
    public boolean call(String eventName_,
		                    String tsName_,
			                  int seq_,
			                  SuperTuple tuple_,
			                  boolean isException_) {

	      try {
		        Debug.out("tstLocalServer.call: "+
		                  eventName_+";"+
			                tsName_+";"+
			                seq_+";"+
			                tuple_+";"+
			                isException_);

          // The count is checked in main: exactly 2 calls must happen before deregistration stops
          // events.
          _callbacks++;
          if (_callbacks == 2) {   // Test eventDeRegister
        	  _ts.eventDeRegister(_eventSeq);
          }
          // Returning false keeps the registration; true is returned after an exception.
          return false;
	      } catch (Exception e) {
	         Debug.out(e);
             return true;
	      }
    }

    /**
     * Main program
     * @param argv Command line arguments
     */
    public static void main(String argv[]) {

    Debug.setAssert(true);

    String localhost = LOCALHOST;
    int port = 8200;
    // The second assignment wins, so the local server listens on 8300, not the default localhost
    // server.
    port = 8300;
    String checkpointDir = null;
    int recoveryMode = 1;
    int checkpointInterval = -1;
    String cacheDir = null;
    String configFile = null;
    boolean noPrompt = true;
    int numThreads = 5;

    // Local Server variables
    TSServer server = null;

    try {
        if ((argv.length > 0) && (argv[0].equals("-D"))) {
           Debug.setDebugOn(true);
        }

	    Debug.out(0,"Start local server");
        server = new TSServer();
        if (port != -1)
            server.setPort(port);
        if (checkpointDir != null)
            server.setCheckpointDir(checkpointDir);
        if (checkpointInterval != -1)
           server.setCheckpointInt(checkpointInterval);
        server.setRecoveryMode(recoveryMode);
	    if (configFile != null)
	        server.setConfigFile(configFile);
        _serverThread = new Thread(server, "TSServer");

        // start local server
        Debug.out(0,"calling TSServer Start");
        _serverThread.start();

	    // pause for local server because creation is async.
	    pause(3000);
	    if (!server.started()) {
	       Debug.out(0,"TSServer could not be started");
	       return;
	    }

	    Debug.out("TSServer should be started");
	    // Set before any space is opened so LOCAL spaces get a fresh connection to this in-process
	    // server.
	    TupleSpace.setNewServerConnection(true);
	    Debug.out("Create new Space on our local server");
	    TupleSpace localts = new TupleSpace(tsName, LOCAL);
	    Debug.out("Created TupleSpace with "+localts.getTSCmd());

	    Debug.out("Do DeleteAll");
	    localts.deleteAll();

	    pause(1000);
	    // _ts must be set before the threads start, since thread 3 registers its event through it.
	    _ts = new TupleSpace(tsName, LOCAL);
	    Thread threads[] = new Thread[numThreads];
	    for (int i=0; i<numThreads; i++) {
	        threads[i]=new Thread(new tstLocalServer(i));
	        threads[i].start();
	    }
	    for (int i=0; i<numThreads; i++) {
	       threads[i].join();
	    }

        // read the tuples.
        Tuple scanall = new Tuple();
        localts.multiRead(scanall);
        // After the joins, case 1 has taken all 10 Integer,Vector tuples, so only the 100
        // multiWrite tuples should remain.
        int count = localts.countN(scanall);
        if (count != 100) {
	          Debug.out(0,"** ERROR: TS contains "+count+" tuples.");
	    }
        if (_callbacks != 2) {
	      Debug.out(0,"** ERROR: Callback count incorrect: "+_callbacks);
	    }
	// The local server is shut down before the check, so the count below comes from the localhost
	// server, where case 4 left one tuple.
	server.shutdown(0);
    Debug.out("Shutdown issued to Local ");
    TupleSpace space = new TupleSpace(tsName, localhost);
    int n = space.countAll();
    if (n == 1)
        Debug.out(0,"Test of normal TupleSpace OK");
    else {
        Debug.out(0,"Test of normal TupleSpace Failed");
        Debug.out(0,"Space "+tsName+" on "+localhost+" tuple count: "+n);
    }

    } catch (Exception e) {
         Debug.out(e);
    }


    }   // End of main
    public static void pause(long time) {
	try {
	     Thread.sleep(time);
	} catch (InterruptedException inte) { }
    }
}
