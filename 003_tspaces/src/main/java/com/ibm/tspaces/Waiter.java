package com.ibm.tspaces;

/* ***********************************************************
Sends the calling thread in a wait state on a semaphore and 
is notified when the semaphore has been incremented.
The waitFor(# of milliseconds) method allows the user to 
define how length of time the thread is to be in a wait state.
Sample usage:
	Waiter w = new Waiter();
	Tuple t1 = new Tuple(new Field (1));
	t.setNotify(t1, w);
	w.waitFor(60000); 	//set to wait state for 1 minute
	if (w.isTimeOut())
		System.out.println("TimeOut has occurred.");
	else
		{
		if (!w.isException())
			{
			Tuple t2 = (Tuple) w.tuple();
			}
		else	...
			}
*********************************************************** */

public class Waiter implements Callback
{
	/**
	 * Waiter blocks a thread on this semaphore until a callback arrives or the timeout ends.
	 */
	private Semaphore	_semaphore	= new Semaphore();
	private SuperTuple	_myTuple	= null;
	private boolean		_isException	= false;
	private boolean		_isTimeOut	= false;

	public Waiter() {}

  public boolean call(String eventName_, String tsName_, int sequenceNumber_, SuperTuple tuple_, boolean isException_)
	{
	_myTuple = tuple_;
	_isException = isException_;
	// The semaphore is released only after the tuple and exception flag are stored, so the woken
	// thread sees both.
	_semaphore.incr(tuple_);
	return(true);
	}

  public boolean isException()
	{
	return _isException;
	}

  public boolean isTimeOut()
	{
	return _isTimeOut;
	}

  public SuperTuple tuple() 
	{
	return _myTuple;
	}

  public void waitFor(long timeout_)
	{
	Object o = _semaphore.decr(timeout_);
	// A decr result equal to "TimeOut" marks a timeout; otherwise the stored tuple is the result.
	// The flag is never reset, so a Waiter is single-use after a timeout.
	if ("TimeOut".equals(o))
		_isTimeOut = true;
	}
}
