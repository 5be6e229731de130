/*
 * Checks that destroy removes a space. An existing space of the chosen name is destroyed first,
 * then a fresh one is filled through multiWrite batches and destroyed. TupleSpace.exists then
 * reports whether the space is gone. Arguments choose host, name, persistence, tuple count and
 * batch size.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

public class tstDestroy {

    public static void usage() {
        System.out.println("** Command line parameters:");
        System.out.println("**");
        System.out
                .println("**  java com.ibm.spaces.examples.simple.tstDestroy [options]");
        System.out.println("**    -h hostname      Host name for server "
                + "(localhost)");
        System.out.println("**    -np              Specify non persistent "
                + " (Persistent)");
        System.out.println("**    number           Number of Tuples to write ("
                + " 5000 )");
        System.out.println("**    max              Number to write at one time ("
                + " 100 )");
    }

    public static void main(String argv[]) {
        String tsName = "tstDestroy";
        String host = "localhost";
        ConfigTuple config = new ConfigTuple();
        boolean mmdb = true;
        boolean persistent = true;

        int num = 5000;

        int max = 100;

        boolean numSpecified = false;

        try {
            for (int i = 0; i < argv.length; i++) {
                if (argv[i].equals("?")) {
                    usage();
                    return;
                }
                if (argv[i].equals("-D")) {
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
                    // The first bare number sets num and the second sets max, and any bare
                    // argument that is not a number becomes the host; e.g. 300 50 writes six
                    // batches of 50.
                    try {
                        if (!numSpecified) {
                            num = Integer.parseInt(argv[i]);
                            numSpecified = true;
                        } else
                            max = Integer.parseInt(argv[i]);
                    } catch (NumberFormatException nfe) {
                        host = argv[i];
                    }
                }
            }
            config = new ConfigTuple();

            if (!persistent) {
                // Non-persistent runs use their own name, tstDestroyNP by default.
                tsName = tsName + "NP";
                config.setOption("Persistence", Boolean.FALSE);
            }
        } catch (Exception e) {
            Debug.out(e);
        }

        // Access Tuple space
        int count = 0;
        TupleSpace ts = null;
        try {
            // Destroys a leftover space first, so the test starts without the old space or its
            // tuples.
            if (TupleSpace.exists(tsName, host)) {
                ts = new TupleSpace(tsName, host, config);
                Debug.out(0, "Destroy old space");
                ts.destroy();
            }
            Debug.out("Access Space@Server " + tsName + "@" + host);
            ts = new TupleSpace(tsName, host, config);

            // Remove any old tuples

            ts.deleteAll();
            Debug.out("Start test");
            Tuple tup = new Tuple();
            long total = 0;
            // write them
            while (count < num) {
                tup = new Tuple();
                for (int i = 0; i < max; i++) {
                    // Each entry added to tup is itself a one-field tuple keyed by the running
                    // count, e.g. #0 to #99 in the first batch of 100.
                    tup.add(new Tuple(new Field("key", "#" + count)));
                    count++;
                }

                ts.multiWrite(tup);
                System.out.print(".");
            }
            total = num;

            Debug.out(0, total + " Tuples written to space using multiWrite "
                    + max);

            Debug.out(0, "Destroy old space");
            ts.destroy();
            // A true result after destroy is logged as a failure.
            if (TupleSpace.exists(tsName, host)) {
                Debug.out(0, "destroy failed");
            } else {
                Debug.out(0, "tstDestroy: OK");
            }
        } catch (Exception e) {
            // count includes every tuple added to a batch before the failure, even those in a
            // batch whose multiWrite failed.
            Debug.out(0, "failed after writing " + count + " tuples");
            Debug.out(e);
        }
    }

    private static void pause(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            // nothing
        }
    }
}
