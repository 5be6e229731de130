package com.ibm.tspaces.server.util.threadp;

/**
 * The base of a thread pool: it hands out the maker of the pool's threads.
 */
public class ThreadFactory {

  private final ThreadMaker _maker = new ThreadMaker();

  /**
   * @return the maker of this pool's threads
   */
  public ThreadMaker getThreadFactory() {
    return _maker;
  }

  /**
   * Makes daemon threads, so a pool never keeps the JVM alive by itself.
   */
  public static class ThreadMaker {

    private int _threadNumber = 0;

    /**
     * @return a new, not yet started, thread that runs the task
     */
    public synchronized Thread createThread(Runnable task) {
      // The counter is advanced under the lock, so the names are unique per maker, for example
      // PoolThread-1 and PoolThread-2.
      Thread thread = new Thread(task, "PoolThread-" + (++_threadNumber));
      thread.setDaemon(true);
      return thread;
    }
  }
}
