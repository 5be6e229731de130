package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.Query;

/**
 * Test of index queries
 *
 * <p>This program creates two TupleSpaces and starts threads
 * that exercise the server. For each space one thread is doing
 * waitToTake on a IndexQuery and a second one is writing Tuples
 * into the space that will match the IndexQuery.
 *
 * <p>One space returns results in FIFO order and the other does not.
 * In both an index is created on a key field.
 *
 * <p>Input Parameters:
 * <br> -h host   Host to run on
 * <br> -D        Turn on Debugging
 *
 */
public class tstIndexQuery extends Thread {

    static long _startTime;
    static long _startMemory;
    static int num = 5;
    int _counter = 0;
    TupleSpace _ts = null;
    /**
     * Creates a new tstIndexQuery
     *
     * @param ts   TupleSpace for writing
     * @param counter Thread number
     */
    tstIndexQuery(TupleSpace ts, int counter) {
        _counter = counter;
        _ts = ts;
    }
    /**
     * run
     */
    public void run() {

       try {
          switch (_counter) {
             // Thread 0 on each space blocks in waitToTake on the index query; thread 1 writes the
             // tuples it waits for.
             case 0:

                 try {
			  // Create an index query where the KEY index == "Match" 
                     Query indexQuery = new IndexQuery("KEY","Match");
                     Debug.out(_ts.getName()+" Doing waitToTake on IndexQuery: "+indexQuery);
			  // Perform a waitToTake on the query
                     SuperTuple resultTuple =
                                            _ts.waitToTake(indexQuery);
                     Debug.out("waitToTake result="+resultTuple);
                     // The match is expected as the only field, so field 0 holds the "KEY" value;
                     // a null result would throw here and be logged by the catch below.
                     String result = (String)resultTuple.getField(0).getValue();
                     // Assertions are switched on in main, so a wrong value is reported before the
                     // OK message is skipped.
                     Debug.asserted(result.equals("Match"),
                         (_ts.getName()+" Wrong value returned"));
                     if (result.equals("Match")) {
                       Debug.out(0,_ts.getName()+" test is OK");
                     }
                 } catch (Exception ex) {
                     Debug.out(ex);
                 }
                 break;
             case 1:
                 Debug.out("pause for 5 seconds");
                 // The delay gives the taker time to block first, so the match arrives through the
                 // waiting query rather than an immediate take.
                 pause(5000);
                 try {
                     // A non-matching value is written first, so the index query has to pass over
                     // it; it stays in the space.
                     Tuple temp = new Tuple(new Field("KEY","nomatch"));
                     Debug.out("About to write tuple: "+temp);
                     _ts.write(temp);
                     temp = new Tuple(new Field("KEY","Match"));
                     Debug.out("About to write tuple: "+temp);
                     _ts.write(temp);
                 } catch (Exception ex) {
                     Debug.out(ex);
                 }
                 break;
             default:
                 break;
          }
       } catch (Exception e) {
         Debug.out(0,e);
       }
       Debug.out("run() finished");
    }
    /**
     * Prints out command line options
     */
    public static void usage() {
        System.out.println("** Command line parameters:");
        System.out.println("**");
        System.out.println("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
        System.out.println("**    -h hostname      Host name for server (localhost)");
        System.out.println("**         If -h Local then run with Local server");
        System.out.println("**    -n tsname        Space Name");
    }


    /**
     * Main program
     * @param argv Command line arguments
     */
    public static void main(String argv[]) {

        String host = "localhost";
        Debug.setAssert(true);

        try {
            // Options are read left to right; "?" or an unknown dash option prints usage and ends
            // the run before any space is made.
            for (int i=0; i<argv.length; i++) {
                if (argv[i].equals("?")) {
                    usage();
                    return;
                } else if (argv[i].equals("-D")) {
                         Debug.setDebugOn(true);
                } else if (argv[i].equals("-h")) {
                         // Takes the next argument as the host; if "-h" is last this throws, the
                         // catch logs it and the run goes on with localhost.
                         host = argv[++i];
                } else if (argv[i].startsWith("-")) {
                        usage();
                        return;
                }
            }

        } catch (Exception e) {
            Debug.out(e);
        }
       try {
            int numThreads = 4;
            ConfigTuple config = new ConfigTuple();
            // Each space gets its own ConfigTuple, so the only difference between the two spaces
            // is the ResultOrderFIFO setting.
            config.setOption("Persistence", Boolean.FALSE);
            config.setOption("ResultOrderFIFO", Boolean.FALSE);

            TupleSpace ts1 = new TupleSpace("NotFIFO",host,config);
            // Clears tuples left in the named space so the taker sees only what this run writes.
            ts1.deleteAll();
            // The index on "KEY" must exist before the threads start, because the IndexQuery is
            // built on that field name.
            ts1.indexCreate("KEY",String.class,null,false);

            config = new ConfigTuple();
            config.setOption("Persistence", Boolean.FALSE);
            config.setOption("ResultOrderFIFO", Boolean.TRUE);

            TupleSpace ts2 = new TupleSpace("FIFO",host,config);
            ts2.deleteAll();
            ts2.indexCreate("KEY",String.class,null,false);

            Thread threads[] = new Thread[numThreads];
            // Threads 0 and 1 share ts1 and threads 2 and 3 share ts2; the counter passed in picks
            // each thread's role.
            threads[0]=new tstIndexQuery(ts1, 0);
            threads[1]=new tstIndexQuery(ts1, 1);
            threads[2]=new tstIndexQuery(ts2, 0);
            threads[3]=new tstIndexQuery(ts2, 1);

            for (int i=0; i<numThreads; i++) {
                threads[i].start();
            }
            // Joining waits for both takers; if a match never arrives, main blocks here.
            for (int i=0; i<numThreads; i++) {
                threads[i].join();
            }
        } catch (Exception e) {
            Debug.out(e);
        }
    }   // End of main
    /**
     * Pause for specified number of milliseconds
     * @param time Number of milliseconds to pause
     */
    private static void pause(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {}
    }
}
