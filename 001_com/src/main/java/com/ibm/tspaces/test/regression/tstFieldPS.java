/*
 * Checks that a tuple field built from a declared class plus an object of a subclass can be
 * written and taken back. init writes ("Key1", field), takes it with a template whose field names
 * only the class Objtst, and logs the returned object's data.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.FieldPS;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.test.Objtst;
import com.ibm.tspaces.test.Objtst2;

public class tstFieldPS {
  static String host = "localhost";
  static String tsname = "tstFieldPS";

  public void init()
  {
    Tuple mytuple = null;

    try {
      Debug.out("Attempting to open Server " + tsname + "@" + host);
      TupleSpace ts = new TupleSpace(tsname, host);

      ts.deleteAll();
			Objtst obj = new Objtst2();

      // The value is an Objtst2 held under the declared type Objtst; the template below carries
      // the class alone.
      FieldPS f2 = new FieldPS(Objtst.class, obj);
      Debug.out(f2);
      ts.write("Key1", f2);

      Tuple template;
      template = new Tuple("Key1", new FieldPS(Objtst.class));
      Debug.out(template);
      mytuple = ts.take(template);
			Debug.out(mytuple);
      if(mytuple != null) {
        // Field 1 is the second field. Its value must be castable to Objtst for getData to run.
        Objtst objreturned = (Objtst)mytuple.getField(1).getValue();
        Debug.out("Userdata="+objreturned.getData());
      }
      else {
        Debug.out(0,"tstFieldPS Failed");
        Debug.out("-->> Test failed <<-- No object returned");
      }
      ts.deleteAll();
      ts.destroy();

		} catch (TupleSpaceException tse) {
      Debug.out(0,"tstFieldPS Failed");
      Debug.out(tse);
    }
  }

  /**
   * Expects argv[0] space name, argv[1] host and argv[3] "yes" for debug; this runs outside any
   * try, so a shorter array ends main with an exception.
   */
  public static void main(String[] argv)
  {
		tsname= argv[0];
		host = argv[1];
		if(argv[3].equals("yes"))
			Debug.setDebugOn(true);
		else
			Debug.setDebugOn(false);

    tstFieldPS me = new tstFieldPS();
		me.init();
    Debug.out(0,"tstFieldPS ended");
  }

}
