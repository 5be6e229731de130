package com.ibm.tspaces.server.tsmmdb;

import java.io.Serializable;

/**
 * Abort OK Code. The transaction was previously aborted.
 *
 */
public class LMAbortedOKException extends LMAbortedException implements Serializable
{
    /**
     * Subclass of the abort exception, so callers catching the parent also catch this case.
     */
    public LMAbortedOKException()
    {
        super("Transaction previously aborted");
    }
    
    public LMAbortedOKException(String msg_)
    {
        super(msg_);
    }
}
