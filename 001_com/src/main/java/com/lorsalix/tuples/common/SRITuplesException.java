package com.lorsalix.tuples.common;

/**
 * An <code>SRITuplesException</code> is thrown when a tuples-specific
 * operation fails.  For example, a prefab tuple that cannot be created
 * from a tuple read from a tuple space.
 */
public class SRITuplesException
    extends Exception
{
    /**
     * Creates an <code>SRITuplesException</code> with the specified
     * message string.
     */
    public SRITuplesException(String message)
    {
        // Carries only a message; no underlying cause is attached, so callers see just the text.
        super(message);
    }
}
