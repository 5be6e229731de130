/*
 * Shares one server and checks blocking calls and callbacks across threads. A waitToTake blocks
 * until another TupleSpace object writes a match. A timed waitToTake inside a transaction returns
 * null and must not take a later write. Write and Delete callbacks stop after eventDeRegister, and
 * TupleSpace.cleanup ends the thread the Write callback ran on.
 */
package com.ibm.tspaces.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Blocking waits and event callbacks on a started server. */
public class WaitsAndEventsTest {

  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = TestServer.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  private static TupleSpace space(String name) throws TupleSpaceException {
    return new TupleSpace(name, "localhost", server.port);
  }

  /**
   * Template for a tuple x with any Integer.
   */
  private static Tuple x() throws TupleSpaceException {
    return new Tuple("x", new Field(Integer.class));
  }

  @Test
  public void waitToTakeIsAnsweredByALaterWrite() throws Exception {
    final TupleSpace ts = space("wait");
    final SuperTuple[] got = new SuperTuple[1];
    Thread waiter = new Thread() {
      public void run() {
        try {
          got[0] = ts.waitToTake(x());
        } catch (TupleSpaceException e) {
          e.printStackTrace();
        }
      }
    };
    waiter.start();
    // Still alive after a second means the wait is blocked, since nothing matches yet.
    waiter.join(1000);
    assertTrue("the wait did not block", waiter.isAlive());
    space("wait").write("x", Integer.valueOf(7));
    waiter.join(10000);
    assertEquals(Integer.valueOf(7), got[0].getField(1).getValue());
    // The answered wait took the tuple, so the space is empty again.
    assertEquals(0, ts.countAll());
  }

  @Test
  public void aTimedOutWaitReturnsNullAndTakesNothingLater() throws Exception {
    TupleSpace ts = space("timed");
    // in a transaction, which the time-out leaves open
    Transaction trans = new Transaction();
    trans.addTupleSpace(ts);
    trans.beginTrans();
    long start = System.currentTimeMillis();
    assertNull(ts.waitToTake(x(), 1000));
    long took = System.currentTimeMillis() - start;
    // The wait must last at least its 1000 ms time-out; the 5000 ms bound leaves room for a slow
    // machine.
    assertTrue("took " + took, took >= 1000 && took < 5000);
    // the purged wait must not take a tuple written afterwards
    space("timed").write("x", Integer.valueOf(1));
    // Half a second for a leftover wait to act on the write before the commit.
    Thread.sleep(500);
    trans.commitTrans();
    // The write survives the commit, so the timed-out wait took nothing.
    assertEquals(1, ts.countAll());
  }

  @Test
  public void callbacksComeUntilDeregisteredAndCleanupStopsTheirThread() throws Exception {
    TupleSpace ts = space("events");
    final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
    Callback cb = new Callback() {
      public boolean call(String event, String tsName, int seq, SuperTuple t, boolean isException) {
        calls.add(new Object[] { event, t, Thread.currentThread() });
        return false;
      }
    };
    int write = ts.eventRegister("Write", x(), cb);
    // Registered with true, this callback runs on a thread other than the Write callback's, as
    // asserted below.
    int delete = ts.eventRegister("Delete", x(), cb, true);
    ts.write("y", Integer.valueOf(1));
    // y does not match x(), so the first call must be for the x write.
    ts.write("x", Integer.valueOf(2));
    Object[] call = calls.poll(5, TimeUnit.SECONDS);
    assertEquals("Write", call[0]);
    assertEquals(Integer.valueOf(2), ((SuperTuple) call[1]).getField(1).getValue());
    Thread callbackThread = (Thread) call[2];
    ts.take(x());
    call = calls.poll(5, TimeUnit.SECONDS);
    assertEquals("Delete", call[0]);
    assertNotSame(callbackThread, call[2]);

    // After both are deregistered, the write and take below must bring no call within a second.
    ts.eventDeRegister(write);
    ts.eventDeRegister(delete);
    ts.write("x", Integer.valueOf(3));
    ts.take(x());
    assertNull(calls.poll(1, TimeUnit.SECONDS));

    // cleanup drops the connection whose callbacks ran on callbackThread, and that thread must end
    // within five seconds.
    TupleSpace.cleanup();
    callbackThread.join(5000);
    assertFalse(callbackThread.isAlive());
  }
}
