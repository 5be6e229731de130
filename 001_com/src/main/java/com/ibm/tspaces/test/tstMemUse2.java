/*
 * Tracks heap growth while a tuple space keeps filling. main parses the flags and, since the host
 * defaults to "Local", normally starts a TSServer thread in this JVM before connecting. It counts
 * the tuples already present and then loops forever: each round writes num one-string tuples and
 * prints the running total, the elapsed time and the used heap, then waits a minute. startTest
 * stores the start time and memory that endTest's timing relies on, and getMemory forces
 * collection before each sample. The loop has no exit, so only an exception, which is logged, ends
 * main.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.TSServer;

public class tstMemUse2 {
	static long _startTime;
	static long _startMemory;

	public static void usage() {
		System.out.println("** Command line parameters:");
		System.out.println("**");
		System.out
				.println("**  java com.ibm.spaces.examples.simple.tstMemUse2 [options]");
		System.out.println("**    -h hostname      Host name for server (localhost)");
		System.out.println("**         If -h Local then run with Local server");
		System.out.println("**    -s               Use SmallDB support  (MMDB)");
		System.out.println("**    -np              Specify non persistent  (Persistent)");
		System.out.println("**    number           Number of Tuples to write ( 100 )");
	}

	public static void main(String argv[]) {

		String tsName = null;
		// Unlike tstMemUse, the default is the in-process server, so no -h is needed for Local
		// mode.
		String host = "Local";
		ConfigTuple config = new ConfigTuple();
		boolean mmdb = true;
		boolean persistent = true;
		int num = 10000;

		// process command line flags.
		// needs to be in a try catch block - since invalid flags will throw an
		// exception.
		try {
			for (int i = 0; i < argv.length; i++) {
				if (argv[i].equals("?")) {
					usage();
					return;
				} else if (argv[i].equals("-s"))
					mmdb = false;
				else if (argv[i].equals("-D"))
					Debug.setDebugOn(true);
				else if (argv[i].equals("-h")) {
					i++;
					host = argv[i];
				} else if (argv[i].equals("-np"))
					persistent = false;
				else if (argv[i].startsWith("-")) {
					usage();
					return;
				} else {
					try {
						num = Integer.parseInt(argv[i]);
					} catch (NumberFormatException nfe) {
						host = argv[i];
					}
				}
			}

			// load the configuration
			config = new ConfigTuple();

			if (mmdb) {
				config.setOption("TSDBTYPE", "MMDB");
				tsName = "mmdb";
			} else {
				config.setOption("TSDBTYPE", "SmallDB");
				tsName = "smalldb";
			}
			if (!persistent) {
				tsName += "NP";
				config.setOption("Persistence", Boolean.FALSE);
			}
		} // end try
		catch (Exception e) {
			Debug.out(e);
		}

		try {
			// if we are running local then start up the tspaces daemon
			// then connect to the local ts with special TSCmd classes
			if (host.equals("Local")) {
				Debug.out("Invoke TSpaces server");
				boolean freshStart = true;
				String configFile = null;

				// spawn the TSServer
				TSServer ts = new TSServer();
				Thread serverThread = new Thread(ts, "TSServer");
				Debug.setDebugOn(false);
				serverThread.start();

				// pause for server to startup
				Thread.sleep(1000);
				// The switch happens after a fixed 1 s sleep with no started() check, and before
				// the TupleSpace is opened below.
				TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdLocalImpl");
				Debug.setDebugOn(false);
			} // if Local

			System.out.println("Access Space@Server " + tsName + "@" + host);
			long total = 0;
			TupleSpace ts = new TupleSpace(tsName, host, config);
			// The empty template counts every tuple, so the total continues from what a persistent
			// space already holds; e.g. 20000 left from a prior run makes the first report 30000.
			int current = ts.countN(new Tuple());
			total = current;
			System.out.println("Start test.  total=" + total);

			SuperTuple tup = null;

			while (true) {
				startTest();
				for (int i = 0; i < num; i++) {
					// Each tuple holds one string, "#0" to "#9999" for the default num, and the
					// same strings repeat every round.
					Tuple test1 = new Tuple("#"+i);
					ts.write(test1);
				}
				total += num;
				endTest(total + " Tuples written to TS.");
				// Between rounds the test waits one minute and then takes another memory sample,
				// which is logged.
				pause(60000);
				getMemory();
			}

		} catch (Exception e) {
			Debug.out(e);
		}

	}

	/**
	 * gc and a 1 s pause run before sampling. The timed interval starts before them, so it
	 * includes that pause plus getMemory's own 1 s of pauses.
	 */
	private static void startTest() {
		_startTime = System.currentTimeMillis();
		System.gc();
		pause(1000);
		_startMemory = getMemory();
	}

	private static void endTest(String msg) {
		long totaltime = System.currentTimeMillis() - _startTime;
		// The printed figure is endMemory, the absolute used heap in K after collection.
		long endMemory = getMemory();
		long newMemory = endMemory - _startMemory;

		System.out.println(msg + " Time : " + totaltime + "; Memory: "
				+ endMemory + "K");
	}

	/**
	 * Pauses 0.5 s, runs gc, pauses 0.5 s, then computes used as total/1024 minus free/1024, e.g.
	 * 65536K - 40000K = 25536K. Each value is truncated separately.
	 */
	private static long getMemory() {
		pause(500);
		System.gc();
		pause(500);
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory() / 1024;
		long free = runtime.freeMemory() / 1024;
		long used = total - free;
		Debug.out(0, "mem=" + total + "K; " + free + "K; " + used+"K");
		return used;
	}

	private static void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}

}
