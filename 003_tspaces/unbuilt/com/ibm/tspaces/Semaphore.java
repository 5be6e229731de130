package com.ibm.tspaces;

import java.io.Serializable;

/**
 * Semaphore that a thread can block on until another thread
 * increments it, handing over the SuperTuple that was waited for.
 */
public final class Semaphore implements Serializable {

	private int _val;
	private SuperTuple _waitingFor;

	public static final String TIMEOUT = "TimeOut";


	/**
	 * Construct Semaphore with 0 value.
	 */
	public Semaphore()
	{
	  super();
	  _val = 0;
	  _waitingFor = null;
	}


	/**
	 * Wait until the semaphore is incremented or the timeout elapses.
	 * @param timeOut wait time in milliseconds; 0 or less waits without limit
	 * @return the SuperTuple passed to incr(), or TIMEOUT
	 */
	public synchronized Object decr(long timeOut)
	{
		long startTime = 0;
		long endTime;
 		long interval;
		// wait(0) waits with no limit, so a non-positive timeout becomes 0.
		interval = (timeOut > 0) ? timeOut : 0;

		if (timeOut > 0) startTime = System.currentTimeMillis();

		while (true)
		{
			try
			{
				if (_val <= 0) wait(interval);
			}
			catch (InterruptedException ignore)
			{
				// Treat an interrupt as a time out.
				Debug.out(0, "Semaphore.decr() interrupted");
				return TIMEOUT;
			}

			// Did notify fire and we are not canceled.
			if (_val > 0)
			{
				_val--;
				return _waitingFor;
			}

			// Do we timeout at this point?
			if (timeOut > 0) // Was there a timeout?
			{
				endTime = System.currentTimeMillis() ;
				interval = endTime - startTime;
				if (interval >= timeOut)
				{
					Debug.out(0, "Semaphore.decr() timeout");
					return TIMEOUT;
				}
				// This is the time left for the next wait. For example, timeOut 5000 with 1200 ms
				// elapsed waits 3800 more.
				interval = timeOut - interval;
			}
		} // end while
	}

	public synchronized void incr(SuperTuple waitingFor)
	{
		_val++;
		// Only the latest tuple is kept. Two incr calls before any decr hand both waiters the
		// second tuple.
		_waitingFor = waitingFor;
		notify();
	}
} // end Semaphore
