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
 * A TSpaces server started for a test in a child JVM, as bin/tspaces (or
 * bin/tsrunner) starts it, in a working directory holding the project's
 * tspaces.cfg.  The test classes are on its class path, as a user's own
 * classes would be on CLASSPATH.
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
    return startWith("", options);
  }

  /** Starts a server on a free port, its tspaces.cfg ending with the settings given. */
  public static TestServer startWith(String settings, String... options) throws Exception {
    // Each server gets a new temporary directory, so its config, log and backups stay apart from
    // other servers'.
    return started(freePort(), Files.createTempDirectory("tspaces").toFile(), settings, server(), options);
  }

  /** Starts a server on the port, in the directory, with the given TSServer options. */
  public static TestServer start(int port, File dir, String... options) throws Exception {
    return started(port, dir, "", server(), options);
  }

  /**
   * Starts a server through the runner (bin/tsrunner) on a free port, its
   * tspaces.cfg ending with the settings given.
   */
  public static TestServer startRunner(String settings, String... options) throws Exception {
    return started(freePort(), Files.createTempDirectory("tspaces").toFile(), settings,
        Arrays.asList("sh", new File(TOP, "bin/tsrunner").getPath()), options);
  }

  /** Runs a server that ends by itself; @return its exit code */
  public static int run(int port, File dir, String... options) throws Exception {
    Process process = launch(port, dir, "", server(), options);
    // The wait is bounded. A server that does not end is destroyed and the test fails instead of
    // hanging.
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroy();
      throw new IllegalStateException("the server on port " + port + " did not end");
    }
    return process.exitValue();
  }

  /**
   * The test JVM's working directory is taken as the project root; bin, target and tspaces.cfg are
   * resolved against it.
   */
  private static final File TOP = new File("").getAbsoluteFile();

  private static final String JDK_BIN = System.getProperty("java.home") + File.separator + "bin";

  /**
   * @return the command that runs java with the arguments (JVM options, a
   *   main class and its arguments), the project's and the tests' classes on
   *   its class path, as bin/tsrun runs a program
   */
  public static List<String> java(String... args) {
    List<String> cmd = new ArrayList<String>(Arrays.asList(JDK_BIN + File.separator + "java",
        "-Xbootclasspath/a:" + new File(TOP, "target/stubs-classes"),
        "-cp", new File(TOP, "target/classes") + File.pathSeparator + new File(TOP, "target/lib/*")
            + File.pathSeparator + new File(TOP, "target/test-classes")));
    cmd.addAll(Arrays.asList(args));
    return cmd;
  }

  private static List<String> server() {
    return java("com.ibm.tspaces.server.TSServer");
  }

  private static Process launch(int port, File dir, String settings, List<String> program,
                                String... options) throws IOException {
    // REPLACE_EXISTING lets a reused directory get a fresh copy of the project's config.
    Files.copy(new File(TOP, "tspaces.cfg").toPath(), new File(dir, "tspaces.cfg").toPath(),
               java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    // The leading newline puts the settings on a line of their own, even if the copied file lacks
    // a final newline.
    Files.write(new File(dir, "tspaces.cfg").toPath(), ("\n" + settings).getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
    List<String> cmd = new ArrayList<String>(program);
    cmd.addAll(Arrays.asList("-p", String.valueOf(port), "-noprompt"));
    cmd.addAll(Arrays.asList(options));
    // The log is appended to, so a server restarted in the same directory keeps the earlier
    // output. Stderr goes to the same file.
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "server.log")));
    // the JDK that runs the tests runs the server
    pb.environment().put("PATH", JDK_BIN + File.pathSeparator + System.getenv("PATH"));
    return pb.start();
  }

  private static TestServer started(int port, File dir, String settings, List<String> program,
                                    String... options) throws Exception {
    Process process = launch(port, dir, settings, program, options);
    long end = System.currentTimeMillis() + 30000;
    // Polls every 200 ms until a connection is accepted, the process ends, or 30 seconds pass.
    while (process.isAlive() && System.currentTimeMillis() < end) {
      try {
        new Socket("localhost", port).close();
        return new TestServer(port, dir, process);
      } catch (IOException e) {
        Thread.sleep(200);
      }
    }
    // A server that never accepted a connection is killed, so a failed start leaves no process
    // running.
    process.destroy();
    throw new IllegalStateException("no server on port " + port + ", see " + dir + "/server.log");
  }

  /**
   * Stops the server, drops the client connections to it and puts back the
   * client's default user, which a login changes.
   */
  public void stop() throws InterruptedException {
    TupleSpace.cleanup();
    // User name and password are static client state, so a login in one test would otherwise carry
    // into the next.
    TupleSpace.setUserName(TupleSpace._DEFAULT_USER);
    TupleSpace.setPassword(TupleSpace._DEFAULT_PASSWORD);
    process.destroy();
    process.waitFor();
  }

  /** @return the exit code, waiting for the server to end by itself */
  public int waitFor() throws InterruptedException {
    return process.waitFor();
  }

  public static int freePort() throws IOException {
    // Port 0 makes the system pick a free port. It is closed again so the server can bind it.
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }
}
