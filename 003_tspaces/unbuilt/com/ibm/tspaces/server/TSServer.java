/*
 * Runs a tuple-space server. The constructor reads the configuration, may start an HTTP server,
 * and recovers or rebuilds the Galaxy space from a checkpoint directory. It then creates the Admin
 * space, loads users and ACLs, and starts the file-store and expiry helpers, all inside one
 * startup transaction. main parses the command-line flags, builds the server, runs its run() loop
 * on a thread that accepts sockets and hands each one to a TSIOHandler in a shared thread group,
 * and may start a console reader. The static flags _exit, _shutdownWaittime and _serverThread are
 * shared by main, run, the console thread and shutdown; shutdown stops the handlers in two phases,
 * then checkpointing, then releases main.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.AuthChecker;
import com.ibm.tspaces.ac.TsAclDBase;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LockManager;
import com.ibm.tspaces.server.handler.TSFAdmin;
import com.ibm.tspaces.server.handler.TSFGalaxy;
import com.ibm.tspaces.server.handler.TSFactory;
import com.ibm.tspaces.server.handler.TSHGalaxy;
import com.ibm.tspaces.server.http.HTTPServer;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.server.util.Log;
import com.ibm.tspaces.server.util.LogException;
import com.ibm.tspaces.server.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements Runnable so run() can serve as the listener thread, and Logger so the server can be
 * passed wherever a log target is expected.
 */
public class TSServer implements Runnable,Logger,AclFactory.DefaultPermissions {

    public static final String _SERVER_VERSION = "2.1.1";

    /**
     * Turned on by the -A flag or, while still false, by the AccessControl CheckPermissions
     * setting read in setupAccessControl; once true, the configuration cannot turn it off again.
     */
    public static boolean _CHECK_PERMISSIONS = false;
    /**
     * Seconds main sleeps after a startup failure before printing its final stop message.
     */
    private static final int PAUSETIME = 3; /* seconds */
    /**
     * May already be set by -D or -Dmax before the constructor runs; the constructor reads the
     * Server Debug setting only while it is still false, and the console D and Dmax commands
     * change it at run time.
     */
    public static boolean _DEBUG = false;
    public static boolean _DEBUG_COMMUNICATION = false;
    public static boolean _DEBUG_SECURITY = false;
    /**
     * Becomes false when no Server LogFile is configured; the log methods test it so that logFile,
     * which then stays null, is never used.
     */
    private static boolean _LOGGING = true;
    private static final String DEFAULT_TSFILESTORE_DIR = ".";

    /**
     * Second fields of the ACL tuples in the Admin space that hold the default ACL and the create
     * ACL; setup and incrementUpdateCount look them up by these names.
     */
    public static final String DEFAULT_ACL = "Default_Acl";
    public static final String CREATE_ACL = "Create_Acl";
    /**
     * Database type recorded in the Galaxy tuple written on a fresh start.
     */
    public static final String _GALAXY_DBTYPE = "MMDB";

    /**
     * Both can be set by -A or -S in main before construction; the constructor only consults the
     * configuration for them while they are still false.
     */
    protected static boolean HTTP_ADMIN_OK = false;
    protected static boolean HTTPServerSupport = false;

    /**
     * Holds the Hashtable stored in the Admin space under the UsersTable tuple;
     * setupAuthentication fills it and incrementUpdateCount refreshes it.
     */
    private Hashtable _userTable = null;
    /**
     * Filled in setupAccessControl, then used by setupDefaultAcl and setupCreateAcl to look up the
     * principal that owns the ACLs they build.
     */
    private static String _AdminUser = null;  // Default Admin Username
    /**
     * Set only by the -a flag; when null, setupAccessControl uses the AccessControl AdminPassword
     * setting or an empty string.
     */
    private static String _AdminPassword = null;  // Default Admin password
    /**
     * Counts completed incrementUpdateCount calls; exposed through getUpdateCount.
     */
    private int _updateCount = 0;
    /**
     * Set by -B; it stops setupAuthentication and setupAccessControl from falling back to the
     * password and ACL backup files.
     */
    private static boolean _reset = false;
    private static boolean startRMI = false;

    /**
     * Tells main's wait loop and the listener in run to stop; it is set by a failed port bind, by
     * the console exit command and at the end of shutdown.
     */
    public static boolean _exit = false;
    /**
     * Seconds main sleeps between checks of _exit; shutdown and the console exit and shutdown
     * commands drop it to 1 so main notices the stop within about a second.
     */
    private static int _shutdownWaittime = 10;
    /**
     * The listener thread, interrupted by exit and by shutdown so it can leave a blocked accept;
     * run records its own thread here when main has not set it.
     */
    private static Thread _serverThread = null; 
    /**
     * Every TSIOHandler is created in this group, so its active count serves as the live
     * connection count for status and shutdown.
     */
    private ThreadGroup _handlerGroup = new ThreadGroup("TSServer");

    // Configuration file name. May be overridden by -c option
    protected static final String DEFAULT_CONFIG_FILENAME = "tspaces.cfg";
    /**
     * Static so getConfiguration can hand it to other classes; each constructor call replaces it.
     */
    private static Configuration _Config = null;

    // Transaction and lock manager references
    private TransactionManager _transMgrInstance = null;
    private LockManager _lockMgrInstance = null;

    private TS _galaxyTS = null;
    private TS _adminTS = null;

    // The default ACL for unprotected tuples; R/W/C
    private Acl _defaultAcl = null;
    private Acl _createAcl = null;
    private TsAclDBase  _aclDB = null;
    /**
     * Started by run, then shut down and joined during shutdown; stays null when no checkpoint
     * directory is given.
     */
    private CheckpointManager _checkpointManager = null; 

    // Server properties
    protected int port = 8200;
    /**
     * Stays null unless the Server LogFile setting names a file.
     */
    protected Log logFile = null;
    protected Runtime runTime = null;
    protected Date startTime = null;
    protected String hostName = null;
    protected String ipAddress = null;
    protected int httpPort = 8201;
    protected HTTPServer httpServer = null;
    /**
     * Backup file paths for the user table and the ACL database, read from the AccessControl
     * section with the defaults passwd.ser and acldb.ser.
     */
    private String _passwordFile;
    private String _aclDBFile;
    /**
     * Total connections handed to handlers since run started; each handler also receives the
     * current value as its number.
     */
    protected int connectCounter = 0;

    private ServerSocket _serverSocket;
    /**
     * Set by shutdown; run keeps accepting sockets but stops giving them handlers.
     */
    protected boolean _shutdown = false;
    /**
     * Holds the most recently constructed server so static code such as getInput, getRef and the
     * shutdown thread can reach it.
     */
    private static TSServer _TSServer = null;
    private static LockManager _lockManager = null;
    private static TransactionManager _transManager = null;

    /**
     * Created in setupAuthentication, which must run before setupAccessControl and
     * incrementUpdateCount because both call into it.
     */
    private static AuthChecker _AuthChecker;


    /**
     * Uses port 8200, no checkpoint directory override, no fresh start, interval -1 and the
     * default configuration file; because the port is 8200, the configured Server port then
     * applies.
     */
    public TSServer()
        throws TupleSpaceException, RollbackException, 
                CheckpointException, LMAbortedException  {
        this(8200,
                null, // CheckpointDir
                false,// freshStart
                -1,// checkpointInterval
                null);// configFile
    }

    /**
     * Builds and initialises the whole server but does not accept connections; run must then be
     * called, usually on its own thread, to open the server socket and start checkpointing and the
     * HTTP server. Every later step reads the configuration loaded first.
     */
    public TSServer(int port_, String checkpointDir_, boolean freshStart_,
                    double checkpointInterval_, String configFile)
        throws TupleSpaceException, RollbackException, 
                    CheckpointException, LMAbortedException  {

        port = port_; // may be overridden by config

        /*
         * Read the configuration file FIRST
         */
        if (configFile == null) {
            configFile = DEFAULT_CONFIG_FILENAME;
            Debug.out(0, "Using Default Configuration file: " +
                                        configFile);
        }
        try {
            // A missing or unreadable file falls back to an empty Configuration, so every later
            // lookup returns the default it supplies.
            _Config = new Configuration(configFile);
        }
        catch (ConfigException ce) {
            Debug.out(0, "Unable to read Configuration File: " + 
                    configFile);
            Debug.out(ce);
            _Config = new Configuration();
        }

        // Only the value 8200 is replaced by the configured port. For example, -p 9000 stays 9000,
        // while -p 8200 or no -p gives the Server port setting, or 8200 if that is absent. An
        // error reading the value keeps the current port.
        if (port == 8200) {
            try {
                port = _Config.getIntValue("Server", "port", port);
            }
            catch (ConfigException e) { }
        }

        // A -D flag has already set _DEBUG, so the configuration can only turn debugging on, never
        // off.
        if (!_DEBUG) {
            _DEBUG =
                    _Config.getBooleanValue("Server", "Debug", false);
        }
        if (_DEBUG) {
            Debug.setDebugOn(true);
        }

        // Debug Support
        String file = _Config.getStringValue("Server", "DebugFile",
                                    null);
        if (file != null) {
            Debug.setDebugFile(file);
            Debug.out("Debug output will be written to: " + file);
            // DebugSTDERR defaults to true; setting it to false sends debug output only to the
            // file.
            if (!_Config.getBooleanValue("Server", "DebugSTDERR",
                                    true)) {
                Debug.setDebugOut(false);
            }
            Debug.out(DateFormat.getDateTimeInstance().
                        format(new Date()));
            Debug.environment(); // write system configuration data
        }

        // Logger
        String logfilename = _Config.getStringValue("Server", "LogFile",
                                                    null);
        if (logfilename == null) {
            _LOGGING = false;
        }
        else {
            try {
                logFile = new Log (logfilename,"TSServer");
            }
            catch (LogException le) {
                Object args[] = { le.getMessage() };
                // A log file that cannot be opened aborts construction with a TSException carrying
                // the log error's message.
                throw new TSException("TSServerLog", args);
            }
        }
        
        // Set before the rest of startup so code reached from here through getRef sees this
        // instance.
        _TSServer = this; // convenience
        
        // Figure out where we are running
        try {
            InetAddress ourAddress = InetAddress.getLocalHost();
            hostName = ourAddress.getHostName();
            // toString returns "hostname/ip"
            String tempHostName = ourAddress.toString();
            // Keeps the text after the first slash as the address string; if there were no slash,
            // indexOf would give -1 and the whole string would be kept.
            ipAddress = tempHostName.substring(tempHostName.indexOf("/")+1);
        }
        catch (UnknownHostException uhe) {
            Debug.out(uhe);
            Debug.out("Unable to determine host name and IP address.");
            Debug.out("Default to 'localhost' and '127.0.0.1'");
            hostName = "localhost";
            ipAddress = "127.0.0.1";
        }
        runTime = Runtime.getRuntime();

        if (!HTTPServerSupport) {
            HTTPServerSupport =
                _Config.getBooleanValue("HTTPServer","HTTPServerSupport",
                                false);
        }
        
        // may be overridden by config
        httpPort = port+1; // default http port
        // The HTTP port is one above the main port unless the HTTPServer httpPort setting
        // overrides it, so port 8200 gives 8201; a bad setting is logged and keeps port+1.
        try {
            httpPort = _Config.getIntValue("HTTPServer", "httpPort",
                    httpPort);
        }
        catch (ConfigException ce) {
            Debug.out(ce);
        }

        // The URI handler is created even when no HTTP server will use it.
        TSURIHandler uriHandler = new TSURIHandler(this);

        // Create the HTTPServer only if specified
        if (HTTPServerSupport) {
            if (!HTTP_ADMIN_OK) { // may already be set by the -A option
                HTTP_ADMIN_OK = _Config.getBooleanValue(
                        "HTTPServer", "HTTPAdminSupport", false);
            }

            // Only constructed here; run calls its start method after the main server socket is
            // open.
            httpServer = new HTTPServer(httpPort,this,uriHandler);
            Debug.out(0, "HTTP Server started on port "+httpPort);
        }
        else {
            // Log this event in the TSServer Log
            log("HTTP Server not started");
        }

        // Both managers are also published in static fields so getLockMgr and getTransMgr can
        // return them to code that holds no server reference.
        _lockMgrInstance = new LockManager();
        _transMgrInstance = new TransactionManager();
        _lockManager = _lockMgrInstance;
        _transManager = _transMgrInstance;
        // All startup writes to the Galaxy and Admin spaces happen inside this null-keyed
        // transaction, which is committed at the end of the constructor.
        _transManager.beginTrans(null);
        boolean recoveredOk = false;
        // This freshStart becomes true only when the Galaxy space has to be rebuilt below, unlike
        // freshStart_, which tells the checkpoint manager to skip recovery.
        boolean freshStart = false;

        // A directory given by -d wins over the Server checkpointDir setting; with neither,
        // checkpointing stays off.
        if (checkpointDir_ == null) {
            checkpointDir_ = _Config.getStringValue("Server", "checkpointDir",
                                                         null);
        }
        if (checkpointDir_ != null) {
            try {
                CheckpointManager.setUpDirectories(checkpointDir_);
                // _galaxyTS is still null when passed here; when the space is rebuilt below,
                // setGalaxy supplies the new one.
                _checkpointManager =
                    new CheckpointManager(_galaxyTS, freshStart_,
                                        checkpointInterval_, this);
                if (!freshStart_) {
                    // Without -b or -B the Galaxy space is restored from the last checkpoint; a
                    // null result leads to a rebuild below.
                    _galaxyTS = _checkpointManager.rollback(this);
                }
            }
            catch(Exception e) {
                Debug.out(0, e);
                Debug.out(0, "Terminating.  Use the -b or -B flag " +
                                    "to do a fresh start.");
                // Any directory or recovery failure ends the process with exit code 4 instead of
                // starting from partial state.
                System.exit(4);
            }
        }

        else {
            Debug.out(0, "Checkpointing is disabled");
        }

        // Reached on a fresh start, when checkpointing is disabled, or when recovery produced no
        // Galaxy space.
        if (_galaxyTS == null) {
            Debug.out("Recreate Galaxy Space");
            freshStart = true;
            _galaxyTS = TS.makeGalaxySpace(this);
            if (_checkpointManager != null) {
                _checkpointManager.setGalaxy(_galaxyTS);
            }
        }

        TSFactory galaxyFactory = new TSFGalaxy();
        // The Galaxy handler factory is attached in both the recovered case and the rebuilt case.
        _galaxyTS.setFactory(galaxyFactory); // galaxy handler

        // Write the Galaxy tuple into the Galaxy space
        // This is skipped when the Galaxy space was recovered
        if (freshStart) {
            // Writes the tuple describing the Galaxy space itself, with database type MMDB and the
            // space object, as SuperUser with no transaction or timeout.
            _galaxyTS.command("Write",
                        TSHGalaxy.makeGalaxyTuple(
                            "Galaxy",
                            _GALAXY_DBTYPE, 0, _galaxyTS),
                            null,
                            null,
                            "SuperUser");
        }

        // Order matters: the Admin space must exist before users and ACLs are read from it, and
        // setupAuthentication creates the AuthChecker that setupAccessControl stores the admin
        // password with.
        createDefaultAdminTS();
        // Perform Authentication first
        setupAuthentication();
        // Then Set up security
        setupAccessControl();

        // Expire and Filestore Managers
        createFileStore();
        // The file store starts only when HTTP support is on and a cache directory is configured;
        // the expiry manager always starts, over the Galaxy space.
        createExpireManager();

        // Commits the startup transaction opened before recovery, covering the Galaxy tuple, the
        // Admin space and the user and ACL writes.
        _transManager.commitTrans(null);
    }

    /**
     * Returns the Admin space, which holds the users table, the ACL database and the named ACLs.
     */
    public TS admin() {
        return _adminTS;
    }

    // Loads a class by name; used to cache the class lookups below
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException forName) {
            // A missing class is rethrown as an Error, so callers need no checked-exception
            // handling; the callers keep the result in the static Class fields at the end of the
            // class, so each name is looked up once.
            throw new NoClassDefFoundError(forName.getMessage());
        }
    }


    /**
     * Looks up the Admin space in the Galaxy. When it is found, for example after recovery, only
     * its TSFAdmin handler is attached. Otherwise the space is created as persistent, with MMDB
     * storage and ResultOrderFIFO off, and then gets the same handler.
     */
    private void createDefaultAdminTS()
            throws TupleSpaceException, LMAbortedException {
        _adminTS = TS.getTS(_galaxyTS, "Admin", null);
        boolean reboot = false;
        if (_adminTS != null) { // exists already
            TSFactory adminFactory = new TSFAdmin();
            _adminTS.setFactory(adminFactory); // set the Admin handler
        }
        else { // make new Admin TS 
            reboot = true;
            ConfigTuple ct = new ConfigTuple();
            ct.setOption("Persistence", Boolean.TRUE); // persistent
            ct.setOption("TSDBTYPE", "MMDB");
            ct.setOption("ResultOrderFIFO", Boolean.FALSE);
            _adminTS = TS.makeTS(this, "Admin",
            ct, null, null, null);

            TSFactory adminFactory = new TSFAdmin();
            _adminTS.setFactory(adminFactory); // set the Admin handler
        }
    }
    
    private void createExpireManager() {
        // Starts a new ExpireManager thread over the Galaxy space; the reference is kept only in
        // this local variable.
        ExpireManager _expireManager = new ExpireManager(_galaxyTS);
        _expireManager.start();
    }

    /**
     * Starts the file store on its own thread, using the server's host name and HTTP port. It
     * needs HTTP support and a FileStore CacheDir setting, and any exception while creating it is
     * logged and leaves it off.
     */
    private void createFileStore() {
        TSFileStore fs = null;

        if (!HTTPServerSupport) {
            // FileStore requires HTTPServerSupport
            Debug.out(0, "TSFileStore support requires HTTP Server support");
        }
        else { // Http Support is on
            /*
            * Read the cache directory parameter.  
            * If not present, the FileStore is not started.
            */
            try {
                String cacheDir = 
                        _Config.getStringValue("FileStore","CacheDir",
                                                    null);
                // Adds the platform separator when it is missing, so a CacheDir of cache becomes
                // cache/ on a system whose separator is /.
                if (cacheDir != null) { // terminate with File.separator
                    if (!cacheDir.endsWith(File.separator))
                        cacheDir += File.separator;

                    fs = new TSFileStore(this, cacheDir, _Config);
                    fs.setHost(hostName);
                    fs.setPort(httpPort);
                    Thread t = new Thread(fs, "TSFileStore");
                    t.start();
                }
            }
            catch (Exception e) {
                Debug.out(0, e);
                log(e);
            }
        }
        // fs is still null when HTTP support is off, when no cache directory is set, or when
        // construction threw.
        if (fs == null) {
            Debug.out(0, "FileStore Faciity is disabled");
            log("FileStore Faciity is disabled");
        }
    }

    /**
     * Pairs the IP address with the HTTP port, not the main port, so default settings give the
     * address followed by :8201.
     */
    public String debugHostPort() {
        return ipAddress+":"+httpPort;
    }

    public TS galaxy() {
        return _galaxyTS;
    }

    public TsAclDBase getAclDBase() {
        return _aclDB;
    }

    public static AuthChecker getAuthChecker() {
        return _AuthChecker;
    }

    public static Configuration getConfiguration() {
        return _Config;
    }

    public Acl getCreateAcl() {
        return _createAcl;
    }

    public Acl getDefaultAcl() {
        return _defaultAcl;
    }

    /**
     * Replaces the ACL that getDefaultAcl() returns; incrementUpdateCount can later overwrite it
     * from the Admin space.
     */
    public void getDefaultAcl(Acl defaultAcl) {
        _defaultAcl=defaultAcl;
    }

    /**
    * Returns the number of active handlers.
    * Approximation of the number of connections.
    */
    public int getHandlerCount() {
        return _handlerGroup.activeCount();
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * Console command loop run on the ReadSTDIN thread. It waits five seconds so startup output
     * settles, then reads lines until end of input, quit or exit. An empty line prints the help
     * text; otherwise the first token is the verb and the second, if any, the operand, so "D off"
     * splits into D and off. exit and quit ignore case, the other verbs must match exactly, and
     * any exception ends the loop with a message.
     */
    private static void getInput() {
        try {
            BufferedReader in
                    = new BufferedReader(new InputStreamReader(System.in));
            String cmd = null;
            String prompt = "TSServer:>";
            StringTokenizer st = null;
            String verb = null;
            String operand = "";

            pause(5);
            while (true) {
                System.out.print(prompt);
                cmd = in.readLine();
                // readLine returns null at end of input, for example when stdin is closed or
                // empty; prompting stops while the server keeps running.
                if (cmd == null) return;
                cmd = cmd.trim();
                if (cmd.length() == 0) {
                    System.out.println("Valid subcommands are:");
                    System.out.println("  exit      (Abort Server)");
                    System.out.println("  quit      ( quit prompting)");
                    System.out.println("  D         (turns on Debug output)");
                    System.out.println("  D off     (turns off Debug output)");
                    System.out.println("  Dmax      (turns on maximum Debug output)");
                    System.out.println("  q         (Display status)");
                    System.out.println("  shutdown  (Shutdown Server)");
                    continue;
                }
                st = new StringTokenizer(cmd);
                verb = st.nextToken();

                operand = "";
                if (st.hasMoreTokens()) {
                    operand = st.nextToken();
                }
                
                // show the action on the command prompt
                System.out.println(cmd);
                Debug.out(verb + " - " + operand);
                if (verb.equalsIgnoreCase("exit")) {
                    // Sets _exit so main's loop ends with System.exit(0), and interrupts the
                    // listener so run can see the flag; handlers are not drained as they are by
                    // shutdown.
                    _exit = true;
                    _shutdownWaittime = 1; // for exiting main rapidly
                    _serverThread.interrupt(); // terminate the main listener thread
                    System.out.print("Exiting...");
                    pause(1);
                    return;
                }
                else if (verb.equalsIgnoreCase("quit")) {
                    
                    // Stops only the console thread; the server keeps running.
                    return;
                }
                else if (verb.equals("D")) {
                    // Any operand other than off, including none, turns debugging on.
                    if (operand.equalsIgnoreCase("off")) {
                        Debug.setDebugOn(false);
                        _DEBUG = false;
                        _DEBUG_COMMUNICATION = false;
                    }
                    else {
                        Debug.setDebugOn(true);
                        _DEBUG = true;
                        _DEBUG_COMMUNICATION = true;
                    }
                }
                else if (verb.equals("Dmax")) {
                    if (operand.equalsIgnoreCase("off")) {
                        Debug.setDebugOn(2, false);
                        _DEBUG = false;
                        _DEBUG_COMMUNICATION = false;
                    }
                    else {
                        // Turns on debug level 2 as well as the normal level; "Dmax off" clears
                        // only level 2 along with the two flags.
                        Debug.setDebugOn(2, true);
                        Debug.setDebugOn(true);
                        _DEBUG = true;
                        _DEBUG_COMMUNICATION = true;
                    }
                }
                else if (verb.equals("q")) {
                    Runtime runtime = Runtime.getRuntime();
                    // Runs garbage collection first so the free-memory figure is taken right after
                    // a collection.
                    runtime.gc();
                    // Memory info
                    System.out.print("Memory ");
                    System.out.print(" Total: " + runtime.totalMemory());
                    System.out.println(" Free:  " + runtime.freeMemory());
                    // list all of the connection threads
                    System.out.println(_TSServer.status());
                    // The status text is also copied into the debug file when one is open.
                    if (Debug.debugFile != null) {
                        Debug.debugFile.println(_TSServer.status());
                    }
                }
                else if (verb.equals("shutdown")) {
                    _shutdownWaittime = 1; // for exiting main rapidly
                    System.out.print("Shuting down the Server ...");
                    // The handler shutdown runs on its own thread, so the prompt returns at once;
                    // the process then ends through main once shutdown sets _exit.
                    _TSServer.shutdown(20);
                    
                }

                else
                    System.out.println ("'" + verb +
                                        "' not recognized.");
            }
        }
        catch (Exception e) {
            Debug.out(0,"Console input terminated. "+e.getMessage());
        }
    }
    public static LockManager getLockMgr() {
        return _lockManager;
    }

    public static TSServer getRef() {
        return _TSServer;
    }

    public String getServerHostPort() {
        return ipAddress+":"+port;
    }

    public static TransactionManager getTransMgr() {
        return _transManager;
    }

    public int getUpdateCount() {
        return _updateCount;
    }

    public static String getVersion() {
        return _SERVER_VERSION;
    }

    /**
     * Called after the Admin data changes. It re-reads the ACL database, the user table, and the
     * default and create ACLs from the Admin space with non-destructive Reads, refreshes the
     * AuthChecker and the in-memory ACLs, and rewrites the backup files. It is synchronized so
     * concurrent calls do not interleave these reads and file writes.
     */
    public synchronized void incrementUpdateCount()
            throws LMAbortedException {

        _aclDB = TsAclDBase.readAclDBaseTuple(_adminTS);
        // The ACL backup file is rewritten only when a database tuple was read.
        if (_aclDB != null) {
            TsAclDBase.writeAclDBaseFile(_aclDBFile, _aclDB);
        }

        try {
            // read User Table
            Tuple template =
                new Tuple("UsersTable",
                new Field(hashtableClass != null ? hashtableClass
                        : (hashtableClass = loadClass("java.util.Hashtable"))));

            SuperTuple result = _adminTS.command("Read",
            template,
            null, // no Transaction
            null, // no timeout
            "SuperUser");

            if (result != null) {
                // Field 1 of the UsersTable tuple holds the Hashtable; field 0 is the tuple name.
                _userTable = (Hashtable)result.getField(1).getValue();
                _AuthChecker.setUsers(_userTable);
                AuthChecker.writeUserFile(_passwordFile, _userTable);
            }
        }
        catch (TupleSpaceException ioe) {
            Debug.out(0,ioe);
        }

        try {
            // read Default ACL
            Tuple template =
                new Tuple(
                        "ACL",
                        DEFAULT_ACL,
                        new Field(aclClass != null ? aclClass
                                : (aclClass = loadClass("java.security.acl.Acl"))));

            SuperTuple result = _adminTS.command("Read",
                            template,
                            null, // no Transaction
                            null, // no timeout
                            "SuperUser");

            if (result != null) {
                // In ACL tuples field 0 is ACL, field 1 is the ACL name and field 2 is the Acl
                // object; a missing tuple keeps the current value.
                _defaultAcl = (Acl)result.getField(2).getValue();
            }

            // read the Create Acl
            template =
                    new Tuple("ACL",
                              CREATE_ACL,
                        new Field(aclClass != null ? aclClass
                                : (aclClass = loadClass("java.security.acl.Acl"))));

            result = _adminTS.command("Read",
                            template,
                            null, // no Transaction
                            null, // no timeout
                            "SuperUser");

            if (result != null) {
                _createAcl = (Acl)result.getField(2).getValue();
            }
        }
        catch (TupleSpaceException ioe) {
            Debug.out(0,ioe);
        }

        // The count still increases when one of the read groups above failed and was only logged.
        _updateCount++;
    }

    /**
     * True once _exit is set; main polls this to decide when to call System.exit.
     */
    public static boolean isShutdown() {
        return _exit;
    }

    /**
     * Writes to the log file when logging is on and always to debug output; if either throws, the
     * exception and the message go to standard error.
     */
    public void log(String string) {
        try {

            if (_LOGGING) logFile.log(string);
            Debug.out(string);
        }
        catch(Exception e) {
            System.err.println(e);
            System.err.println(string);
        }
    }

    /**
     * Throwables always go to standard error, and also to the log file when logging is on; a
     * failure while logging prints only the throwable's message.
     */
    public void log(Throwable t) {
        try {
            System.err.println(t);
            if (_LOGGING) logFile.log(t);
        }
        catch(Exception e) {
            System.err.println(t.getMessage());
        }
    }

    /**
     * Properties go only to the log file, and any failure is ignored.
     */
    public void log(Properties props) {
        try {
            if (_LOGGING) logFile.log(props);
        }
        catch(Exception e) {}
    }

    /**
     * Entry point. Each flag must match exactly except -dmax and -noprompt, which ignore case.
     * Flags that take a value consume the next argument, so "-p 9000 -d ckpt" sets the port and
     * the checkpoint directory. An unknown flag, a non-numeric -p or -i value, or a missing value
     * prints usage and returns without starting.
     */
    public static void main(String[] args_) {
        
        int port = 8200;
        String checkpointDir = null;
        boolean freshStart = false;
        double checkpointInterval = -1;
        String cacheDir = null;
        String configFile = null;
        boolean noPrompt = false;
        // Local flag for -RMI; it controls the startRMIServer call below.
        boolean startRMI = false;

        /*
         * Parse the options. Most will be superceded by those in
         * the configuration file.
         */
        int currentArg = 0;
        try {
            while (currentArg < args_.length) {
                String current = args_[currentArg++];
                
                if (current.equals("-D")) {
                    _DEBUG = true;
                    _DEBUG_COMMUNICATION = true;
                } else if(current.equalsIgnoreCase("-dmax")) {
                    _DEBUG = true;
                    _DEBUG_COMMUNICATION = true;
                    Debug.setDebugOn(2, true);
                } else if (current.equals("-A")) {
                    _CHECK_PERMISSIONS = true;
                    HTTP_ADMIN_OK = true;
                    // -A turns on permission checking, HTTP admin functions and HTTP support
                    // together.
                    HTTPServerSupport = true; // Can't be otherwise
                } else if (current.equals("-S")) {
                    HTTPServerSupport = true;
                } else if (current.equals("-a")) {
                    // When the flag is the last argument, the index runs past the array and the
                    // exception is caught below, which prints usage.
                    _AdminPassword = args_[currentArg++];
                } else if (current.equals("-d")) {
                    checkpointDir = args_[currentArg++];
                } else if (current.equals("-c")) {
                    configFile = args_[currentArg++]; 
                } else if (current.equals("-b")) {
                    // fresh start, won't roll back
                    freshStart = true;
                } else if (current.equals("-B")) {
                    // reset, so that password and ACL files aren't read
                    freshStart = true; _reset = true;
                } else if (current.equals("-p")) {
                    try {
                        port = Integer.parseInt(args_[currentArg++]);
                    }
                    catch (NumberFormatException e) {
                        usage();
                        return;
                    }
                } else if (current.equals("-RMI")) {
                    startRMI = true;
                } else if (current.equals("-i")) {
                    try {
                        // Accepts values such as 30 or 2.5; when -i is absent, -1 is passed to the
                        // constructor.
                        checkpointInterval=Double.valueOf(args_[currentArg++]);
                    }
                    catch (NumberFormatException e) {
                        usage();
                        return;
                    }
                } else if (current.equalsIgnoreCase("-noprompt")) {
                    noPrompt = true;
                }

                else { usage(); return; }

            }
        }
        catch (Exception e) {
            // currentArg has already been advanced past the flag and any value it tried to read,
            // so the number shown is after the failing position.
            Debug.out(0, "Error processing command line. Option: "+
                                                    currentArg);
            usage(); return;
        }
        
        try {
            TSServer ts =
                new TSServer(port,
                        checkpointDir,
                        freshStart,
                        checkpointInterval,
                        configFile);

            // RMI is bound only after construction, so the Galaxy space already exists for the
            // remote handler.
            if (startRMI) {
                ts.startRMIServer();
            }
            
            // The listener runs on a named thread whose reference goes into _serverThread, so exit
            // and shutdown can interrupt it.
            _serverThread = new Thread(ts, "TSServer");
            _serverThread.start();
            
            // Allow server threads to initialize
            pause(2);
            
            // run sets _exit when it cannot bind the port, so a port already in use stops this
            // start with exit code 1.
            if (_exit==true) {
                Debug.out(0,"TSpaces Server could not be started.");
                System.exit(1);
            }
            
            Debug.out(0,"TS Server Started. Version = "+TSServer.getVersion());
            // -noprompt skips the console thread, for example when the server runs without an
            // interactive stdin.
            if (!noPrompt) {
                Thread inner = new Thread(new Runnable() {
                    public void run() {
                        getInput();
                    }
                    },"ReadSTDIN");
                inner.start();
            }

            // The main thread only sleeps here. It checks _exit every _shutdownWaittime seconds
            // (10 by default, 1 after shutdown or exit) and then ends the process with
            // System.exit(0).
            while(!isShutdown()) {
                pause(TSServer._shutdownWaittime);
            }
            
            Debug.out(0,"TS Server Stopped");
            System.exit(0);
        }
        catch (Exception e) {
            // Construction or startup failures are printed, and main sleeps PAUSETIME seconds
            // before printing its stop message and returning.
            Debug.out(0,e);
            pause(PAUSETIME);
        }
        catch (Error err) {
            Debug.out(0,err);
            pause(PAUSETIME);
        }
        Debug.out(0, "TS Server stopped.");
    }

    /**
     * Sleeps for the given number of seconds, so 3 becomes 3000 ms; an interrupt only ends the
     * sleep early.
     */
    private static void pause(int seconds) {
        try {Thread.currentThread().sleep(seconds*1000);}
        catch (InterruptedException e) {}
    }

    /**
     * Listener loop. It opens the server socket, starts checkpointing and the HTTP server, then
     * accepts connections and starts one TSIOHandler per socket. It returns on a failed bind
     * (after setting _exit), once _exit is seen, or on an I/O error from accept.
     */
    public void run() {
    
        connectCounter = 0;

        if (_serverThread == null) {
            // Covers run being called on a thread other than the one main creates, so interrupts
            // from exit and shutdown still reach the listener.
            _serverThread = Thread.currentThread();
        }

        try {
            _serverSocket = new ServerSocket(port);
        } catch (IOException e) { // Most likely already running on port
            Debug.out(0, "Unable to access port "+port+"; Another instance of TSpaces may be running.");
            _exit = true;
            return;
        }
        
        // Checkpointing and HTTP start only after the port is bound, so an instance that fails to
        // bind never starts them.
        if (_checkpointManager != null) {
            _checkpointManager.start();
        }

        if (httpServer != null) {
            httpServer.start();
        }

        TSIOHandler tsd = null; // object to be spawned
        try {
            while (true) {
                Socket incoming = null; // for accept
                    try {
                        incoming = _serverSocket.accept();
                    }
                    catch (InterruptedIOException e) {
                        // shall we exit?
                        if (_exit) { // signal to completely shutdown
                            // An interrupted accept is retried unless _exit has been set.
                            Debug.out("Server ending.");
                            return; // done with this thread
                        }
                        else continue; // keep looping
                    }

                // A socket accepted after _exit is set gets no handler; the loop ends.
                if (_exit) { // signal to completely shutdown
                    Debug.out(0, "Server ending.");
                    return; // done with this thread
                }

                // While shutdown is in progress, accepted sockets get no handler, so no new
                // connections join the group being drained.
                if (_shutdown) { // signal to end incoming connections
                    Debug.out(0,"Connection refused. Shutdown in progress");
                    continue;
                }

                if (Debug.ON) {
                    Debug.out("Spawning connection "+connectCounter);
                }
                // Each handler runs in _handlerGroup over the Galaxy space and receives the
                // counter as its number, starting at 0.
                tsd = new TSIOHandler(incoming, connectCounter, _galaxyTS, _handlerGroup);
                tsd.start();
                connectCounter++;
            }
        }
        catch (IOException ioe) { // socket problem
            Debug.out(ioe);
            // Any other socket failure prints the localized TSServerIOE message with the exception
            // text and ends the listener; _exit is not changed here.
            Object[] args = { ioe.getMessage() };
            System.err.println(MessageFormat.format(
                TSException.getBundle().getString("TSServerIOE"), args));
            pause(3);
            return;
        }
    }

    /**
     * Builds the access-control state in the Admin space. It takes or loads the ACL database and
     * makes sure the admin group, the admin user and anonymous exist. It creates Galaxy and Admin
     * ACLs that give the admin user read, write and admin, sets up the default and create ACLs,
     * and writes the user table and ACL database back to the space and the backup files. It must
     * run after setupAuthentication, whose AuthChecker and _userTable it uses.
     */
    private void setupAccessControl()
                    throws TupleSpaceException, LMAbortedException {

        String AdminGroup = "AdminGroup";
        String AdminUser = "sysadmin";
        String AdminPassword = "";

        if (!_CHECK_PERMISSIONS) { // may already be set by the -A option
            _CHECK_PERMISSIONS =
                 _Config.getBooleanValue("AccessControl", "CheckPermissions",
                            false); // Default is False
        }

        if (!_CHECK_PERMISSIONS) {
            Debug.out(0, "Access Control checking is disabled");
        }

        // priority is: CmdLine value, Configuration, internal default
        if (_AdminUser == null) {
            AdminUser = _Config.getStringValue("AccessControl", "AdminUser", AdminUser);
            _AdminUser = AdminUser;
        }
        else {
            AdminUser = _AdminUser;
        }

        // priority is: CmdLine value, Configuration, internal default
        if (_AdminPassword == null) {
            // The password falls back to an empty string when neither -a nor the configuration
            // supplies one.
            AdminPassword = _Config.getStringValue("AccessControl", "AdminPassword", AdminPassword);
        }
        else {
            AdminPassword = _AdminPassword;
        }

        AdminGroup = _Config.getStringValue("AccessControl", "AdminGroup", AdminGroup);
        _aclDBFile = _Config.getStringValue("AccessControl", "AclBackup", "acldb.ser");
        
        Tuple template2 =
                new Tuple("ACLDB",
                    new Field(tsAclDBaseClass != null ? tsAclDBaseClass
                            : (tsAclDBaseClass = loadClass("com.ibm.tspaces.ac.TsAclDBase"))));

        // Take removes the ACLDB tuple, so the Write near the end replaces it instead of adding a
        // second copy.
        SuperTuple result2 = _adminTS.command("Take",
                            template2,
                            null, // no Transaction
                            null, // no timeout
                            "SuperUser");

        if (result2 != null) {
            _aclDB = (TsAclDBase)result2.getField(1).getValue();
        }

        // When the space holds no database tuple, the backup file is read unless -B asked for a
        // reset.
        if (_aclDB == null && !_reset) {
            _aclDB = TsAclDBase.readAclDBaseFile(_aclDBFile);
        }

        // Only a brand-new database stores the admin password here; an existing one keeps its
        // credentials unless the admin user is missing below.
        if (_aclDB==null) {
            _aclDB = new TsAclDBase();
            _aclDB.initDBase();
            _AuthChecker.storePassword(AdminUser,AdminPassword);
        }

        Group topGroup = _aclDB.getTopGroup();

        Principal admingrp = _aclDB.getPrincipal(AdminGroup);

        // The admin group is added under the top group only once; on later starts the saved
        // principal is reused.
        if (admingrp == null) {
            admingrp = AclFactory.createPrincipal(AdminGroup);
            topGroup.addMember(admingrp);
            _aclDB.putPrincipal(admingrp);
        }

        /***********************
        * Create the default admin user
        ************************/
        Principal adminusr = _aclDB.getPrincipal(AdminUser);
        // If the database lacks the admin user, it is recreated inside the admin group and its
        // password is set to the current admin password.
        if (adminusr == null) {
            Debug.out(0, "Warning: No Admin User was defined. Will redefine");
            adminusr = AclFactory.createPrincipal(AdminUser);
            ((Group)admingrp).addMember(adminusr);
            _aclDB.putPrincipal(adminusr);
            // force password
            _AuthChecker.storePassword(AdminUser, AdminPassword);
        }
        /***********************
        * Create the anonymous user as a member of the top group
        ************************/
        Principal anonuser = _aclDB.getPrincipal("anonymous");
        // anonymous is added to the top group only when the database does not have it yet.
        if (anonuser == null) {
            anonuser = AclFactory.createPrincipal("anonymous");
            topGroup.addMember(anonuser);
            _aclDB.putPrincipal(anonuser);
        }


        /*
        * Create ACLs for the Galaxy Space and the Admin Space
        * Only if not already present
        * Will be all permissions to the admin user
        */
        try {
            // The admin user's entry grants read, write and admin; the same entry is used for both
            // the Galaxy and the Admin ACLs.
            Permission[] pArray = {
                                    AclFactory.DefaultPermissions.P_READ,
                                    AclFactory.DefaultPermissions.P_WRITE,
                                    AclFactory.DefaultPermissions.P_ADMIN
                                     };

            AclEntry adminEntry = AclFactory.createAclEntry(adminusr, pArray);


            Tuple template =
                new Tuple(
                        "ACL",
                        "Galaxy",
                        new Field(aclClass != null ? aclClass
                                : (aclClass = loadClass("java.security.acl.Acl"))));

            SuperTuple result = _adminTS.command("Read",
                    template,
                    null, // no Transaction
                    null, // no timeout
                    "SuperUser");

            if (result==null) { // not there already (and not from file)
                // The admin user is made the ACL owner, which java.security.acl requires of the
                // caller of addEntry; a NotOwnerException is logged and skips the rest of this
                // block.
                Acl aclGalaxy = AclFactory.createAcl("Galaxy", adminusr);
                aclGalaxy.addEntry(adminusr, adminEntry);
                Tuple galaxyACL =
                    new Tuple(
                                "ACL",
                                "Galaxy",
                                (Serializable)aclGalaxy);
                _adminTS.command("Write",
                            galaxyACL,
                            null, // no Transaction
                            null, // no timeout
                            "SuperUser");
            }

            template =
                new Tuple(
                        "ACL",
                        "Admin",
                        new Field(aclClass != null ? aclClass
                                : (aclClass = loadClass("java.security.acl.Acl"))));

            result = _adminTS.command("Read",
                    template,
                    null, // no Transaction
                    null, // no timeout
                    "SuperUser");

            if (result == null) { // not there already (and not from file)
                Acl aclAdmin = AclFactory.createAcl("Admin", adminusr);
                aclAdmin.addEntry(adminusr, adminEntry);

                Tuple adminACL =
                    new Tuple(
                            "ACL",
                            "Admin",
                            (Serializable)aclAdmin);
                _adminTS.command("Write",
                            adminACL,
                            null, // no Transaction
                            null, // no timeout
                            "SuperUser");
            }

        }
        catch (NotOwnerException e) {
            Debug.out(0, e);
        }

        // The default and create ACLs are set up after the admin user exists, because both look it
        // up as their owner.
        setupDefaultAcl ();
        setupCreateAcl ();

        // Write back the UserTable and ACL DBase taken earlier
        _adminTS.command("Write",
            new Tuple("UsersTable", _userTable),
            null, // no Transaction
            null, // no timeout
            "SuperUser");

        // Both tuples were removed earlier with Take, so these Writes put one copy of each back.
        _adminTS.command("Write",
            new Tuple(
                    "ACLDB",
                    _aclDB),
            null, // no Transaction
            null, // no timeout
            "SuperUser");

        // Also write to back-up files
        AuthChecker.writeUserFile(_passwordFile, _userTable);
        // The backup files let a later start that finds no tuples in the Admin space rebuild users
        // and ACLs, unless -B is given.
        TsAclDBase.writeAclDBaseFile(_aclDBFile, _aclDB);

        // Looks up the Users principal only to print it in debug output.
        Principal Users = AclFactory.getPrincipal("Users");
        Debug.out(Users);
    }


    
    /**
     * Loads the user table, preferring the copy in the Admin space, then the PasswordBackup file,
     * then a new empty table, and installs it in a new AuthChecker. The UsersTable tuple is taken
     * rather than read, and setupAccessControl writes it back.
     */
    private void setupAuthentication()
            throws TupleSpaceException, LMAbortedException {
        /*
        * Read the password file location from the configuration
        */
        _passwordFile = _Config.getStringValue("AccessControl", "PasswordBackup", "passwd.ser");

        /* 
         * Take the user table from the Admin space, else read the
         * backup file unless resetting
         */
        Tuple template =
                new Tuple("UsersTable",
                new Field(hashtableClass != null ? hashtableClass
                        : (hashtableClass = loadClass("java.util.Hashtable"))));

        SuperTuple result = _adminTS.command("Take",
                template,
                null, // no Transaction
                null, // no timeout
                "SuperUser");

        if (result != null) {
            _userTable = (Hashtable)result.getField(1).getValue();
        }

        if (_userTable==null && !_reset) {
            _userTable = AuthChecker.readUserFile(_passwordFile);
        }

        if (_userTable == null) {
            // The new empty table has initial capacity 100 and load factor 0.75, so it grows past
            // 75 entries.
            _userTable = new Hashtable(100,(float).75);
        }

        _AuthChecker = new AuthChecker();
        _AuthChecker.setUsers(_userTable);
        // Stores an empty password for anonymous on every start.
        _AuthChecker.storePassword("anonymous", "");
    }


    /**
     * Reads Create_Acl from the Admin space. If it is absent, the method builds it from the
     * createACL configuration lines, or from a default entry that gives Users create permission,
     * with the admin user as owner, and writes it back. Any exception is logged and setup
     * continues without rethrowing.
     */
    private void setupCreateAcl() throws LMAbortedException {

        try {


            Tuple template =
                new Tuple(
                        "ACL",
                        CREATE_ACL,
                        new Field(aclClass != null ? aclClass
                                : (aclClass = loadClass("java.security.acl.Acl"))));

            SuperTuple result = _adminTS.command("Read",
                            template,
                            null, // no Transaction
                            null, // no timeout
                            "SuperUser");

            if (result != null) {
                _createAcl = (Acl)result.getField(2).getValue();
            }

            if (_createAcl == null) { // Only set if not already stored

                AclEntry[] entries = null;
                // Holds at most 100 configuration lines; a 101st would overflow the array and end
                // in the catch below.
                String lines[] = new String[100];
                Enumeration attributes =
                    _Config.getAttributes("createACL");
                int n=0;
                while(attributes.hasMoreElements()) {
                    lines[n++] = (String)  attributes.nextElement();
                }

                if (n != 0) { // got something from config file
                    entries = new AclEntry[n];
                    for (int i=0; i < n; i++) {
                        String name = null;
                        Vector permissions = new Vector(5);
                        boolean negative = false;
                        // Each line is a principal name followed by permission names, and a !
                        // token anywhere marks the whole entry as negative; the line "Users ! P1
                        // P2" gives a negative entry for Users with permissions P1 and P2.
                        StringTokenizer st = new StringTokenizer(lines[i]);
                        name = (String)st.nextElement();
                        while(st.hasMoreElements()) {
                            String next = (String)st.nextElement();
                            if (next.equals("!")) {
                                negative = true;
                                continue;
                            }
                            else {
                                permissions.addElement(next);
                            }
                        }

                        int np = permissions.size();
                        Permission[] pArray = new Permission[np];
                        for (int j=0; j<np; j++) {
                            pArray[j] =
                                AclFactory.createPermission((String)permissions.elementAt(j));
                        }
                        entries[i] =
                            AclFactory.createAclEntry(name, pArray);
                        if (negative) entries[i].setNegativePermissions();
                    }
                }
                else { // no create ACL in config file
                    entries = new AclEntry[1];
                    //default is create only for Users
                    entries[0] = 
                        AclFactory.createAclEntry("Users",
                                                    AclFactory.DefaultPermissions.P_CREATE);
                }

                // Relies on _AdminUser, which setupAccessControl has set before calling this.
                Principal adminusr = _aclDB.getPrincipal(_AdminUser);
                _createAcl = AclFactory.createAcl(CREATE_ACL, adminusr, entries);
                Tuple createAclTuple =
                        new Tuple(
                                    "ACL",
                                    CREATE_ACL,
                            (Serializable)_createAcl);

                _adminTS.command("Write",
                            createAclTuple,
                            null, // no Transaction
                            null, // no timeout
                            "SuperUser");

            }
            Debug.out("Create_ACL="+_createAcl);
        }

        catch (Exception e) {
            Debug.out(0, e);
        }
    }

    /**
     * Reads Default_Acl from the Admin space. If it is absent, the method builds it from the
     * defaultACL configuration lines, or from a single entry giving Users the combined read, write
     * and create permissions, with the admin user as owner, and writes it back. Parsing follows
     * the same rules as setupCreateAcl, and exceptions are only logged.
     */
    private void setupDefaultAcl() throws LMAbortedException {
        try {
            Tuple template =
                new Tuple(
                        "ACL",
                        DEFAULT_ACL,
                        new Field(aclClass != null ? aclClass
                                : (aclClass = loadClass("java.security.acl.Acl"))));

            SuperTuple result = _adminTS.command("Read",
                            template,
                            null, // no Transaction
                            null, // no timeout
                            "SuperUser");

            if (result != null) {
                _defaultAcl = (Acl)result.getField(2).getValue();
            }

            if (_defaultAcl == null) { // Only set if not already stored
                AclEntry[] entries = null;
                // Holds at most 100 lines, as in setupCreateAcl.
                String lines[] = new String[100];
                Enumeration attributes =
                    _Config.getAttributes("defaultACL");
                int n=0;
                while(attributes.hasMoreElements()) {
                    lines[n++] = (String)  attributes.nextElement();
                }

                if (n != 0) { // got something from config file
                    entries = new AclEntry[n];
                    for (int i=0; i < n; i++) {
                        String name = null;
                        Vector permissions = new Vector(5);
                        boolean negative = false;
                        // The first token names the principal; a ! token makes the entry negative
                        // and is not itself treated as a permission.
                        StringTokenizer st = new StringTokenizer(lines[i]);
                        name = (String)st.nextElement();
                        while(st.hasMoreElements()) {
                            String next = (String)st.nextElement();
                            if (next.equals("!")) {
                                negative = true;
                                continue;
                            }
                            else {
                                permissions.addElement(next);
                            }
                        }

                        int np = permissions.size();
                        Permission[] pArray = new Permission[np];
                        for (int j=0; j<np; j++) {
                            pArray[j] =
                                AclFactory.createPermission((String)permissions.elementAt(j));
                        }
                        entries[i] =
                            AclFactory.createAclEntry(name, pArray);
                        if (negative) entries[i].setNegativePermissions();
                    }
                }
                else { // no default ACL in config file
                    entries = new AclEntry[1];
                    // default is RWC for Users
                    entries[0] = 
                        AclFactory.createAclEntry("Users",
                                                    AclFactory.DefaultPermissions.P_RWC);
                }

                // The owner lookup relies on _AdminUser having been set by setupAccessControl.
                Principal adminusr = _aclDB.getPrincipal(_AdminUser);
                _defaultAcl = AclFactory.createAcl(DEFAULT_ACL, adminusr, entries);
                Tuple defaultAclTuple =
                        new Tuple(
                                    "ACL",
                                    DEFAULT_ACL,
                            (Serializable)_defaultAcl);

                _adminTS.command("Write",
                            defaultAclTuple,
                            null, // no Transaction
                            null, // no timeout
                            "SuperUser");

            }
            Debug.out("Default_ACL="+_defaultAcl);
        }

        catch (Exception e) {
            Debug.out(0, e);
        }
    }

    /**
     * Starts an orderly stop and returns at once. New connections are refused; then a
     * ShutdownThread waits a second, asks every TSIOHandler to shut down, waits time/2 seconds,
     * and repeats once for any handlers still active. It then stops and joins the checkpoint
     * manager, sets _exit and interrupts the listener. With time 20 each handler wait is 10
     * seconds; odd values round down, so 5 gives 2-second waits.
     */
    public synchronized void shutdown(int time_) {
        final int time = time_;
        Debug.out("Shutdown invoked");
        _shutdown = true;
        // Makes main check _exit every second instead of every ten.
        _shutdownWaittime = 1;
        
        Thread inner = new Thread(new Runnable() {
            public void run() {
                pause(1); // wait a second
                int n = TSServer._TSServer.getHandlerCount();
                if (n > 0) { // connections must drain
                    /*
                    * Shutdown Phase 1. Tell the handlers to shut down
                    */
                    Debug.out("Shutdown Phase 1");
                    // The array is sized from the active count; threads started after the count
                    // are left out, and unused slots stay null, which the instanceof test skips.
                    Thread[] list = new Thread[n];
                    _handlerGroup.enumerate(list);

                    for (int i=0; i < n; i++ ) {
                        if (list[i] instanceof TSIOHandler) {
                            TSIOHandler tsio = (TSIOHandler)list[i];
                            tsio.shutdown();
                        }
                    }
                    // Integer division halves the total wait between the two phases.
                    pause(time/2);  // give the handlers time to finish
                    Debug.out(TSServer.this.status());
                    n = TSServer._TSServer.getHandlerCount();
                    if (n > 0) { // connections must drain
                        /*
                        * Shutdown Phase 2. Tell the remaining handlers again
                        */
                        Debug.out("Shutdown Phase 2");
                        list = new Thread[n];
                        _handlerGroup.enumerate(list);

                        for (int i=0; i < n; i++ ) {
                            if (list[i] instanceof TSIOHandler) {
                                TSIOHandler tsio = (TSIOHandler)list[i];
                                tsio.shutdown();
                            }
                        }
                        pause(time/2);  // give the handlers time to finish
                    }
                }

                if (_checkpointManager != null) {
                    Debug.out(0,"Shutdown Checkpoint Phase");
                    _checkpointManager.shutdown();
                    try {
                        // Waits for the checkpoint thread to end before _exit lets main call
                        // System.exit; an interrupt just ends the wait.
                        _checkpointManager.join();
                    } catch (InterruptedException e) {
                    }
                }
                _exit = true;
                // The interrupt lets the listener leave a blocked accept and see _exit.
                if (_serverThread != null) _serverThread.interrupt();
                 Debug.out("Shutdown complete");

            }
            }, "ShutdownThread");
        inner.start();
    }

    /**
     * Installs an RMISecurityManager if no security manager is set, then binds a TSRMIHandler over
     * the Galaxy space under the TSServer name on the local registry, replacing any earlier
     * binding. Binding failures are only logged, not thrown.
     */
    public void startRMIServer() throws RemoteException {
        if(System.getSecurityManager () == null)
            System.setSecurityManager(new RMISecurityManager());
        String  name = "//localhost/TSServer";
        try {
            TSRMIHandler remServer = new TSRMIHandler (_galaxyTS);
            Naming.rebind(name, remServer);
            Debug.out(0, "Remote Server bound");
        }
        catch (Exception e) {
            Debug.out(e);
        }
    }

    /**
     * Reports the total and active connections, one status line per active TSIOHandler, and the
     * lock and transaction managers' descriptions. It reads the static _TSServer instance, so it
     * describes the most recently constructed server.
     */
    public String status() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("TSServer: ");
        int n = _TSServer.getHandlerCount();
        sb.append(" Connections "+" Total:  "+_TSServer.connectCounter);
        sb.append(" Active:  "+n+"\n");
        if (n > 0) { // list the active handlers
            sb.append("Active handler tasks="+n+"\n");
            Thread[] list = new Thread[n];
            _handlerGroup.enumerate(list);
            for (int i=0; i < n; i++ ) {
                if (list[i] instanceof TSIOHandler) {
                    TSIOHandler tsio = (TSIOHandler)list[i];
                    sb.append(tsio.status() + "\n");
                }
            }
        }
        sb.append(_lockManager.toString());
        sb.append(_transManager.toString());
        return sb.toString();
    }

    /**
     * Gives the host name and main port, so a host named alpha on the default port yields
     * "TSServer: alpha:8200".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("TSServer: ");
        sb.append(hostName+":"+port);
        return sb.toString();
    }

    /**
     * Class objects looked up once through loadClass and reused when building template Fields;
     * each stays null until first needed.
     */
    static Class hashtableClass; // cached class lookup
    static Class tsAclDBaseClass; // cached class lookup
    static Class aclClass; // cached class lookup

    /**
     * Printed on any command-line error; each option value must be a separate argument following
     * its flag.
     */
    private static void usage() {
        System.out.println("Usage:");
        System.out.println("[-c Configuration File]     Specify path/name of Configuration File");
        System.out.println("[-a password]               Specify sysadmin password");
        System.out.println("[-D]                        Enable Debug output");
        System.out.println("[-Dmax]                     Enable maximum Debug output");
        System.out.println("[-S]                        Starts the HTTP Server interface");
        System.out.println("[-A]                        Enable Admin functions via HTTP Server");
        System.out.println("[-b]                        boot TSpaces from scratch");
        System.out.println(
            "[-B]                        boot TSpaces and user info from scratch");
        System.out.println("[-d writabledirectory]      specify a checkpoint directory");
        System.out.println("[-i double]                 specify a checkpoint interval");
        System.out.println("[-p port#]                  specify a port number");
        System.out.println("[-noprompt]                 disable the subcommand prompt");
        System.out.println("Note: The spaces after the option flag are required");
    }
}
