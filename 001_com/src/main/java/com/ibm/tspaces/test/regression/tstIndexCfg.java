/*
 * Exercises index configuration on one space in three stages: the default index on "index0", a
 * Unique index on "index1" and a NoIndex index on "index2". Each stage writes tuples and then
 * queries or writes again to check the option's effect; any outcome other than the expected one
 * either throws to the outer catch or logs and returns early. At the end the status of all three
 * indexes is logged and the space is cleared and destroyed.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.IndexQuery;

public class tstIndexCfg {
  static TupleSpace _ts = null;
  static String  _host = "localhost";
	static String  _tsName = "tstIndexCfg";
  static TupleSpace _resultSpace = null;
  static String _resultName = null;
  static String _resultHost = "localhost";

  public static void main (String[] argv) {
		ConfigTuple ct = null;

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

			Debug.out("**** Test Normal Indexing ****");

			Tuple tuple;
			// Writes five tuples with "index0" values XX0 to XX4.
			for(int i=0; i< 5; i++) {
				tuple = new Tuple(new Field("index0", "XX" + i));
				ts0.write(tuple);
			}
			
			// A tuple wrapping an IndexQuery serves as the template for read.
			tuple = new Tuple(new IndexQuery("index0", "XX1")); 
			tuple = ts0.read(tuple);

			Debug.out("index0 Query: " + tuple);
			if(tuple==null)
						throw(new Exception("IndexQuery failure on index0"));
			// Checking the result against a template for XX1 catches a read that returned one of
			// the other four tuples.
			if(!(tuple.matches(new Tuple(new Field("index0", "XX1")))))
						throw(new Exception("IndexQuery failure on index0, returned wrong Tuple"));
			// Writes the read tuple back, so "index0" now holds XX1 twice.
			TupleID tid = ts0.write(tuple);

			Debug.out("**** Test UniqueIndex support ****");

			ct = new ConfigTuple("index1");
			ct.setOption("Unique", new Boolean(true)); 

			// Declares "index1" as a String index with the Unique option before any tuple uses it.
			Tuple	index = ts0.indexCreate("index1", String.class, ct, true);

			Debug.out("index1=" + index);
			for(int i=0; i< 5; i++) {
        tuple = new Tuple(new Field("index1", "XX" + i));
        tid = ts0.write(tuple);
      }
			tuple = new Tuple(new IndexQuery("index1", "XX1")); 
			tuple = ts0.scan(tuple);
      Debug.out("index1 Query: " + tuple);
			if(tuple==null)
						throw(new Exception("IndexQuery failure on index1"));

			// Writing a second XX1 under the Unique index must throw; a successful write logs and
			// ends the test.
			tuple = new Tuple(new Field("index1", "XX1"));
			try {
				tid = ts0.write(tuple);
				Debug.out("Adding duplicate to Unique Index did not fail");
				return;
			}
			catch(Exception e) {
				Debug.out(e.getMessage());
				Debug.out("Exception expected- continue");
			}

			Debug.out("**** Test NoIndex support ****");

			ct = new ConfigTuple("index2");
			// With NoIndex set, an IndexQuery on "index2" must either throw or return null; a
			// non-null result logs and ends the test.
			ct.setOption("NoIndex", new Boolean(true));
			index = ts0.indexCreate("index2", String.class, ct, true);
			
			Debug.out("index2=" + index);

			tuple= new Tuple(new Field("index2", "index2 Data"));
			tid = ts0.write(tuple);

			tuple = new Tuple(new IndexQuery("index2", "index2 Data")); 

			try {
				tuple = ts0.scan(tuple);
				Debug.out("index2 Query: " + tuple);
				if(tuple != null) {
							Debug.out("IndexQuery OK on index2 but there should be no index");
							return;
				}
			}
			catch(Exception e) {
				Debug.out(e.getMessage());
				Debug.out("Exception expected- continue");
			}
			// Writes an Integer under "index2" even though the index was declared with
			// String.class; only the returned id is logged.
			Tuple ti1 = new Tuple(new Field("index2", new Integer(9)));
			
			tid = ts0.write(ti1);
			Debug.out("tid: " + tid);

			index = ts0.indexStatus("index0");
			Debug.out("index0=" + index);

			index = ts0.indexStatus("index1");
			Debug.out("index1=" + index);

			index = ts0.indexStatus("index2");
			Debug.out("index2=" + index);

      ts0.deleteAll();

			ts0.destroy();
      Debug.out(0,"tstIndexCfg ended");
    } catch (Exception e) {
      Debug.out(0,"tstIndexCfg Failed");
      Debug.out(e);
    }
  }
}
