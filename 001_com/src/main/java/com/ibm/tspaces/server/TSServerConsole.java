package com.ibm.tspaces.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The server's console on its standard input.  Its commands:
 * <pre>
 *   help, ?      list the commands
 *   q, status    print the server status
 *   D            turn the debug trace on (level 1)
 *   Dmax         turn the debug trace on at its highest level
 *   D off        turn the debug trace off
 *   shutdown     shut the server down, letting clients finish
 *   exit         shut the server down at once
 * </pre>
 */
public class TSServerConsole implements Runnable {

  private final BufferedReader _in;

  public TSServerConsole(InputStreamReader in) {
    _in = new BufferedReader(in);
  }

  public void run() {
    System.out.println("Console ready; type help for the commands.");
    try {
      String line;
      // readLine gives null at the end of input, which ends the console without shutting the
      // server down.
      while ((line = _in.readLine()) != null) {
        // Lines are trimmed, so " D off " matches, but the inner gap must be a single space.
        if (!command(line.trim())) {
          return;
        }
      }
    } catch (IOException e) {
      System.out.println("Console ended: " + e.getMessage());
    }
  }

  /** @return false when the console should end */
  private boolean command(String cmd) {
    TSServer server = TSServer.getRef();
    TSLogger log = TSLogger.getLogger();
    // Blank lines are ignored.
    if (cmd.length() == 0) {
      return true;
    }
    if (cmd.equals("help") || cmd.equals("?")) {
      System.out.println("Commands: help, q (status), D, Dmax, D off, shutdown, exit");
    } else if (cmd.equals("q") || cmd.equals("status")) {
      System.out.println(server.status());
    } else if (cmd.equals("D")) {
      log.setTraceLevel(0, 1);
      System.out.println("Debug trace on");
    } else if (cmd.equals("Dmax")) {
      log.setTraceLevel(0, 3);
      System.out.println("Debug trace on, level 3");
    } else if (cmd.equals("D off")) {
      log.setTraceLevel(0, 0);
      System.out.println("Debug trace off");
    } else if (cmd.equals("shutdown")) {
      // Both shutdown commands end the console loop.
      server.shutdown(10);
      return false;
    } else if (cmd.equals("exit")) {
      server.exit();
      return false;
    } else {
      System.out.println("Unknown command: " + cmd + "; type help for the commands.");
    }
    return true;
  }
}
