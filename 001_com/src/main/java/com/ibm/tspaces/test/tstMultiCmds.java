/*
 * Checks the batch operations of a tuple space. It clears the space, writes num string tuples in
 * one multiWrite, and after each step checks the count with Debug.asserted. multiRead must leave
 * all num tuples in place, and multiTake must remove them all. The expected counts num, num and 0
 * hold only in this order of write, read, take.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

public class tstMultiCmds {

	public static void main(String argv[]) {

		String tsName = "tstMultiTCmds";
		String host = "localhost";
		ConfigTuple config = new ConfigTuple();
		// With num=2 the batch holds "Tuple#0" and "Tuple#1".
		int num = 2;

		// process command line flags.
		// needs to be in a try catch block - since invalid flags will throw an
		// exception.
		try {
			for (int i = 0; i < argv.length; i++) {
				if (argv[i].equals("-D"))
					Debug.setDebugOn(true);
				else if (argv[i].equals("-h")) {
					i++;
					host = argv[i];
				} else if (argv[i].equals("-n")) {
					i++;
					tsName = argv[i];
				} else if (argv[i].startsWith("-")) {
					Debug.out(0, "invalid option. " + argv[i]);
					return;
				}
			}

			config = new ConfigTuple();
			// A persistent space is requested.
			config.setOption("Persistence", Boolean.TRUE);

		} // end try
		catch (Exception e) {
			Debug.out(e);
		}

		try {
			System.out.println("Access Space@Server " + tsName + "@" + host);
			TupleSpace ts = new TupleSpace(tsName, host, config);
			// Clearing first matters: leftover tuples from an earlier run would make the count
			// differ from num.
			ts.deleteAll();

			Debug.out("Start test");
			Tuple tup = new Tuple();
			long total = 0;
			Tuple multi = new Tuple();
			for (int i = 0; i < num; i++) {
				tup = new Tuple("Tuple#" + i);
				// Each tuple becomes one field of the outer Tuple, which multiWrite takes as the
				// whole batch.
				multi.add(tup);
			}

			ts.multiWrite(multi);

			// The empty template matches every tuple in the space.
			Tuple template = new Tuple();
			int written = ts.countN(template);
			Debug.asserted(written == num);

			Tuple result = ts.multiRead(template);
			Debug.out("MultiRead result="+result);
			int remaining = ts.countN(template);
			Debug.asserted(remaining == num);

			result = ts.multiTake(template);
			Debug.out("MultiTake result="+result);
			remaining = ts.countN(template);
			Debug.asserted(remaining == 0);

			Debug.out(0,"Test tstMultiTCmds OK");


		} catch (Exception e) {
			Debug.out(e);
		}
	}

	private static void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}

}
