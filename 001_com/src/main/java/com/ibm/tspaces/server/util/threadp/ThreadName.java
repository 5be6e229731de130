package com.ibm.tspaces.server.util.threadp;

/**
 * A task that names the pool thread while it runs; the name is appended to
 * the thread's own.
 */
public interface ThreadName {

  String getThreadName();
}
