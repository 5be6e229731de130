/*
 * An unchecked exception that reports the lock manager aborting a transaction; the no-argument
 * form supplies a default message.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.server.TSServerRuntimeException;

import java.io.Serializable;

/**
 * Lock Manager is aborting transaction.
 */
public class LMAbortedException extends TSServerRuntimeException
        implements Serializable
{
    public LMAbortedException()
    {
        super("Unable to obtain lock, Transaction aborted");
    }

    public LMAbortedException(String msg_)
    {
        super(msg_);
    }

    public LMAbortedException(String key_, Object arg_)
    {
        super(key_, arg_);
    }
}
