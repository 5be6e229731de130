package com.lorsalix.tuples.common.util;

import com.ibm.tspaces.ConfigTuple;

/**
 * Defaults for connecting to a tuple space.
 */
public class TupleSpaceUtil
{
    private TupleSpaceUtil()
    {
    }

    /**
     * The host used when none is given.
     */
    public static String getDefaultHost()
    {
        return ("localhost");
    }

    /**
     * The configuration asked for when a space is opened; null leaves it to the server.
     */
    public static ConfigTuple getDefaultConfig()
    {
        return (null);
    }
}
