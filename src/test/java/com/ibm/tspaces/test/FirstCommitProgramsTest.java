/*
 * Starts one server on port 8200 in a temporary directory, with a copy of tspaces.cfg from the
 * working directory whose administrator password is set to admin. run starts a test program's main
 * in a JVM of its own and waits for it. Each test then checks the exit code, marker text in the
 * output, or both.
 */
package com.ibm.tspaces.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tspaces.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first commit's test programs that end with a verdict, each run in a
 * JVM of its own against a server on port 8200 (their default), the
 * administrator's password "admin" as regression.tstExpire expects.
 */
public class FirstCommitProgramsTest {

  private static TestServer server;
  private static File dir;

  @BeforeClass
  public static void start() throws Exception {
    dir = Files.createTempDirectory("programs").toFile();
    // The replace only acts on the exact line "AdminPassword =" followed by a newline; without it
    // the copy is unchanged.
    String cfg = new String(Files.readAllBytes(new File("tspaces.cfg").toPath()));
    Files.write(new File(dir, "admin.cfg").toPath(),
                cfg.replace("AdminPassword =\n", "AdminPassword = admin\n").getBytes());
    server = TestServer.start(8200, dir, "-b", "-c", "admin.cfg");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** Runs the program's main; @return its exit code, then its output */
  private static Object[] run(String program, String... args) throws Exception {
    // The program's arguments follow the class name.
    List<String> cmd = TestServer.java("com.ibm.tspaces.test." + program);
    cmd.addAll(Arrays.asList(args));
    File log = new File(dir, program + ".log");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(log).start();
    // After 120 seconds the program is killed and waited for, and its output so far goes into the
    // failure message.
    if (!p.waitFor(120, TimeUnit.SECONDS)) {
      p.destroyForcibly().waitFor();
      throw new AssertionError(program + " did not end: " + read(log));
    }
    // Element 0 is the exit code as an Integer, element 1 the output text.
    return new Object[] { p.exitValue(), read(log) };
  }

  private static String read(File log) throws Exception {
    return new String(Files.readAllBytes(log.toPath()));
  }

  @Test
  public void tstMatches() throws Exception {
    Object[] r = run("tstMatches");
    // The output is the failure message, so a failure shows what the program printed.
    assertEquals(r[1].toString(), 0, r[0]);
    assertTrue(r[1].toString(), r[1].toString().contains("Test ran OK"));
  }

  @Test
  public void tstMultiCmds() throws Exception {
    // Only the output is checked; the exit code of this program is not.
    String out = run("tstMultiCmds")[1].toString();
    assertTrue(out, out.contains("Test tstMultiTCmds OK"));
  }

  @Test
  public void tstWriteErr() throws Exception {
    Object[] r = run("tstWriteErr");
    assertEquals(r[1].toString(), 0, r[0]);
    assertTrue(r[1].toString(), r[1].toString().contains("tstWriteErr: OK"));
  }

  @Test
  public void tstNullDelete() throws Exception {
    String out = run("TSTestNullDelete")[1].toString();
    // A limit of -1 keeps the trailing empty piece, so pieces minus one counts every occurrence,
    // even one at the very end: "x S y S" splits into three pieces, giving 2.
    assertEquals(out, 2, out.split("TestRun\\(\\) successful\\.  No errors\\.", -1).length - 1);
  }

  @Test
  public void regressionTstExpire() throws Exception {
    String out = run("regression.tstExpire", "rtstExpire", "localhost:8200", "8200", "no")[1]
        .toString();
    assertTrue(out, out.contains("tstExpire ended"));
    // "ailed" matches both Failed and failed.
    assertFalse(out, out.contains("ailed"));
  }

  /** an IndexQuery for null finds the tuple whose indexed field is null */
  @Test
  public void regressionTstIndexBug() throws Exception {
    String out = run("regression.tstIndexBug", "rtstIndexBug", "localhost", "8200", "no")[1]
        .toString();
    assertTrue(out, out.contains("tstIndexBug ended"));
    assertFalse(out, out.contains("Failed"));
  }

  /** a write wakes the waiting reader even when a waiting taker came first */
  @Test
  public void tstXMLWaitToTake() throws Exception {
    String out = run("tstXMLWaitToTake")[1].toString();
    assertTrue(out, out.contains("tst1b.waitToRead returned"));
    assertTrue(out, out.contains("tst2b.waitToTake returned"));
  }
}
