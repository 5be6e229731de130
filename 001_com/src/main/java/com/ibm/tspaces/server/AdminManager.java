/*
 * Sets up and maintains the server's administration tuple space, which holds the user password
 * table, the ACL database and named access control lists. The constructor first opens or creates
 * the "Admin" space. It then loads the user table and ACL database from that space, else from
 * backup files, else builds new ones, and makes sure the admin group, admin user and anonymous
 * principals exist. Next it makes sure ACL tuples exist for the Galaxy and Admin spaces and for
 * the default and create ACLs, then writes the table and database back to the space and to the
 * files. Later, incrementUpdateCount re-reads these from the admin space so the cached copies and
 * backup files follow admin updates; authentication setup must run before access control, which
 * stores passwords through the AuthChecker it creates.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.server.util.Configuration;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The administrator TS handling methods.
 *
 * @see TSServer
 */

public final class AdminManager
    implements AclFactory.DefaultPermissions, TSLogTypes
{
    /**
     * Second field of the ("ACL", name, acl) tuple that holds the default ACL, and also the name
     * given to that ACL when it is created.
     */
    public static final String DEFAULT_ACL   = "Default_Acl";
    /**
     * Second field of the ("ACL", name, acl) tuple that holds the create-permission ACL, and also
     * that ACL's name.
     */
    public static final String CREATE_ACL   = "Create_Acl";

    /**
     * setupAccessControl only ORs the config value into this flag, so a true value set before
     * construction cannot be turned off by configuration.
     */
    protected static boolean _CHECK_PERMISSIONS = false;

    private TSServer _tsServer;
    private TS _galaxyTS;
    private TS _adminTS = null;
    /**
     * When true, startup skips reading the password and ACL backup files, so if the admin space
     * has no stored copies, new ones are built.
     */
    protected static boolean _reset = false;
    private Acl _defaultAcl = null;
    private Acl _createAcl = null;
    private TsAclDBase _aclDB = null;

    /**
     * A value set before construction overrides the AccessControl AdminUser entry; after setup
     * this holds the admin user name that owns the default and create ACLs.
     */
    private static String _AdminUser = null;
    /**
     * If non-null before setup, overrides the AccessControl AdminPassword entry; setup never
     * writes the resolved password back here.
     */
    private static String _AdminPassword = null;
    private String _passwordFile;
    private String _aclDBFile;

    /**
     * Internal hashtable for all registered users
     */
    private Hashtable _userTable = null;

    /**
     * number of admin updates processed
     */
    private int _updateCount = 0;

    private boolean _stop = false;

    private static Configuration _config = null;

    private static AuthChecker _AuthChecker;

    /**
     * The constructor records the instance here, so a later construction replaces it.
     */
    private static AdminManager _adminManager;

    private static TSLogger _log = TSLogger.getLogger();

    private static String _className = "com.ibm.tspaces.server.AdminManager";


    /**
     * Returns null until the constructor has run.
     */
    static AdminManager getRef() {
	return AdminManager._adminManager;
    }

/**
 * Nobody need to query for the admin space
 * because we will write it to the TSReference
 */
public AdminManager(TSServer tsServer_, TS galaxyTS_) {
    // Published before any setup runs, so getRef returns this instance even if setup then fails.
    AdminManager._adminManager = this;
    this._tsServer = tsServer_;
    this._galaxyTS = galaxyTS_;

    // register with TSReference
    TSReference.setRef(this);

    // get config data
    try {
	// If no Configuration is registered, _config is null and the first config lookup throws; the
	// catch below handles that like any other setup failure.
	_config = (Configuration)TSReference.getRef
	    (Configuration.class);

	createDefaultAdminTS();

	// setup authentication
	setupAuthentication();

	// setup access control
	setupAccessControl();
    } catch (Exception ioe) {
	// Any failure while building the admin space, passwords or ACLs is logged and the whole
	// process exits, so the server does not run without them.
	_log.exception(512L,
		       _className,
		       "<init>",ioe);
	_log.message(295432L,
		     _className,
		     "<init>",
		     "TS_AUTH0001F");
	System.exit(0);
    }
}


    /**
     * Null until the constructor reaches setupAuthentication.
     */
    public static AuthChecker getAuthChecker() {
	return _AuthChecker;
    }

/**
 * get admin space
 */
TS admin() {
    return _adminTS;
}


/**
 * create admin ts
 */
private void createDefaultAdminTS()
throws TupleSpaceException {

    // Internal admin operations all pass this fixed client id and the "SuperUser" identity, not
    // values from a real client.
    String transClientID = "ignore client id";
    //create admin space
    _adminTS = TS.getTS(_galaxyTS, "Admin", transClientID);

    boolean reboot = false;
    // An existing Admin space returned by TS.getTS is reused with its stored tuples; only its
    // factory is set to TSFAdmin.
    if (_adminTS != null) {
	TSFactory adminFactory = new TSFAdmin();
	_adminTS.setFactory(adminFactory);
    }
    else {
	// A new admin space is persistent, uses the MMDB store and does not return results in FIFO
	// order.
	reboot = true;
	ConfigTuple ct = new ConfigTuple();
	ct.setOption("Persistence", Boolean.TRUE);
	ct.setOption("TSDBTYPE", "MMDB");
	ct.setOption("ResultOrderFIFO", Boolean.FALSE);
	_adminTS =
	    TS.makeTS(_tsServer, "Admin", ct,
		      null, false, null,
		      transClientID);
	TSFactory adminFactory = new TSFAdmin();
	_adminTS.setFactory(adminFactory);
    }
    // Registered under "Admin" so other code can look up the admin space through TSReference.
    TSReference.setRef("Admin", _adminTS);
}


/**
 * setup passwords
 */
private void setupAuthentication()
throws TupleSpaceException {

    // Path of the user table backup file, "passwd.ser" unless configured.
    _passwordFile = _config.getStringValue
	("AccessControl", "PasswordBackup", "passwd.ser");

    // get password table from admin TS
    Tuple template = new Tuple
	("UsersTable", new Field(Hashtable.class));
    String transClientID = "ignore client id";
    // Take removes the UsersTable tuple from the admin space; it is written back at the end of
    // setupAccessControl.
    SuperTuple result = _adminTS.command
	("Take", template, transClientID,
	 null, "SuperUser");
    if (result != null) {
	// Field 0 is the "UsersTable" name, field 1 the Hashtable.
	_userTable = (Hashtable)result.getField(1).getValue();
    }
    // get password table from file
    if (_userTable == null && !_reset) {
	_userTable = AuthChecker.readUserFile(_passwordFile);
    }
    // creat password table if not available
    if (_userTable == null) {
	_userTable = new Hashtable(100, 0.75f);
    }

    // create AuthChecker for password checking
    _AuthChecker = new AuthChecker();
    // The anonymous user is then given an empty password on every startup.
    _AuthChecker.setUsers(_userTable);

    // save anonymous password into password table
    _AuthChecker.storePassword("anonymous", "");
}


/**
 * setup access control
 */
private void setupAccessControl()
throws TupleSpaceException {

    String AdminGroup = "AdminGroup";
    String AdminUser = "sysadmin";
    String AdminPassword = "";

    // With the config default of false, the flag stays as it was unless CheckPermissions is set.
    _CHECK_PERMISSIONS = _CHECK_PERMISSIONS || _config.getBooleanValue
	("AccessControl", "CheckPermissions",
	 false);
    // When checks are off, only an informational message is logged; every ACL below is still
    // built.
    if (!_CHECK_PERMISSIONS) { // off
	_log.message(37376L,
		     _className,
		     "setupAccessControl",
		     "TS_AUTH0002I");
    }

    // get AdminUser or set default
    if (_AdminUser == null) {
	// The resolved user name is cached in the static _AdminUser; the password below is not cached.
	AdminUser = _config.getStringValue
	    ("AccessControl", "AdminUser", AdminUser);
	_AdminUser = AdminUser;
    } else {
	AdminUser = _AdminUser;
    }
    // get AdminPassword or set default
    if (_AdminPassword == null) {
	// Falls back to the local empty default when the config has no AdminPassword.
	AdminPassword = _config.getStringValue
	    ("AccessControl", "AdminPassword", AdminPassword);
    } else {
	AdminPassword = _AdminPassword;
    }

    // get AdminGroup or set default
    AdminGroup = _config.getStringValue
	("AccessControl", "AdminGroup", AdminGroup);

    // get aclDBFile or set default
    _aclDBFile = _config.getStringValue
	("AccessControl", "AclBackup", "acldb.ser");

    // get acl DB table from admin TS
    String transClientID = "ignore client id";
    Tuple template = new Tuple
	("ACLDB", new Field(TsAclDBase.class));
    // Like the user table, the ACL database is taken out of the space and written back at the end
    // of this method.
    SuperTuple result = _adminTS.command
	("Take", template, transClientID,
	 null, "SuperUser");
    if (result != null) {
	_aclDB = (TsAclDBase)result.getField(1).getValue();
    }

    // get acl DB from file
    if (_aclDB == null && !_reset) {
	_aclDB = TsAclDBase.readAclDBaseFile(_aclDBFile);
    }
    // creat acl DB if not available
    if (_aclDB == null) {
	// Only a new ACL database stores the admin password here; otherwise the existing user table
	// entry is kept unless the admin principal is missing below.
	_aclDB = new TsAclDBase();
	_aclDB.initDBase();
	_AuthChecker.storePassword(AdminUser, AdminPassword);
    }

    // get top group
    Group topGroup = _aclDB.getTopGroup();

    // get admin group or create admin group
    Principal admingrp = _aclDB.getPrincipal(AdminGroup);
    // The admin group goes under the top group; the Group cast when the admin user is added
    // requires this principal to be a Group, else a ClassCastException ends startup.
    if (admingrp == null) {
	admingrp = AclFactory.createPrincipal(AdminGroup);
	topGroup.addMember(admingrp);
	_aclDB.putPrincipal(admingrp);
    }

    // get admin user or create admin user
    Principal adminusr = _aclDB.getPrincipal(AdminUser);
    // A missing admin user logs a warning, joins the admin group and gets the resolved password.
    if (adminusr == null) {
	if (TSLogger.messageOn) {
	    _log.message(295426L,
			 _className,
			 "setupAccessControl",
			 "TS_AUTH0003W");
	}
	adminusr = AclFactory.createPrincipal(AdminUser);
	((Group)admingrp).addMember(adminusr);
	_aclDB.putPrincipal(adminusr);
	_AuthChecker.storePassword(AdminUser, AdminPassword);
    }

    // get anonymous user or create anonymous user
    Principal anonuser = _aclDB.getPrincipal("anonymous");
    // Anonymous is placed directly under the top group, not under the admin group.
    if (anonuser == null) {
	anonuser = AclFactory.createPrincipal("anonymous");
	topGroup.addMember(anonuser);
	_aclDB.putPrincipal(anonuser);
    }

    // e1 grants the admin user read, write and admin permissions and is reused for both the Galaxy
    // and Admin ACLs.
    try {
	// create Galaxy and Admin ACLs
	Permission pArray[] =
	    {P_READ, P_WRITE, P_ADMIN};
	AclEntry e1 = AclFactory.createAclEntry(adminusr, pArray);

	Tuple template2 = new Tuple
	    ("ACL", "Galaxy", new Field(Acl.class));
	// Read leaves any stored tuple in place, so an ACL is created only when none exists and
	// earlier edits survive restarts.
	SuperTuple result2 = _adminTS.command
	    ("Read", template2, transClientID,
	     null, "SuperUser");
	if (result2 == null) {
	    Acl aclGalaxy = AclFactory.createAcl
		("Galaxy", adminusr);
	    aclGalaxy.addEntry(adminusr, e1);
	    Tuple galaxyACL = new Tuple
		("ACL", "Galaxy", (Serializable)aclGalaxy);
	    _adminTS.command
		("Write", galaxyACL, transClientID,
		 null, "SuperUser");
	}

	template2 = new Tuple
	    ("ACL", "Admin", new Field(Acl.class));
	result2 = _adminTS.command
	    ("Read", template2, transClientID,
	     null, "SuperUser");
	// Same check for the Admin space ACL, which is owned by the admin user.
	if (result2 == null) {
	    Acl aclAdmin = AclFactory.createAcl
		("Admin", adminusr);
	    aclAdmin.addEntry(adminusr, e1);
	    Tuple adminACL = new Tuple
		("ACL", "Admin", (Serializable)aclAdmin);
	    _adminTS.command
		("Write", adminACL, transClientID,
		 null, "SuperUser");
	}
    } catch(NotOwnerException e) {
	_log.exception(512L,
		       _className,
		       "setupAccessControl",e);
    }

    // setup default ACL
    setupDefaultAcl();
    // Both run after the principals exist because each looks up the admin user principal as the
    // ACL owner.
    setupCreateAcl();

    // write user table and acl DB to the admin space and to their backup files
    _adminTS.command
	("Write", new Tuple("UsersTable", _userTable), transClientID,
	 null, "SuperUser");
    // Puts back the ACL database removed by the Take earlier; the two lines below mirror both
    // structures to their backup files.
    _adminTS.command
	("Write", new Tuple("ACLDB", _aclDB), transClientID,
	 null, "SuperUser");

    AuthChecker.writeUserFile(_passwordFile, _userTable);
    TsAclDBase.writeAclDBaseFile(_aclDBFile, _aclDB);
}


/**
 * setup default access control
 */
private void setupDefaultAcl() {
    String transClientID = "ignore client id";
    try {
	Tuple template = new Tuple
	    ("ACL", DEFAULT_ACL, new Field(Acl.class));
	SuperTuple result = _adminTS.command
	    ("Read", template, transClientID,
	     null, "SuperUser");
	if (result != null) {
	    // Field 2 is the Acl, after "ACL" and the name.
	    _defaultAcl = (Acl)result.getField(2).getValue();
	}

	if(_defaultAcl == null) {
	    AclEntry[] entries = null;
	    // get attributes for default acl
	    String[] lines = new String[100];
	    // Each attribute of the defaultACL section is one line: a principal name, then permission
	    // names, with a "!" token anywhere making the entry negative; e.g. "Bob write !" gives one
	    // entry for Bob with a single permission built from "write", marked negative.
	    Enumeration attributes =
		_config.getAttributes("defaultACL");
	    int n = 0;
	    while (attributes.hasMoreElements()) {
		lines[n++] = (String)attributes.nextElement();
	    }

	    // No configured lines gives a single entry granting Users P_RWC.
	    if (n == 0) {
		// create default aclEntries
		entries = new AclEntry[1];
		entries[0] = AclFactory.createAclEntry
		    ("Users", P_RWC);
	    }
	    else {
		// create default aclEntries
		entries = new AclEntry[n];
		for (int i=0; i<n; i++) {
		    String name = null;
		    Vector permissions = new Vector(5);
		    boolean negative = false;
		    StringTokenizer st =
			new StringTokenizer(lines[i]);
		    // A blank line has no first token, so nextElement throws and the catch below leaves
		    // _defaultAcl null.
		    name = (String)st.nextElement();
		    while (st.hasMoreElements()) {
			String next = (String)st.nextElement();
			if (next.equals("!")) {
			    negative = true;
			} else {
			    permissions.addElement(next);
			}
		    }

		    int np = permissions.size();
		    Permission[] pArray = new Permission[np];
		    for (int j=0; j<np; j++) {
			pArray[j] = AclFactory.createPermission
			    ((String)permissions.elementAt(j));
		    }
		    entries[i] = AclFactory.createAclEntry(name, pArray);
		    // Negation covers the whole entry, so every permission on that line is negated.
		    if (negative == true)
			entries[i].setNegativePermissions();
		}
	    }

	    //create default access control list
	    Principal adminusr = _aclDB.getPrincipal
		(_AdminUser);
	    // Owned by the admin user principal named by _AdminUser.
	    _defaultAcl = AclFactory.createAcl
		(DEFAULT_ACL, adminusr, entries);
	    Tuple defaultAclTuple = new Tuple
		("ACL", DEFAULT_ACL, (Serializable)_defaultAcl);
	    _adminTS.command
		("Write", defaultAclTuple, transClientID,
		 null, "SuperUser");
	}
	if (TSLogger.traceOn) {
	    _log.text(270848L,
		      _className,
		      "setupDefaultAcl",
		      "Default_ACL=" + _defaultAcl);
	}
    } catch(Exception e) {
	// Any failure is logged and not rethrown; _defaultAcl keeps whatever value it had, possibly
	// null.
	_log.exception(512L,
		       _className,
		       "setupDefaultAcl",e);
    }
}


/**
 * setup default create permission control
 */
private void setupCreateAcl() {
    String transClientID = "ignore client id";
    try {
	Tuple template = new Tuple
	    ("ACL", CREATE_ACL, new Field(Acl.class));
	SuperTuple result = _adminTS.command
	    ("Read", template, transClientID,
	     null, "SuperUser");
	if (result != null) {
	    _createAcl = (Acl)result.getField(2).getValue();
	}

	if(_createAcl == null) {
	    AclEntry[] entries = null;
	    // get attributes for create acl
	    String[] lines = new String[100];
	    // The createACL section uses the same line format as defaultACL: a name, permissions and
	    // an optional "!".
	    Enumeration attributes =
		_config.getAttributes("createACL");
	    int n = 0;
	    while (attributes.hasMoreElements()) {
		lines[n++] = (String)attributes.nextElement();
	    }

	    // No configured lines gives a single entry granting Users only P_CREATE.
	    if (n == 0) {
		// create default aclEntries for create permission
		entries = new AclEntry[1];
		entries[0] =
		    AclFactory.createAclEntry
		    ("Users", P_CREATE);
	    }
	    else {
		// create default aclEntries
		entries = new AclEntry[n];
		for (int i=0; i<n; i++) {
		    String name = null;
		    Vector permissions = new Vector(5);
		    boolean negative = false;
		    StringTokenizer st =
			new StringTokenizer(lines[i]);
		    name = (String)st.nextElement();
		    while (st.hasMoreElements()) {
			String next = (String)st.nextElement();
			if (next.equals("!")) {
			    negative = true;
			} else {
			    permissions.addElement(next);
			}
		    }

		    int np = permissions.size();
		    Permission[] pArray = new Permission[np];
		    for (int j=0; j<np; j++) {
			pArray[j] = AclFactory.createPermission
			    ((String)permissions.elementAt(j));
		    }
		    entries[i] = AclFactory.createAclEntry(name, pArray);
		    if (negative == true)
			entries[i].setNegativePermissions();
		}
	    }

	    //create the create-permission access control list
	    Principal adminusr = _aclDB.getPrincipal
		(_AdminUser);
	    // Also owned by the admin user principal.
	    _createAcl = AclFactory.createAcl
		(CREATE_ACL, adminusr, entries);
	    Tuple createAclTuple = new Tuple
		("ACL", CREATE_ACL, (Serializable)_createAcl);
	    _adminTS.command
		("Write", createAclTuple, transClientID,
		 null, "SuperUser");
	}
	if (TSLogger.traceOn) {
	    _log.text(270848L,
		      _className,
		      "setupCreateAcl",
		      "Create_ACL=" + _createAcl);
	}
    } catch(Exception e) {
	_log.exception(512L,
		       _className,
		       "setupCreateAcl",e);
    }
}

/**
 * May be null if setupDefaultAcl failed.
 */
public Acl getDefaultAcl() {
    return _defaultAcl;
}
/**
 * Changes only the cached copy; the stored tuple is untouched, and incrementUpdateCount replaces
 * this value with the stored one.
 */
void setDefaultAcl(Acl defaultAcl) {
    _defaultAcl = defaultAcl;
}
/**
 * getCreateAcl permission control
 */
Acl getCreateAcl(){
    return _createAcl;
}
public TsAclDBase getAclDBase() {
    return _aclDB;
}
/**
 * Counts refreshes, so callers can compare it with an earlier value to detect admin changes.
 */
int getUpdateCount() {
    return _updateCount;
}

/**
 * Re-reads cached state from the admin space and rewrites the backup files; the count is
 * incremented even when these reads fail.
 */
synchronized void incrementUpdateCount() {
    String transClientID = "ignore client id";
    // If no database is read, _aclDB becomes null and the file write is skipped.
    _aclDB = TsAclDBase.readAclDBaseTuple(_adminTS);
    if (_aclDB != null)
	TsAclDBase.writeAclDBaseFile(_aclDBFile, _aclDB);

    try {
	// get password table from admin TS
	Tuple template = new Tuple
	    ("UsersTable", new Field(Hashtable.class));
	// Read, not Take, so the tuple stays in the space for later refreshes.
	SuperTuple result = _adminTS.command
	    ("Read", template, transClientID,
	     null, "SuperUser");
	if (result != null) {
	    _userTable = (Hashtable)result.getField(1).getValue();

	    // update AuthChecker for password checking
	    _AuthChecker.setUsers(_userTable);
	    // The table is pushed to the checker and backup file only when found; otherwise the
	    // previous table stays in use.
	    AuthChecker.writeUserFile(_passwordFile, _userTable);
	}
    } catch (TupleSpaceException ioe) {
	_log.exception(512L,
		       _className,
		       "incrementUpdateCount",ioe);
    }

    try {
	// refresh default Acl
	Tuple template = new Tuple
	    ("ACL", DEFAULT_ACL, new Field(Acl.class));
	SuperTuple result = _adminTS.command
	    ("Read", template, transClientID,
	     null, "SuperUser");
	// A missing tuple keeps the previously cached ACL.
	if (result != null) {
	    _defaultAcl = (Acl)result.getField(2).getValue();
	}

	// refresh create permission control
	template = new Tuple
	    ("ACL", CREATE_ACL, new Field(Acl.class));
	result = _adminTS.command
	    ("Read", template, transClientID,
	     null, "SuperUser");
	if (result != null) {
	    _createAcl = (Acl)result.getField(2).getValue();
	}
    } catch (TupleSpaceException ioe) {
	_log.exception(512L,
		       _className,
		       "incrementUpdateCount",ioe);
    }

    // increment update count
    _updateCount++;
}

void shutdown() {
    _stop = true;
}
}
