package com.ibm.tspaces.test;

/**
 * One side of a transaction deadlock, for TSTestDeadlock1: the thread of
 * regression.tstDeadlock. Each thread writes in its own transaction and then
 * takes the other's uncommitted write, so the server aborts one of them.
 */
class tstDeadlock extends com.ibm.tspaces.test.regression.tstDeadlock {

    tstDeadlock(int counter) {
        super(counter);
    }
}
