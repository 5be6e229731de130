/*
 * Runs galaxy-level commands on the server: forwarding a command to a named tuple space, checking
 * whether a space exists, reporting status, shutting down and creating spaces. command dispatches
 * on the command string. ProcessCommand finds its target through getTS, which checks a static
 * name-to-TS cache and otherwise reads the galaxy space with a template from makeGalaxyTuple.
 * TSCreate adds the spaces it builds to that same cache. Galaxy entries have four fields (String
 * name, String type, Integer index, TS); galaxyTemplate, both makeGalaxyTuple overloads and
 * isGalaxyTuple all rely on that field order.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Hashtable;

/**
 * A TSHandler that is responsible for commands that may be
 * executed against a Galaxy. These commands can be divided into
 * two categories of galaxy local and global commands. A Galaxy local
 * command is a command that executes against a TupleSpace and 
 * a global command executes against the TJava Level (across
 * all TupleSpaces).
 */
public class TSHGalaxy extends TSHandler implements TSLogTypes
{
    /**
     * Maps each command name to the access attributes needed to run it; commands with no entry
     * here, such as ProcessCommand, get null from attributes.
     */
    static Hashtable _attributeTable = new Hashtable();
    static
    {
        AccessAttribute[] read    = new AccessAttribute[]{AccessAttribute._READ_ATTRIBUTE};
        AccessAttribute[] admin   = new AccessAttribute[]{AccessAttribute._ADMIN_ATTRIBUTE};
        AccessAttribute[] create  = new AccessAttribute[]{AccessAttribute._CREATE_ATTRIBUTE};
        AccessAttribute[] owner   = new AccessAttribute[]{AccessAttribute._OWNER_ATTRIBUTE};
        _attributeTable.put("TupleSpaceExists", read);
        _attributeTable.put("Status", read);
        _attributeTable.put("TSCreate", create);
        _attributeTable.put("TSAccess", read);
        _attributeTable.put("Shutdown", admin);
    }

    /**
     * Static, so every handler instance shares one cache of spaces by name; entries come from
     * TSCreate and from getTS lookups.
     */
    static Hashtable                _tsCache   = new Hashtable();
    static Hashtable getCache()
    {
        return(_tsCache); 
    }

    /**
     * Looks the command up in the static table, so the result depends only on commandString and
     * argTuple is ignored.
     */
    public AccessAttribute[] attributes(String commandString, SuperTuple argTuple) throws TSHandlerException
    {
        return((AccessAttribute[])_attributeTable.get(commandString));
    }

    /**
     * Each branch compares the whole command string exactly; a name that matches none of them
     * falls through to the TSHGCmdNotFound exception at the end.
     */
    public SuperTuple command(TS galaxy, String cmdString, SuperTuple argTuple, String clientID_,
        TSResponse communicator_, String user_) throws TSHandlerException
    {
        TS targetTS = null;

        Thread.currentThread();
        if (TSLogger.traceOn)
            _log.text(270344L, _className, "command", " ---> " + cmdString + " <---- " + argTuple.toString());

        //dispatch appropriately, depending on the command
        if (cmdString.equals("ProcessCommand"))
        {
            try
            {
                // ProcessCommand arguments are (space name, command name, argument tuple); the
                // nested command runs with the caller's own client ID, communicator and user.
                String tsName                   = (String)argTuple.getField(0).getValue();
                targetTS                   = getTS(tsName, galaxy, clientID_, communicator_);
                String targetCmdString     = (String)argTuple.getField(1).getValue();
                SuperTuple targetArgTuple  = (SuperTuple)argTuple.getField(2).getValue();
                return(targetTS.command(targetCmdString, targetArgTuple, clientID_, communicator_, user_));
            } 
            catch (TSHandlerException the)
            {
                // Handler errors such as GLXY0004 for an unknown space are passed on unchanged
                // rather than wrapped again.
                throw(the);
            } 
            catch (TupleSpaceException tse)
            {
                _log.exception(8712L, _className, "command", tse);
                throw(new TSHandlerException("TSHGalaxy", tse));
            }
        }
        if (cmdString.equals("TupleSpaceExists"))
        {
            try
            {
                String tsName                   = (String)argTuple.getField(0).getValue();
                // Reads the galaxy space as SuperUser with a template keyed on the name only, so
                // the caller's own rights do not affect the answer; Read returning null gives
                // false. The cache is not consulted.
                Tuple targetTSTuple             = (Tuple)galaxy.command("Read", makeGalaxyTuple(tsName), clientID_,
                    communicator_, "SuperUser");
                boolean isThere                 = (targetTSTuple != null);
                return(new Tuple(new Boolean(isThere)));
            } 
            catch (TupleSpaceException tse)
            {
                _log.exception(8712L, _className, "command", tse);
                throw(new TSHandlerException("TSHGalaxy", tse));
            }
        }
        if (cmdString.equals("Status"))
        {
            ServerInfo server;
            try
            {
                server = TSServer.getRef().getServerInfo();
                // The reply pairs the literal "Running" with the server's ServerInfo.
                return(new Tuple("Running", server));
             }
             catch (TupleSpaceException e)
             {
                 throw new TSHandlerException("TSHGalaxy", e);
             }
        }
        if (cmdString.equals("Shutdown"))
        {
            try
            {
                // The reply "OK" is built only after shutdown(20) returns without throwing.
                TSServer.getRef().shutdown(20);
                return(new Tuple("OK"));
            } 
            catch (TupleSpaceException e)
            {
                if (TSLogger.traceOn)
                    _log.exception(8712L, _className, "command", e);
                throw new TSHandlerException("TSHGalaxy", e);
            }
        }
        if (cmdString.equals("TSCreate"))
        {
            SuperTuple       accessPermissions      = null;
            boolean          createOnly             = false;
            TS               theSpace               = null;
            try
            {
                // TSCreate arguments are (name, config, access permissions[, createOnly]); with
                // only three fields createOnly stays false.
                String tsName                       = (String)argTuple.getField(0).getValue();
                SuperTuple configTuple              = (SuperTuple)argTuple.getField(1).getValue();
                accessPermissions                   = (SuperTuple)argTuple.getField(2).getValue();
                if ((argTuple.numberOfFields()) > 3) 
                {
                    createOnly                      = ((Boolean)argTuple.getField(3).getValue()).booleanValue();
                }
                // convert the configTuple to a ConfigTuple if we were given a regular Tuple
                if(
                    (configTuple != null)
                    &&
                    (!(configTuple instanceof ConfigTuple))
                )
                {
                    // Copies a plain tuple's fields into a ConfigTuple so the cast passed to
                    // makeTS succeeds; a null config skips this and reaches makeTS as null.
                    ConfigTuple ct = new ConfigTuple();
                    for(int i = 0; i < configTuple.numberOfFields(); i++)
                    {
                        ct.add(configTuple.getField((i)));
                    }
                    configTuple                     = ct;
                }
                theSpace = TS.makeTS(TSServer.getRef(), tsName, (ConfigTuple)configTuple, accessPermissions, createOnly,
                    communicator_, clientID_);
                // put replaces any earlier cache entry under the same name, so later
                // ProcessCommand calls use this instance.
                _tsCache.put(tsName, theSpace); // First time into the cache
                return(new Tuple(theSpace.getSpaceInfo()));
            } 
            catch (TupleSpaceException tse)
            {
                if (TSLogger.traceOn)
                    _log.exception(8712L, _className, "command", tse);
                throw(new TSHandlerException("GLXY0001", tse));
            }
        }
        // Reached only when no branch above returned or threw.
        throw(new TSHandlerException("TSHGCmdNotFound", cmdString));
    }
    /**
     * Class objects resolved on first use by galaxyTemplate and then reused.
     */
    private static Class stringClass  = null;
    private static Class integerClass = null;
    private static Class tsClass      = null;

    /**
     * Returns the template Tuple used to store TS references
     */
    public static Tuple galaxyTemplate()
    {
        try
        {
            // Every field is built from a class alone, so the template matches by type: String
            // name, String type, Integer index, TS.
            return(
                new Tuple(
                    new Field(stringClass     == null ? (stringClass   = classForName("java.lang.String"))                : stringClass),
                    new Field(stringClass     == null ? (stringClass   = classForName("java.lang.String"))                : stringClass),
                    new Field(integerClass    == null ? (integerClass  = classForName("java.lang.Integer"))               : integerClass),
                    new Field(tsClass         == null ? (tsClass       = classForName("com.ibm.tspaces.server.TS"))       : tsClass)
                )
            );
        } 
        catch (TupleSpaceException tse)
        {
            if (TSLogger.traceOn)
                _log.exception(8712L, _className, "galaxyTemplate", tse);
            return(null);
        }
    }

    /**
     * Returns the template Tuple with the given TS name filled in,
     * used to look up the TS in the Galaxy space.
     */
    public static Tuple makeGalaxyTuple(String tsName) throws TSHandlerException
    {
        try
        {
            // A new template is built on each call, so setting field 0 to the name changes no
            // shared tuple.
            Tuple returns = galaxyTemplate();
            returns.getField(0).setValue(tsName);
            return(returns);
        } 
        catch (TupleSpaceException tse)
        {
            if (TSLogger.traceOn)
                _log.exception(8712L, _className, "makeGalaxyTuple", tse);
            throw(new TSHandlerException("GLXY0002", tse));
        }
    }

    /**
     * Returns the Galaxy Tuple that references the given TS.
     */
    public static Tuple makeGalaxyTuple(String tsName, String dbType, int indexField, TS targetTS) throws TupleSpaceException
    {
        // Field order must match galaxyTemplate, or makeGalaxyTuple(String) lookups and
        // isGalaxyTuple will not recognise the tuple.
        return(new Tuple(tsName, dbType, new Integer(indexField), targetTS));
    }

    /**
     * Returns whether the Tuple is a galaxy management Tuple
     */
    public static boolean isGalaxyTuple(SuperTuple t)
    {
        try
        {
            // Accepts only a Tuple of exactly four fields whose values are String, String,
            // Integer, TS in that order; for example ("a","b",1,ts) passes, but ("a","b","1",ts)
            // fails on field 2.
            if ((t == null) || (!(t instanceof Tuple)) || (t.numberOfFields() != 4) || (!(t.getField(0).getValue() instanceof String)) ||
                (!(t.getField(1).getValue() instanceof String)) || (!(t.getField(2).getValue() instanceof Integer)) ||
                (!(t.getField(3).getValue() instanceof TS)))
            {
                return(false);
            }
            return(true);
        } 
        catch (TupleSpaceException tse)
        {
            if (TSLogger.traceOn)
                _log.exception(8712L, _className, "isGalaxyTuple", tse);
            // The method declares no checked exceptions, so a field-access failure is rethrown as
            // a runtime exception.
            throw(new TSServerRuntimeException("GLXY0003", tse));
        }
    }

    /**
     * Resolves a space by name: cache first, otherwise a SuperUser Read of the galaxy entry,
     * taking the TS from field 3. An unknown name raises GLXY0004.
     */
    private TS getTS(String tsName, TS galaxy, String clientID_, TSResponse communicator_) throws TupleSpaceException
    {
        TS       targetTS = null;
        targetTS = (TS)_tsCache.get(tsName);
        if (targetTS == null)
        {
            Tuple targetTSTuple = (Tuple)galaxy.command("Read", makeGalaxyTuple(tsName), clientID_, communicator_, "SuperUser");
            if (targetTSTuple == null)
            {
                throw(new TSHandlerException("GLXY0004", tsName));
            }
            targetTS   = (TS)targetTSTuple.getField(3).getValue();
            // finish setting up the TS read from the Galaxy before caching it
            targetTS.setup();
            _tsCache.put(tsName, targetTS);
        }
        return(targetTS);
    }

    /**
     * Turns the checked ClassNotFoundException into an error so the call can sit inside the
     * conditional expressions in galaxyTemplate.
     */
    static Class classForName(String name)
    {
        try
        {
            return(Class.forName(name));
        } 
        catch (ClassNotFoundException e)
        {
            throw(new NoClassDefFoundError(e.getMessage()));
        }
    }

    /**
     * Class name passed with each trace and exception log call in this handler.
     */
    private static final String _className = "com.ibm.tspaces.server.TSHGalaxy";
    private static final TSLogger _log     = TSLogger.getLogger();
}
