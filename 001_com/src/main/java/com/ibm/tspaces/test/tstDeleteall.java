/*
 * Times a bulk write followed by deleteAll on one tuple space and reports heap use after each
 * step. Command-line options choose the store type, persistence, server host, space name and tuple
 * count. The store and persistence choices also add suffixes to the space name. With host Local,
 * an in-process TSServer is started and the client command implementation is switched before the
 * space is opened. startTest and endTest bracket each timed step through the shared _startTime and
 * _startMemory.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.TSServer;

public class tstDeleteall {
    static long _startTime;
    static long _startMemory;

    public static void usage() {
        System.out.println("** Command line parameters:");
        System.out.println("**");
        System.out
                .println("**  java com.ibm.spaces.examples.simple.tstDeleteall [options]");
        System.out.println("**    -h hostname      Host name for server "
                + "(localhost)");
        System.out.println("**         If -h Local then run with Local server");
        System.out.println("**    -s               Use SmallDB support "
                + " (MMDB)");
        System.out.println("**    -np              Specify non persistent "
                + " (Persistent)");
        System.out.println("**    number           Number of Tuples to write ("
                + " 5000 )");
    }

    public static void main(String argv[]) {
        String tsName = "tstDeleteall";
        String host = "localhost";
        ConfigTuple config = new ConfigTuple();
        // True selects the MMDB store; -s switches to SmallDB.
        boolean mmdb = true;
        boolean persistent = true;

        int num = 5000;
        int numMultiWrite = 500;

        try {
            for (int i = 0; i < argv.length; i++) {
                if (argv[i].equals("?")) {
                    usage();
                    return;
                }
                if (argv[i].equals("-s")) {
                    mmdb = false;
                } else if (argv[i].equals("-D")) {
                    Debug.setDebugOn(true);
                } else if (argv[i].equals("-h")) {
                    host = argv[++i];
                } else if (argv[i].equals("-n")) {
                    tsName = argv[++i];
                } else if (argv[i].equals("-np")) {
                    persistent = false;
                } else if (argv[i].startsWith("-")) {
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
            config = new ConfigTuple();
            if (mmdb) {
                config.setOption("TSDBTYPE", "MMDB");
            } else {
                config.setOption("TSDBTYPE", "SmallDB");
                // Suffixes give each configuration its own space: -s -np gives
                // tstDeleteall_Smalldb_NP.
                tsName = tsName + "_Smalldb";
            }

            if (!persistent) {
                tsName = tsName + "_NP";
                config.setOption("Persistence", Boolean.FALSE);
            }
        } catch (Exception e) {
            Debug.out(e);
        }

        try {
            System.out.println("Access Space@Server " + tsName + "@" + host);

            // See if we are doing a Local Test
            if (host.equals("Local")) {
                Debug.out("Invoke TSpaces server");
                boolean freshStart = true;
                String configFile = null;

                TSServer ts = new TSServer();
                int recoveryMode = 1;
                ts.setRecoveryMode(recoveryMode);
                Thread serverThread = new Thread(ts, "TSServer");

                Debug.setDebugOn(false);
                serverThread.start();
                // Gives the server thread 1000 ms to start before any client call is made.
                Thread.sleep(1000); // Wait to start server

                // Must come before the TupleSpace below is created so that it uses the named
                // command implementation.
                TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdLocalImpl");
                Debug.setDebugOn(false);
            }

            // Access Tuple space
            TupleSpace ts = new TupleSpace(tsName, host, config);
            // Remove any old tuples

            ts.deleteAll();
            Debug.out("Start test");
            SuperTuple tup = null;

            long total = 0;

            startTest();
            Tuple multi = new Tuple();
            // i is advanced inside the body so the multiple-of-numMultiWrite check sees the number
            // of tuples added; with 5000 and 500 that sends ten batches of 500.
            for (int i = 0; i < num;) {
                Tuple test;
                test = new Tuple(new Field("key", "#" + i), new Field("data",
                        "constant"));
                multi.add(test);
                i++;
                // Do a multiWrite every numMultiWrite tuples
                if (i % numMultiWrite == 0) {
                    ts.multiWrite(multi);
                    // A new container starts each batch so that tuples already sent are not sent
                    // again.
                    multi = new Tuple();
                }
            }

            total += num;
            endTest(total + " Tuples written to TS.");

            startTest();
            // deleteAll returns the number of tuples removed, which is reused as total for the log
            // line.
            total = ts.deleteAll();
            endTest("DeleteAll");
            Debug.out("Deleted " + total + " tuples.");

        } catch (Exception e) {
            Debug.out(e);
        }

    }

    // Start test. Initialize counters and start time.
    private static void startTest() {
        // Initialize
        _startTime = System.currentTimeMillis();
        System.gc();
        pause(1000);
        _startMemory = getMemory();
    }

    private static void endTest(String msg) {
        long totaltime = System.currentTimeMillis() - _startTime;
        long endMemory = getMemory();
        long newMemory = endMemory - _startMemory;

        System.out.println(msg + " Time : " + totaltime + "; Memory: "
                + endMemory + "K");
    }

    /**
     * Sleeps, requests a gc and sleeps again before sampling; values are in K, e.g. total 65536K
     * minus free 40000K gives 25536K used.
     */
    private static long getMemory() {
        pause(500);
        System.gc();
        pause(500);
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory() / 1024;
        long free = runtime.freeMemory() / 1024;
        long used = total - free;

        Debug.out(0, "mem=" + total + "K; " + free + "K; " + used + "K");
        return used;
    }

    private static void pause(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            // nothing
        }
    }
}
