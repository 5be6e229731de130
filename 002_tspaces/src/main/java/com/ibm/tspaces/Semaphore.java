package com.ibm.tspaces;

import java.io.Serializable;

/**
  * The Semaphore object does very simple semaphore
  * operations, except for the unusual addition of
  * passing an object between threads that blocked
  * on the decr, with another thread that caused the
  * incr of the semaphore.  Once a semaphore "rings"
  * it returns an object that was passed by the thread
  * altering the value of the semaphore.
  *
  */

public final class Semaphore implements Serializable
{
  private int _val = 0;
  private SuperTuple _waitingFor = null;

  /**
   * Constructs a Semaphore with an initial
   * value which defaults to zero.
   *
   */
  public Semaphore() {
  }

  /**
   * Increment the semaphore.
   *
   */
  public synchronized void incr(SuperTuple waitingFor_ ) {
    // Each incr overwrites the passed tuple: two incr calls before any decr leave a count of 2,
    // but both decr calls return the second tuple.
    _val++;
    _waitingFor = waitingFor_;
    // One increment wakes one waiter.
    notify();
  }

  /**
   * Decrement the semaphore. 
   *
   * @return SuperTuple passed to incr, or TIMEOUT
   */
  public synchronized Object decr(long waitTime_ ) {
    long startTime = 0, elapsedTime = 0;
    // A wait time of zero or less waits without limit.
    long interval = (waitTime_ > 0) ? waitTime_ : 0;
    if (waitTime_ > 0) {
       startTime = System.currentTimeMillis();
    }
    for (;;) {
      try {
          // wait(0) waits without limit; the loop checks the count again since wait can return
          // without an incr.
          if (_val <= 0) wait(interval);
      } catch(InterruptedException e) {
          Debug.out("Semaphore.decr() interrupted");
          // An interrupt gives the same TIMEOUT result as an expired wait.
          return TIMEOUT;
      }
      if (_val > 0) {
          _val -= 1; return _waitingFor;
      }
      if (waitTime_ > 0) {
          // Time has passed. Semaphore did not get a value.
          elapsedTime = System.currentTimeMillis() - startTime;
          if (elapsedTime >= waitTime_) {
             Debug.out("Semaphore.decr() timeout");
             return TIMEOUT;
          }
          // The wait shrinks to the time left: with 1000 ms allowed and 300 ms gone, the next wait
          // is 700 ms.
          interval = waitTime_ - elapsedTime;
      }
    } 
  }

  /* ================= End of public class Methods ================== */


  public static final String TIMEOUT = "TimeOut";

}
