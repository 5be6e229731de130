package com.ibm.tspaces;

import com.ibm.tspaces.query.Query;

import java.io.ByteArrayOutputStream;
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
*  The TupleSpace class represents a T Spaces tuple space.
**/


public  class TupleSpace
{
  public static final String _VERSION = "3.1.0 Beta Nov 15, 2003";

  /* MMDB is the default database type. */
  public static final String _DBTYPE_MMDB="MMDB";
  public static final String _DBTYPE_SMALLDB="SmallDB";
  public static final String _DBTYPE_JDBCDB="JDBCDB";
  public static final String _DEFAULT_DBTYPE=_DBTYPE_MMDB;

  public static final String DEFAULTNAME  = "DefaultTS";

  public static final int DEFAULT_PROXY_PORT = 8080;

  public static final String DEFAULT_HOST = "localhost";

  public static final int DEFAULT_PORT = 8200;

  public static final int DEFAULT_SSL_PORT = 8202;
  /** Deprecated.  Use TupleSpace.DEFAULT_HOST instead. **/
  public static final String DEFAULTHOST  = DEFAULT_HOST;

  /** Deprecated.  Use TupleSpace.DEFAULT_PORT instead. **/
  public static final int DEFAULTPORT  = DEFAULT_PORT;

  public static final String EXCEPTION = "Exception";
  public static final String OK = "OK";

  public static final boolean _DEFAULT_PERSISTENCE = true;
  public static final String _GALAXY_TSNAME = "Galaxy";
  public static final String _ADMIN_TSNAME = "Admin";

  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String WRITE = "Write";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String TAKE = "Take";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String READ = "Read";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String WAITTOTAKE = "WaitToTake";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String WAITTOREAD = "WaitToRead";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String DELETE = "Delete";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String UPDATE = "Update";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String DELETETUPLEBYID = "DeleteTupleById";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String READTUPLEBYID = "ReadTupleById";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String TAKETUPLEBYID = "TakeTupleById";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String MULTIWRITE = "MultiWrite";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String MULTIUPDATE = "MultiUpdate";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String MULTIREAD = "MultiRead";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String MULTITAKE = "MultiTake";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String COUNT = "Count" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String DELETEALL = "DeleteAll" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String READALL = "ReadAll" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String TAKEALL = "TakeAll" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String COUNTALL = "CountAll" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String TSEXISTS = "TupleSpaceExists" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String EVENT_REGISTER = "EventRegister";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String EVENT_DEREGISTER = "EventDeRegister";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String STATUS = "Status";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String TSCREATE  = "TSCreate";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String TSACCESS  = "TSAccess";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String TSDESTROY    = "TSDestroy";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String SHUTDOWN = "Shutdown";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String INDEXCREATE  = "IndexCreate";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String INDEXDESTROY  = "IndexDestroy";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String INDEXSTATUS  = "IndexStatus";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String CHECKPOINT  = "CheckPoint";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String CLOSE  = "Close";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String PURGEWAIT  = "PurgeWait";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String ADDFACTORY = "ADDFACTORY" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String ADDHANDLER = "ADDHANDLER" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String SET_TSCLASSPATH = "Set_TSClassPath";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String WRITE_CLASS = "WriteClass";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String READ_CLASS = "ReadClass";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String TAKE_CLASS = "TakeClass";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String SVR_PREPARE = "Server Prepare";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String SVR_COMMIT = "Server Commit";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String SVR_ABORT = "Server Abort";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String TRACE = "Trace" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String PING = "Ping" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String SCAN = "Scan" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String SCANALL = "ScanAll" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String CONSUMINGSCAN = "ConsumingScan" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String ABORT = "Abort" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String EXPIRE = "Expire" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String RHONDA = "Rhonda" ;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final String BEGINTRANS = "BeginTrans" ;

  /**
   *  Property to set the wait time for a command.
   **/
  public static final String COMMAND_WAITTIME = "CommandWaitTime";
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final int EVENT_COMMAND_FLD  = 0;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final int EVENT_TUPLE_FLD    = 1;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final int EVENT_SEQ_FLD      = 2;
  /**
   *  Used internally by the TupleSpace class.
   **/
  public static final int EVENT_ACTION_FLD   = 3;

  public static final String _DEFAULT_USER = "anonymous";
  public static final String _DEFAULT_PASSWORD = "";

  public static final int TS_NAME = 0;
  public static final int TS_CMD = 1;
  public static final int TS_ARG = 2;

  public static final int TS_STATUS_CODE = 0;
  public static final int TS_RETURN_VALUE = 1;

  public static final String RUNNING="Running";
  public static final String NOT_RUNNING="NotRunning";

  protected static final int DEFAULTCONNECTTRIES = 1;
    private static int _connectionTries = DEFAULTCONNECTTRIES;
/** The default time to wait for a connection to be established (in
 * seconds). */
    private static final int DEFAULTWAITTIME  = 60;
    private static int _connectionWaitTime = DEFAULTWAITTIME;

    public static final String _TOP_GROUP   = "TopGroup";
    static   int    _sequenceNumber  = 1;

    // Access to the connection map is guarded by synchronizing on the map.
    static final HashMap _tsCmdConnections = new HashMap(16);

    protected static String _defaultUserName = _DEFAULT_USER;
    protected static String _defaultPassword = _DEFAULT_PASSWORD;

       // Different types of TSCmd behavior
    public static final int _STAND_ALONE_CMD  = 1;
    public static final int _FIRST_CMD        = 2;
    public static final int _NORMAL_CMD       = 3;
    public static final int _DIST_CMD         = 4;


    static boolean _appletEnvironment = false;
    static boolean _callbackThreads = false;
    static boolean _newServerConnection = false;
    static int  _ServerConnectionSeq = 0;
    static String _tsCmdImplName = "com.ibm.tspaces.TSCmdSocketImpl";
    protected static String _tsProxyServer = null;


  protected String _tsName   = DEFAULTNAME;

  protected String _tsServer = DEFAULT_HOST;

  protected int _tsPort = DEFAULT_PORT;

  protected String _userName = null;

  protected String _password = null;

  protected boolean _userNameAlreadyUsed=false;
  protected final Vector _currTransactions=new Vector(16);

  private long _startTime;  // client time when this instance was set up

  Transaction _enclosingTransaction = null;

  TSCmd _tsCmd=null;

    SpaceInfo _spaceInfo=null;

 private int _commandWaitTime = -1;


  // TupleSpace internal debug output
  static boolean _tsDebug = false;

  /**
   * Constructor.  Connects to the tuple space server running on tsServer_ at
   * tsPort_ and creates or accesses the space called name_, which will be
   * added to the T Spaces group called Galaxy.
   * If userName_ or password_ is null, the default user name or password is used.
   *
   * @param name_ The name of the space.
   * @param tsServer_ The server where the space should be created.
   * @param tsPort_ The port the TSpaces server is listening on.
   * @param configuration_ The configuration SuperTuple includes additional
   * properties for controlling the underlying TupleSpace instance.
   * @param accessPermissions_ The access permissions for the space.
   * @param userName_ The user name.
   * @param password_ The user password.
   **/
    public TupleSpace( String name_, String tsServer_, int tsPort_,
                       ConfigTuple configuration_,
                       SuperTuple accessPermissions_,
                       String userName_, String password_ )
        throws TupleSpaceException
    {
        _tsServer = tsServer_;
        _tsPort = tsPort_;

        // Null credentials take the static defaults as they are at construction time. Later
        // changes to the defaults do not affect this instance.
        if( userName_ != null )
        {
            _userName = userName_;
        }
        else
        {
            _userName = _defaultUserName;
        }

        if( password_ != null )
        {
            _password = password_;
        }
        else
        {
            _password = _defaultPassword;
        }

        // The connection is fetched, or cached, before the name is validated in setup.
        _tsCmd = getCmdImpl( tsServer_, tsPort_, _userName, _password, configuration_ );
        setup( name_, _tsCmd, configuration_, accessPermissions_ );
    }

  /**
   * Constructor.  Connects to the tuple space running on localhost port 8200.  The name
   * is DefaultTS, which will be added to the T Spaces group called Galaxy.
   * Performs an Anonymous access.
   **/
    public TupleSpace() throws TupleSpaceException
    {
      this( DEFAULTNAME,
            DEFAULT_HOST,
            DEFAULT_PORT,
            null,
            null,
            null,
            null );
    }
  /**
   * Constructor.  Connects to the tuple space running on localhost port 8200.  The name
   * is DefaultTS, which will be added to the T Spaces group called Galaxy.
   * Performs an Anonymous access.
   *
   * @param configuration_ The configuration SuperTuple includes additional
   * properties for controlling the underlying TupleSpace instance.
   **/
    public TupleSpace( ConfigTuple configuration_ )
      throws TupleSpaceException
    {
      this( DEFAULTNAME,
            DEFAULT_HOST,
            DEFAULT_PORT,
            configuration_,
            null,
            null,
            null );
    }
  /**
   * Constructor.  Connects to the tuple space running on localhost port 8200.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   * Performs an Anonymous access.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   **/
    public TupleSpace( String name_ )
        throws TupleSpaceException
    {
      this( name_,
            DEFAULT_HOST,
            DEFAULT_PORT,
            null,
            null,
            null,
            null );
    }
  /**
   * Constructor.  Connects to the tuple space running on localhost port 8200.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param password_ The user password.
   * @param userName_ The user name.
   **/
    public TupleSpace( String name_, String userName_, String password_ )
        throws TupleSpaceException
    {
      this( name_,
            DEFAULT_HOST,
            DEFAULT_PORT,
            null,
            null,
            userName_,
            password_ );
    }
  /**
   * Constructor.  Connects to the tuple space running on localhost port 8200.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   * Performs an Anonymous access.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param configuration_ The configuration SuperTuple includes additional
   * properties for controlling the underlying TupleSpace instance.
   **/
    public TupleSpace( String name_,
                       ConfigTuple configuration_ )
        throws TupleSpaceException
    {
        this( name_,
              DEFAULT_HOST,
              DEFAULT_PORT,
              configuration_,
              null,
              null,
              null );
   }
  /**
   * Constructor.  Connects to the tuple space running on localhost port 8200.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param configuration_ The configuration SuperTuple includes additional
   * properties for controlling the underlying TupleSpace instance.
   * @param password_ The user password.
   * @param userName_ The user name.
   **/
    public TupleSpace( String name_,
                       ConfigTuple configuration_,
                       String userName_,
                       String password_ )
        throws TupleSpaceException
    {
        this( name_,
              DEFAULT_HOST,
              DEFAULT_PORT,
              configuration_,
              null,
              userName_,
              password_ );
   }
  /**
   * Constructor.  Connects to the tuple space running on tsServer_ port 8200.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   * Performs an Anonymous access.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param tsServer_ The server where the space should be created.
   **/
    public TupleSpace( String name_, String tsServer_ )
        throws TupleSpaceException
    {
        this( name_,
              tsServer_,
              DEFAULT_PORT,
              null,
              null,
              null,
              null );
   }
  /**
   * Constructor.  Connects to the tuple space running on tsServer_ port 8200.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param tsServer_ The server where the space should be created.
   * @param password_ The user password.
   * @param userName_ The user name.
   **/
    public TupleSpace( String name_, String tsServer_,
                       String userName_, String password_ )
        throws TupleSpaceException
    {
        this( name_,
              tsServer_,
              DEFAULT_PORT,
              null,
              null,
              userName_,
              password_ );
   }
  /**
   * Constructor.  Connects to the tuple space running on tsServer_ port 8200.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   * Performs an Anonymous access.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param tsServer_ The server where the space should be created.
   * @param configuration_ The configuration SuperTuple includes additional
   * properties for controlling the underlying TupleSpace instance.
   **/
    public TupleSpace( String name_, String tsServer_,
                       ConfigTuple configuration_ )
      throws TupleSpaceException
    {
        this( name_,
              tsServer_,
              DEFAULT_PORT,
              configuration_,
              null,
              null,
              null );
   }
  /**
   * Constructor.  Connects to the tuple space running on tsServer_ port 8200.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param tsServer_ The server where the space should be created.
   * @param configuration_ The configuration SuperTuple includes additional
   * properties for controlling the underlying TupleSpace instance.
   * @param password_ The user password.
   * @param userName_ The user name.
   **/
    public TupleSpace( String name_, String tsServer_,
                       ConfigTuple configuration_,
                       String userName_, String password_ )
      throws TupleSpaceException
    {
        this( name_,
              tsServer_,
              DEFAULT_PORT,
              configuration_,
              null,
              userName_,
              password_ );
   }
  /**
   * Constructor.  Connects to the tuple space running on tsServer_ at tsPort_.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   * Performs an Anonymous access.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param tsServer_ The server where the space should be created.
   * @param tsPort_ The port the TSpaces server is listening on.
   **/
    public TupleSpace( String name_, String tsServer_, int tsPort_ )
        throws TupleSpaceException
    {
        this( name_,
              tsServer_,
              tsPort_,
              null,
              null,
              null,
              null );
   }
  /**
   * Constructor.  Connects to the tuple space running on tsServer_ at tsPort_.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param tsServer_ The server where the space should be created.
   * @param tsPort_ The port the TSpaces server is listening on.
   * @param password_ The user password.
   * @param userName_ The user name.
   **/
    public TupleSpace( String name_, String tsServer_, int tsPort_,
                       String userName_, String password_ )
        throws TupleSpaceException
    {
        this( name_,
              tsServer_,
              tsPort_,
              null,
              null,
              userName_,
              password_ );
   }
  /**
   * Constructor.  Connects to the tuple space running on tsServer_ at tsPort_.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   * Performs an Anonymous access.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param tsServer_ The server where the space should be created.
   * @param tsPort_ The port the TSpaces server is listening on.
   * @param configuration_ The configuration SuperTuple includes additional
   * properties for controlling the underlying TupleSpace instance.
   **/
    public TupleSpace( String name_, String tsServer_, int tsPort_,
                       ConfigTuple configuration_ )
      throws TupleSpaceException
    {
        this( name_,
              tsServer_,
              tsPort_,
              configuration_,
              null,
              null,
              null );
   }
    /**
     * Constructor.  Connects to the tuple space running on tsServer_ at tsPort_.  The name
     * is name_, which will be added to the T Spaces group called Galaxy.
     * 
     * @param name_ The name of the space that will be created.  The named space is
     * automatically added to the Galaxy group. You cannot add an unnamed space to
     * the Galaxy group.
     * @param tsServer_ The server where the space should be created.
     * @param tsPort_ The port the TSpaces server is listening on.
     * @param configuration_ The configuration SuperTuple includes additional
     * properties for controlling the underlying TupleSpace instance.
     * @param password_ The user password.
     * @param userName_ The user name.
     **/
      public TupleSpace( String name_, String tsServer_, int tsPort_,
                         ConfigTuple configuration_,
                         String userName_, String password_ )
        throws TupleSpaceException
      {
          this( name_,
                tsServer_,
                tsPort_,
                configuration_,
                null,
                userName_,
                password_ );
     }
  /**
   * Constructor.  Connects to the tuple space running on tsServer_ at tsPort_.  The name
   * is name_, which will be added to the T Spaces group called Galaxy.
   * Performs an Anonymous access.
   *
   * @param name_ The name of the space that will be created.  The named space is
   * automatically added to the Galaxy group. You cannot add an unnamed space to
   * the Galaxy group.
   * @param tsServer_ The server where the space should be created.
   * @param tsPort_ The port the TSpaces server is listening on.
   * @param configuration_ The configuration SuperTuple includes additional
   * properties for controlling the underlying TupleSpace instance.
   * @param accessPermissions_ The access permissions for the space.
   **/
    public TupleSpace( String name_, String tsServer_, int tsPort_,
                       ConfigTuple configuration_,
                       Tuple accessPermissions_ )
        throws TupleSpaceException
    {
        this( name_,
              tsServer_,
              tsPort_,
              configuration_,
              accessPermissions_,
              null,
              null );
   }

    /**
     * Constructor.  Uses the provided TSCmd object.  Adds the created TupleSpace instance
     * to the Galaxy group.
     **/
    public TupleSpace( String name_, TSCmd tsCmd_,
                       SuperTuple configuration_,
                       SuperTuple accessPermissions_ )
        throws TupleSpaceException
    {
        // The caller supplies the connection. setup registers this space with it, and the
        // connection is not cached here.
        setup( name_, tsCmd_, configuration_, accessPermissions_ );
    }

    /**
     * Only logs. No connection is released when an instance is collected.
     */
    protected void finalize()
    {
        if ( Debug.ON )
            Debug.out( new StringBuffer("TupleSpace.finalize: ").append( this ).toString() );
    }

  /**
   * Registers this instance with the given TSCmd and sends a TSCreate
   * command for the named space to the Galaxy group.
   * @param name_ The name of the space to associate with this TupleSpace
   * instance.
   * @param tsCmd_ The connection to use.
   * @param configuration_ The configuration SuperTuple includes additional
   * properties for controlling the underlying TupleSpace instance.
   * @param accessPermissions_ The access permissions for the space.
   **/
  private void setup(String name_,
                     TSCmd tsCmd_,
                     SuperTuple configuration_,
                     SuperTuple accessPermissions_)
      throws TupleSpaceException
  {
      // Names are checked before anything is registered or sent. A bad name therefore leaves the
      // connection untouched.
      if ( !isValidTSName(name_) )
      {
          throw new TupleSpaceException("BadTSName");
      }
    _tsName = name_;
    _tsCmd = tsCmd_;
    // This space is registered with the connection before TSCREATE is sent. The connection then
    // already lists it if the create fails, and cleanup(TupleSpace) checks that list.
    _tsCmd.addTupleSpace( this );
    _startTime = System.currentTimeMillis();

	  Transaction initTrans = null;
	  // createOnly is FALSE here, so an existing space of this name is accessed rather than
	  // rejected. createSpace sends TRUE.
	  Boolean createOnly = Boolean.FALSE;
	  SuperTuple result = null;
    try
    {
        // The configuration and permission fields are typed explicitly as SuperTuple. A null value
        // still yields a field of known type.
        result=_tsCmd.command( TSCREATE,
									 new Tuple( name_,
												new Field(superTupleClass ==
														  null ?
														  (superTupleClass = loadClass("com.ibm.tspaces.SuperTuple")) :
														  superTupleClass,
														  configuration_),
												new Field(superTupleClass == null ?
														  (superTupleClass = loadClass("com.ibm.tspaces.SuperTuple")) :
														  superTupleClass,
														  accessPermissions_),
												createOnly ),
									 _GALAXY_TSNAME,
									 initTrans,
									 0l );
	  }
	  catch ( TupleSpaceException e )
	  {
		  Debug.out(0, e.getMessage() );
		  if ( Debug.ON )
			  Debug.out( 0, e );
		  throw e;
	  }
	  catch (Exception e)
	  {
		  Debug.out(0,e);
		  throw new TupleSpaceException("TSPACE_EXC0001",e);
    }

      // The server may reply with a SpaceInfo in field 0. Any other value, or no reply, falls back
      // to a SpaceInfo built from this instance's host and port, so _spaceInfo is never null after
      // setup.
      if( result != null )
      {
          Object spaceInfo = result.getField(0).getValue();
          if ( spaceInfo instanceof SpaceInfo )
              _spaceInfo = (SpaceInfo)spaceInfo;
      }

      if ( _spaceInfo == null )
      {
          ServerInfo server = new ServerInfo( _tsServer, _tsPort );
          _spaceInfo = new SpaceInfo( name_, server );
      }
      _userNameAlreadyUsed = true;
  }

  /**
   * Returns the T Spaces client API version.
   **/
    public static String getVersion()
    {
        return _VERSION;
    }

  /**
   * Sets the default user name to use when accessing TupleSpaces.
   **/
  public static void setUserName( String name_ )
  {
    _defaultUserName = name_;
  }

  /**
   * Sets the default password to use when accessing TupleSpaces.
   **/
  public static void setPassword( String pass_ )
  {
    _defaultPassword = pass_;
  }


  public final static boolean isValidTSName(String name_)
  {
    // Names may contain only letters, digits and '_'. The empty string passes because the loop
    // never runs. A null name throws NullPointerException.
    for( int x = 0; x < name_.length(); x++)
    {
      char c = name_.charAt(x);
      if ( !(Character.isLetterOrDigit(c)) &&  ('_' != c ) )
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Sets applet environment.
   * @param setting    if true, sets the environment to applets restricted mode.
   **/
  public static void appletEnvironment( boolean setting )
  {
		_appletEnvironment = setting;
  }

  /**
   * set number of connection tries to desired value.
   **/
    public  static void setConnectionTries(int connectionTries_)
    {
        // Negative values are ignored. 0 is accepted and means unlimited retries in reconnect.
        if(connectionTries_ >= 0)
        {
            _connectionTries = connectionTries_;
        }
    }

  /**
   * get number of connection tries.
   **/
    public  static int getConnectionTries()
    {
        return _connectionTries;
    }
  /**
   * set connection wait time to desired value in seconds
   **/
   public  static void setConnectionWaitTime(int connectionWaitTime_)
   {
        // Negative values are ignored, so the previous setting is kept.
        if(connectionWaitTime_ >= 0)
        {
            _connectionWaitTime = connectionWaitTime_;
        }
   }

  /**
   * get connection wait time to desired value in seconds
   **/
   public  static int getConnectionWaitTime(  )
   {
        return _connectionWaitTime;
   }

    public static boolean exists(String tsName_, String tsServer_)
        throws TupleSpaceException
    {
        return exists( tsName_, tsServer_, DEFAULT_PORT );
    }

  /**
  * Check to see of the tuple space with the specified name is defined.
  * The TupleSpaceExists command does not perform a unique tuple space
  * name check.
  * @param tsName_ name of tuple space to look for.
  * @param tsServer_ IP address or hostname where tuple space is located.
  * @param tsPort_ port number where tuple space is located.
  **/
  public static boolean exists(String tsName_, String tsServer_, int tsPort_)
    throws TupleSpaceException
  {
        Transaction transaction = null;
        if ( !(isValidTSName(tsName_)))
        {
            throw new TupleSpaceException("BadTSName");
        }

        Tuple arg = new Tuple(tsName_);
        // The lookup uses the static default credentials, which earlier connects may have changed.
        TSCmd tscmd = getCmdImpl(tsServer_, tsPort_, _defaultUserName, _defaultPassword);
        Tuple retValue = (Tuple)tscmd.command(TSEXISTS, arg,
                                              _GALAXY_TSNAME, transaction, 0);

        // The server's reply is expected to carry a Boolean in field 0. Any other value gives
        // ClassCastException.
        Boolean val = (Boolean)retValue.getField(0).getValue();

        // In new-connection mode this call owns its connection and closes it. Otherwise the
        // connection stays cached for reuse.
        if ( _newServerConnection )
            cleanup(tscmd);

        return (val.booleanValue());
    }

  /**
  * Get information about tuple space server running on tsServer_.
  * @param tsServer_ IP address or hostname where tuple space is located.
  **/
    public static Tuple status(String tsServer_)
        throws TupleSpaceException
    {
        ServerInfo server = new ServerInfo( tsServer_ );
        return status( server );
    }

  /**
  * Get information about tuple space server running on tsServer_.
  * @param tsServer_ IP address or hostname where tuple space is located.
  * @param tsPort_ port number where tuple space is located.
  **/
    public static Tuple status( String tsServer_, int tsPort_ )
        throws TupleSpaceException
    {
        ServerInfo server = new ServerInfo( tsServer_, tsPort_ );
        return status( server );
    }

  /**
  * Get information about a tuple space server.
  * @param server_ The server to query.
  **/
    public static Tuple status( ServerInfo server_ )
        throws TupleSpaceException
    {
        Tuple retVal = new Tuple();

        try
        {
          TSCmd tscmd = getCmdImpl( server_, _defaultUserName, _defaultPassword, null );
          // Any TupleSpaceException, including a null reply, is turned into a (NOT_RUNNING,
          // exception) tuple instead of being thrown. Callers must inspect field 0.
          retVal = (Tuple)tscmd.command( STATUS, new Tuple( server_ ), _GALAXY_TSNAME, null, 0L );

          if( retVal == null )
          {
            throw new TupleSpaceException("NullReturn");
          }

          // clean up connections
          if ( _newServerConnection )
              cleanup( tscmd );
        }
        catch( TupleSpaceException e )
        {
          retVal = new Tuple();
          retVal.add( new Field( NOT_RUNNING ) );
          retVal.add( new Field( e ) );
        }

        return retVal;
    }

  /**
  * Checks to see if specified T Spaces server is running
  * @param tsServer_ IP address or hostname where tuple space is located.
  */
    public static boolean isActive( String tsServer_ )
        throws TupleSpaceException
    {
        // Relies on status never throwing for server errors. A server that is down shows up as
        // NOT_RUNNING in field 0.
        Tuple active = status( tsServer_, DEFAULT_PORT );
        if( active.getField( 0 ).getValue().equals( NOT_RUNNING ) )
        {
            return false;
        }

        return true;
    }

  /**
  * Create a tuple space with the specified name.
  * The TupleSpaceCreate command does not perform a unique tuple space
  * name check.
  * @param tsName_ name of tuple space to create.
  * @param tsServer_ IP address or hostname where tuple space is located.
  * @param tsPort_ port number where tuple space is located.
  * @param configuration_ The configuration SuperTuple includes additional properties for controlling
                the underlying TupleSpace instance.
  **/
    public static TupleSpace createSpace(String tsName_, String tsServer_,
                                         int tsPort_, ConfigTuple configuration_,
                                         SuperTuple accessPermissions_,
                                         String userName_,
                                         String password_)
        throws TupleSpaceException
    {
      TupleSpace space = null;

        if( !isValidTSName( tsName_ ) )
        {
          throw new TupleSpaceException("BadTSName");
        }

        // connect to Galaxy
        TSCmd tscmd = getCmdImpl(tsServer_,tsPort_, userName_, password_);

        Transaction initTrans = null;

        try
        {
            // createOnly TRUE asks the server only to create. setup sends FALSE to create or
            // access.
            Boolean createOnly = Boolean.TRUE;
            Tuple argTuple = new Tuple( tsName_,
                                        new Field( (configTupleClass == null ?
                                                    (configTupleClass = loadClass("com.ibm.tspaces.ConfigTuple")) :
                                                    configTupleClass),
                                                   configuration_ ),
                                        new Field( (superTupleClass == null ?
                                                    (superTupleClass = loadClass("com.ibm.tspaces.SuperTuple")) :
                                                    superTupleClass),
                                                   accessPermissions_ ),
                                        createOnly );

			tscmd.command( TSCREATE, argTuple, _GALAXY_TSNAME,
                           initTrans, 0l );
        }
      catch(TupleSpaceServerException e)
      {
          Debug.out(0,"ServerException: "+e.getMessage());
          if ( Debug.ON )
              Debug.out( 0, e );
		  throw e;
	  }
      catch(Exception e)
      {
          Debug.out(0,e.getMessage());
          throw new TupleSpaceException("TSPACE_EXC0001",e);
      }

        if ( _newServerConnection )
            cleanup( tscmd );

        // The returned instance opens its own connection through the five-argument constructor and
        // sends its own TSCREATE.
        space = new TupleSpace( tsName_, tsServer_, tsPort_, userName_, password_ );
        return space;
    }

  /**
  * Controls the implementation of threading when Callbacks are called.
  */
    public static void setCallbackThreads( boolean callbackThreads_ )
    {
        _callbackThreads = callbackThreads_;
    }

  /**
   * Shared by all instances. The numbers start at 1 and are unique within this JVM until the int
   * wraps.
   */
  static synchronized int nextSequenceNumber()
  {
    return _sequenceNumber++;
  }



  public static synchronized void setTSCmdImpl(String className_)
  {
    // Incrementing the sequence number makes later lookups miss the connections cached under the
    // old implementation, so new connections use the new class.
    _tsCmdImplName = className_;
    // increment so new server connection is used.
    _ServerConnectionSeq++;
  }

  public static void setProxy( String proxy_ )
  {
    _tsProxyServer = proxy_;

    // append the default proxy port when none is given
    if ( _tsProxyServer.indexOf( ":" ) < 0 )
    {
        _tsProxyServer = _tsProxyServer + ":" + DEFAULT_PROXY_PORT;
    }
  }

  public static void cleanup()
  {
    if ( _tsDebug )
        Debug.out(new StringBuffer("cleanup(): ").append( _tsCmdConnections ).toString());

    // only let one cleanup in at a time
    synchronized (_tsCmdConnections)
    {
        // Closes and forgets every cached connection. Spaces still holding one of them keep the
        // closed object.
        Iterator it = _tsCmdConnections.values().iterator();
        while( it.hasNext() )
		{
          TSCmd tscmd = (TSCmd)it.next();
		  tscmd.close();
		}
        _tsCmdConnections.clear();
      }
    }

    public static void cleanup( String server_, int port_ )
    {
        if ( _tsDebug )
            Debug.out(new StringBuffer("cleanup: ").append(server_).append(":").append(port_).toString());

        Integer tsport = new Integer( port_ );
        // Builds the prefix "host:port", for example "localhost:8200". It is matched against keys
        // of the form "host:port:seq", so connections under every sequence number are closed.
        String keyname = new StringBuffer().append(server_).append(":").append(tsport.toString()).toString();

        // only let one cleanup in at a time
        synchronized (_tsCmdConnections)
        {
            Iterator it = _tsCmdConnections.keySet().iterator();
            while( it.hasNext() )
            {
                String key = (String)it.next();
                if( _tsDebug )
                    Debug.out(new StringBuffer("cleanup: ?= ").append(key).toString());
                if ( key.startsWith( keyname ) )
                {
                    TSCmd tscmd = (TSCmd)(_tsCmdConnections.get( key ));
                    if ( _tsDebug )
                        Debug.out(new StringBuffer("cleanup: ").append(tscmd).toString());
                    if( tscmd != null )
                    {
                        tscmd.close();
                        // Removing through the iterator is the only way to remove while iterating
                        // the map without ConcurrentModificationException.
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * cleans up connections associated with a TupleSpace.
     */
    public static void cleanup( TupleSpace ts_ )
    {
        if ( _tsDebug )
            Debug.out(new StringBuffer("cleanup(").append(ts_).append(")").toString());

        // get TSCmd Instances that refers to TupleSpace.

        TSCmd current = ts_.getTSCmd();

        Vector spaces = current.getTupleSpaces();

        // The shared connection is closed only when this space is its sole user. Otherwise nothing
        // is closed and only a message is logged.
        if ( spaces.size() == 1 && spaces.firstElement() ==  ts_ )
        {
            cleanup( current );
            current.removeTupleSpace( ts_ );
        }
        else
        {
            Debug.out(0, "Invalid cleanup.  Connection in use by other TupleSpaces.");
        }
    }

    public static void cleanup( TSCmd tscmd_ )
    {
        if ( _tsDebug )
            Debug.out(new StringBuffer("cleanup(").append(tscmd_).append(")").toString());

        if ( tscmd_ != null )
        {
          // find tscmd in connections.
          synchronized (_tsCmdConnections) {
            Iterator it = _tsCmdConnections.values().iterator();
            while( it.hasNext() )
            {
                TSCmd tscmd = (TSCmd)it.next();
                // Every map entry holding this connection is removed, since one connection may be
                // cached under several keys. It is then closed outside the map lock.
                if ( tscmd_.equals( tscmd ) )
                {
                    it.remove();
                }
            }
          }

          tscmd_.close();
        }
    }

    public static void setNewServerConnection( boolean setting_ )
    {
        _newServerConnection = setting_;
    }

    public static boolean getNewServerConnection( )
    {
        return _newServerConnection;
    }

    public static synchronized TSCmd getCmdImpl(String tsHost_, int tsPort_, String user_, String password_)
      throws TupleSpaceException
    {
        ServerInfo server = new ServerInfo( tsHost_, tsPort_ );
        return getCmdImpl( server, user_, password_, null );
    }

    public static synchronized TSCmd getCmdImpl(String tsHost_, int tsPort_, String user_, String password_, ConfigTuple configuration_)
      throws TupleSpaceException
    {
        ServerInfo server = new ServerInfo( tsHost_, tsPort_ );
        return getCmdImpl( server, user_, password_, configuration_ );
    }

  /**
  * Returns a TSCmd object, either a new connection to the server's hostname/port or an existing connection.  If the host is LOCAL then LocalImpl is returned.
  * @param server_ The server where the tuple space is located.
  */
    public static synchronized TSCmd getCmdImpl( ServerInfo server_, String user_, String password_, ConfigTuple configuration_)
      throws TupleSpaceException
    {
      // Returns a cached connection for this server and the current sequence number, or creates
      // and caches one. This is static synchronized, so only one caller at a time can create
      // connections through this method. The map itself is also locked for each get, because
      // cleanup and reconnect lock only the map.
      TSCmd tscmd = null;
      String tsServer = server_.getHostName();
      Integer tsPort = new Integer( server_.getHostPort() );

      // In new-connection mode every call gets a fresh sequence number. No two callers then share
      // a cached connection, and the caller is expected to close its own connection with
      // cleanup(tscmd).
      if ( _newServerConnection )
          _ServerConnectionSeq++;

      try
        {
            // Loops until it holds a usable connection. A cached entry whose connection is no
            // longer OK is removed and set to null, so the next pass builds a new one under the
            // same key.
            while (tscmd == null)
            {

                String key = new StringBuffer().append(tsServer).append(":").
                    append(tsPort.toString()).append(":").
                    append(_ServerConnectionSeq).toString();

                synchronized (_tsCmdConnections)
                {
                    tscmd = (TSCmd)_tsCmdConnections.get(key);
                }

                if( tscmd == null )
                {
                    String implName = _tsCmdImplName;

                    if( configuration_ != null )
                    {
                        // The configuration's "TSCmdImpl" option takes precedence over the global
                        // implementation name. A configuration that lacks the option falls back to
                        // the global name.
                        implName = (String)configuration_.getOption("TSCmdImpl");

                        if( implName == null )
                        {
                            implName = _tsCmdImplName;
                        }
                    }

                    // The host name "SOAP" is a marker, not a real host. It switches the global
                    // implementation to the SOAP class and connects to localhost. Because
                    // setTSCmdImpl also increments the sequence number, the key computed above no
                    // longer matches later lookups.
                    if (tsServer.equalsIgnoreCase("SOAP"))
                    {
                        setTSCmdImpl("com.ibm.tspaces.TSCmdSoapImpl");
                        implName = _tsCmdImplName;
                        tsServer = "localhost";
                    }

                    // The local implementation is used either when it is named explicitly or when
                    // the host is "LOCAL". It takes only the user and password. A null reference
                    // means no local server is available, and the caller gets a client exception.
                    if (implName.equals("com.ibm.tspaces.TSCmdLocalImpl") ||
                        tsServer.equalsIgnoreCase("LOCAL"))
                    {
                        tscmd = TSCmdLocalImpl.getRef( user_, password_ );

                        if( tscmd == null )
                        {
                            throw new TupleSpaceClientException( "TSPACE_EXC0004" );
                        }
                    }
                    else
                    {
                        // Every implementation other than the local one must declare a constructor
                        // taking (String host, Integer port, String user, String password, String
                        // key). It is looked up by exactly these parameter types. If it is
                        // missing, the reflection exception is wrapped as TSPACE_EXC0005 below.
                        Class implClass = Class.forName(implName);
                        Class[] parmclasses =
                        { (stringClass == null ?
                           (stringClass = loadClass("java.lang.String")) :
                           stringClass),
                          (integerClass == null ?
                           (integerClass = loadClass("java.lang.Integer")) :
                           integerClass),
                          (stringClass == null ?
                           (stringClass = loadClass("java.lang.String")) :
                           stringClass),
                          (stringClass == null ?
                           (stringClass = loadClass("java.lang.String")) :
                           stringClass),
                          (stringClass == null ?
                           (stringClass = loadClass("java.lang.String")) :
                           stringClass)
                        };

                        Object[] parms =
                        { tsServer,
                          tsPort,
                          user_,
                          password_,
                          key
                        };

                        if( Debug.ON )
                        {
                            // The password is masked in debug output. Only the user and the cache
                            // key are printed.
                            Debug.out( "getCmdImpl: " + implName + ": " +
                                       tsServer + ";" +
                                       tsPort + ";" +
                                       user_ + ";" +
                                       "********" + ";" +
                                       key );
                        }
                        Constructor c = implClass.getDeclaredConstructor(parmclasses);

                        tscmd = (TSCmd)(c.newInstance(parms));

                        // The proxy setting is applied only to connections created after setProxy
                        // has been called. Connections already cached keep their previous
                        // settings.
                        if( _tsProxyServer != null )
                        {
                            tscmd.option("Proxy", _tsProxyServer );
                        }

                        if( configuration_ != null )
                            tscmd.option( configuration_ );

                        // Side effect: a successful connect with an explicit user or password
                        // makes that user or password the static default for later anonymous
                        // calls, such as exists and status.
                        if( user_ != null )
                        {
                            _defaultUserName = user_;
                        }

                        if( password_ != null )
                        {
                            _defaultPassword = password_;
                        }
                    }

                    if ( _tsDebug )
                        Debug.out(new StringBuffer("getCmdImpl: ").append(key).
                                  append(": ").append(tscmd).toString());
                    // This put happens under the map lock, because cleanup and reconnect lock
                    // only the map.
                    synchronized (_tsCmdConnections)
                    {
                        _tsCmdConnections.put(key, tscmd);
                    }
                }
                else
                {
                    if ( tscmd.isConnectionOK() )
                    {
                        if ( _tsDebug )
                            Debug.out(new StringBuffer("Reuse TSCmdImpl: ").append(key).
                                      append(":").append(tscmd).
                                      toString());
                    }
                    else
                    {
                        // TSCmdImpl not OK anymore, drop it.
                        tscmd = null;
                        if ( _tsDebug )
                            Debug.out(new StringBuffer("Skip TSCmdImpl: ").append(key).
                                      append(":").append(tscmd).
                                      toString());
                        synchronized (_tsCmdConnections)
                        {
                            _tsCmdConnections.remove(key);
                        }
                    }
                }

            }

            return(tscmd);

        }
      catch(Exception e)
      {
            // Every failure, including a client exception thrown above, reaches the caller wrapped
            // as TSPACE_EXC0005.
            Debug.out(0,e);
          throw new TupleSpaceException("TSPACE_EXC0005",e);
        }
    }

    final synchronized void setTransaction(Transaction transObject_)
        {
    	_enclosingTransaction = transObject_;
        }

    final synchronized Transaction getTransaction()
        {
    	return(_enclosingTransaction);
        }

  /**
   * Write a tuple to the tuple space.
   **/
    public TupleID write(SuperTuple tuple)
        throws TupleSpaceException
    {
        // An empty tuple is rejected locally and never sent.
        if(tuple.numberOfFields() == 0)
        {
            throw new TupleSpaceException("TupleSpaceNoFields");
        }

        SuperTuple result = command(WRITE,tuple);
        return (TupleID)(result.getField(0).getValue());
    }

  /**
   * Write a Serializable instance to the tuple space.
   **/
  public TupleID write(Serializable obj)
    throws TupleSpaceException
  {
    Tuple t = new Tuple(obj);
    return(write(t));
  }

  /**
   * Write two Serializable instances to the tuple space.
   **/
    public TupleID write(Serializable obj1, Serializable obj2)
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return(write(t));
    }

  /**
   * Write three Serializable instances to the tuple space.
   **/
    public TupleID write(Serializable obj1, Serializable obj2, Serializable obj3)
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return(write(t));
    }

  /**
   * Remove a tuple from the tuple space that matches the specified template.
   * If there are no matching tuples, wait for one to be written.
   * @param template The template to match.
   * @return 			The tuple matching the template.
   **/
    public SuperTuple waitToTake( SuperTuple template)
    throws TupleSpaceException
    {

            return ((SuperTuple)command(WAITTOTAKE, template));
    }

    public SuperTuple waitToTake( Query queryobj )
    throws TupleSpaceException
    {
       SuperTuple t = new Tuple(new Field(queryobj));
       return(waitToTake( t ));
    }

/**
 * Remove a tuple from the tuple space that matches the
 * specified template. If there are no matching tuples, wait for one
 * to be written or the timeout period to expire, whichever occurs first.
 * @param template The template to match.
 * @param timeout_
 * @return      The tuple that matches
*/
    public SuperTuple waitToTake( SuperTuple template, long timeout_)
            throws TupleSpaceException
    {

            return ((SuperTuple)command(WAITTOTAKE, template,timeout_));
    }

/**
 * Remove a tuple from the tuple space that matches the
 * specified template. If there are no matching tuples, wait for one
 * to be written or the timeout period to expire, whichever occurs first.
 * @param template The template to match.
 * @param timeout_
 * @return      The tuple that matches
*/
    public Tuple waitToTake( Tuple template, long timeout_)
        throws TupleSpaceException
    {

            return ((Tuple)command(WAITTOTAKE, template,timeout_));
    }

/**
 * Remove a tuple from the tuple space that matches the
 * specified template. If there are no matching tuples, wait for one
 * to be written.
 * @param template The template to match.
 * @return      The tuple that matches
*/
    public Tuple waitToTake( Tuple template)
    throws TupleSpaceException
    {
        return ((Tuple)command(WAITTOTAKE, template));
    }

/**
 * Remove a tuple from the tuple space that matches the
 * specified template. If there are no matching tuples, wait for one
 * to be written or the timeout period to expire, whichever occurs first.
 * @param template The template to match.
 * @param timeout_
 * @return      The tuple that matches
*/
    public SubclassableTuple waitToTake( SubclassableTuple template,long timeout_)
    throws TupleSpaceException
    {
        return ((SubclassableTuple)command(WAITTOTAKE, template,timeout_));
    }
/**
 * Remove a tuple from the tuple space that matches the
 * specified template. If there are no matching tuples, wait for one
 * to be written.
 * @param template The template to match.
 * @return      The tuple that matches
*/
    public SubclassableTuple waitToTake( SubclassableTuple template)
    throws TupleSpaceException
    {
        return ((SubclassableTuple)command(WAITTOTAKE, template));
    }

  /**
   * Remove a Tuple from the tuple space, matching the specified Serializable instance.
   * If there are no matching tuples, wait for one to be written.
   * @param obj1
   * @return      The tuple that matches
   **/
    public Tuple waitToTake( Serializable obj1 )
    throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1);
        return(waitToTake( t) );
    }

  /**
   * Remove a Tuple from the tuple space, matching the specified Serializable
   * instances.  If there are no matching tuples, wait for one to be written.
   * @param obj1, obj2 A representation of a Tuple.
   * @return      The tuple that matches
   **/
    public Tuple waitToTake( Serializable obj1, Serializable obj2)
    throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return(waitToTake( t) );
    }

  /**
   * Remove a Tuple from the tuple space, matching the specified Serializable
   * instances.  If there are no matching tuples, wait for one to be written.
   * @param obj1, obj2, obj3 A representation of a Tuple.
   * @return      The tuple that matches
   **/
    public Tuple waitToTake( Serializable obj1,
			     Serializable obj2,
			     Serializable obj3 )
    throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return(waitToTake( t) );
    }

    // ***** TAKE COMMANDS ******** //

/**
    * Remove a tuple from the tuple space that matches the
    *  specified template.
    *  @param template The template to match.
    *  @return The tuple matching the template.
    *  A TupleSPaceException is thrown if no tuple exists in the
    *  underlying TupleSpace.
*/
    public SuperTuple take(SuperTuple template)
    throws TupleSpaceException
    {
	SuperTuple returnVal = null;

                    returnVal = command(TAKE, template);
        return returnVal;

    }


/**
* Remove a tuple using a Tuple template.
*
* @param template The template to search for.
* @return         The tuple removed.
*
 * A TupleSpaceException is thrown if no tuple exists in the
 * underlying TupleSpace.
*/
    public Tuple take(Tuple template)
    throws TupleSpaceException
    {
	Tuple returnVal = null;

            returnVal = ((Tuple)command(TAKE, template));

        return returnVal;
    }


/**
 * Remove a tuple using a SubclassableTuple template.
 *
 * @param template The template to search for.
 * @return         The tuple removed.
 *
 * A TupleSpaceException is thrown if no tuple exists in the
 * underlying TupleSpace.
*/
    public SubclassableTuple take(SubclassableTuple template)
    throws TupleSpaceException
    {
	  SubclassableTuple returnVal = null;
	  returnVal=((SubclassableTuple)command(TAKE, template));
	return returnVal;

    }

/**
    * Remove a tuple from the tuple space that matches the
    *  specified query.
    *  @param queryobj The query to match.
    *  @return The tuple matching the template.
    *   A TupleSpaceException is thrown if no tuple exists in the
    *  underlying TupleSpace.
*/
     public SuperTuple take(Query queryobj)
     throws TupleSpaceException
     {
       SuperTuple t = new Tuple(new Field(queryobj));
       return(take( t ));
     }



  /**
   *  Remove a Tuple from the tuple space, matching the specified Serializable instance.
   * If there are no matching tuples, return null.
   * @param obj1
   * @return      The tuple that matches
   *
    * A TupleSpaceException is thrown if no tuple exists in the
    * underlying TupleSpace.
   **/
    public Tuple take( Serializable obj1 )
    throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1);
        return(take( t) );
    }

  /**
   *  Remove a Tuple from the tuple space, matching the specified Serializable
   * instances.  If there are no matching tuples, return null.
   * @param obj1, obj2
   * @return      The tuple that matches
   *
 * A TupleSpaceException is thrown if no tuple exists in the
 * underlying TupleSpace.
   **/
    public Tuple take( Serializable obj1, Serializable obj2)
    throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return(take( t) );
    }

  /**
   *  Remove a Tuple from the tuple space, matching the specified Serializable
   * instances.  If there are no matching tuples, return null.
   * @param obj1, obj2, obj3
   * @return      The tuple that matches
   *
 * A TupleSpaceException is thrown if no tuple exists in the
 * underlying TupleSpace.
   **/
    public Tuple take( Serializable obj1,
                                Serializable obj2,
                                Serializable obj3 )
    throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return(take( t) );
    }


    public Tuple multiTake(SuperTuple template)
    throws TupleSpaceException
    {
        return(Tuple) (command(MULTITAKE, template));
    }

 /**
  *
   * A TupleSpaceException is thrown if no tuple exists in the
   * underlying TupleSpace.
  **/
    public Tuple multiTake( Serializable obj1 )
    throws TupleSpaceException
    {
	Tuple t = new Tuple(obj1);
        return( multiTake( t ) );
    }

  /**
   *
   * A TupleSpaceException is thrown if no tuple exists in the
   * underlying TupleSpace.
  **/
    public Tuple multiTake( Serializable obj1, Serializable obj2 )
    throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2 );
        return( multiTake( t ) );
    }

 /**
  * A TupleSpaceException is thrown if no tuple exists in the
  * underlying TupleSpace.
  **/
    public Tuple multiTake( Serializable obj1, Serializable obj2,
                            Serializable obj3 )
    throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2, obj3 );
        return( multiTake( t ) );
    }

  /**
   * Read a tuple from the tuple space that matches the specified template.
   * If there are no matching tuples, wait for one to be written.
   * @param template_ The template to match.
   **/
    public SuperTuple waitToRead(SuperTuple template_)
    throws TupleSpaceException
    {
	return ((SuperTuple)command(WAITTOREAD, template_));
    }


    public SuperTuple  waitToRead(SuperTuple template_,
                                       long timeout_)
            throws TupleSpaceException
    {
        return ((SuperTuple)command(WAITTOREAD, template_,timeout_));
    }

    public SuperTuple waitToRead( Query queryobj_ )
         throws TupleSpaceException
    {
       SuperTuple t = new Tuple(new Field(queryobj_));
       return(waitToRead( t ));
     }

  /**
   * Read a Tuple from the tuple space, matching the specified template.
   * If there are no matching tuples, wait for one to be written.
   * @param template_ A representation of a Tuple.
   **/
    public Tuple waitToRead( Tuple template_ )
        throws TupleSpaceException
    {
        return ((Tuple)command(WAITTOREAD, template_));
    }

     public Tuple waitToRead( Tuple template_, long timeout_ )
        throws TupleSpaceException
    {
	return ((Tuple)command(WAITTOREAD, template_,timeout_));
    }

    public SubclassableTuple waitToRead( SubclassableTuple template_ )
        throws TupleSpaceException
    {
        return ((SubclassableTuple)command(WAITTOREAD, template_));
    }

    public SubclassableTuple waitToRead( SubclassableTuple template_,long timeout_ )
        throws TupleSpaceException
    {
        return ((SubclassableTuple)command(WAITTOREAD, template_,timeout_));
    }

  /**
   * Read a Tuple from the tuple space, matching the specified Serializable instance.
   * If there are no matching tuples, wait for one to be written.
   * @param obj
   **/
  public Tuple waitToRead( Serializable obj )
    throws TupleSpaceException
  {
    Tuple t = new Tuple(obj);
    return(waitToRead( t) );
  }

  /**
   * Read a Tuple from the tuple space, matching the specified Serializable instances.
   * If there are no matching tuples, wait for one to be written.
   * @param obj1, obj2
   **/
    public Tuple waitToRead( Serializable obj1,
                             Serializable obj2 )
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return(waitToRead( t) );
    }

  /**
   * Read a Tuple from the tuple space, matching the specified Serializable instances.
   * If there are no matching tuples, wait for one to be written.
   * @param obj1, obj2, obj3
   **/
    public Tuple waitToRead( Serializable obj1,
                             Serializable obj2,
                             Serializable obj3 )
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return(waitToRead( t) );
    }


// ********* READ  COMMANDS  ********//


/**
 * Read a tuple from the tuple space using a SuperTuple template.
 * @param template_ The template to search for.
 * @return         The tuple read.
 *
 * A TupleSpaceException is thrown if no tuple exists in the
 * underlying TupleSpace.
*/
    public SuperTuple read(SuperTuple template_)
    throws TupleSpaceException
    {
	SuperTuple returnVal = null;

            returnVal = command(READ, template_);
	return returnVal;

    }

 /**
  * Read a tuple from the tuple space using a query.
  * @param queryobj The query to match.
  * @return         The tuple read.
  *
  * A TupleSpaceException is thrown if no tuple exists in the
  * underlying TupleSpace.
 */

     public SuperTuple read(Query queryobj)
       throws TupleSpaceException
     {
      SuperTuple t = new Tuple(new Field(queryobj));
      return(read( t ));
     }

/**
 * Read a tuple from the tuple space using a Tuple template.
 * @param template_ The template to search for.
 * @return         The tuple read.
 *
 * A TupleSpaceException is thrown if no tuple exists in the
 * underlying TupleSpace.
*/
  public Tuple read(Tuple template_)
      throws TupleSpaceException {
          Tuple returnVal=null;
            returnVal = ((Tuple)command(READ, template_));
	return returnVal;
  }

/**
 * Read a tuple from the tuple space using a SubclassableTuple template.
 * @param template_ The template to search for.
 * @return         The tuple read.
 *
 * A TupleSpaceException is thrown if no tuple exists in the
 * underlying TupleSpace.
*/
    public SubclassableTuple read(SubclassableTuple template_)
    throws TupleSpaceException
    {
	SubclassableTuple returnVal = null;
	returnVal = ((SubclassableTuple)command(READ, template_));
	return returnVal;
    }


  /**
   * Read a Tuple from the tuple space, matching the specified Serializable instance.
   * If there are no matching tuples, return null.
   * @param obj
   **/
    public Tuple read( Serializable obj )
        throws TupleSpaceException
    {
        return read(new Tuple(obj));
    }

  /**
   * Read a Tuple from the tuple space, matching the specified Serializable instances.
   * If there are no matching tuples, return null.
   * @param obj1, obj2
   **/
    public Tuple read( Serializable obj1, Serializable obj2 )
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return(read( t) );
    }

  /**
   * Read a Tuple from the tuple space, matching the specified Serializable instances.
   * If there are no matching tuples, return null.
   * @param obj1, obj2, obj3
   **/
    public Tuple read( Serializable obj1,
                                Serializable obj2,
                                Serializable obj3 )
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return(read( t) );
    }

/**
 * Read all tuples matching a template from the tuple space.
 * @param template_ The template to search for.
 * @return         A Tuple holding the tuples read.
 *
 * A TupleSpaceException is thrown if no tuple exists in the
 * underlying TupleSpace.
*/
    public Tuple multiRead(SuperTuple template_)
    throws TupleSpaceException
    {
        return(Tuple)(command(MULTIREAD, template_));
    }

  /**
   *
   * A TupleSpaceException is thrown if no tuple exists in the 
   * underlying TupleSpace.
  **/
      public Tuple multiRead( Serializable obj1 )
    throws TupleSpaceException
    {
	Tuple t = new Tuple(obj1);
        return( multiRead( t ) );
    }

  /**
   *
   * A TupleSpaceException is thrown if no tuple exists in the     
   * underlying TupleSpace.
  **/
    public Tuple multiRead( Serializable obj1, Serializable obj2 )
    throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2 );
        return( multiRead( t ) );
    }

 /**
  * A TupleSpaceException is thrown if no tuple exists in the
  * underlying TupleSpace.
  **/
    public Tuple multiRead( Serializable obj1, Serializable obj2,
                            Serializable obj3 )
    throws TupleSpaceException
    {
        Tuple t = new Tuple( obj1, obj2, obj3 );
        return( multiRead( t ) );
    }

  /**
   * Update the tuple matching the given id.
   * @param replacer_    Tuple that will replace the matched tuple.
   * @return             The TupleID of the updated data.
   **/
     public TupleID update( SuperTuple replacer_ )
         throws TupleSpaceException
     {
         SuperTuple id = null;
         Tuple oldTuple =  new Tuple();
         TupleID tid =  replacer_.getTupleID();
         // The replacer must carry a TupleID. An empty tuple with that ID serves as the template.
         // A missing ID, or a null reply, ends in TSPACE_EXC0002.
         if (tid != null)
           {
            oldTuple.setTupleID( tid); //use the same ID
            Tuple wrapper = new Tuple( oldTuple, replacer_ );
            id = command(UPDATE, wrapper);

            if ( id != null ) {
                return (TupleID)(id.getField(0).getValue());
            }
           }

         throw new TupleSpaceClientException("TSPACE_EXC0002");
     }

  /**
   * Update the tuple matching the given id.
   * @param uniqueId    Id of the tuple to be updated.
   * @param replacer_    Tuple that will replace the matched tuple.
   * @return             The TupleID of the updated data.
   **/
    public TupleID update( TupleID uniqueId, SuperTuple replacer_ )
        throws TupleSpaceException
    {
        Tuple oldTuple =  new Tuple();
        oldTuple.setTupleID( uniqueId );
        Tuple wrapper = new Tuple( oldTuple, replacer_ );
        SuperTuple id = command(UPDATE, wrapper);
        return (TupleID)(id.getField(0).getValue());
    }

  /**
   * Update the tuple matching the given SuperTuple.
   * @param template_    Tuple to be updated.
   * @param replacer_    Tuple that will replace the matched tuple.
   * @return             The TupleID of the updated data.
   **/
    public TupleID update( SuperTuple template_, SuperTuple replacer_ )
        throws TupleSpaceException
    {
        Tuple wrapper = new Tuple( template_, replacer_ );
        SuperTuple id = command(UPDATE, wrapper);
        return (TupleID)(id.getField(0).getValue());
    }

/**
 * MultiWrite a tuple to the tuple space.
 * This method can be used to write multiple tuples into TSpace share.
 * The TupleSpaceException is thrown if a tuple with no fields is encountered.
 *
*/
    public TupleID[] multiWrite(Tuple tuple)
    throws TupleSpaceException
    {
        // Every field of the argument must hold a non-empty SuperTuple. All of them are checked
        // before sending, so a bad entry sends nothing. A non-SuperTuple value gives
        // ClassCastException.
        int n = tuple.numberOfFields();
        if(n == 0)
        {
            throw new TupleSpaceException("TupleSpaceNoFields");
        }

	for(int i = 0; i < n; i++)
        {
            SuperTuple t = (SuperTuple)(tuple.getField(i).getValue());
            if( t.numberOfFields() == 0)
            {
                throw new TupleSpaceException("TupleSpaceNoFields");
            }
        }
        SuperTuple ids = command(MULTIWRITE,tuple);
        // The returned IDs follow the order of the fields in the reply.
        n = ids.numberOfFields();
        TupleID[] uniqueIds = new TupleID[n];
        for(int i = 0; i < n; i++)
            uniqueIds[i] = (TupleID)(ids.getField(i).getValue());
        return(uniqueIds);
    }

  /**
   * Update the tuples matching the given SuperTuple.
   * @param tuple    Tuple to be updated.
   * The Tuple is an ordered collection of  Pairs:
   * (SuperTuple1_, Tuple1), (SuperTuple2_, Tuple2), ...etc
   * Each pair represents a tuple being replaced:
   *   SuperTuple_ - used to match the tuple.
   *   Tuple_ - is the tuple that will replace the matched tuple.
   * @return     The TupleIDs of the updated tuples.
   **/
    public TupleID[]  multiUpdate( Tuple tuple )
        throws TupleSpaceException
    {
        // Each field is expected to be a (template, replacement) pair, as described in the
        // Javadoc. Nothing is checked locally.
        SuperTuple ids = command(MULTIUPDATE, tuple);
        int n = ids.numberOfFields();
        TupleID[] uniqueIds = new TupleID[n];
        for(int i = 0; i < n; i++)
            uniqueIds[i] = (TupleID)(ids.getField(i).getValue());
        return(uniqueIds);

    }

   /**
    * Delete tuple with id matching the given id.
    * @param id_          The tuple id to delete.
    * @return     none
    **/
    public void deleteTupleById(TupleID id_)
        throws TupleSpaceException
    {
        Tuple tuple =  new Tuple();
        tuple.setTupleID(id_);
        command(DELETETUPLEBYID, tuple);

    }
    /**
     * Read the tuple matching the given TupleID.
     * @param id_          The Id of the tuple to read.
     * @return               The tuple with matching TupleId
     **/
    public SuperTuple readTupleById(TupleID id_)
        throws TupleSpaceException
    {
        Tuple tuple = new Tuple();
        tuple.setTupleID(id_);
        return( command(READTUPLEBYID, tuple));

    }

    /**
     * Take the tuple matching the given TupleID.
     * @param id_          The Id of the tuple to take.
     * @return               The tuple with matching TupleId
     **/
    public SuperTuple takeTupleById(TupleID id_)
        throws TupleSpaceException
    {
        Tuple tuple = new Tuple();
        tuple.setTupleID(id_);
        return(command(TAKETUPLEBYID, tuple));

    }

  /**
   * Count the number of tuples matching the given SuperTuple.
   * @param template_
   * @return     A Tuple containing the number of tuples matching the
   * template_.
   **/
    public Tuple count(SuperTuple template_)
        throws TupleSpaceException
    {
        return(Tuple) (command(COUNT, template_));
    }

  /**
   * Count the number of tuples matching the given SuperTuple.
   * @param template_
   * @return     An int containing the number of tuples matching the
   * template_.
   **/
    public int countN( SuperTuple template_ )
        throws TupleSpaceException
    {
        Tuple c = (Tuple)command( COUNT, template_ );
        // COUNT replies are expected to carry an Integer in field 0. countAll, delete and
        // deleteAll rely on the same shape.
        Integer i = (Integer)(c.getField(0).getValue());
        return( i.intValue() );
    }

  /**
   * Count the number of tuples in the TupleSpace.
   * @return: An int containing the number of tuples.
   **/
    public int countAll()
    throws TupleSpaceException
    {
        Tuple c = (Tuple)command(COUNTALL, new Tuple());
        Integer i = (Integer)(c.getField(0).getValue());
        return( i.intValue() );

    }

  /**
   * Delete all tuples matching the given SuperTuple from the Space.
   * @param template_
   * @return 		The number of tuples removed.
   **/
    public int delete( SuperTuple template_ )
    throws TupleSpaceException
    {
        Tuple c = (Tuple)command( DELETE, template_ );
        Integer i = (Integer)(c.getField(0).getValue());
        return( i.intValue() );
    }

  /**
   * Delete all tuples from the TupleSpace.
   * @return 		The number of tuples removed.
   **/
    public int deleteAll( )
    throws TupleSpaceException
    {
        Tuple c = (Tuple)command(DELETEALL, new Tuple());
        Integer i = (Integer)(c.getField(0).getValue());
        return( i.intValue() );
    }

  /**
   * Read all the tuples from the tuple space.
   * @return     A Tuple containing all of the tuples in the space.
   **/
    public Tuple readAll()
        throws TupleSpaceException
    {
        return (Tuple)(command(READALL, new Tuple()));
    }

  /**
   * TakeAll all the tuples from the tuple space.
   * @return     A Tuple containing all of the tuples in the space.
   * A side effect is that the tuple space will be empty.
   **/
    public Tuple takeAll()
        throws TupleSpaceException
    {
        return (Tuple)(command(TAKEALL, new Tuple()));
    }

        /**
         * Create an index on parameters specified by ConfigTuple and field
         *
         * @param  field_                 The name of field or super class that the
         *                                indexing functionality should be based on.
         * @param  type_                  Type of the field to be indexed.
         * @param  configuration_         The required properties to build the
         *                                index on.
         * @param  rebuild_               Rebuild index.
         */

    public Tuple indexCreate(String field_, Class type_,
                             ConfigTuple configuration_, boolean rebuild_)
    throws TupleSpaceException
    {
        // The configuration field is typed as ConfigTuple, so a null configuration is still sent
        // with its type.
        Boolean rebuildIndex = new Boolean(rebuild_);
        Tuple t = new Tuple( field_,type_);
        t.add( new Field( (configTupleClass==null? (configTupleClass= loadClass("com.ibm.tspaces.ConfigTuple")
) :
				   configTupleClass),
			  configuration_) );
        t.add( rebuildIndex );
        return (Tuple)(command(INDEXCREATE,t));
    }

        /**
         * Check the index status on a particular field i.e. on what property has
         * the index been created.
         *
         * @param  field_                 The name of field or super class that
         *                                indexing functionality is be based on.
         */

    public Tuple indexStatus(String field_)
        throws TupleSpaceException
    {
        Tuple t = new Tuple( field_ );
        return (Tuple)(command(INDEXSTATUS,t));
    }

        /**
         * Destroy the index on a particular field.
         *
         * @param  field_                 The name of field or super class that
         *                                indexing functionality needs to be
         *                                destroyed from.
         */

    public void indexDestroy(String field_)
        throws TupleSpaceException
    {
        Tuple t = new Tuple( field_ );
         command(INDEXDESTROY,t);
    }

        /**
         * Make a client checkpoint out a persistent Tuple Space to disk
         * and then continue. Server side.
         * implementation only.
         *
         */

    public void checkpoint()
        throws TupleSpaceException
    {
        Tuple t = new Tuple();
         command(CHECKPOINT,t);
    }


  /**
   * Sends a Rhonda command with the given tuple wrapped in a Tuple.
   * @param  tuple
   * @return              The server's reply.
   **/
    public Tuple rhonda(Tuple tuple)
        throws TupleSpaceException
    {
        Tuple t = new Tuple(tuple);
        Tuple returnVal = (Tuple)(command(RHONDA, t));
        return returnVal;
    }
  /**
  * Set the T Spaces classpath for the tuple space server's class loader.
  * @param spaceName The value sent to the server.
  */
    public void setTSClassPath(String spaceName)
    throws TupleSpaceException
    {
        Tuple t = new Tuple(spaceName);
        command(SET_TSCLASSPATH, t);
    }

  /**
   * Load a class in a TupleSpace, reading its byte code from the classpath.
   * @param  className     Name of the class to be loaded.
   */
    public TupleID writeClass(String className)
        throws TupleSpaceException
    {
        byte[] bytes = null;

        try
        {
            bytes = getByteCode(Class.forName(className));
        }
        catch(Exception ioe)
        {
            Debug.out(ioe);
            throw new TupleSpaceClientException("TSCEGetByteCode",className);
        }
        return(writeClass(className,bytes));
    }

   /**
    * Load a class in a TupleSpace
    * @param  className     Name of the class to be loaded.
    * @param  bytes     Byte code of the class.
    */
    public TupleID writeClass(String className,
			      byte[] bytes)
        throws TupleSpaceException
    {
        ClassTuple ct = new ClassTuple( className, getName(), bytes );
        SuperTuple result = command(WRITE_CLASS,ct);

        return((TupleID)(result.getField(0).getValue()));

    }

  /**
   * Read a class in a TupleSpace
   * @param  className     Name of the class to be read.
   */
    public ClassTuple readClass(String className)
        throws TupleSpaceException
    {
        ClassTuple template = new ClassTuple(className);
        return((ClassTuple)command(READ_CLASS,template));
    }

  /**
   * Take a class in a TupleSpace
   * @param  className     Name of the class to be Taken.
   */
    public ClassTuple takeClass(String className)
        throws TupleSpaceException
    {
        ClassTuple template = new ClassTuple(className);
        return((ClassTuple)command(TAKE_CLASS,template));
    }

  /**
   * Called when distributed transaction is used.
   */
    public void serverPrepare(ServerInfo[] serverList_)
        throws TupleSpaceException
    {
        Debug.out(0, "Server Prepare called with Serverlist: " + serverList_);
        Debug.error( "ServerPrepare()", "Distributed (multi-server) Transactions not supported." );
    }

  /**
   * Called when distributed transaction is used.
   */
    public void serverCommit(ServerInfo[] serverList_)
        throws TupleSpaceException
    {
        Debug.out(0, "Server Commit called with Serverlist: " + serverList_);
        Debug.error( "serverCOmmit", "Distributed (multi-server) Transactions not supported." );
    }

  /**
   * Called when distributed transaction is used.
   */
    public void serverAbort(ServerInfo[] serverList_)
        throws TupleSpaceException
    {
        Debug.out(0, "Server Abort called with Serverlist: " + serverList_);
        Debug.error( "ServerAbort", "Distributed (multi-server) Transactions not supported." );
    }

    private final static byte[] readTheBytes(InputStream is_)
    throws IOException
    {
        // Reads until the end of the stream, since a single read may return fewer bytes than
        // requested. The stream is closed here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = is_.read(b, 0, b.length)) != -1)
        {
            out.write(b, 0, n);
        }
        is_.close();
        return(out.toByteArray());
    }

    private byte[] getByteCode(Class theClass_)
        throws IOException,TupleSpaceClientException
    {
        String classPath = null;

        try
        {
            classPath = System.getProperty("java.class.path");

            if ( _tsDebug )
                Debug.out( "CLASSPATH=" + classPath );
        }
        catch (SecurityException se)
        {
            throw new TupleSpaceClientException("SecurityException",theClass_.getName());
        }

        if (classPath==null)
        {
            throw new TupleSpaceClientException("NoClasspath",theClass_.getName());
        }

        // Turns "a.b.C" into the relative file path, for example "a/b/C.class" where '/' is the
        // separator.
        String className = theClass_.getName().replace('.',File.separatorChar)+".class";
        StringTokenizer st = new StringTokenizer(classPath,File.pathSeparator,false);

        while(st.hasMoreTokens())
        {
            String temp = st.nextToken();

            if ( _tsDebug )
                Debug.out( "ClassPath entry=" + temp ) ;

            // Archives are searched entry by entry. Zip entry names always use '/', so they are
            // converted before comparing.
            if (temp.endsWith(".jar") || temp.endsWith(".zip"))
            {
                ZipFile zipFile = new ZipFile(temp);
                Enumeration entries = zipFile.entries();
                while(entries.hasMoreElements())
                {
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    String entryStandardName = entry.getName().replace('/',File.separatorChar);

                    if(entryStandardName.equals(className))
                    {
                        return(readTheBytes(zipFile.getInputStream(entry)));
                    }
                }

            }
            else
            {
                File file = new File(temp+File.separator+className);

                if (file.exists())
                {
                    return(readTheBytes(new FileInputStream(file)));
                }
            }
        }

        // Reached when no classpath entry holds the class file.
        throw new TupleSpaceClientException("TSCEGetByteCode",theClass_.getName());
    }

    public void addHandler(String name, String className)
    throws TupleSpaceException
    {
        Tuple handler = new Tuple(name,className);
        Tuple returnVal = (Tuple)(command(ADDHANDLER,handler));
    }

    public void addFactory(String factoryclass)
        throws TupleSpaceException
    {
        Tuple factory = new Tuple();
        factory.add(factoryclass);
        command(ADDFACTORY, factory);

    }

  /**
   * Destroy a tuple space.
   **/
    public void destroy()
        throws TupleSpaceException
    {
        Tuple nullTuple = new Tuple();
        _tsCmd.command( TSDESTROY, nullTuple, _tsName,
                        _enclosingTransaction, 0l);
    }

  /**
   * Shuts down the specified T Spaces server.
   * @param tsServer_ IP address or hostname where tuple space is located.
   **/
    public static Tuple shutdown( String tsServer_, int tsPort_,
				  String user_, String password_ )
        throws TupleSpaceException
    {
      TSCmd tscmd = getCmdImpl( tsServer_, tsPort_, user_, password_ );
      // In new-connection mode this call's own connection is closed after the reply.
      Tuple result = (Tuple)tscmd.command( SHUTDOWN, new Tuple(), _GALAXY_TSNAME, null, 0L );

      // clean up connections
      if ( _newServerConnection )
          cleanup( tscmd );

      return result;
    }

  /**
   * Registers a callback for later notification of event activity.
   * @param commandName_      The command to watch for.
   * @param argTuple_         The tuple the end user has indicated as the event to watch for.
   * @param callback_         The object to be invoked when the event occurs.
   * @return            The sequence number identifying this registration, used to deregister.
   **/
    public int eventRegister(String commandName_, SuperTuple argTuple_,
                       Callback callback_)
        throws TupleSpaceException
    {
        return eventRegister( commandName_, argTuple_, callback_,
                              _callbackThreads );
    }

    public int eventRegister(String commandName_, SuperTuple argTuple_,
                             Callback callback_, boolean callbackThreads_)
        throws TupleSpaceException
    {
        // The callback is registered on the connection before EVENT_REGISTER is sent, so a
        // callback exists for this sequence number by the time the server can send events for it.
        int seqNum = nextSequenceNumber();
        Integer ob = new Integer(0);

        Tuple eventTuple =
            new Tuple( commandName_,
                       argTuple_,
                       new Integer(seqNum),
                       new Field( ob.getClass(), null ),
                       new Boolean(false) );
        // register callback
        _tsCmd.eventRegister(seqNum, callback_, commandName_, _tsName,
                             callbackThreads_);

        command(TupleSpace.EVENT_REGISTER, eventTuple);
        return seqNum;
    }

  /**
   * Deregisters a callback for  notification of event activity.
   * @param seqNum This is an identifier to the event to be deregistered.
   **/
    public void eventDeRegister(int seqNum)
        throws TupleSpaceException
    {
        Tuple eventTuple = new Tuple( new Integer(seqNum) );
        // The server is told to stop first. The local callback is dropped afterwards.
        command(EVENT_DEREGISTER, eventTuple);
        _tsCmd.eventDeRegister(seqNum);
    }

  /**
   * Trace the tuple space.
   * @param level_ The trace level to set it to.  See the Debug class for valid levels.
   **/
    public void trace(int level_, int memoryTrace_)
        throws TupleSpaceException
    {
        Tuple traceTuple = new Tuple( new Integer(level_), new Integer(memoryTrace_) );
        command(TRACE, traceTuple );
    }

    public void trace(int level_)
        throws TupleSpaceException
    {
        // -1 is the memoryTrace value used when none is given.
        trace(level_, -1);
    }

  /**
   * Ping the tuple space.
   * @return The server's reply with the local time in milliseconds at receipt appended.
   **/
    public Tuple ping()
        throws TupleSpaceException
    {
		// The send time goes in the request. The receipt time is appended to the reply, so the
		// caller can work out the round trip.
		long current = System.currentTimeMillis();
        Tuple pingTuple = new Tuple( new Long(current) );
        Tuple result = (Tuple)command(PING, pingTuple );
		current = System.currentTimeMillis();
		result.add( new Field(current) );

		return result;
    }

    public final TSCmd getTSCmd()
    {
        return _tsCmd;
    }

    final void setTSCmd( TSCmd tscmd_ )
    {
        _tsCmd = tscmd_;
    }

    public TSCmd reconnect()
    throws TupleSpaceException
    {
        // Reconnects this space to its server. The old connection object is used as the lock, so
        // threads sharing that connection reconnect one at a time. A later thread finds the old
        // connection gone from the map and reuses whatever equivalent connection the first thread
        // installed.
        boolean debug = false;

        if( _enclosingTransaction != null)
        {
            // Transaction state 3 blocks reconnecting. Work already done under the enclosing
            // transaction is tied to the old connection.
            int state = _enclosingTransaction.getTransState();

            // refuse to reconnect inside a running transaction
            if( state == 3 )
            {
                throw new TupleSpaceClientException( "NoReconnectTrans" );
            }
        }

        ServerInfo serverInfo = null;
        if( _spaceInfo != null )
        {
            serverInfo = _spaceInfo.getServerInfo();
        }
        else
        {
            serverInfo = new ServerInfo( _tsServer, _tsPort );
        }

        Debug.out(new StringBuffer("TupleSpace.reconnect: serverInfo=").append(serverInfo).toString());

        TSCmd oldTSCmd = getTSCmd();

        TSCmd newTSCmd = null;

        // Three race conditions are possible here.
        // One, it is possible that this tuple space is currently in use in
        // another thread and does not know the connection is down yet.
        // In order to prevent two tuple spaces from installing new connections
        // concurrently we will assume a TupleSpace can only be reconnected by
        // one thread at a time.

        // Two, it is possible that another connection in use by a different
        // tuple space associated with the same connection details has already
        // installed a new connection.  In this case we will reuse the
        // existing connection.

        // Three, it is possible that the test communications fail if the
        // connection fails.
        // In this case we will have to start all over.

        Debug.out(new StringBuffer("TupleSpace.reconnect: Original connection =").append(oldTSCmd).toString());

        // Synchronize on the original TSCMD connection.
        // A second thread synchronizing on the same connection and finding out
        // that the connection has been closed can check the map and grab the
        // most current connection.


        synchronized (oldTSCmd)
        {
            // If the old connection is no longer cached, another thread has already replaced it.
            // Reusing an equivalent cached connection avoids opening a second one.
            if( !_tsCmdConnections.containsValue( oldTSCmd ) )
            {
                newTSCmd = getEquivalentTSCmd( oldTSCmd );
            }

            if( newTSCmd == null )
            {
                if( !oldTSCmd.isConnectionOK() )
                {
                    cleanup( oldTSCmd );
                }

                // Bumping the sequence number forces getCmdImpl to build a new connection instead
                // of returning a cached, possibly broken one under the old key.
                _ServerConnectionSeq++;

                // this is not the same connection, generate a new connection.
                for (int i = 0;
                     (i < _connectionTries) || (_connectionTries == 0);
                     i++)
                {
                    try
                    {
                        // Need to differentiate for SOAP connections.  Must use old connection for detail information.
                        if( oldTSCmd instanceof TSCmdSocketImpl )
                        {
                            // Socket connections supply their own host and port. Other
                            // implementations fall back to the space's server info, or to this
                            // instance's host and port.
                            TSCmdSocketImpl s = (TSCmdSocketImpl) oldTSCmd;

                            newTSCmd = getCmdImpl( s.getServer(), s.getPort(), _userName, _password, oldTSCmd.getConfiguration() );
                        }
                        else
                        {
                            newTSCmd = getCmdImpl( serverInfo, _userName, _password, oldTSCmd.getConfiguration() );
                        }

                        if( newTSCmd.isConnectionOK() )
                        {
                            // do some simple tests on connection
                            try
                            {
                                // A connection that reports OK is still tested with a Galaxy
                                // STATUS and a PING on this space. If either throws, the
                                // connection is closed and the next attempt is made.
                                Tuple retVal = (Tuple)newTSCmd.command( STATUS, new Tuple( _tsServer ), _GALAXY_TSNAME, null, 0L );
                                Debug.out(new StringBuffer("TupleSpace.reconnect: status =").append(retVal).toString());

                                retVal = (Tuple)newTSCmd.command( PING, new Tuple(), _tsName, null, 0L );
                                Debug.out(new StringBuffer("TupleSpace.reconnect: ping=").append(retVal).toString());
                            }
                            catch (Exception e )
                            {
                                // this connection is bad
                                Debug.out(new StringBuffer( "TupleSpace.reconnect: New connection failed: ").append(e.getMessage()).toString());
                                cleanup( newTSCmd );
                                newTSCmd = null;
                            }
                        }
                        else
                        {
                            Debug.out( "TupleSpace.reconnect: New connection failed: " );
                            // this connection is bad
                            newTSCmd = null;
                        }

                        if( newTSCmd != null )
                            break;
                    }
                    catch (Exception e)
                    {
                        if ( Debug.ON )
                        {
                            Debug.out(e);
                        }
                        Debug.out(0,new StringBuffer("TupleSpace.reconnect: Reconnect failed: ").append(e.getMessage()).toString());
                        if( newTSCmd != null )
                        {
                            // Cleanup instance at this point.
                            cleanup( newTSCmd );
                        }
                        newTSCmd = null;
                    }
                }
            }

            // Moves this space to the new connection before detaching it from the old one, so
            // getTSCmd never returns a connection this space is not registered on. The old
            // connection is closed only when no other space still uses it.
            if( newTSCmd != null )
            {
                newTSCmd.addTupleSpace( this );
                setTSCmd( newTSCmd );

                // remove TupleSpace from original TSCmd.
                oldTSCmd.removeTupleSpace( this );

                // cleanup if needed
                if( oldTSCmd.getTupleSpaces().size() == 0 )
                {
                    Debug.out(new StringBuffer("TupleSpace.reconnect: cleanup unused TSCmd instance.").append(oldTSCmd).toString());
                    cleanup( oldTSCmd );
                }
            }
        }

        Debug.out(new StringBuffer("TupleSpace.reconnect: return new connection. ").append(newTSCmd).toString() );
        // debug is a fixed false local, so this branch never runs.
        if ( debug )
        {
            Debug.setDebugOn(false);
            _tsDebug = false;
        }
        return newTSCmd;
    }

    private boolean pointToSameServer(TSCmd tsc1, TSCmd tsc2)
    {
        // Two connections count as the same server when they are of the same class and, for socket
        // connections, have a case-insensitive host match and the same port. Any two non-socket
        // connections of the same class always count as the same server.
        if( tsc1 == null || tsc2 == null )
        {
            return false;
        }
        else if( !tsc1.getClass().equals( tsc2.getClass() ) )
        {
            return false;
        }
        else if( tsc1 instanceof TSCmdSocketImpl
                 && tsc2 instanceof TSCmdSocketImpl )
        {
            TSCmdSocketImpl s1 = (TSCmdSocketImpl) tsc1;
            TSCmdSocketImpl s2 = (TSCmdSocketImpl) tsc2;

            if( s1.getServer().equalsIgnoreCase( s2.getServer() )
                && s1.getPort() == s2.getPort() )
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the first cached connection that points to the same server as oldTSCmd, or null if
     * there is none. Map iteration order is unspecified, so with several matches any one of them
     * may be returned.
     */
    private TSCmd getEquivalentTSCmd( TSCmd oldTSCmd )
    {
        synchronized (_tsCmdConnections)
        {
            Iterator it = _tsCmdConnections.values().iterator();
            while( it.hasNext() )
            {
                TSCmd tscmd = (TSCmd)it.next();

                if( pointToSameServer( oldTSCmd, tscmd ) )
                {
                    return tscmd;
                }
            }
        }

        return null;
    }

  /**
   * This is the raw level interface to the TSCmd protocol.
   * The general TSCmd command includes two arguments, a tuple space command and a command argument.
   **/
    public SuperTuple command(String cmdString_, SuperTuple argTuple_)
        throws TupleSpaceException
    {
        SuperTuple result =  _tsCmd.command( cmdString_, argTuple_,
                                             _tsName, _enclosingTransaction, 0l);
        return result;
    }

    public SuperTuple command(String cmdString_, SuperTuple argTuple_,
                                       long timeout_)
        throws TupleSpaceException
    {
        SuperTuple result = _tsCmd.command( cmdString_, argTuple_,
                                             _tsName, _enclosingTransaction, timeout_);
        return result;
    }

  /**
   * Sets the wait time for commands
   **/
  public void setCommandWaitTime( int commandWaitTime_ )
  {
    if ( commandWaitTime_>=0 )
    {
      _commandWaitTime = commandWaitTime_;
      // Negative values are ignored. An accepted value is stored and also passed to the current
      // connection. A connection installed later by reconnect does not receive it from here.
      _tsCmd.option( COMMAND_WAITTIME, new Integer( _commandWaitTime ) );
    }
  }

  /**
   * Returns the wait time for commands
   **/
    public final int getCommandWaitTime(  )
    {
    	return( _commandWaitTime );
    }

  /**
   * Return the name of the tuple space.
   **/
    public final String getName()
    {
        return _tsName;
    }

    public final String getServer()
    {
        // A host that already contains ':' is returned as is. Otherwise the port is appended, for
        // example "localhost:8200".
        if ( _tsServer.indexOf(':') < 0 )
        {
            return new StringBuffer(_tsServer).append(":").append(_tsPort).toString();
        }

        return _tsServer;
    }

    public final String getServerID()
    {
        if ( _tsServer.indexOf(':') < 0 )
        {
            return new StringBuffer(_tsServer).append(":").append(_tsPort).toString();
        }

      return _tsServer;
    }

    public final int getPort()
    {
        return _tsPort;
    }

    public final String getUserName()
    {
        return _userName;
    }

    public final String getPassword()
    {
        return _password;
    }


 /**
    * Scan the tuple space for a tuple that matches the given SuperTuple.
  * @param template_ Tuple to match.
    * @return         (Tuple)Object[4]
    * Object[0] = the number of tuples returned by the scan. An Integer(0) indicates
    * that there is no further scan and the tuple(null) should be ignored.
    * Object[1] = the matching tuple, TupleID, offset (OFFSET NOT CURRENTLY IMPLEMENTED)
    * and the current tuple space size (Integer) in a Tuple.
    * Object[2] = the tuple.
    * Object[3] = the tuple's offset.
  **/

    public Tuple scan( SuperTuple template_ )
        throws TupleSpaceException
    {
        return(Tuple) (command( SCAN, template_ ));
    }

 /**
    * Scan the tuple space for a tuple that matches the given Serializable instances.
    * @return         (Tuple)Object[4]
    * Object[0] = the number of tuples returned by the scan. An Integer(0) indicates
    * that there is no further scan and the tuple(null) should be ignored.
    * Object[1] = the matching tuple, TupleID, offset (OFFSET NOT CURRENTLY IMPLEMENTED)
    * and the current tuple space size (Integer) in a Tuple.
    * Object[2] = the tuple.
    * Object[3] = the tuple's offset.
  **/

    public Tuple scan( Serializable obj1, Serializable obj2,
                       Serializable obj3 )
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return(scan( t) );
    }

 /**
    * Scan the tuple space for a tuple that matches the given Serializable instances.
    * @return         (Tuple)Object[4]
    * Object[0] = the number of tuples returned by the scan. An Integer(0) indicates
    * that there is no further scan and the tuple(null) should be ignored.
    * Object[1] = the matching tuple, TupleID, offset (OFFSET NOT CURRENTLY IMPLEMENTED)
    * and the current tuple space size (Integer) in a Tuple.
    * Object[2] = the tuple.
    * Object[3] = the tuple's offset.
  **/

    public Tuple scan( Serializable obj1, Serializable obj2 )
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return(scan( t) );
    }

 /**
    * Scan the tuple space for a tuple that matches the given Serializable instance.
    * @return         (Tuple)Object[4]
    * Object[0] = the number of tuples returned by the scan. An Integer(0) indicates
    * that there is no further scan and the tuple(null) should be ignored.
    * Object[1] = the matching tuple, TupleID, offset (OFFSET NOT CURRENTLY IMPLEMENTED)
    * and the current tuple space size (Integer) in a Tuple.
    * Object[2] = the tuple.
    * Object[3] = the tuple's offset.
  **/

    public Tuple scan( Serializable obj )
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj);
        return( scan( t) );
    }

 /**
    * Consuming scan the tuple space for a tuple that matches the given SuperTuple.
  * @param template_ Tuple to match.
    * Consuming Scan will remove the matched tuple. This scan is used when
    * the tuple will be written to a FileSystem or a Socket. The tuple
    * returned can not be sent back to the TupleSpace in the scan's next
    * transaction. Used by appendable tuple spaces.
    * @return         (Tuple)Object[4]
    * Object[0] = the number of tuples returned by the scan. An Integer(0) indicates
    * that there is no further scan and the tuple(null) should be ignored.
    * Object[1] = the matching tuple, TupleID, offset (OFFSET NOT CURRENTLY IMPLEMENTED)
    * and the current tuple space size (Integer) in a Tuple.
    * Object[2] = the tuple.
    * Object[3] = the tuple's offset.
  **/

    public Tuple consumingScan( SuperTuple template_ )
        throws TupleSpaceException
    {
        return(Tuple) (command( CONSUMINGSCAN, template_ ));
    }

 /**
    * Consuming scan the tuple space for a tuple when the serialized
    * instances are put in a SuperTuple.
    * Consuming Scan will remove the matched tuple. This scan is used when
    * the tuple will be written to a FileSystem or a Socket. The tuple
    * returned can not be sent back to the TupleSpace in the scan's next
    * transaction. Used by appendable tuple spaces.
    * @return         (Tuple)Object[4]
    * Object[0] = the number of tuples returned by the scan. An Integer(0) indicates
    * that there is no further scan and the tuple(null) should be ignored.
    * Object[1] = the matching tuple, TupleID, offset (OFFSET NOT CURRENTLY IMPLEMENTED)
    * and the current tuple space size (Integer) in a Tuple.
    * Object[2] = the tuple.
    * Object[3] = the tuple's offset.
  **/

    public Tuple consumingScan( Serializable obj1, Serializable obj2,
                                Serializable obj3 )
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return(consumingScan( t) );
    }

 /**
    * Consuming scan the tuple space for a tuple when the serialized
    * instances are put in a SuperTuple.
    * Consuming Scan will remove the matched tuple. This scan is used when
    * the tuple will be written to a FileSystem or a Socket. The tuple
    * returned can not be sent back to the TupleSpace in the scan's next
    * transaction. Used by appendable tuple spaces.
    * @return         (Tuple)Object[4]
    * Object[0] = the number of tuples returned by the scan. An Integer(0) indicates
    * that there is no further scan and the tuple(null) should be ignored.
    * Object[1] = the matching tuple, TupleID, offset (OFFSET NOT CURRENTLY IMPLEMENTED)
    * and the current tuple space size (Integer) in a Tuple.
    * Object[2] = the tuple.
    * Object[3] = the tuple's offset.
  **/
    public Tuple consumingScan( Serializable obj1, Serializable obj2 )
        throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return(consumingScan( t) );
    }

 /**
    * Consuming scan the tuple space for a tuple when the serialized
    * instance are put in a SuperTuple.
    * Consuming Scan will remove the matched tuple. This scan is used when
    * the tuple will be written to a FileSystem or a Socket. The tuple
    * returned can not be sent back to the TupleSpace in the scan's next
    * transaction. Used by appendable tuple spaces.
    * @return         (Tuple)Object[4]
    * Object[0] = the number of tuples returned by the scan. An Integer(0) indicates
    * that there is no further scan and the tuple(null) should be ignored.
    * Object[1] = the matching tuple, TupleID, offset (OFFSET NOT CURRENTLY IMPLEMENTED)
    * and the current tuple space size (Integer) in a Tuple.
    * Object[2] = the tuple.
    * Object[3] = the tuple's offset.
  **/

    public Tuple consumingScan( Serializable obj )
        throws TupleSpaceException
    {
        return consumingScan( new Tuple(obj) );
    }

	public void out( Tuple tuple )
		throws TupleSpaceException, TupleSpaceCommunicationException, TupleSpaceClientException,
		TupleSpaceServerException
	{
		write(tuple);
	}

	public Tuple in( Tuple template )
		throws TupleSpaceException, TupleSpaceCommunicationException, TupleSpaceClientException,
		TupleSpaceServerException
	{
		// in blocks like waitToTake. inp returns at once like take.
		return waitToTake(template);
	}

    public SuperTuple inp(SuperTuple template)
    throws
        TupleSpaceException,
        TupleSpaceCommunicationException,
        TupleSpaceClientException,
        TupleSpaceServerException
    {
        return take(template);
    }

    public SSLSession getSSLSession()
    {
        TSCmd tsCmd = getTSCmd();

        // Only SSL socket connections have a session. Every other connection type, or no
        // connection, yields null.
        if( tsCmd == null )
        {
            return null;
        }
        else if( tsCmd instanceof TSCmdSSLSocketImpl )
        {
            TSCmdSSLSocketImpl sslCmd = (TSCmdSSLSocketImpl) tsCmd;
            return sslCmd.getSSLSession();
        }
        else
        {
            return null;
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer( 100 );
		sb.append( "TupleSpace: " );
		sb.append(_tsName);
		sb.append(" ");
		sb.append(_tsServer);
		sb.append(":");
        sb.append(_tsPort );
		return sb.toString();
    }

    public static void setDebug( boolean status )
    {
		_tsDebug = status;
        Debug.setDebugOn(status);
    }

    static Class superTupleClass;
    static Class configTupleClass;
    static Class stringClass;
    static Class integerClass;

    /**
     * Used to fill the class fields above lazily on first use. A missing class is rethrown as
     * NoClassDefFoundError, which is unchecked.
     */
    static Class loadClass(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
