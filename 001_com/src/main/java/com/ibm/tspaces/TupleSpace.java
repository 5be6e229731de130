package com.ibm.tspaces;

import com.ibm.tspaces.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLSession;

/**
* Main tuple space interface used for all tuple space operations. All the methods
* in this class map to tuple space commands of some remote tuple space. These commands are
* forwarded to a TSCmd instance which sends them to the server for processing
* and receives the results of the command.
* <p>
* The default TSCmd implementation is <code>com.ibm.tspaces.TSCmdSocketImpl</code>.
* Another implementation, for example one that uses SOAP calls, can be selected
* for all later TupleSpace creations with the {@link #setTSCmdImpl(String) setTSCmdImpl()} method:
* <pre>
*    TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSoapImpl");
* </pre>
* Subsequent TupleSpace constructors using the <code>TupleSpace(String, String, int, ...)</code>
* version will return TupleSpaces which use this new TSCmd implementation.
*/

public class TupleSpace
{

  /**
  * Version of tuple space
  */
  public static final String _VERSION = "3.1.0 Beta Nov 15, 2003";

  /**
  * Db Type Memory Mapped
  */
  public static final String _DBTYPE_MMDB = "MMDB";

  /**
  * Db Type SmallDB flat files
  */
  public static final String _DBTYPE_SMALLDB = "SmallDB";

  /**
  * Db Type jdbc
  */
  public static final String _DBTYPE_JDBCDB = "JDBCDB";

  /**
  * default db type
  */
  public static final String _DEFAULT_DBTYPE = _DBTYPE_MMDB;

  /**
  * This is the name of default tuple space
  */
  public static final String DEFAULTNAME  = "DefaultTS";

  /**
  * Default Proxy port
  */
  public static final int DEFAULT_PROXY_PORT = 8080; // 8080

  /**
  * The default host machine name
  */
  public static final String DEFAULT_HOST = "localhost";

  /**
  * The default port for tuple space
  */
  public static final int DEFAULT_PORT = 8200; // 8200

  /**
  * The default SSL port for tuple space
  */
  public static final int DEFAULT_SSL_PORT = 8202; // 8202

  /**
  * The default host machine name for the original API
  */
  public static final String DEFAULTHOST  = DEFAULT_HOST;

  /**
  * The portname for the original API
  */
  public static final int    DEFAULTPORT  = DEFAULT_PORT;

  // return an exception
  public static final String EXCEPTION    = "Exception";
  // everything okay
  public static final String OK           = "OK";

  public static final boolean _DEFAULT_PERSISTENCE = true;

  /**
  * Galaxy tuplespace name
  */
  public static final String _GALAXY_TSNAME = "Galaxy";

  /**
  * The default Admin tuplespace name
  */
  public static final String _ADMIN_TSNAME = "Admin";  

  
  /**
  * These strings specify which tuple space server command to execute
  */
  public static final String WRITE        = "Write";
  public static final String TAKE         = "Take";
  public static final String READ         = "Read";
  public static final String WAITTOTAKE   = "WaitToTake";
  public static final String WAITTOREAD   = "WaitToRead";
  public static final String DELETE       = "Delete";
  public static final String UPDATE       = "Update";
  public static final String DELETETUPLEBYID = "DeleteTupleById";
  public static final String READTUPLEBYID   = "ReadTupleById";
  public static final String TAKETUPLEBYID   = "TakeTupleById";
  public static final String MULTIWRITE   = "MultiWrite";
  public static final String MULTIUPDATE  = "MultiUpdate";
  public static final String MULTIREAD    = "MultiRead";
  public static final String MULTITAKE    = "MultiTake";
  public static final String COUNT        = "Count";
  public static final String DELETEALL    = "DeleteAll";
  public static final String READALL      = "ReadAll";
  public static final String TAKEALL      = "TakeAll";
  public static final String COUNTALL     = "CountAll";
  public static final String TSEXISTS     = "TupleSpaceExists";
  public static final String EVENT_REGISTER     = "EventRegister";
  public static final String EVENT_DEREGISTER   = "EventDeRegister";
  public static final String STATUS       = "Status";
  public static final String TSCREATE     = "TSCreate";
  public static final String TSACCESS     = "TSAccess";
  public static final String TSDESTROY    = "TSDestroy";
  public static final String SHUTDOWN     = "Shutdown";
  public static final String INDEXCREATE  = "IndexCreate";
  public static final String INDEXDESTROY = "IndexDestroy";
  public static final String INDEXSTATUS  = "IndexStatus";
  public static final String CHECKPOINT  = "CheckPoint";
  public static final String CLOSE  = "Close";
  public static final String PURGEWAIT  = "PurgeWait";
  public static final String ADDFACTORY  = "ADDFACTORY";
  public static final String ADDHANDLER   = "ADDHANDLER";
  public static final String SET_TSCLASSPATH = "Set_TSClassPath";
  public static final String WRITE_CLASS  = "WriteClass";
  public static final String READ_CLASS   = "ReadClass";
  public static final String TAKE_CLASS   = "TakeClass";
  public static final String SVR_PREPARE   = "Server Prepare";
  public static final String SVR_COMMIT       = "Server Commit";
  public static final String SVR_ABORT     = "Server Abort";
  public static final String TRACE    = "Trace";
  public static final String PING     = "Ping";
  public static final String SCAN     = "Scan";
  public static final String SCANALL  = "ScanAll";
  public static final String CONSUMINGSCAN = "ConsumingScan";
  public static final String ABORT = "Abort";
  public static final String EXPIRE  = "Expire";
  public static final String RHONDA  = "Rhonda";
  public static final String BEGINTRANS  = "BeginTrans";

  static public final String COMMAND_WAITTIME  = "CommandWaitTime";
  /**
   * Argument indexes for a EVENT Tuple
   * These fields will be one of the Fields in the ARGUMENT Tuple
   * passed in command register
   */
  public static final int EVENT_COMMAND_FLD =   0;
  public static final int EVENT_TUPLE_FLD   =   1;
  public static final int EVENT_SEQ_FLD     =   2;
  public static final int EVENT_ACTION_FLD  =   3;



  public static final String _DEFAULT_USER      = "anonymous";
  public static final String _DEFAULT_PASSWORD  = "";

  /**
  * Tuple and index values for tuples returned from TSCmd.command(...)
  */
  public static final int TS_NAME       = 0;  // name of space command sent to
  public static final int TS_CMD        = 1;  // command string
  public static final int TS_ARG        = 2;  // argument tuple for command
  public static final int TS_STATUS_CODE  = 0;
  public static final int TS_RETURN_VALUE = 1;


  /**
  * These status is returned from calling TupleSpace.status(String).
  */
  public static final String RUNNING      = "Running";
  public static final String NOT_RUNNING  = "NotRunning";


  // Number of connection tries used by reconnect()
  protected static final int DEFAULTCONNECTTRIES = 1;
  private static int _connectionTries = DEFAULTCONNECTTRIES;

  // connection wait time in seconds
  private static final int DEFAULTWAITTIME = 60; // one minute
  private static int _connectionWaitTime = DEFAULTWAITTIME;

  /**
  * This is the name of top group.
  */
  public static final String _TOP_GROUP = "TopGroup";

  // sequence number for event registrations
  static int _sequenceNumber = 1;

  // The TSCmd connections, keyed by server:port:connection sequence number.
  // TupleSpaces that connect to the same server share one TSCmd instance;
  // the connections are closed by the cleanup methods of this class.
  final static HashMap _tsCmdConnections = new HashMap(16);
 
  // default user name and password for new connections
  protected static String _defaultUserName = _DEFAULT_USER;
  protected static String _defaultPassword = _DEFAULT_PASSWORD;

  // Transaction command types
  public static final int _STAND_ALONE_CMD = 1;
  public static final int _FIRST_CMD = 2;
  public static final int _NORMAL_CMD = 3;
  public static final int _DIST_CMD = 4;

    static boolean _appletEnvironment   = false;
    static boolean _callbackThreads     = false;
    static boolean _newServerConnection = false;

    // A sequence number that increments every time the connection implementation
	// changes to ensure a new TSCmd connection object
	static int _ServerConnectionSeq = 0;

	// The TSCmd implementation, set to "com.ibm.tspaces.TSCmdSocketImpl" 
	// for socket clients
	static String _tsCmdImplName = "com.ibm.tspaces.TSCmdSocketImpl";

  protected static String _tsProxyServer = null;

  /**
   * The tuplespace name.
   */
    protected String        _tsName = DEFAULTNAME;

    protected String        _tsServer = DEFAULT_HOST;

    protected int           _tsPort = DEFAULT_PORT;

    protected String        _userName    = null;
    
    protected String        _password    = null;
    
    protected boolean       _userNameAlreadyUsed = false;

    protected final Vector    _currTransactions = new Vector(16);

    private long _startTime;

    /**
     * Transaction used for all commands of this space
     */
    Transaction _enclosingTransaction = null;

    /**
     * Transaction command implementation
     */
    TSCmd _tsCmd = null;

    /**
     * The additional space structure
     */
     SpaceInfo _spaceInfo = null;

	  // per tuple space timeout
    private int _commandWaitTime = -1;

    static boolean _tsDebug = false;

    // Loads a class by name, used for the cached class references below
    static Class lookupClass(String name)
    {
      Class localClass = null;
      try {
        localClass = Class.forName(name);
      }
      catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
      }
      return localClass;
    }

    static Class superTupleClass;
    static Class configTupleClass;
    static Class stringClass;
    static Class integerClass;

    /**
     * TupleSpace constructor
     */
    public TupleSpace(
                       final String name_,            // tuple space's name
                       final String tsServer_,        // tuple space's host server
                       final int tsPort_,             // tuple space's port
                       final ConfigTuple configuration_, // tuple space's wanted configuration
                       final SuperTuple accessPermissions_, // tuple space's group permission
                       final String userName_,        // tuple space's user
                       final String password_        // tuple space's password
                     ) throws TupleSpaceException
    {
      _tsServer  = tsServer_;
      _tsPort   = tsPort_;
      
      // save the username and password for later access
      if (userName_ != null) {
          _userName = userName_;
      } else {
          _userName = _defaultUserName;
      }
      if (password_ != null) {
          _password = password_;
      } else {
          _password = _defaultPassword;
      }
      
      // get a shared or new connection to the server
      _tsCmd = getCmdImpl(tsServer_, tsPort_, _userName, _password, configuration_);

        setup(name_,
                 _tsCmd,
                 configuration_,
                 accessPermissions_
                 );
    }
    
    /**
     * TupleSpace constructor
     */
    public TupleSpace(String name_, // tuple space's name
                       TSCmd tsCmd_,        // connection to the tuple space server
                       SuperTuple configuration_, // tuple space's wanted configuration
                       SuperTuple accessPermissions_ // tuple space's group permission
                     ) throws TupleSpaceException
    {
        setup(name_, tsCmd_, configuration_, accessPermissions_);
    }

    /**
    * Create handle to default space with basic default configuration.
    */
    public TupleSpace() throws TupleSpaceException
    {
      this(DEFAULTNAME, DEFAULTHOST, DEFAULTPORT, (ConfigTuple) null, null, null, null);
    }

    /**
    * Create handle to default space on default host with configuration.
    */
    public TupleSpace( ConfigTuple configuration_ ) throws TupleSpaceException
    {
      this(DEFAULTNAME, DEFAULTHOST, DEFAULTPORT, configuration_, null, null, null);
    }

    /**
    * Create handle to named space on default host.
    */
    public TupleSpace( String name_ ) throws TupleSpaceException
    {
      this(name_, DEFAULTHOST, DEFAULTPORT, (ConfigTuple) null, null, null, null);
    }

    /**
    * Create handle to named space on default host with user name and password.
    */
    public TupleSpace( String name_, String userName_, String password_ ) throws TupleSpaceException
    {
      this(name_, DEFAULTHOST, DEFAULTPORT, (ConfigTuple) null, null, userName_, password_);
    }
    
    public TupleSpace( String name_, ConfigTuple configuration_ ) throws TupleSpaceException
    {
      this(name_, DEFAULTHOST, DEFAULTPORT, configuration_, null, null, null);
    }

    public TupleSpace(String name_, ConfigTuple configuration_, String userName_, String password_) throws TupleSpaceException
    {
      this(name_, DEFAULTHOST, DEFAULTPORT, configuration_, null, userName_, password_);
    }
    /**
    * Create handle to named space on remote host.
    */
    public TupleSpace( String name_, String tsServer_ ) throws TupleSpaceException
    {
      this(name_, tsServer_, DEFAULTPORT, (ConfigTuple) null, null, null, null);
    }

    public TupleSpace( String name_, String tsServer_, String userName_, String password_) throws TupleSpaceException
    {
      this(name_, tsServer_, DEFAULTPORT, (ConfigTuple) null, null, userName_, password_);
    }

    public TupleSpace( String name_, String tsServer_, ConfigTuple configuration_ ) throws TupleSpaceException
    {
      this(name_, tsServer_, DEFAULTPORT, configuration_, null, null, null);
    }

    public TupleSpace( String name_, String tsServer_, ConfigTuple configuration_, String userName_, String password_ ) throws TupleSpaceException
    {
      this(name_, tsServer_, DEFAULTPORT, configuration_, null, userName_, password_);
    }    

    /**
    * Create handle to named space on remote host and port.
    */
    public TupleSpace( String name_, String tsServer_, int tsPort_ ) throws TupleSpaceException
    {
      this(name_, tsServer_, tsPort_, (ConfigTuple) null, null, null, null);
    }


    public TupleSpace( String name_, String tsServer_, int tsPort_, String userName_, String password_ ) throws TupleSpaceException
    {
      this(name_, tsServer_, tsPort_, (ConfigTuple) null, null, userName_, password_);
    }

    public TupleSpace( String name_, String tsServer_, int tsPort_, ConfigTuple configuration_ ) throws TupleSpaceException
    {
      this(name_, tsServer_, tsPort_, configuration_, null, null, null);
    }

    public TupleSpace( String name_, String tsServer_, int tsPort_, ConfigTuple configuration_, String userName_, String password_ ) throws TupleSpaceException
    {
      this(name_, tsServer_, tsPort_, configuration_, null, userName_, password_);
    }

    public TupleSpace( String name_, String tsServer_, int tsPort_, ConfigTuple configuration_, Tuple accessPermissions_ ) throws TupleSpaceException
    {
      this(name_, tsServer_, tsPort_, configuration_, accessPermissions_, null, null);
    }


    protected void finalize()
    {
      if (Debug.ON) {
        Debug.out(new StringBuffer("TupleSpace.finalize: ").append(this).toString());
      }
    }


    private void setup(
                        final String name_,
                        final TSCmd tsCmd_,
                        final SuperTuple configuration_,
                        final SuperTuple accessPermissions_
                      ) throws TupleSpaceException
    {
      if (!isValidTSName(name_)) {
        throw new TupleSpaceException("BadTSName");
      }
      
      _tsName = name_;

      // local reference to proxy transport object to tuple spaces server
      _tsCmd = tsCmd_;

      // The space is attached to the connection before the create command, so a failing create
      // leaves it listed on that connection.
      _tsCmd.addTupleSpace(this);

      _startTime = System.currentTimeMillis();

      Transaction initTrans = null; 

      Boolean createOnly = Boolean.FALSE;

      // holder for the result tuple instance
      SuperTuple result = null;

PROCEDURE_CALL:
      {
        try {
          // createOnly is false here, so the command opens an existing space or creates it;
          // createSpace sends true to ask only for creation.
          result = _tsCmd.command(TSCREATE,
                                  new Tuple(name_,
                                            new Field(TupleSpace.superTupleClass == null ? 
                                                      TupleSpace.superTupleClass = lookupClass("com.ibm.tspaces.SuperTuple") : 
                                                      TupleSpace.superTupleClass, configuration_),
                                            new Field(TupleSpace.superTupleClass == null ? 
                                                      TupleSpace.superTupleClass = lookupClass("com.ibm.tspaces.SuperTuple") : 
                                                      TupleSpace.superTupleClass, accessPermissions_),
                                            createOnly),
                                  TupleSpace._GALAXY_TSNAME,
                                  initTrans,
                                  0L
                                  );
        }
        catch (TupleSpaceException tsae) {
          Debug.out(0,tsae.getMessage());
          if (Debug.ON) { Debug.out(0, tsae); }
          throw tsae;
          
        }
        catch (Exception ex) {
          Debug.out(0, ex);
          throw new TupleSpaceException("TSPACE_EXC0001", ex);
        }
      }
      
      if (result != null) {
        // The server may return a SpaceInfo in the status field; otherwise one is built from the
        // host and port given.
        Object spaceInfo = result.getField(TS_STATUS_CODE).getValue();
        if (spaceInfo instanceof SpaceInfo) {
          _spaceInfo = (SpaceInfo) spaceInfo;
        }
      }

      if (_spaceInfo == null) {
        ServerInfo server = new ServerInfo(_tsServer, _tsPort);
        _spaceInfo = new SpaceInfo(name_, server);
      }
      
      // Set only after a successful create, since any exception above leaves the constructor.
      _userNameAlreadyUsed = true;
    }

    public static String getVersion()
    {
      return _VERSION;
    }

    /**
     * Set the default user name for the tuple space
     */
    public static void setUserName( String name_ )
    {
      _defaultUserName = name_;
    }

    /**
    * Set the default password for the tuple space
    */
    public static void setPassword( String pass_ )
    {
      _defaultPassword = pass_;
    }

    /**
    * Internal use - returns true is the name can be used as a tuplespace name
    * @param name_ The tuple space name to test
    * @return true if valid Tuple space name
    */
    public static final boolean isValidTSName( final String name_ )
    {
      // An empty name passes this check; a null name throws NullPointerException.
      for (int x = 0; x < name_.length(); x++) {
        char c = name_.charAt(x);
        // Only letters, digits and underscore are accepted, e.g. "My_TS1" passes and "my-ts"
        // fails.
        if (Character.isLetterOrDigit(c) || ('_' == c)) {
          // OK is alpha numeric or underscore
        }
        else {
          return false;
        }
      }
      return true;
    }


    /**
    * Set whether we are in an applet or application environment.
    */
    public static void appletEnvironment( boolean setting )
    {
      _appletEnvironment = setting;
    }

    /**
     * Set the number of times reconnect() tries to connect to the server.
     * Setting the number of tries to zero means keep trying until we connect.
     */
    public static void setConnectionTries( int connectionTries_ )
    {
      // Negative values are ignored and the old value kept; zero means unlimited tries in
      // reconnect().
      if (connectionTries_ >= 0) {
        _connectionTries = connectionTries_;
      }
    }

    /**
    * Return the number of connection tries
    * @return the number of connection tries
    */
    public static int getConnectionTries()
    {
      return _connectionTries;
    }

    /**
     * Set the connection wait time in seconds.
     * @param connectionWaitTime_ The number of seconds to wait.
     */
    public static void setConnectionWaitTime( int connectionWaitTime_ )
    {
      if (connectionWaitTime_ >= 0) {
        _connectionWaitTime = connectionWaitTime_;

      }
    }

    /**
    * Return the connection wait time in seconds.
    * @return the connection wait time in seconds
    */
    public static int getConnectionWaitTime()
    {
      return _connectionWaitTime;
    }


    /**
    * Returns true if tuple space found on DEFAULTPORT
    * @param tsName_ The name of tuplespace to test
    * @param tsServer_ The host to test tuplespace on
    * @return true if tuple space exists on server
    * @see #exists(String,String,int)
    */
    public static boolean exists( String tsName_, String tsServer_ ) throws TupleSpaceException
    {
      return exists(tsName_, tsServer_, DEFAULTPORT);
    }

    /**
    * Returns true if tuple space found on the given port
    * @param tsName_ The name of tuplespace to test
    * @param tsServer_ The host to test tuplespace on
    * @param tsPort_ The port number to test
    * @return true if tuple space exists on server
    * @see #exists(String,String)
    */
    public static boolean exists( String  tsName_,
                                  String  tsServer_,
                                  int   tsPort_
                                  ) throws TupleSpaceException
    {
      Transaction trans = null;
      
      if (!isValidTSName(tsName_)) {
        throw new TupleSpaceException("BadTSName");
      }

      Tuple arg = new Tuple(tsName_);

      // Use known user password for this call
      TSCmd tscmd = getCmdImpl(tsServer_, tsPort_, _defaultUserName, _defaultPassword);

      // The reply's first field is expected to be a Boolean; another type throws
      // ClassCastException.
      Tuple retValue = (Tuple) tscmd.command(TSEXISTS, arg, _GALAXY_TSNAME, trans, 0L);
      Boolean val = (Boolean) retValue.getField(0).getValue();
      // With per-request connections the connection is closed after use, since it would not be
      // reused.
      if (_newServerConnection) {
        cleanup(tscmd);
      }
      return val.booleanValue();
    }

    /**
    * Get the status of target host server's tuple space server
    *
    * @param tsServer_ the host name of the system
    * return the values in a tuple where ..
    *
    * <li>Running = server is running
    * <li>NotRunning server was not running
    */
    public static Tuple status( String tsServer_ ) throws TupleSpaceException
    {
      ServerInfo server = new ServerInfo(tsServer_);
      return status(server);
    }

    /**
    * Get the status of target host server's tuple space server
    *
    * @param tsServer_ the host name of the system
    * @param tsPort_ the system's port
    * return the values in a tuple where ..
    *
    * <li>Running = server is running
    * <li>NotRunning server was not running
    */
    public static Tuple status( String tsServer_, int tsPort_ ) throws TupleSpaceException
    {
      ServerInfo server = new ServerInfo(tsServer_, tsPort_);
      return status(server);
    }

    public static Tuple status( ServerInfo server_ ) throws TupleSpaceException
    {
      Tuple  retVal = new Tuple();

      try {
        TSCmd tscmd = getCmdImpl(server_,
                                 _defaultUserName,
                                 _defaultPassword,
                                 (ConfigTuple) null);

        retVal = (Tuple) tscmd.command(STATUS,
                                       new Tuple(server_),
                                       _GALAXY_TSNAME,
                                       (Transaction) null,
                                       0L
                                       );
        if (retVal == null) {
          throw new TupleSpaceException("NullReturn");
        }

        if (_newServerConnection) {
          cleanup(tscmd);
        }

      }
      catch (TupleSpaceException tsae) {
        // Any failure becomes a NotRunning reply carrying the exception, so this method does not
        // throw for an unreachable server.
        retVal = new Tuple();
        retVal.add( new Field( NOT_RUNNING ) );
        retVal.add( new Field( tsae ) );
      }
      return retVal;

    }

    /**
    * Return true if tuple space server is active.
    *
    * @param tsServer_ the tuple space's server host name
    * @return true the Tuple Space server Running on the host
    */
    public static boolean isActive( String tsServer_ ) throws TupleSpaceException
    {
      Tuple active = status(tsServer_, DEFAULTPORT);
      // Field TS_STATUS_CODE holds "Running" or "NotRunning"; any value other than NotRunning
      // counts as active.
      if (active.getField(TS_STATUS_CODE).getValue().equals(NOT_RUNNING)) {
        return false;
      }
      return true;
    }

    /**
    * Creates a new tuple space on the server.
    * @param name_ The tuple space name
    * @param tsServer_ The server host name
    * @param tsPort_ The port number to create space on
    * @param configuration_ The new instance's configuration
    * @param accessPermissions_ The access permissions of the new space
    * @param userName_ The user name
    * @param password_ The password of the user
    * @return the new TupleSpace instance
    */
    public static TupleSpace createSpace( String name_,
                                          String  tsServer_,
                                          int   tsPort_,
                                          ConfigTuple configuration_,
                                          SuperTuple accessPermissions_,
                                          String  userName_,
                                          String  password_
                                          ) throws TupleSpaceException
    {
      TupleSpace  space   = null;

  PROCEDURE:
      {
        if (!isValidTSName(name_)) {
          throw new TupleSpaceException("BadTSName");
        }

        TSCmd tscmd = getCmdImpl(tsServer_, tsPort_, userName_, password_);
        Transaction initTrans = null;

        try {
          // createOnly true asks the server only to create the space; the handle is then opened by
          // a normal constructor call.
          Boolean createOnly = Boolean.TRUE;
          Tuple argTuple = new Tuple(name_,
                                     new Field(configTupleClass == null ? 
                                               configTupleClass = lookupClass("com.ibm.tspaces.ConfigTuple") :
                                               configTupleClass, configuration_),
                                     new Field(superTupleClass == null ? 
                                               superTupleClass = lookupClass("com.ibm.tspaces.SuperTuple") :
                                               superTupleClass, accessPermissions_),
                                     createOnly);
          tscmd.command(TSCREATE, argTuple, _GALAXY_TSNAME, initTrans, (long) 0);
        }
        catch (TupleSpaceServerException tsse) {
          Debug.out(0,new StringBuffer("ServerException: ").append(tsse.getMessage()).toString());
          if (Debug.ON) { Debug.out(0, tsse); }
          throw tsse;

        }
        catch (Exception ex) {
		      Debug.out(0,ex.getMessage());
          throw new TupleSpaceException("TSPACE_EXC0001", ex);
        }

        if (_newServerConnection) {
          cleanup(tscmd);
        }
        // The handle is opened with default port configuration and without the given configuration
        // or permissions, which were already sent with the create.
        space = new TupleSpace(name_, tsServer_, tsPort_, userName_, password_);
      }
      return space;
  }

 /**
 	* Sets whether Callback calls are made on new threads.
  *
  * @see Callback
 	* @param callbackThreads_ Pass true if this Space will get its Callback calls on new threads
 	*/
	public static void setCallbackThreads( boolean callbackThreads_ )
	{
		_callbackThreads = callbackThreads_;
	}

  static synchronized int nextSequenceNumber()
  {
 	return _sequenceNumber++;
  }

  /**
   * Set the TSCmd implementation class. The implementation
   * must define a constructor with signature
   * <code>(String host, Integer port, String userName, String password, String key)</code>.
   * @param className_ the TSCmd implementation class name
   * <pre>
   *     com.ibm.tspaces.TSCmdSocketImpl - default implementation
   *     com.ibm.tspaces.TSCmdLocalImpl - implementation for in process servers
   *     com.ibm.tspaces.TSCmdSoapImpl - SOAP implementation
   * </pre>
   */

  public static synchronized void setTSCmdImpl( String className_ )
  {
      _tsCmdImplName = className_;
      // Bumping the sequence makes later lookups miss connections built with the previous
      // implementation.
      ++_ServerConnectionSeq;
  }
  
      /**
    * Sets a proxy server passed to newly created TSCmd implementations.
    * If no port is given, the default proxy port is appended.
    *
    * @param proxy_ The proxy server and port to use (ie. proxy.example:80)
    */
  public static void setProxy( final String proxy_ )
  {
    _tsProxyServer = proxy_;
    // A proxy without a port gets 8080, e.g. "proxy.example" becomes "proxy.example:8080".
    if (_tsProxyServer.indexOf(":") < 0) {
      _tsProxyServer += ":" + DEFAULT_PROXY_PORT;
    }
  }

  /**
   * This method closes all connections to servers.
   */
  public static void cleanup()
  {
    if (_tsDebug) {
      Debug.out(new StringBuffer("cleanup(): ").append( _tsCmdConnections ).toString());
    }
    synchronized (_tsCmdConnections) {
      for (Iterator it = _tsCmdConnections.values().iterator();
          it.hasNext();) {
        TSCmd tscmd = (TSCmd) it.next();
        tscmd.close();
      }
      _tsCmdConnections.clear();
    }
  }

  /**
   * This method closes all connections to server and port
   * <pre>
   * cleanup(_tsServer, _tsPort)
   * </pre>
   *
   * @param server_ The server host name
   * @param port_ The port number
   */
  public static void cleanup( String server_, int port_ )
  {
    if (_tsDebug) {
      Debug.out(new StringBuffer("cleanup: ").append( server_ ).append(":").append( port_ ).toString());
    }
    Integer tsport = new Integer( port_ );
    String keyname = server_ + ":" + tsport.toString();
    synchronized (_tsCmdConnections) {
      for (Iterator it = _tsCmdConnections.keySet().iterator();
          it.hasNext();) {
        String key = (String) it.next();
        if (_tsDebug) {
          Debug.out(new StringBuffer("cleanup: ?= ").append(key).toString());
        }
        // This prefix test also matches other ports that start with the same digits, e.g.
        // "host:820" matches "host:8200:0".
        if (key.startsWith(keyname) ) {
          TSCmd tscmd = (TSCmd) _tsCmdConnections.get(key);
          if (_tsDebug) {
            Debug.out(new StringBuffer("cleanup: ").append(tscmd).toString());
            
          }
          if (tscmd != null) {
            tscmd.close();
            // Removing through the iterator keeps the loop valid while the map shrinks.
            it.remove();
          }
        }
      }
    }
  }
  
  /**
   * This method is used only to close the connection to a particular TupleSpace.
   * The connection may be shared with other tuple spaces, so check for only
   * one tuple space using this connection before closing it.
   */
  public static void cleanup( TupleSpace ts_ )
  {
    if (_tsDebug) {
      Debug.out(new StringBuffer("cleanup(").append(ts_).append(")").toString());
    }
    TSCmd current = ts_.getTSCmd();
    Vector spaces = current.getTupleSpaces();
    // The connection is closed only when this space is its sole user; otherwise nothing is closed.
    if (spaces.size() == 1 &&
        spaces.firstElement() == ts_) {
      cleanup(current);
      current.removeTupleSpace(ts_);
    } else {
      Debug.out(0,"Invalid cleanup.  Connection in use by other TupleSpaces.");
    }
  }
  
    
	/**
	 * This method is used to close a particular TSCmd connection.
	 */
	public static void cleanup( TSCmd tscmd_ )
	{
	  if (_tsDebug) {
	  	Debug.out(new StringBuffer("cleanup(").append(tscmd_).append(")").toString());
	  }
	  if ( tscmd_ != null ) {
		synchronized( _tsCmdConnections ) {
	  	  for (Iterator it = _tsCmdConnections.values().iterator();
	  		  it.hasNext();) {
			  TSCmd tscmd = (TSCmd)it.next();
		      // Every pool entry holding this connection is removed, since one object may be
		      // stored under several keys.
		      if ( tscmd_.equals( tscmd ) ) {
			    it.remove();
			  }
		  }
		}
	    // The connection is closed even if it was not pooled.
	    tscmd_.close();
	  }
	}

	/**
	 * Sets whether a new server connection is created for each new connection request.
	 */
	public static void setNewServerConnection( boolean setting_ )
	{
		_newServerConnection = setting_;
	}

	/**
	 * Method to look at the value of setting.
	 */
	public static boolean getNewServerConnection()
	{
		return _newServerConnection;
	}

   public static synchronized TSCmd getCmdImpl( String tsHost_,
  			int tsPort_,
			String user_,
			String password_
			) throws TupleSpaceException
  {
    ServerInfo server = new ServerInfo(tsHost_, tsPort_);
    return getCmdImpl(server, user_, password_, null);

  }

  /**
   * Returns a TSCmd connection for the given host and port
   */
  public static synchronized TSCmd getCmdImpl( String tsHost_,
  			int tsPort_,
			String user_,
			String password_,
      ConfigTuple configuration_
			) throws TupleSpaceException
  {
    ServerInfo server = new ServerInfo(tsHost_, tsPort_);
    return getCmdImpl(server, user_, password_, configuration_);
  }

  /**
   * @param server_ The server where the TupleSpace server lives
   * @param user_ User name
   * @param password_ Password of user
   * @param configuration_ The configuration, may be null
   * @return The TSCmd or operable connection to supply methods to TupleSpace
   * @exception TupleSpaceException Couldn't get connection or instance of implementation class
   */
  public static synchronized TSCmd getCmdImpl( ServerInfo server_,
			String user_,
			String password_,
      ConfigTuple configuration_
			) throws TupleSpaceException
  {
    TSCmd      tscmd    = null;    // The command implementation
    String      tsServer = server_.getHostName(); // The TupleSpace server host name string
    Integer      tsPort   = new Integer(server_.getHostPort()); // The port as an Integer

    // With per-request connections on, every call bumps the sequence so no pooled connection is
    // ever reused; callers such as exists() and status() then close the connection themselves.
    if (_newServerConnection) {
      ++_ServerConnectionSeq;
    }

    try {
      // reuse a pooled connection unless it is broken
      while( tscmd == null )
      {
        // The pool key is host:port:sequence, e.g. "localhost:8200:0"; raising
        // _ServerConnectionSeq makes every later lookup miss the old entries, so a fresh
        // connection is built while the old ones stay pooled until a cleanup closes them.
        String key = tsServer + ":" + tsPort.toString() + ":" + _ServerConnectionSeq;

        synchronized( _tsCmdConnections ) {
          tscmd = (TSCmd) _tsCmdConnections.get( key );
        }

        if( tscmd == null )
        {
          String implName = _tsCmdImplName;

          if( configuration_ != null ) {
            implName = (String) configuration_.getOption("TSCmdImpl");
            if (implName == null) {
              implName = _tsCmdImplName;
            }
          }

          // A host named "SOAP" switches the class-wide implementation for all later calls, which
          // also bumps the sequence, and the connection itself goes to localhost.
          if( tsServer.equalsIgnoreCase("SOAP") ) {
            setTSCmdImpl( "com.ibm.tspaces.TSCmdSoapImpl" );
            tsServer = "localhost";
         }

          // A "LOCAL" host or the local implementation name uses an in-process connection and
          // skips the reflective constructor, so proxy and configuration options are not applied
          // to it.
          if( implName.equals("com.ibm.tspaces.TSCmdLocalImpl")
              || tsServer.equalsIgnoreCase("LOCAL") ) {
            tscmd = TSCmdLocalImpl.getRef( user_, password_ );
            if ( tscmd == null ) {
              throw new TupleSpaceClientException("TSPACE_EXC0004");
            }
          }
          else {
            // The implementation is created by reflection, so it must declare a (String, Integer,
            // String, String, String) constructor matching the order of parms below; a missing one
            // surfaces as TSPACE_EXC0005.
            Class implClass = Class.forName(implName);
            Class[] parmclasses = {
              TupleSpace.stringClass == null ? (TupleSpace.stringClass = lookupClass("java.lang.String")) : TupleSpace.stringClass, 
              TupleSpace.integerClass == null ? (TupleSpace.integerClass = lookupClass("java.lang.Integer")) : TupleSpace.integerClass,
              TupleSpace.stringClass == null ? (TupleSpace.stringClass = lookupClass("java.lang.String")) : TupleSpace.stringClass, 
              TupleSpace.stringClass == null ? (TupleSpace.stringClass = lookupClass("java.lang.String")) : TupleSpace.stringClass, 
              TupleSpace.stringClass == null ? (TupleSpace.stringClass = lookupClass("java.lang.String")) : TupleSpace.stringClass};
            Object[] parms = {tsServer,tsPort, user_, password_, key};
            if (Debug.ON) {
              Debug.out(new StringBuffer("getCmdImpl: ").append( implName ).append( ": ")
                        .append( tsServer ).append( ";" ).append( tsPort ).append( ";" ).append( user_ ).append( ";" )
                        .append( key ).toString());
            }

	          Constructor constructor = implClass.getDeclaredConstructor(parmclasses);
	          
            tscmd = (TSCmd) constructor.newInstance(parms);

            if (_tsProxyServer != null) {
              tscmd.option("Proxy", _tsProxyServer);
            }
            if (configuration_ != null){
              tscmd.option(configuration_);
            }

            // A successful new connection makes these credentials the class-wide defaults, so
            // later exists(), status() and default constructors log in with them.
            if (user_ != null) {
              _defaultUserName = user_;
            }

            if (password_ != null) {
              _defaultPassword = password_;
            }

          }

          if (_tsDebug) {
            Debug.out(new StringBuffer("getCmdImpl: ")
                      .append(key).append(": ").append(tscmd).toString());
          }
          
          // Only newly built connections are stored; a reused one is already in the map.
          synchronized( _tsCmdConnections ) {
            _tsCmdConnections.put( key, tscmd );
          }
        }
        else if (tscmd.isConnectionOK()) {
          if (_tsDebug) {
            Debug.out(new StringBuffer("Reuse TSCmdImpl: ").append(key).append(":").append(tscmd).toString());
          }
        }
        else { 
          // drop the bad connection from the map
          tscmd = null;
          if (_tsDebug) {
            Debug.out(new StringBuffer("Skip TSCmdImpl: ").append(key).append(":").append(tscmd).toString());
          }
          // The broken connection is dropped from the map without being closed here.
          synchronized( _tsCmdConnections ) {
            _tsCmdConnections.remove( key );
          }
        }
      }
    }
    catch( Exception e )
    {
      // Every failure, including a client exception from the local path, is wrapped as
      // TSPACE_EXC0005, so callers see one error code for all connection problems.
      Debug.out(0,e);
      throw new TupleSpaceException( "TSPACE_EXC0005", e );
    }
    return tscmd;
   }

  final synchronized void setTransaction( final Transaction transObject_ )
  {
    _enclosingTransaction = transObject_;
  }

  final synchronized Transaction getTransaction()
  {
    return _enclosingTransaction;
  }

  public TupleID write( final SuperTuple tuple ) throws TupleSpaceException
  {
    
     // Empty tuples are rejected before contacting the server.
     if (tuple.numberOfFields() == 0) {
       throw new TupleSpaceException("TupleSpaceNoFields");
     }
     
      SuperTuple result = command(WRITE, tuple);
      return (TupleID) result.getField(TS_STATUS_CODE).getValue();
  }

  public TupleID write( Serializable obj ) throws TupleSpaceException
  {
      Tuple t = new Tuple( obj );
      return write(t);
  }
  
  public TupleID write( Serializable obj1, Serializable obj2 ) throws TupleSpaceException
  {
      Tuple t = new Tuple( obj1, obj2 );
      return write(t);
  }
  
  public TupleID write( Serializable obj1, Serializable obj2, Serializable obj3 ) throws TupleSpaceException
  {
      Tuple t = new Tuple( obj1, obj2, obj3 );
      return write(t);
  }
  
  public SuperTuple waitToTake( final SuperTuple template ) throws TupleSpaceException
  {
    return command(WAITTOTAKE, template);
  }

  public SuperTuple waitToTake( Query queryobj ) throws TupleSpaceException
  {
    SuperTuple t = new Tuple( new Field( queryobj ) );
    return waitToTake(t);
  }

  public SuperTuple waitToTake( final SuperTuple template, final long timeout ) throws TupleSpaceException
  {
    return command(WAITTOTAKE, template, timeout);
  }

  public Tuple waitToTake( final Tuple template ) throws TupleSpaceException
  {
    return (Tuple) command(WAITTOTAKE, template);
  }

  public Tuple waitToTake( final Tuple template, final long timeout ) throws TupleSpaceException
  {
    return (Tuple) command(WAITTOTAKE, template, timeout);
  }

  public SubclassableTuple waitToTake( final SubclassableTuple template ) throws TupleSpaceException
  {
    return (SubclassableTuple) command(WAITTOTAKE, template);
  }

  public SubclassableTuple waitToTake( final SubclassableTuple template, final long timeout ) throws TupleSpaceException
  {
    return (SubclassableTuple) command(WAITTOTAKE, template, timeout);
  }

  public Tuple waitToTake( Serializable obj1 ) throws TupleSpaceException
  {
      Tuple t = new Tuple( obj1 );
      return waitToTake(t);
  }
  
  public Tuple waitToTake( Serializable obj1, Serializable obj2 ) throws TupleSpaceException
  {
      Tuple t = new Tuple( obj1, obj2 );
      return waitToTake(t);
  }
  
  public Tuple waitToTake( Serializable obj1, Serializable obj2, Serializable obj3 ) throws TupleSpaceException
  {
      Tuple t = new Tuple( obj1, obj2, obj3 );
      return waitToTake(t);
  }
  
  public SuperTuple take( final SuperTuple template ) throws TupleSpaceException
  {
    SuperTuple returnVal = null;

    returnVal = command(TAKE, template);
    return returnVal;
  }

  public Tuple take( final Tuple template ) throws TupleSpaceException
  {
    Tuple returnVal = null;

    returnVal = (Tuple) command(TAKE, template);
    return returnVal;
  }

  public SubclassableTuple take( final SubclassableTuple template ) throws TupleSpaceException
  {
    SubclassableTuple returnVal = null;

    returnVal = (SubclassableTuple) command(TAKE, template);
    return returnVal;
  }

  public SuperTuple take( Query queryobj ) throws TupleSpaceException
  {
    SuperTuple t = new Tuple(new Field(queryobj));
    return take(t);
  }
  
    public Tuple take( Serializable obj1 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1 );
        return take(t);
    }
    
    public Tuple take( Serializable obj1, Serializable obj2 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2 );
        return take(t);
    }
    
    public Tuple take( Serializable obj1, Serializable obj2, Serializable obj3 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2, obj3 );
        return take(t);
    }

  public Tuple multiTake( final SuperTuple template ) throws TupleSpaceException
  {
    return (Tuple) command(MULTITAKE, template);
  }
  
    public Tuple multiTake( Serializable obj1 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1 );
        return multiTake(t);
    }
    
    public Tuple multiTake( Serializable obj1, Serializable obj2 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2 );
        return multiTake(t);
    }
    
    public Tuple multiTake( Serializable obj1, Serializable obj2, Serializable obj3 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2, obj3 );
        return multiTake(t);
    }

  public SuperTuple waitToRead( final SuperTuple template ) throws TupleSpaceException
  {
    return command(WAITTOREAD, template);
  }

  public SuperTuple waitToRead( final SuperTuple template, final long timeout ) throws TupleSpaceException
  {
    return command(WAITTOREAD, template, timeout);
  }

  public SuperTuple waitToRead( Query queryobj ) throws TupleSpaceException
  {
    SuperTuple t = new Tuple(new Field(queryobj));
    return waitToRead(t);
  }

  public Tuple waitToRead( final Tuple template ) throws TupleSpaceException
  {
    return (Tuple) command(WAITTOREAD, template);
  }

  /**
   * @param template_ Find a tuple like this
   * @param timeout_ Cut off time
   */
  public Tuple waitToRead( final Tuple template_, final long timeout_ ) throws TupleSpaceException
  {
    return (Tuple) command(WAITTOREAD, template_, timeout_);
  }

  public SubclassableTuple waitToRead( final SubclassableTuple template ) throws TupleSpaceException
  {
    return (SubclassableTuple) command(WAITTOREAD, template);
  }

  public SubclassableTuple waitToRead( final SubclassableTuple template, final long timeout ) throws TupleSpaceException
  {
    return (SubclassableTuple) command(WAITTOREAD, template, timeout);
  }

  public Tuple waitToRead( Serializable obj ) throws TupleSpaceException
  {
      Tuple t = new Tuple( obj );
      return waitToRead(t);
  }
  
    public Tuple waitToRead( Serializable obj1, Serializable obj2 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2 );
        return waitToRead(t);
    }
    
    public Tuple waitToRead( Serializable obj1, Serializable obj2, Serializable obj3 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2, obj3 );
        return waitToRead(t);
    }

  public SuperTuple read( final SuperTuple template ) throws TupleSpaceException
  {
    SuperTuple returnVal = command(READ, template);
    return returnVal;
  }

  public SuperTuple read( Query queryobj ) throws TupleSpaceException
  {
    SuperTuple t = new Tuple(new Field(queryobj));
    return read(t);
  }

  public Tuple read( final Tuple template ) throws TupleSpaceException
    {
    Tuple returnVal = (Tuple)command(READ, template);
    return returnVal;
  }

  public SubclassableTuple read( final SubclassableTuple template ) throws TupleSpaceException
  {
    SubclassableTuple returnVal = (SubclassableTuple)command(READ, template);
    return returnVal;
  }

  public Tuple read( Serializable obj ) throws TupleSpaceException
  {
      Tuple t = new Tuple( obj );
      return read(t);
   }

    public Tuple read( Serializable obj1, Serializable obj2 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2 );
        return read(t);
    }
  
    public Tuple read( Serializable obj1, Serializable obj2, Serializable obj3 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2, obj3 );
        return read(t);
    }
  
  public Tuple multiRead( final SuperTuple template ) throws TupleSpaceException
  {
      return (Tuple) command(MULTIREAD, template);
  }

    public Tuple multiRead( Serializable obj1 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1 );
        return multiRead(t);
    }
    
    public Tuple multiRead( Serializable obj1, Serializable obj2 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2 );
        return multiRead(t);
    }
    
    public Tuple multiRead( Serializable obj1, Serializable obj2, Serializable obj3 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2, obj3 );
        return multiRead(t);
    }
    
  public TupleID update( final SuperTuple replacer ) throws TupleSpaceException
  {
    SuperTuple id = null;
    Tuple          oldTuple = new Tuple();
    TupleID     tid = replacer.getTupleID();

    // Without a TupleID the tuple cannot be found, so update fails with TSPACE_EXC0002, as it does
    // on a null reply.
    if (tid != null )
    {
      oldTuple.setTupleID( tid );
      // The update argument is the pair (match tuple, replacement); an empty tuple carrying only
      // the id selects the target by id.
      Tuple wrapper = new Tuple( oldTuple, replacer );
      id = command(UPDATE, wrapper);
      if( id != null ) {
        return (TupleID) id.getField(TS_STATUS_CODE).getValue();
      }
    }
    throw new TupleSpaceClientException("TSPACE_EXC0002");
  }

  /**
   * Update the tuple with the given TupleID.
   * @param uniqueId_ the TupleID of the tuple to update
   * @param replacer_ the new tuple
   */
  public TupleID update( final TupleID uniqueId_, final SuperTuple replacer_ ) throws TupleSpaceException
  {
    Tuple         oldTuple = new Tuple();

    oldTuple.setTupleID( uniqueId_ );
    Tuple wrapper = new Tuple( oldTuple, replacer_ );
    SuperTuple id = command(UPDATE, wrapper);
    return (TupleID) id.getField(TS_STATUS_CODE).getValue();
  }

  public TupleID update( final SuperTuple replaced, final SuperTuple replacer ) throws TupleSpaceException {

    Tuple         wrapper = new Tuple( replaced, replacer );
    SuperTuple id = command(UPDATE, wrapper);
    return (TupleID) id.getField(TS_STATUS_CODE).getValue();

  }


  /**
   * @param tuple The list of tuples to write
   */
  public TupleID[] multiWrite( final Tuple tuple ) throws TupleSpaceException
  {

    int n = tuple.numberOfFields();
    if (n == 0) {
      throw new TupleSpaceException("TupleSpaceNoFields");
    }

    // Check every tuple to be inserted to be valid!
    for (int i = 0; i < n; i++ ) {
      SuperTuple t = (SuperTuple)tuple.getField(i).getValue();
      if (t.numberOfFields() == 0) {
        throw new TupleSpaceException("TupleSpaceNoFields");
      }
    }

    SuperTuple ids = command(MULTIWRITE, tuple);

    // One TupleID is returned per field of the reply, in reply order.
    n = ids.numberOfFields();
    TupleID   uniqueIds[] = new TupleID[n];

    for( int i = 0; i < n; i++ ) {
      uniqueIds[ i ] = (TupleID) ids.getField(i).getValue();
    }
    return uniqueIds;

  }

  /**
   * @param tuple The list of tuples to update
   */
  public TupleID[] multiUpdate( final Tuple tuple ) throws TupleSpaceException
  {
    SuperTuple    ids = command(MULTIUPDATE, tuple);
    int     n = ids.numberOfFields();
    TupleID   uniqueIds[] = new TupleID[n];

    for( int i = 0; i < n; i++ ) {
      uniqueIds[ i ] = (TupleID) ids.getField(i).getValue();
    }
    return uniqueIds;
  }

  /**
   * Delete the tuple with the matching id.
   * @param id_ The id of tuple to delete
   * @see TupleID
   */
  public void deleteTupleById( TupleID id_ ) throws TupleSpaceException
  {
    Tuple tuple = new Tuple();

    tuple.setTupleID( id_ );
    command(DELETETUPLEBYID, tuple);
  }

  /**
   * Read the tuple with the matching id.
   * @param id_ The id of tuple to read
   * @see TupleID
   */
  public SuperTuple readTupleById( TupleID id_ ) throws TupleSpaceException
  {
    Tuple tuple = new Tuple();

    tuple.setTupleID( id_ );
    return command(READTUPLEBYID, tuple);
  }

  /**
   * Take the tuple with the matching id.
   * @param id_ The id of tuple to take
   * @see TupleID
   */
  public SuperTuple takeTupleById( TupleID id_ ) throws TupleSpaceException
  {
    Tuple tuple = new Tuple();

    tuple.setTupleID( id_ );
    return command(TAKETUPLEBYID, tuple);
  }

    public Tuple count( final SuperTuple template ) throws TupleSpaceException
    {
              return (Tuple) command(COUNT, template);
    }

    public int countN( final SuperTuple template ) throws TupleSpaceException
  {
    Tuple c = (Tuple)command(COUNT, template);
        Integer i = (Integer)c.getField( 0 ).getValue();
    return i.intValue();
    }

    public int countAll() throws TupleSpaceException
  {
    Tuple c = (Tuple)command(COUNTALL, new Tuple() );
        Integer i = (Integer)c.getField( 0 ).getValue();
    return i.intValue();
    }

    public int delete( final SuperTuple template ) throws TupleSpaceException
  {
        Tuple c = (Tuple) command(DELETE, template);
        Integer i = (Integer)c.getField( 0 ).getValue();
    return i.intValue();
     }

    public int deleteAll() throws TupleSpaceException
  {
    Tuple c = (Tuple)command(DELETEALL, new Tuple() );
        Integer i = (Integer)c.getField( 0 ).getValue();
    return i.intValue();
    }

    public Tuple readAll() throws TupleSpaceException
  {
        return (Tuple) command(READALL, new Tuple());
    }

    public Tuple takeAll() throws TupleSpaceException
  {
        return (Tuple) command(TAKEALL, new Tuple());
    }

    public Tuple indexCreate(
                 String name,
                 Class classtype,
                 ConfigTuple config,
                 boolean rebuild) throws TupleSpaceException
  {
    Boolean rebuildIndex = new Boolean(rebuild);
    Tuple t = new Tuple(name,classtype);
    t.add(new Field((configTupleClass == null ? 
                                  configTupleClass = lookupClass("com.ibm.tspaces.ConfigTuple") :
                                  configTupleClass), config));
    t.add(rebuildIndex);
    return (Tuple)command(INDEXCREATE, t);
    }

    public Tuple indexStatus(
                 String name) throws TupleSpaceException
  {
    Tuple t = new Tuple(name);
    return (Tuple)command( INDEXSTATUS, t );
    }

    public void indexDestroy(
               String name) throws TupleSpaceException
  {
      Tuple t = new Tuple(name);
    command(INDEXDESTROY, t);
    }

    public void checkpoint  () throws TupleSpaceException
  {
    Tuple t = new Tuple();
    command( CHECKPOINT, t );
  }

    public Tuple rhonda(Tuple tuple) throws TupleSpaceException
  {
    Tuple t = new Tuple(tuple);
    Tuple returnVal = (Tuple) command(RHONDA, t);
    return returnVal;
  }

    public void setTSClassPath(String spaceName) throws TupleSpaceException
  {
    Tuple t = new Tuple(spaceName);
    command(SET_TSCLASSPATH, t);
  }

    public TupleID writeClass(String className) throws TupleSpaceException
  {
    byte[] bytes = null;

    try
    {
      bytes = getByteCode(Class.forName(className));
    }
    catch (Exception ioe)
    {
      Debug.out(ioe);
      throw new TupleSpaceClientException("TSCEGetByteCode", className);
    }
    return writeClass(className, bytes);
  }

    public TupleID writeClass(String className, byte[] bytes) throws TupleSpaceException
  {
    ClassTuple    ct = new ClassTuple(className, getName(), bytes);
    SuperTuple result = command(WRITE_CLASS, ct);

    return (TupleID) result.getField(TS_STATUS_CODE).getValue();
  }


    //
    // Reads the class tuple from tuplespaces
    //
    public ClassTuple readClass(String className) throws TupleSpaceException
  {
        ClassTuple template = new ClassTuple(className);
        return (ClassTuple) command(READ_CLASS, template);
    }


    //
    // Takes the class tuple from tuplespaces
    //
    public ClassTuple takeClass(String className) throws TupleSpaceException
  {
        ClassTuple template = new ClassTuple(className);
        return (ClassTuple) command(TAKE_CLASS, template);
    }

  // Distributed transactions are not supported; these only report an error.
  public void serverPrepare(ServerInfo serverList_[]) throws TupleSpaceException {
    Debug.out(0,new StringBuffer("Server Prepare called with Serverlist: ").append( serverList_ ).toString());
    Debug.error("ServerPrepare()", "Distributed (multi-server) Transactions not supported.");
  }

  public void serverCommit(ServerInfo serverList_[]) throws TupleSpaceException {
    Debug.out(0,new StringBuffer("Server Commit called with Serverlist: ").append( serverList_ ).toString());
    Debug.error("serverCOmmit", "Distributed (multi-server) Transactions not supported.");
  }


  public void serverAbort(ServerInfo serverList_[]) throws TupleSpaceException {
    Debug.out(0,new StringBuffer("Server Abort called with Serverlist: ").append( serverList_ ).toString());
    Debug.error("ServerAbort", "Distributed (multi-server) Transactions not supported.");
  }


  // Reads all bytes of the stream and closes it.
    private static final byte[] readTheBytes(InputStream is_) throws IOException
  {
    // The stream is read to its end, since available() may report fewer bytes than it holds.
    byte[] b = is_.readAllBytes();
    is_.close();
    return b;
  }


    // Searches the class path for the class file of the given class and returns its bytes.
    private byte[] getByteCode(Class theClass_)
              throws IOException, TupleSpaceClientException
    {
       // get the entire class path as a string
       String classPath = null;

       try
       {
          classPath = System.getProperty("java.class.path");
          if (_tsDebug) {
             Debug.out(new StringBuffer("CLASSPATH=").append(classPath).toString());
          }
       }
       catch ( SecurityException se )
       {
          throw new TupleSpaceClientException("SecurityException",
             theClass_.getName());
       }

       if ( classPath == null )
       {
          throw new TupleSpaceClientException("NoClasspath", theClass_.getName());
       }
       // get the class file name including the package path
       String className = theClass_.getName().replace('.', File.separatorChar)
                          + ".class";
       // get the individual entries from the class path
       StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator,
          false);

       // loop through each entry until the desired class is found
       while ( st.hasMoreTokens() )
       {
         String temp = st.nextToken();
         if (_tsDebug) {
           Debug.out(new StringBuffer("ClassPath entry=").append(temp).toString());
         }
          // enumerate through all the files in this jar file
          if ( temp.endsWith(".jar") || temp.endsWith(".zip") )
          {
             ZipFile zipFile = new ZipFile(temp);
             Enumeration entries = zipFile.entries(); // get the members
             while ( entries.hasMoreElements() ) // check each name
             {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                // Zip entries always use '/', so they are converted to the local separator before
                // comparing.
                String entryStandardName = entry.getName().replace('/',
                   File.separatorChar);
                if ( entryStandardName.equals(className) )  // get the data
                   return readTheBytes(zipFile.getInputStream(entry));
             }
          } else {
             // normal class
             File file = new File(temp + File.separator + className);
             if ( file.exists() )
                return readTheBytes(new FileInputStream(file));
             }
       }
       // Reached when no class path entry holds the class file.
       throw new TupleSpaceClientException("TSCEGetByteCode", theClass_.getName());
    }

    public void addHandler(String name, String className) throws TupleSpaceException
    {
      Tuple handler = new Tuple(name, className);
      Tuple returnVal = (Tuple)command(ADDHANDLER, handler);
      return;
    }

    public void addFactory(String factoryclass) throws TupleSpaceException
    {
      Tuple factory = new Tuple();
      factory.add(factoryclass);
      command(ADDFACTORY, factory);
      return;
    }

    public void destroy() throws TupleSpaceException
    {
      Tuple nullTuple = new Tuple();
      // Destroy runs in this space's enclosing transaction, if any.
      _tsCmd.command(TSDESTROY, nullTuple, _tsName, _enclosingTransaction, (long) 0);
    }

/**
 * Shuts down the tuple space server on the given host and port.
 *
 * @param tsServer_ The server's host name
 * @param tsPort_ The server's port
 * @param user_ The user name
 * @param password_ The password of the user
 */
  public static Tuple shutdown(
    String  tsServer_,
    int   tsPort_,
    String  user_,
    String  password_
    )  throws TupleSpaceException {
      TSCmd tscmd = getCmdImpl(tsServer_, tsPort_, user_, password_);
      Tuple result = (Tuple) tscmd.command(SHUTDOWN, new Tuple(), _GALAXY_TSNAME, null, 0);
      if (_newServerConnection) {
        cleanup(tscmd);
      }
      return result;

    }

 public int eventRegister(String commandName_, SuperTuple argTuple_, Callback callback_) throws TupleSpaceException {
    return eventRegister( commandName_, argTuple_, callback_, this._callbackThreads);
 }

 public int eventRegister(String commandName_, SuperTuple argTuple_, Callback callback_, boolean callbackThreads_) throws TupleSpaceException {
    // Sequence numbers are class-wide, so event ids stay unique across all TupleSpaces in this
    // process.
    int seqNum = nextSequenceNumber();
    Integer ob = new Integer(0);
    Tuple eventTuple = new Tuple(commandName_,
                                 argTuple_,
                                 new Integer(seqNum),
                                 new Field(ob.getClass(), null),
                                 new Boolean(false));

    // The callback is registered locally before the server is told, so an event arriving at once
    // already finds its handler.
    _tsCmd.eventRegister(seqNum, callback_, commandName_, _tsName, callbackThreads_);
    command(EVENT_REGISTER, eventTuple);
    return(seqNum);
 }

 public void eventDeRegister(int seqNum) throws TupleSpaceException {
    Tuple eventTuple = new Tuple(new Integer(seqNum));
    command(EVENT_DEREGISTER, eventTuple);
    // The server registration is removed first, so no new events are sent after the local callback
    // is gone.
    _tsCmd.eventDeRegister(seqNum);
 }

 //
 // Set the trace level in the tuple space server
 //
 public void trace(int level_, int memoryTrace_) throws TupleSpaceException {
    // A memory trace of -1 is sent by the one-argument form.
    Tuple traceTuple = new Tuple(new Integer(level_),
                                 new Integer(memoryTrace_));
    command(TRACE, traceTuple);
 }

 public void trace(int level_) throws TupleSpaceException {
        trace(level_, -1);
 }


 // Ping the tuple space server
 //
 public Tuple ping() throws TupleSpaceException {
        long current = System.currentTimeMillis();
        Tuple pingTuple = new Tuple(new Long(current));
        Tuple result = (Tuple)command(PING, pingTuple);

        // append the time the reply was received
        current = System.currentTimeMillis();
        // The reply gets a field with the receive time, so send and receive times can give the
        // round trip.
        result.add(new Field(current));

        return result;
 }

  /*
   * Returns the TSCmd instance this TupleSpace uses to send its commands to the server.
   *
   * @return The instance of TSCmd this TupleSpace will use to get its commands to the server.
   */
  public final TSCmd getTSCmd()
  {
    return _tsCmd;
  }

 /*
  * Sets the TSCmd instance of this TupleSpace without any checks.
  *
  * @param tscmd_ The instance of TSCmd this TupleSpace will use to get its commands to the server.
  */
  final void setTSCmd( TSCmd tscmd_ )
  {
    _tsCmd = tscmd_;
   }

 /**
  * Replaces the TSCmd connection of this TupleSpace, for example after a
  * disconnect or timeout from the server.
  * An equivalent pooled connection is reused if available, otherwise a new one
  * is created.
  * It will return null if unable to create a new connection.
  *
  * @return The instance of TSCmd which this TupleSpace will use to get its commands to the server.
  */
  public TSCmd reconnect() throws TupleSpaceException {
    boolean debug = false;

    if ( _enclosingTransaction != null ) {
      int state = _enclosingTransaction.getTransState();
      // Reconnecting is refused in transaction state 3, since commands of that transaction would
      // be split across two connections.
      if ( state == 3 ) {
        // unable to reconnect during an active transaction
        throw new TupleSpaceClientException("NoReconnectTrans");
      }
    }

    ServerInfo serverInfo = null;
    if (_spaceInfo != null) {
      serverInfo = _spaceInfo.getServerInfo();
    }
    else {
      serverInfo = new ServerInfo(_tsServer, _tsPort);
    }

    Debug.out(new StringBuffer("TupleSpace.reconnect: serverInfo=").append(serverInfo).toString());
    TSCmd oldTSCmd = getTSCmd();
    TSCmd newTSCmd = null;

    Debug.out(new StringBuffer("TupleSpace.reconnect: Original connection =").append(oldTSCmd).toString());
    //Make sure we are the only ones running this code
    synchronized (oldTSCmd) {

			// If the old connection is no longer pooled, use an equivalent pooled one if found
			if (!_tsCmdConnections.containsValue(oldTSCmd))
			{
			   newTSCmd = getEquivalentTSCmd(oldTSCmd);
			 }

			 // If newTSCmd is not equal to null then we found an equivalent one.
			 if (newTSCmd == null)
			 {
			  // If the connection is broken, then clean it up.
			   if (!oldTSCmd.isConnectionOK())
			   {
			    cleanup(oldTSCmd);
			   }

			   // Tell getCmdImpl that it needs to get a new connection in the pool.
			   ++_ServerConnectionSeq;

			   // retry until connected or the number of tries is reached
			   for (int i = 0; i < _connectionTries || _connectionTries == 0; i++)
			   {
			    try {
				   if (oldTSCmd instanceof TSCmdSocketImpl)
				   {
				    TSCmdSocketImpl s = (TSCmdSocketImpl)oldTSCmd;
				    newTSCmd = getCmdImpl(s.getServer(), s.getPort(), _userName, _password, oldTSCmd.getConfiguration());
				  } else {
				    newTSCmd = getCmdImpl(serverInfo, _userName, _password, oldTSCmd.getConfiguration());
				   }

            // Check that the new TSCmd is actually connected
            if ( newTSCmd.isConnectionOK() )
            {
				     try {
                Tuple retVal = (Tuple) newTSCmd.command( STATUS, new Tuple(_tsServer), _GALAXY_TSNAME, null, 0 );
                Debug.out(new StringBuffer("TupleSpace.reconnect: status =").append(retVal).toString());
                retVal = (Tuple) newTSCmd.command( PING, new Tuple(), _tsName, null, 0 );
                Debug.out(new StringBuffer("TupleSpace.reconnect: ping=").append(retVal).toString());
              }
              catch (Exception ex) {
                // this connection is not working, try again in the next iteration.
				  	    Debug.out(new StringBuffer("TupleSpace.reconnect: New connection failed: ")
						.append( ex.getMessage() ).toString());
                  cleanup(newTSCmd);
                  newTSCmd = null;                  
              }
            }
            else
            {
              Debug.out("TupleSpace.reconnect: New connection failed: ");
              newTSCmd = null;
            }
            if (newTSCmd != null) {
              break;
            }
          }
          catch (Exception ex) {
            // catch getCmd exceptions
            if (Debug.ON) { Debug.out(ex); }
            Debug.out(0,new StringBuffer("TupleSpace.reconnect: Reconnect failed: ").append(ex.getMessage()).toString());
            if (newTSCmd != null) {
              cleanup(newTSCmd);
            }
            newTSCmd = null;
          }
        }
      }
      // The space is moved to the new connection before leaving the old one, and the old one is
      // closed only when no other space still uses it.
      if (newTSCmd != null) {
        newTSCmd.addTupleSpace(this);
        setTSCmd(newTSCmd);
        oldTSCmd.removeTupleSpace(this);
        if (oldTSCmd.getTupleSpaces().size() == 0) {
          Debug.out(new StringBuffer("TupleSpace.reconnect: cleanup unused TSCmd instance.").append(oldTSCmd).toString());
          cleanup(oldTSCmd);
        }
      }
    }
    Debug.out(new StringBuffer("TupleSpace.reconnect: return new connection. ").append(newTSCmd).toString());

    if (debug) {
      Debug.setDebugOn(false);
      _tsDebug = false;
    }

    // Null means every try failed; the space then keeps its old connection.
    return newTSCmd;
  }

  //
  // Returns true if two tscmd instances are of the same class and, for socket
  // connections, have the same server name & port number.
  private boolean pointToSameServer( TSCmd tsc1, TSCmd tsc2 ) {
    if ( tsc1 == null || tsc2 == null ) {
      return false;
    }
    if ( !tsc1.getClass().equals( tsc2.getClass() ) ) {
      return false;
    }
    // At this point we know we are both of same type
    if ( !(tsc1 instanceof TSCmdSocketImpl) || !(tsc2 instanceof TSCmdSocketImpl) ) {
      // Non-socket connections are treated as equal by class alone, so any pooled connection of
      // that class is taken as equivalent.
      return true;	// other implementations are only compared by class
    }
    TSCmdSocketImpl s1 = (TSCmdSocketImpl) tsc1;
    TSCmdSocketImpl s2 = (TSCmdSocketImpl) tsc2;
    if (s1.getServer().equalsIgnoreCase(s2.getServer()) && s1.getPort() == s2.getPort()) {
      return true;
    }
    return false;
  }
  //
  // Returns a TSCmd instance from the pool of connections (_tsCmdConnections) to
  // the same server name and port number.
  private TSCmd getEquivalentTSCmd( TSCmd oldTSCmd )
  {
    // Lock TSCmdConnections so another TupleSpace does not change it under us.
    synchronized( _tsCmdConnections )
    {
      Iterator it = _tsCmdConnections.values().iterator();
      TSCmd tscmd;
      while( it.hasNext() )
      {
        tscmd = (TSCmd)it.next();
        if ( pointToSameServer( oldTSCmd, tscmd ) )
        {
          return tscmd;
        }
      }
    }
    return null;
  }

  public SuperTuple command( String cmdString_, SuperTuple argTuple_ ) throws TupleSpaceException {
	// Every command uses this space's name and its enclosing transaction; a timeout of 0 is passed
	// when none is given.
	return _tsCmd.command( cmdString_, argTuple_, _tsName, _enclosingTransaction, (long) 0 );
  }

  public SuperTuple command( String cmdString_, SuperTuple argTuple_, long timeout_ ) throws TupleSpaceException {
	return _tsCmd.command( cmdString_, argTuple_, _tsName, _enclosingTransaction, timeout_ );
  }

  public void setCommandWaitTime( int commandWaitTime_ ) {
	if (commandWaitTime_ >= 0) {
	  _commandWaitTime = commandWaitTime_;
	  // The wait time goes to the shared connection, so it affects every space using it; negative
	  // values are ignored.
	  _tsCmd.option( COMMAND_WAITTIME, new Integer( _commandWaitTime ) );
	}
  }

  public final int getCommandWaitTime() {
	return _commandWaitTime;
  }

  /**
   * Return the TupleSpace's name
   */
  public final String getName()
  {
	  return _tsName;
  }

  /**
   * Return the TupleSpace's server host name
   */
  public final String getServer()
  {
	  // A host that already contains ':' is returned as is, e.g. "host" with port 8200 becomes
	  // "host:8200".
	  if ( _tsServer.indexOf( ':' ) < 0 ) { // append the port if missing
		return new StringBuffer(_tsServer).append(":").append(_tsPort).toString();
	  }
	  return _tsServer;
  }

  /**
   * Return the TupleSpace's server host name
   */
  public final String getServerID()
  {
    if ( _tsServer.indexOf( ':' ) < 0 ) { // append the port if missing
      return new StringBuffer(_tsServer).append(":").append(_tsPort).toString();
    }
    return _tsServer;
  }

  /**
   * Return the TupleSpace's server port number
   */
  public final int getPort()
  {
	  return _tsPort;
  }

  /**
   * Return the TupleSpace's user name
   */
  public final String getUserName()
  {
    return _userName;
  }

  /**
   * Return the TupleSpace's password
   */
  public final String getPassword()
  {
    return _password;
  }

  public Tuple scan( final SuperTuple template ) throws TupleSpaceException
  {
    return (Tuple) command(SCAN, template);
  }

    public Tuple scan( final Serializable obj1, final Serializable obj2, final Serializable obj3 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2, obj3 );
        return scan(t);
    }
  
    public Tuple scan( final Serializable obj1, final Serializable obj2) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2 );
        return scan(t);
    }

    public Tuple scan( final Serializable obj ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj );
        return scan(t);
    }

    public Tuple consumingScan( final SuperTuple template ) throws TupleSpaceException
    {
        return (Tuple) command(CONSUMINGSCAN, template);
}

    public Tuple consumingScan( final Serializable obj1, final Serializable obj2, final Serializable obj3 ) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2, obj3 );
        return consumingScan(t);
    }

    public Tuple consumingScan( final Serializable obj1, final Serializable obj2) throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2 );
        return consumingScan(t);
    }

    public Tuple consumingScan( final Serializable obj ) throws TupleSpaceException
    {
        return consumingScan(new Tuple(obj));
    }

  //
  // Linda-style names for write, waitToTake and take
  //

    public void out( Tuple tuple ) throws TupleSpaceException,
      TupleSpaceCommunicationException,
      TupleSpaceClientException,
      TupleSpaceServerException
    {
      write(tuple);
    }

    public Tuple in( Tuple template ) throws TupleSpaceException,
      TupleSpaceCommunicationException,
      TupleSpaceClientException,
      TupleSpaceServerException
    {
      return waitToTake(template);
    }

    public SuperTuple inp( SuperTuple template ) throws TupleSpaceException,
      TupleSpaceCommunicationException,
      TupleSpaceClientException,
      TupleSpaceServerException
    {
      return take(template);
    }

    public SSLSession getSSLSession()
    {
        TSCmd tsCmd = getTSCmd();
        if (tsCmd == null)
        {
            return null;
        }
        if (tsCmd instanceof TSCmdSSLSocketImpl)
        {
            TSCmdSSLSocketImpl sslCmd = (TSCmdSSLSocketImpl) tsCmd;
            return sslCmd.getSSLSession();
        }
        return null;
    }



  /**
   * Returns a string giving the details of the tuple space
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer( 100 );

    sb.append( "TupleSpace: " );
    sb.append( _tsName );
    sb.append( " " );
    sb.append( _tsServer );
    sb.append( ":" );
    sb.append( _tsPort );

    return sb.toString();
  }



  public static void setDebug( boolean status )
  {
    _tsDebug = status;

    Debug.setDebugOn(status);

  }

}
