/*
 * Opens spaces whose ConfigTuple sets TSDBTYPE to SmallDB or JDBCDB on one server shared by the
 * class, and checks write, read, take and count on each. It also checks that a SmallDB space
 * indexed on its first field refuses a second tuple with the same index value and keeps only the
 * first.
 */
package com.ibm.tspaces.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Spaces whose ConfigTuple names another database type than MMDB. */
public class DatabaseTypesTest {

  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = TestServer.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  private static void writeReadTake(String type) throws Exception {
    ConfigTuple config = new ConfigTuple();
    config.setOption("TSDBTYPE", type);
    // The type in the space name keeps each test's space apart on the shared server.
    TupleSpace ts = new TupleSpace("db" + type, "localhost", server.port, config, null, null);
    ts.write("a", Integer.valueOf(1));
    ts.write("b", Integer.valueOf(2));
    Tuple b = new Tuple("b", new Field(Integer.class));
    assertEquals(Integer.valueOf(2), ts.read(b).getField(1).getValue());
    assertEquals(Integer.valueOf(2), ts.take(b).getField(1).getValue());
    // After the take, b is gone, so read returns null at once and only a is left.
    assertNull(ts.read(b));
    assertEquals(1, ts.countAll());
  }

  @Test
  public void aSmallDBSpaceWritesReadsAndTakes() throws Exception {
    writeReadTake("SmallDB");
  }

  @Test
  public void aJDBCSpaceWritesReadsAndTakes() throws Exception {
    writeReadTake("JDBCDB");
  }

  @Test
  public void aSmallDBWriteThatItsIndexRefusesStoresNothing() throws Exception {
    ConfigTuple config = new ConfigTuple();
    config.setOption("TSDBTYPE", "SmallDB");
    // Index on field 0, the first field, which holds k in both writes below.
    config.setOption("IndexField", Integer.valueOf(0));
    TupleSpace ts = new TupleSpace("dbIndexed", "localhost", server.port, config, null, null);
    ts.write("k", Integer.valueOf(1));
    try {
      ts.write("k", Integer.valueOf(2));
      fail("a second tuple with the same index value was written");
    } catch (TupleSpaceException e) {
      // The refused write must leave the space as it was, with one tuple.
      assertEquals(1, ts.countAll());
    }
  }
}
