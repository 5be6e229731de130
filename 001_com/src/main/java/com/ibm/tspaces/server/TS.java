/*
 * Represents one server-side tuple space. Each space owns a storage backend (TSDB), a chain of
 * handler factories that turn command names into handlers, and a cached access-control list.
 * Spaces are registered as tuples in a space named "Galaxy", whose field 3 holds the TS object.
 * Each space's ConfigTuple is also kept in Galaxy, and its ACL is kept in the admin space. The
 * static methods create, look up, restore and destroy spaces by reading and writing those tuples,
 * and every request runs through command, which picks a handler, checks the caller against the ACL
 * and then runs the handler.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SpaceInfo;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.TsAcl;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TS implements Serializable, TSLogTypes {
    static final long serialVersionUID = 9160211268982371360L;
    /**
     * User name for which command skips permission checks; the static helpers below pass the same
     * literal for their own reads and writes of Galaxy and the admin space, so those calls never
     * recurse into a check.
     */
    public static final String _SYSTEM_USER = "SuperUser";
    /**
     * When true, makeTS creates a missing space even if the caller did not ask for creation; when
     * false, a lookup of a missing name fails with TS0008.
     */
    public static boolean _System_ImplicitSpaceCreation = true;

    private static int _debugCounter = 0;
    /**
     * Used only as a monitor in makeTS, so that no two callers can both find a name absent and
     * both create it; its numeric value plays no role.
     */
    private static Integer _createSpaceLatch = new Integer(1975);

    private transient String _tsName = null;
    private transient boolean _isPersistent = true;
    private transient String _description = "General Purpose";

    private transient TSDB _tsDB;
    private transient String _dbType;

    /**
     * Head of the factory chain; getHandler, addHandler and allHandlers all start here, and
     * setFactory pushes new heads in front of it.
     */
    private transient TSFactory _tsFactory;

    private transient TSServer _tsServer;
    private transient AdminManager _adminManager = null;
    private transient boolean logging = false;

    private static final transient TSLogger _logger = TSLogger.getLogger();
    private static final transient String _className =
        "com.ibm.tspaces.server.TS";

    /**
     * Copy of this space's ACL from the admin space, loaded lazily by checkAccessPermissions and
     * reloaded when the admin manager's update count changes.
     */
    private transient Acl _Acl = null;
    /**
     * Admin manager update count at the time _Acl was loaded; the -1 start value together with a
     * null _Acl makes the first check load the ACL.
     */
    private transient int _updateCount = -1;

    private transient SpaceInfo _spaceInfo = null;

    /**
     * Builds a new space from an optional config, where Persistence and Description override the
     * defaults. Only a persistent space gets a Checkpointer, which is handed to the backend
     * factory; for other spaces that argument is null.
     */
    private TS(TSServer tsServer_,
                         String tsName_,
                         ConfigTuple configTuple_, boolean startLogging) {
        Checkpointer newChkPtr = null;
        _tsServer = tsServer_;
        _tsName = tsName_;
        if (configTuple_ != null) {
            _isPersistent = configTuple_.getOptionBoolean("Persistence", _isPersistent);
            _description = configTuple_.getOptionString("Description", _description);

        }
        if (_isPersistent == true) {
          newChkPtr = new Checkpointer(tsName_);
        }
        _tsDB = TSDB.makeTSDB(tsName_, newChkPtr, configTuple_);
        // The persistence test guards startLogging, since newChkPtr is still null for a
        // non-persistent space; logging starts only after the backend exists.
        if ((_isPersistent == true) && startLogging) {
          newChkPtr.startLogging();
        }
        // The backend's default factory becomes the initial head of the factory chain.
        _tsFactory = _tsDB.defaultFactory();
        // setup reads _tsServer and _tsName, so it must run after they are assigned.
        setup();
    }

    /**
     * Wraps an already loaded backend, as restoreTS does; persistence defaults to true, and the
     * description keeps its default because the config is read only for Persistence.
     */
    private TS(TSServer tsServer_, String tsName_, TSDB tsdb_, ConfigTuple configTuple_) {
        _tsServer = tsServer_;
        _tsName = tsName_;
        _tsDB = tsdb_;
        _tsFactory = _tsDB.defaultFactory();
        _isPersistent = true;
        if (configTuple_ != null) {
            _isPersistent = configTuple_.getOptionBoolean("Persistence", _isPersistent);
        }

        setup();
    }

    /**
     * Binds the space to the server's admin manager and builds its SpaceInfo; it runs at the end
     * of both constructors and again in getTS on each space fetched from Galaxy.
     */
    void setup() {
        if (TSLogger.traceOn) {
            _logger.text(2176L, _className, "setup", _tsName + " = " + this);
        }

        _adminManager = (AdminManager) _tsServer.getAdminManager();
        _spaceInfo = new SpaceInfo(_tsName, _tsServer.getServerInfo());
    }

    /**
     * Scans Galaxy with its template; the result is a tuple whose fields are each one Galaxy
     * entry, and field 3 of each entry holds the TS, so three matching entries give an array of
     * length three.
     */
    static TS[] getSpaces(String clientID_) throws TupleSpaceException {
        TS galaxy = (TS) TSReference.getRef("Galaxy");

        Tuple spaces = (Tuple) galaxy.command("Scan", TSHGalaxy.galaxyTemplate(), clientID_, null, "SuperUser");

        int num = spaces.numberOfFields();

        TS[] returnSpaces = new TS[num];

        for (int i = 0; i < num; i++) {
            Tuple tsTuple = (Tuple) spaces.getField(i).getValue();
            returnSpaces[i] = (TS) tsTuple.getField(3).getValue();
        }

        return (returnSpaces);
    }

    /**
     * Finds Galaxy through TSReference and delegates to the lookup below.
     */
    public static TS getTS(String tsName_, String clientID_) throws TupleSpaceException {
        TS galaxy = (TS) TSReference.getRef("Galaxy");

        return getTS(galaxy, tsName_, clientID_);
    }

    /**
     * Reads the Galaxy entry keyed by the name and returns null rather than throwing when none
     * exists; makeTS relies on that null to decide whether to return an existing space or create
     * one.
     */
    static TS getTS(TS galaxy_, String tsName_, String clientID_) throws TupleSpaceException {

        Tuple targetTSTuple = (Tuple) galaxy_.command("Read", TSHGalaxy.makeGalaxyTuple(tsName_), clientID_, null, "SuperUser");

        boolean isThere = targetTSTuple != null;

        if (isThere) {
          TS newTS = (TS) (targetTSTuple.getField(3).getValue());
          // setup refreshes the admin manager and SpaceInfo on the object taken from the entry
          // before it is handed out.
          newTS.setup();

          return newTS;

        } else {
            if (TSLogger.traceOn) {
                _logger.text(272384L, _className, "getTS", "unable to access space " + tsName_);
            }

            return null;
        }
    }

    /**
     * Wraps an existing backend without touching Galaxy, the ACL or the config tuple; a null
     * server is rejected because setup dereferences it.
     */
    static TS restoreTS(TSServer tsServer_, String tsName_, TSDB tsdb_, ConfigTuple ct_) {
        if (tsServer_ == null) {
            throw new TSServerRuntimeException("TS0001");
        }

        TS ts = new TS(tsServer_, tsName_, tsdb_, ct_);

        return ts;
    }

    public static TS makeTS(String tsName_, ConfigTuple configTuple_, SuperTuple accessPermissions_, boolean createOnly_, 
                            TSResponse communicator_, String clientID_) throws TupleSpaceException {
        // The TSServer Class is loaded once into tsServerClass and reused on later calls.
        TSServer tsserver = (TSServer) TSReference.getRef(tsServerClass == null ? (tsServerClass = classForName("com.ibm.tspaces.server.TSServer")) : tsServerClass);
        
        return makeTS(tsserver, tsName_, configTuple_, accessPermissions_, createOnly_, communicator_, clientID_);
    }

    /**
     * Creates a space or returns the existing one. Under _createSpaceLatch it looks up the name in
     * Galaxy. An existing space is returned unless createSpace_ demands a new one (TS0007). A
     * missing space is created only if implicit creation is on or createSpace_ is set, and
     * otherwise TS0008 is thrown. After creation, outside the lock, it stores the ACL in the admin
     * space and the ConfigTuple in Galaxy.
     */
    static TS makeTS(TSServer tsServer_, String tsName_, ConfigTuple configTuple_, SuperTuple accessPermissions_, boolean createSpace_, TSResponse communicator_, String clientID_) throws TupleSpaceException {
        Acl acl = null;

        _logger.text(272384L, _className, "makeTS", "About to Make a TS with name: " + tsName_ + " and client ID: " + clientID_);

        if (tsServer_ == null) {
          throw new TSServerRuntimeException("TS0002", "server");
        }

        TS galaxy = (TS) tsServer_.galaxy();

        if (galaxy == null) {
          throw new TSServerRuntimeException("TS0002", "galaxy space");
        }

        if (!TupleSpace.isValidTSName(tsName_)) {
          throw new TSException("TS0003", tsName_);
        }

        TS target = null;
        Principal owner = null;
        TS admin = null;
        TS newTS = null;

        // The lookup and the Galaxy write of the new entry share one lock; splitting them would
        // let two callers both create the same name.
        synchronized(_createSpaceLatch) {
          target = getTS(tsServer_.galaxy(), tsName_, clientID_);

          if (target != null) { // already here...
            if (createSpace_) {
              if (TSLogger.traceOn) {
                _logger.text(272384L, _className, "makeTS", "Access existing space " + tsName_ + " from createSpace");
              }
              throw new TSException("TS0007", tsName_);
            } else {
              if (TSLogger.traceOn) {
                _logger.text(272384L, _className, "makeTS", "Access existing space " + tsName_);
                _logger.message(294912L, _className, "makeTS", "TS_TS0003I", tsName_);
              }
              return target;
            }
          } else if (_System_ImplicitSpaceCreation || createSpace_) {
            if (TSLogger.traceOn) {
              _logger.text(272384L, _className, "makeTS", "Create " + tsName_);
              _logger.text(534528L, _className, "makeTS", "configTuple: " + configTuple_ + " accessPerms: " + accessPermissions_);
            }
            // Check user permissions for TSRequests...
            if (communicator_ != null) {
              // Only requests that carry a communicator are checked against the server-wide Create
              // permission; calls with a null communicator skip the check.
              owner = communicator_.getUserPrincipal();
              checkCreatePermissions(tsName_, owner);
            }


            // This path never creates a space named Galaxy; makeGalaxySpace builds that one.
            if (tsName_.equals("Galaxy")) {
              throw new TSServerRuntimeException("TS0004");
            }

            // The new space starts with logging on, then is registered in Galaxy with its backend
            // type so that later getTS calls find it.
            newTS = new TS(tsServer_, tsName_, configTuple_, true);
            // admin is assigned only on this branch, which is the only branch that reaches the ACL
            // code below.
            admin = tsServer_.admin();
            String dbType = newTS.getTSDB().getDBType(); // MMDB, etc.

            _logger.text(272384L, _className, "makeTS", "Writing New Galaxy Tuple");
            // Write name of type of TS in Galaxy, so others can get to it...
            galaxy.command("Write", TSHGalaxy.makeGalaxyTuple(tsName_, dbType, 0, newTS), clientID_, communicator_, "SuperUser");
          } else {
            // Implicit Space Creation is off, and createSpace_ was set to false
            _logger.text(272384L, _className, "makeTS", "Access existing space " + tsName_);
            throw new TSException("TS0008", tsName_);
          }
        }

        // Create an ACL for the new Space
        if (communicator_ != null) {
          // A caller-supplied ACL in field 0 of accessPermissions_ is used as is; otherwise the
          // owner gets read-write-owner rights plus every entry of the server's default ACL.
          owner = communicator_.getUserPrincipal();

          if ((accessPermissions_ != null) && (accessPermissions_.numberOfFields() > 0)) {
            acl = (Acl) accessPermissions_.getField(0).getValue();
          } else {
            acl = AclFactory.createAcl(tsName_, owner);

            Acl defaultAcl = (TSServer.getRef().getAdminManager()).getDefaultAcl();

            try {
              // Add an entry for the owner.
              AclEntry rwo = AclFactory.createAclEntry(owner, AclFactory.DefaultPermissions.P_RWO);
              // java.security.acl.Acl.addEntry takes the caller as its first argument and throws
              // NotOwnerException unless the caller is an owner; such a failure is logged, and the
              // ACL keeps the entries added so far.
              acl.addEntry(owner, rwo);

              // Copy each entry of the default ACL to the new Space's ACL
              Enumeration enumeration = defaultAcl.entries();

              while (enumeration.hasMoreElements()) {
                AclEntry e = (AclEntry) enumeration.nextElement();
                acl.addEntry(owner, e);
              }
            } catch (NotOwnerException e) {
              _logger.text(2560L, _className, "makeTS", "Exception building default ACL for " + tsName_);
              _logger.exception(2560L, _className, "makeTS", e);
            }
          }
        }

        if (acl != null) {
          if (TSLogger.traceOn) {
            _logger.text(534528L, _className, "makeTS", "" + ((TsAcl) acl).debug());
          }

          // The template matches any Serializable in field 2, so an earlier ACL stored for the
          // same name is replaced through Update instead of leaving a second ACL tuple.
          Tuple match = new Tuple("ACL", tsName_, new Field(serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass));

          SuperTuple found = admin.command("Read", match, clientID_, null, "SuperUser");

          Tuple aclTuple = new Tuple("ACL", tsName_, (Serializable) acl);

          if (found == null) {
            admin.command("Write", aclTuple, clientID_, null, "SuperUser");
          } else {
            // The Update wrapper pairs the matched tuple with its replacement.
            Tuple wrapper = new Tuple(found, aclTuple);

            if (TSLogger.traceOn) {
              _logger.text(272384L, _className, "makeTS", "UpdateACL: " + wrapper);
            }

            admin.command("Update", wrapper, clientID_, null, "SuperUser");
          }
        } else {
            if (TSLogger.traceOn) {
              _logger.text(272384L, _className, "makeTS", "Cannot build ACL for " + tsName_);
            }
        }

        // updateConfigTuple does nothing when configTuple_ is null.
        updateConfigTuple(tsName_, configTuple_, clientID_);
        _logger.message(294912L, _className, "makeTS", "TS_TS0002I", tsName_);

        // On this path newTS is always the freshly created space, since the existing-space branch
        // has already returned.
        return newTS;
    }

    /**
     * Unregisters this space. Galaxy and Admin are refused; then the Galaxy entry, the ConfigTuple
     * and the ACL are taken, and the name is dropped from the Galaxy cache.
     */
    void destroyTS(String clientID_, TSResponse communicator_) throws TSHandlerException, TSException, TupleSpaceException {
        String tsName = getTSName();

        if (tsName.equals("Galaxy") || tsName.equals("Admin")) {
          throw new TSHandlerException("TSNoDelete", tsName);
        }

        TS galaxy = _tsServer.galaxy();
        TS admin = _tsServer.admin();

        // remove the space's entry from Galaxy
        Tuple targetTSTuple = (Tuple) galaxy.command("Take", TSHGalaxy.makeGalaxyTuple(tsName), clientID_, communicator_, "SuperUser");

        // Taking the Galaxy entry first means a missing space fails with TSNonExists before its
        // config or ACL is touched.
        if (targetTSTuple == null) {
          throw new TSHandlerException("TSNonExists", tsName);
        }

        // get rid of config Tuple
        Tuple config = new Tuple("ConfigTuple", tsName, new Field(configTupleClass == null ? (configTupleClass = classForName("com.ibm.tspaces.ConfigTuple")) : configTupleClass));

        // The results of this take and the ACL take are not checked, so a missing config or ACL
        // tuple does not stop the removal.
        SuperTuple found = galaxy.command("Take", config, clientID_, null, "SuperUser");

        // get rid of ACL
        Tuple acl = new Tuple("ACL", tsName, new Field(serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass));

        found = admin.command("Take", acl, clientID_, null, "SuperUser");

        _logger.message(294912L, _className, "destroyTS", "TS_TS0004I", tsName);
        TSHGalaxy.getCache().remove(tsName);
    }

    /**
     * Returns the ConfigTuple stored in field 2 of the ("ConfigTuple", name, ...) entry in Galaxy,
     * or null when Galaxy is unavailable or no entry exists.
     */
    static ConfigTuple readConfigTuple(String tsName_, String clientID_) throws TupleSpaceException {
        TS galaxy = TSServer.getRef().galaxy();

        if (galaxy != null) {
            Tuple config = new Tuple("ConfigTuple", tsName_, new Field(configTupleClass == null ? (configTupleClass = classForName("com.ibm.tspaces.ConfigTuple")) : configTupleClass));
            SuperTuple found = galaxy.command("Read", config, clientID_, null, "SuperUser");

            if (found == null) {
                return null;
            }

            ConfigTuple ct = (ConfigTuple) found.getField(2).getValue();

            return ct;
        }

        return null;
    }

    /**
     * Writes or replaces the ConfigTuple entry for the name in Galaxy; a null configTuple_ or a
     * null Galaxy makes the call a no-op.
     */
    static void updateConfigTuple(String tsName_, ConfigTuple configTuple_, String clientID_) throws TupleSpaceException {
        TS galaxy = TSServer.getRef().galaxy();

        if ((galaxy != null) && (configTuple_ != null)) {
            Tuple config = new Tuple("ConfigTuple", tsName_, new Field(configTupleClass == null ? (configTupleClass = classForName("com.ibm.tspaces.ConfigTuple")) : configTupleClass));
            SuperTuple found = galaxy.command("Read", config, clientID_, null, "SuperUser");

            if (found == null) { // not yet established
                // The template's typed field 2 is replaced by the actual config, so the same tuple
                // serves as the new entry.
                config.getField(2).setValue(configTuple_);
                galaxy.command("Write", config, clientID_, null, "SuperUser");
                if (TSLogger.traceOn) {
                    _logger.text(534528L, _className, "makeTS", "Wrote ConfigTuple for " + tsName_ + " to Galaxy. " + configTuple_);
                }
            } else {
                // Update receives the matched entry, with field 2 replaced, as both halves of the
                // wrapper.
                found.getField(2).setValue(configTuple_);
                Tuple wrapper = new Tuple(found, found);

                galaxy.command("Update", wrapper, clientID_, null, "SuperUser");
                if (TSLogger.traceOn) {
                    _logger.text(534528L, _className, "makeTS", "Updated ConfigTuple for " + tsName_ + " to Galaxy. " + configTuple_);
                }
            }
        }
    }

    /**
     * Builds the Galaxy space with a fixed config: persistent, MMDB backend and ResultOrderFIFO
     * off; nothing here writes a Galaxy entry for it.
     */
    static TS makeGalaxySpace(TSServer tsServer_) {
        ConfigTuple ct = null;

        ct = new ConfigTuple();
        ct.setOption("Persistence", new Boolean(true));
        ct.setOption("TSDBTYPE", "MMDB");
        ct.setOption("ResultOrderFIFO", new Boolean(false));

        TS ts = new TS(tsServer_, "Galaxy", ct, true);

        return ts;
    }

    public synchronized TSDBInterface getTSDB() {
        return _tsDB;
    }

    public String getTSName() {
        return _tsName;
    }

    /**
     * Only changes the flag; whether a Checkpointer exists was decided at construction.
     */
    public void setPersistence(boolean isPersistent_) {
        _isPersistent = isPersistent_;
    }

    public boolean getPersistence() {
        return _isPersistent;
    }

    public SpaceInfo getSpaceInfo() {
        return _spaceInfo;
    }

    public TSFactory getFactory() {
        return _tsFactory;
    }

    /**
     * Loads a factory class by name and pushes it in front of the current head, so it is consulted
     * first and links to the old head through setNextFactory. It fails if the head will not attach
     * it or already has the same name.
     */
    public final synchronized void setFactory(String factory_)
            throws TSFactoryException {
        TSFactory newFactory = null;

        newFactory = (TSFactory) TSFactory.instantiateClass(factory_);

        if (!_tsFactory.canAttach(newFactory)) {
            throw new TSFactoryException("NoFacInstall", _tsFactory.getName());
        }

        if (_tsFactory.getName().equals(newFactory.getName())) {
            throw new TSFactoryException("AlreadyFacInstall", _tsFactory.getName());
        }

        newFactory.setNextFactory(_tsFactory);
        _tsFactory = newFactory;
    }

    /**
     * Uses the same checks and chaining as the one-argument form.
     */
    public final synchronized void setFactory(String factory_, byte[] jarFile_)
            throws TSFactoryException {
        TSFactory newFactory = null;

        newFactory = (TSFactory) TSFactory.instantiateClass(factory_);

        if (!_tsFactory.canAttach(newFactory)) {
            throw new TSFactoryException("NoFacInstall", _tsFactory.getName());
        }

        if (_tsFactory.getName().equals(newFactory.getName())) {
            throw new TSFactoryException("AlreadyFacInstall", _tsFactory.getName());
        }

        newFactory.setNextFactory(_tsFactory);
        _tsFactory = newFactory;
    }

    /**
     * Pushes an already built factory; unlike the name-based forms, it does not reject a factory
     * whose name matches the current head.
     */
    public final synchronized void setFactory(TSFactory newFactory_)
            throws TSFactoryException {
        if (!_tsFactory.canAttach(newFactory_)) {
            throw new TSFactoryException("NoFacInstall", _tsFactory.getName());
        }

        newFactory_.setNextFactory(_tsFactory);
        _tsFactory = newFactory_;
    }

    /**
     * Registration is delegated to the head factory, which also receives this space.
     */
    public final synchronized Tuple addHandler(String handlerCmdName_, String handler_) throws TSFactoryException {
        return _tsFactory.addHandler(handlerCmdName_, handler_, this);
    }

    public final synchronized Tuple addHandler(String handlerCmdName_, String handler_, byte[] jarFile_) throws TSFactoryException {
        return _tsFactory.addHandler(handlerCmdName_, handler_, jarFile_, this);
    }

    /**
     * Returns the first handler the factory chain reports for the command, or null when it reports
     * none.
     */
    public final synchronized TSHandler mostBasicHandler(String cmdString,
            SuperTuple argTuple) {
        Vector all = allHandlers(cmdString, argTuple);

        if (all.size() == 0) {
            return null;
        }

        return (TSHandler) all.elementAt(0);
    }

    public final synchronized Vector allHandlers(String cmdString_, SuperTuple argTuple_) {
        return _tsFactory.getLowerLevelHandlers(cmdString_, argTuple_);
    }

    public String getDescription() {
        return _description;
    }

    public int getNumberOfTuples() {
        return _tsDB.getNumberOfTuples();
    }

    public String getNotes() {
        return "None";
    }

    public boolean getLogging() {
        return logging;
    }

    public Acl getAcl() {
        return _Acl;
    }

    /**
     * Returns true as soon as any allowed group name is a key in usersGroups_; an empty array
     * gives false.
     */
    private final static boolean checkAttribute(String[] allowedGroups_, Hashtable usersGroups_) {
        for (int j = 0; j < allowedGroups_.length; j++) {
            if (usersGroups_.get(allowedGroups_[j]) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * The handler's attributes decide the check. With no attributes it only warns and lets the
     * command proceed. A lone Read on Galaxy passes, and a first attribute of Create is checked
     * against the server's create ACL. Otherwise the space ACL, reloaded when stale, must grant
     * either the command name or every attribute, and the first missing grant throws AccessDenied.
     */
    private synchronized void checkAccessPermissions(String cmdString_, SuperTuple argTuple_,
            TSResponse communicator_, String user_,
            TSHandler handler_, String clientID_)
            throws TSException {
        String cmd = cmdString_;

        // special case: handler "TSCreate" has attribute "TSAccess"
        if (cmd.equals("TSCreate")) {
            // TSCreate is looked up under the TSAccess attribute name only; the later ACL checks
            // still use the original command name.
            cmd = "TSAccess";
        }

        if (TSLogger.traceOn) {
            _logger.text(535040L, _className, "checkAccessPermission", _tsName + "." + cmd + " for " + user_);
        }

        AccessAttribute[] attributes = handler_.attributes(cmd, argTuple_);

        if ((attributes == null) || (attributes.length == 0)) {
            if (TSLogger.traceOn) {
                _logger.text(272896L, _className, "checkAccessPermission", "WARNING: handler " + cmdString_ + " does not have access attributes");
            }

            if (TSLogger.messageOn) {
                _logger.message(297474L, _className, "checkAccessPermission", "TS_TS0001W", cmdString_);
            }
        } else {
            if (TSLogger.traceOn) {
                _logger.text(1059328L, _className, "checkAccessPermissions", "cmd = " + cmd + ":attributes = ");
                for (int i = 0; i < attributes.length; i++)
                    _logger.text(1059328L, _className, "checkAccessPermissions", "" + attributes[i].attribute() + ";");
            }
            // A command whose only attribute is Read is allowed on Galaxy for any user, with no
            // ACL lookup.
            if ((attributes.length == 1) && attributes[0].attribute().equals("Read") && _tsName.equals("Galaxy")) {
                if (TSLogger.traceOn) {
                    _logger.text(535040L, _className, "checkAccessPermissions", "Read to Galaxy allowed for user: " + user_ + " cmd: " + cmdString_);
                }

                return;
            }

            Principal user_principal = _adminManager.getAclDBase().getPrincipal(user_);

            // Only the first attribute is tested for Create; a grant returns at once without
            // consulting the space ACL.
            if (attributes[0].attribute().equals("Create")) {
                Acl createAcl = _adminManager.getCreateAcl();
                Permission create = AclFactory.createPermission("Create");

                if (createAcl.checkPermission(user_principal, create)) {
                    if (TSLogger.traceOn) {
                        _logger.text(1059328L, _className, "checkAccessPermissions", "CreateOK " + user_ + " " + cmdString_);
                    }

                    return;
                } else {
                    if (TSLogger.traceOn) {
                        _logger.text(1059328L, _className, "checkAccessPermissions", "AccessDenied " + user_ + " " + cmdString_ + " " + _tsName + " " + create);
                    }
                    throw new TSException("AccessDenied", user_, cmdString_, _tsName, create.toString());
                }
            }

            // The update count is recorded before the read, so a failed read still marks the cache
            // as current while _Acl keeps its old value.
            if ((_Acl == null) || (_adminManager.getUpdateCount() != _updateCount)) {
                try {
                  // Get ACL from the admin space
                  _updateCount = _adminManager.getUpdateCount();

                  TS admin = _adminManager.admin();

                  Tuple template = new Tuple("ACL", _tsName, new Field(aclClass == null ? (aclClass = classForName("java.security.acl.Acl")) : aclClass));

                  // The read runs as the system user, so it does not recurse into this check on
                  // the admin space; with no stored ACL, the server's default ACL is used.
                  Tuple result = (Tuple) admin.command("Read", template, clientID_, communicator_, "SuperUser");

                  if (result == null) {
                    _Acl = _adminManager.getDefaultAcl();
                  } else {
                    _Acl = (Acl) (result.getField(2).getValue());
                  }
                } catch (TupleSpaceException tse) {
                  throw new TSException("TSFAC0001", tse);
                }
            }

            Permission cmdreq = AclFactory.createPermission(cmdString_);

            // Example: for a command Foo whose handler lists Read and Write, an ACL granting Foo
            // passes here; otherwise it must grant both Read and Write, and a missing Write throws
            // AccessDenied naming Write.
            if (_Acl.checkPermission(user_principal, cmdreq)) {
                if (TSLogger.traceOn) {
                  _logger.text(1059328L, _className, "checkAccessPermissions", "AccessOK " + user_ + " " + cmdString_);
                }
                return;
            }

            for (int i = 0; i < attributes.length; i++) {
              	Permission requested = AclFactory.createPermission(attributes[i].attribute());

                if (!_Acl.checkPermission(user_principal, requested)) {
                    if (TSLogger.traceOn) {
                        _logger.text(1059328L, _className, "checkAccessPermissions", "AccessDenied " + user_ + " " + cmdString_ + " " + requested);
                    }

                    throw new TSException("AccessDenied", user_, cmdString_, _tsName, requested.toString());
                }

                if (TSLogger.traceOn) {
                    _logger.text(1059328L, _className, "checkAccessPermissions", "AccessOK " + user_ + " " + cmdString_ + " " + requested);
                }
            }
        }
    }

    /**
     * Checks the owner against the server-wide create ACL and throws TS0006 when denied; being
     * static synchronized, the checks are serialized on the TS class.
     */
    private static synchronized void checkCreatePermissions(String tsName_, Principal owner_) throws TSException {
        if (TSLogger.traceOn) {
            _logger.text(272896L, _className, "checkCreatePermissions", "Space: " + tsName_ + " by: " + owner_);
        }

        Acl createAcl = (TSServer.getRef().getAdminManager()).getCreateAcl();
        Permission create = AclFactory.createPermission("Create");
        boolean okToCreate = createAcl.checkPermission(owner_, create);

        if (okToCreate) {
          if (TSLogger.traceOn) {
              _logger.text(1059328L, _className, "checkCreatePermissions",  "CreateOK " + tsName_+";"+owner_);
          }
  	    } else {
            if (TSLogger.traceOn) {
              _logger.text(272896L, _className, "checkCreatePermissions", "TSCreate denied. Space: " + tsName_ + " by: " + owner_);
            }

            throw new TSException("TS0006", tsName_, owner_);
        }
    }

    /**
     * The handler is chosen first because the permission check reads its attributes. The check is
     * skipped when the admin manager has checking off, for ProcessCommand and for the system user.
     * The handler then runs with this space as its context.
     */
    public SuperTuple command(String cmdString_, SuperTuple argTuple_,
            String clientID_, TSResponse communicator_,
            String user_)
            throws TSException {
        if (TSLogger.traceOn) {
            _logger.text(1058824L, _className, "command", "performing " + cmdString_ + ";" + user_);
        }

        TSHandler tsh = _tsFactory.getHandler(cmdString_, argTuple_);
        if (AdminManager._CHECK_PERMISSIONS && (!cmdString_.equals("ProcessCommand")) && !(user_.equals(TS._SYSTEM_USER))) {
           checkAccessPermissions(cmdString_, argTuple_, communicator_, user_, tsh, clientID_);
        }
        if (TSLogger.traceOn) {
            _logger.text(534536L, _className, "command", "call Handler: " + tsh + " " + cmdString_ + ";" + argTuple_);
        }

        return tsh.command(this, cmdString_, argTuple_, clientID_,
                communicator_, user_);
    }

    /**
     * Shutdown is delegated to the backend.
     */
    void shutdown() {
        _tsDB.shutdown();
    }

    /**
     * Adds the backend's status to the name, while toString gives the name alone.
     */
    public String status() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("TS: ");
        sb.append(_tsName);
        sb.append("  " + _tsDB.status());

        return sb.toString();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(200);

        sb.append("TS: ");
        sb.append(_tsName);

        return sb.toString();
    }

    // cached Class objects, loaded on first use
    static Class tsServerClass;
    static Class serializableClass;
    static Class configTupleClass;
    static Class aclClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so the lazy Class lookups used inside
     * expressions need no checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
