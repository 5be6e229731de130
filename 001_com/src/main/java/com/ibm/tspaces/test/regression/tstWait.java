package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 tstWait.java
 This test creates 5 threads. 
 Thread0 issues waitToTake for tuple test1 and is interrupted
 after 3 seconds. Should get an InterruptException

 Thread1 sleeps (3 seconds), interrupts Thread0, sleeps
  (2 seconds), write test1 tuple
 Thread2 issues waitToTake for tuple test3 and should get it

 Thread3 writes test3 tuple
 Thread4 issues waitToTake for tuple test4 with a 5 second
  timeout and does NOT get a return value because no test4
  tuple is ever written.

 A test is only considered correct if all tuples are removed
  from the tuplespace, except for one tuple
*/
public class tstWait extends Thread {
	int _counter = 0;
	static TupleSpace _ts = null;
	static String _host = "localhost";
	/**
	 * The default space name is shared with a deadlock test; give another name as argv[0] when
	 * running both at once.
	 */
	static String _tsName = "tstDeadlock";
	static final int _numThreads = 5;
	static Thread[] _threads;
	
	tstWait (int counter) {
		super("T" + counter);
		_counter = counter;
	}
	
	/**
	 * Make the current thread pause for the specified time. 
	 * @param time time in milliseconds
	 */
	public static void pause(int time) {
		try {
			Thread.sleep(time);
		} catch(InterruptedException inte) {}
	}

	public void run() {
		TupleSpace ts = null;
        try {
			Debug.out("Space accessed: "+ts);
			switch (_counter) {
				case 0: { 
					Tuple template2 = new Tuple("test1");
					Debug.out("Issue waitToTake for "+template2);
					Tuple wt2 = null;
					try {
						// Thread 1 interrupts this thread after 3 seconds, so the waiting call is
						// expected to end with an exception and leave wt2 null.
						wt2 = _ts.waitToTake(template2);
					}catch (Exception e){
						Debug.out(0, "'Semaphore.decr() interrupted' Exception is expected");
					}
					Debug.out("waitToTake returned "+wt2);
					if (wt2!=null) {
						Debug.out(0, "tstWait Failed");
						Debug.out("****** ERROR *********");
						Debug.out("Wrong value returned from waitToTake");
					}
				  	break;
				}
				case 1: {
					pause(3000);
					// Relies on thread 0 having reached waitToTake within 3 seconds; the test1
					// tuple written 2 seconds later must not be taken by the interrupted wait.
					_threads[0].interrupt();
					pause(2000);
					Tuple test1 = new Tuple("test1");
					_ts.write(test1);
					Debug.out("Wrote " + test1);
					break;
				}
				case 2: {
					// waitToTake that sleeps
					Tuple template1 = new Tuple("test3");
					Debug.out("Issue waitToTake for " +template1);
					Tuple wt1 = null;
					try {
						wt1 = _ts.waitToTake(template1);
					}catch (Exception e){
						Debug.out(e);
					}
					Debug.out("waitToTake returned "+wt1);
					if (wt1==null) {
						Debug.out(0, "tstWait Failed");
						Debug.out("****** ERROR *********");
						Debug.out("Wrong value returned from waitToTake");
					}
					break;
				}
				case 3: {
					// this should wakeup 2
					Tuple test3 = new Tuple("test3");
					// May run before or after thread 2 starts waiting; either order should let
					// thread 2 take the tuple.
					_ts.write(test3);
					Debug.out("Wrote " + test3);
					break;
				}
				case 4: {
					pause(3000);
					Tuple template4 = new Tuple("test4");
					Debug.out("Issue waitToTake for "+template4);
					SuperTuple wt4 = null;
					try {
						// The 5000 ms timeout with no test4 ever written is expected to end in an
						// exception, leaving wt4 null.
						wt4 = _ts.waitToTake(template4, 5000L);
					}catch (Exception e){
						Debug.out(0, "'Semaphore.decr() timeout' Exception is expected");
					}
					Debug.out("waitToTake returned "+wt4);
					if (wt4!=null) {
						Debug.out(0, "tstWait Failed");
						Debug.out("****** ERROR *********");
						Debug.out("Wrong value returned from waitToTake");
					}
					break;
				}
			}
		}catch (TupleSpaceException tse) {
			Debug.out(0, "tstWait Failed");
			Debug.out (tse);
		}

		Debug.out("run() finished");
	}
	
	public static void main(String argv[]) {
		if (argv == null) {
			System.out.println("Weird -- main() argv is null");
		}
		else if (argv.length >= 3) {
			_tsName = argv[0];
			_host = argv[1];
			
			if (argv.length > 3 && argv[3].equals("yes"))
			{
				Debug.setDebugOn(true);
			}
			else
			{
				Debug.setDebugOn(false);
			}
		}
		try {
			_ts = new TupleSpace(_tsName, _host);
			_ts.deleteAll();

			_threads = new Thread[_numThreads];
			for (int i=0; i<_numThreads; i++) {
 				_threads[i] = new tstWait(i);
  	 			_threads[i].start();
			}
			// Wait for threads to finish
			for (int i=0; i<_numThreads; i++) {
				_threads[i].join();
			}
			
			// Extra 5 seconds so server-side effects of the interrupted and timed-out waits settle
			// before counting.
			pause(5000);
			// Verify the number of tuples remaining in the space
			int count = _ts.countN(new Tuple());
			Tuple contents = _ts.scan(new Tuple());
			Debug.out("TupleSpace contains: "+contents);
			// Exactly one tuple should remain: test1, written after its only waiter was
			// interrupted; test3 is taken by thread 2.
			if (count==1)
			{
				Debug.out("Main finished successfully");
			}
			else
			{
				Debug.out(0, "tstWait Failed");
				Debug.out("******** Test failed ******");
				Debug.out("TupleSpace contains: "+contents);
				Debug.out("Rerun with debug specified");
			}
			
			_ts.deleteAll();
			_ts.destroy();
		}catch (Exception e) {
			Debug.out(0, "tstWait Failed");
			Debug.out(e);
		}
		Debug.out("verify that waitToTake was purged at server");
		// Keeps the process alive for 50 seconds so the server's cleanup of the abandoned
		// waitToTake can be watched in its output.
		pause(50000);
		Debug.out(0, "tstWait ended");
	} // end of main
}
