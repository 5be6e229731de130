package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.TsAcl;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.handler.AccessAttribute;
import com.ibm.tspaces.server.handler.TSFactory;
import com.ibm.tspaces.server.handler.TSFactoryException;
import com.ibm.tspaces.server.handler.TSHGalaxy;
import com.ibm.tspaces.server.handler.TSHandler;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All instance fields are transient, so a serialized copy of a TS, such as the one held in a
 * Galaxy tuple, carries none of this state.
 */
public class TS implements Serializable {

    public static final String _SYSTEM_USER = "SuperUser";

    private transient String _tsName = null;

    private transient boolean _isPersistent = true;

    private transient String description = "General Purpose";

    private transient TSDB _tsDB;

    private transient String _dbType;

    private transient TSFactory _tsFactory;

    private transient TSServer _tsServer;

    private transient boolean logging = false;

    // protection information
    private transient Acl _Acl = null;

    /**
     * While _Acl is null the first permission check always loads the ACL. After that, the ACL is
     * reloaded whenever the server's update count differs from this snapshot.
     */
    private transient int _updateCount = -1;

    static Class serializableClass;

    static Class configTupleClass;

    static Class aclClass;

    /**
     * Constructor - create a TS with a new TSDB. When the space is
     * persistent the TSDB sits on top of a Checkpointer, which starts
     * logging if requested.
     */
    private TS(TSServer tsServer_, String tsName_, ConfigTuple configTuple_, boolean startLogging) {
        // Stays null for non-persistent spaces. startLogging below is guarded by the same flag, so
        // it is never called on null.
        Checkpointer newChkPtr = null;

        _tsServer = tsServer_;
        _tsName = tsName_;
        if (configTuple_ != null) {
            // Persistence defaults to true when there is no config tuple or the option is absent.
            _isPersistent = configTuple_.getOptionBoolean("Persistence", _isPersistent);
        }
        if (_isPersistent) {
            newChkPtr = new Checkpointer(tsName_);
        }
        // The checkpointer must exist before the TSDB is built on it. Logging is started only
        // after the TSDB exists.
        _tsDB = TSDB.makeTSDB(tsName_, newChkPtr, configTuple_);
        if (_isPersistent) {
            if (startLogging) {
                newChkPtr.startLogging();
            }
        }

        // create default factory and put on stack
        _tsFactory = TSDB.defaultFactory();
    }

    /**
     * Constructor - create a persistent TS on top of a pre-built TSDB.
     */
    private TS(TSServer tsServer_, String tsName_, TSDB tsdb_) {
        _tsServer = tsServer_;
        _tsName = tsName_;
        // A restored space is always treated as persistent. No config is applied and logging is
        // not started.
        _isPersistent = true;

        _tsDB = tsdb_;
        // create default factory and put on stack
        _tsFactory = TSDB.defaultFactory();
    }

    /**
     * add the named handler through the current factory
     * 
     * @param handlerCmdName_
     *            -- specifies which command it handles e.g. Read, Write,
     *            DoRead, DoWrite,..
     * @param handler_
     *            -- class name of the handler
     * @param jarFile_
     *            -- the code
     * @return a tuple that represents the handler and its characteristics
     */
    public final synchronized Tuple addHandler(String handlerCmdName_, String handler_, byte[] jarFile_) throws TSFactoryException, LMAbortedException {
        return _tsFactory.addHandler(handlerCmdName_, handler_, jarFile_, this);
    }

    /**
     * Return all of the handlers that can handle the given cmdString and
     * candidate - tuple maybe null
     */
    public final synchronized Vector allHandlers(String cmdString_, SuperTuple argTuple_) {
        return _tsFactory.getLowerLevelHandlers(cmdString_, argTuple_);
    }

    /**
     * Check Access Permissions
     */
    private synchronized void checkAccessPermissions(String cmdString_, SuperTuple argTuple_, TSResponse communicator_, String user_, TSHandler handler_, String clientID_) throws TSException, LMAbortedException {
        TS admin;
        Tuple result;

        String cmd = cmdString_;

        // Hack
        if (cmd.equals("TSCreate")) {
            // Only the attribute lookup uses TSAccess. The whole-command permission check further
            // down still uses the original command name.
            cmd = "TSAccess";
        }

        if (Debug.ON) {
            Debug.out(2, new StringBuffer("checkAccessPermission: ").append(cmd).append(" for ").append(user_).toString());
        }

        // Get attributes of handler.
        AccessAttribute[] attributes = handler_.attributes(cmd, argTuple_);
        // A handler that declares no attributes is not access-controlled; the command proceeds
        // after a warning.
        if (attributes == null || attributes.length == 0) {
            Debug.out(0, new StringBuffer("*** Warning *** handler ").append(cmdString_).append(" does not have access attributes TS.checkPermissions").toString());
            return;
        }

        if (Debug.ON) {
            Debug.out(2, new StringBuffer("cmd = ").append(cmd).append(":attributes = ").toString());
            for (int i = 0; i < attributes.length; i++) {
                Debug.out(2, new StringBuffer(String.valueOf(attributes[i].attribute())).append(";").toString());
            }
        }

        // A plain read of the galaxy space is always allowed
        if (attributes.length == 1 && attributes[0].attribute().equals("Read") && _tsName.equals("Galaxy")) {
            if (Debug.ON) {
                Debug.out(new StringBuffer("Read to Galaxy allowed for user: ").append(user_).append(" cmd: ").append(cmdString_).toString());
            }
            return;
        }

        Principal user_principal = _tsServer.getAclDBase().getPrincipal(user_);

        // Create
        if (attributes[0].attribute().equals("Create")) {
            Acl createAcl = _tsServer.getCreateAcl();
            Permission create = AclFactory.createPermission("Create");
            if (createAcl.checkPermission(user_principal, create)) {
                if (Debug.ON) {
                    Debug.out(2, new StringBuffer("CreateOK ").append(user_).append(" ").append(cmdString_).toString());
                }
                return;
            }
            if (Debug.ON) {
                Debug.out(2, new StringBuffer("AccessDenied ").append(user_).append(" ").append(cmdString_).append(" ").append(_tsName).append(" ").append(create).toString());
            }
            throw new TSException("AccessDenied", user_, cmdString_, _tsName, create.toString());
        }

        // Get the acl
        if (_Acl == null || _tsServer.getUpdateCount() != _updateCount) {
            try {
                _updateCount = _tsServer.getUpdateCount();
                admin = _tsServer.admin();
                Tuple template = new Tuple("ACL", _tsName, new Field(aclClass != null ? aclClass : (aclClass = classForName("java.security.acl.Acl"))));
                result = (Tuple) admin.command("Read", template, clientID_, communicator_, "SuperUser");
                if (result == null) {
                    _Acl = _tsServer.getDefaultAcl();
                } else {
                    // Field 2 of the ("ACL", name, acl) tuple holds the ACL.
                    _Acl = (Acl) result.getField(2).getValue();
                }
            } catch (TupleSpaceException tse) {
                throw new TSException(tse.getMessage());
            }
        }

        // If we got this far we have an acl for the target
        // space. Does the user have permission to execute
        // the command requested. The shortcut is to check
        // for Command execution before checking for the finer
        // attributes which may or may not be set. WRITE, READ, DELETE, etc

        Permission cmdreq = AclFactory.createPermission(cmdString_);
        if (_Acl.checkPermission(user_principal, cmdreq)) {
            if (Debug.ON) {
                Debug.out(2, new StringBuffer("AccessOK ").append(user_).append(" ").append(cmdString_).toString());
            }
            return;
        }

        // Attributes must be enforced
        for (int i = 0; i < attributes.length; i++) {
            Permission requested = AclFactory.createPermission(attributes[i].attribute());
            if (!_Acl.checkPermission(user_principal, requested)) {
                if (Debug.ON) {
                    Debug.out(2, new StringBuffer("AccessDenied ").append(user_).append(" ").append(cmdString_).append(" ").append(requested).toString());
                }
                throw new TSException("AccessDenied", user_, cmdString_, _tsName, requested.toString());
            }
            if (Debug.ON) {
                Debug.out(2, new StringBuffer("AccessOK ").append(user_).append(" ").append(cmdString_).append(" ").append(requested).toString());
            }
        }

    }

    private static final boolean checkAttribute(String[] allowedGroups_, Hashtable usersGroups_) {
        // Returns true if any allowed group appears in the user's groups. An empty array returns
        // false.
        for (int j = 0; j < allowedGroups_.length; j++) {
            if (usersGroups_.get(allowedGroups_[j]) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * check create permissions
     */
    private static synchronized void checkCreatePermissions(String tsName_, Principal owner_) throws TSException, LMAbortedException {

        if (Debug.ON) {
            Debug.out(new StringBuffer("checkCreatePermissions: Space: ").append(tsName_).append(" by: ").append(owner_).toString());
        }
        // This is static, so it reaches the server through TSServer.getRef() and locks on the
        // class rather than on a space.
        Acl createAcl = TSServer.getRef().getCreateAcl();
        Permission create = AclFactory.createPermission("Create");
        if (createAcl.checkPermission(owner_, create)) {
            if (Debug.ON) {
                Debug.out(2, new StringBuffer("CreateOK ").append(tsName_).append(";").append(owner_).toString());
            }
            return;
        }
        Debug.out(0, new StringBuffer("TSCreate denied. Space: ").append(tsName_).append(" by: ").append(owner_).toString());
        throw new TSException(new StringBuffer("TSCreate denied. Space: ").append(tsName_).append(" by: ").append(owner_).toString());
    }

    /**
     * Loads a class by name, turning a missing class into a
     * NoClassDefFoundError.
     */

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * run a command through the handler supplied by the factory
     */
    public SuperTuple command(String cmdString_, SuperTuple argTuple_, String clientID_, TSResponse communicator_, String user_) throws TSException, LMAbortedException {

        if (Debug.ON) {
            Debug.out(2, new StringBuffer("inside command for ").append(cmdString_).append(";").append(user_).toString());
        }
        // The handler is fetched before the permission check because the access attributes come
        // from the handler.
        TSHandler tsh = _tsFactory.getHandler(cmdString_, argTuple_);

        // Unless the caller is the system user, check the access
        // attributes specified for the handler.

        if (TSServer._CHECK_PERMISSIONS && !user_.equals("SuperUser") && !cmdString_.equals("ProcessCommand")) {
            checkAccessPermissions(cmdString_, argTuple_, communicator_, user_, tsh, clientID_);
        }

        if (Debug.ON) {
            Debug.out(2, new StringBuffer("call Handler: ").append(tsh).append(" ").append(cmdString_).append(";").append(argTuple_).toString());
        }

        return tsh.command(this, cmdString_, argTuple_, clientID_, communicator_, user_);
    }

    /**
     * delete an exact TNEntry match
     */
    public void deleteExactTuple(SuperTuple queryTuple_) throws TSDBException, LMAbortedException {
        _tsDB.deleteExactTuple(null, queryTuple_);
    }

    /**
     * Get the ACL for the tuple space
     * 
     */

    public Acl getAcl() {
        // Null until the first permission check has loaded it. Afterwards it is the most recently
        // loaded ACL.
        return _Acl;
    }

    /**
     * get description
     */
    public String getDescription() {
        return description;
    }

    /**
     * get the factory
     */
    public TSFactory getFactory() {
        return _tsFactory;
    }

    /**
     * flag to indicate if the space should be logged.
     */
    public boolean getLogging() {
        return logging;
    }

    /**
     * get notes
     */
    public String getNotes() {
        return "None";
    }

    /**
     * get number of entries in space
     */
    public int getNumberOfTuples() {
        return _tsDB.getNumberOfTuples();
    }

    /**
     * get persistence flag
     */
    public boolean getPersistence() {
        return _isPersistent;
    }

    /**
     * get the TS from the galaxy
     */
    public static TS getTS(TS galaxy_, String tsName_, String clientID_) throws LMAbortedException, TupleSpaceException {
        boolean isThere;

        // Read as SuperUser with no communicator, so the lookup is not permission-checked. Field 3
        // of a galaxy tuple holds the TS.
        Tuple targetTSTuple = (Tuple) galaxy_.command("Read", TSHGalaxy.makeGalaxyTuple(tsName_), clientID_, null, "SuperUser");

        isThere = targetTSTuple != null;

        if (isThere) {
            return (TS) targetTSTuple.getField(3).getValue();
        }
        return null;
    }

    /**
     * Accessor method to get to the underlying TSDB for this tuple space.
     */
    public TSDB getTSDB() {
        return _tsDB;
    }

    /**
     * Get the tuple space name
     */
    public String getTSName() {
        return _tsName;
    }

    /**
     * make the galaxy space
     */
    public static TS makeGalaxySpace(TSServer tsServer_) {
        ConfigTuple ct = new ConfigTuple();
        // The Galaxy is always persistent, uses MMDB, and starts logging.
        ct.setOption("Persistence", new Boolean(true));
        ct.setOption("TSDBTYPE", "MMDB");
        ct.setOption("ResultOrderFIFO", new Boolean(false));
        TS ts = new TS(tsServer_, "Galaxy", ct, true);
        return ts;
    }

    /**
     * Create a new tuple space, or return the existing one of that name.
     */
    public static TS makeTS(TSServer tsServer_, String tsName_, ConfigTuple configTuple_, SuperTuple accessPermissions_, TSResponse communicator_, String clientID_) throws TupleSpaceException, LMAbortedException {
        SuperTuple found;
        TS target;
        Acl acl = null;

        if (tsServer_ == null) {
            throw new Error("tsServer == null. Unrecoverable error");
        }

        TS galaxy = tsServer_.galaxy();

        if (galaxy == null) {
            throw new Error("tsServer.galaxy == null, Unrecoverable error");
        }

        if (!TupleSpace.isValidTSName(tsName_)) {
            throw new Error(new StringBuffer("The TupleSpace name must contain only alpha-numeric characters : ").append(tsName_).toString());
        }

        // An existing space is returned as is: no create check, and the ACL and config tuple
        // passed in are ignored.
        target = getTS(tsServer_.galaxy(), tsName_, clientID_);

        // the space may already exist -- if we don't get null
        if (target != null) {
            if (Debug.ON) {
                Debug.out(new StringBuffer("TS.makeTS(): Access existing space ").append(tsName_).toString());
            }
            return target;
        }

        if (Debug.ON) {
            Debug.out(new StringBuffer("TS.makeTS(): Create ").append(tsName_).append(";").append(configTuple_).append(";").append(accessPermissions_).toString());
        }

        Principal owner = null;
        if (communicator_ != null) {
            owner = communicator_.getUserPrincipal();
            // The create check runs only when there is a communicator. Calls made without one skip
            // it.
            checkCreatePermissions(tsName_, owner);
        }

        if (tsName_.equals("Galaxy")) {
            throw new Error("calling makeTs on the galaxy space");
        }

        TS newTS = new TS(tsServer_, tsName_, configTuple_, true);
        TS admin = tsServer_.admin();

        String dbType = newTS.getTSDB().getDBType();

        // Add the new space to the Galaxy
        galaxy.command("Write", TSHGalaxy.makeGalaxyTuple(tsName_, dbType, 0, newTS), clientID_, communicator_, "SuperUser");

        // Build the ACL for this tuple space: the one passed in, or
        // one giving the creator read/write plus the default entries.

        if (communicator_ != null) {
            owner = communicator_.getUserPrincipal();

            if (accessPermissions_ != null) {
                acl = (Acl) accessPermissions_.getField(0).getValue();
            } else {
                // Create a new ACL
                acl = AclFactory.createAcl(tsName_, owner);

                // Now load the default User
                Acl defaultAcl = tsServer_.getDefaultAcl();
                try {
                    AclEntry erw = AclFactory.createAclEntry(owner, AclFactory.DefaultPermissions.P_RW);
                    acl.addEntry(owner, erw);
                    Enumeration enumeration = defaultAcl.entries();
                    while (enumeration.hasMoreElements()) {
                        AclEntry e = (AclEntry) enumeration.nextElement();
                        // The first argument of addEntry is the caller, which must be an owner of
                        // the ACL, or NotOwnerException is thrown.
                        acl.addEntry(owner, e);
                    }
                } catch (NotOwnerException e) {
                    // A failure part-way leaves a partial ACL, which is still stored below.
                    Debug.out(0, e);
                    Debug.out(new StringBuffer("makeTS: Exception building default ACL for ").append(tsName_).toString());
                }

            }
        }

        // If we could not build an ACL just return the default TS.

        if (acl != null) {
            if (Debug.ON) {
                Debug.out(2, new StringBuffer("makeTS: ").append(((TsAcl) acl).debug()).toString());
            }

            // Store the ACL in the admin space, updating any existing one.
            Tuple match = new Tuple("ACL", tsName_, new Field(serializableClass != null ? serializableClass : (serializableClass = classForName("java.io.Serializable"))));
            found = admin.command("Read", match, clientID_, null, _SYSTEM_USER);
            Tuple aclTuple = new Tuple("ACL", tsName_, (Serializable) acl);
            if (found == null) {
                admin.command("Write", aclTuple, clientID_, null, _SYSTEM_USER);
            } else {
                Tuple wrapper = new Tuple(found, aclTuple);
                if (Debug.ON) {
                    Debug.out(new StringBuffer("Update ACL: ").append(wrapper).toString());
                }
                admin.command("Update", wrapper, clientID_, null, _SYSTEM_USER);
            }
        } else {
            if (Debug.ON) {
                Debug.out(new StringBuffer("makeTS: Cannot build ACL for ").append(tsName_).toString());
            }
        }

        // if the galaxy and the configMap
        // store the configMap in a configTuple under the new name
        if (galaxy != null && configTuple_ != null) {
            Tuple config = new Tuple("ConfigTuple", tsName_, new Field(configTupleClass != null ? configTupleClass : (configTupleClass = classForName("com.ibm.tspaces.ConfigTuple"))));
            found = galaxy.command("Read", config, clientID_, null, _SYSTEM_USER);
            // The config is written only the first time. An existing ConfigTuple for this name is
            // left unchanged.
            if (found == null) {
                // write the configTuple to the galaxy
                config.getField(2).setValue(configTuple_);
                galaxy.command("Write", config, clientID_, null, _SYSTEM_USER);
                if (Debug.ON) {
                    Debug.out(new StringBuffer("makeTS: Wrote ConfigTuple for ").append(tsName_).append(" to Galaxy. ").append(configTuple_).toString());
                }
            }
        }

        // Return the new
        return newTS;
    }

    /**
     * Return the most basic handler that can handle the given cmdString and
     * candidate - tuple maybe null
     */
    public final synchronized TSHandler mostBasicHandler(String cmdString, SuperTuple argTuple) {
        Vector all = allHandlers(cmdString, argTuple);
        // Returns null when no handler applies. Otherwise element 0 is taken as the most basic,
        // following the factory's ordering.
        if (all.size() == 0) {
            return null;
        }
        return (TSHandler) all.elementAt(0);
    }

    /**
     * Restore a TS on top of an existing TSDB, e.g. when recovering a
     * space rather than creating it with TSCreate.
     */
    public static TS restoreTS(TSServer tsServer_, String tsName_, TSDB tsdb_) {
        if (tsServer_ == null) {
            throw new Error("tsServer is null?");
        }
        TS ts = new TS(tsServer_, tsName_, tsdb_);
        return ts;
    }

    /**
     * Set the factory from a factory
     */
    public final synchronized void setFactory(TSFactory newFactory_) throws TSFactoryException {
        // Only canAttach is checked here. Unlike the String overload, this one neither rejects a
        // duplicate name nor calls updateFactoryInfo.
        if (!_tsFactory.canAttach(newFactory_)) {
            throw new TSFactoryException("NoFacInstall", _tsFactory.getName());
        }
        //Now push the new factory on top 
        newFactory_.setNextFactory(_tsFactory);
        _tsFactory = newFactory_;
    }

    /**
     * Set the factory from a string
     * 
     * @param factory_
     * @throws TSFactoryException
     */
    public final synchronized void setFactory(String factory_, byte[] jarFile_) throws TSFactoryException {
        // The factory is instantiated before the checks; if it is rejected, the instance is simply
        // dropped.
        TSFactory newFactory = (TSFactory) TSFactory.instantiateClass(factory_, jarFile_);

        //if cannot attach raise an exception			
        if (!_tsFactory.canAttach(newFactory)) {
            throw new TSFactoryException("NoFacInstall", _tsFactory.getName());
        }

        // If already installed return an exception
        if (_tsFactory.getName().equals(newFactory.getName())) {
            throw new TSFactoryException("AlreadyFacInstall", _tsFactory.getName());
        }
        //Now push the new factory on top 
        newFactory.setNextFactory(_tsFactory);
        _tsFactory = newFactory;
        //update factoryInformation
        _tsFactory.updateFactoryInfo(0, this);

    }

    public void setPersistence(boolean isPersistent_) {
        // Changes only the flag. No checkpointer is created or removed.
        _isPersistent = isPersistent_;
    }

    /**
     * return the tuple Server object
     */
    public TSServer tsServer() {
        return _tsServer;
    }

}
