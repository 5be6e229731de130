package com.ibm.tspaces;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A TSpaces server started for a test in a child JVM, as bin/tspaces starts
 * it, in a fresh working directory holding the project's tspaces.cfg.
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
    return launch(freePort(), Files.createTempDirectory("tspaces").toFile(), settings, server(), options);
  }

  /** Starts a server on the port, in the directory, with the given TSServer options. */
  public static TestServer start(int port, File dir, String... options) throws Exception {
    return launch(port, dir, "", server(), options);
  }

  /**
   * Starts a server through the runner (bin/tsrunner) on a free port, its
   * tspaces.cfg ending with the settings given.
   */
  public static TestServer startRunner(String settings, String... options) throws Exception {
    return launch(freePort(), Files.createTempDirectory("tspaces").toFile(), settings,
        Arrays.asList("sh", new File(TOP, "bin/tsrunner").getPath()), options);
  }

  private static final File TOP = new File("").getAbsoluteFile();

  private static final String JDK_BIN = System.getProperty("java.home") + File.separator + "bin";

  private static List<String> server() {
    return Arrays.asList(JDK_BIN + File.separator + "java",
        "-Xbootclasspath/a:" + new File(TOP, "target/stubs-classes"),
        "-cp", new File(TOP, "target/classes") + File.pathSeparator + new File(TOP, "target/lib/*"),
        "com.ibm.tspaces.server.TSServer");
  }

  private static TestServer launch(int port, File dir, String settings, List<String> program,
                                   String... options) throws Exception {
    Files.copy(new File(TOP, "tspaces.cfg").toPath(), new File(dir, "tspaces.cfg").toPath(),
               java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    Files.write(new File(dir, "tspaces.cfg").toPath(), ("\n" + settings).getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
    List<String> cmd = new ArrayList<String>(program);
    cmd.addAll(Arrays.asList("-p", String.valueOf(port), "-noprompt"));
    cmd.addAll(Arrays.asList(options));
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "server.log")));
    // the JDK that runs the tests runs the server
    pb.environment().put("PATH", JDK_BIN + File.pathSeparator + System.getenv("PATH"));
    Process process = pb.start();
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

  /** Stops the server and drops the client connections to it. */
  public void stop() throws InterruptedException {
    TupleSpace.cleanup();
    process.destroy();
    process.waitFor();
  }

  /** @return the exit code, waiting for the server to end by itself */
  public int waitFor() throws InterruptedException {
    return process.waitFor();
  }

  public static int freePort() throws IOException {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }
}
