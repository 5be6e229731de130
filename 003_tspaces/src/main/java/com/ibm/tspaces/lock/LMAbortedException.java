package com.ibm.tspaces.lock;

import com.ibm.tspaces.TupleSpaceServerException;

import java.io.Serializable;

/**
 * Lock Manager is aborting transaction.
 */
public class LMAbortedException extends TupleSpaceServerException
        implements Serializable
{
    /**
     * Thrown when a transaction cannot get a lock and is aborted.
     */
    public LMAbortedException()
    {
        super("Unable to obtain lock, Transaction aborted");
    }

    public LMAbortedException(String msg_)
    {
        super(msg_);
    }
}
