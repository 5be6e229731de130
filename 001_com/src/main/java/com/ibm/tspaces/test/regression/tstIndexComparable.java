/*
 * Checks that indexing a field whose value does not implement Comparable, here an empty Vector,
 * does not make it findable. A tuple holding the Vector under "indexVector" is written, and a take
 * by IndexQuery with the same Vector must return null; a non-null result logs a failure and
 * returns.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.IndexQuery;

import java.util.Vector;

public class tstIndexComparable {
  static TupleSpace _ts = null;
	static String host = "localhost";
	static String tsName = "tstIndexComparable";
  public static void main (String[] argv)
  {
		// Expects argv[0] space name, argv[1] host and argv[3] "yes" for debug, all read before
		// the try.
		tsName = argv[0];
    host = argv[1];
		if(argv[3].equals("yes"))
			Debug.setDebugOn(true);
		else
			Debug.setDebugOn(false);		
    try {

			TupleSpace ts0 = new TupleSpace(tsName, host);
      ts0.deleteAll();
			Debug.out("Try to index an object that is not Comparable");
			// java.util.Vector does not implement Comparable; 5 is only its initial capacity, and
			// the Vector stays empty.
			Vector v = new Vector(5);
			Tuple writeV = new Tuple(new Field("indexVector", v));
			ts0.write(writeV);
			
			Debug.out("Wrote " + writeV);
			IndexQuery query1 = new IndexQuery("indexVector", v);
			SuperTuple r0 = ts0.take(query1);
			
			Debug.out("take returned " + r0);
			if (r0 != null) {
				Debug.out(0,"tstIndexComparable Failed");
				Debug.out("Test1 Failed. " + r0);
				return;
			}
			ts0.deleteAll();
			ts0.destroy();
			
			}
		catch (Exception e) {
			Debug.out(0,"tstIndexComparable Failed");
			Debug.out(e);
		}
		Debug.out(0,"tstComparable ended");
	}
	public static void pause (int time)
	{
		try { Thread.sleep(time); } catch (InterruptedException inte) {}
	}
}
