/*
 * Connects a client to a tuple space server running in the same JVM. getRef builds one shared
 * instance whose setup looks up the server and the Galaxy space, authenticates the user and starts
 * a daemon CallbackThread. command clones the arguments and passes them to talkToAServer.
 * talkToAServer wraps them in a transport tuple with a fresh sequence number and client ID,
 * registers a Waiter under that number, and hands the tuple to a TSIOHandler along with this
 * object as the response target. Replies queued by sendResponse are taken by runCallback through
 * getResponse and passed to the callback. command then waits, turns exception replies into thrown
 * exceptions, and on timeout purges the wait and returns null.
 */
package com.ibm.tspaces;

import com.ibm.tspaces.server.AdminManager;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSIOHandler;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.util.threadp.ThreadPool;

import java.io.Serializable;
import java.security.Principal;
import java.util.Vector;

/**
 * An implementation for the TSCmd used when the client and server are located in the same JVM.
 * <p>
 * Commands are handed directly to a TSIOHandler; responses are queued by sendResponse()
 * and picked up by getResponse() on the callback thread.
 */
public class TSCmdLocalImpl 
	extends TSCmd
	implements Serializable, TSResponse
{
	/**
	 * The single instance handed out by getRef; it is static, so every caller shares it once setup
	 * succeeds.
	 */
	static TSCmdLocalImpl	_self			= null;
	static TSServer 		_tsserver 		= null;
	static ThreadPool 		_threadPool 	= null;
	protected static boolean	_shutdown	= false;
	/**
	 * Static and replaced by each setup; eventRegister, eventDeRegister and talkToAServer all
	 * route waiters through it.
	 */
	protected static CallbackThread _callbackThread	= null;
	private boolean		_connectionOK	= true;
	Vector			_tspaceClients	= new Vector();
	protected int			_dispatchThreadNumber = 0;
	private TSIOHandler		_ioHandler;

	protected TS 			_galaxyTS 		= null;

	protected String	_userName	= null;
	protected String	_password	= null;
	protected Vector	_queue		= null;
	private transient Principal _userPrincipal = null;
	/**
	 * Set from the Boolean in field 2 of the authenticate reply.
	 */
	private boolean		_validated	= false;


	/**
	 * Set only through option("CommandWaitTime"), from an Integer value.
	 */
	long			_commandWaitTime = 0;

	/**
	 * Class object reference initialized at runtime.
	 */
	static Class tsServerClass, threadPoolClass, adminManagerClass, superTupleClass;


/**
 * return a reference to the interface of the server by inprocess
 * method call protocol.
 * <p>
 */
public static synchronized TSCmdLocalImpl getRef(String user_, String password_){
	
	// Only the first successful call builds the instance; later calls ignore user_ and password_
	// and return the existing one.
	if( _self == null )
	{
		try {
			// A null user also replaces the password, even if one was given.
			if( (user_ == null) ){
				user_ = _DEFAULT_USER;
				password_= _DEFAULT_PASSWORD;
			}

			_self = new TSCmdLocalImpl();

			_self.setup( user_, password_ );

		} catch (TupleSpaceException e) {
			Debug.out( 0, e );
			// On failure nothing is cached, so null is returned and the next call tries again.
			_self = null;
		}	
	}
	return( _self );
}


private
TSCmdLocalImpl(  // called by getRef
	)
{
	// nothing to do here
}

private void
setup(	String user_, 
		String password_)
	throws TupleSpaceException
{

	// The server is looked up only once; it is static and shared across setups.
	if (_tsserver== null){
		_tsserver= (TSServer)TSReference.getRef(
			(tsServerClass != null) ? tsServerClass :
			(tsServerClass = classForName("com.ibm.tspaces.server.TSServer")));
		if (_tsserver == null) {
			throw new TupleSpaceException("TSCMD_EXC0001");
		}
	}
	if (_galaxyTS == null) {
		_galaxyTS = (TS) TSReference.getRef("Galaxy");
	}

	// Finding the server is not enough; it must also report started.
	if(!_tsserver.started()) {
		throw new TupleSpaceException("TSCMD_EXC00011");
	}

	_threadPool = (ThreadPool)TSReference.getRef(
		(threadPoolClass != null) ? threadPoolClass :
		(threadPoolClass = classForName("com.ibm.tspaces.server.util.threadp.ThreadPool")));

    if( user_ != null )			_userName = user_;
    if( password_ != null )		_password = password_;

	_ioHandler = new TSIOHandler(0, _galaxyTS);
	// Perform authentication on the user and password
	// returning back a valid or invalid return
	try {
		// The reply's field 2 carries the Boolean verdict; the principal is fetched only for a
		// valid user.
		Tuple valid = _ioHandler.authenticate(_userName, _password, TupleSpace.getVersion());
		_validated = ((Boolean)valid.getField(2).getValue()).booleanValue();
		if (_validated) {
			AdminManager adminManager = (AdminManager) TSReference.getRef(
				(adminManagerClass != null) ? adminManagerClass :
				(adminManagerClass = classForName("com.ibm.tspaces.server.AdminManager")));
		
			_userPrincipal = adminManager.getAclDBase().getPrincipal(_userName);
		}
	} catch(Exception e) {
		Debug.out(0, e.getMessage());
		_connectionOK = false;
		return;
	}

	// The queue is created before the callback thread starts and before the sendResponse call
	// below, since both use it.
	_queue = new Vector();
	
   _callbackThread = new CallbackThread(this);
   _callbackThread.setDaemon(true);
   _callbackThread.start();

	// Rejected credentials are not thrown. Instead an "Exception" reply with sequence -1 is queued
	// for the callback thread, and the connection is marked not OK.
	if( !_validated )
	{
		// Invalid password 
		if( Debug.ON ) Debug.out( "Invalid password from user "+user_ );
		TupleSpaceServerException e = new TupleSpaceServerException("BadPassword",user_,"*********");

		sendResponse("Exception", new Integer(-1), new Tuple(e) );
		_connectionOK = false;
	}
}

public synchronized void close()
	/*****************************************************************************
	 * Marks the connection as no longer usable.
	 *****************************************************************************/
{
	Debug.out( "TSCmdLocalImpl.close(): " );
	// Only the flag changes; the callback thread and the I/O handler are left running.
	_connectionOK = false;

} // close()


/*****************************************************************************
 * command -- Send a command to the local server and wait for the reply.
 * Returns the reply tuple, or null if the wait timed out.
 *****************************************************************************/
public SuperTuple
command(String cmdString_, SuperTuple argTuple_, String tsName_, Transaction enclosingTransaction_, long timeout_)
	throws TupleSpaceCommunicationException, TupleSpaceClientException, TupleSpaceServerException
{
	if( Debug.ON ) Debug.out("TSCmdLocalImpl: "+cmdString_+";"+argTuple_+";"+tsName_+";"+enclosingTransaction_);
	Waiter myWaiter = new Waiter();
	String  tsName 		= tsName_;
	String  cmdString	= cmdString_;
	SuperTuple argTuple	= null;
	
	// The clone, not the caller's tuple, is sent; a null argument is sent as null.
	if (argTuple_!= null) {
		try {
			argTuple= (SuperTuple)argTuple_.clone();
		} catch(CloneNotSupportedException cnse) {
			Debug.out(cnse);
			throw new TupleSpaceClientException("CloneNotSupported");
		}	
	}

	String clientID = null;
	// 1 = command outside of a transaction
	int statusFlag = 1;
	// Outside a transaction each command gets a new unique ID and flag 1; inside one, it uses the
	// transaction's ID and local status.
	if( enclosingTransaction_ == null ){
		clientID= Transaction.generateUniqueID();
	} else {
		clientID= enclosingTransaction_.getUniqueID();
		statusFlag= enclosingTransaction_.getLocalTransStatus();
	}

	talkToAServer(	_userName, _password, tsName, cmdString, argTuple, 
					myWaiter, clientID, statusFlag);

	myWaiter.waitFor(timeout_);

	SuperTuple returned = myWaiter.tuple();

	if( Debug.ON ) Debug.out( "Returned Tuple = "+returned );

	// handleException never returns normally, so an exception reply always ends here with a throw.
	if( myWaiter.isException() ) { 
		handleException(returned);
	}
	
	// On timeout a PurgeWait is sent with flag 3, then a two-second pause follows. An AbortTrans
	// with the same client ID is sent only when the command ran outside a transaction (flag 1),
	// and null is returned.
	if( myWaiter.isTimeOut() ) { 
		Debug.out("Interrupt: send PURGEWAIT");
		talkToAServer(	_userName, _password, tsName_, 
						"PurgeWait", new Tuple(), myWaiter, 
						clientID, 3);
		try {Thread.sleep(2000);} catch(Exception e){}
	
		if( statusFlag == 1 ) {
			Debug.out("Interrupt: send ABORTTRANS");
			talkToAServer(	_userName, _password, tsName_, 
							"AbortTrans", new Tuple(), myWaiter, 
							clientID, 3);
		}
		returned= null;
	}

	return(returned);
} // command()

	private void handleException(SuperTuple returned)
		throws 	TupleSpaceCommunicationException, 
				TupleSpaceClientException, 
				TupleSpaceServerException
	{
		TupleSpaceException e = null;

		try
		{
			// The exception is carried in the first field of the reply.
			e = (TupleSpaceException)returned.getField( 0 ).getValue();
		}
		catch (TupleSpaceException tse)
		{
			throw new TupleSpaceClientException("TSCMD_EXC0002", tse);
		}
		catch (ClassCastException cce2_)
		{
			Debug.out(cce2_);
			Debug.out(0,
				"TSCmdLocalImpl.command(): Invalid exception: " +
				returned);			
		}
		

		if( e instanceof TupleSpaceCommunicationException )
		{
			throw (TupleSpaceCommunicationException)e;
		}
		if( e instanceof TupleSpaceServerException)
		{
			String key = ((TupleSpaceServerException)e).getServerKey();

			// Two server keys are mapped to their own exception types: DEADLOCK to
			// TransactionDeadlockException and NormalClose to TupleSpaceServerCloseException. Any
			// other key rethrows the server exception itself.
			if( key != null && key.equals("DEADLOCK") )
			{
				throw new TransactionDeadlockException("DEADLOCK");
			}
			
			if( key != null && key.equals("NormalClose") )
			{
				throw new TupleSpaceServerCloseException("NormalClose");
			}
			
			// Resets the stack trace to this point, so it shows the client-side throw.
			e.fillInStackTrace();
			throw (TupleSpaceServerException)e;
		}
		else 
		{
			Debug.out(0, 
				"TSCmdLocalImpl: *********************** Unexpected Exception ********************" );
			Debug.out(e);
			throw new TupleSpaceServerException("TSCMD_EXC0003", e);
		}

	} // handleException()


/*****************************************************************************
 * Process User Options
 *****************************************************************************/
public boolean
option(	String  optionName_, 
		Object  optionValue_ )
{
	// Only "CommandWaitTime" is recognised, and its value must be an Integer. Returning false
	// keeps any other field in the configuration handled by TSCmd.option(ConfigTuple).
	if( optionName_.equals ("CommandWaitTime") )
	{
		_commandWaitTime = ((Integer) optionValue_).longValue ();
	}
	else
	{
		Debug.out("TSCmdLocalImpl.option(): Unrecognized option = "+optionName_);
		return( false );
	}

	return( true );
}

/*****************************************************************************
 * Callback event action methods.
 *****************************************************************************/
public void
eventRegister(	int seqNum, 
				Callback callback_, 
				String commandName_, 
				String tsName_, 
				boolean newThread_)
{
	if( _callbackThread == null ) {
		String msg = "TSCmd.eventRegister(): Not able to establish communication with Local server ";
		Debug.out(0,msg);
		return;
	}
	
	// Event waiters are keyed by the caller's sequence number and have no argument tuple or client
	// ID.
	_callbackThread.addWaiter(	new Integer(seqNum), 
								callback_, commandName_, null, tsName_, 
								newThread_, null);
}

public void
eventDeRegister(	int seqNum)
{
	if( _callbackThread == null ) {
		String msg = "TSCmd.eventDeRegister(): Not able to establish communication with server ";
		Debug.out(0,msg);
		return;
	}
	_callbackThread.removeWaiter(new Integer(seqNum) );
}

public void
runCallback(CallbackThread callback_, boolean stop_)
{	
	String status = null;
	Integer sequenceNumber = null;
	Tuple replyTuple = null;
	SuperTuple reply = null;
	// stop_ is a local copy, so the loop ends only when a TupleSpaceException sets it here.
	while(!stop_) {
		replyTuple= getResponse();
		if(!stop_)
		try {
			status = (String) replyTuple.getField( 0 ).getValue();
			sequenceNumber = (Integer) replyTuple.getField( 1 ).getValue();
			reply = (SuperTuple) replyTuple.getField( 2 ).getValue();
			
			// The status "Exception" tells the callback to treat field 2 as an error reply.
			boolean isException = status.equals("Exception");
			
			callback_.doTheCallback(sequenceNumber, reply, isException );
		} catch( TupleSpaceException tse ) {
			Debug.out( 0, "CallbackThread.run_local() Caught tuple space exception : " +
				tse.getMessage() );
			Debug.out( tse );
			stop_ = true;
		}
	}
}

private synchronized void
talkToAServer(	String userName_, String password_, String tsName_, 
				String cmdString_, SuperTuple argTuple_, Callback callback_, 
				String clientID, int flag)
		throws TupleSpaceCommunicationException, TupleSpaceClientException, TupleSpaceServerException
{

	Debug.out("Invoking "+cmdString_+";"+userName_+" ........");

	Tuple transportTuple = null;
	// Each call, including PurgeWait and AbortTrans, takes a new sequence number. The transport
	// tuple is (sequence, command, client ID, flag), matching the SEQ_NUM, CMD_TUP, CLI_ID and
	// CMD_FLAG indices 0 to 3.
	Integer sequenceNumber = new Integer(TupleSpace.nextSequenceNumber());
	
	try {
		try {
			Tuple cmdTuple = makeCommandTuple(	tsName_, cmdString_, 
												argTuple_);			
			if( Debug.ON ) Debug.out( "Seq="+sequenceNumber+" Tid="+clientID+" Flg="+flag+" cmd="+cmdTuple );
			transportTuple = new Tuple(	sequenceNumber, cmdTuple, clientID, new Integer(flag) );
		}
		catch( TupleSpaceException tse)
		{
			throw new TupleSpaceClientException("TSCMD_EXC0002",tse);
		}
		
		CallbackThread listener = _callbackThread;

		// The waiter is registered before the command is processed, so a reply queued during
		// processCommand can be matched. It is removed again if processCommand throws.
		listener.addWaiter(	sequenceNumber, 
							callback_, cmdString_, argTuple_, tsName_, false, clientID);

		try
		{
			_ioHandler.processCommand(transportTuple, this);
		}
		catch( Exception e )
		{
			Debug.out(e);
			listener.removeWaiter(sequenceNumber);
			throw new TupleSpaceClientException("TSCMD_EXC0002");
		}
	}
	catch( TupleSpaceClientException e)
	{
		throw e;
	}
	catch( Exception e)
	{
		Debug.out(e);
		throw new TupleSpaceClientException("TSCMD_EXC0002");
	}

} // talkToAServer()


/*****************************************************************************
 * Return false if the connection between the tuple server and
 * client has been severed.
 *****************************************************************************/
	public boolean
isConnectionOK()
	{
		return( _connectionOK );
	}

/***************************************************************************************
	 * Take the next response from the queue, waiting until one is available.
	 * <br> The tuple has the form (status, sequence number, value) as built by sendResponse().
	 * @return a copy of the response tuple, or null if it could not be cloned.
	 ***************************************************************************************/
public Tuple getResponse()
	{
		SuperTuple replyTuple = null;
		synchronized(_queue)
		{
			// Takes from the head, so replies leave in the order sendResponse queued them. An
			// empty queue waits for the notifyAll in sendResponse, and an interrupt just retries.
			do
			{
				try
				{
					if (_queue.size() > 0 )
					{
						replyTuple= (Tuple)_queue.firstElement();
						
					}
					if( replyTuple != null ) {
						_queue.removeElementAt(0);
						break;
					}
					_queue.wait();
				} catch (InterruptedException ie) {}
			} while (true);
			
		}
		
		if (replyTuple != null) {
			try
			{
				// The caller gets a clone; if cloning fails, null is returned.
				replyTuple = (SuperTuple)replyTuple.clone();
			} catch( CloneNotSupportedException cnse) {
				Debug.out(cnse);
				replyTuple = null;
			}	
		}
		return( (Tuple)replyTuple );
	}

/*************************************************************************************************************************
	 * Queue a response (status, sequence number, value) for getResponse().
	 * @return false if an argument is null or an exception or error other than NullPointerException occurred.
	 *************************************************************************************************************************/
	public boolean
sendResponse( String status_, Integer seqNumber_, SuperTuple retValue_ )
	{
		boolean ok = true;
		Tuple response = new Tuple();

if( Debug.ON ) Debug.out("sendResponse: Seq="+seqNumber_+" status="+status_+" Value="+retValue_);
		if( (status_ == null) || (seqNumber_ == null) )
		{
			Debug.out(0,"Internal error: null args passed in to sendResponse");
			ok = false;
		}
		else
		{
			try
			{
				// The response is (status, sequence number, value), the layout that runCallback
				// reads back.
				response.add( new Field(status_) );
				response.add( new Field(seqNumber_) );

				Field value;
				// A null value becomes a SuperTuple-typed field holding null, so the response
				// always has three fields.
				if( retValue_ == null ) {
					value= new Field((superTupleClass != null) ? superTupleClass :
						(superTupleClass = classForName("com.ibm.tspaces.SuperTuple")),
						null);
				} else {
					value= new Field(retValue_);
				}
				response.add(value);

				// notifyAll wakes a thread blocked in getResponse.
				synchronized (_queue) {
					_queue.addElement(  response );
					_queue.notifyAll();
				} 

			}catch (NullPointerException e) {
				Debug.out(0, e);
			}
			catch (Exception e) {
				Debug.out(0, 
					"Got exception \"" +
					e.getClass().getName() + "\": ", e);
				ok = false;
			} catch( Error err ) {
				Debug.out(0, 
					"Got error \"" +
					err.getClass().getName() + "\": ");
				Debug.out(err);
				ok = false;
			}
		}
		return( ok );
	}
	
	public Principal getUserPrincipal(){
		return _userPrincipal;
	}
	
	public Vector getTSpaceClients(){
		return _tspaceClients;
	}

/************************************************ static method section ************************************************/

private static Tuple 
makeCommandTuple(	String tsName, String cmdString,	SuperTuple argTuple) 
	throws TupleSpaceException
{
	// The command tuple is (space name, command, arguments), matching the TS_NAME, TS_CMD and
	// TS_ARG indices 0 to 2.
	return new Tuple( tsName, cmdString, argTuple);
}

/**
 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers can cache the
 * result inline in the static Class fields without a try block.
 */
static Class classForName(String className) {
	try {
		return Class.forName(className);	
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
}

	
} // TSCmdLocalImpl Object
