package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

/**
 * An exception class thrown when the number of transactions is exceeded.
 */
public class NumTransExceededException extends TupleSpaceException
{
    /**
     * The message is used as given, with no resource lookup.
     */
    public NumTransExceededException(String msg)
    {
        super(msg);
    }
}
