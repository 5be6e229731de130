/*
 * Runs a server with ExpireInterval = 1 and, for each database type, registers an EXPIRE callback
 * that counts down a latch. It then writes one tuple with an expiry time and one without. It
 * checks that the callback comes within ten seconds and that one tuple is left.
 */
package com.ibm.tspaces.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The expire manager deletes tuples whose time is up, in each type of space. */
public class ExpiryTest {

  @Test
  public void anExpiredTupleIsDeletedAfterTheInterval() throws Exception {
    File cfg = File.createTempFile("tspaces", ".cfg");
    Files.write(cfg.toPath(), "[Server]\nExpireInterval = 1\n".getBytes());
    TestServer server = TestServer.start("-c", cfg.getPath());
    try {
      for (String type : new String[] { "MMDB", "SmallDB", "JDBCDB" }) {
        ConfigTuple config = new ConfigTuple();
        config.setOption("TSDBTYPE", type);
        TupleSpace ts = new TupleSpace("exp" + type, "localhost", server.port, config, null, null);
        final CountDownLatch deleted = new CountDownLatch(1);
        // The one-field String template matches both tuples written below.
        ts.eventRegister(TupleSpace.EXPIRE, new Tuple(new Field(String.class)), new Callback() {
          public boolean call(String event, String space, int seq, SuperTuple t, boolean error) {
            deleted.countDown();
            return false;
          }
        });
        Tuple t = new Tuple("short");
        // Only this tuple gets an expiry time; long has none and must remain, so the count below
        // is 1.
        t.setExpire(300);
        ts.write(t);
        ts.write("long");
        assertTrue(type, deleted.await(10, TimeUnit.SECONDS));
        assertEquals(type, 1, ts.countAll());
      }
    } finally {
      server.stop();
    }
  }
}
