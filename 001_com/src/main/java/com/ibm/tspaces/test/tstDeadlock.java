package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * One side of a transaction deadlock. Thread 0 writes "write0" in its own
 * transaction and then takes "write1"; thread 1 writes "write1" and then
 * takes "write0". Each take waits on the other's uncommitted write, so the
 * server aborts one transaction: its take throws and the other's returns
 * null.
 */
class tstDeadlock extends Thread {

    static String _host = "localhost";
    static String _tsName = "tstDeadlock";

    int _counter = 0;

    tstDeadlock(int counter) {
        super("T" + counter);
        _counter = counter;
    }

    public static void pause(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException inte) {
        }
    }

    public void run() {
        Transaction trans = new Transaction();
        try {
            TupleSpace ts = new TupleSpace(_tsName, _host);
            trans.addTupleSpace(ts);
            trans.beginTrans();
            pause(1000);
            Tuple write = new Tuple("write" + _counter);
            ts.write(write);
            Debug.out("Wrote " + write);
            // thread 1 takes half a second later, so both writes come first
            pause(1000 + 500 * _counter);
            Tuple template = new Tuple("write" + (1 - _counter));
            Debug.out("Issue take for " + template);
            try {
                Debug.out("take returned " + ts.take(template));
            } catch (TupleSpaceException tse) {
                Debug.out("Exception for take caught as expected", tse);
                trans.abortTrans();
                return;
            }
            trans.commitTrans();
        } catch (TupleSpaceException tse) {
            Debug.out(0, "tstDeadlock Failed");
            Debug.out(tse);
        }
        Debug.out("run() finished");
    }
}
