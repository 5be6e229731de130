package com.ibm.tspaces;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A TSpaces server started for a test in a child JVM, as bin/tspaces starts
 * it, in a fresh working directory holding the project's tspaces.cfg.  The
 * test classes are on its class path, as a user's own classes would be on
 * CLASSPATH.
 */
public class TestServer {

  public final int port;
  public final File dir;
  private final Process process;

  private TestServer(int port, File dir, Process process) {
    this.port = port;
    this.dir = dir;
    this.process = process;
  }

  /** Starts a server on a free port with the given TSServer options. */
  public static TestServer start(String... options) throws Exception {
    return start(freePort(), Files.createTempDirectory("tspaces").toFile(), options);
  }

  /** Starts a server on the port, in the directory, with the given TSServer options. */
  public static TestServer start(int port, File dir, String... options) throws Exception {
    Process process = launch(port, dir, options);
    long end = System.currentTimeMillis() + 30000;
    while (process.isAlive() && System.currentTimeMillis() < end) {
      try {
        new Socket("localhost", port).close();
        return new TestServer(port, dir, process);
      } catch (IOException e) {
        Thread.sleep(200);
      }
    }
    process.destroy();
    throw new IllegalStateException("no server on port " + port + ", see " + dir + "/server.log");
  }

  /** Runs a server that ends by itself; @return its exit code */
  public static int run(int port, File dir, String... options) throws Exception {
    Process process = launch(port, dir, options);
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroy();
      throw new IllegalStateException("the server on port " + port + " did not end");
    }
    return process.exitValue();
  }

  private static Process launch(int port, File dir, String... options) throws IOException {
    File top = new File("").getAbsoluteFile();
    Files.copy(new File(top, "tspaces.cfg").toPath(), new File(dir, "tspaces.cfg").toPath(),
               java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    List<String> cmd = new ArrayList<String>(Arrays.asList(java,
        "-Xbootclasspath/a:" + new File(top, "target/stubs-classes"),
        "-cp", new File(top, "target/classes") + File.pathSeparator + new File(top, "target/lib/*")
            + File.pathSeparator + new File(top, "target/test-classes"),
        "com.ibm.tspaces.server.TSServer", "-p", String.valueOf(port), "-noprompt"));
    cmd.addAll(Arrays.asList(options));
    Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "server.log"))).start();
    return process;
  }

  /**
   * Stops the server, drops the client connections to it and puts back the
   * client's default user, which a login changes.
   */
  public void stop() throws InterruptedException {
    TupleSpace.cleanup();
    TupleSpace.setUserName(TupleSpace._DEFAULT_USER);
    TupleSpace.setPassword(TupleSpace._DEFAULT_PASSWORD);
    process.destroy();
    process.waitFor();
  }

  /** @return the exit code, waiting for the server to end by itself */
  public int waitFor() throws InterruptedException {
    return process.waitFor();
  }

  private static int freePort() throws IOException {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }
}
