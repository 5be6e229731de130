package com.ibm.tspaces;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The Java interface to the TSpaces Server. The TupleSpace class acts as a 
 * proxy between the client Java application and the TupleSpace Server (or local
 * server).
 * <P>
 * @see Tuple
 * @see SystemTuple
 * @see Field
 * @see Callback
 */
public class TupleSpace {
	/**
	 * Version Number
    */
	public static final String _VERSION			= "2.1.1";
	
	/**
	 * Default Persistency flag: True
	 */
	public static final boolean _DEFAULT_PERSISTENCE	= true;
	
	/**
	 * Default index field: -1 (no index)
	 */
	public static final int _DEFAULT_INDEX_FIELD		= -1;
	
	/**
	 * Default TS database type
	 */
	public static final String _DEFAULT_DBTYPE		= "MMDB";
	
	/**
	 * MMDB constant.
	 */
	public static final String _DBTYPE_MMDB			= "MMDB";
	
	/**
	 * SmallDB constant.
	 */
	public static final String _DBTYPE_SMALLDB		= "SmallDB";
	
	/**
	 * The default TupleSpace name: "DefaultTS"
	 */
	public static final String DEFAULTNAME			= "DefaultTS";

	/**
	 * The default port number: "8200"
	 */
	public static final int DEFAULTPORT				= 8200;

	/**
	 * The default host name: "localhost"
	 */
	public static final String DEFAULTHOST			= "localhost";
	
	/**
	 * The exception constant: "Exception"
	 */
	public static final String EXCEPTION			= "Exception";
	
	/**
	 * The normal completion string: "OK"
	 */
	public static final String OK					= "OK";
	
	/**
	 * The persistence field: "Persistence"
	 */
	public static final String PERSISTENCE			= "Persistence";

	/**
	 * The index field field: "IndexField"
	 */
	public static final String INDEXFIELD			= "IndexField";
	
	/**
	 * The database type field: "TSDBTYPE"
	 */
	public static final String TSDBTYPE				= "TSDBTYPE";
	
	/**
	 * The special TupleSpace name for the global config TupleSpace: "Galaxy".
	 */
	public static final String _GALAXY_TSNAME		= "Galaxy";
	
	/**
	 * The special TupleSpace name for the admin TupleSpace: "Admin".
	 */
	public static final String _ADMIN_TSNAME		= "Admin";
	
	
	// All of the commands in Server
	//
	// Normal data processing commands.
	//
	public static final String WRITE			= "Write";
	public static final String TAKE				= "Take";
	public static final String READ				= "Read";
	public static final String WAITTOTAKE		= "WaitToTake";
	public static final String WAITTOREAD		= "WaitToRead";
	public static final String UPDATE			= "Update";
	public static final String DELETETUPLEBYID	= "DeleteTupleById";
	public static final String READTUPLEBYID	= "ReadTupleById";
	public static final String TAKETUPLEBYID	= "TakeTupleById";
	public static final String MULTIWRITE		= "MultiWrite";
	public static final String MULTIUPDATE		= "MultiUpdate";
	public static final String SCAN				= "Scan";
	public static final String CONSUMINGSCAN	= "ConsumingScan";
	public static final String SCANALL			= "ScanAll";
	public static final String COUNT			= "Count";
	public static final String DELETE			= "Delete";
	public static final String DELETEALL		= "DeleteAll";

	//
	// Administrative commands
	//
	public static final String TSEXISTS				= "TupleSpaceExists";
	public static final String EVENT_REGISTER		= "EventRegister";
	public static final String EVENT_DEREGISTER	= "EventDeRegister";
	public static final String STATUS				= "Status";
	public static final String ADDFACTORY			= "ADDFACTORY";
	public static final String ADDHANDLER			= "ADDHANDLER";
	public static final String TSCREATE				= "TSCreate";
	public static final String TSACCESS				= "TSAccess";
	public static final String TSDESTROY			= "TSDestroy";
	public static final String BEGINTRANS			= "BeginTrans";
	public static final String ABORTTRANS			= "AbortTrans";
	public static final String COMMITTRANS			= "CommitTrans";
	public static final String SHUTDOWN				= "Shutdown";
	public static final String PURGEWAIT			= "PurgeWait";
	public static final String INDEXCREATE			= "IndexCreate";
	public static final String INDEXDESTROY		= "IndexDestroy";
	public static final String INDEXSTATUS			= "IndexStatus";
	public static final String CHECKPOINT			= "CheckPoint";
	//
	public static final String CLOSE					= "Close";
	public static final String ABORT					= "ABORT";
	
	/**
	 * Rhonda Command.
	 */
	public static final String RHONDA				= "Rhonda";

	// Field defs
	public static final int SEQ_NUM				= 0;
	public static final int CMD_TUP				= 1;
	public static final int CLI_ID				= 2;
	public static final int CMD_FLAG			= 3;
	public static final int EVENT_COMMAND_FLD	= 0;
	public static final int EVENT_TUPLE_FLD	= 1;
	public static final int EVENT_SEQ_FLD		= 2;
	public static final int EVENT_ACTION_FLD	= 3;
	public static final int EVENT_EAT_FLD		= 4;

	// Admin tupleSpace flds
	public static final String _DEFAULT_USER		= "anonymous";
	public static final String _DEFAULT_PASSWORD	= "";

	// Supplied command flds
	public static final int TS_NAME				= 0;
	public static final int TS_CMD				= 1;
	public static final int TS_ARG				= 2;

	// Reply flds
	public static final int TS_STATUS_CODE		= 0;
	public static final int TS_RETURN_VALUE		= 1;

	/**
	 * The Default connection attempts. The default is 5.
	 * @see TupleSpace#getConnectionTries
	 * @see TupleSpace#setConnectionTries
	 */
	protected static final int DEFAULTCONNECTTRIES = 5;

	/**
	 * The current number of attempts to connect to a server in the case the
	 * connection is not established on initial access.
	 * @see TupleSpace#getConnectionTries
	 * @see TupleSpace#setConnectionTries
	 */
	private static int _connectionTries = DEFAULTCONNECTTRIES;

	/**
	 * The connection wait time is measured in seconds.
	 */
	private static final int DEFAULTWAITTIME = 2; 
	/**
	 * The current number of seconds to wait before a connect retry is attempted.
	 * @see TupleSpace#getConnectionWaitTime
	 * @see TupleSpace#setConnectionWaitTime
	 */
	private static int _connectionWaitTime = DEFAULTWAITTIME;
	
	/**
	 * The number of seconds to wait before a TSCommand is sent to the server.
	 * @see TupleSpace#setCommandWaitTime
	 */
	private static int _commandWaitTime = 0; 
	
	public static final String _TOP_GROUP		= "TopGroup";

	// Stuff for generating sequence numbers
	//
	static int _sequenceNumber = 1;
	
	/**
	 * Location of the TupleSpace Server. This field can specify the host name
	 * or a "host name:port number" combo.
	 */
	protected String _tsServer = DEFAULTHOST;
	
	/** Hashtable of the current TS connections these are keyed by TS:port
	 */
	static Hashtable _tsCmdConnections = new Hashtable();
	
	// Any IDs that need to be propagated.
	protected static String _defaultUserName = _DEFAULT_USER;
	protected static String _defaultPassword = _DEFAULT_PASSWORD;
	
	/**
	 * Flag indicating whether this is first, normal, or last command issued by
	 * this TS server connection.
	 */
	public static int _STAND_ALONE_CMD	= 1;
    public static int _FIRST_CMD		= 2;
    public static int _NORMAL_CMD		= 3;
	
	/**
	 * Whether this is an applet environment
	 * @see TupleSpace#appletEnvironment
	 */
	static boolean _appletEnvironment = false;
	
	/**
	 * Whether to invoke callbacks on their own threads
	 * @see TupleSpace#setCallbackThreads
	 */
	static boolean _callbackThreads = false;

	/**
	 * The protocol indicating that the implementation to use is a local
	 * implementation (and that a socket connection should not occur). It points
	 * to the com.ibm.tspaces.TSCmdLocalImpl class.
	 */
	static final String IMPL_LOCALHOST = "local";

	/**
	 * The reference to the implementation of TS in local memory inside the
	 * current JVM.
	 * @see TupleSpace#IMPL_LOCALHOST
	 */
	public static final String TSCMD_LOCAL_IMPL	=
		"com.ibm.tspaces.TSCmdLocalImpl";
	
	/**
	 * The canonical socket implementation name
	 */
	public static final String TSCMD_SOCKET_IMPL	=
		"com.ibm.tspaces.TSCmdSocketImpl";
	
	/**
	 * The name of the TSCmd implementation to use.
	 */
	static String _tsCmdImplName = TSCMD_SOCKET_IMPL;

	/**
	 * Is database persistent?
	 */
	protected boolean _isPersistent = _DEFAULT_PERSISTENCE;

	/**
	 * The Name of this space. This is the primary unique key for identifying one
	 *	tuple space from another. The name is used in conjunction with the network
	           * address (and port number) of the tuple space server.
	 */
	protected String _tsName = DEFAULTNAME;

	/**
	 * The current port number that the server is listening on. Port numbers are
	 * used to differentiate between tuple space servers running on the same host
	 * machine. Port numbers must be established before connecting up to the tuple
	 * space.
	 */
	protected int _tsPort = DEFAULTPORT;

	protected String _userName = null;
	protected String _password = null;
	
	// Records whether this specific TupleSpace name has been used by this 
	// TupleSpace object. This is used to prohibit the user name/password from 
	// being modified if the 'current' user has already created the TupleSpace.
	protected boolean _userNameAlreadyUsed = false;
	
	/**
	 * List of transactions for current thread
	 */
	protected Vector _currTransactions = new Vector();
	
	/**
	 * Records the start time of this object
	 */
	long _startTime;
	
	/**
	 * The current enclosing transaction object. At the front of every TS
	 * command this object is accessed in order to tagged onto the method. If
	 * this value is null then there is no enclosing transaction.
	 */
	Transaction _enclosingTransaction = null;

	/**
	 * The TupleSpace Implementation
	 */
	TSCmd _tsCmd = null;

	/**
	 * Turn TS messages on. <i>Note</i>: This functionality is in addition to
	 * turning on just the Debug.show() functions.
	 * @see Debug#setDebugOn
	 * @see Debug#out
	 */
	static boolean _tsDebug;

	static Class classSuperTuple;
	static Class classConfigTuple;
	static Class classString;
	static Class classInteger;

	/**
	 * Constructor. Create the TupleSpace.
	 * If the TupleSpace does not exist it is created.
	 * The name of the TupleSpace is DEFAULTNAME.
	 * The host is DEFAULTHOST.
	 * The port is DEFAULTPORT.
	 * 
	 * <p>
	 * The default user is the static default user name (see setUserName).
	 * If this tuplespace has not been created 'by' this 
	 * user with a user/password then a user name and password cannot 
	 * be associated with this TupleSpace.  The 'current user' is defined 
	 * as the user used to create this TupleSpace first.
	 * <p>
	 * To create a TupleSpace
	 * that is not accessible by just anyone, you should use the constructor
	 * that takes a user name and password in the signature.
	 */
	public TupleSpace() throws TupleSpaceException {
		this(DEFAULTNAME, DEFAULTHOST, DEFAULTPORT, 
			(SuperTuple)null, (SuperTuple)null, null, null);
	}

	public TupleSpace(Tuple configuration_) throws TupleSpaceException {
		this(DEFAULTNAME, DEFAULTHOST, DEFAULTPORT, 
			configuration_, (SuperTuple)null, null, null);
	}

	/**
	 * Constructor with all default values except for <i>name</i>.
	 * If the TupleSpace does not exist it is created.
	 * The host is DEFAULTHOST.
	 * The port is DEFAULTPORT.
	 * 
	 * <p>
	 * The default user is the static default user name (see setUserName).
	 * If this tuplespace with the name <i>name</i> has not been created 'by' this 
	 * user with a user/password then a user name and password cannot 
	 * be associated with this TupleSpace.  The 'current user' is defined 
	 * as the user used to create this TupleSpace first.
	 * <p>
	 * To create a TupleSpace
	 * that is not accessible by just anyone, you should use the constructor
	 * that takes a user name and password in the signature.
	 * @param name_ the name of the TupleSpace to access or create
	 */
	public TupleSpace(String name_) throws TupleSpaceException {
		this(name_, DEFAULTHOST, DEFAULTPORT, (SuperTuple)null, (SuperTuple)null, null, null);
	}

	/**
	 * Constructor with all default values except for <i>name</i> and 
	 * configuration information <i>configuration_</i>.
	 * <p>
	 * The optional configuration information is built from static fields in this
	 * class.  The configuration information is used to establish certain non-default
	 * values for the tuplespace such as whether the database underlying this Tuple
	 * Space is persistent.
	 * <p>
	 * If the TupleSpace does not exist it is created.
	 * The host is DEFAULTHOST.
	 * The port is DEFAULTPORT.
	 * 
	 * <p>
	 * The default user is the static default user name (see setUserName).
	 * If this tuplespace with the name <i>name</i> has not been created 'by' this 
	 * user with a user/password then a user name and password cannot 
	 * be associated with this TupleSpace.  The 'current user' is defined 
	 * as the user used to create this TupleSpace first.
	 * <p>
	 * To create a TupleSpace
	 * that is not accessible by just anyone, you should use the constructor
	 * that takes a user name and password in the signature.
	 * @param name_ the name of the TupleSpace to access or create
	 * @param configuration_ the creation time configuration values for this 
	 * TupleSpace.
	  */
	public TupleSpace(String name_, SuperTuple configuration_) throws TupleSpaceException {
		this(name_, DEFAULTHOST, DEFAULTPORT, configuration_, (SuperTuple)null, null, null);
	}
	
	public TupleSpace(String name_, SuperTuple configuration_, String userName_, String password_)
		throws TupleSpaceException {
		this(name_, DEFAULTHOST, DEFAULTPORT, configuration_, (SuperTuple)null, userName_, password_);
	}

	/**
	 * Creates a TupleSpace.
	 * If the TupleSpace does not exist then it is created.
	 * The specified port is DEFAULTPORT unless <code>tsServer_</code>
	 * is given as "host:port".
	 * <p>
	 * The default user is the static default user name (see setUserName).
	 * If this tuplespace with the name <i>name</i> has not been created 'by' this 
	 * user with a user/password then a user name and password cannot 
	 * be associated with this TupleSpace.  The 'current user' is defined 
	 * as the user used to create this TupleSpace first.
	 * <p>
	 * To create a TupleSpace
	 * that is not accessible by just anyone, you should use the constructor
	 * that takes a user name and password in the signature.
	 * @param name_ the TupleSpace name to create if not created or to access
	 * @param tsServer_ the tuple space server to access
	 */
	public TupleSpace(String name_, String tsServer_) throws TupleSpaceException {
		this(name_, tsServer_, DEFAULTPORT, (SuperTuple)null, (SuperTuple)null, null, null);
	}

	/**
	 * Creates a TupleSpace access object named <i>name</i>. If the TupleSpace
	 * does not exist then it is created.
	 * <p>The tuplespace that is accessed is determined by the value of <i>name</i>
	 * passed to the constructor.
	 * <p>
	 * The default user is the static default user name (see setUserName).
	 * If this tuplespace with the name <i>name</i> has not been created 'by' this 
	 * user with a user/password then a user name and password cannot 
	 * be associated with this TupleSpace.  The 'current user' is defined 
	 * as the user used to create this TupleSpace first.
	 * <p>
	 * To create a TupleSpace
	 * that is not accessible by just anyone, you should use the constructor
	 * that takes a user name and password in the signature.
	 * @param name_
	 * @param tsServer_
	 * @param tsPort_ the tuple space port number to access or create.
	 */
	public TupleSpace(String name_, String tsServer_, int tsPort_) throws TupleSpaceException {
		this(name_, tsServer_, tsPort_, (SuperTuple)null, (SuperTuple)null, null, null);
	}

	/**
	 * Constructor with optional TupleSpace configuration tuple for creation parameters.
	 * <p>
	 * The optional configuration information is built from static fields in this
	 * class.  The configuration information is used to establish certain non-default
	 * values for the tuplespace such as whether the database underlying this Tuple
	 * Space is persistent.
	 * <p>
	 * If the TupleSpace does not exist then it is created.
	 * 
	 * <p>
	 * The default user is the static default user name (see setUserName).
	 * If this tuplespace with the name <i>name</i> has not been created 'by' this 
	 * user with a user/password then a user name and password cannot 
	 * be associated with this TupleSpace.  The 'current user' is defined 
	 * as the user used to create this TupleSpace first.
	 * <p>
	 * To create a TupleSpace
	 * that is not accessible by just anyone, you should use the constructor
	 * that takes a user name and password in the signature.
	 * @param name_ the TupleSpace name to access or create.
	 * @param tsServer_ the server name.
	 * @param tsPort_ the server port number.
	 * @param configuration_ the configuration information which will
	 * be used to create the TupleSpace.
	 */
	public TupleSpace(String name_, String tsServer_, int tsPort_, SuperTuple configuration_)
		throws TupleSpaceException {
		this(name_, tsServer_, tsPort_, configuration_, (SuperTuple)null, null, null);
	}
	
	/**
	 * Constructor which allows the user to specify access permissions for who can access
	 * the new TupleSpace.
	 * <p>
	 * The optional configuration information is built from static fields in this
	 * class.  The configuration information is used to establish certain non-default
	 * values for the tuplespace such as whether the database underlying this Tuple
	 * Space is persistent.
	 * @param name_ the TupleSpace name to access or create
	 * @param tsServer_ the server name.
	 * @param tsPort_ the server port number.
	 * @param configuration_ the configuration information which will
	 * be used to create the TupleSpace.
	 * <p>
	 * @param accessPermissions_ the configuration information specifying access permissions.
	 */
	public TupleSpace(String name_, String tsServer_, int tsPort_, SuperTuple configuration_, Tuple accessPermissions_)
		throws TupleSpaceException {
		this(name_, tsServer_, tsPort_, configuration_, accessPermissions_, null, null);
	}

	/**
	 * Main constructor which takes a user name and password to associate with
	 * the new TupleSpace.
	 */
	public TupleSpace(String name_, String tsServer_, int tsPort_,
		SuperTuple configuration_, SuperTuple accessPermissions_,
		String userName_, String password_) throws TupleSpaceException {
		// Reject names with characters other than letters, digits or '_'
		//
		if( !isValidTSName( name_ ) )
			throw new TupleSpaceException("BadTSName");

		_tsName = name_;
		_tsServer = tsServer_;
		_tsPort = tsPort_;
		
		// Use the given user name and password, or fall back to the static defaults
		//
		if( userName_  != null ) 
			_userName = userName_;
		else
			_userName = _defaultUserName;
		if( password_  != null ) 
			_password = password_;
		else
			_password = _defaultPassword;
			
		// The flag is cleared before the connection and the create request, so a constructor that
		// fails never leaves the credentials locked.
		_userNameAlreadyUsed = false;
		_startTime = System.currentTimeMillis();
		//
		// Figure out whether to use the local implementation or not
		//
		_tsCmd = getCmdImpl(tsServer_, tsPort_, _userName,  _password);

		// Build the command tuple and arg tuple and send it off.
		//
		Transaction initTrans = null;
		try	{
			// The create request goes to the "Galaxy" space rather than to this space's name. Both
			// the configuration and the permissions are sent as typed SuperTuple fields, so a null
			// value still tells the server what type the field has.
			_tsCmd.command(TupleSpace.TSCREATE,
					new Tuple(name_,
							new Field(
								classSuperTuple != null ? 
									classSuperTuple : 
									(classSuperTuple = loadClass( "com.ibm.tspaces.SuperTuple" )),
								configuration_ ),
							new Field(
								classSuperTuple != null ? 
									classSuperTuple : 
									(classSuperTuple = loadClass( "com.ibm.tspaces.SuperTuple" )),
								accessPermissions_ ) ),
					TupleSpace._GALAXY_TSNAME, initTrans );
		} catch (TupleSpaceException e) {
			Debug.out( 0, e.getMessage() );
			if (Debug.ON) Debug.out(0, e);
			throw e;
		} catch(Exception e) {
			Debug.out( 0, e );
			throw new TupleSpaceException( e.getMessage() );
		}
		// This flag is set only after the server has accepted TSCREATE. From then on,
		// setUserName(String,String) on this object throws "ResetUser".
		_userNameAlreadyUsed = true;
	}

	/**
	 * Constructor which takes a user name and password to associate with
	 * the new TupleSpace.
	 */
	public TupleSpace(String name_, String tsServer_, int tsPort_,
		SuperTuple configuration_, String userName_, String password_)
		throws TupleSpaceException {
		this( name_, tsServer_, tsPort_, configuration_,(Tuple)null, userName_, password_ );
	}

	public TupleSpace(String name_, String tsServer_, int tsPort_, String userName_, String password_)
	 throws TupleSpaceException {
	 this( name_, tsServer_, tsPort_, (SuperTuple)null, (SuperTuple)null, userName_, password_ );
	}

	public TupleSpace(String name_, String tsServer_,
		SuperTuple configuration_) 
		throws TupleSpaceException {
		this(name_, tsServer_, DEFAULTPORT, configuration_,
			 (SuperTuple)null, null, null );
	}

	public TupleSpace(String name_, String tsServer_,
		SuperTuple configuration_, String userName_, String password_)
		throws TupleSpaceException{
		this(name_, tsServer_, DEFAULTPORT, configuration_,
			(SuperTuple)null, userName_, password_ );
	}

	public TupleSpace(String name_, String userName_, String password_)
		throws TupleSpaceException {
		this( name_, DEFAULTHOST, DEFAULTPORT, (SuperTuple)null,
			(SuperTuple)null, userName_, password_ );
	}
	
	public TupleSpace(String name_, String tsServer_, String userName_, String password_)
		throws TupleSpaceException {
		this( name_, tsServer_, DEFAULTPORT, (SuperTuple)null,
			(SuperTuple)null, userName_, password_ );
	}

	/**
	 * Abort the transaction.
	 *
	 * @return SuperTuple
	 */
	SuperTuple abortTrans() throws TupleSpaceException {
		if (_tsDebug) Debug.out( "abortTrans" );
		SuperTuple result = command( ABORTTRANS, new Tuple() );

		// Remove this transaction object this thread.
		//
		_currTransactions.removeElement(Thread.currentThread());

		return result;
	}

	/**
	 * Invoked to add the class file passed in the Class[] to the
	 * tuplespace environment residing for the user of this TupleSpace.
	 * The array of Classes could be either loadable for normal handlers and
	 * and updaters, or the array can be a single loadable extension to an
	 * existing TS class (in which case the first Class will be the TS class
	 * in question).
	 * @param classes the array of classes that comprise the code for this
	 * factory.
	 */
	public void addFactory( Class[] classes ) throws TupleSpaceException {
		Tuple factory = new Tuple();
		try {
			// classes[0] names the factory, and the server treats it as the base class. An empty
			// array throws ArrayIndexOutOfBoundsException before anything is sent.
			factory.add( classes[0].getName() );
			factory.add( makeJarFile( classes ) );
			Tuple returnVal = (Tuple)command( ADDFACTORY, factory );
		} catch( IOException e ) {
			Debug.out( 0, e );
			throw new TupleSpaceClientException( "TSCEGetByteCodeIO", e.getMessage() );
		}
	}

	/**
	 * Invoked to add the class file passed in the Class[] to the
	 * tuplespace environment residing for the user of this TupleSpace.
	 * This handler will apply to a single TS command and this must be
	 * given in the string passed to the method.
	 * <p>
	 * Note that the array of Classes could be either many loadable classes
	 * for normal handlers and updaters, or the array can be a single loadable 
	 * extension to an existing TS class.
	 * @param name the commandName this handler will service.
	 * @param classes the array of classes that will compose the handler.
	 *The first class in the array is considered the handler base class.
	 */
	public void addHandler( String name, Class[] classes )
				throws TupleSpaceException {
		try {
			// The handler tuple holds, in order, the command name, the base class name and the
			// packed bytecode.
			Tuple handler = new Tuple( name );
			handler.add( classes[0].getName() );
			byte[] jarFile = makeJarFile( classes );
			handler.add( jarFile );
			Tuple returnVal = (Tuple)command( ADDHANDLER, handler );
		} catch( IOException e ) {
			Debug.out( 0, e );
			throw new TupleSpaceClientException( "TSCEGetByteCodeIO", e.getMessage() );
		}
	}

	/**
	 * Set the applet type of operation for this tuplespace environment.
	 */
	public static void appletEnvironment( boolean setting ) {
		_appletEnvironment = setting;
	}

	/**
	 * Checkpoint the contents of the database.
	 */
	public void checkpoint() throws TupleSpaceException {
		Tuple t = new Tuple();
		command(TupleSpace.CHECKPOINT, t );
	}

	// Get a Class object as efficiently as possible
	static Class loadClass( String className ) {
		// A missing class is turned into an Error rather than a checked exception. Callers use
		// this only for classes this library needs itself.
		try {
			return Class.forName( className );
		} catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Provide the transaction manager/tuplespace server a means to signal that
	 * this process is leaving the tuplespace environment.
	 */
	public static synchronized void cleanup() {
		if( _tsDebug )
			Debug.out( "cleanup(): " + _tsCmdConnections );

		// Tell the TSCmds they are done
		//

		Enumeration e = _tsCmdConnections.elements();
		while( e.hasMoreElements() ) {
			TSCmd tscmd = (TSCmd)e.nextElement();
			tscmd.close();
		}

		// Clear our cache of TSCmds
		//
		_tsCmdConnections = new Hashtable();
	}

	/**
	 * Provide the transaction manager/tuplespace server a means to signal that
	 * this process is leaving the tuplespace environment.
	 */
	public static synchronized void cleanup(String server_, int port_ ) {
		if( _tsDebug )
			Debug.out( "cleanup(" + server_ + ":" + port_ );

		// Tell the TSCmd we are done
		//
		Integer tsport = new Integer( port_ );
		// The key must match the one getCmdImpl builds, so pass the host and port already split; a
		// "host:port" string will not match. For example, ("localhost", 8200) looks up
		// "localhost8200".
		String keyname = server_ + tsport.toString();
		TSCmd tscmd = (TSCmd)_tsCmdConnections.get( keyname );

		if( tscmd != null ) {
			tscmd.close();
			_tsCmdConnections.remove( keyname );
		} else {
			// A missing connection is only logged. Calling this twice for the same host and port
			// is harmless.
			Debug.out(0, "cleanup(): No connection for " + server_ + ":" + port_ );
		}
	}

	/**
	 * The TSCmd object command
	 */
	public SuperTuple command( String cmdString_, SuperTuple argTuple_ ) 
		throws TupleSpaceException {
		// Every instance command is tagged with this space's name and the current enclosing
		// transaction. A null transaction means the command runs on its own.
		return _tsCmd.command( cmdString_, argTuple_, _tsName, _enclosingTransaction );
	}

	/**
	 * The TSCmd object command with timeout.
	 */
	public SuperTuple command( String cmdString_, SuperTuple argTuple_, long timeout_ ) 
		throws TupleSpaceException {
		// timeout_ is passed to the TSCmd unchanged; its unit and its meaning when zero are
		// defined there.
		return _tsCmd.command( cmdString_, argTuple_, _tsName,
			_enclosingTransaction, timeout_ );
	}

	/**
	 * Commit the transaction.
	 * @return SuperTuple a return tuple from the server.
	 * @see Transaction#begin
	 */
	SuperTuple commitTrans() throws TupleSpaceException {
		SuperTuple result = command( COMMITTRANS, new Tuple() );

		// Remove this transaction object for this thread.
		//
		_currTransactions.removeElement(Thread.currentThread());

		return result;
	}

	/**
	 * Set the number of connection attempts to be made before
	 * a server (as specified in the constructor) is considered unavailable.
	 */
	public static void connectionTries( int connectionTries_ ) {
		// Zero is accepted here, and so is any positive value. Only a negative value is ignored.
		if( connectionTries_ < 0 ) return;
		_connectionTries = connectionTries_;
	}

	/**
	 * Set the number of seconds to wait before attempting to reconnect to the
	 * tuplespace. 
	 * @see #connectionTries
	 */
	public static void connectionWaitTime( int connectionWaitTime_ ) {
		// This older setter ignores zero as well as negative values. setConnectionWaitTime accepts
		// zero, meaning no wait between attempts.
		if( connectionWaitTime_ <= 0 ) return;
		_connectionWaitTime = connectionWaitTime_;
	}

	/**
	 * An atomic version of <code>scan</code> followed by an appropriate 
	 * <code>take</code> on the template.
	 * 
	 * @param template The template target tuple.
	 * @exception TupleSpaceException
	 * @return Tuple the tuples matching the template.
	 */
	public Tuple consumingScan( SuperTuple template ) throws TupleSpaceException {
		return (Tuple)command( CONSUMINGSCAN, template );
	}

	/**
	 * Consuming scan based on just the first object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 */
	public Tuple consumingScan(Serializable obj1) throws TupleSpaceException {
		return consumingScan(new Tuple(obj1));
	}

	/**
	 * Consuming scan based on the first and second object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 */
	public Tuple consumingScan(Serializable obj1, Serializable obj2) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2);
		return consumingScan(t);
	}

	/**
	 * Consuming scan based on the first, second and third object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 * @param obj3 The third object in the tuple to be matched.
	 */
	public Tuple consumingScan(Serializable obj1, Serializable obj2, Serializable obj3) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2,obj3);
		return consumingScan(t);
	}

	/**
	 * Count tuples of given template. Note, the server returns a Tuple so
	 * that the caller can be made aware of the status of the server count operation.
	 *
	 * @param template The target template tuple.
	 * @return Tuple holding the count.
	 */
	public Tuple count( SuperTuple template ) throws TupleSpaceException {
		return (Tuple)command( COUNT, template );
	}
	
	/**
	 * Count tuples of given template.
	 *
	 * @param template The target template tuple.
	 * @return int The number of tuples of type <code>template</code>.
	 */
	public int countN( SuperTuple template ) throws TupleSpaceException {
		Tuple c = (Tuple)command( COUNT, template );
		// The count is read from field 0 of the reply and must be an Integer.
		Integer i = (Integer)c.getField(0).getValue();
		return i.intValue();
	}
	
	/**
	 * The number of tuples deleted. The <i>template</i> can be the fully qualified
	 * Tuple or variants of Tuples (e.g., SystemTuple).
	 *
	 * @param c_ The target template tuple.
     * @return An int The number of tuples deleted.
	 */
	public int delete( SuperTuple c_ ) throws TupleSpaceException {
		Tuple c = (Tuple)command( DELETE, c_ );
		// TS_STATUS_CODE is 0, so this reads the same first field that countN reads, here holding
		// the number of tuples deleted.
		Integer i = (Integer)c.getField( TupleSpace.TS_STATUS_CODE ).getValue();
		return i.intValue();
	}

	/**
	 * Delete all tuples in tuplespace. After this operation, the tuplespace will
	 * be empty.
	 *
	 * @return An int The number of tuples deleted.
	 */
	public int deleteAll() throws TupleSpaceException {
		Tuple c = (Tuple)command( DELETEALL, new Tuple() );
		Integer i = (Integer)c.getField( TupleSpace.TS_STATUS_CODE ).getValue();
		return i.intValue();
	}

	/**
	 * Delete a tuple by ID.
	 *
	 * @param id_ the ID of the Tuple (e.g., created via Tuple.getTupleID()) of
	 * an outstanding Tuple serialized to this tuple space.
	 */
	public void deleteTupleById(TupleID id_) throws TupleSpaceException {
		Tuple tuple = new Tuple();
		// A tuple holding only the ID is enough for the ID-based commands; the server matches on
		// the TupleID alone.
		tuple.setTupleID( id_ );
		command( DELETETUPLEBYID, tuple );
	}

	/**
	 * Destroy this TupleSpace. An exception is thrown if there are any problems
	 * on the server end.
	 * @exception TupleSpaceException 
	 */
	public void destroy() throws TupleSpaceException {
		Tuple config = new Tuple( _tsName );
		// Destroy is addressed to "Galaxy" with this space's name as its argument, but it still
		// runs inside any enclosing transaction.
		_tsCmd.command( TupleSpace.TSDESTROY, config, TupleSpace._GALAXY_TSNAME,
			_enclosingTransaction );
	}

	/**
	 * Remove an event registration.
	 * @param seqNum The sequence number as returned by <code>eventRegister()</code>.
	 */
	public void eventDeRegister(int seqNum) throws TupleSpaceException {
		// The server registration is removed first and the local callback second. If the server
		// command throws, the local handler stays in place.
		Tuple eventTuple = new Tuple( new Integer( seqNum ) );
		command( EVENT_DEREGISTER, eventTuple );
		_tsCmd.eventDeRegister( seqNum );
	}

	/**
	 * Register an event with the tuple space. The event only needs to be
	 * regsitered once. Callbacks run on their own threads according to
	 * the setting of <code>setCallbackThreads()</code>.
	 * Events are named by the unique sequence value that is returned by this
	 * method.
	 *
	 * @param commandName_ The registered <i>command</i> whose execution will set off
	 * the callback.
	 * @param argTuple_ of the fully qualified or partially qualified tuple whose
	 * state will be examined for notification.
	 * @param callback_ The object to be signaled when the event/command occurs.
	 * Users must implement the <code>Callback</code> Java interface.
	 * @return int The sequence number of the event registration.
     * @see Callback
	 */
	   public int eventRegister( String commandName_,
                  final SuperTuple argTuple_,
                  final Callback callback_ )
			   throws TupleSpaceException {
		   return eventRegister( commandName_, argTuple_, callback_, _callbackThreads );
	   }

	/**
	 * Register an event with the tuple space. The event only needs to be
	 * regsitered once.
	 * Events are named by the unique sequence value that is returned by this
	 * method.
	 *
	 * @param commandName_ The registered <i>command</i> whose execution will set off
	 * the callback.
	 * @param argTuple_ of the fully qualified or partially qualified tuple whose
	 * state will be examined for notification.
	 * @param callback_ The object to be signaled when the event/command occurs.
	 * Users must implement the <code>Callback</code> Java interface.
	 * @param callbackThreads_ Whether to run the callback on its own thread
	 * (<code>true</code>) or on the communication thread (<code>false</code>).
	 * @return int The sequence number of the event registration.
     * @see Callback
	 */
	   public int eventRegister( final String commandName_,
                  final SuperTuple argTuple_,
					  final Callback callback_,
					  final boolean callbackThreads_)
			   throws TupleSpaceException {

		// The sequence number is taken from the JVM-wide counter before anything is registered.
		// The same number names the event on the TSCmd and on the server, and it is what
		// eventDeRegister expects.
		int seqNum = nextSequenceNumber();

		Integer ob = new Integer(0);
		// The fourth field is an Integer field with no value, and the fifth is Boolean false. The
		// server reads these by position, as EVENT_COMMAND_FLD through EVENT_EAT_FLD.
		Tuple eventTuple = new Tuple( commandName_, argTuple_, new Integer( seqNum ),
            new Field( ob.getClass(), null ), new Boolean( false ) );

		// Register the event on the TSCMD first so it is ready to
		// handle the callback.
		//
		_tsCmd.eventRegister(seqNum, callback_, commandName_, _tsName, callbackThreads_);

		// Register the event with the server.
		//
		command( EVENT_REGISTER, eventTuple );

		return seqNum;
	}

	/**
	 * Tests whether the tuplespace <i>tsName_</i> exists.
	 * 
	 * @param tsName_ the tuplespace name to test for
	 * @param tsServer_ the server to test against
	 * @return A boolean value indicating whether this tuplespace has been created 
	 * on <i>tsServer_</i>.
	 * @see TupleSpace#status
	 */
	public static boolean exists( String tsName_, String tsServer_) 
		throws TupleSpaceException {
		return exists(tsName_, tsServer_, DEFAULTPORT);
	}

	/**
	 * Tests for the existance of a tuplespace.
	 *
	 * @param tsName_ The tuplespace name to test for
	 * @param tsServer_ The host name of the tuplespace server or the specified
	 * hostname and port number.
	 * @param tsPort_ The number of the port for the server.
	 * @return A boolean value indicating whether the tuplespace exists.
	 * @see TupleSpace#status
	 */
	public static boolean exists( String tsName_, String tsServer_, int tsPort_) 
		throws TupleSpaceException {
		Transaction transaction = null;
		if (!isValidTSName(tsName_))
			throw new TupleSpaceException("BadTSName");
        
		Tuple arg = new Tuple( tsName_ );
		TSCmd tscmd = getCmdImpl(tsServer_, tsPort_, _defaultUserName,  _defaultPassword);

		// The existence test runs against "Galaxy" with no transaction, and it uses the static
		// default credentials rather than any instance's. The first field of the reply must be a
		// Boolean.
		Tuple retValue = (Tuple)tscmd.command(TupleSpace.TSEXISTS, arg, TupleSpace._GALAXY_TSNAME, transaction );

		Boolean val = (Boolean)retValue.getField(0).getValue();
		return val.booleanValue();
	}


	/**
	 * Return the bytecode of the a particular class, provided it resides
	 * within the CLASSPATH for the current JVM.
	 */
	private byte[] getByteCode( Class theClass_ ) 
		throws IOException, TupleSpaceClientException {
		String classPath = null;
		try {
			classPath = System.getProperty("java.class.path");
			if( _tsDebug )
				Debug.out( "CLASSPATH=" + classPath );
		} catch( SecurityException e ) {
			// When the security manager forbids reading the class path, as in an applet, the error
			// is reported as an IOException. addFactory and addHandler rethrow it as
			// TSCEGetByteCodeIO.
			throw new IOException("SecurityException while getting CLASSPATH for: " +
			    theClass_.getName());
		}

		if( classPath == null )
			throw new IOException("No classpath! We cannot find loadable handler for: " +
				theClass_.getName());

		// Format the class name properly
		//
		String className = theClass_.getName().replace('.', File.separatorChar ) + ".class";

		String temp;
		// Class-path entries are searched in order, and the first match wins, as the JVM itself
		// searches.
		StringTokenizer st = new StringTokenizer( classPath, File.pathSeparator, false );
		while( st.hasMoreTokens() ){
		  temp = st.nextToken();
		  if( _tsDebug )
		  	Debug.out( "ClassPath entry=" + temp );
		  //
		  // See if this entry is a jar file. If so, unzip it and return the
		  // good hunk of bytecodes.
		  //
		  if( temp.endsWith(".jar") || temp.endsWith(".zip") ) {
			ZipFile zipFile = new ZipFile( temp );
			Enumeration entries = zipFile.entries();
			while( entries.hasMoreElements() ) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				// Zip entry names always use '/', so they are converted to the platform separator
				// before being compared with className.
				String entryStandardName = entry.getName().replace( '/', File.separatorChar );
				if( entryStandardName.equals( className ) ) {
					return readTheBytes( zipFile.getInputStream( entry ) );
				}
			}
		  } else {
			//
			// Not a jar file, so look for the class file in the directory.
		  	File file = new File( temp + File.separator + className);
		  	if( file.exists() ) {
		  		return readTheBytes( new FileInputStream(file) );
			}
		  }
		}
		// Reaching this line means no class-path entry held the class file. This is reported as
		// TSCEGetByteCode with the class name.
		throw
		  new TupleSpaceClientException( "TSCEGetByteCode", theClass_.getName() );
	}

	/**
	 * Return one of the tscmd implementations (local or socket). If localimpl is
	 * selected that means a tuplespace on this machine with the 'local' always
	 * exists.
	 * @param tsServer_ The host name of the tuplespace server or the specified
	 * hostname and port number.
	 */
	private static TSCmd getCmdImpl( String tsServer_, int tsPort_,
		String user_, String password_) throws TupleSpaceException {
		TSCmd tscmd = null;
		int x;
		// A server given as "host:port" overrides tsPort_. For example, "alpha:8201" connects to
		// host "alpha" on port 8201. The test is "> 0", so a string that starts with ':' is taken
		// whole as the host name.
		if( (x=tsServer_.indexOf(":")) > 0 ) {
			try {
				tsPort_ = Integer.parseInt(tsServer_.substring(x+1) );
				tsServer_ = tsServer_.substring( 0, x );
			} catch( NumberFormatException e ) {
				throw new TupleSpaceClientException( "Invalid Host specification: " +
					tsServer_ );
			}
		}

		Integer tsport = new Integer( tsPort_ );

		// Normalize the keyname
		String keyname = tsServer_ + tsport.toString();

		try {
			// All TupleSpace objects in this JVM that name the same host and port share one TSCmd.
			// Only the first caller's user name and password are used to build it; later callers
			// reuse it as it stands.
			tscmd = (TSCmd)_tsCmdConnections.get( keyname );
			if( tscmd == null ) {
				// If we are using the the local implementation then get an instance
				// to the TSCmd as given to us from the TSCmdLocalImpl class
				//
				if( !_tsCmdImplName.equals( TSCMD_LOCAL_IMPL ) &&
				    !tsServer_.equalsIgnoreCase(IMPL_LOCALHOST) ) {
					Class implClass = Class.forName( _tsCmdImplName );

					// The implementation class must declare a public constructor (String host,
					// Integer port, String user, String password). getConstructor looks up exactly
					// that signature, in that order.
					Class parmclasses[] = {
						classString != null ? classString : (classString = loadClass( "java.lang.String" )),
						classInteger != null ? classInteger : (classInteger = loadClass( "java.lang.Integer" )),
						classString != null ? classString : (classString = loadClass( "java.lang.String" )),
						classString != null ? classString : (classString = loadClass( "java.lang.String" )) };
					Object parms[] = {tsServer_, tsport, user_, password_};

					// Call the Constructor.
					Constructor constructor = implClass.getConstructor( parmclasses );
					tscmd = (TSCmd)constructor.newInstance(parms);

					// The children of this class should implement the exact constructor
					// signature.
				} else	{
					// The local server is obtained from TSCmdLocalImpl, and a null result is
					// treated as a failure to start it.
					tscmd = TSCmdLocalImpl.getRef(user_, password_);
					if( tscmd == null )
						throw new TupleSpaceClientException( "Failure allocating Local Server" );
				}
				if( _tsDebug )
					Debug.out( "getCmdImpl: " + keyname + ": " + tscmd);

                //Place the TSCmd in the map
				_tsCmdConnections.put(keyname, tscmd);
			} else {
				if( _tsDebug ) Debug.out( "Reuse TSCmdImpl: " + tscmd );
			}
		} catch( Exception e ) {
			Debug.out( 0, e );
			throw new TupleSpaceException( "Exception while building connection to server. "
				+ e.getMessage() );
		}
		return tscmd;
	}

	/**
	 * Get the current command wait time. 
	 * The command wait time is the delay between commands to the server.
	 * @return The number of seconds of delay between each command to the server. 
	 * The default is 0.
	 */
	public static int getCommandWaitTime() {
		return _commandWaitTime;
	}

	/**
	 * Get the current number of connection attempts.
	 * @return The number of connection attempts. The default is 5.
	 */
	public static int getConnectionTries() {
		return _connectionTries;
	}

	/**
	 * Get the number of seconds to wait before reconnecting to the TupleSpace. 
	 * @return The number of seconds delay between reconnect attempts.
	 * @see #connectionTries
	 */
	public static int getConnectionWaitTime() {
		return _connectionWaitTime;
	}

	/**
	 * Get a copy of the current factory tuples from a tuple space server.
	 * @return a Tuple containing fields describing each of the factories.
	 */
	public Tuple getFactoryStack() throws TupleSpaceException {
		SystemTuple factoryTemplate;
		try {
			// The template matches SystemTuples with "FactoryData" first, followed by a String
			// field and a second field made from the type name "java.lang.int".
			factoryTemplate = new SystemTuple( "FactoryData",
				Field.makeField( "java.lang.String" ),
				Field.makeField( "java.lang.int" ) );
		} catch( TupleSpaceException e ) {
			throw new TupleSpaceClientException( e.getMessage() );
		}

		return scan( factoryTemplate );
	}

	/**
	 * Get the names of the Handler commands supported by this factory.
	 * @param factoryName_ the factory to return the commands it will
	 * support.
	 */
	public Tuple getHandlerCommandNames(String factoryName_)
		throws TupleSpaceException,
		TupleSpaceClientException, TupleSpaceServerException {

		// The factory name fixes the third field, so only handler entries of that factory match.
		SystemTuple handlerTemplate = new SystemTuple( "FactoryData",
			Field.makeField( "java.lang.String" ), factoryName_ );
	
		return scan( handlerTemplate );
	}


	/**
	 * Get the tuplespace name for this instance of the class. When generating
	 * requests for the tuplespace environment, this name is always prepended to
	 * the requests.
	 * @see TupleSpace#getServer
	 * @see TupleSpace#getPort
	 * @return java.lang.String The tuplespace's name
	 */
	public String getName() {
		return _tsName;
	}

	protected static String getPassword() {
		return _defaultPassword;
	}

	/**
	 * Get the registered port number on which this tuplespace server is
	 * running.
	 * @see TupleSpace#getServer	 
	 * @see TupleSpace#getName
	 * @return int the tuplespace's server port number
	 */
	public int getPort() {
		return _tsPort;
	}

	/**
	 * Get the tuplespace server's host name for this instance of the class.
	 * This is the host on which the specified or implied tuplespace environment is
	 * located.
	 * @see TupleSpace#getName
	 * @see TupleSpace#getPort
	 * @return The tuplespace's server name
	 */
	public String getServer() {
		return _tsServer;
	}

	protected static String getUserName() {
		return _defaultUserName;
	}

	/**
	 * Get the version of this client.
	 * @return The version identification.
	 */
	public static String getVersion() {
		return TupleSpace._VERSION;
	}

	/**
	 * This is a shortcut for waitToTake. This method will block until
	 * a matching tuple is found.
	 */
	public Tuple in( Tuple template ) 
		throws
			TupleSpaceException,
			TupleSpaceCommunicationException,
			TupleSpaceClientException,
			TupleSpaceServerException
	{
		// This blocks without a timeout, as waitToTake(Tuple) does.
		return waitToTake( template );
	}

	/**
	 * Create an index on the designated field within the tuple.
	 */
	public Tuple indexCreate( String name, Class classtype,
		ConfigTuple config, boolean rebuild ) throws TupleSpaceException {
		Boolean rebuildIndex = new Boolean( rebuild );
		// The index request holds, in order, the field name, the field class, a typed ConfigTuple
		// field (which may be null) and the rebuild flag.
		Tuple t = new Tuple( name, classtype );
		t.add( new Field( 
			classConfigTuple != null ? 
				classConfigTuple : 
				(classConfigTuple = loadClass("com.ibm.tspaces.ConfigTuple")), 
			config ));
		t.add( rebuildIndex );
		return (Tuple)command(INDEXCREATE, t);
	}
	
	/**
	 * Destroy an index.
	 */
	public void indexDestroy( String name) 
		throws TupleSpaceException {
		Tuple t = new Tuple( name );
		command(INDEXDESTROY, t);
	}
	/**
	 * Get the status of an index
	 */
	public Tuple indexStatus( String name ) 
		throws TupleSpaceException { 
		Tuple t = new Tuple( name );
		return (Tuple)command(INDEXSTATUS, t);
	}
	
	/**
	 * This is a shortcut for take.
	 */
	public SuperTuple inp( SuperTuple template )
		throws TupleSpaceException,
			TupleSpaceCommunicationException,
			TupleSpaceClientException,
			TupleSpaceServerException
	{
		// This does not block: null means no match was found.
		return take( template );
	}

	/**
	 * Valid tuplespace names consist of only characters which are
	 * letters, digits or '_'.
	 */
	public static final boolean isValidTSName( String s )
	{
		// Character.isLetterOrDigit accepts Unicode letters and digits as well as ASCII ones.
		// Every other character, including '-', '.' and space, makes the name invalid.
		for(int x=0; x < s.length(); x++) {
			char c = s.charAt(x);
			if( !Character.isLetterOrDigit( c ) && c != '_' )
				return false;
		}
		return true;
	}
	
	/**
	 * Simple test method.
	 */
	public static void main( String argv[] ) {
		Debug.setDebugOn( true );
		setDebug( true );
		Debug.out("testing TupleSpace");
		try {
			Tuple tuple = new Tuple();
			tuple.add("This is a string");
			tuple.add(1);
			TupleSpace ts = new TupleSpace("foo");
			Debug.out("Created TupleSpace: foo");
			ts.write(tuple);
			Debug.out("Wrote: " + tuple);

			Tuple template = new Tuple();
			template.add(new Field((classString != null ? classString : (classString = loadClass("java.lang.String"))) ));
			template.add(new Field((classInteger != null ? classInteger : (classInteger = loadClass("java.lang.Integer"))) ));
			Tuple inTuple = ts.read(template);
			Debug.out("Read: " + inTuple.toString());
		} catch (Exception e ) {
			Debug.out(e);
		}
		catch (Error err ) {
			Debug.out(err);
		}
		System.out.println("All done.");
	}

	/**
	 * Create the byte[] representation of a collection of java bytecodes
	 * which are collectively referred to as the loaded code associated with
	 * the user's Handler. Class files are looked up against the
	 * java.class.path property.
	 */
	public byte[] makeJarFile( Class[] classes_ )
		throws IOException, TupleSpaceClientException {
		// names and bytecodes are filled in parallel, so that index i refers to the same class in
		// both. If any class cannot be found, the method throws before any zip data is written.
		String[] names = new String[classes_.length];
		byte[][] bytecodes = new byte[classes_.length][];

		// Collect all of the bytecodes incrementally
		//
		for( int i = 0; i < classes_.length; i++ ) {
			names[i] = classes_[i].getName();
			bytecodes[i] = getByteCode( classes_[i] );
		}

		// Build the output stream using the 'total' bytecodes
		//
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zipStream = new ZipOutputStream( out );
		for( int i = 0; i < names.length; i++ ) {
			ZipEntry entry = new ZipEntry( names[i] );
			entry.setExtra( bytecodes[i] );
			zipStream.putNextEntry( entry );
		}
		zipStream.close();
		return out.toByteArray();
	}

	public TupleID[] multiUpdate( Tuple tuple ) throws TupleSpaceException {
		SuperTuple ids = command( MULTIUPDATE, tuple );
		// The reply holds one TupleID per field, in the order the server returned them. An empty
		// reply gives an empty array.
		int n = ids.numberOfFields();
		TupleID[] uniqueIds = new TupleID[n];
		for( int i = 0; i < n; i++ ) {
			uniqueIds[i] = (TupleID)ids.getField(i).getValue();
		}
		return uniqueIds;
	}

	/**
	 * Write many tuples to the space in one call.
	 * 
	 * @param tuple The tuples to place into tuple space.
	 * @return TupleID[] Array storage for Tuple unique IDs once placed in tuple
	 * space.
	 */
	public TupleID[] multiWrite( Tuple tuple ) throws TupleSpaceException {
		SuperTuple ids = command( MULTIWRITE, tuple );
		// Each field of the reply must hold a TupleID, or the cast throws ClassCastException.
		int n = ids.numberOfFields();
		TupleID[] uniqueIds = new TupleID[n];
		for( int i = 0; i < n; i++ ) {
			uniqueIds[i] = (TupleID)ids.getField(i).getValue();
		}
		return uniqueIds;
	}

	/**
	 * Get the next sequence number.
	 */
	static int nextSequenceNumber() {
		// This is a plain post-increment on a static field, with no synchronization. It yields 1,
		// 2, 3 and so on within one JVM, and the numbering restarts when the JVM starts again.
		return _sequenceNumber++;
	}

	/**
	 * This is a shortcut for write.
	 */
	public void out( Tuple tuple )
		throws
			TupleSpaceException,
			TupleSpaceCommunicationException,
			TupleSpaceClientException,
			TupleSpaceServerException
	{
		// This returns no TupleID. Call write directly when the ID is needed for a later update.
		write( tuple );
	}

	/**
	 * Retrieve information from a configTuple object.
	 * @param fieldName_ The name of the property to return for the indicated
	 * tuple.
	 * @param configTuple_ the configuration Tuple object.
	 * @return the field value, or <code>null</code> if the tuple is null or
	 * has no such field.
	 * @see com.ibm.tspaces.Field
	 */
	public static Object parseConfigTuple( String fieldName_,
		SuperTuple configTuple_ ) throws TupleSpaceException {
		Object retValue = null;
		// A null configuration tuple is allowed and simply yields null.
		if(configTuple_ == null)
			return null;
		try {
			// A field lookup that throws TupleSpaceException is treated the same as an absent
			// field: both give null. Other exceptions still propagate.
			retValue = configTuple_.getField( fieldName_ ).getValue();
		} catch( TupleSpaceException e ) {
			retValue = null;
		}
		return retValue;
	}

	/**
	 * Read a tuple matching the template. The returned tuple remains in
	 * the tuplespace.
	 * This call is non-blocking.  If a matching
	 * tuple is not found a <code>null</code> is returned.
	 * 
	 * @param template The target tuple.
	 * @return the tuple that matches the template or <code>null</code> if
	 * a match was not found.
	 */
	public SubclassableTuple read(SubclassableTuple template) 
		throws TupleSpaceException {
		SubclassableTuple returnVal = (SubclassableTuple)command( READ, template );
		return returnVal;
	}

	/**
	 * Read a tuple matching the template. The returned tuple remains in
	 * the tuplespace.
	 * This call is non-blocking.  If a matching
	 * tuple is not found a <code>null</code> is returned.	
	 *
	 * @param template_ The target tuple
	 * @return Tuple the tuple that matches the template or <code>null</code> if
	 * a match was not found.
	 */
	public SuperTuple read( SuperTuple template_ ) 
		throws TupleSpaceException {
		SuperTuple returnVal = (SuperTuple)command( READ, template_ );
		return returnVal;
	}

	/**
	 * Read a tuple matching the template. The returned tuple remains in
	 * the tuplespace.
	 * This call is non-blocking.  If a matching
	 * tuple is not found a <code>null</code> is returned.	
	 *
	 * @param t The target tuple.
	 * @return Tuple the tuple that matches the template or <code>null</code> if
	 * a match was not found.
	 */
	public Tuple read( Tuple t ) throws TupleSpaceException {
		Tuple returnVal = (Tuple)command( READ, t );
		return returnVal;
	}

	/**
	 * Non-blocking read based on just the first object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 */
	public Tuple read(Serializable obj1) throws TupleSpaceException {
		return read(new Tuple(obj1));
	}

	/**
	 * Non-blocking read based on the first and second object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 */
	public Tuple read(Serializable obj1, Serializable obj2) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2);
		return read(t);
	}

	/**
	 * Non-blocking read based on the first, second and third object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 * @param obj3 The third object in the tuple to be matched.
	 */
	public Tuple read(Serializable obj1, Serializable obj2, Serializable obj3) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2,obj3);
		return read(t);
	}

	/**
	 * Read all of the bytes of this InputStream into a byte[].
	 */
	private static final byte[] readTheBytes( InputStream is_ ) throws IOException {
		// The stream is read until its end is reached, and the stream is closed afterwards.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while( (n = is_.read( b, 0, b.length )) != -1 )
			out.write( b, 0, n );
		is_.close();
		return out.toByteArray();
	}

	/**
	 * Read a tuple by ID.
	 *
	 * @param id_ the ID of the Tuple (e.g., created via Tuple.getTupleID()) of
	 * an outstanding Tuple serialized to this tuple space.
	 */
	public SuperTuple readTupleById( TupleID id_ ) throws TupleSpaceException {
		Tuple tuple = new Tuple();
		tuple.setTupleID( id_ );
		return command( READTUPLEBYID, tuple );
	}

	/**
	 * Send the Rhonda command with the given tuple wrapped in a tuple.
	 * @return Tuple the reply from the server.
	 */
	public Tuple rhonda( Tuple tuple ) throws TupleSpaceException {
		// The caller's tuple is nested as the only field of a new tuple before being sent.
		Tuple t = new Tuple( tuple );
		Tuple returnVal = (Tuple)command( RHONDA, t );
		return returnVal;
	}

	/**
	 * Scan through the tuplespace looking for matches. All matching tuples
	 * are returned to the caller.
	 * This call is non-blocking.
	 * 
	 * @param template The template target tuple.
	 * @return Tuple a list of all tuples in the tuple space that match
	 * the template.
	 */
	public Tuple scan( SuperTuple template ) throws TupleSpaceException {
		return (Tuple)command( SCAN, template );
	}

	/**
	 * Scan with just the first object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 */
	public Tuple scan(Serializable obj1) throws TupleSpaceException {
		Tuple t = new Tuple(obj1);
		return scan(t);
	}

	/**
	 * Scan based on the first and second object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 */
	public Tuple scan(Serializable obj1, Serializable obj2) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2);
		return scan(t);
	}

	/**
	 * Scan based on the first second and third object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 * @param obj3 The third object in the tuple to be matched.
	 */
	public Tuple scan(Serializable obj1, Serializable obj2, Serializable obj3) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2,obj3);
		return scan(t);
	}
	
	/**
	 * Set whether callbacks are invoked on their own threads by default.
	 * @param callbackThreads_ true to run callbacks on their own threads.
	 */
	public static void setCallbackThreads( boolean callbackThreads_ ) {
		_callbackThreads = callbackThreads_;
	}

	public static void setClosingDownByForcingFinalizers( boolean val_ ) {
	}

	/**
	 * Set the command wait time. 
	 * This is the number of seconds to delay before each command to the server.
	 * The default is 0. Negative values are ignored.
	 * @param commandWaitTime_ The number of seconds of delay between each command 
	 * to the server. 
	 * Use zero (0) for no delay.
	 *
	 */
	public static void setCommandWaitTime( int commandWaitTime_ ) {
		// Negative values leave the previous delay unchanged.
		if( commandWaitTime_ < 0 ) return;
		_commandWaitTime = commandWaitTime_;
	}

	/**
	 * Set the number of connection attempts to be made before
	 * a server (as specified in the constructor) is considered unavailable.
	 */
	public static void setConnectionTries( int numTries_ ) {
		// Same rule as connectionTries: negative values are ignored and zero is kept.
		if( numTries_ < 0 ) return;
		_connectionTries = numTries_;
	}

	/**
	 * Set the number of seconds to wait before reconnecting to the TupleSpace.
	 * If the seconds to wait is zero (0), then this means there is no wait time.
	 *
	 */
	public static void setConnectionWaitTime( int connectionWaitTime_ ) {
		if( connectionWaitTime_ < 0 ) return;
		_connectionWaitTime = connectionWaitTime_;
	}
	
	/**
	 * Set debug tuplespace messages on or off.  This function only applies to 
	 * debug code that adheres to the 'deep' debug class.
	 * @param status true if debug is to be turned on.
	 */
	public static void setDebug( boolean status ) {
		_tsDebug = status;
		// Turning this on also switches on the general Debug output, so the two cannot be set
		// separately through this method.
		Debug.setDebugOn(status);
	}

	public static void setPassword( String pass_ ) {
		// Like setUserName(String), this affects only later constructors and the static exists and
		// status calls.
		_defaultPassword = pass_;
	}

	/**
	 * Set the default tuplespace access implementation class.  By default
	 * all access is via TCP/IP.  If <code>com.ibm.tspaces.TSCMD_LOCAL_IMPL</code>
	 * is used, the local server is always invoked.
	 */
	public static void setTSCmdImpl( String className_ ) {
		// The class named here must implement TSCmd and have the (String, Integer, String, String)
		// constructor. It applies only to connections that are not already cached.
		_tsCmdImplName = className_;
	}
	
	// Sets the enclosing transaction used for subsequent commands.
	//
	synchronized void setTransaction(Transaction transObject_) {
		// This is synchronized on the instance. The field is read without a lock in command(), so
		// setting a transaction and issuing a command from different threads is not ordered.
		_enclosingTransaction = transObject_;
	}

	/**
	 * Set the default user name which will be used by the JVM process accessing
	 * a user tuplespace if no user/password has been previously established.
	 * @param name_ the name of the user.
	 */
	public static void setUserName( String name_ ) {
		// This changes only the defaults used by later constructors and static calls; existing
		// instances keep the names they resolved.
		_defaultUserName = name_;
	}

	public void setUserName( String name_, String password_ )
	throws TupleSpaceException {
		// Once this object has created its space on the server, its credentials are fixed. The
		// cached TSCmd was built with them in any case.
		if( _userNameAlreadyUsed )
			throw new TupleSpaceException("ResetUser");

		_userName = name_;
		_password = password_;
	}

	/**
	 * Send the shutdown command to the server.
	 */
	public static Tuple shutdown( String tsServer_, int tsPort_, String user_, String password_ ) 
		throws TupleSpaceException {	
		TSCmd tscmd = getCmdImpl( tsServer_, tsPort_, user_, password_ );
		
		// Shutdown is sent through a possibly cached shared TSCmd. The user and password given
		// here are used only if no connection to this host and port exists yet.
		return (Tuple)tscmd.command(SHUTDOWN, new Tuple(), 
			TupleSpace._GALAXY_TSNAME, (Transaction)null );
	}

	/**
	 * Get status info of the tuplespace server.
	 * 
	 * @param tsServer_ The host name of the tuplespace server or the specified
	 * hostname and port number.
	 * @return Tuple A tuple holding the status information returned.
	 * @see TupleSpace#exists
	 */
	public static Tuple status( String tsServer_ )
		throws TupleSpaceException {
		// This duplicates the "host:port" parsing in getCmdImpl so that a malformed port is
		// reported as a client error before any connection is attempted.
		String server = tsServer_;
		int port = DEFAULTPORT;
		int x;
		if( (x=tsServer_.indexOf(":")) > 0 ) {
			server = tsServer_.substring( 0, x );
			try {
				port = Integer.parseInt( tsServer_.substring(x+1) );
			} catch( NumberFormatException e ) {
				throw new TupleSpaceClientException( "Invalid Host specification: " +
					tsServer_ );
			}
		}

		return status( server, port );
	}

	public static Tuple status( String tsServer_, int tsPort_ )
		throws TupleSpaceException {
		Tuple retVal = new Tuple();
		try {
			// "NotRunning" is placed in the reply first. If connecting or the STATUS command
			// fails, the caller receives "NotRunning" followed by the exception as a second field,
			// instead of an exception.
			retVal.add( new Field("NotRunning") );
			TSCmd tscmd = getCmdImpl( tsServer_, tsPort_,
				_defaultUserName, _defaultPassword );

	        // On success the whole reply tuple from the server replaces the placeholder.
	        retVal = (Tuple)tscmd.command( STATUS, new Tuple(), 
				TupleSpace._GALAXY_TSNAME, (Transaction)null );
		} catch( TupleSpaceException e ) {
			retVal.add( new Field( e ) );
		}
		return retVal;
	}

	/**
	 *
	 * This is a destructive take from the tuple space. When a tuple is taken
	 * it is removed from the tuple space. 
	 * This call is non-blocking.  If a matching
	 * tuple is not found a <code>null</code> is returned.
	 *
	 * @param template The target tuple.
	 * @return Tuple the tuple that matches the template or <code>null</code> if
	 * a match was not found.
	 */
	public SubclassableTuple take(SubclassableTuple template) throws TupleSpaceException {
		SubclassableTuple returnVal = null;

		returnVal = (SubclassableTuple)command( TAKE, template );
		return returnVal;
	}

	/**
	 * This is a destructive take from the tuple space. When a tuple is taken
	 * it is removed from the tuple space.
	 * 
	 * @param template The target tuple.
	 * @return Tuple A copy of the (now) deleted tuple or <code>null</code>
	 * if the tuple was not found
	 */
	public SuperTuple take( SuperTuple template )
		throws TupleSpaceException {
		SuperTuple returnVal = null;
		returnVal =
			(SuperTuple)command( TAKE, template );
		return returnVal;
	}

	/**
	 * This is a destructive take from the tuple space. When a tuple is taken
	 * it is removed from the tuple space.
	 * 
	 * @param template The target tuple.
	 * @return Tuple A copy of the (now) deleted tuple or <code>null</code>
	 * if the tuple was not found
	 */
	public Tuple take( Tuple template )
		throws TupleSpaceException {
		Tuple returnVal = null;
		returnVal =
			(Tuple)command( TAKE, template );
		return returnVal;
	}

	/**
	 * Take method with just the first object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 */
	public Tuple take(Serializable obj1) throws TupleSpaceException {
		Tuple t = new Tuple(obj1);
		return take(t);
	}

	/**
	 * Take method based on the first and second objects.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 */
	public Tuple take(Serializable obj1, Serializable obj2) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2);
		return take(t);
	}

	/**
	 * Take method based on the first, second and third objects.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 * @param obj3 The third object in the tuple to be matched.
	 */
	public Tuple take(Serializable obj1, Serializable obj2, Serializable obj3) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2,obj3);
		return take(t);
	}

	/**
	 * Remove and return a tuple by ID.
	 *
	 * @param id_ the ID of the Tuple (e.g., created via Tuple.getTupleID()) of
	 * an outstanding Tuple serialized to this tuple space.
	 * @return SuperTuple the tuple taken from the tuplespace
	 */
	public SuperTuple takeTupleById( TupleID id_ ) throws TupleSpaceException {
		Tuple tuple = new Tuple();
		tuple.setTupleID( id_ );
		return command( TAKETUPLEBYID, tuple );
	}

	/**
	 * Update a tuple in this Tuple space.
	 * This call issued with a tuple that contains a unique tuple id. Results in
	 * the tuple currently in the server that matches that tuple
	 * id being replaced by the tuple.
	 * 
	 * @param replacer The replacement tuple.
	 * @return TupleID The ID of the updated tuple.
	 * @see Tuple#getTupleID
	 */
	public TupleID update( SuperTuple replacer ) throws TupleSpaceException {
		SuperTuple id = null;

		Tuple oldTuple = new Tuple();
		TupleID tid = replacer.getTupleID();
		// Only a replacer that already carries a TupleID can be sent. A missing ID, or a null
		// reply from the server, ends in the same "Invalid TupleID" client exception.
		if( tid != null ) {
			// For updating a tuple with a unique tupleID, we implement this by
			// sending the data to the server in the form:
			//
			//				 c = TUPLEID ID
			// a = replacement tuple
			//				 Return = TUPLEID
			//

			oldTuple.setTupleID( tid );

			// The wrapper is (id-only tuple, replacement), the same shape used by update(TupleID,
			// SuperTuple).
			Tuple wrapper = new Tuple( oldTuple, replacer );
			id = command( UPDATE, wrapper );
			if(id != null)
				return (TupleID)id.getField( 0 ).getValue();
		}

		throw
			new TupleSpaceClientException(
				"update: Invalid TupleID in SuperTuple" );
	}

	/**
	 * Update a tuple in this Tuple space.
	 * The tuple matching the template is replaced with the replacer tuple.
	 * @param template the tuple which is used to find the tuple to replace.
	 * @param replacer The replacement tuple.
	 * @return TupleID The ID of the updated tuple.
	 * @see Tuple#getTupleID
	 */
	public TupleID update( SuperTuple template, SuperTuple replacer)
		throws TupleSpaceException {

		// The data is sent to the server in the form:
		//
		//				 ---------
		//				| 		  |
		//				| a = old |
		// c = TUPLEID	| b = new |
		//				 ---------
		//				 Return = TUPLEID
		//

		Tuple wrapper = new Tuple( template, replacer );
		SuperTuple id = command( UPDATE, wrapper );

		// The first field of the reply is taken as the TupleID. A null reply throws
		// NullPointerException here instead of a TupleSpaceException.
		return (TupleID)id.getField( 0 ).getValue();
	}


	/**
	 * Update a tuple in this Tuple space.
	 * The tuple with the given id is replaced with the replacer tuple.
	 * @param uniqueId the tuple id which is used to find the same
	 * tuple stored in the tuplespace.
	 * @param replacer The replacement tuple.
	 * @return TupleID The ID of the updated tuple.
	 * @see Tuple#getTupleID
	 */
	public TupleID update( TupleID uniqueId, SuperTuple replacer)
		throws TupleSpaceException {

		Tuple oldTuple = new Tuple();
		oldTuple.setTupleID( uniqueId );

		// For updating a tuple with a unique tupleID, we implement this by
		// sending the data to the server in the form:
		//
		//				 ---------
		//				| 		  |
		//				| a = old |
		// c = TUPLEID	| b = new |
		//				 ---------
		//				 Return = TUPLEID
		//

		Tuple wrapper = new Tuple( oldTuple, replacer );
		SuperTuple id = command( UPDATE, wrapper );

		return (TupleID)id.getField( 0 ).getValue();
	}


	/**
	 *
	 * This is a non-destructive wait until request on the tuple space. 
	 * The returned tuple remains in the tuplespace.
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found.
	 *
	 * @param template The target tuple.
	 * @return Tuple the tuple that matches the template.
	 */
	public SubclassableTuple waitToRead(SubclassableTuple template)	
		throws
			TupleSpaceException 	{
		return (SubclassableTuple)command( WAITTOREAD, template );
	}

	/**
	 *
	 * This is a non-destructive wait until request on the tuple space. 
	 * The returned tuple remains in the tuplespace.
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found or until the timeout expires.
	 *
	 * @param template The target tuple.
	 * @param timeout_ the timeout to wait for a match
	 * @return Tuple the tuple that matches the template or <code>null</code> if
	 * a match was not found.
	 */
	public SubclassableTuple waitToRead(SubclassableTuple template, long timeout_)	
		throws
			TupleSpaceException 	{
		return (SubclassableTuple)command( WAITTOREAD, template, timeout_ );
	}

	/**
	 *
	 * This is a non-destructive wait until request on the tuple space. 
	 * The returned tuple remains in the tuplespace.
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found.
	 *
	 * @param t The target tuple.
	 * @return Tuple the tuple that matches the template.
	 */
	public SuperTuple waitToRead( SuperTuple t )	
		throws
			TupleSpaceException 	{
		return command( WAITTOREAD, t );
	}

	/**
	 *
	 * This is a non-destructive wait until request on the tuple space. 
	 * The returned tuple remains in the tuplespace.
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found or until the timeout expires.
	 *
	 * @param t The target tuple.
	 * @param timeout_ the timeout to wait for a match
	 * @return Tuple the tuple that matches the template or <code>null</code> if
	 * a match was not found.
	 */
	public SuperTuple waitToRead( SuperTuple t, long timeout_ )	
		throws
			TupleSpaceException 	{
		return command( WAITTOREAD, t, timeout_ );
	}

	/**
	 *
	 * This is a non-destructive wait until request on the tuple space. 
	 * The returned tuple remains in the tuplespace.
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found.
	 *
	 * @param t The target tuple.
	 * @return Tuple the tuple that matches the template.
	 */	
	public Tuple waitToRead( Tuple t )	
		throws
			TupleSpaceException 	{

		return (Tuple)command( WAITTOREAD, t );
	}

	/**
	 * Blocking read with a timeout.
	 * 
	 * @param t The target tuple.
	 * @param timeout_ the timeout to wait for a match
	 */
	public Tuple waitToRead(Tuple t, long timeout_)
		throws TupleSpaceException {
		return (Tuple)command(WAITTOREAD, t, timeout_);
	}

	/**
	 * Read with just the first object.
	 * 
	 * @param obj The first object in the tuple to be matched
	 */
	public Tuple waitToRead(Serializable obj) throws TupleSpaceException {
		Tuple t = new Tuple(obj);
		return waitToRead( t );
	}

	/**
	 * Read method based on the first and second objects.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 */
	public Tuple waitToRead(Serializable obj1, Serializable obj2) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2);
		return waitToRead( t );
	}

	/**
	 * Read method based on the first, second and third objects.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 * @param obj3 The third object in the tuple to be matched.
	 */
	public Tuple waitToRead(Serializable obj1, Serializable obj2, Serializable obj3) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2,obj3);
		return waitToRead( t );
	}

	/**
	 * This is a destructive take from the tuple space.
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found.
	 *
	 * @param t The target tuple.
	 * @return Tuple the tuple that matches the template.
	 */	
	public SuperTuple waitToTake(SuperTuple t) throws TupleSpaceException {
		return (SuperTuple)command( WAITTOTAKE, t );
	}

	/**
	 * This is a destructive take from the tuple space. When a tuple is taken
	 * it is removed from the tuple space. 
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found or until the timeout expires.
	 *
	 * @param t The target tuple.
	 * @param timeout_ the timeout to wait for a match
	 * @return Tuple the tuple that matches the template or <code>null</code> if
	 * a match was not found.
	 */	
	public SuperTuple waitToTake(SuperTuple t, long timeout_) throws TupleSpaceException {
		return (SuperTuple)command( WAITTOTAKE, t, timeout_ );
	}

	/**
	 *
	 * This is a destructive take from the tuple space. When a tuple is taken
	 * it is removed from the tuple space. 
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found.
	 *
	 * @param t The target tuple.
	 * @return Tuple the tuple that matches the template.
	 */	
	public SubclassableTuple waitToTake(SubclassableTuple t) throws TupleSpaceException {
		return (SubclassableTuple)command( WAITTOTAKE, t );
	}

	/**
	 * This is a destructive take from the tuple space. When a tuple is taken
	 * it is removed from the tuple space. 
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found or until the timeout expires.
	 *
	 * @param t The target tuple.
	 * @param timeout_ the timeout to wait for a match
	 * @return Tuple the tuple that matches the template or <code>null</code> if
	 * a match was not found.
	 */	
	public SubclassableTuple waitToTake(SubclassableTuple t, long timeout_) throws TupleSpaceException {
		return (SubclassableTuple)command( WAITTOTAKE, t, timeout_ );
	}

	/**
	 * This is a destructive take from the tuple space. When a tuple is taken
	 * it is removed from the tuple space. 
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found.
	 *
	 * @param t The target tuple.
	 * @return Tuple the tuple that matches the template.
	 */	
	public Tuple waitToTake(Tuple t) throws TupleSpaceException {
		return (Tuple)command( WAITTOTAKE, t );
	}

	/**
	 * This is a destructive take from the tuple space. When a tuple is taken
	 * it is removed from the tuple space. 
	 * This call is blocking.  If a matching
	 * tuple is not found this method will cause the calling thread to wait
	 * until a matching tuple can be found or until the timeout expires.
	 *
	 * @param t The target tuple.
	 * @param timeout_ the timeout to wait for a match
	 * @return Tuple the tuple that matches the template or <code>null</code> if
	 * a match was not found.
	 */	
	public Tuple waitToTake(Tuple t, long timeout_) throws TupleSpaceException {
		return (Tuple)command( WAITTOTAKE, t, timeout_ );
	}

	/**
	 * Take method with just the first object.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 */
	public Tuple waitToTake(Serializable obj1) throws TupleSpaceException {
		Tuple t = new Tuple(obj1);
		return waitToTake(t);
	}

	/**
	 * Take method based on the first and second objects.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 */
	public Tuple waitToTake(Serializable obj1, Serializable obj2) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2);
		return waitToTake(t);
	}

	/**
	 * Take method based on the first, second and third objects.
	 * 
	 * @param obj1 The first object in the tuple to be matched
	 * @param obj2 The second object in the tuple to be matched
	 * @param obj3 The third object in the tuple to be matched.
	 */
	public Tuple waitToTake(Serializable obj1, Serializable obj2, Serializable obj3) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2,obj3);
		return waitToTake(t);
	}

	/**
	 * Write a tuple to the tuple server. Tuples with the same form and values
	 * may be placed in the tuple space more than once.
	 *
	 * @param tuple The tuple to place into tuple space. This may be a subclass
	 * of the Tuple class such as the SystemTuple.
	 * @return TupleID The ID of the written tuple. This can be used by the client
	 * to perform an update if it wishes to change this tuple's value.
	 *
	 * @exception TupleSpaceException
	 * @see Tuple
	 * @see TupleSpaceException
	 * @see Tuple#getTupleID
	 */
	public TupleID write( SuperTuple tuple ) throws TupleSpaceException {
		SuperTuple result = command( WRITE, tuple );
		// Get the value, cast it, and return it.
		//
		return (TupleID)result.getField( 0 ).getValue();
	}

	/**
	 * Write with just the first object.
	 * 
	 * @param obj The first object in the tuple
	 */
	public TupleID write(Serializable obj) throws TupleSpaceException {
		Tuple t = new Tuple(obj);
		return write( t );
	}

	/**
	 * Write with the first and second object.
	 * 
	 * @param obj1 The first object in the tuple
	 * @param obj2 The second object in the tuple
	 */
	public TupleID write(Serializable obj1, Serializable obj2) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2);
		return write( t );
	}

	/**
	 * Write with the first, second and third object.
	 * 
	 * @param obj1 The first object in the tuple
	 * @param obj2 The second object in the tuple
	 * @param obj3 The third object in the tuple
	 */
	public TupleID write(Serializable obj1, Serializable obj2, Serializable obj3) throws TupleSpaceException {
		Tuple t = new Tuple(obj1,obj2,obj3);
		return write( t );
	}

}
