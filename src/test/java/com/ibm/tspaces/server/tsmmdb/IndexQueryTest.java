/*
 * Starts one server for the whole class. Each test opens a space under its own name and clears it
 * first, with results in write order or not. write fills a space with (k, n) tuples, and keys
 * joins the k values a scan returns into one string, so each check compares a short string of
 * keys. The tests create, query and destroy a field index, combine index queries with And, Or and
 * Match, and try the Unique and NoIndex options. They also check the error for an index that was
 * never made and a waitToTake on an index in a FIFO space.
 */
package com.ibm.tspaces.server.tsmmdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.OrQuery;
import com.ibm.tspaces.query.Query;
import com.ibm.tspaces.query.Range;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Indexes and index queries of a started server. */
public class IndexQueryTest {

  /**
   * Shared by every test: started once before the first and stopped after the last.
   */
  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = TestServer.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /**
   * ResultOrderFIFO decides whether a scan answers in write order; deleteAll removes tuples a
   * space of the same name kept from an earlier test, since the server lives across tests.
   */
  private static TupleSpace space(String name, boolean fifo) throws Exception {
    ConfigTuple ct = new ConfigTuple();
    ct.setOption("ResultOrderFIFO", Boolean.valueOf(fifo));
    TupleSpace ts = new TupleSpace(name, "localhost", server.port, ct);
    ts.deleteAll();
    return ts;
  }

  /** writes (k: key, n: n) for each key, n counting from 1 */
  private static void write(TupleSpace ts, String... keys) throws Exception {
    for (int i = 0; i < keys.length; i++) {
      // n is i + 1 as a Long, so write(ts, "d", "b", "a", "c") gives d=1, b=2, a=3, c=4.
      ts.write(new Tuple(new Field("k", keys[i]), new Field("n", Long.valueOf(i + 1))));
    }
  }

  /** @return the k values of the tuples a scan of the query gives, in order */
  private static String keys(TupleSpace ts, Query q) throws Exception {
    // The query goes in as the only field of a template; each field of the answer holds one
    // matched tuple, whose k field is read by name below.
    Tuple found = ts.scan(new Tuple(q));
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < found.numberOfFields(); i++) {
      sb.append(((SuperTuple) found.getField(i).getValue()).getField("k").getValue());
    }
    return sb.toString();
  }

  @Test
  public void anIndexAnswersRangeAndOrAndMatchQueries() throws Exception {
    TupleSpace ts = space("index", false);
    write(ts, "d", "b", "a", "c");
    // The fourth field of the status is expected to count the four tuples already written; after
    // the take below it drops to 3.
    Tuple status = ts.indexCreate("k", String.class, null, true);
    assertEquals(Integer.valueOf(4), status.getField(3).getValue());
    // a Range leaves out both of its bounds
    assertEquals("bc", keys(ts, new IndexQuery("k", new Range("a", "d"))));
    // A null bound is open, so this takes every key below c; the tuples were written b before a,
    // yet the answer is "ab", in key order.
    assertEquals("ab", keys(ts, new IndexQuery("k", new Range(null, "c"))));
    // n is indexed by itself, with Long (Comparable) keys
    assertEquals("a", keys(ts, new AndQuery(new IndexQuery("k", new Range(null, "c")),
                                            new IndexQuery("n", Long.valueOf(3)))));
    // k = d gives d (n=1); n above 3 gives only c (n=4), because the bound 3 itself is left out;
    // the Or answers "dc".
    assertEquals("dc", keys(ts, new OrQuery(new IndexQuery("k", "d"),
                                            new IndexQuery("n", new Range(Long.valueOf(3), null)))));
    // A String of any value with n = 2 matches only b.
    Tuple b = new Tuple(new Field(String.class), new Field(Long.valueOf(2)));
    assertEquals("b", keys(ts, new MatchQuery(b)));
    assertEquals("b", ts.take(new IndexQuery("k", "b")).getField(0).getValue());
    assertEquals(Integer.valueOf(3), ts.indexStatus("k").getField(3).getValue());
    ts.indexDestroy("k");
    // Once destroyed, the index has no status at all.
    assertNull(ts.indexStatus("k"));
    // a Structure Index narrows match templates only
    ts.indexCreate("Structure Index", String.class, null, true);
    // The index on n outlives the destroyed k index: n = 3 is a.
    assertEquals("a", keys(ts, new IndexQuery("n", Long.valueOf(3))));
    // Three tuples, since b was taken above.
    assertEquals(3, ts.countAll());
    assertEquals(1, ts.countN(new Tuple(new Field(String.class), new Field(Long.valueOf(3)))));
  }

  @Test
  public void aSingleAndQueryLooksPastTheFirstHitOfItsSmallerSide() throws Exception {
    // Gives x(1), x(2), y(3), y(4); the first y is n = 3.
    TupleSpace ts = space("single", false);
    write(ts, "x", "x", "y", "y");
    // k has 2 tuples per key, n 1: n is the smaller side, its first hit (n = 1) is no y
    AndQuery q = new AndQuery(new IndexQuery("k", "y"),
                              new IndexQuery("n", new Range(Long.valueOf(0), null)));
    // The read leaves the tuple in place, so the take that follows finds the same n = 3.
    assertEquals(Long.valueOf(3), ts.read(q).getField(1).getValue());
    assertEquals(Long.valueOf(3), ts.take(q).getField(1).getValue());
  }

  @Test
  public void uniqueAndNoIndexOptionsOfTheConfigTuple() throws Exception {
    TupleSpace ts = space("options", false);
    ConfigTuple unique = new ConfigTuple("u");
    unique.setOption("Unique", Boolean.TRUE);
    // The third field of the new index's status reports the Unique option.
    assertEquals(Boolean.TRUE, ts.indexCreate("u", String.class, unique, true).getField(2).getValue());
    ts.write(new Tuple(new Field("u", "one")));
    try {
      ts.write(new Tuple(new Field("u", "one")));
      fail("a duplicate key went into a unique index");
    } catch (TupleSpaceServerException e) {
      // The refused write must leave only the first tuple.
      assertEquals(1, ts.countAll());
    }
    ConfigTuple none = new ConfigTuple("v");
    none.setOption("NoIndex", Boolean.TRUE);
    // With NoIndex the second field of the status holds the text NoIndex, and the index query
    // below is refused.
    assertEquals("NoIndex", ts.indexCreate("v", String.class, none, true).getField(1).getValue());
    ts.write(new Tuple(new Field("v", "two")));
    try {
      ts.scan(new Tuple(new IndexQuery("v", "two")));
      fail("a NoIndex field was indexed");
    } catch (TupleSpaceServerException e) {
      // Both u and v tuples are still there.
      assertEquals(2, ts.countAll());
    }
  }

  /**
   * The timeout stops the test if waitToTake blocks instead of getting the server's error.
   */
  @Test(timeout = 30000)
  public void aQueryOnAnUnknownIndexGetsTheServersError() throws Exception {
    TupleSpace ts = space("unknown", false);
    write(ts, "a");
    try {
      ts.read(new IndexQuery("nofield", "a"));
      fail("read found an index that was never made");
    } catch (TupleSpaceServerException e) {
    }
    try {
      ts.waitToTake(new IndexQuery("nofield", "a"));
      fail("waitToTake found an index that was never made");
    } catch (TupleSpaceServerException e) {
    }
    // Neither failed query removed the one tuple.
    assertEquals(1, ts.countAll());
  }

  @Test(timeout = 30000)
  public void aFifoSpaceAnswersInWriteOrderAndWaitsOnAnIndex() throws Exception {
    final TupleSpace ts = space("fifo", true);
    write(ts, "c", "a", "b");
    // An unbounded range matches every key; in a FIFO space the answer is c, a, b as written.
    assertEquals("cab", keys(ts, new IndexQuery("k", new Range(null, null))));
    // A plain match template takes the oldest tuple first, c.
    assertEquals("c", ts.take(new Tuple(new Field(String.class), new Field(Long.class))).getField(0).getValue());
    // An array lets the thread hand back its result; an empty Tuple marks an exception so the
    // check below cannot pass on it.
    final SuperTuple[] taken = new SuperTuple[1];
    Thread waiter = new Thread() {
      public void run() {
        try {
          taken[0] = ts.waitToTake(new IndexQuery("k", "z"));
        } catch (Exception e) {
          taken[0] = new Tuple();
        }
      }
    };
    waiter.start();
    // Gives the waiter time to start waiting before the writes; the delay is not guaranteed to be
    // enough.
    Thread.sleep(500);
    // write counts n from 1 again: y=1, z=2; z wakes the waiter, which takes it and leaves a, b, y
    // in write order.
    write(ts, "y", "z");
    waiter.join();
    assertEquals("z", taken[0].getField(0).getValue());
    assertEquals("aby", keys(ts, new IndexQuery("k", new Range(null, null))));
  }
}
