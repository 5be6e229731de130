/*
 * Checks take by IndexQuery against a space holding one tuple whose field "index0" is "YY". A
 * query for a missing value and a query on an index name no tuple uses must both return null, and
 * a query for "YY" must return the tuple. Each failing check logs and returns at once, skipping
 * the cleanup and the "ended" message.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.IndexQuery;

public class tstIndex1 {
  static TupleSpace _ts = null;
  static String  _host = "localhost";
	static String  _tsName = "tstIndex1";

  public static void main (String[] argv) {

    // Arguments override the defaults only when there are at least three; debug is switched only
    // when a fourth is given.
    if (argv == null) {
      System.out.println("Weird -- main() argv is null");
    } else if (argv.length >= 3) {
			_tsName = argv[0];
      _host = argv[1];
			if(argv.length > 3 && argv[3].equals("yes"))
				Debug.setDebugOn(true);
			else
				Debug.setDebugOn(false);		
    }

    try {
      TupleSpace ts0 = new TupleSpace(_tsName, _host);

			ts0.deleteAll();

      IndexQuery query1 = new IndexQuery("index0", "XX");			
			Tuple write0 = new Tuple(new Field("index0", "YY"));

      ts0.write(write0);
      Debug.out("Wrote " + write0);			
			Debug.out("issue take for index Query of XX");
			Debug.out("Value XX does not exist so it should return null");

			// Null is the expected answer here: no tuple has "XX" under "index0".
			SuperTuple r0 = ts0.take(query1);
      Debug.out("take returned " + r0);
      if (r0 != null) {
        Debug.out(0,"tstIndex1 Failed");
        Debug.out("Test1 Failed. " + r0);
        return;
      }			

      IndexQuery query2 = new IndexQuery("index0", "YY");			
			Debug.out("issue take for index Query where value does exist");

			// This take removes the only tuple, so the space is empty before the third query.
			SuperTuple r1 = ts0.take(query2);
      if (r1 == null) {
        Debug.out(0,"tstIndex1 Failed");
        Debug.out("Test2 Failed. " + r1);
        return;
      }
      else Debug.out("take returned " + r1);
			
      // Same value "YY" but under a field name no tuple has; a non-null result would mean the name
      // was ignored.
      IndexQuery query3 = new IndexQuery("index1", "YY");

			Debug.out("issue take for index Query where the index1 does not exist");
			SuperTuple r3 = ts0.take(query3);
      Debug.out("take returned " + r3);

      if (r3 != null) {
        Debug.out(0,"tstIndex1 Failed");				
        Debug.out("Test3 Failed. " + r3);
        return;
      }			

      ts0.deleteAll();

			ts0.destroy();
    } catch (Exception e) {
      Debug.out(0,"tstIndex1 Failed");
      Debug.out(e);
    }
    Debug.out(0,"tstIndex1 ended");
  }

  public static void pause (int time) {
    try { Thread.sleep(time); } catch (InterruptedException inte) {}
  }
}
