/*
 * Starts servers with -d ckpt, so spaces are dumped into ckpt/left or ckpt/right, then restarts
 * them on the same port and directory to see what comes back. For each database type in TYPES, a
 * space is checkpointed, changed and restarted. Other tests cover the write threshold, the -b and
 * -B scratch starts, and exit code 4 when both copies of a dump are unreadable.
 */
package com.ibm.tspaces.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Checkpoints and redo logs under -d, and what a restart makes of them. */
public class CheckpointRestartTest {

  /**
   * Each loop runs the same steps for every one of these TSDBTYPE values.
   */
  private static final String[] TYPES = { "MMDB", "SmallDB", "JDBCDB" };

  private static TupleSpace space(TestServer server, String type) throws Exception {
    return space(server, "ck" + type, type);
  }

  private static TupleSpace space(TestServer server, String name, String type) throws Exception {
    ConfigTuple config = new ConfigTuple();
    config.setOption("TSDBTYPE", type);
    // The space's database type comes from the TSDBTYPE option of the ConfigTuple it is opened
    // with.
    return new TupleSpace(name, "localhost", server.port, config, null, null);
  }

  private static Tuple key(String k) throws Exception {
    // Template matching a tuple whose first field is k and whose second is any Integer.
    return new Tuple(k, new Field(Integer.class));
  }

  private static File cfg(String... lines) throws Exception {
    File cfg = File.createTempFile("tspaces", ".cfg");
    Files.write(cfg.toPath(), ("[Server]\n" + String.join("\n", lines) + "\n").getBytes());
    return cfg;
  }

  /** The CheckPoint command dumps a space; later writes, takes and deletes go to the redo log. */
  @Test
  public void eachDatabaseTypeRollsForwardOnRestart() throws Exception {
    TestServer server = TestServer.start("-d", "ckpt");
    for (String type : TYPES) {
      TupleSpace ts = space(server, type);
      ts.write("a", Integer.valueOf(1));
      ts.write("b", Integer.valueOf(2));
      ts.command("CheckPoint", new Tuple());
      // A checkpoint goes to one of two directories, so either may hold the dump.
      assertTrue(type, new File(server.dir, "ckpt/left/ck" + type + ".dbs").exists()
                 || new File(server.dir, "ckpt/right/ck" + type + ".dbs").exists());
      ts.write("c", Integer.valueOf(3));
      assertNotNull(ts.take(key("b")));
      // A second space, written and then emptied by deleteAll, which must still be empty after the
      // restart.
      TupleSpace emptied = space(server, "all" + type, type);
      emptied.write("a", Integer.valueOf(1));
      assertEquals(1, emptied.deleteAll());
    }
    server.stop();
    // Same port and directory, so the new server finds the ckpt tree the first left; each space
    // should hold a and c, but not the taken b.
    server = TestServer.start(server.port, server.dir, "-d", "ckpt");
    try {
      for (String type : TYPES) {
        TupleSpace ts = space(server, type);
        assertEquals(type, 2, ts.countAll());
        assertNull(type, ts.read(key("b")));
        assertEquals(type, Integer.valueOf(3), ts.read(key("c")).getField(1).getValue());
        assertEquals(type, 0, space(server, "all" + type, type).countAll());
      }
    } finally {
      server.stop();
    }
  }

  @Test
  public void writesPastTheThresholdMakeACheckpoint() throws Exception {
    TestServer server = TestServer.start("-d", "ckpt", "-c", cfg("checkpointWriteThreshold = 2").getPath());
    try {
      TupleSpace ts = space(server, "MMDB");
      ts.write("a", Integer.valueOf(1));
      ts.write("b", Integer.valueOf(2));
      File left = new File(server.dir, "ckpt/left/ckMMDB.dbs");
      File right = new File(server.dir, "ckpt/right/ckMMDB.dbs");
      // The checkpoint is not awaited by the writes, so this polls at most 50 times 100 ms, five
      // seconds.
      for (int i = 0; i < 50 && !left.exists() && !right.exists(); i++) {
        Thread.sleep(100);
      }
      assertTrue(left.exists() || right.exists());
    } finally {
      server.stop();
    }
  }

  /** -b forgets the spaces but keeps the admin data; -B resets that too. */
  @Test
  public void scratchStartsForgetTheData() throws Exception {
    File cfg = cfg();
    Files.write(cfg.toPath(), "[AccessControl]\nAdminPassword = first\n".getBytes());
    TestServer server = TestServer.start("-d", "ckpt", "-c", cfg.getPath());
    space(server, "MMDB").write("a", Integer.valueOf(1));
    server.stop();
    Files.write(cfg.toPath(), "[AccessControl]\nAdminPassword = second\n".getBytes());
    // The admin password changed in the config and -b given: the space is empty, yet sysadmin
    // still logs in with the first password kept from before.
    server = TestServer.start(server.port, server.dir, "-d", "ckpt", "-c", cfg.getPath(), "-b");
    try {
      assertEquals(0, space(server, "MMDB").countAll());
      assertEquals(0, new TupleSpace("ckMMDB", "localhost", server.port, "sysadmin", "first").countAll());
    } finally {
      server.stop();
    }
    // -B resets the admin data too, so only the second password is expected to work.
    server = TestServer.start(server.port, server.dir, "-d", "ckpt", "-c", cfg.getPath(), "-B");
    try {
      assertEquals(0, new TupleSpace("ckMMDB", "localhost", server.port, "sysadmin", "second").countAll());
    } finally {
      server.stop();
    }
  }

  @Test
  public void aFailedRollForwardExitsWithCode4() throws Exception {
    TestServer server = TestServer.start("-d", "ckpt");
    server.stop();
    for (String side : new String[] { "left", "right" }) {
      // Both copies of the Galaxy dump are overwritten with bytes that are not a dump, so neither
      // can be rolled forward.
      Files.write(new File(server.dir, "ckpt/" + side + "/Galaxy.dbs").toPath(), "garbled".getBytes());
    }
    // run waits up to 60 seconds for the server to end by itself and returns its exit code.
    assertEquals(4, TestServer.run(server.port, server.dir, "-d", "ckpt"));
  }
}
