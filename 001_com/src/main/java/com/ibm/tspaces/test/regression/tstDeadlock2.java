/*
 * Stresses repeated take-and-rewrite on one tuple space with two threads. T0 writes 100 two-field
 * tuples keyed Key0 to Key99 holding "original data", while T1 waits 3 seconds and then, 200
 * times, picks a random key, blocks in waitToTake for a tuple with that key and any String second
 * field, and writes it back with "new data". main clears the space, runs both threads to
 * completion, counts the two-String-field tuples that remain and logs the count, then clears and
 * destroys the space.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Random;

public class tstDeadlock2 extends Thread {

    int               _counter = 0;
    static TupleSpace _ts = null;
    static String     host = "localhost";
    static String     tsName = "tstDeadlock2";
    static Random     _Random = new Random();
    /**
     * Number of keyed tuples T0 writes; T1 performs twice this many take-and-rewrite rounds.
     */
    static final int  NUM = 100;
    
    // Lazily resolved String class used for field templates
    static Class stringClass;

    tstDeadlock2(int counter) {
        super("T" + counter);
        _counter = counter;
    }

    // -------------------------------------------------------

    public static void main(String argv[]) {

        int numThreads = 2;

        // argv[0] is the space name, argv[1] the host, and argv[3] equal to "yes" enables debug
        // output; argv[2] is not read.
        tsName = argv[0];
        host = argv[1];
        if (argv[3].equals("yes")) {
            Debug.setDebugOn(true);
        } else {
            Debug.setDebugOn(false);
        }
        try {
            _ts = new TupleSpace(tsName, host);
            _ts.deleteAll();
            pause(1000);
            tstDeadlock2[] threads = new tstDeadlock2[numThreads];
            for (int i = 0; i < numThreads; i++) {
                threads[i] = new tstDeadlock2(i);
                threads[i].start();
            }
            for (int i = 0; i < numThreads; i++) {
                threads[i].join();
            }
            // Two String-typed fields match both the original and the rewritten tuples; both
            // fields share the lazily resolved stringClass.
            Tuple scanall = new Tuple(new Field(stringClass == null ? (stringClass = classForName("java.lang.String"))
                            : stringClass), new Field(stringClass == null ? (stringClass = classForName("java.lang.String"))
                            : stringClass));
            _ts.scan(scanall);
            // Each round of T1 writes one tuple back for each one it takes, so the rounds
            // themselves leave the number of such tuples unchanged.
            int count = _ts.countN(scanall);
            Debug.out("TS contains: " + count + " tuples");
            _ts.deleteAll();
            _ts.destroy();
            Debug.out("Main finished");
            Debug.out(0, "tstDeadlock2 ended");
        } catch (Exception e) {
            Debug.out(0, "tstDeadlock2 Failed");
            Debug.out(e);
        }

    }

    // -------------------------------------------

    public static void pause(int time) {
        try {
            Thread.sleep(time);
        } catch (java.lang.InterruptedException inte) {
        }
    }

    // -------------------------------------------

    public void run() {
        TupleSpace ts = null;
        try {
            switch (_counter) {
                case 0:
                    TupleSpace ts0 = new TupleSpace(tsName, host);
                    for (int i=0; i<NUM; i++ ){
                        Tuple write0 = new Tuple();
                        // Each tuple carries fields named key and data, holding Key plus the loop
                        // index and the original text.
                        write0.add(new Field("key","Key"+i));
                        write0.add(new Field("data","original data"));
                        ts0.write(write0);
                        Debug.out("Wrote " + write0);
                    }
                    Debug.out("Wrote the initial records");
                    // Returns instead of breaking, so this thread skips the closing run() finished
                    // log.
                    return;
                case 1:
                    TupleSpace ts1 = new TupleSpace(tsName, host);
                    int counter = 0;
                    // T1 starts taking 3 seconds after starting; if a key is not yet written,
                    // waitToTake simply blocks until it is.
                    pause(3000);
                    while (counter< NUM*2){
                        counter ++;
                        // nextFloat lies in [0, 1), so the product is below 99 and rounding yields
                        // 0 to 99; for example 0.5 gives 49.5, which rounds to 50.
                        int random = Math.round(_Random.nextFloat()*(NUM-1));
                        Tuple template1 = new Tuple(new Field("Key"+random),new Field(stringClass == null ? (stringClass = classForName("java.lang.String"))
                                        : stringClass));
                        Debug.out("Issue waitToTake for Key"+random);
                        // Blocks until a tuple with this key and a String second field is
                        // available, then removes it.
                        Tuple r1 = ts1.waitToTake(template1);
                        Debug.out("take returned " + r1);
                        // Rewrites the taken key with a data field set to "new data", keeping one
                        // tuple written per tuple taken.
                        Tuple write1 = new Tuple(new Field("Key"+random),new Field("data","new data"));
                        ts1.write(write1);
                        Debug.out("Wrote " + write1);
                       
                    }
                    break;
            }
        } catch (TupleSpaceException tse) {
            Debug.out(tse);
        }
        Debug.out("run() finished");
    }

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError so the inline lazy stringClass
     * lookups need no throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException notFound) {
            throw new NoClassDefFoundError(notFound.getMessage());
        }
    }

}
