/*
 * Drives the tuple commands of one server, shared by all tests, through a TupleSpace client. The
 * tests cover writing, reading, taking, counting, scanning, updating and deleting tuples; making
 * and destroying spaces; refusing an empty tuple and a tuple with a class the server lacks; and
 * loading a handler class from jar bytes. Each test works in a space with its own name, so their
 * counts do not mix.
 */
package com.ibm.tspaces.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.io.ByteArrayOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.Description;

/** The basic tuple commands of a started server, over TCP. */
public class BasicCommandsTest {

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
   * A template of two formal fields, a String and then an Integer, so ("c", "not a pair") does not
   * match it.
   */
  private static Tuple pair() throws TupleSpaceException {
    return new Tuple(new Field(String.class), new Field(Integer.class));
  }

  @Test
  public void writeReadTakeCountAndDeleteByTemplate() throws Exception {
    TupleSpace ts = new TupleSpace("basic", "localhost", server.port);
    TupleID a = ts.write("a", Integer.valueOf(1));
    ts.write("b", Integer.valueOf(2));
    ts.write("c", "not a pair");
    // Two of the three tuples match the template; ("c", "not a pair") fails on its second field,
    // which is a String.
    assertEquals(2, ts.countN(pair()));
    assertEquals(3, ts.countAll());
    assertEquals(2, ts.scan(pair()).numberOfFields());
    assertEquals("a", ts.readTupleById(a).getField(0).getValue());
    assertEquals(Integer.valueOf(2), ts.take(new Tuple("b", new Field(Integer.class))).getField(1).getValue());
    assertNull(ts.read(new Tuple("b", new Field(Integer.class))));
    ts.update(a, new Tuple("a", Integer.valueOf(10)));
    assertEquals(Integer.valueOf(10), ts.read(new Tuple("a", new Field(Integer.class))).getField(1).getValue());
    TupleID[] ids = ts.multiWrite(new Tuple(new Tuple("m", Integer.valueOf(1)), new Tuple("m", Integer.valueOf(2))));
    assertEquals(2, ids.length);
    assertEquals(2, ts.consumingScan(new Tuple("m", new Field(Integer.class))).numberOfFields());
    // The take and the consuming scan removed the rest, leaving ("a", 10) and ("c", "not a pair").
    // delete removes only the pair, and deleteAll removes the other one.
    assertEquals(1, ts.delete(pair()));
    assertEquals(1, ts.deleteAll());
    assertEquals(0, ts.countAll());
  }

  @Test
  public void spacesAreCreatedFoundAndDestroyed() throws Exception {
    TupleSpace ts = TupleSpace.createSpace("made", "localhost", server.port, null, null, null, null);
    assertTrue(TupleSpace.exists("made", "localhost", server.port));
    assertEquals("Running", TupleSpace.status("localhost", server.port).getField(0).getValue());
    ts.destroy();
    assertFalse(TupleSpace.exists("made", "localhost", server.port));
  }

  @Test
  public void anEmptyTupleIsRefusedAndTheServerGoesOn() throws Exception {
    TupleSpace ts = new TupleSpace("refuse", "localhost", server.port);
    try {
      ts.write(new Tuple());
      fail("an empty tuple was written");
    } catch (TupleSpaceException e) {
      assertEquals("TupleSpaceNoFields", e.getKey());
    }
    // The refused write stored nothing, so the read finds no match; the same connection then
    // serves another write.
    SuperTuple t = ts.read(new Tuple(new Field(String.class)));
    assertNull(t);
    ts.write("still", "serving");
    assertEquals(1, ts.countAll());
  }

  /** a field of a class the server cannot load ends the write, and the connection */
  @Test(timeout = 30000)
  public void aWriteTheServerCannotReadEndsWithItsError() throws Exception {
    TupleSpace ts = new TupleSpace("noclass", "localhost", server.port);
    try {
      // JUnit is not on the server's class path
      ts.write("x", Description.createSuiteDescription("only the test has this class"));
      fail("the write returned");
    } catch (TupleSpaceException e) {
      assertEquals("NoClass", e.getKey());
    }
    // A new client is needed here before the test can show that the server still serves a later
    // write.
    ts = new TupleSpace("noclass", "localhost", server.port);
    ts.write("y", Integer.valueOf(1));
    assertEquals(1, ts.countAll());
  }

  /** A handler comes from an ordinary jar, manifest and all, as TS.addHandler hands it on. */
  @Test
  public void aHandlerJarGivesTheHandlerOfItsClassFile() throws Exception {
    // Builds the jar in memory, with a manifest and one entry holding TSHBasic's own class bytes,
    // then has TSFactory make an instance from those bytes.
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(jar, new Manifest())) {
      out.putNextEntry(new JarEntry("com/ibm/tspaces/server/TSHBasic.class"));
      out.write(TSHBasic.class.getResourceAsStream("TSHBasic.class").readAllBytes());
    }
    assertTrue(TSFactory.instantiateClass(getClass().getClassLoader(), TSHBasic.class.getName(),
                                          jar.toByteArray()) instanceof TSHBasic);
  }
}
