package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;

/**
 * A TSHandler is responsible for handling one or more commands
 * that can be run against a specific type of object.
 */
public abstract class TSHandler
{
    /**
     * By default a handler claims every command; subclasses narrow this.
     */
    public boolean handles(String commandString, SuperTuple argTuple)
    {
        return(true);
    }

    /**
     * Determine the AccessAttributes required to execute this command
     */
    public AccessAttribute[] attributes(String commandString, SuperTuple argTuple) throws TSHandlerException
    {
        // An empty array means no attributes are required for the command.
        return(new AccessAttribute[0]);
    }

    public abstract SuperTuple command(TS galaxy, String commandString, SuperTuple argTuple, String clientID, 
        TSResponse communicator, String user) throws TSHandlerException;
}
