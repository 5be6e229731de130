/*
 * Runs tuple-expiry regression checks against three TupleSpace servers on one host at the same
 * time, one thread per scenario. main builds the spaces with different storage options, clears
 * them, starts five Runnable instances and joins every thread before it clears and destroys the
 * spaces. Each instance runs the scenario picked by its _type. The type 2 and type 3 threads share
 * the MMDB space: one writes num short-lived tuples while the other tries to take them.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.Query;

public class tstExpire implements Runnable, Callback
{
	/**
	 * Space this instance works on; set once in the constructor.
	 */
	TupleSpace _ts = null;
	/**
	 * Picks the scenario in run(): 0 basic expiry, 1 expiry through queries, 2 bulk write, 3 bulk
	 * take.
	 */
	int _type = 0; 
	/**
	 * Number of tuples written by type 2 and looked up by type 3, so both threads cover the same
	 * names "test0" to "test499".
	 */
	int num = 500;
	
	static String TS_name = null;
	static String host = null;
	public tstExpire(TupleSpace ts_, int type) {
		_type = type;
		_ts = ts_;

	}

	/**
	 * Callback hook that logs the event's tuple and returns true.
	 */
	public boolean call(String eventName, String tsName, int seqNum, SuperTuple tuple, boolean isException) {
		Debug.out("callback: " + tuple);
		return true;
	}


	/**
	 * Expects at least four arguments: base space name, host, an unused third, and "yes" in the
	 * fourth to turn debug output on. A shorter array throws inside the try and is reported as a
	 * failure.
	 */
	public static void main(String[] argv)
	{
		try
		{
			Debug.setAssert(true);						

			String tsname = argv[0];
			String host = argv[1];

			if(argv[3].equals("yes"))
				Debug.setDebugOn(true);
			else
				Debug.setDebugOn(false);						

			String user = "sysadmin";
			String pass = "admin";

			ConfigTuple config1 = new ConfigTuple();
			config1.setOption("TSDBTYPE", "MMDB");
			// Each space name is the base name plus a suffix, so one base name yields three
			// separate spaces.
			String tsName1 = tsname + "_mmdb";
			TupleSpace ts1 = new TupleSpace(tsName1, host, config1, user, pass);

			ConfigTuple config2 = new ConfigTuple();
			config2.setOption("TSDBTYPE", "SmallDB");
			String tsName2 = tsname + "_smalldb";
			TupleSpace ts2 = new TupleSpace(tsName2, host, config2, user, pass);

			ConfigTuple config3 = new ConfigTuple();
			config3.setOption("TSDBTYPE", "MMDB");
			config3.setOption("ResultOrderFIFO", Boolean.TRUE);
			String tsName3 = tsname + "_index";
			TupleSpace ts3 = new TupleSpace(tsName3, host, config3, user, pass);

			// Clears tuples left by earlier runs so that the zero counts checked in run() depend
			// only on this run.
			ts1.deleteAll();
			ts2.deleteAll();
			ts3.deleteAll();

			tstExpire test1 = new tstExpire(ts1, 0);
			Thread mmdb = new Thread(test1, "Test1");
			mmdb.start();

			tstExpire test2 = new tstExpire(ts2, 0);
			Thread smalldb = new Thread(test2, "Test2");
			smalldb.start();

			tstExpire test3 = new tstExpire(ts3, 1);
			Thread index = new Thread(test3, "Test3");
			index.start();

			// Both threads use ts1, the same space as test1, so tuples written by test4a are the
			// ones test4b tries to take.
			tstExpire test4a = new tstExpire(ts1, 2);
			Thread t4a = new Thread(test4a, "Test4a");
			t4a.start();

			tstExpire test4b = new tstExpire(ts1, 3);
			Thread t4b = new Thread(test4b, "Test4b");
			t4b.start();

			// All five joins must complete before the deleteAll and destroy calls below, or a
			// running thread could lose its space mid-test.
			mmdb.join();
			smalldb.join();
			index.join();

			t4a.join();
			t4b.join();
			ts1.deleteAll();
			ts2.deleteAll();
			ts3.deleteAll();

			ts1.destroy();
			ts2.destroy();				
			ts3.destroy();
			Debug.out(0,"tstExpire ended");			
		} catch (Exception e) {
			Debug.out(0,"tstExpire Failed");
			Debug.out(e);
		}
	}

	/**
	 * Sleeps for time milliseconds; an interrupt ends the sleep early and is ignored, which would
	 * shorten the expiry waits.
	 */
	public static void pause(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}

	public void run()
	{
		try 
		{
			if(_type == 0) {
				Debug.out("Test handling of expired Tuples. Space: " + _ts.getName());
				Tuple t = new Tuple("test", "test");

				// The tuple lives 5000 ms. The read right after the write must find it, and after
				// pause(5000) the read, count, take and lookup by id must all miss it.
				t.setExpire(5000);

				TupleID tid = _ts.write(t);
				SuperTuple result = _ts.read(t);
				Debug.asserted(result != null,"Test failed. tuple expired too soon");
				pause(5000);
				result = _ts.read(t);

				Debug.asserted(result == null,"Test failed. expired tuple returned");
				int count = _ts.countN(t);

				Debug.asserted(count == 0,"Test failed. expired tuple was counted");

				result = _ts.take(t);
				Debug.asserted(result == null,"Test failed. expired tuple taken");

				// A lookup by id of an expired tuple may throw instead of returning null; both
				// outcomes count as a pass.
				try {					
					result = _ts.readTupleById(tid);
				}
				catch(TupleSpaceException tse) {
					Debug.out("Expected Exception occured. " + tse.getMessage());
					result = null;
				}
				Debug.asserted(result == null,"Test failed. expired tuple returned by TupleID");
				Debug.out("OK");
			}
			else
			if(_type == 1) {
				Debug.out("Test handling of expired Tuples with indexing. Space: " + _ts.getName());
				Tuple t = new Tuple(new Field("index", "test1"), "test1");

				t.setExpire(5000);
				_ts.write(t);
				// Looks the tuple up through the value of its field named "index".
				Query q1 = new IndexQuery("index", "test1");

				SuperTuple result = _ts.read(q1);
				Debug.asserted(result != null,"Test failed. tuple expired too soon");
				pause(5000);
				// After expiry the tuple must be missed four ways: by template, by IndexQuery, by
				// a MatchQuery whose first field is a formal String, and by an AndQuery of the
				// last two.
				result = _ts.read(t);

				Debug.asserted(result == null,"Template Test failed. expired tuple returned");

				result = _ts.read(q1);

				Debug.asserted(result == null, "IndexQuery Test failed. expired tuple returned");

				Query q2 = new MatchQuery(new Tuple(new Field(String.class), "test1"));
				result = _ts.read(q2);
				Debug.asserted(result == null, "MatchQuery Test failed. expired tuple returned");

				Query q3 = new AndQuery(q1, q2);
				result = _ts.read(q3);

				Debug.asserted(result == null, "AndQuery Test failed. expired tuple returned");
				Debug.out("OK");
			}
			else
			if(_type == 2) {
				Debug.out("Test writing lots of expired Tuples ");
				for(int i = 0; i < num; i++) {
					Tuple t = new Tuple("test" + i);
					// The pause starts only after the last write, so by the count every one of the
					// num tuples has lived at least 5000 ms.
					t.setExpire(5000);
					_ts.write(t);
				}
				Debug.out("Wrote " + num + " tuples." );
				pause(5000);
				// The template is one formal String field, so it counts every remaining one-field
				// String tuple, including any the type 3 thread left.
				int cnt = _ts.countN(new Tuple(new Field(String.class)));
				Debug.asserted(cnt == 0, "Test failed. Not all tuples were expired");
				if(cnt == 0) Debug.out("OK");
			}
			else
			if(_type == 3) {
				int taken = 0;
				Debug.out("Test reading lots of maybe expired Tuples ");
				// With a 3000 ms start delay and 5000 ms lifetimes, a take can land before or
				// after a tuple expires, so taken may be anywhere from 0 to num.
				pause(3000);
				for(int i = 0; i < num; i++) {
					Tuple t = new Tuple("test" + i);
					Tuple read = _ts.take(t);
					if(read != null) {
						Debug.out("Read tuple: " + read);
						taken++;
					}
				}
				pause(5000);
				Debug.out("Wrote: " + num + " Taken: " + taken);
				int cnt = _ts.countN(new Tuple(new Field(String.class)));
				Debug.asserted(cnt == 0, "Test failed. Not all tuples were expired");
				Debug.out("OK");
			}

		} 
		catch (Exception e) {
			Debug.out(e);
		}
	}
}
