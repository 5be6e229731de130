package com.ibm.tspaces.server.util.threadp;

/**
 * Told when a task given to ThreadPool.executeAndNotify has ended.
 */
public interface TaskNotify {

  /**
   * @param task the task
   * @param completed true if it ran to its end, false if it failed or was aborted
   */
  void taskComplete(Runnable task, boolean completed);
}
