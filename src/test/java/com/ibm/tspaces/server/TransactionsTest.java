/*
 * Shares one server, configured from the project's tspaces.cfg with DeadLockInterval set to 1, and
 * checks transactions over one or more spaces. A reader on another TupleSpace object waits on an
 * uncommitted write until commit, and abort restores a take and drops a write. Crossed takes end
 * with one deadlock victim, and a distributed prepare commits. A begin meeting a space held by
 * another transaction fails with TransactionConflict.
 */
package com.ibm.tspaces.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.TransactionDeadlockException;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Transactions over one or several spaces of a started server, their locks and deadlocks. */
public class TransactionsTest {

  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    // look for deadlocks every second
    File cfg = File.createTempFile("tspaces", ".cfg");
    // The replace acts only if the file has the exact text DeadLockInterval = 30; otherwise the
    // config is used unchanged.
    String text = new String(Files.readAllBytes(new File("tspaces.cfg").toPath()), "ISO-8859-1");
    Files.write(cfg.toPath(), text.replace("DeadLockInterval = 30", "DeadLockInterval = 1")
        .getBytes("ISO-8859-1"));
    server = TestServer.start("-c", cfg.getAbsolutePath());
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  private static TupleSpace space(String name) throws TupleSpaceException {
    return new TupleSpace(name, "localhost", server.port);
  }

  private static Tuple t(String name) throws TupleSpaceException {
    return new Tuple(name, new Field(Integer.class));
  }

  /**
   * Spaces are added before beginTrans; afterwards, calls through those same TupleSpace objects
   * run inside the transaction.
   */
  private static Transaction begin(TupleSpace... spaces) throws TupleSpaceException {
    Transaction trans = new Transaction();
    for (TupleSpace ts : spaces) {
      trans.addTupleSpace(ts);
    }
    trans.beginTrans();
    return trans;
  }

  /** Reads in another thread, which waits while a transaction holds the tuple. */
  private static Thread read(final TupleSpace ts, final String name, final SuperTuple[] got) {
    Thread reader = new Thread() {
      public void run() {
        try {
          // If the read throws, the trace is only printed and got[0] stays null, so the caller's
          // getField fails.
          got[0] = ts.read(t(name));
        } catch (TupleSpaceException e) {
          e.printStackTrace();
        }
      }
    };
    reader.start();
    return reader;
  }

  @Test
  public void aCommitShowsTheWritesOfEverySpaceAndFreesTheirLocks() throws Exception {
    TupleSpace one = space("one");
    TupleSpace two = space("two");
    Transaction trans = begin(one, two);
    one.write("a", Integer.valueOf(1));
    two.write("b", Integer.valueOf(2));
    SuperTuple[] got = new SuperTuple[1];
    Thread reader = read(space("two"), "b", got);
    // The reader is still alive after 1.5 seconds only if it waits for the transaction's lock
    // instead of answering.
    reader.join(1500);
    assertTrue("a read of an uncommitted tuple did not wait", reader.isAlive());
    trans.commitTrans();
    reader.join(10000);
    assertEquals(Integer.valueOf(2), got[0].getField(1).getValue());
    // A new TupleSpace object, not added to the transaction, sees the committed write.
    assertEquals(1, space("one").countN(t("a")));
  }

  @Test
  public void anAbortPutsBackTheTakenTupleAndDropsTheWritten() throws Exception {
    TupleSpace ts = space("abort");
    ts.write("kept", Integer.valueOf(1));
    Transaction trans = begin(ts);
    // The take inside the transaction removes kept, and the abort must put it back.
    assertTrue(ts.take(t("kept")) != null);
    ts.write("new", Integer.valueOf(2));
    trans.abortTrans();
    assertEquals(1, ts.countN(t("kept")));
    assertEquals(0, ts.countN(t("new")));
  }

  @Test
  public void aWaitToTakeInATransactionIsUndoneByTheAbort() throws Exception {
    final TupleSpace ts = space("waitTrans");
    Transaction trans = begin(ts);
    new Thread() {
      public void run() {
        try {
          Thread.sleep(500);
          // A new TupleSpace object outside the transaction writes w half a second after the wait
          // starts.
          space("waitTrans").write("w", Integer.valueOf(1));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
    assertEquals(Integer.valueOf(1), ts.waitToTake(t("w")).getField(1).getValue());
    trans.abortTrans();
    // The abort undoes the take the wait made, so w is back.
    assertEquals(1, ts.countN(t("w")));
  }

  @Test
  public void crossedTakesEndInOneDeadlockAndTheOtherGoesOn() throws Exception {
    final TupleSpace ts0 = space("deadlock");
    // Two objects on one space, so each can belong to its own transaction.
    final TupleSpace ts1 = space("deadlock");
    final Transaction trans0 = begin(ts0);
    final Transaction trans1 = begin(ts1);
    ts0.write("w0", Integer.valueOf(0));
    ts1.write("w1", Integer.valueOf(1));
    final Object[] results = new Object[2];
    Thread[] takers = new Thread[2];
    for (int i = 0; i < 2; i++) {
      final int n = i;
      takers[i] = new Thread() {
        public void run() {
          TupleSpace ts = (n == 0) ? ts0 : ts1;
          Transaction trans = (n == 0) ? trans0 : trans1;
          try {
            // Thread 0 takes w1 of transaction 1 and thread 1 takes w0: each waits on the other's
            // uncommitted tuple, a cycle the deadlock check must break.
            results[n] = ts.take(t("w" + (1 - n)));
            trans.commitTrans();
          } catch (TupleSpaceException e) {
            results[n] = e;
            try {
              trans.abortTrans();
            } catch (TupleSpaceException e2) {
              e2.printStackTrace();
            }
          }
        }
      };
      takers[i].start();
    }
    for (Thread taker : takers) {
      taker.join(30000);
      if (taker.isAlive()) {
        fail("no deadlock was found");
      }
    }
    // If neither or both results are deadlock exceptions, one of the two assertions below fails,
    // so exactly one victim is required.
    int victim = (results[0] instanceof TransactionDeadlockException) ? 0 : 1;
    assertTrue(results[victim] instanceof TransactionDeadlockException);
    // the victim's write is undone, so the other take found nothing
    assertNull(results[1 - victim]);
    // Only the survivor's own write remains after its commit.
    assertEquals(1, space("deadlock").countAll());
  }

  @Test
  public void aDistributedPrepareCommitsAndFreesTheLocks() throws Exception {
    TupleSpace ts = space("prepare");
    Transaction trans = begin(ts);
    ts.write("p", Integer.valueOf(1));
    // The tuple names the host and port of a server taking part, here this server itself.
    trans.transCommand(Transaction.DISTRIBUTED_PREPARETRANS,
                       new Tuple(new Tuple("localhost", Integer.valueOf(server.port))));
    SuperTuple[] got = new SuperTuple[1];
    Thread reader = read(space("prepare"), "p", got);
    reader.join(5000);
    // The reader gets p within five seconds only if the prepare committed and released the lock.
    assertEquals(Integer.valueOf(1), got[0].getField(1).getValue());
  }

  @Test
  public void aBeginThatMeetsASpaceOfAnotherTransactionLeavesItsOtherSpacesFree() throws Exception {
    TupleSpace free = space("free");
    TupleSpace taken = space("taken");
    Transaction other = begin(taken);
    Transaction trans = new Transaction();
    trans.addTupleSpace(free);
    trans.addTupleSpace(taken);
    try {
      trans.beginTrans();
      fail("no TransactionConflict");
    } catch (TupleSpaceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("TransactionConflict"));
    }
    // A transaction on free alone can begin and commit, which shows the failed begin left no lock
    // on free.
    begin(free).commitTrans();
    other.abortTrans();
  }
}
