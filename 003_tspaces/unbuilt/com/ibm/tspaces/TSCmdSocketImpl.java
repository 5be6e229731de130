package com.ibm.tspaces;

import com.ibm.tspaces.ac.AuthChecker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Client side of the socket transport: each host and port pair has one shared connection in
 * _serverConnections, keyed by server name plus port text, and every command is sent as a tuple
 * and answered through a Waiter.
 */
public class TSCmdSocketImpl implements TSCmd 
{
  // Define the field positions in the outgoing Tuple
  static final int BUFSIZE = 2048;
  /**
   * Field positions in the transport tuple built by talkToAServer: sequence number, command tuple,
   * client ID, then transaction status flag.
   */
  public final static int SEQ_NUM    = 0;
  public final static int CMD_TUP    = 1;
  public final static int CLI_ID     = 2;
  public final static int CMD_FLAG   = 3;

  // Define the fields of the Tuple used for Callback
  public final static int EVENT_COMMAND_FLD = 0;
  public final static int EVENT_TUPLE_FLD = 1;
  public final static int EVENT_SEQ_FLD = 2;
  public final static int EVENT_ACTION_FLD = 3;
  public final static int EVENT_EAT_FLD = 4;

  public final static String _DEFAULT_USER = "anonymous";
  public final static String _DEFAULT_PASSWORD = "";

  /**
   * Field positions in the command tuple built by makeCommandTuple: space name, command string,
   * argument tuple.
   */
  public final static int TS_NAME   = 0;
  public final static int TS_CMD    = 1;
  public final static int TS_ARG    = 2;

  // Define the fields of the Tuple used for server response
  public final static int TS_STATUS_CODE   = 0;
  public final static int TS_RETURN_VALUE   = 1;

  // Maintain a hash table so we can reuse connection for common socket
  // and port.
  // Have been using a Hashtable because will share between CallbackThreads
  static Hashtable _serverConnections = new Hashtable();


  protected int _useCount = 0; // how many tuplespaces refer to this one

  // The next fields summarize the info in the current connection.
  protected String _tsServer = "localhost";
  protected int _tsPort = 8200;
  protected String _userName = null;
  protected String _password = null;
  protected boolean  _connectionOK = false;
  protected String _keyName = "";

  long _startTime;

  public TSCmdSocketImpl (String ts_Server_, final Integer ts_Port_, 
			  String userName_, String password_) throws TupleSpaceException
  {
    this._tsServer = ts_Server_;
    this._tsPort = ts_Port_.intValue();
    // Same key format as connectionToServer and talkToAServer, e.g. "localhost" and 8200 give
    // "localhost8200"; these must agree or close and the event calls will not find the connection.
    this._keyName = ts_Server_ + ts_Port_.toString();
    if (null != userName_) {this._userName = userName_;}
    if (null != password_) {this._password = password_;}
    this._startTime = System.currentTimeMillis();

    // Set before any socket exists; a failed connect or login clears it through killConnection.
    _connectionOK = true;
    
    if (TupleSpace._tsDebug)
      Debug.out("TSCmdSocketImpl: " +
		ts_Server_ + ";" +
		this._tsPort + ";" +
		this._userName + ";" +
		"***");
  }

  /**
   * A change of zero resets the count instead of leaving it unchanged.
   */
  synchronized public void changeUseCount(int change_)
  {
    if (0 == change_)
      {
	_useCount = 0;
      }
    else
      {
	_useCount += change_;
      }
  }


  /**
   * Stops and closes every shared connection and marks each owning instance unusable; afterwards
   * command throws until a new instance connects.
   */
  static synchronized public void cleanup() 
  {
    if (TupleSpace._tsDebug)
    {
        Debug.out("TSCmdSocketImpl.cleanup(): " + 
	    _serverConnections);
    }
    ServerConnection s;
    Enumeration e = _serverConnections.elements();
    while (e.hasMoreElements()) {
      s = (ServerConnection) e.nextElement();
      if (s._fromServer != null) {s._fromServer.stopCallback();}
      if (s._toServer != null) {
        try
        {
	  s._toServer.close();
        }
        catch (IOException ioe) {}
      }
      // The entry is removed while the enumeration over the table is still open.
      s = (ServerConnection) _serverConnections.remove(s._serverHostAndPort);
      ((TSCmdSocketImpl) s._tsCmdImpl)._connectionOK = false;
    }
  }

  /**
   * Normal shutdown protocol -
   * sends a Close command to the server and releases the connection.
   **/
  synchronized public void close()
  {
    ServerConnection s = (ServerConnection) _serverConnections.get(_keyName);
    if (TupleSpace._tsDebug)
    {
        Debug.out("TSCmdSocketImpl.close(): " + _keyName + "=" + s);
    }
    if (null == s)
    {
      if (TupleSpace._tsDebug)
      {
          Debug.out(0, "TSCmdSocketImpl.close(): Tried to close an invalid serverConnection");
      }
      return;
    }
    CallbackThread listener = s._fromServer;
    // The Close command is sent only while the connection is believed good; otherwise it would
    // reconnect or fail.
    if ((listener != null) && this._connectionOK) {
      listener.stopCallback();
      try
      {
	// Produces a TupleSpaceException if called on an erroneous
	// tuplespace
	this.command("Close",new Tuple(),"", null);
        if (Debug.ON)
	{
            Debug.out("TSCmdSocketImpl.close(): CLOSE cmd returned");
        }
      }
      catch (Exception e) 
      {
        if (Debug.ON)
	{
            Debug.out(e);
        }
      }
    }
    // Now cleanup
    // Remove this socket info from the hashTable,
    // in case Listener Thread cleaned us up
    _serverConnections.remove(_keyName);
    this._connectionOK = false;
    if (listener != null)
    {
        listener.shutdown(new TupleSpaceException("Normal Close"));
    }
    if (s._toServer != null)
    {
      try
      {
	s._toServer.close();
      }
      catch (IOException ioe) {}
    }
    _useCount = 0;
  }

  /**
   * Sends a command to the server and waits for the response.
   *
   * @param cmdString_
   * @param argTuple_
   * @param tupleSpaceName_
   *
   * @return SuperTuple of the return results.
   *
   * @throws TupleSpaceCommunicationException
   * @throws TupleSpaceServerException
   * @throws TupleSpaceClientException
   **/
  public SuperTuple command (String cmdString_, SuperTuple argTuple_, 
			     String tupleSpaceName_, Transaction transaction_) 
    throws TupleSpaceCommunicationException, TupleSpaceClientException,
    TupleSpaceServerException
  {
    // A timeout of zero is passed through to Waiter.waitFor.
    return command(cmdString_, argTuple_, tupleSpaceName_, transaction_, 0); 
  }

  /**
   * Sends a command to the server and waits for the response.
   *
   * @param cmdString_
   * @param argTuple_
   * @param tupleSpaceName_
   * @param timeout_
   *
   * @return SuperTuple of the return results.
   *
   * @throws TupleSpaceCommunicationException
   * @throws TupleSpaceClientException
   * @throws TupleSpaceServerException
   **/
  public SuperTuple command (String cmdString_, SuperTuple argTuple_, 
			     String tupleSpaceName_, Transaction transaction_, long timeout_) 
    throws TupleSpaceCommunicationException, TupleSpaceClientException,
    TupleSpaceServerException
  {
    if (TupleSpace._tsDebug)
    {
        Debug.out("TSCmdSocketImpl: " + cmdString_ + ";" + argTuple_ + ";" +
	    tupleSpaceName_ + ";" + transaction_ + ";" + timeout_);
    }

    // Send the command over the socket and wait for response.

    Waiter myWaiter = new Waiter();

    // Quick check for a bad tuplespace connection
    if (!this._connectionOK)
    {
	throw new TupleSpaceClientException("TupleSpace connection cannot be" +
					    " established.");
    }

    // Without a transaction a fresh ID is made for each call, so a later PurgeWait or AbortTrans
    // for the same call reuses this ID.
    String clientID = getClientID(transaction_);
    // Can move a transaction from begin to running and can throw for created, aborted or committed
    // transactions, before anything is sent.
    int statusFlag = getTransStatus(transaction_);

    talkToAServer(this._tsServer,
		  this._tsPort,
		  this._userName,
		  this._password,
		  tupleSpaceName_,
		  cmdString_,
		  argTuple_,
		  myWaiter,
		  clientID,
		  statusFlag);
    myWaiter.waitFor( timeout_ );

    SuperTuple returned = myWaiter.tuple();
    if (TupleSpace._tsDebug)
    { Debug.out("Returned Tuple = " + returned); }

    if (myWaiter.isException())
    {
      TupleSpaceException e = null;
      try 
      {
          // If the field does not hold a TupleSpaceException, e stays null and the final branch
          // throws a NullPointerException when it calls e.getMessage().
          e = (TupleSpaceException) returned.getField(TS_STATUS_CODE).getValue();
      }
      catch (TupleSpaceException tse)
      {
          throw new TupleSpaceClientException(tse.getMessage());
      }
      catch (ClassCastException cce)
      {
          Debug.out(cce);
	  Debug.out(0, "Invalid exception: " + returned);
      }
      if (e instanceof TupleSpaceCommunicationException)
      {
	throw (TupleSpaceCommunicationException) e;
      }
      else if (e instanceof TupleSpaceServerException)
      {
	throw (TupleSpaceServerException) e;
      }
      else
      {
	throw new TupleSpaceServerException(e.getMessage());
      }

    }

    // On timeout or interrupt the server may still hold a blocked request under this client ID, so
    // it is purged before the exception is thrown.
    if (myWaiter.isTimeOut())
    {
      // Then send a PURGEWAIT cmd.
	  if (TupleSpace._tsDebug)
      { Debug.out(0, "Interrupt: send PURGEWAIT"); }
      talkToAServer(this._tsServer,
		    this._tsPort,
		    this._userName,
		    this._password,
		    tupleSpaceName_,
		    "PurgeWait",
		    new Tuple(),
		    myWaiter,
		    clientID,
		    TupleSpace._NORMAL_CMD);
      
      // Need to abort the transaction here also in the case of
      // a STAND_ALONE_CMD.
      if (statusFlag == TupleSpace._STAND_ALONE_CMD)
      {
	  if (TupleSpace._tsDebug)
      	  { Debug.out(0, "Interrupt: send ABORTTRANS"); }
	  talkToAServer(this._tsServer,
		    this._tsPort,
		    this._userName,
		    this._password,
		    tupleSpaceName_,
		    "AbortTrans",
		    new Tuple(),
		    myWaiter,
		    clientID,
		    TupleSpace._NORMAL_CMD);
      }
      throw ( new TupleSpaceCommunicationException( "Command Timeout or Interrupt" ) );
    }

    return returned;
  }


  /** 
   * The following is synchronized to create 1 connection to each Server/Port.
   **/
  private synchronized ServerConnection connectionToServer (String ts_Server_, 
							  int ts_Port_,
							  String userName_,
							  String password_,
							  String tupleSpaceName_,
							  String cmdString_) throws TupleSpaceCommunicationException,
							    TupleSpaceClientException
  {
    CallbackThread   listener = null;
    // Reuse an existing connection for the same host and port
    String keyName = ts_Server_ + new Integer(ts_Port_).toString();
    ServerConnection key = (ServerConnection) _serverConnections.get(keyName);
    if (key != null)
      {	
	return key;
      }

    Socket s = null;
    // Get the value of the # of connection retries
    // when Tuplespace is busy
    int tries = TupleSpace.getConnectionTries();
    // A tries value of zero means retry without limit; the loop ends as soon as a socket exists.
    for (int i = 0; ((i < tries) || (tries == 0)) && (s == null); i++) {
	try 
	{
	    s = new Socket(ts_Server_, ts_Port_);
	} catch (UnknownHostException e1) 
	{
            // If "localhost" cannot be resolved, the loopback address is tried once; if that fails
            // too, the unknown-host error is thrown without any retry.
            if (ts_Server_.equals("localhost"))
	    {
		try 
		    {
			s = new Socket("127.0.0.1", ts_Port_);
			break;
		    } 
		catch (Exception except) 
		    {
		    }
	    }
	    throw new TupleSpaceCommunicationException("TSCmdSocketImpl: " +
						       "Unable to access" +
						       " TupleSpace. " +
						       " Unknown host: " +
						       ts_Server_);
            
	} catch (IOException e2) 
	{
            try
	    {
		// Get the amount to wait between connection retries
		int wait = TupleSpace.getConnectionWaitTime();
		if (TupleSpace._tsDebug)
		{
		    Debug.out("TSCmdSocketImpl: "+
			      "Unable to access TupleSpace: " + 
			      tupleSpaceName_ +
			      "; Host: " + ts_Server_ + 
			      "; Port: " + ts_Port_);
		}
		if (TupleSpace._tsDebug)
		{
		    Debug.out("Will retry in "+ wait +" seconds");
		}
		// The wait time is in seconds. If the sleep is interrupted, the loop goes on to the next
		// try.
		Thread.sleep(wait*1000);
	    } catch (InterruptedException e3) 
	    {
	    };
	}
    }
    if (s == null) 
      {
	throw new TupleSpaceCommunicationException("TSCmdSocketImpl: "+
						   "Unable to access " +
						   "Host: " + ts_Server_ +
						   "; Port: " + ts_Port_);
      }
    // Now we have a socket: log in and pass it to a thread to listen on
    try 
      {
	// The stream header is flushed at once so the server side can build its input stream without
	// blocking.
	ObjectOutputStream myStream = new ObjectOutputStream(
				       new BufferedOutputStream( 
				       s.getOutputStream(), BUFSIZE));
	myStream.flush();
	s.setTcpNoDelay(true); 

	try 
       	  {
	    if (TupleSpace._appletEnvironment) 
		{
		    // Always send user password
		    myStream.writeObject(userName_);
		    myStream.writeObject(password_);
		} 
	    else 
		{
		    AuthChecker auth = new AuthChecker();
		    auth.clientLogin(myStream, userName_, password_);
		}   
	  } 
	catch (Exception ioe) 
	  {
	    // The key is not in the table yet, so this removes nothing; the socket is left to the
	    // thrown exception.
	    killConnection(keyName, ioe);
	    throw new TupleSpaceCommunicationException(ioe.getMessage());
	  }

	// Now create the listener after verifying login
	listener = startUpListener(s, keyName);
	ServerConnection   serverConnection = new ServerConnection(keyName, myStream, listener, s.getLocalPort(), this);
	
	if (TupleSpace._tsDebug)
	{
            Debug.out("Created server Connection. " + serverConnection);
        }
	_serverConnections.put(keyName, serverConnection);
	this._connectionOK = true;
	return serverConnection;
      } 
    catch (IOException e) 
      {
	killConnection(keyName, e);
	throw new TupleSpaceCommunicationException(e.getMessage());
      }
  }

  public void eventDeRegister(int seqNum)
  {
      String keyName = _tsServer + _tsPort;
      ServerConnection key = (ServerConnection) _serverConnections.get(keyName);
      if (null == key)
	{
	  String msg = "TSCmd.eventRegister(): Not able to establish " +
	                "communication with server " + _tsServer +
			" on port " + _tsPort;
          Debug.out(0, msg);
	  return;
	}
      CallbackThread listener = key._fromServer;

      // This throws if the connection has no listener.
      listener.removeWaiter(new Integer(seqNum));
  }

  public void eventRegister(int seqNum, Callback callback_, String commandName_,
			    String tupleSpaceName_, boolean newThread_)
  {

      String keyName = _tsServer + _tsPort;
      ServerConnection key = (ServerConnection) _serverConnections.get(keyName);
      if (null == key)
	{
	  String msg = "TSCmd.eventRegister(): Not able to establish " +
	                "communication with server " + _tsServer +
			" on port " + _tsPort;
          Debug.out(0, msg);
	  return;
	}
      CallbackThread listener = key._fromServer;

      listener.addWaiter(new Integer(seqNum), callback_, commandName_,
			 null, tupleSpaceName_, newThread_, null);
  }

  static String getClientID(Transaction transaction_) 
  {
    // Used to identify a set of operations.
    String clientID = null;
    if (null == transaction_)
      {
	// create the unique ID
	clientID = Transaction.generateUniqueID();
      }
    else
      {
	clientID = transaction_.getUniqueID();
      }
    return clientID;
  }

  public int getPort() 
    {
	return this._tsPort;
    }

  public String getServer() 
    {
	return this._tsServer;
    }

  static int getTransStatus(Transaction transaction_) 
      throws TupleSpaceClientException
  {
    // Only the first command of a transaction gets _FIRST_CMD, because the state moves to running
    // in the same call.
    int flag = -1;
      // Now get the Status Flag
    if (null == transaction_)
      {
	flag = TupleSpace._STAND_ALONE_CMD;
      }
    else
      {
	// This will also lock out any out of sequence commands
	if (transaction_.getTransState() == Transaction._RUNNING_STATE)
	  {
	    flag = TupleSpace._NORMAL_CMD;
	  }
	else if (transaction_.getTransState() == Transaction._BEGIN_STATE)
	  {
	    // Then we need to specify the "first command"
	    transaction_.setTransState(Transaction._RUNNING_STATE);
	    flag = TupleSpace._FIRST_CMD;
	  }
	else
	  {
	    // Any other state (created, aborted or committed) is invalid
	    throw new TupleSpaceClientException("Tranaction State Invalid");
	  }
      }
    return flag;
  }

  synchronized public int getUseCount()
  {
    return _useCount;
  }

  /**
   * Static and synchronized on the class, the same lock as cleanup, so removal and shutdown do not
   * interleave with it.
   */
  static synchronized public void killConnection(String key_, Exception ioe_)
  {
    if (TupleSpace._tsDebug)
    {
        Debug.out("TSCmdSocketImpl.killConnection: " + key_);
    }
    ServerConnection s = (ServerConnection) _serverConnections.remove(key_);
    // Note: .remove will return null if it can't find the key
    if (s != null)
    {
      ((TSCmdSocketImpl) s._tsCmdImpl)._connectionOK = false;
      CallbackThread listener = s._fromServer;
      if (listener != null)
      {
          listener.shutdown(ioe_);
      }
      if (s._toServer != null)
      {
        try
        {
	  s._toServer.close();
        }
        catch (IOException ioe2) {}
      }
    }
  }

  private static Tuple makeCommandTuple(String tupleSpaceName_, String cmdString_, SuperTuple argTuple_)
      throws TupleSpaceException
  {
    Tuple transportTuple = null;
    
    transportTuple = new Tuple(tupleSpaceName_, cmdString_, argTuple_);

    return transportTuple;
  }

  private static CallbackThread startUpListener(Socket s_, String hostAndPort_) 
	throws TupleSpaceCommunicationException
  {
    CallbackThread listener = new CallbackThread(s_, hostAndPort_);
    listener.setDaemon(true);
    listener.start();
    return listener;
  }

  private synchronized void talkToAServer( String ts_Server_, 
					  int ts_Port_,
					  String userName_,
					  String password_,
					  String tupleSpaceName_,
					  String cmdString_,
					  SuperTuple argTuple_,
					  Callback callbackHandler_,
					  String clientID_,
					  int statusFlag_)
  throws TupleSpaceCommunicationException,
    TupleSpaceClientException,
    TupleSpaceServerException
  {
    Tuple transportTuple = null;
    // A new sequence number for each send, so a PurgeWait sent after a timeout gets its own reply
    // slot while sharing the Waiter.
    Integer sequenceNumber = new Integer(TupleSpace.nextSequenceNumber());
    String keyName = ts_Server_ + new Integer(ts_Port_).toString();
    try
      {
        ServerConnection   serverConnection = 
	  connectionToServer(ts_Server_,ts_Port_,
			     userName_,password_,
			     tupleSpaceName_,cmdString_);
	try
	{
	  Tuple cmdTuple = makeCommandTuple(tupleSpaceName_, 
					    cmdString_, argTuple_);
	  transportTuple=new Tuple(sequenceNumber, cmdTuple, clientID_,
				   new Integer(statusFlag_));
	} catch (TupleSpaceException tse) 
	{
          throw (new TupleSpaceClientException(tse.getMessage()));
	}
	ObjectOutputStream out = (ObjectOutputStream) serverConnection._toServer;
	// Register the waiter with the listener before the command is written
	CallbackThread listener = serverConnection._fromServer;
	boolean newThread = false;
	listener.addWaiter(sequenceNumber,callbackHandler_, cmdString_, 
			   argTuple_, tupleSpaceName_, newThread, clientID_);
	out.writeObject(transportTuple);
	out.flush();
	// Clear the stream's cache of already written objects
	out.reset();
	if (TupleSpace._tsDebug) {
          Debug.out( "cmd: " + cmdString_ + " seq# " + sequenceNumber + " sent" ); 
        }
      }
    catch (IOException e)
      {
	Debug.out(0, "Server Communication Error: " + e);
	killConnection(keyName, e);
	throw new TupleSpaceCommunicationException(e.getMessage());
      }
  }
}
