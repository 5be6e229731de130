/*
 * Exercises transactional task processing across four threads. Role 2 writes NUMTASKS ("task",
 * Integer) tuples. Roles 0 and 1 each take tasks inside a Transaction and write a matching
 * ("result", Integer) tuple before committing, and role 3 blocks until it has taken NUMTASKS
 * results. A worker loop ends when no task arrives within 5000 ms, and the transaction begun for
 * that empty take is aborted. main clears the space, starts the four threads, then joins the first
 * three.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Random;

public class tstDeadlock4 extends Thread {
    int _counter;
    
    static TupleSpace _ts = null;
    static String host = "localhost";
    static String tsName = "tstDeadlock4";
    static Random _Random = new Random();
    final static int NUMTASKS = 5;
    static Class classInteger;

    tstDeadlock4(int counter) {
        super("T-" + counter);
        _counter = counter;
    }

    public void run() {
        TupleSpace ts = null;

        try {
            switch (_counter) {
            // Each worker iteration begins a fresh transaction spanning ts, and the take and the
            // result write both happen before that transaction is committed.
            case 0: // getTask
            case 1: // getTask
                ts = new TupleSpace(tsName, host);
                try {
                    Transaction txn;
                    while (true) {
                        // The 2000 ms wait comes before the first take, so both workers start
                        // taking after role 2's 1000 ms delay.
                        pause(2000);

                        txn = new Transaction();
                        txn.addTupleSpace(ts) ;
                        txn.beginTrans() ;
                        Tuple reqTemplate = new Tuple("task", new Field((classInteger == null ? (classInteger = classForName("java.lang.Integer")) : classInteger)));
                        // Returns null after 5000 ms with no matching task, which ends the loop
                        // with txn still begun.
                        Tuple req = ts.waitToTake(reqTemplate, 5000);
                        if (req == null) {
                            break;
                        }
                        // Field 1 holds the task's Integer, and the same Integer goes into the
                        // result tuple.
                        Integer tup = (Integer) req.getField(1).getValue() ;
                        Debug.out("*** Process " + tup + "***  waitToTake: " + req);

                        pause(1000);

                        Tuple result = new Tuple("result", tup);
                        Debug.out("Try to write: " + result);
                        TupleID id = ts.write(result);
                        Debug.out("Wrote " + id);
                        txn.commitTrans();
                    }
                    Debug.out("waitToTake Timed out");
                    // txn here is always the transaction begun in the iteration whose take timed
                    // out, since the loop exits normally only through that break.
                    txn.abortTrans() ;
                } catch (Exception e) {
                    Debug.out(e);
                }
                break;
            case 2: // putTasks
                ts = new TupleSpace(tsName, host);
                pause(1000);
                for (int i = 0; i < NUMTASKS; i++) {
                    ts.write("task", new Integer(i));
                }
                break;
            case 3: // getResults
                ts = new TupleSpace(tsName, host);
                // Starts almost at once, and each waitToTake has no timeout, so this thread blocks
                // until five results exist.
                pause(50);
                for (int i = 0; i < NUMTASKS; i++) {
                    Tuple resultTemplate = new Tuple("result", new Field((classInteger == null ? (classInteger = classForName("java.lang.Integer")) : classInteger)));
                    Tuple result = ts.waitToTake(resultTemplate);
                    if (result != null) Debug.out("waitToTake: " + result);
                }
                break;
            default:
                Debug.out(0, "Task " + _counter + " ignored");
                break;
            }
        } catch (TupleSpaceException tse) {
            if (tse.getMessage().equals("Normal Close")) Debug.out(0, "Another Normal Close");
            else Debug.out(0, tse);
        }
        Debug.out("run() finished");
    }

    public static void main(String argv[]) {
        int numThreads = 4;
        String tsServerName = "localhost";
        if (argv.length == 0) {
            System.out.println("Usage:  tstDeadlock4 [-D] [-h tsHost] ");
        }
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-D")) Debug.setDebugOn(true);
            else if (argv[i].equals("-h")) tsServerName = argv[++i];
            else tsServerName = argv[i];
        }
        host = tsServerName;

        try {
            _ts = new TupleSpace(tsName, host);
            _ts.deleteAll();

            pause(1000);
            int n = 0;
            tstDeadlock4[] threads = new tstDeadlock4[numThreads];
            for (int i = 0; i < numThreads; i++) {
                threads[n] = new tstDeadlock4(i);
                threads[n].start();
                n++;
            }

            pause(1000);

            // With four threads n is 4, so this holds and the loop joins threads 0, 1 and 2;
            // thread 3 is not joined.
            if (n >= numThreads - 1) {
                Debug.out("Wait for threads to end");
                for (int kkk = 0; kkk < n - 1; kkk++)
                    threads[kkk].join();
                n = 0;
            }
            Debug.out(0, "Main finished");
        } catch (Exception e) {
            Debug.out(0, e);
        }
    }

    public static void pause(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException inte) {
        }
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
