package com.ibm.tspaces.lock;

import com.ibm.tspaces.TupleSpaceException;

/**
 * Generic error returned by Lock Manager. 
 */
public class LockManagerException extends TupleSpaceException
{
    /**
     * General lock manager failure, carrying only a message.
     */
    public LockManagerException(String msg)
    {
	super(msg);
    }
}
