/*
 * Races TupleSpace.cleanup() against writes and event registration on the same space, repeated 500
 * times. Each round main starts three threads. Role 0 writes NUM tuples under round-specific keys,
 * role 1 sleeps a random 200 to 1200 ms and then calls cleanup, and role 2 registers this object
 * as a Write callback. A TupleSpaceException whose message is "Normal Close" is logged as another
 * normal close rather than as an error. After each round main waits 1000 ms, joins threads and
 * reuses the thread array from slot 0.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Random;

public class tstDeadlock3 extends Thread implements Callback {
    int _counter;
    int _times;
    static TupleSpace _ts = null;
    static String host = "localhost";
    static String tsName = "tstDeadlock3";
    static Random _Random = new Random();
    final static int NUM = 20;
    static Class classString;

    /**
     * Constructor.
     * 
     * @param counter
     * @param times
     */
    tstDeadlock3(int counter, int times) {
        // Names threads by round then role, for example T7-2 for role 2 in round 7.
        super("T" + times + "-" + counter);
        _counter = counter;
        _times = times;
    }

    /**
     * Thread run method
     */
    public void run() {
        TupleSpace ts = null;

        try {
            switch (_counter) {
            case 0:
                ts = new TupleSpace(tsName, host);
                // Random hold time of 0 to 1000 ms after the writes, so this thread may still be
                // running when role 1 calls cleanup.
                int ms = Math.round(_Random.nextFloat() * 1000);
                TupleID id = null;
                for (int i = 0; i < NUM; i++) {
                    Tuple tup = new Tuple();
                    // Keys carry role, round and index, e.g. Key0-7-3, so no two rounds write the
                    // same key.
                    tup.add(new Field("key", "Key" + _counter + "-" + _times
                            + "-" + i));
                    tup.add(new Field("data", "original data"));
                    try {
                        id = null;
                        id = ts.write(tup);
                    } catch (Exception e) {
                        // The first failed write, such as one made after cleanup, ends the batch.
                        Debug.out(0, "Write " + i + " failed. "
                                + e.getMessage());
                        break;
                    }
                    if (id == null) Debug.out(0, "write returned null");
                }
                pause(ms);
                break;
            case 1:
                // pause
                ms = Math.round(_Random.nextFloat() * 1000);
                pause(ms);

                // cleanup
                pause(200);
                Debug.out("cleanup");
                // Runs while the other two roles of the same round may still be writing or
                // registering.
                TupleSpace.cleanup();
                break;
            case 2:
                ts = new TupleSpace(tsName, host);
                Tuple template = new Tuple(new Field(
                        (classString == null ? (classString = classForName("java.lang.String"))
                                : classString)), new Field(
                        (classString == null ? (classString = classForName("java.lang.String"))
                                : classString)));
                // Registers this thread object as the callback for Write events on any tuple with
                // two String fields; run() finishes right after registering.
                ts.eventRegister("Write", template, this, true);
                break;
            default:
                break;
            }
        } catch (TupleSpaceException tse) {
            if (tse.getMessage().equals("Normal Close")) Debug
                    .out(0, "Another Normal Close");
            else
                Debug.out(0, tse);
        }
        Debug.out("run() finished");
    }

    /**
     * Only logs callbacks flagged as exceptions and always returns false.
     */
    public boolean call(String event_, String space_, int seq_, SuperTuple t_,
            boolean isException_) {
        try {
            if (isException_) Debug.out("callback exception: " + t_);
        } catch (Exception e) {
            Debug.out(0, e);
        }
        return false;
    }

    public static void main(String argv[]) {
        int numThreads = 3;
        int numTimes = 500;
        String tsServerName = "localhost";
        if (argv.length == 0) {
            System.out.println("Usage:  tstDeadlock3 [-D] [-h tsHost] ");
        }
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-D"))
                Debug.setDebugOn(true);
            else if (argv[i].equals("-h"))
                tsServerName = argv[++i];
            else
                tsServerName = argv[i];
        }
        host = tsServerName;

        try {
            _ts = new TupleSpace(tsName, host);
            _ts.deleteAll();

            pause(1000);
            int n = 0;
            tstDeadlock3[] threads = new tstDeadlock3[numThreads * numTimes];
            for (int kk = 0; kk < numTimes; kk++) {
                for (int i = 0; i < numThreads; i++) {
                    threads[n] = new tstDeadlock3(i, kk);
                    threads[n].start();
                    n++;
                }

                pause(1000);

                // After a round n is 3, so this condition holds every round. The loop joins
                // threads[0] and threads[1], and resetting n to 0 makes the next round refill the
                // same slots.
                if (n >= numThreads - 1) {
                    Debug.out("Wait for threads to end");
                    for (int kkk = 0; kkk < n - 1; kkk++)
                        threads[kkk].join();
                    n = 0;
                }
                // Progress line every ten rounds: 0, 10, 20 and so on.
                if (kk % 10 == 0) Debug.out(0, "Times: " + kk);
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
