package com.ibm.tspaces.server.util;

import java.util.Arrays;

/**
 * The server's messages.  There is no message catalog: a message is its
 * key, followed by its arguments.
 */
public class TSNLS {

  public static String getMsg(String key) {
    return key;
  }

  public static String formatMsg(String key, Object[] args) {
    if (args == null || args.length == 0) {
      return key;
    }
    // For example, ("JDBC0001", {"u", "m"}) gives "JDBC0001 [u, m]".
    return key + " " + Arrays.asList(args);
  }
}
