package com.ibm.tspaces.server.util.threadp;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The server's thread pool. */
public class ThreadPoolTest {

  /** abortAll of a subpool reaches each of its running tasks. */
  @Test
  public void aSubPoolAbortInterruptsEveryRunningTask() throws Exception {
    ThreadPool.SubPool sub = new ThreadPool(4).new SubPool(2);
    Semaphore started = new Semaphore(0);
    CountDownLatch interrupted = new CountDownLatch(2);
    Runnable task = () -> {
      started.release();
      try {
        Thread.sleep(60000);
      } catch (InterruptedException e) {
        interrupted.countDown();
      }
    };
    // each on its own runner: the second comes while the first runs
    sub.asyncExecute(task);
    assertTrue(started.tryAcquire(10, TimeUnit.SECONDS));
    sub.asyncExecute(task);
    assertTrue(started.tryAcquire(10, TimeUnit.SECONDS));
    sub.abortAll();
    assertTrue(interrupted.await(10, TimeUnit.SECONDS));
  }
}
