/*
 * Sends tuple-space commands to a server through Java RMI, using one remote stub that every
 * instance of the class shares. The constructor stores the host, port and credentials, installs a
 * security manager if none is set, and looks up the stub in the RMI registry on the local host.
 * Each command goes to the class-locked talkToAServer, which does three things in order. It
 * authenticates with a key derived from the password, wraps the command in a transport tuple
 * flagged by transaction state, and passes that tuple to the server's handleCommand. Any
 * communication failure clears the shared stub, and a later call fails until a constructor looks
 * it up again.
 */
package com.ibm.tspaces;

import com.ibm.tspaces.ac.AuthChecker;
import com.ibm.tspaces.server.TSRMIServer;

import java.math.BigInteger;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.util.Hashtable;

public class TSCmdRMIImpl implements TSCmd {

///////////////////////////////////////
//	THESE CONSTANTS PRESUME A STRUCTURE OF:
//
//	sequenceNumber, commandTuple, clientID, flag
//
///////////////////////////////////////
///////////////////////////////////////

  public final static int SEQ_NUM = 0;
  /**
   * Positions in the transport tuple that talkToAServer builds: sequence number, then the command
   * tuple from makeCommandTuple, then the client ID, then the command flag.
   */
  public final static int CMD_TUP = 1;
  public final static int CLI_ID = 2;
  public final static int CMD_FLAG = 3;

///////////////////////////////////////
///////////////////////////////////////

  public final static int EVENT_COMMAND_FLD = 0;
  public final static int EVENT_TUPLE_FLD = 1;
  public final static int EVENT_SEQ_FLD = 2;
  public final static int EVENT_ACTION_FLD = 3;
  public final static int EVENT_EAT_FLD = 4;

///////////////////////////////////////
///////////////////////////////////////

  public final static String _DEFAULT_USER = "anonymous";
  public final static String _DEFAULT_PASSWORD = "";

///////////////////////////////////////
//	THESE CONSTANTS PRESUME A STRUCTURE OF:
//
// tspaceName, commandName, commandSuperTuple
//
///////////////////////////////////////

  public final static int TS_NAME = 0;
  /**
   * Positions in the command tuple that makeCommandTuple builds, in the same order: space name,
   * command name, argument tuple.
   */
  public final static int TS_CMD = 1;
  public final static int TS_ARG = 2;

///////////////////////////////////////
//	THESE CONSTANTS ARE USED FOR DETERMINING
//	RETURN CODES.
//
///////////////////////////////////////

  public final static int TS_STATUS_CODE = 0;	//STRING
  public final static int TS_RETURN_VALUE = 1;	// OBJECT

/////////////////////////////////////////////

  private static boolean _firstTime = true;

  protected final static int DEFAULTCONNECTTRIES = 5;
  private static int _connectionTries = 5;

  private final static int DEFAULTWAITTIME = 2;
  private static int _connectionWaitTime = 2;

  /**
   * Static, so every instance uses the stub that the most recent constructor looked up, and
   * killConnection clears it for all of them.
   */
  protected static TSRMIServer _remServer;

  /**
   * Counter for transport-tuple sequence numbers, read and incremented only through
   * nextSequenceNumber.
   */
  static int _sequenceNumber = 0;

	static Hashtable _serverConnections = new Hashtable();

    // host and port
    protected String _tsServer = "localhost";
    protected int _tsPort = 8200;
    protected String _userName = null;
    protected String _password = null;


	 long _startTime;

/**
 *  *********   constructor   ***********
 * for rmi connection
 */
public TSCmdRMIImpl(String tsServer_, Integer tsPort_, String userName_, String password_)
throws TupleSpaceException {


     	_tsServer = tsServer_;
	// A null tsPort_ throws a NullPointerException when it is unboxed here.
	_tsPort = tsPort_.intValue();
	// A null user name or password leaves the field unchanged, and both fields start as null.
	if (userName_ != null)
	    _userName = userName_;

	if (password_ != null)
	    _password = password_;

	_startTime = System.currentTimeMillis();


       // RMI needs a security manager
        if (System.getSecurityManager() == null) {
            // Installed at most once per JVM; later constructors keep whatever security manager is
            // already set.
            System.setSecurityManager(new RMISecurityManager());
            }

        try {
            // The registry lookup replaces the shared stub. A RemoteException becomes a
            // communication exception, and any other lookup failure becomes a client exception.
            _remServer = (TSRMIServer) Naming.lookup("//localhost/TSServer");  // server is running on local host
            } catch (RemoteException re) {
             throw new TupleSpaceCommunicationException(re.getMessage());
	} catch (Exception e) {
	   throw new TupleSpaceClientException(e.getMessage());
        }
    }

  public synchronized void close() {
  }

  /**
   * Send DB command to remote server. If the command completes normally then
   * returned tuple is returned. If a tuple space exception is thrown by the
   * server end then that exception is rethrown at the client end.
   */
    public SuperTuple command(String cmdString_, SuperTuple argTuple_, String tsName_, Transaction enclosingTransaction_)
    throws TupleSpaceCommunicationException,
	   TupleSpaceClientException,
	   TupleSpaceServerException  {
	// Delegates with a timeout of 0.
	return command(cmdString_, argTuple_, tsName_, enclosingTransaction_, 0);
    }

  /**
   * Send DB command to server. If the command completes normally then returned
   * tuple is returned. If a tuple space exception is thrown by the server end
   * then that exception is rethrown at the client end.
   */
    public SuperTuple command(String cmdString_, SuperTuple argTuple_, String tsName_, Transaction enclosingTransaction_, long timeout_)
    throws TupleSpaceCommunicationException,
	   TupleSpaceClientException,
	   TupleSpaceServerException  {

	    // Passes this instance's server, user name and password to the shared static routine and
	    // returns its reply as a SuperTuple.
	    SuperTuple returnValue = (SuperTuple)talkToAServer(_tsServer,
	     _userName,
	     _password,
	     tsName_,
	     cmdString_,
	     argTuple_,
	     enclosingTransaction_);
	return returnValue;
    }

		public void eventDeRegister(int seqNum) {
		}

		public void eventRegister(int seqNum, Callback callback_, String commandName_, String tsName_, boolean newThread_) {
		}

  public String getPassword() {
    return _password;
  }

  public int getPort() {
    return _tsPort;
  }

  public String getServer() {
    return _tsServer;
  }

  public String getUserName() {
    return _userName;
  }

  public static synchronized void killConnection() {
		// After this, the next talkToAServer call fails at the authenticateMe step and surfaces as
		// a TupleSpaceCommunicationException.
		_remServer = null;
	}

  private static Tuple makeCommandTuple(String tsName, String cmdString, SuperTuple argTuple) throws TupleSpaceException {
    return (new Tuple(tsName, cmdString, argTuple));
  }

  private static int nextSequenceNumber() {
    // Post-increment: the first call returns 0, the next returns 1, and so on. Its only caller
    // holds the class lock, so increments do not interleave.
    return _sequenceNumber++;
  }

  private static synchronized SuperTuple talkToAServer(String tsServer_, String userName_, String password_, String tsName_, String cmdString_, SuperTuple argTuple_, Transaction enclosingTransaction_)
    throws
    TupleSpaceCommunicationException,
    TupleSpaceClientException,
    TupleSpaceServerException
    {
	Tuple transportTuple = null;

	String clientID = null;
	// The sequence number is taken before authentication, so a failed call still uses up a number.
	Integer sequenceNumber = new Integer( nextSequenceNumber() );

	String hashKey = String.valueOf(tsServer_) + new String("RMIServer");

	try {
	    try {		//	Send username+password to server
        // The server receives a BigInteger key that AuthChecker derives from the password, not the
        // password itself. A failure here, including a null stub, drops the connection.
        BigInteger pwKey = (new AuthChecker()).getKeyFromPassword(password_);
     	_remServer.authenticateMe(userName_, pwKey);

	    } catch ( Exception e ) {
     		killConnection();
     		throw new TupleSpaceCommunicationException(e.getMessage());
    }

	try {
	    Tuple cmdTuple = makeCommandTuple(tsName_, cmdString_, argTuple_);

	    int flag = -1;

	    // Without a transaction, a fresh unique ID is generated and the command is marked
	    // stand-alone. Inside a transaction, the transaction's ID is reused and the flag follows
	    // its state.
	    if ( enclosingTransaction_ == null ) {
	    	clientID = Transaction.generateUniqueID();
	    	flag = TupleSpace._STAND_ALONE_CMD;
	    } else {
		clientID = enclosingTransaction_.getUniqueID();

		if ( enclosingTransaction_.getTransState() == Transaction._RUNNING_STATE ) {
			flag = TupleSpace._NORMAL_CMD;

	    } else if ( enclosingTransaction_.getTransState() == Transaction._BEGIN_STATE ) {
				// The first command of a transaction moves it from the begin state to the running
				// state, so the next command in that transaction is sent with _NORMAL_CMD instead
				// of _FIRST_CMD.
				enclosingTransaction_.setTransState(Transaction._RUNNING_STATE);
		    	flag = TupleSpace._FIRST_CMD;
	    } else {
	    	// A transaction in any other state stops the command before anything is sent.
	    	throw( new TupleSpaceCommunicationException("Tranaction State Invalid") );
	    }
		}

		transportTuple = new Tuple( sequenceNumber,
					    cmdTuple,
					    clientID,
					    new Integer(flag) );

	} catch ( TupleSpaceException tse ) {
		// A failure while building either tuple is reported to the caller as a client error.
		throw ( new TupleSpaceClientException(tse.getMessage()) );
	}

    }
		catch ( TupleSpaceClientException tce )
		{
				// Client exceptions pass through unchanged. Every other exception is logged, drops
				// the shared stub, and is rethrown as a communication exception.
				throw tce;
		}
		catch ( Exception e )
		{
				Debug.out(0,"Server Communication Error: "+e);
				killConnection();
				throw new TupleSpaceCommunicationException(e.getMessage());
		}

	    try
	{

		// A failure of the remote call, or a reply that is not a SuperTuple (caught as a
		// ClassCastException at the cast below), also drops the connection.
		Object ob = _remServer.handleCommand((Tuple)transportTuple);



		SuperTuple tt = (SuperTuple)ob;
		return tt;
	} catch ( Exception e ) {
    Debug.out(0,"Server Communication Error: "+e);
    killConnection();
	    throw new TupleSpaceCommunicationException(e.getMessage());
	}

    } // end talkToAServer method

} // end TSCmdRMIImpl class
