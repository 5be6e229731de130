/*
 * Stress-tests concurrent take-and-rewrite on one tuple space. Thread 0 seeds NUM keyed tuples,
 * while threads 1 and 2 wait 3000 ms and then repeatedly take a random key and write a replacement
 * under that key. main clears the space, starts the three threads and joins them all. It then
 * checks through countN that exactly NUM two-String tuples remain before destroying the space and
 * calling TupleSpace.cleanup(). Every thread reads the static host and tsName set by main, so main
 * must set them before starting the threads.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Random;

public class tstDeadlock2 extends Thread {
    /**
     * Selects the role in run(): 0 seeds, 1 and 2 take and rewrite, and any other value does
     * nothing.
     */
    int _counter;
    static TupleSpace _ts = null;
    static String host = "localhost";
    static String tsName = "tstDeadlock2";
    static Random _Random = new Random();
    final static int NUM = 1000;
    /**
     * Lazily cached Class of java.lang.String, filled on first use through classForName and shared
     * by all threads and main.
     */
    static Class classString;

    tstDeadlock2(int counter) {
        super("T" + counter);
        _counter = counter;
    }

    public void run() {
        TupleSpace ts = null;

        try {
            switch (_counter) {
            case 0:
                ts = new TupleSpace(tsName, host);
                // Seeds keys Key0 to Key999, the same range the takers draw from, so every key
                // they wait for exists.
                for (int i = 0; i < NUM; i++) {
                    Tuple tup = new Tuple();
                    tup.add(new Field("key", "Key" + i));

                    // Generate "more" data 
                    tup.add(new Field("data", "original data"));
                    ts.write(tup);
                    Debug.out("Wrote " + tup);
                }
                Debug.out("Wrote the initial records");
                return;
            case 1:
            case 2:
                ts = new TupleSpace(tsName, host);
                Tuple tup;
                int kk = 0;
                pause(3000); // let thread 0 add
                // Each taker does 2000 rounds, and every take is followed by a write of the same
                // key, so the space holds NUM tuples again once both threads finish.
                while (kk < 2000) {
                    kk++;
                    // Math.round of a value in [0, 999) gives a key index from 0 to 999; for
                    // example 0.5f gives 499.5, rounded to 500.
                    int xx = Math.round(_Random.nextFloat() * (NUM-1));
                    Tuple template = new Tuple(new Field("Key" + xx), new Field((classString == null ? (classString = classForName("java.lang.String")) : classString)));
                    Debug.out("Issue waitToTake for Key" + xx );
                    // Blocks with no timeout; if the other taker holds this key, it waits until
                    // that thread writes the key back.
                    tup = ts.waitToTake(template);
                    Debug.asserted(tup != null);
                    Debug.out("take returned " + tup);

                    Tuple ttup = new Tuple(new Field("Key" + xx), new Field("data","new data"));
                    ts.write(ttup);
                    Debug.out("Wrote " + ttup);
                }
                break;
            default:
                break;
            }
        } catch (TupleSpaceException tse) {
            Debug.out(0, tse);
        }
        Debug.out("run() finished") ;
    }

    public static void main(String argv[]) {
        int numThreads = 3;

        Debug.setAssert(true);
        String tsServerName = "localhost";
        if (argv.length == 0) {
            System.out.println("Usage:  tstDeadlock2 [-D] [-h tsHost] ");
        }
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-D"))
                Debug.setDebugOn(true);
            else if (argv[i].equals("-h"))
                tsServerName = argv[++i];
            else
                tsName = argv[i];
        }
        host = tsServerName;

        try {
            _ts = new TupleSpace(tsName, host);
            _ts.deleteAll();
            pause(1000);
            tstDeadlock2[] threads = new tstDeadlock2[numThreads];
            for (int i = 0; i < numThreads; i++) {
                threads[i] = new tstDeadlock2(i);
                threads[i].start();
            }

            for (int i = 0; i < numThreads; i++)
                threads[i].join();

            // Template of two fields given only by class String, used for both the read and the
            // count.
            Tuple scanall = new Tuple(new Field(classString == null ? (classString = classForName("java.lang.String")) : classString), new Field(classString == null ? (classString = classForName("java.lang.String")) : classString));
            _ts.multiRead(scanall);
            int count = _ts.countN(scanall);

            // Holds only if every take was followed by its matching write.
            Debug.asserted(count == NUM);
            Debug.out("TS contains: " + count + " tuples");

            _ts.destroy();
            if (TupleSpace.exists(tsName, host) == true) {
                Debug.out(0, "Space remains after destroy()");
            }

            TupleSpace.cleanup();
            Debug.out(0, "Test successful");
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

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, so callers need no
     * checked-exception handling.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
