/*
 * Measures time and heap use while a tuple space absorbs large tuples. main turns the flags into a
 * space name and a ConfigTuple and, for host "Local", starts a TSServer thread in this JVM. It
 * then writes num tuples, each carrying a 500000-int array, and bulk-takes every tuple after each
 * tenth write. startTest stores the start time and memory in the static fields, and endTest reads
 * them, so startTest must run first. getMemory and checkGarbage force collection and print
 * before/after figures only when the host is "Local", because only then does this heap also hold
 * the server's data.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.FieldPS;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.TSServer;

public class tstMemUse {
	static long _startTime;
	static long _startMemory;
	/**
	 * The exact value "Local" switches main, endTest and getMemory to the in-process server
	 * behaviour; any other value is used as a remote host name.
	 */
	static String _host = "localhost";

	public static void usage() {
		Debug.out("** Command line parameters:");
		Debug.out("**");
		Debug.out("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
		Debug.out("**    -h hostname      Host name for server (localhost)");
		Debug.out("**         If -h Local then run with Local server");
		Debug.out("**    -s               Use SmallDB support  (MMDB)");
		Debug.out("**    -np              Specify non persistent  (Persistent)");
		Debug.out("**    number           Number of Tuples to write ( 100 )");
	}

	public static void main(String argv[]) {

		String tsName = null;
		ConfigTuple config = new ConfigTuple();
		// True selects MMDB; the -s flag clears it to select SmallDB.
		boolean mmdb = true;
		boolean persistent = true;
		int num = 1000;
		// Filled once with 0..499999 and reused on every write; only element 0 is changed per
		// tuple.
		int bigfield[] = new int[500000];
		for (int i = 0; i < bigfield.length; i++) {
			bigfield[i] = i;
		}
		Field field = null;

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
					// The -h flag consumes the next argument; a trailing -h makes argv[i] throw,
					// the catch below logs it, and tsName stays null with no options set in
					// config.
					i++;
					_host = argv[i];
				} else if (argv[i].equals("-np"))
					persistent = false;
				else if (argv[i].startsWith("-")) {
					usage();
					return;
				} else {
					try {
						// A bare number sets the tuple count; any other plain word becomes the
						// host, so "Local" works with or without -h.
						num = Integer.parseInt(argv[i]);
					} catch (NumberFormatException nfe) {
						_host = argv[i];
					}
				}

			}

			// load the configuration
			config = new ConfigTuple();

			// The space name records the storage choice, e.g. "-s -np" gives "smalldbNP" with
			// Persistence set to false.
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

		TupleSpace.appletEnvironment(true);
		try {
			// if we are running local then start up the tspaces daemon
			// then connect to the local ts with special TSCmd classes
			if (_host.equals("Local")) {
				Debug.out("Invoke TSpaces server");
				boolean freshStart = true;
				String configFile = null;

				// spawn the TSServer
				TSServer tserver = new TSServer();
				Thread serverThread = new Thread(tserver, "TSServer");
				Debug.setDebugOn(false);
				serverThread.start();

				// pause for server to startup
				Thread.sleep(3000);
				// Start-up is judged only once, after the fixed 3 s sleep; if the server is not up
				// by then the test returns without connecting.
				if (!tserver.started()) {
					Debug.out(0, "TSServer could not be started");
					return;
				}
				// This must be set before the TupleSpace below is constructed so that the
				// connection uses the local command classes.
				TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdLocalImpl");
			} // if Local

			Debug.setDebugOn(true);
			Debug.out("Access Space@Server " + tsName + "@" + _host);
			TupleSpace ts = new TupleSpace(tsName, _host, config);
			// The space is emptied so that the counts and memory figures start from no tuples.
			ts.deleteAll();

			startTest();
			Tuple template = new Tuple();
			// With num=1000, multiTake runs at i=0,10,...,990, which is 100 times, so at most 10
			// tuples build up between takes; tuples 991..999 are left for the final deleteAll.
			for (int i = 0; i < num; i++) {
				// First element of field is unique
				bigfield[0] = i;
				// A new FieldPS is built on each pass because element 0 of the shared array has
				// just changed.
				field = new FieldPS(bigfield);

				Tuple test1 = new Tuple(new Integer(i), field);

				ts.write(test1);

				if (i % 10 == 0) {
					// The empty template matches every tuple, so each multiTake drains the space.
					ts.multiTake(template);
				}
			}
			ts.deleteAll();
			Debug.out(0,
					"Pause for 30 seconds after deleting all the tuples");
			pause(30000);
			endTest(num + " Tuples written/deleted to TS.");
			Debug.out(0, "That's all!");
			// The test exits explicitly rather than returning, which also ends any server thread
			// started above.
			System.exit(0);
		} catch (Exception e) {
			Debug.out(e);
		}

	}

	private static void startTest() {
		_startTime = System.currentTimeMillis();
		_startMemory = getMemory();
	}

	/**
	 * Elapsed milliseconds are measured from startTest. Memory is reported only in Local mode, in
	 * K from bytes, e.g. 52428800 bytes gives 51200K.
	 */
	private static void endTest(String msg) {
		long totaltime = System.currentTimeMillis() - _startTime;
		if(_host.equals("Local")) {
			long endMemory = getMemory();
			long newMemory = endMemory / 1024;
			Debug.out(msg + " Time : " + totaltime + "; Used Memory: "
					+ newMemory + "K");
		}
		else {
			Debug.out(msg + " Time : " + totaltime);
		}
	}

	/**
	 * Used bytes are totalMemory minus freeMemory. In Local mode checkGarbage runs first and
	 * sleeps about 10 s; startTest calls this after storing _startTime, so that delay falls inside
	 * the timed interval.
	 */
	private static long getMemory() {
		Runtime runtime = Runtime.getRuntime();
		if(_host.equals("Local")) {
			Debug.out(checkGarbage());
		}
		return runtime.totalMemory() - runtime.freeMemory();
	}

	private static void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}

	/**
	 * Takes a snapshot in K, runs gc twice with a 5 s sleep after each, then takes another
	 * snapshot and returns both as text. Each division truncates, e.g. 1536 bytes shows as 1K.
	 */
	public static String checkGarbage() {
		StringBuffer sb = new StringBuffer(256);

		Runtime rt = Runtime.getRuntime();
		long startingTotalMemory = rt.totalMemory() / 1024;
		long startingFreeMemory = rt.freeMemory() / 1024;
		long startingUsedMemory = (rt.totalMemory() - rt.freeMemory()) / 1024;

		rt.gc(); // have garbage collection finish

		try {
			Thread.sleep(5000); // give 5 seconds to garbage collect again
			rt.gc(); // do one more
			Thread.sleep(5000); // give 5 seconds to garbage collect again
		} catch (Exception e) {
		}

		long finalTotalMemory = rt.totalMemory() / 1024;
		long finalFreeMemory = rt.freeMemory() / 1024;
		long finalUsedMemory = (rt.totalMemory() - rt.freeMemory()) / 1024;

		sb.append("/nPerform Garbage Collection:\n"+"BEFORE:  totalMem("
				+ startingTotalMemory + "K) " + "freeMem("
				+ startingFreeMemory + "K) " + "usedMem("
				+ startingUsedMemory + "K) \n"+"AFTER:  totalMem("
				+ finalTotalMemory + "K) " + "freeMem("
				+ finalFreeMemory + "K) " + "usedMem("
				+ finalUsedMemory + "K) \n");
		return sb.toString();
	}
} // end tstMemUse
