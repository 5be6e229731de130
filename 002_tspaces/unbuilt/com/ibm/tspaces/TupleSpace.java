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
 * TupleSpace is an implementation of a Tuple Space.  It supports methods
 * for manipulating the tuple space (adding, removing, duplicating and subscribing
 * to events on tuples in a tuple space).
 **/

public class TupleSpace
{
    /**
     * current version
     **/
    public static final String _VERSION = "2.1.2";
    /**
     * for configuration tuple
     **/
    public static final boolean _DEFAULT_PERSISTENCE = true;
    /**
     * for configuration tuple
     **/
    public static final int _DEFAULT_INDEX_FIELD = -1;
    /**
     * for configuration tuple
     **/
    public static final String _DEFAULT_DBTYPE = "MMDB";
    /**
     * for configuration tuple
     **/
    public static final String _DBTYPE_MMDB = "MMDB";
    /**
     * for configuration tuple
     **/
    public static final String _DBTYPE_SMALLDB = "SmallDB";
    /**
     * for configuration tuple
     **/
    public static final String DEFAULTNAME = "DefaultTS";
    /**
     * default TSServer port address
     **/
    public static final int DEFAULTPORT = 8200;
    /**
     * default is to run TSServer on the local system this can
     * be set to any other host where TSServer is running
     **/
    public static final String DEFAULTHOST = "localhost";
    /**
     * Command encapsulators
     **/
    public static final String EXCEPTION = "Exception";
    public static final String OK = "OK";

    /**
     * General Configuration tuple labels
     **/
    public static final String PERSISTENCE = "Persistence";
    public static final String INDEXFIELD = "IndexField";
    public static final String TSDBTYPE = "TSDBTYPE";


    /** Galaxy is the repository tuple space
     **/
    public static final String _GALAXY_TSNAME = "Galaxy";

    /**
     * Admin is a tuple space that can be used for administrator tasks
     **/
    public static final String _ADMIN_TSNAME = "Admin";

    /**
     * TSCommand Tags operating on the tuple and tuple space
     **/

    public static final String WRITE = "Write";
    public static final String TAKE = "Take";
    public static final String READ = "Read";
    public static final String WAITTOTAKE = "WaitToTake";
    public static final String WAITTOREAD = "WaitToRead";
    public static final String UPDATE = "Update";
    public static final String DELETETUPLEBYID = "DeleteTupleById";
    public static final String READTUPLEBYID = "ReadTupleById";
    public static final String TAKETUPLEBYID = "TakeTupleById";
    public static final String MULTIWRITE = "MultiWrite";
    public static final String MULTIUPDATE = "MultiUpdate";
    public static final String SCAN = "Scan";
    public static final String CONSUMINGSCAN = "ConsumingScan";
    public static final String SCANALL = "ScanAll";
    public static final String COUNT = "Count";
    public static final String DELETE = "Delete";
    public static final String DELETEALL = "DeleteAll";
    public static final String TSEXISTS = "TupleSpaceExists";
    public static final String EVENT_REGISTER = "EventRegister";
    public static final String EVENT_DEREGISTER = "EventDeRegister";
    public static final String STATUS = "Status";

    /**
     * Handler and Factory Tags
     **/

    public static final String ADDFACTORY = "ADDFACTORY";
    public static final String ADDHANDLER = "ADDHANDLER";

    /**
     * TSCommand Tags for administering tuple spaces
     **/

    public static final String TSCREATE = "TSCreate";
    public static final String TSACCESS = "TSAccess";
    public static final String TSDESTROY = "TSDestroy";
    public static final String BEGINTRANS = "BeginTrans";
    public static final String ABORTTRANS = "AbortTrans";
    public static final String COMMITTRANS = "CommitTrans";
    public static final String SHUTDOWN = "Shutdown";
    public static final String PURGEWAIT = "PurgeWait";
    public static final String INDEXCREATE = "IndexCreate";
    public static final String INDEXDESTROY = "IndexDestroy";
    public static final String INDEXSTATUS = "IndexStatus";
    public static final String CHECKPOINT = "CheckPoint";
    public static final String CLOSE = "Close";

    /**
     * command completion codes
     **/
    public static final String ABORT = "ABORT";

    /**
     * option commands
     **/
    public static final String RHONDA = "Rhonda";

    /**
     * Indices into the command tuple
     **/
    public static final int SEQ_NUM = 0;
    public static final int CMD_TUP = 1;
    public static final int CLI_ID = 2;
    public static final int CMD_FLAG = 3;

    /**
     * Indices for the event tuple
     **/
    public static final int EVENT_COMMAND_FLD = 0;

    /**
     * Indices for the event tuple
     **/
    public static final int EVENT_TUPLE_FLD = 1;

    /**
     * Indices for the event tuple
     **/
    public static final int EVENT_SEQ_FLD = 2;

    /**
     * Indices for the event tuple
     **/
    public static final int EVENT_ACTION_FLD = 3;

    /**
     * Indices for the event tuple
     **/
    public static final int EVENT_EAT_FLD = 4;

    /**
     * default username
     **/
    public static final String _DEFAULT_USER = "anonymous";

    /**
     * default password
     **/
    public static final String _DEFAULT_PASSWORD = "";

    /**
     * define index constants into the array returned from command
     * for each command there is a status code followed by a return value
     * if there is one, if there is not return value return a dummy value
     * for example:
     * ["OK", "dummyTuple"]
     * ["EXCEPTION", "exception information"]
     **/
    public static final int TS_NAME = 0; //name of ts to perform command in
    public static final int TS_CMD = 1; //command to perform
    public static final int TS_ARG = 2; // argument

    public static final int TS_STATUS_CODE = 0; //status code from command
    public static final int TS_RETURN_VALUE = 1; // returned value from command

    /**
     * default number of times to retry connection to the server
     **/
    protected static final int DEFAULTCONNECTTRIES = 5;
    /**
     * the number of times to retry connection to the server
     **/
    private static int _connectionTries = DEFAULTCONNECTTRIES;
    /**
     * default amount of time(in seconds) to wait
     * before retrying a connection to the server
     **/
    private static final int DEFAULTWAITTIME = 2;
    /**
     * the amount of time (in seconds) to wait
     * between retries to reach server
     * can be changed to reflect delays
     **/
    private static int _connectionWaitTime = DEFAULTWAITTIME;

    /**
     * the command wait time
     **/
    private static int _commandWaitTime = 0;
    /**
     * default group for application tuple spaces
     **/
    public static final String _TOP_GROUP = "TopGroup";
    /**
     * the sequence number for event registration commands
     **/
    static int _sequenceNumber = 1;
    /**
     * the table contains the TSCmd implementation objects
     * (one per server/port combination)
     **/
    static Hashtable _tsCmdConnections = new Hashtable();
    protected static String _defaultUserName = _DEFAULT_USER;
    protected static String _defaultPassword = _DEFAULT_PASSWORD;
    public static int _STAND_ALONE_CMD = 1;
    public static int _FIRST_CMD = 2;
    public static int _NORMAL_CMD = 3;
    static boolean _appletEnvironment = false;
    static boolean _callbackThreads = false;
    /**
     * Specifying 'local' as the host name will cause the creation
     * of a local (same JVM) implementation
     **/
    static final String IMPL_LOCALHOST = "local";
    /**
     * The name of the class that contains the local implementation
     * of TSCmdImpl.
     **/
    public static final String TSCMD_LOCAL_IMPL = "com.ibm.tspaces.TSCmdLocalImpl";
    /**
     * The name of the class that contains the remote (socket)
     * implementation of TSCmdImpl.
     **/
    public static final String TSCMD_SOCKET_IMPL = "com.ibm.tspaces.TSCmdSocketImpl";
    /**
     * The actual implementation that this TupleSpace shall use.  This defaults to
     * TSCMD_SOCKET_IMPL.
     **/
    static String _tsCmdImplName = TSCMD_SOCKET_IMPL;
    /**
     * indicates if tuple space is persistent or not
     **/
    protected boolean _isPersistent = _DEFAULT_PERSISTENCE;
    /**
     * tuple space name
     **/
    protected String _tsName = DEFAULTNAME;
    /**
     * host machine tuple space is running on; default is localhost
     **/
    protected String _tsServer = DEFAULTHOST;
    /**
     * port where tuple space server is running
     **/
    protected int _tsPort = DEFAULTPORT;
    /**
     * user name
     **/
    protected String _userName = null;
    /**
     * password
     **/
    protected String _password = null;
    // this is so that we can ensure that we are
    // not given a new name / password pair
    protected boolean _userNameAlreadyUsed = false;
    // keep track if the current transaction while
    // operating in a multithread environment
    protected Vector _currTransactions = new Vector();
    long _startTime;
    // current transaction if any
    Transaction _enclosingTransaction = null;
    // handle to the object that will do the processing
    TSCmd _tsCmd = null;
    // to print out debugging information
    static boolean _tsDebug = false;
    // cached Class objects, loaded on first use
    static Class superTupleClass;
    static Class configTupleClass;
    static Class stringClass;
    static Class integerClass;

/**
 * Create a new named TupleSpace on the given host and port
 **/
    public TupleSpace(String name_, String tsServer_, int tsPort_,
                      SuperTuple configuration_,
                      SuperTuple accessPermissions_, String userName_, String password_)
            throws TupleSpaceException
    {
        // Names may hold only letters, digits and '_'. A null name fails here with a
        // NullPointerException.
        if (!isValidTSName(name_))
        {
            throw new TupleSpaceException("BadTSName");
        }
        _tsName = name_;
        _tsServer = tsServer_;
        _tsPort = tsPort_;
        // access
        if (userName_ != null)
        {
            _userName = userName_;
        }
        else
        {
            _userName = _defaultUserName;
        }
        if (password_ != null)
        {
            _password = password_;
        }
        else
        {
            _password = _defaultPassword;
        }
        _userNameAlreadyUsed = false;
        _startTime = System.currentTimeMillis();
        // The connection may be shared with other TupleSpace objects that use the same server and
        // port.
        _tsCmd = getCmdImpl(tsServer_, tsPort_, _userName, _password);
        Transaction initTrans = null;
        try
        {
            // Creation is a command on the Galaxy space, not on the new space, and it is sent with
            // no transaction. Both tuple arguments are typed as SuperTuple fields, so null
            // configuration or permissions are still sent as typed fields.
            _tsCmd.command(
                    TSCREATE,
                    new Tuple(
                            name_,
                            new Field(superTupleClass == null ? superTupleClass = classForName("com.ibm.tspaces.SuperTuple") : superTupleClass, configuration_),
                            new Field(superTupleClass == null ? superTupleClass = classForName("com.ibm.tspaces.SuperTuple") : superTupleClass, accessPermissions_)
                    ),
                    _GALAXY_TSNAME, initTrans);
        }
        catch (TupleSpaceException e)
        {
            Debug.out(0, e.getMessage());
            if (Debug.ON)
            {
                Debug.out(0, e);
            }
            throw e;
        }
        catch (Exception e)
        {
            Debug.out(0, e);
            throw new TupleSpaceException(e.getMessage());
        }
        // This is reached only after the create command succeeds. From then on setUserName(String,
        // String) refuses to change the credentials.
        _userNameAlreadyUsed = true;
    }

/**
 * Create a new TupleSpace named the default host (localhost) and port
 **/
    public TupleSpace()
            throws TupleSpaceException
    {
        this(DEFAULTNAME, DEFAULTHOST, DEFAULTPORT, null, null, null, null);
    }

/**
 * Create a new TupleSpace named the default with the given configuration
 *
 * @param configuration_ - Tuple with configuration parameters for the tuple space.
 **/
    public TupleSpace(Tuple configuration_)
            throws TupleSpaceException
    {
        this(DEFAULTNAME, DEFAULTHOST, DEFAULTPORT, configuration_, null, null, null);
    }

/**
 * Create a TupleSpace with the given name and host set to the default.
 *
 * @param name_ - name of the tuple space. Must contain only letters,
 *              digits or underscores.
 * @throws TupleSpaceException - any problem creating/connecting to the tuple space.
 **/
    public TupleSpace(String name_)
            throws TupleSpaceException
    {
        this(name_, DEFAULTHOST, DEFAULTPORT, null, null, null, null);
    }

    public TupleSpace(String name_, String userName_, String password_)
            throws TupleSpaceException
    {
        this(name_, DEFAULTHOST, DEFAULTPORT, null, null, userName_, password_);
    }

/**
 * Create a TupleSpace with the given name and host set to the default.
 *
 * @param name_ - name of the tuple space. Must contain only letters,
 *              digits or underscores.
 * @param configuration_ Tuple with configuration parameters for the
 *                       tuple space.
 * @throws TupleSpaceException - any problem creating/connecting to the tuple space.
 **/
    public TupleSpace(String name_, SuperTuple configuration_)
            throws TupleSpaceException
    {
        this(name_, DEFAULTHOST, DEFAULTPORT, configuration_, null, null, null);
    }

    public TupleSpace(String name_, SuperTuple configuration_, String userName_, String password_)
            throws TupleSpaceException
    {
        this(name_, DEFAULTHOST, DEFAULTPORT, configuration_, null, userName_, password_);
    }

/**
 * Create a TupleSpace on with the given name on a specified
 * server.
 *
 * @param tsServer_ - Name of the host the tuple space will run
 *                  on (or is running on).
 * @param name_ - name of the tuple space. Must contain only letters,
 *              digits or underscores.
 * @throws TupleSpaceException - any problem creating/connecting to the tuple space.
 **/
    public TupleSpace(String name_, String tsServer_)
            throws TupleSpaceException
    {
        this(name_, tsServer_, DEFAULTPORT, null, null, null, null);
    }

    public TupleSpace(String name_, String tsServer_, String userName_, String password_)
            throws TupleSpaceException
    {
        this(name_, tsServer_, DEFAULTPORT, null, null, userName_, password_);
    }

/**
 * Create a TupleSpace on with the given name on a specified
 * server.
 *
 * @param tsServer_ - Name of the host the tuple space will run
 *                  on (or is running on).
 * @param name_ - name of the tuple space. Must contain only letters,
 *              digits or underscores.
 * @param configuration_ Tuple with configuration parameters for the
 *                       tuple space.
 * @throws TupleSpaceException - any problem creating/connecting to the tuple space.
 **/
    public TupleSpace(String name_, String tsServer_, SuperTuple configuration_)
            throws TupleSpaceException
    {
        this(name_, tsServer_, DEFAULTPORT, configuration_, null, null, null);
    }

    public TupleSpace(String name_, String tsServer_, SuperTuple configuration_, String userName_, String password_)
            throws TupleSpaceException
    {
        this(name_, tsServer_, DEFAULTPORT, configuration_, null, userName_, password_);
    }

/**
 * Create a TupleSpace on with the given name on a specified
 * server and port.
 *
 * @param tsServer_ - Name of the host the tuple space will run
 *                  on (or is running on).
 * @param tsPort_ - port the tuple space server uses.
 * @param name_ - name of the tuple space. Must contain only letters,
 *              digits or underscores.
 * @throws TupleSpaceException - any problem creating/connecting to the tuple space.
 **/
    public TupleSpace(String name_, String tsServer_, int tsPort_)
            throws TupleSpaceException
    {
        this(name_, tsServer_, tsPort_, null, null, null, null);
    }

    public TupleSpace(String name_, String tsServer_, int tsPort_, String userName_, String password_)
            throws TupleSpaceException
    {
        this(name_, tsServer_, tsPort_, null, null, userName_, password_);
    }

/**
 * Create a TupleSpace on with the given name on a specified
 * server and port.
 *
 * @param tsServer_ - Name of the host the tuple space will run
 *                  on (or is running on).
 * @param tsPort_ - port the tuple space server uses.
 * @param name_ - name of the tuple space. Must contain only letters,
 *              digits or underscores.
 * @param configuration_ Tuple with configuration parameters for the
 *                       tuple space.
 * @throws TupleSpaceException - any problem creating/connecting to the tuple space.
 **/
    public TupleSpace(String name_, String tsServer_, int tsPort_,
                      SuperTuple configuration_)
            throws TupleSpaceException
    {
        this(name_, tsServer_, tsPort_, configuration_, null, null, null);
    }

    public TupleSpace(String name_, String tsServer_, int tsPort_,
                      SuperTuple configuration_, String userName_, String password_)
            throws TupleSpaceException
    {
        this(name_, tsServer_, tsPort_, configuration_, null, userName_, password_);
    }
    
    public TupleSpace(String name_, String tsServer_, int tsPort_,
    		SuperTuple configuration_, Tuple accessPermissions_)
    		throws TupleSpaceException
    {
    	this(name_, tsServer_, tsPort_, configuration_, accessPermissions_, null, null);
    }


/**
 * set/unset the transaction without control. This is used primarily
 *  for multi-threaded processing.
 *
 * @param transObject_ the transaction that is to be current for the operations
 *                     being performed by the calling thread.
 **/
    synchronized void setTransaction(Transaction transObject_)
    {
        _enclosingTransaction = transObject_;
    }

/**
 * set the name of the class that implements the command interface
 * to the tplespace.
 * This must be called before an instance of TupleSpace is instantiated.
 *
 * @param className_ the name of the class that implements the TSCmd
 *                   interface.
 *                   An example of a valid value may be TSCMD_LOCAL_IMPL.
 **/
    public static void setTSCmdImpl(String className_)
    {
        _tsCmdImplName = className_;
    }

/**
 * provide a default user name to be used for all user
 * authentication with the server
 *
 * @param name_ the user name for all communication to the server.
 **/
    public static void setUserName(String name_)
    {
        _defaultUserName = name_;
    }

/**
 * provide a default password to be used for all user
 * authentication with the server
 *
 * @param pass_ the password for all communication to the server.
 **/
    public static void setPassword(String pass_)
    {
        _defaultPassword = pass_;
    }

/**
 * get the user name associated with this TupleSpace.
 *
 * @return the user name.
 **/
    public String getUserName()
    {
        return (_userName);
    }

/**
 * get the password associated with this TupleSpace
 * @return the password
 **/
    protected String getPassword()
    {
        return (_password);
    }

/**
 * rename to a new username
 *
 * @param name_ the user name to rename to.
 * @param password_ the password for the new user name.
 **/
    public void setUserName(String name_, String password_)
            throws TupleSpaceException
    {
        // Credentials can change only before the space has been created on the server. Every
        // public constructor creates it, so on a constructed object this always throws.
        if (_userNameAlreadyUsed == true)
        {
            throw new TupleSpaceException("ResetUser");
        }
        _userName = name_;
        _password = password_;
    }

/**
 * determine if the name is one that can be used by a TupleSpace.
 * Must contain only letters, digits or underscores.
 *
 * @param s - a String containing the name of a TupleSpace.
 *
 * @return true if it is a valid TupleSpace name.
 **/
    public static final boolean isValidTSName(String s)
    {
        // An empty string passes, because the loop never runs.
        for (int x = 0; x < s.length(); x++)
        {
            char c = s.charAt(x);
            if ((false == Character.isLetterOrDigit(c)) && ('_' != c))
            {
                return (false);
            }
        }
        return (true);
    }

/**
 * This setting is ignored.
 **/
    public static void setClosingDownByForcingFinalizers(boolean val_)
    {
    }

    /**
     * Stores the flag only; nothing in this class reads it.
     */
    public static void appletEnvironment(boolean setting)
    {
        _appletEnvironment = setting;
    }

/**
 * set the number of times to retry reaching the server if
 * there is an exception, in addition to the first time
 * (if it fails all times then default is 5)
 *
 * @param connectionTries_ how many times to retry when connecting
 **/
    public static void connectionTries(int connectionTries_)
    {
        // Negative values are ignored and the previous count is kept. Zero is accepted.
        if (connectionTries_ >= 0)
        {
            _connectionTries = connectionTries_;
        }
    }

    public static void setConnectionTries(int connectionTries_)
    {
        if (connectionTries_ >= 0)
        {
            _connectionTries = connectionTries_;
        }
    }

    public static int getConnectionTries()
    {
        return (_connectionTries);
    }

/**
 * set the amount of time to wait before retrying to connect
 * to the Tuple Space (if it fails all times then default is 2 seconds)
 **/
    public static void connectionWaitTime(int connectionWaitTime_)
    {
        // This variant ignores zero as well as negative values. setConnectionWaitTime accepts
        // zero.
        if (connectionWaitTime_ > 0)
        {
            _connectionWaitTime = connectionWaitTime_;
        }
    }

    public static void setConnectionWaitTime(int connectionWaitTime_)
    {
        if (connectionWaitTime_ >= 0)
        {
            _connectionWaitTime = connectionWaitTime_;
        }
    }

    public static int getConnectionWaitTime()
    {
        return (_connectionWaitTime);
    }

    public static void setCommandWaitTime(int commandWaitTime_)
    {
        if (commandWaitTime_ >= 0)
        {
            _commandWaitTime = commandWaitTime_;
        }
    }

    public static int getCommandWaitTime()
    {
        return (_commandWaitTime);
    }

    public static void setCallbackThreads(boolean callbackThreads_)
    {
        _callbackThreads = callbackThreads_;
    }

/**
 * the id for event registration commands
 **/
    static int nextSequenceNumber()
    {
        // Each call hands out the next id, starting at 1. The ids are shared by every TupleSpace
        // in the JVM.
        return _sequenceNumber++;
    }

/**
 * Commit the current transaction.
 *
 * @throws TupleSpaceException - any internal errors while trying
 *         to commit the transaction.
 **/
    SuperTuple commitTrans()
            throws TupleSpaceException
    {
        // The transaction entry for the calling thread is removed only after the server command
        // returns. If the command throws, the entry stays.
        SuperTuple result = command(COMMITTRANS, new Tuple());
        _currTransactions.removeElement(Thread.currentThread());
        return (result);
    }

    SuperTuple abortTrans()
            throws TupleSpaceException
    {
        if (_tsDebug)
        {
            Debug.out("abortTrans");
        }
        // Like commitTrans, the thread is dropped from the transaction list only after the command
        // succeeds.
        SuperTuple result = command(ABORTTRANS, new Tuple());
        _currTransactions.removeElement(Thread.currentThread());
        return (result);

    }


    /**
     * Update a tuple in the tuple space with the given SuperTuple.
     * The TupleID of 'replacer' is used to specify which tuple in the
     * Tuple Space should be updated; 'replacer' specifies
     * what the new value of the tuple should be.
     *
     * @param replacer SuperTuple containing the tuple value that will be used
     *                  to update the tuple.
     *
     * @return the TupleID of the updated tuple.
     *
     * @throws TupleSpaceException on update problem, or if replacer has no TupleID.
     **/
    public TupleID update(SuperTuple replacer)
    		throws TupleSpaceException
    {
    	SuperTuple id = null;
    	Tuple oldTuple = new Tuple();
    	
    	// The server locates the tuple to replace by the TupleID alone, so the replacer must
    	// already carry one. A missing id, or a null reply, ends in the same client exception.
    	TupleID tid = replacer.getTupleID();
    	if (tid != null) {
    		oldTuple.setTupleID(tid);
    		// UPDATE always takes a pair: a locator tuple (template or id) and the replacement.
    		// The server's reply holds the resulting TupleID in field 0.
    		Tuple wrapper = new Tuple(oldTuple, replacer);
    		
    		id = command(UPDATE, wrapper);
    		if (id != null) {
    			return (TupleID)id.getField(0).getValue();
    		}
    	}
    	throw new TupleSpaceClientException("update: Invalid TupleID in SuperTuple");
    }

    /**
     * Update a tuple in the tuple space with the given SuperTuple.
     * 'uniqueId' is used to specify which tuple in the tuple space should be updated;
     * 'replacer' is used to specify
     * what the new value of the tuple should be. For the SuperTuple containing the
     * new value, _update will_ not _attempt to access the user fields of the tuple,
     * rather it is assumed that the matching tuple is physically replaced with the
     * new value. However, the finalization routines for the original tuple (being
     * replaced) and the finalization routines for the new replacement tuple will be
     * invoked.
     *
     * @param uniqueId id of the tuple being updated
     * @param replacer SuperTuple containing the tuple value that will be used
     *                  to update the tuple.
     *
     * @return the TupleID of the updated tuple.
     *
     * @throws TupleSpaceException on update problem.
     **/
    public TupleID update(TupleID uniqueId, SuperTuple replacer)
            throws TupleSpaceException
    {
        // The empty tuple serves only to carry the id to the server.
        Tuple oldTuple = new Tuple();
        oldTuple.setTupleID(uniqueId);
        Tuple wrapper = new Tuple(oldTuple, replacer);

        SuperTuple id = command(UPDATE, wrapper);
        // A null reply here raises a NullPointerException rather than a tuple space exception.
        return ((TupleID) id.getField(0).getValue());
    }

    /**
     * Update a tuple in the Tuple Space with the given SuperTuple.
     * 'template' is used to specify which tuple in the Tuple Space should be updated;
     * 'replacer' is used to specify
     * what the new value of the tuple should be. For the SuperTuple containing the
     * new value, _update will_ not _attempt to access the user fields of the tuple,
     * rather it is assumed that the matching tuple is physically replaced with the
     * new value. However, the finalization routines for the original tuple (being
     * replaced) and the finalization routines for the new replacement tuple will be
     * invoked.
     *
     * @param template SuperTuple containing the tuplespace field values that will
     *                  be used to find the tuple in the tuple space.
     * @param replacer SuperTuple containing the tuple value that will be used
     *                  to update the tuple.
     *
     * @return the TupleID of the updated tuple.
     *
     * @throws TupleSpaceException on update problem.
     **/
    public TupleID update(SuperTuple template, SuperTuple replacer)
            throws TupleSpaceException
    {
        Tuple wrapper = new Tuple(template, replacer);
        SuperTuple id = command(UPDATE, wrapper);

        return ((TupleID) id.getField(0).getValue());
    }


    /**
     * The multiWrite command will write all the tuples
     * encapsulated in 'tuple' to the tuple space and return
     * the TupleId of each tuple in an array.
     *
     * @param tuple tuple - a Tuple containing the fields of all the tuples
     *              to be written.
     *
     * @return the Ids of the inserted tuples.
     *
     * @throws TupleSpaceException on multiWrite problem.
     **/
    public TupleID[] multiWrite(Tuple tuple)
            throws TupleSpaceException
    {
        SuperTuple ids = command(MULTIWRITE, tuple);

        // The reply holds one TupleID per field, in the order the server returns them.
        int n = ids.numberOfFields();
        TupleID uniqueIds[] = new TupleID[n];
        for (int i = 0; i < n; i++)
        {
            uniqueIds[i] = (TupleID) ids.getField(i).getValue();
        }

        return (uniqueIds);
    }

    /**
     * The multiUpdate command will update all the tuples encapsulated in
     * 'tuple' in the tuple space and return the TupleId
     * of each tuple in an array.
     *
     * @param tuple tuple - a Tuple containing the information
     *              for each of the tuples to be updated.
     *
     *    @return the Ids of the updated tuples.
     *
     * @throws TupleSpaceException on multiUpdate problem.
     **/
    public TupleID[] multiUpdate(Tuple tuple)
            throws TupleSpaceException
    {
        SuperTuple ids = command(MULTIUPDATE, tuple);
        int n = ids.numberOfFields();
        TupleID uniqueIds[] = new TupleID[n];
        for (int i = 0; i < n; i++)
        {
            uniqueIds[i] = (TupleID) ids.getField(i).getValue();
        }

        return (uniqueIds);
    }

    /**
     * Delete the tuple with the given unique id.
     *
     * @param id_ id of the tuple to be deleted.
     *
     * @throws TupleSpaceException the tuple specified by
     *         the id cannot be found.
     **/
    public void deleteTupleById(TupleID id_)
            throws TupleSpaceException
    {
        Tuple tuple = new Tuple();
        tuple.setTupleID(id_);
        command(DELETETUPLEBYID, tuple);

        return;
    }

    /**
     * Read the tuple with the given unique id.
     *
     * @param id_ id of the tuple to be read.
     *
     * @return the tuple with the given id.
     *
     * @throws TupleSpaceException the tuple specified by
     *         the id cannot be found.
     **/
    public SuperTuple readTupleById(TupleID id_)
            throws TupleSpaceException
    {
        Tuple tuple = new Tuple();
        tuple.setTupleID(id_);
        return (command(READTUPLEBYID, tuple));
    }

    /**
     * Take the tuple with the given unique id.
     *
     * @param id_ id of the tuple to be taken.
     *
     * @return the SuperTuple
     *
     * @throws TupleSpaceException problem taking tuple.
     **/
    public SuperTuple takeTupleById(TupleID id_)
            throws TupleSpaceException
    {
        Tuple tuple = new Tuple();
        tuple.setTupleID(id_);
        return (command(TAKETUPLEBYID, tuple));
    }

    /**
     * The write command will write the superTuple to the
     * tuple space and return the TupleId of the inserted tuple.
     *
     * @param tuple SuperTuple containing the tuplespace field values that will be
     *               inserted to the tuple space.
     *
     * @return the TupleID of the inserted tuple.
     *
     * @throws TupleSpaceException on write problem.
     **/
    public TupleID write(SuperTuple tuple)
            throws TupleSpaceException
    {
        SuperTuple result = command(WRITE, tuple);
        // The server replies with the new tuple's TupleID in field 0.
        return ((TupleID) result.getField(0).getValue());
    }

    /**
     * The write command with variable arguments placed in a Tuple.
     * Constructs a Tuple and writes it to the tuple space.
     *
     * @param obj - written in a Tuple with a single field
     *
     * @return TupleID of the tuple written.
     *
     * @throws TupleSpaceException if any errors occur
     * writing the Tuple to the tuple space.
     **/
    public TupleID write(Serializable obj) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj);
        return (write(t));
    }

    /**
     * The write command with variable arguments placed in a Tuple.
     * Constructs a Tuple and writes it to the tuple space.
     *
     * @param obj1 - first field of the tuple to be inserted
     * @param obj2 - second field of the tuple to be inserted
     *
     * @return TupleID of the tuple written.
     *
     * @throws TupleSpaceException if any errors occur
     * writing the Tuple to the tuple space.
     **/
    public TupleID write(Serializable obj1,
                         Serializable obj2) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return (write(t));
    }

    /**
     * The write command with variable arguments placed in a Tuple.
     * Constructs a Tuple and writes it to the tuple space.
     *
     * @param obj1 - first field of the tuple to be inserted
     * @param obj2 - second field of the tuple to be inserted
     * @param obj3 - third field of the tuple to be inserted
     *
     * @return TupleID of the tuple written.
     *
     * @throws TupleSpaceException if any errors occur
     * writing the Tuple to the tuple space.
     **/
    public TupleID write(Serializable obj1,
                         Serializable obj2,
                         Serializable obj3) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return (write(t));
    }

    /**
     * Match the template specified in the SuperTuple
     * with a tuple whose field values are the same as the
     * template. If successful, that tuple is
     * consumed from the tuple space and returned, otherwise,
     * execution blocks until a match is found.
     * If the template is matched by using a TupleID then only that
     * tuple is consumed.
     * A Serializable within the Tuple only matches another
     * Serializable object if it has the same classname, and
     * conains the same bytes after Serialization.
     *
     * @param template - a SuperTuple containing tuple field values, or only a TupleID
     *                .
     *
     * @return the tuple SuperTuple specified by the TupleID if the id
     *         is found, returns an empty tuple if not found.
     *         If using the template match, then the SuperTuple
     *         which has the same field values as the template.
     * @throws TupleSpaceException on any error.
     **/
    public SuperTuple waitToTake(SuperTuple template) throws
            TupleSpaceException
    {
        return (command(WAITTOTAKE, template));
    }

    /**
     * Match the template specified in the SuperTuple
     * with a tuple whose field values are the same as the
     * template. If successful, that tuple is
     * consumed from the tuple space and returned, otherwise,
     * execution blocks until a match is found or a timeout occurs.
     * If the template is matched by using a TupleID then only that
     * tuple is consumed.
     * A Serializable within the Tuple only matches another
     * Serializable object if it has the same classname, and
     * conains the same bytes after Serialization.
     *
     * @param template - a SuperTuple containing tuple field values, or only a TupleID
     * @param timeout - timeout value in milliseconds
     *
     * @return the tuple SuperTuple specified by the TupleID if the id
     *         is found, returns an empty tuple if not found.
     *         If using the template match, then the SuperTuple
     *         which has the same field values as the template.
     * @throws TupleSpaceException on any error.
     **/
    public SuperTuple waitToTake(SuperTuple template, long timeout) throws
            TupleSpaceException
    {
        return (command(WAITTOTAKE, template, timeout));
    }

    /**
     * Match the Template specified in the Tuple with a
     * Tuple whose field values are the same as the Template.
     * If successful, that tuple is consumed from the tuple space and
     * returned, otherwise, execution blocks until a match is found.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a Tuple used to match with a Tuple in the
     *                tuple space.
     *
     * @return the Tuple from the tuple space matching the Template
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple waitToTake(Tuple template)
            throws TupleSpaceException
    {
        // The cast assumes that a Tuple template gets a Tuple back. A different reply type raises
        // a ClassCastException.
        return (Tuple) command(WAITTOTAKE, template);
    }

    /**
     * Match the Template specified in the Tuple with a
     * Tuple whose field values are the same as the Template.
     * If successful, that tuple is consumed from the tuple space and
     * returned, otherwise, execution blocks until a match is found or
     * a timeout occurs. 
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a Tuple used to match with a Tuple in the
     *                tuple space.
     * @param timeout - timeout value in milliseconds
     *
     * @return the Tuple from the tuple space matching the Template
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple waitToTake(Tuple template, long timeout)
            throws TupleSpaceException
    {
        return (Tuple) command(WAITTOTAKE, template, timeout);
    }

    /**
     * Match the Template specified in the SubclassableTuple with a
     * SubclassableTuple whose field values are the same as the Template.
     * If successful, that tuple is consumed from the tuple space and
     * returned, otherwise, execution blocks until a match is found.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a SubclassableTuple used to match with a SubclassableTuple in the
     *                tuple space.
     *
     * @return the SubclassableTuple from the tuple space matching the Template.
     *          The specified tuple subclass is instantiated and returned,
     *          rather than a generic SubclassableTuple.
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space or if a SubclassNotFoundException is
     * thrown while instantiating the tuple subclass.
     **/
    public SubclassableTuple waitToTake(SubclassableTuple template)
            throws TupleSpaceException
    {
        return (SubclassableTuple) command(WAITTOTAKE, template);
    }

    /**
     * Match the Template specified in the SubclassableTuple with a
     * SubclassableTuple whose field values are the same as the Template.
     * If successful, that tuple is consumed from the tuple space and
     * returned, otherwise, execution blocks until a match is found or a timeout occurs.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a SubclassableTuple used to match with a SubclassableTuple in the
     *                tuple space.
     * @param timeout - timeout value in milliseconds
     *
     * @return the SubclassableTuple from the tuple space matching the Template.
     *          The specified tuple subclass is instantiated and returned,
     *          rather than a generic SubclassableTuple.
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space or if a SubclassNotFoundException is
     * thrown while instantiating the tuple subclass.
     **/
    public SubclassableTuple waitToTake(SubclassableTuple template, long timeout)
            throws TupleSpaceException
    {
        return (SubclassableTuple) command(WAITTOTAKE, template, timeout);
    }

    /**
     * Match the template specified with the variable argument supplied
     * matched to a tuple which has a single field and a field value
     * which is the same as the supplied object. If successful,
     * that tuple is removed from the tuple space and returned.
     * Otherwise, execution blocks until a match is found.
     * A Serializable within the Tuple only matches another
     * Serializable object if it has the same classname, and
     * conains the same bytes after Serialization.
     *
     * @param obj1 - an Object
     *              to search for in the tuple space.
     *
     * @return the Tuple from the tuple space
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple waitToTake(Serializable obj1) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1);
        return (waitToTake(t));
    }

    /**
     * Match the template specified with the variable argument supplied
     * matched to a tuple which has two fields and field values
     * which are the same as the supplied objects. If successful,
     * that tuple is removed from the tuple space and returned.
     * Otherwise, execution blocks until a match is found.
     *
     * @param obj1 - an Object for the first field
     *              to search for in the tuple space.
     * @param obj2 - an Object for the second field
     *
     * @return the Tuple from the tuple space
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple waitToTake(Serializable obj1, Serializable obj2)
            throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return (waitToTake(t));
    }

    /**
     * Match the template supplied
     * matched to a tuple which has three fields and field values
     * which are the same as the supplied objects. If successful,
     * that tuple is removed from the tuple space and returned.
     * Otherwise, execution blocks until a match is found.
     *
     * @param obj1 - an Object for the first field
     *              to search for in the tuple space.
     * @param obj2 - an Object for the second field
     * @param obj3 - an Object for the third field
     *
     * @return the Tuple from the tuple space
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple waitToTake(Serializable obj1,
                            Serializable obj2,
                            Serializable obj3)
            throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return (waitToTake(t));
    }

    /**
     * Match the template specified in the SuperTuple
     * with a tuple whose field values are the same as the
     * template. If successful, that tuple is
     * consumed from the tuple space and returned, otherwise,
     * execution returns. If the template is matched by using
     * a TupleID then only that tuple is consumed.
     * A Serializable within the Tuple only matches another
     * Serializable object if it has the same classname, and
     * conains the same bytes after Serialization.
     *
     * @param template - a SuperTuple containing tuple field values, or only a TupleID
     *                .
     *
     * @return the tuple SuperTuple specified by the TupleID if the id
     *         is found, returns an empty tuple if not found.
     *         If using the template match, then the SuperTuple
     *         which has the same field values as the template.
     * @throws TupleSpaceException on any error.
     **/
    public SuperTuple take(SuperTuple template)
            throws TupleSpaceException
    {
        SuperTuple returnVal = null;
        returnVal = command(TAKE, template);

        return (returnVal);
    }

    /**
     * Match the Template specified in the Tuple with a
     * Tuple whose field values are the same as the Template.
     * If successful, that tuple is consumed from the tuple space and
     * returned.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a Tuple used to match with a Tuple in the
     *                tuple space.
     *
     * @return the Tuple from the tuple space matching the Template if
     *          one was found.
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple take(Tuple template)
            throws TupleSpaceException
    {
        Tuple returnVal = null;
        returnVal = (Tuple) command(TAKE, template);

        return (returnVal);
    }

    /**
     * Match the Template specified in the SubclassableTuple with a
     * SubclassableTuple whose field values are the same as the Template.
     * If successful, that tuple is consumed from the tuple space and
     * returned.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a SubclassableTuple used to match with a SubclassableTuple in the
     *                tuple space.
     *
     * @return the SubclassableTuple from the tuple space matching the Template if
     *          one was found.
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public SubclassableTuple take(SubclassableTuple template)
            throws TupleSpaceException
    {
        SubclassableTuple returnVal = null;
        returnVal = (SubclassableTuple) command(TAKE, template);

        return (returnVal);
    }

    /**
     * Match the template specified with the variable argument supplied
     * matched to a tuple which has a single field and a field value
     * which is the same as the supplied object. If successful,
     * that tuple is removed from the tuple space and returned.
     * A Serializable within the Tuple only matches another
     * Serializable object if it has the same classname, and
     * conains the same bytes after Serialization.
     *
     * @param obj1 - an Object
     *              to search for in the tuple space.
     *
     * @return the Tuple from the tuple space
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple take(Serializable obj1) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1);
        return (take(t));
    }

    /**
     * Match the template specified with the variable argument supplied
     * matched to a tuple which has two fields and field values
     * which are the same as the supplied objects. If successful,
     * that tuple is removed from the tuple space and returned.
     *
     * @param obj1 - an Object for the first field
     *              to search for in the tuple space.
     * @param obj2 - an Object for the second field
     *
     * @return the Tuple from the tuple space
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple take(Serializable obj1, Serializable obj2)
            throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return (take(t));
    }

    /**
     * Match the template supplied
     * matched to a tuple which has three fields and field values
     * which are the same as the supplied objects. If successful,
     * that tuple is removed from the tuple space and returned.
     *
     * @param obj1 - an Object for the first field
     *              to search for in the tuple space.
     * @param obj2 - an Object for the second field
     * @param obj3 - an Object for the third field
     *
     * @return the Tuple from the tuple space
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple take(Serializable obj1,
                      Serializable obj2,
                      Serializable obj3)
            throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return (take(t));
    }

    /**
     * The waitToRead command will match the template with a tuple
     * whose field values are the same as the
     * template. If successful, that matching tuple is
     * returned, otherwise, execution
     * blocks until a match is found.
     *
     * @param template - a SuperTuple containing tuplespace field values, or only a tuple id.
     * 
     * @return the tuple SuperTuple specified by the id if the id
     *         is found returns an empty tuple otherwise.
     *         If using the template match, then the SuperTuple
     *         which has the same field values as the template.
     *
     * @throws TupleSpaceException if there is a basic problem connecting
     * to the server or a processing error.
     **/
    public SuperTuple waitToRead(SuperTuple template)
            throws TupleSpaceException
    {
        return command(WAITTOREAD, template);
    }

    /**
     * The waitToRead command will match the template with a tuple
     * whose field values are the same as the
     * template. If successful, that matching tuple is
     * returned, otherwise, execution
     * blocks until a match is found or a timeout occurs.
     *
     * @param template - a SuperTuple containing tuplespace field values, or only a tuple id.
     * @param timeout - waitToRead should take only timeout milliseconds to match
     * 
     * @return the tuple SuperTuple specified by the id if the id
     *         is found returns an empty tuple otherwise.
     *         If using the template match, then the SuperTuple
     *         which has the same field values as the template.
     *
     * @throws TupleSpaceException if there is a basic problem connecting
     * to the server or a processing error.
     **/
    public SuperTuple waitToRead(SuperTuple template, long timeout)
            throws TupleSpaceException
    {
        return command(WAITTOREAD, template, timeout);
    }

    /**
     * Match the Template specified in the Tuple with a
     * Tuple whose field values are the same as the Template.
     * If successful, that tuple is  returned without being
     * consumed from the tuple space and
     * returned. Execution blocks until a match is found.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a Tuple used to match with a Tuple in the
     * tuple space.
     * 
     * @return the Tuple from the tuple space matching the Template
     *          
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple waitToRead(Tuple template)
            throws TupleSpaceException
    {
        return (Tuple) command(WAITTOREAD, template);
    }

    /**
     * Match the Template specified in the Tuple with a
     * Tuple whose field values are the same as the Template.
     * If successful, that tuple is  returned without being
     * consumed from the tuple space and
     * returned. Execution blocks until a match is found or
     * a timeout occurs.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a Tuple used to match with a Tuple in the
     * tuple space.
     * @param timeout - waitToRead should take only timeout milliseconds to match
     * 
     * @return the Tuple from the tuple space matching the Template
     *          
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple waitToRead(Tuple template, long timeout)
            throws TupleSpaceException
    {
        return (Tuple) command(WAITTOREAD, template, timeout);
    }

    /**
     * Match the Template specified in the SubclassableTuple with a
     * SubclassableTuple whose field values are the same as the Template.
     * If successful, that tuple is  returned without being
     * consumed from the tuple space and
     * returned. Execution blocks until a match is found.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a SubclassableTuple used to match with a Tuple in the
     * tuple space.
     * 
     * @return the SubclassableTuple from the tuple space matching the Template.
     *          The specified tuple subclass is instantiated and returned,
     *          rather than a generic SubclassableTuple.
     *          
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public SubclassableTuple waitToRead(SubclassableTuple template)
            throws TupleSpaceException
    {
        return (SubclassableTuple) command(WAITTOREAD, template);
    }

    /**
     * Match the Template specified in the SubclassableTuple with a
     * SubclassableTuple whose field values are the same as the Template.
     * If successful, that tuple is  returned without being
     * consumed from the tuple space and
     * returned. Execution blocks until a match is found or
     * a timeout occurs.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a SubclassableTuple used to match with a Tuple in the
     * tuple space.
     * @param timeout - waitToRead should take only timeout milliseconds to match
     * 
     * @return the SubclassableTuple from the tuple space matching the Template.
     *          The specified tuple subclass is instantiated and returned,
     *          rather than a generic SubclassableTuple.
     *          
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public SubclassableTuple waitToRead(SubclassableTuple template, long timeout)
            throws TupleSpaceException
    {
        return (SubclassableTuple) command(WAITTOREAD, template, timeout);
    }

    /**
     * Match the template with a tuple which has a single field and a
     * field value which is the same as the supplied object.
     * If successful,
     * the Tuple from the tuple space is returned, otherwise, execution blocks
     * until a match is found. A Serializable within the Tuple only matches another
     * Serializable object if it has the same classname, and
     * conains the same bytes after Serialization.
     *
     * @param obj - an Object
     *              to search for in the tuple space.
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple waitToRead(Serializable obj) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj);
        return (waitToRead(t));
    }

    /**
     * Match the template with a tuple which has two fields and field values
     * which are the same as the supplied objects. If successful,
     * that tuple is returned, otherwise, execution block until a match is
     * found.
     *
     * @param obj1 - an Object for the first field
     *              to search for in the tuple space.
     * @param obj2 - an Object for the second field
     *
     * @return the Tuple from the tuple space
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple waitToRead(Serializable obj1, Serializable obj2)
            throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return (waitToRead(t));
    }

    /**
     * Match the template with a tuple which has three fields and field values
     * which are the same as the supplied objects. If successful,
     * that tuple is  returned without being
     * consumed from the tuple space and
     * returned. Otherwise, execution blocks until a match is found.
     *
     * @param obj1 - an Object for the first field
     *              to search for in the tuple space.
     * @param obj2 - an Object for the second field
     * @param obj3 - an Object for the third field
     *
     * @return the Tuple from the tuple space
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple waitToRead(Serializable obj1,
                            Serializable obj2,
                            Serializable obj3) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return (waitToRead(t));
    }

    /**
     * Match the template specified in the SuperTuple
     * with a tuple whose field values are the same as the
     * template. If successful, that tuple is
     * returned, otherwise, execution is not blocked.
     * A Serializable within the Tuple only matches another
     * Serializable object if it has the same classname, and
     * conains the same bytes after Serialization.
     *
     * @param template - a SuperTuple containing field values, or only a tuple id.
     *                 
     * @return the tuple SuperTuple specified by the tuple id if the id
     *         is found returns an empty tuple otherwise. If using the
     *         template match, then the SuperTuple which has the same
     *         field values as the template.
     * @throws TupleSpaceException if there is a basic problem connecting
     * to the server or a processing error.
     **/
    public SuperTuple read(SuperTuple template)
            throws TupleSpaceException
    {
        SuperTuple returnVal = command(READ, template);

        return (returnVal);
    }

    /**
     * Match the Template specified in the Tuple with a
     * Tuple whose field values are the same as the Template.
     * If successful, that tuple is  returned without being
     * consumed from the tuple space and
     * returned. Execution does not block.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a Tuple used to match with a Tuple in the
     * tuple space.
     *
     * @return the Tuple from the tuple space matching the Template
     *          
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple read(Tuple template)
            throws TupleSpaceException
    {
        Tuple returnVal = (Tuple) command(READ, template);

        return (returnVal);
    }

    /**
     * Match the Template specified in the SubclassableTuple with a
     * SubclassableTuple whose field values are the same as the Template.
     * If successful, that tuple is  returned without being
     * consumed from the tuple space and
     * returned. Execution does not block.
     *
     * If a TupleID is set in the template, only that tuple is matched.
     *
     * @param template - a SubclassableTuple used to match with a Tuple in the
     * tuple space.
     *
     * @return the SubclassableTuple from the tuple space matching the Template.
     *          The specified tuple subclass is instantiated and returned,
     *          rather than a generic SubclassableTuple.
     *          
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public SubclassableTuple read(SubclassableTuple template)
            throws TupleSpaceException
    {
        SubclassableTuple returnVal = (SubclassableTuple) command(READ, template);

        return (returnVal);
    }

    /**
     * Match the template with a tuple which has a single field and a
     * field value which is the same as the supplied object.
     * If successful,
     * the Tuple from the tuple space is read but NOT removed and is returned.
     * A Serializable 
     * within the Tuple only matches another
     * Serializable object if it has the same classname, and
     * conains the same bytes after Serialization.
     *
     * @param obj - an Object
     *              to search for in the tuple space.
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple read(Serializable obj) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj);
        return read(t);
    }

    /**
     * Match the template with a tuple which has two fields and field values
     * which are the same as the supplied objects. If successful,
     * that tuple is returned. Execution
     * does not block until a match is found.
     *
     * @param obj1 - an Object for the first field
     *              to search for in the tuple space.
     * @param obj2 - an Object for the second field
     *
     * @return the Tuple from the tuple space
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple read(Serializable obj1, Serializable obj2)
            throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return read(t);
    }

    /**
     * Match the template with a tuple which has three fields and field values
     * which are the same as the supplied objects. If successful,
     * that tuple is  returned without being
     * consumed from the tuple space and
     * returned. Execution does
     * not block until a match is found.
     *
     * @param obj1 - an Object for the first field
     *              to search for in the tuple space.
     * @param obj2 - an Object for the second field
     * @param obj3 - an Object for the third field
     *
     * @throws TupleSpaceException if there is an error while waiting
     * for a tuple in the tuple space.
     **/
    public Tuple read(
            Serializable obj1,
            Serializable obj2,
            Serializable obj3) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return read(t);
    }

    /**
     * scan will match the template with the tuples
     * whose field values are the same as the
     * template. If successful, those tuples are
     * returned, otherwise, execution completes,
     * returning a Tuple containing the results
     * it was able to match (if any).
     *
     * @param template - a SuperTuple containing tuple field values.
     *
     * @return a Tuple containing the matching tuples.
     *
     * @throws TupleSpaceException on scan problem.
     **/
    public Tuple scan(SuperTuple template)
            throws TupleSpaceException
    {
        return (Tuple) command(SCAN, template);

    }

    public Tuple scan(Serializable obj1,
                      Serializable obj2,
                      Serializable obj3) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return scan(t);
    }

    public Tuple scan(Serializable obj1,
                      Serializable obj2) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return scan(t);
    }

    public Tuple scan(Serializable obj) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj);
        return scan(t);
    }


    /**
     * consumingScan will find and remove all the tuples
     * whose field values are the same as the
     * template. If successful, those tuples are
     * returned as well as removed from tuple space,
     * otherwise, execution completes, returning a Tuple
     * containing the results
     * it was able to match (if any).
     *
     * @param template - a SuperTuple containing tuplespace field values.
     *
     * @return a Tuple containing the removed tuples.
     *
     * @throws TupleSpaceException on consumingScan problem.
     **/
    public Tuple consumingScan(SuperTuple template)
            throws TupleSpaceException
    {
        return (Tuple) command(CONSUMINGSCAN, template);
    }

    public Tuple consumingScan(Serializable obj1,
                               Serializable obj2,
                               Serializable obj3) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2, obj3);
        return consumingScan(t);
    }

    public Tuple consumingScan(Serializable obj1,
                               Serializable obj2) throws TupleSpaceException
    {
        Tuple t = new Tuple(obj1, obj2);
        return consumingScan(t);
    }

    public Tuple consumingScan(Serializable obj) throws TupleSpaceException
    {
        return consumingScan(new Tuple(obj));
    }


    /**
     * The count command will match the template
     * with tuples whose field values are the same as the
     * template. A tuple containing the number of matches is returned.
     *
     * @param template - a SuperTuple containing tuplespace field values.
     *
     * @return Tuple containing count of matches.
     *
     * @throws TupleSpaceException if there is a basic problem connecting
     * to the server or a processing error.
     **/
    public Tuple count(SuperTuple template)
            throws TupleSpaceException
    {
        return (Tuple) command(COUNT, template);
    }

    /**
     * The countN command will match the template
     * with tuples whose field values are the same as the
     * template. The number of matches is returned.
     *
     * @param template - a SuperTuple containing tuplespace field values.
     *
     * @return the number of matches.
     *
     * @throws TupleSpaceException if there is a basic problem connecting
     * to the server or a processing error.
     **/
    public int countN(SuperTuple template)
            throws TupleSpaceException
    {
        // The COUNT reply is expected to hold the count as an Integer in field 0.
        Tuple c = (Tuple) command(COUNT, template);
        Integer i = (Integer) c.getField(0).getValue();
        return (i.intValue());
    }

    /**
     * The delete command will remove any tuples that match the
     * template passed in. All fields are used in the match. The
     * number of tuples deleted are returned.
     *
     * @param template - a SuperTuple containing tuplespace field values.
     *
     * @return the number of tuples deleted.
     *
     * @throws TupleSpaceException if there is a basic problem connecting
     * to the server or a processing error.
     **/
    public int delete(SuperTuple template)
            throws TupleSpaceException
    {
        // DELETE replies in the same form as COUNT, with the number removed as an Integer in field
        // 0.
        Tuple c = (Tuple) command(DELETE, template);
        Integer i = (Integer) c.getField(0).getValue();
        return (i.intValue());
    }

    /**
     * The deleteAll command will remove all of the tuples
     * from a tuplespace.
     * The number of tuples deleted are returned.
     *
     * @return int number of tuples deleted.
     *
     * @throws TupleSpaceException if there is a basic problem connecting
     * to the server or a processing error.
     **/
    public int deleteAll()
            throws TupleSpaceException
    {
        // The empty tuple matches nothing; DELETEALL ignores its argument and clears the whole
        // space.
        Tuple c = (Tuple) command(DELETEALL, new Tuple());
        Integer i = (Integer) c.getField(0).getValue();
        return (i.intValue());
    }

    /**
     * The indexCreate command will setup an index on the tuple space.
     *
     * @param name String that is the name-prefix of the fields on which
     *             the index is created.
     * @param classtype Class which should be preserved on indexing.
     * @param config the index configuration.
     * @param rebuild Boolean, indicator for rebuilding index for pre-
     *                existing Tuples.
     *
     * @return the result Tuple from the server.
     *
     * @throws TupleSpaceException if there is a basic problem connecting
     * to the server or a processing error.
     **/

    public Tuple indexCreate(String name, Class classtype, ConfigTuple config, boolean rebuild)
            throws TupleSpaceException
    {
        // The request holds four fields in a fixed order: name, class, config and rebuild flag.
        // Config is added as a typed field so that a null config is still sent with its type.
        Boolean rebuildIndex = new Boolean(rebuild);
        Tuple t = new Tuple(name, classtype);
        t.add(new Field(configTupleClass == null ? configTupleClass = classForName("com.ibm.tspaces.ConfigTuple") : configTupleClass, config));
        t.add(rebuildIndex);
        return (Tuple) command(INDEXCREATE, t);
    }

    public Tuple indexStatus(String name) throws TupleSpaceException
    {
        Tuple t = new Tuple(name);
        return (Tuple) command(INDEXSTATUS, t);
    }

    public void indexDestroy(String name) throws TupleSpaceException
    {
        Tuple t = new Tuple(name);
        command(INDEXDESTROY, t);
    }

    public void checkpoint() throws TupleSpaceException
    {
        Tuple t = new Tuple();
        command(CHECKPOINT, t);
    }

    /**
     * Provide command query capabilities to TupleSpace
     *
     * @param tuple
     *
     * @return Tuple
     *
     * @throws TupleSpaceException if there is a basic problem connecting
     * to the server or a processing error.
     **/
    public Tuple rhonda(Tuple tuple)
            throws TupleSpaceException
    {
        // The caller's tuple is wrapped as the single field of a new tuple rather than sent
        // directly.
        Tuple t = new Tuple(tuple);
        Tuple returnVal = (Tuple) command(RHONDA, t);

        return (returnVal);
    }

    /**
     * create a jar file from an array of classes
     **/
    public byte[] makeJarFile(Class[] classes_) throws IOException, TupleSpaceClientException
    {

        // Names and bytes are collected before any zip output is written. A class that cannot be
        // found therefore aborts the call before the stream exists.
        String[] names = new String[classes_.length];
        byte[][] bytecodes = new byte[classes_.length][];

        for (int i = 0; i < classes_.length; i++)
        {
            names[i] = classes_[i].getName();
            bytecodes[i] = getByteCode(classes_[i]);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zipStream = new ZipOutputStream(out);

        for (int i = 0; i < names.length; i++)
        {
            // the class bytes are carried in the entry's extra field
            ZipEntry entry = new ZipEntry(names[i]);
            // Entries carry no data; the class file is held in the extra field. The zip library
            // rejects extra data longer than 65535 bytes, so a larger class fails here with an
            // IllegalArgumentException.
            entry.setExtra(bytecodes[i]);
            zipStream.putNextEntry(entry);
        }
        zipStream.close();
        return (out.toByteArray());
    }

    private static final byte[] readTheBytes(InputStream is_) throws IOException
    {
        // The stream is read until its end, and it is closed before returning.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int length;
        while ((length = is_.read(b, 0, b.length)) != -1)
        {
            out.write(b, 0, length);
        }
        is_.close();
        return (out.toByteArray());
    }


    /** get the bytes for a given class
     **/
    private byte[] getByteCode(Class theClass_) throws IOException, TupleSpaceClientException
    {
        // Class bytes are looked up on the class path only, not through the class's loader. A
        // class that exists only in memory, or that comes from any other source, is not found.
        String classPath = null;
        try
        {
            classPath = System.getProperty("java.class.path");
            if (_tsDebug)
            {
                Debug.out("CLASSPATH=" + classPath);
            }
        }
        catch (SecurityException se)
        {
            throw new IOException("SecurityException while getting CLASSPATH for: " + theClass_.getName());
        }

        if (classPath == null)
        {
            throw new IOException("No classpath! We cannot find loadable handler for: " + theClass_.getName());
        }

        // Get the .class file name
        String className = theClass_.getName().replace('.', File.separatorChar) + ".class";

        // Prepare to tokenize classpath
        StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator, false);

        String temp;

        // loop through all .zip, .jar and/or .class files in classpath
        while (st.hasMoreTokens())
        {
            // Entries are searched in class path order, and the first match wins.
            temp = st.nextToken();
            if (_tsDebug)
            {
                Debug.out("ClassPath entry=" + temp);
            }

            // if we have a zip or jar file
            if (temp.endsWith(".jar") || temp.endsWith(".zip"))
            {
                // The ZipFile is left open; only the entry stream is closed when the class is
                // found.
                ZipFile zipFile = new ZipFile(temp);
                for (Enumeration entries = zipFile.entries();
                     entries.hasMoreElements();)
                {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    // Zip entry names always use '/', so they are converted to the local separator
                    // before comparing with className.
                    String entryStandardName = entry.getName().replace('/', File.separatorChar);
                    if (entryStandardName.equals(className))
                    {
                        return (readTheBytes(zipFile.getInputStream(entry)));
                    }
                }
            }
            else
            {
                // Assume that we have a class directory specified.
                // Form the full File name
                File file = new File(temp + File.separator + className);
                if (file.exists())
                {
                    return (readTheBytes(new FileInputStream(file)));
                }
            }
        }

        // Reached only when no class path entry holds the class.
        throw new TupleSpaceClientException("TSCEGetByteCode", theClass_.getName());
    }

    /**
     * send a handler, packed with its classes into a jar,
     * to the tuple space server
     **/
    public void addHandler(
            String name,
            Class[] classes) throws TupleSpaceException
    {

        try
        {
            Tuple handler = new Tuple(name);
            // The first class is sent as the handler's main class. An empty array fails here with
            // an ArrayIndexOutOfBoundsException.
            handler.add(classes[0].getName());
            byte[] jarFile = makeJarFile(classes);
            handler.add(jarFile);

            Tuple returnVal = (Tuple) command(ADDHANDLER, handler);
        }
        catch (IOException e)
        {
            Debug.out(0, e);
            throw new TupleSpaceClientException("TSCEGetByteCodeIO", e.getMessage());
        }

    }

    /**
     * getFactoryStack returns a Tuple of Tuples.
     * Each element in the outer Tuple
     * is a SuperTuple that represents a FactoryData SystemTuple.
     *  The list shows the complete factory stack of handlers that is active
     *  in the tuple space.
     **/

    public Tuple getFactoryStack() throws TupleSpaceException
    {
        SystemTuple factoryTemplate;
        try
        {
            // The template matches FactoryData system tuples with any String in the first field
            // and any value of the second type.
            factoryTemplate =
                    new SystemTuple("FactoryData", Field.makeField("java.lang.String"), Field.makeField("java.lang.String"));
        }
        catch (TupleSpaceException e)
        {
            throw new TupleSpaceClientException(e.getMessage());
        }
        return (scan(factoryTemplate));
    }

    /**
     * returns
     *    a superTuple containing handler serviceNames
     *    for a given factory.
     **/


    public Tuple getHandlerCommandNames(
            String factoryName_)
            throws TupleSpaceException, TupleSpaceClientException, TupleSpaceServerException
    {
        // The factory name fills the second field, so only handlers of that factory match.
        SystemTuple handlerTemplate = new SystemTuple("FactoryData",
                                                      Field.makeField("java.lang.String"),
                                                      factoryName_);
        return (scan(handlerTemplate));
    }

    /**
     * send a factory, packed with its classes into a jar,
     * to the tuple space server
     **/
    public void addFactory(Class[] classes) throws TupleSpaceException
    {
        Tuple factory = new Tuple();
        try
        {

            // As in addHandler, classes[0] names the factory, and an empty array fails here.
            factory.add(classes[0].getName());
            factory.add(makeJarFile(classes));
            Tuple returnVal = (Tuple) command(ADDFACTORY, factory);

        }
        catch (IOException e)
        {
            Debug.out(0, e);
            throw new TupleSpaceClientException("TSCEGetByteCodeIO", e.getMessage());
        }


    }

/**
 * Delete this tuple space.
 **/
    public void destroy() throws TupleSpaceException
    {
        Tuple config = new Tuple(_tsName);
        // Destroying is a Galaxy command that names this space; it runs inside any enclosing
        // transaction.
        _tsCmd.command(TSDESTROY, config, _GALAXY_TSNAME, _enclosingTransaction);
    }

/**
 * parse a configTuple for a field name
 **/
    public static Object parseConfigTuple(String fieldName_, SuperTuple configTuple_)
            throws TupleSpaceException
    {
        // Returns null both for a null configuration tuple and for a field name that is absent.
        Object retValue = null;
        if (configTuple_ == null)
        {
            return null;
        }
        try
        {
            retValue = (configTuple_.getField(fieldName_)).getValue();
        }
        catch (TupleSpaceException tse)
        {
            return null;
        }
        return (retValue);
    }


/**
 * Check to See if the given tuple space name exists.
 *
 * @param tsName_ the name of the TupleSpace.
 *
 * @return true if the TupleSpace exists, false otherwise.
 **/
    public static boolean exists(String tsName_, String tsServer_)
            throws TupleSpaceException
    {
        return exists(tsName_, tsServer_, DEFAULTPORT);
    }

/**
 * Check to See if the given tuple space name exists.
 *
 * @param tsName_ the name of the TupleSpace.
 *
 * @return true if the TupleSpace exists, false otherwise.
 **/
    public static boolean exists(String tsName_, String tsServer_, int tsPort_)
            throws TupleSpaceException
    {
        Transaction transaction = null;

        // The name is checked before any connection is made or reused.
        if (!isValidTSName(tsName_))
        {
            throw new TupleSpaceException("BadTSName");
        }
        Tuple arg = new Tuple(tsName_);
        // Existence checks always use the default credentials, never those of an open TupleSpace.
        TSCmd tscmd = getCmdImpl(tsServer_, tsPort_, _defaultUserName, _defaultPassword);
        Tuple retValue = (Tuple) tscmd.command(TSEXISTS, arg, _GALAXY_TSNAME, transaction);
        // The server replies with a Boolean in field 0.
        Boolean val = (Boolean) (retValue.getField(0).getValue());
        return (val.booleanValue());
    }

/**
 * retrieves the status of the server given as "host" or "host:port"
 * (the default port is used if none is given)
 **/
    public static Tuple status(String tsServer_)
            throws TupleSpaceException
    {
        String server = tsServer_;
        int port = DEFAULTPORT;
        int x;
        // Same host:port rule as getCmdImpl. A non-numeric port is reported as a client exception
        // instead of being passed on.
        if ((x = tsServer_.indexOf(":")) > 0)
        {
            server = tsServer_.substring(0, x);
            try
            {
                port = Integer.parseInt(tsServer_.substring(x + 1));
            }
            catch (NumberFormatException nfe)
            {
                throw new TupleSpaceClientException("Invalid Host specification: " + tsServer_);
            }
        }
        return status(server, port);
    }

/**
 * retrieve the Status of the tuple space server
 **/

    public static Tuple status(String tsServer_, int tsPort_) throws TupleSpaceException
    {
        Tuple retVal = new Tuple();
        try
        {
            // On failure the caller gets a tuple holding "NotRunning" followed by the exception.
            // On success this tuple is replaced by the server's reply.
            retVal.add(new Field("NotRunning"));
            TSCmd tscmd = getCmdImpl(tsServer_, tsPort_, _defaultUserName, _defaultPassword);
            retVal = (Tuple) tscmd.command(STATUS, new Tuple(), _GALAXY_TSNAME, null);

            return retVal;
        }
        catch (TupleSpaceException e)
        {
            retVal.add(new Field(e));
            return retVal;
        }
    }

/**
 * send the command to shutdown the server
 *
 * @param tsPort_ the port the tuple space server was running on
 *
 * @param tsServer_ the host the tuple space server was running on
 *
 * @throws TupleSpaceException on any non-recoverable error.
 **/
    public static Tuple shutdown(String tsServer_, int tsPort_, String user_, String password_) throws TupleSpaceException
    {
        // Shutdown uses the credentials given here, but a connection already cached for this
        // server and port keeps its original ones.
        TSCmd tscmd = getCmdImpl(tsServer_, tsPort_, user_, password_);
        return (Tuple) tscmd.command(SHUTDOWN, new Tuple(), _GALAXY_TSNAME, null);
    }

    /**
     * register for an event.
     *
     * @param commandName_ the name of the command being listened to.
     * @param argTuple_ the tuplespace field values of the  match tuple to
     *                    associate with this action.
     * @param callback_ implementor of the Callback interface.
     *
     * @return id id of your subscription, used to deregister
     * later on.
     *
     * @throws TupleSpaceException resolving server.
     **/
    public int eventRegister(String commandName_, SuperTuple argTuple_, Callback callback_)
            throws TupleSpaceException
    {
        return eventRegister(commandName_, argTuple_, callback_, _callbackThreads);
    }


    public int eventRegister(String commandName_, SuperTuple argTuple_, Callback callback_, boolean callbackThreads_)
            throws TupleSpaceException
    {
        // The event tuple's fields follow the EVENT_* indices: command, match tuple, sequence
        // number, an empty Integer action field, and a false flag.
        int seqNum = nextSequenceNumber();
        Integer ob = new Integer(0);
        Tuple eventTuple = new Tuple(commandName_,
                                     argTuple_,
                                     new Integer(seqNum),
                                     new Field(ob.getClass(), null),
                                     new Boolean(false));

        // The callback is registered on the client before the server learns of it, so that events
        // the server sends back at once have a listener. If the server command then fails, the
        // client-side registration remains.
        _tsCmd.eventRegister(seqNum, callback_, commandName_, _tsName, callbackThreads_); // register with client side first
        command(EVENT_REGISTER, eventTuple);
        return (seqNum);
    }

/**
 * deregister a previously set event.
 *
 * @param seqNum id of subscription.
 *
 * @throws TupleSpaceException if not registered.
 **/
    public void eventDeRegister(int seqNum)
            throws TupleSpaceException
    {
        Tuple eventTuple = new Tuple(new Integer(seqNum));
        // The server is told first; the client callback is dropped only if that succeeds.
        command(EVENT_DEREGISTER, eventTuple);
        _tsCmd.eventDeRegister(seqNum);
    }

/**
 * close all outstanding connections to tuple space servers
 **/
    public static synchronized void cleanup()
    {
        if (_tsDebug)
        {
            Debug.out("cleanup(): " + _tsCmdConnections);
        }
        Enumeration e = _tsCmdConnections.elements();
        while (e.hasMoreElements())
        {
            TSCmd tscmd = (TSCmd) e.nextElement();
            // Every cached connection is closed, including those still used by live TupleSpace
            // objects. Those objects keep their old command reference.
            tscmd.close();
        }

        // A fresh table replaces the old one, so the next getCmdImpl call opens new connections.
        _tsCmdConnections = new Hashtable();
    }

/**
 * close the outstanding connection to the given server and port
 **/
    public static synchronized void cleanup(String server_, int port_)
    {
        if (_tsDebug)
        {
            Debug.out("cleanup(" + server_ + ":" + port_);
        }

        Integer tsport = new Integer(port_);
        String keyname = server_ + tsport.toString();

        TSCmd tscmd = (TSCmd) _tsCmdConnections.get(keyname);
        if (tscmd != null)
        {
            tscmd.close();
            _tsCmdConnections.remove(keyname);
        }
        else
        {
            // A missing entry is only logged, not treated as an error.
            Debug.out(0, "cleanup(): No connection for " + server_ + ":" + port_);
        }
    }

/**
 * Creation of command object based on socket/local java implementation
 * so that the same command parser can be used.
 **/
    private static synchronized TSCmd getCmdImpl(String tsServer_, int tsPort_, String user_, String password_)
            throws TupleSpaceException
    {
        // Returns the shared command object for a server and port, creating one on first use.
        // Connections are cached per server and port, so credentials count only when the entry is
        // first created. A later call with other credentials for the same server and port gets the
        // cached object back unchanged.
        TSCmd tscmd = null;

        int x;
        // A host given as "host:port" overrides tsPort_. For example, "srv:8201" connects to srv
        // on 8201. The check uses > 0, so a colon in the first position is left in the host name.
        if ((x = tsServer_.indexOf(":")) > 0)
        {
            try
            {
                tsPort_ = Integer.parseInt(tsServer_.substring(x + 1));
                tsServer_ = tsServer_.substring(0, x);
            }
            catch (NumberFormatException nfe)
            {
                throw new TupleSpaceClientException("Invalid Host specification: " + tsServer_);
            }
        }

        Integer tsport = new Integer(tsPort_);
        // The cache key is the host followed directly by the port digits, for example
        // "localhost8200". cleanup(String, int) builds the same key, so the two must stay in step.
        String keyname = tsServer_ + tsport.toString();
        try
        {
            tscmd = (TSCmd) _tsCmdConnections.get(keyname);
            if (tscmd == null)
            {
                // The in-JVM implementation is used when it was chosen globally with setTSCmdImpl,
                // or when this call names the host "local". In either case the port plays no part
                // in creating the object.
                if (_tsCmdImplName.equals(TSCMD_LOCAL_IMPL) || tsServer_.equalsIgnoreCase(IMPL_LOCALHOST))
                {
                    tscmd = TSCmdLocalImpl.getRef(user_, password_);
                    if (tscmd == null)
                    {
                        throw new TupleSpaceClientException("Failure allocating Local Server");
                    }
                }
                else
                {
                    // The implementation class is loaded by name. It must have a public
                    // constructor taking (String host, Integer port, String user, String password)
                    // in exactly this order.
                    Class implClass = Class.forName(_tsCmdImplName);
                    Class[] parmclasses = {stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
                                           integerClass == null ? integerClass = classForName("java.lang.Integer") : integerClass,
                                           stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
                                           stringClass == null ? stringClass = classForName("java.lang.String") : stringClass};
                    Object[] parms = {tsServer_, tsport, user_, password_};
                    Constructor constructor = implClass.getConstructor(parmclasses);
                    tscmd = (TSCmd) constructor.newInstance(parms);
                }

                if (_tsDebug)
                {
                    Debug.out("getCmdImpl: " + keyname + ": " + tscmd);
                }
                // Only a successfully built command object is cached. A failure leaves no entry,
                // so the next call tries again.
                _tsCmdConnections.put(keyname, tscmd);
            }
            else
            {
                if (_tsDebug)
                {
                    Debug.out("Reuse TSCmdImpl: " + tscmd);
                }
            }

            return (tscmd);
        }
        catch (Exception e)
        {
            Debug.out(0, e);
            throw new TupleSpaceException("Exception while building connection to server. " + e.getMessage());
        }
    }

/**
 * send a command to the tuple space server
 *
 * @param cmdString_ the type of the action.  The value
 *                   of this string is any valid command that can be process by the
 *                   Tuple Space server.
 *
 * @param argTuple_ the tuple that is put into the space for
 *                  other clients to gather and act upon
 *
 * @return Tuple on completion.
 *
 * @throws TupleSpaceException on any non-recoverable error.
 **/
    public SuperTuple command(String cmdString_, SuperTuple argTuple_)
            throws TupleSpaceException
    {
        // All space commands run in this space under the current enclosing transaction. Creation,
        // destroy, existence checks, status and shutdown go to Galaxy instead.
        return _tsCmd.command(cmdString_, argTuple_, _tsName, _enclosingTransaction);
    }

/**
 * send a command to the tuple space server
 *
 * @param cmdString_ the type of the action.  The value
 *                   of this string is any valid command that can be process by the
 *                   Tuple Space server.
 *
 * @param argTuple_ the tuple that is put into the space for
 *                  other clients to gather and act upon
 *
 * @param timeout_ timeout value in milliseconds.
 *
 *
 * @return Tuple on completion.
 *
 * @throws TupleSpaceException on any non-recoverable error.
 **/
    public SuperTuple command(String cmdString_, SuperTuple argTuple_, long timeout_)
            throws TupleSpaceException
    {
        // The timeout is in milliseconds and is passed straight to the command object.
        return _tsCmd.command(cmdString_, argTuple_, _tsName, _enclosingTransaction, timeout_);
    }

/**
 * the name of the TupleSpace.
 *
 * @return a String containing the name of the TupleSpace.
 **/
    public String getName()
    {
        return (_tsName);
    }

/**
 * the name of the tuple space server that is running
 * the tuple space.
 *
 * @return a String containing the name of the TupleSpace host.
 **/
    public String getServer()
    {
        return (_tsServer);
    }

/**
 * the port number that the tuple space server was started with.
 *
 * @return an int containing the port number of the tuple space host.
 **/
    public int getPort()
    {
        return (_tsPort);
    }

/**
 * return the version of the tuple space.
 *
 * @return a String containing the version of the TupleSpace.
 **/
    public static String getVersion()
    {
        return (_VERSION);
    }

/**
 * Equivalent to writing a tuple to the tuple space.
 **/
    public void out(Tuple tuple)
            throws TupleSpaceException, TupleSpaceCommunicationException, TupleSpaceClientException, TupleSpaceServerException
    {
        write(tuple);
    }

/**
 * Match the specified parameter with a tuple in the tuple space
 * if successful, that tuple is consumed and returned, otherwise,
 * execution blocks until a match is found.
 **/
    public Tuple in(Tuple template)
            throws TupleSpaceException, TupleSpaceCommunicationException, TupleSpaceClientException, TupleSpaceServerException
    {
        return waitToTake(template);
    }

/**
 * Match the specified parameter with a tuple in the tuple space
 * if successful, that tuple is consumed and returned, otherwise,
 * execution does not block until a match is found.
 **/
    public SuperTuple inp(SuperTuple template)
            throws TupleSpaceException, TupleSpaceCommunicationException, TupleSpaceClientException, TupleSpaceServerException
    {
        // This does not block; it returns whatever TAKE returns when nothing matches.
        return take(template);
    }

    /**
     * set/unset debugging.
     *
     * @param status true or false as to whether to debug or not.
     **/
    public static void setDebug(boolean status)
    {
        // This sets both this class's flag and the global Debug switch.
        _tsDebug = status;
        Debug.setDebugOn(status);
    }

    public static void main(String[] argv)
    {
        // turn on debugging 
        Debug.setDebugOn(true);
        TupleSpace.setDebug(true);

        Debug.out("testing TupleSpace");

        try
        {
            // create a tuple
            Tuple tuple = new Tuple();
            tuple.add("This is a string");
            tuple.add(1);

            // create a new tuple space
            TupleSpace ts = new TupleSpace("foo");
            Debug.out("Created TupleSpace: foo");

            // write the tuple
            ts.write(tuple);
            Debug.out("Wrote: " + tuple);

            // Create a template
            Tuple template = new Tuple();
            // The template matches any tuple of a String followed by an Integer.
            template.add(new Field(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass));
            template.add(new Field(integerClass == null ? integerClass = classForName("java.lang.Integer") : integerClass));

            // try to read a matching tuple
            Tuple inTuple = ts.read(template);
            Debug.out("Read: " + inTuple.toString());

        }
        catch (Exception e)
        {
            Debug.out(e);
        }
        catch (Error err)
        {
            Debug.out(err);
        }

        System.out.println("All done.");
    }
    
    static Class classForName(String className)
    {
    	try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{	
			// The checked exception is turned into an Error so that the lazy class-caching
			// expressions can be used inside field and argument expressions without a try block.
			throw new NoClassDefFoundError(e.getMessage());
		}
    }
}
