/*
 * Starts one server with -A, a relative file store cache and the HTTP server's classes directory
 * set, and talks to its HTTP port, one above the tuple port, over raw HTTP/1.0 sockets. The tests
 * cover the debug menu and a space's list and deleteall pages, the login form, and fetching and
 * deleting a file that a URLCopy tuple put in the store. They also check that class files are
 * served from target/classes while a path with .. is refused.
 */
package com.ibm.tspaces.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.URLCopy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The HTTP server of a server started with -A: debug pages, file store and class files. */
public class HttpPagesTest {

  private static final String CLASSES = new File("target/classes").getAbsolutePath();

  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    File cfg = File.createTempFile("http", ".cfg");
    // CacheDir is relative, so the cache lands under the server's working directory, where the
    // file store test looks for it.
    Files.write(cfg.toPath(), ("[AccessControl]\nAdminPassword = adm\n[FileStore]\nCacheDir = filecache\n"
        + "[HTTPServer]\nClassesDirectory = " + CLASSES + "\n").getBytes("ISO-8859-1"));
    server = TestServer.start("-A", "-c", cfg.getPath());
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** @return the whole response, one char per byte */
  private static String http(String method, String path, String body) throws Exception {
    // The HTTP server listens on the port after the server's own, as the file store test also
    // asserts.
    Socket s = new Socket("localhost", server.port + 1);
    try {
      OutputStream out = s.getOutputStream();
      // Content-Length uses body.length(), which equals the byte count because the bodies are
      // ASCII sent as ISO-8859-1.
      out.write((method + " " + path + " HTTP/1.0\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
          .getBytes("ISO-8859-1"));
      out.flush();
      InputStream in = s.getInputStream();
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      // Reads until the server closes the connection, which ends an HTTP/1.0 response.
      for (int n; (n = in.read(buf)) > 0; )
        all.write(buf, 0, n);
      return all.toString("ISO-8859-1");
    } finally {
      s.close();
    }
  }

  @Test
  public void theMenuAndASpacesTuplesAreServed() throws Exception {
    TupleSpace ts = new TupleSpace("web", "localhost", server.port);
    ts.write("one", Integer.valueOf(1));
    assertTrue(http("GET", "/debug/", "").contains("/debug/status/"));
    String list = http("GET", "/debug/ts/web/", "");
    assertTrue(list, list.startsWith("HTTP/1.0 200") && list.contains("\"one\""));
    // The page's reply is not checked; the count through the tuple API shows the delete.
    http("GET", "/debug/deleteall/web/", "");
    assertEquals(0, ts.countAll());
  }

  @Test
  public void onlyTheRightPasswordGivesASession() throws Exception {
    assertFalse(http("POST", "/debug/login", "user=sysadmin&password=bad").contains("/ID"));
    // A good login answers with a link to a status page carrying a session ID.
    assertTrue(http("POST", "/debug/login", "user=sysadmin&password=adm").contains("/debug/status/ID"));
  }

  @Test
  public void theFileStoreServesAndDeletesAFile() throws Exception {
    File f = File.createTempFile("sent", ".txt");
    Files.write(f.toPath(), "file contents".getBytes("ISO-8859-1"));
    TupleSpace ts = new TupleSpace("files", "localhost", server.port);
    ts.write("doc", new URLCopy(f.getPath()));
    URLCopy copy = (URLCopy)ts.read(new Tuple("doc", new Field(URLCopy.class))).getField(1).getValue();
    assertEquals(server.port + 1, copy.getServerURL().getPort());
    String path = copy.getServerURL().getPath();
    assertTrue(http("GET", path, "").endsWith("file contents"));
    http("GET", path + "/delete", "");
    // The last part of the served path is the name of the cached file.
    assertFalse(new File(server.dir, "filecache/" + new File(path).getName()).exists());
  }

  @Test
  public void classFilesComeFromTheClassesDirectoryOnly() throws Exception {
    String file = "/com/ibm/tspaces/Tuple.class";
    byte[] bytes = Files.readAllBytes(new File(CLASSES + file).toPath());
    // ISO-8859-1 maps each byte to one char, so the string comparison matches the class file byte
    // for byte.
    assertTrue(http("GET", file, "").endsWith(new String(bytes, "ISO-8859-1")));
    // A path climbing out of the classes directory gets the Invalid URL answer.
    assertTrue(http("GET", "/../tspaces.cfg", "").contains("Invalid URL"));
  }
}
