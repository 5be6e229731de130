/*
 * Runs a write and a read over three transports, each against a server its test starts: an SSL
 * socket using a keystore made by keytool, the simple text protocol served by TSServerSimple, and
 * a TSServer running on a thread of the test's own JVM and reached through the host name "Local".
 * The transport is a global setting of TupleSpace, so the tests that change it rely on the method
 * run after each test to set plain sockets again.
 */
package com.ibm.tspaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TSServerSimple;

import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * The other transports of TupleSpace: SSL, the simple socket protocol (on
 * its fixed port 8204) and the server in the client's own JVM.
 */
public class TransportsTest {

  /**
   * Runs after every test, whether it passes or fails, so a later test does not inherit the SSL or
   * simple transport chosen here.
   */
  @After
  public void plainSockets() {
    TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSocketImpl");
  }

  @Test
  public void sslRoundTrip() throws Exception {
    File keys = new File(Files.createTempDirectory("ssl").toFile(), "server.p12");
    // Makes an RSA key pair with a self-signed certificate for CN=localhost in a temporary file.
    // The same file is then the server's keystore and the client's trust store, and a nonzero exit
    // code from keytool fails the test.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "tspaces", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-validity", "2", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // the client trusts the server's own certificate
    System.setProperty("javax.net.ssl.trustStore", keys.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    int sslPort = TestServer.freePort();
    TestServer server = TestServer.startWith("[Server]\nSSLSupport = true\nSSLPort = " + sslPort
        + "\nkeyStore = " + keys + "\nkeyStorePassword = secret\n");
    try {
      TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSSLSocketImpl");
      TupleSpace ts = new TupleSpace("ssl", "localhost", sslPort);
      ts.write("abc", Integer.valueOf(1));
      assertEquals(1, ts.read(new Tuple("abc", new Field(Integer.class))).getField(1).getValue());
      assertNotNull(ts.getSSLSession());
    } finally {
      server.stop();
    }
  }

  @Test
  public void simpleRoundTrip() throws Exception {
    TestServer server = TestServer.startWith("[Server]\nSimpleSocketSupport = true\n");
    try {
      TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSimpleSocketImpl");
      TupleSpace ts = new TupleSpace("simple", "localhost", server.port);
      // empty strings, the last field's too, and a number not made from its text
      ts.write(new Tuple("", new AtomicInteger(7), ""));
      SuperTuple t = ts.read(new Tuple(new Field(String.class), new Field(AtomicInteger.class),
                                       new Field(String.class)));
      assertEquals("", t.getField(0).getValue());
      assertEquals(7, ((AtomicInteger) t.getField(1).getValue()).get());
      assertEquals("", t.getField(2).getValue());
      // a login whose key comes in Java serialization is refused before it is read
      BigInteger key = new AuthCheckerClient().getKeyFromPassword(TupleSpace._DEFAULT_PASSWORD);
      // Changes the key field of a login tuple from kind S, plain text, to kind O with the Base64
      // of the key's serialization. That Base64 is URL-encoded, since it may contain '+', '/' and
      // '='; the rest of the text is left as it was.
      String login = new SimpleTuple(new Tuple(TupleSpace._DEFAULT_USER, key, TupleSpace._VERSION)).toString()
          .replace(" S java.math.BigInteger " + key, " O java.math.BigInteger "
                   + URLEncoder.encode(Base64.getEncoder().encodeToString(SuperTuple.toBytes(key)), "UTF-8"));
      try (Socket socket = new Socket("localhost", TSServerSimple.SIMPLE_PORT)) {
        socket.setSoTimeout(10000);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The text is URL-encoded and therefore ASCII, so its char count equals the number of
        // bytes writeBytes sends.
        out.writeInt(login.length());
        out.writeBytes(login);
        out.flush();
        // readTuple parses the login with objects off, so the O field throws before anything is
        // deserialized. The handler sends no reply and closes the socket, and this read then sees
        // end of stream.
        assertEquals(-1, socket.getInputStream().read());
      }
    } finally {
      server.stop();
    }
  }

  /** as test.tstLocal1, with a client in the same JVM */
  @Test
  public void inProcessServerServesAndShutsDown() throws Exception {
    File dir = Files.createTempDirectory("local").toFile();
    File cfg = new File(dir, "local.cfg");
    Files.write(cfg.toPath(), ("%include tspaces.cfg\n[AccessControl]\nPasswordBackup = " + dir
        + "/passwd.ser\nAclBackup = " + dir + "/acldb.ser\n").getBytes());
    TSServer server = new TSServer();
    server.setPort(TestServer.freePort());
    server.setConfigFile(cfg.getPath());
    Thread thread = new Thread(server, "TSServer");
    thread.start();
    assertTrue(server.started());
    TupleSpace ts = new TupleSpace("local", "Local");
    ts.write("abc");
    assertEquals("abc", ts.read(new Tuple(new Field(String.class))).getField(0).getValue());
    server.shutdown(5);
    thread.join(10000);
    assertFalse(thread.isAlive());
  }
}
