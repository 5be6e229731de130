package com.ibm.tspaces.server.util.threadp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The queue of tasks that wait for a pool thread.  Pool threads block in
 * getFirstTask until a task is put on the queue or their wait ends.
 */
public class TaskQueue {

  private final Vector _tasks = new Vector();

  /** number of threads blocked in getFirstTask */
  private int _blocked = 0;

  public synchronized void putTaskOnQueue(Runnable task) {
    _tasks.addElement(task);
    notifyAll();
  }

  /**
   * Takes the first task, waiting for one at most the given time.
   *
   * @param msecs the longest wait in milliseconds
   * @return the task, or null if none came in time
   */
  public synchronized Runnable getFirstTask(long msecs) throws InterruptedException {
    // The deadline is fixed once, so wakeups meant for other threads never lengthen the wait.
    long end = System.currentTimeMillis() + msecs;
    _blocked++;
    try {
      while (_tasks.isEmpty()) {
        long left = end - System.currentTimeMillis();
        // This also stops wait(0), which would wait without end, when msecs is zero or negative.
        if (left <= 0) {
          return null;
        }
        wait(left);
      }
      Runnable task = (Runnable) _tasks.remove(0);
      // Waiters in waitUntilEmpty need to see that the queue shrank.
      notifyAll();
      return task;
    } finally {
      // The count drops on a task, on a timeout and on an interrupt alike.
      _blocked--;
    }
  }

  /** @return the number of threads waiting for a task */
  public int getBlockedCount() {
    return _blocked;
  }

  /** @return the number of threads waiting for a task, read under the queue's lock */
  public synchronized int checkBlockedCount() {
    return _blocked;
  }

  public synchronized int getNumberOfTasksInQueue() {
    return _tasks.size();
  }

  /** @return true if the task was on the queue and is removed */
  public synchronized boolean removeTask(Runnable task) {
    boolean removed = _tasks.removeElement(task);
    if (removed) {
      notifyAll();
    }
    return removed;
  }

  public synchronized void removeAll() {
    _tasks.removeAllElements();
    notifyAll();
  }

  /**
   * Waits until the queue is empty, at most the given time.
   */
  public synchronized void waitUntilEmpty(long msecs) throws InterruptedException {
    long end = System.currentTimeMillis() + msecs;
    while (!_tasks.isEmpty()) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        // The wait ends on timeout even if tasks remain, and the caller cannot tell which way it
        // ended.
        return;
      }
      wait(left);
    }
  }

  /** @return the queued tasks */
  public synchronized Enumeration elements() {
    // The enumeration walks a copy, so later queue changes do not affect it.
    return ((Vector) _tasks.clone()).elements();
  }

  /** @return the hash code of the first task, 0 when the queue is empty */
  public synchronized int getHeadsHashCode() {
    return _tasks.isEmpty() ? 0 : _tasks.firstElement().hashCode();
  }
}
