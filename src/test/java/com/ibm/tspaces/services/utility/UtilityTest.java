/*
 * Runs the Worker and the Monitor each by its main in a JVM of its own, its output going to a log
 * file, and checks their effect through a space or a log. The Worker test writes a task tuple
 * carrying a Square and waits up to 30 seconds for the Worker's result tuple. The Monitor test
 * needs Python's aiosmtpd and a free port 25. It starts a mail sink there, lets the Monitor watch
 * a server, stops that server, and waits for the mail's subject line in the sink's output.
 */
package com.ibm.tspaces.services.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/** The Worker and the Monitor, each run by its main in a JVM of its own. */
public class UtilityTest {

  /** The Eval a caller hands in: squares its number. */
  public static class Square implements Eval {
    private final int n;
    /**
     * Stays null until run is called.
     */
    private Integer result;
    public Square(int n) { this.n = n; }
    /**
     * Square(7) gives 49, the value the Worker test expects back.
     */
    public void run() { result = Integer.valueOf(n * n); }
    public Serializable getResult() { return result; }
  }

  /** Starts a main class with the project's and the tests' classes, its output going to out. */
  private static Process java(File out, String... args) throws IOException {
    // Standard error is merged into standard output, and both go to the file.
    return new ProcessBuilder(TestServer.java(args)).redirectErrorStream(true).redirectOutput(out)
        .start();
  }

  /** Waits up to the seconds for the file to hold the text. */
  private static boolean waitFor(File file, String text, int seconds) throws Exception {
    // Reads the whole file every 200 ms, so 30 seconds means up to 150 reads.
    for (int i = 0; i < seconds * 5; i++) {
      if (new String(Files.readAllBytes(file.toPath())).contains(text)) return true;
      Thread.sleep(200);
    }
    return false;
  }

  @Test
  public void aWorkerRunsAnEvalTaskAndWritesItsResult() throws Exception {
    TestServer server = TestServer.start();
    Process worker = java(new File(server.dir, "worker.log"),
        Worker.class.getName(), "-h", "localhost:" + server.port, "1");
    try {
      TupleSpace ts = new TupleSpace(Worker.WORKER_TSNAME, "localhost", server.port);
      // The result template repeats the task's two strings under WORKER_RESULT and takes any
      // Serializable in the fourth field, where the Square's result arrives.
      ts.write(new Tuple(Worker.WORKER_KEY, "squares", "7", new Square(7)));
      Tuple result = ts.waitToTake(new Tuple(Worker.WORKER_RESULT, "squares", "7",
                                             new Field(Serializable.class)), 30000);
      assertEquals(Integer.valueOf(49), result.getField(3).getValue());
    } finally {
      // The worker and the server are ended even when an assertion fails.
      worker.destroy();
      server.stop();
    }
  }

  @Test
  public void theMonitorMailsWhenTheWatchedServerStops() throws Exception {
    // Debian's python3-aiosmtpd; SMTPMailer talks to port 25
    assumeTrue(new ProcessBuilder("/usr/bin/python3", "-c", "import aiosmtpd").start().waitFor() == 0);
    // The port must be free, so that the listener found below is this test's mail sink.
    assertTrue("port 25 is in use", !listening(25));
    TestServer server = TestServer.start();
    File mail = new File(server.dir, "mail.log");
    File log = new File(server.dir, "monitor.log");
    Process smtp = new ProcessBuilder("/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "localhost:25")
        .redirectErrorStream(true).redirectOutput(mail).start();
    Process monitor = null;
    try {
      // Polls every 200 ms, up to 50 times (about 10 seconds), and fails at once if the sink
      // process has died.
      for (int i = 0; !listening(25); i++) {
        assertTrue("no SMTP server on port 25", i < 50 && smtp.isAlive());
        Thread.sleep(200);
      }
      String host = "localhost:" + server.port;
      // The -D option comes before the class name, so it becomes a system property of the
      // Monitor's JVM.
      monitor = java(log, "-DSMTP_HOST=localhost", Monitor.class.getName(), host);
      // The Running line shows the Monitor has reached the server before the server is stopped.
      assertTrue(waitFor(log, host + ": Running", 30));
      server.stop();
      assertTrue(waitFor(mail, "Subject: " + host + ": Server not running.", 40));
    } finally {
      if (monitor != null) monitor.destroy();
      smtp.destroy();
      server.stop();
    }
  }

  /**
   * Returns true only if a connection to the port is accepted.
   */
  private static boolean listening(int port) {
    try {
      new Socket("localhost", port).close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
