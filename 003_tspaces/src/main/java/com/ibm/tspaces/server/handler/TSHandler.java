package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.server.AccessAttribute;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSHandlerException;
import com.ibm.tspaces.server.tsmmdb.LMAbortedException;

/**
 * Base class for server command handlers. TS asks handles() to select a handler, attributes() for
 * the required access rights, and then calls command().
 */
public abstract class TSHandler {
    private static boolean _DEBUG = false;

    /**
     * Gets called when the TS command given is invoked. Implementors of this
     * method are expected to return an object that implements SuperTuple.
     * Arguments passed are the TS, The command itself, args for the command
     * passed as a Tuple. The clients unique ID, A TSResponse object for
     * streaming results back in partial responses, if client has no other
     * requirement for doing so, the object can be ignored. The handler
     * is responsible for throwing and catching there underline exceptions, and
     * than throwing a TSHandlerException to TS if any error occure
     * 
     */
    public abstract SuperTuple command(TS ts, String cmd, // command string
            // could be derived
            // from args
            SuperTuple args, // req args deliever by client
            String id_, // clients unique id
            TSResponse comm_, // communicator for partial responces
            String user_) // user name client logged in as
    throws TSHandlerException, LMAbortedException;

    /**
     * Tells whether this handler is used to handle the cmd.
     * The default is true.
     * @param cmd
     * @param args
     * @return boolean
     */
    public boolean handles(String cmd, SuperTuple args) {
        return true;
    }

    /**
     * attributes returns an array of access Attributes required to process the
     * cmd. The default is an empty array.
     * 
     *  
     */
    public AccessAttribute[] attributes(String cmd, SuperTuple args)
    throws TSHandlerException {
        // With no override, a command needs no attributes at all.
        if (_DEBUG)
            System.out.println("TSHandler.attributes");
        return new AccessAttribute[0];
    }

}
