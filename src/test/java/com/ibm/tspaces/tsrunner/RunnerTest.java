package com.ibm.tspaces.tsrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SubclassableTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A server started through the runner: it takes the classes its clients
 * upload from the class manager, and keeps its own objects from their code.
 * The classes uploaded here are test classes, off the server's class path.
 */
public class RunnerTest {

  /** (key, data), or the template (key, any String) */
  public static class Note extends SubclassableTuple {
    public Note(String key, String data) throws TupleSpaceException {
      super(key, data);
    }

    public Note(String key) throws TupleSpaceException {
      super(key, new Field(String.class));
    }
  }

  /** a tuple whose matching, run on the server, reaches for the server */
  public static class Prying extends SubclassableTuple {
    public Prying() throws TupleSpaceException {
      super("pry");
    }

    public boolean matches(SuperTuple t) {
      return TSServer.getRef2() != null;
    }
  }

  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    // The server's class path holds the project classes only; AllowClientClasses lets it take the
    // uploaded test classes.
    server = TestServer.startRunner("[Runner]\nServerClassPath1 = "
        + new File("target/classes").getAbsolutePath() + "\nAllowClientClasses = true\n");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** Uploads the class for the space, and sends the space's tuples through it. */
  private static TupleSpace upload(String space, Class c) throws Exception {
    TupleSpace ts = new TupleSpace(space, "localhost", server.port);
    // The resource name is relative to the class's package: RunnerTest$Note gives
    // "RunnerTest$Note.class".
    String file = c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class";
    assertNotNull(ts.writeClass(c.getName(), c.getResourceAsStream(file).readAllBytes()));
    ts.setTSClassPath(space);
    return ts;
  }

  @Test
  public void aTupleOfAnUploadedClassIsStoredAndReadBack() throws Exception {
    TupleSpace ts = upload("notes", Note.class);
    // The uploaded class is recorded under the space it was uploaded for.
    assertEquals("notes", ts.readClass(Note.class.getName()).getClassSpace());
    ts.write(new Note("k", "v"));
    SuperTuple t = ts.read(new Note("k"));
    // The tuple read back keeps the uploaded class, not a plain tuple.
    assertEquals(Note.class, t.getClass());
    assertEquals("v", t.getField(1).getValue());
    assertNotNull(ts.takeClass(Note.class.getName()));
    // After takeClass, the class is gone from the class manager.
    assertNull(ts.readClass(Note.class.getName()));
  }

  @Test
  public void uploadedCodeMayNotReachTheServer() throws Exception {
    TupleSpace ts = upload("pry", Prying.class);
    // The write goes through; only the matching in the read runs Prying.matches on the server.
    ts.write(new Prying());
    try {
      ts.read(new Prying());
      fail("uploaded code reached the server");
    } catch (TupleSpaceException e) {
      // The server's refusal must reach the client with its "access denied" text.
      assertTrue(e.getMessage(), e.getMessage().contains("access denied"));
    }
  }

  @Test
  public void aMissingSettingsFileOnlyWarns() throws Exception {
    // The runner must still start and serve with a settings file that does not exist.
    TestServer plain = TestServer.startRunner("", "-c", "missing.cfg");
    try {
      new TupleSpace("plain", "localhost", plain.port).write("abc");
      String log = new String(Files.readAllBytes(new File(plain.dir, "server.log").toPath()));
      assertTrue(log, log.contains("Unable to read Configuration File: missing.cfg"));
    } finally {
      plain.stop();
    }
  }
}
