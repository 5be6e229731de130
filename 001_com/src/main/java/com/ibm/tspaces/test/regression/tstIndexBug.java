/*
 * Checks that a tuple whose indexed field "index0" holds a null String value can still be found.
 * Two tuples are written, the one indexed by "A" is taken away, and the null-valued one is then
 * read with an IndexQuery for null and with itself as template. The test passes only when both
 * reads return a tuple; a scan with an empty template is logged for inspection.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.IndexQuery;

public class tstIndexBug {
  static TupleSpace _ts = null;
  static String  _host = "localhost";
	static String  _tsName = "tstIndexBug";
  static String  _tsName2 = "tstIndexBug2";

  public static void main (String[] argv) {

    // Defaults stay in place unless at least three arguments are given; a fourth equal to "yes"
    // turns debug on.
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
      TupleSpace ts1 = new TupleSpace(_tsName, _host);

			ts1.deleteAll();

			Tuple write0 = new Tuple(new Field("index0", "A"));

      ts1.write(write0);
      Debug.out("Wrote " + write0);

			// The field has a name and String type but a null value; write0 now refers to this
			// second tuple, which the template read below reuses.
			write0 = new Tuple(new Field("index0", String.class, null), "null index");

      ts1.write(write0);
      Debug.out("Wrote " + write0);

			Debug.out("issue take for index Query");

      IndexQuery query1 = new IndexQuery("index0", "A");			
			// Removes the "A" tuple, so only the null-valued tuple is left for the reads that
			// follow.
			SuperTuple r0 = ts1.take(query1);
      Debug.out("take returned " + r0);

      IndexQuery query2 = new IndexQuery("index0", null);			
			Debug.out("issue read for index Query with null value");
			SuperTuple r1 = ts1.read(query2);
      Debug.out("IndexQuery read returned " + r1);

			// Uses the written tuple itself as the template, null field included.
			Tuple r2 = ts1.read(write0);
      Debug.out("Template read returned " + r2);

			Tuple scan = ts1.scan(new Tuple());
      Debug.out("Scanall returned " + scan);

      // The two checks are independent, so both failure messages can appear in one run.
      if (r1 == null) {
        Debug.out(0,"tstIndexBug Failed");
        Debug.out("Test failed. IndexQuery did not return the tuple containing null field");
      }
      if (r2 == null) {
        Debug.out(0,"tstIndexBug Failed");
        Debug.out("Test failed. Template did not return the tuple containing null field");
      }
      if(r1 != null && r2 != null)
				Debug.out("Test OK");			
      ts1.deleteAll();

			ts1.destroy();
      Debug.out(0,"tstIndexBug ended");
    } catch (Exception e) {
      Debug.out(0,"tstIndexBug Failed");
      Debug.out(e);
    }
  }

  public static void pause (int time) {
    try { Thread.sleep(time); } catch (InterruptedException inte) {}
  }
}
