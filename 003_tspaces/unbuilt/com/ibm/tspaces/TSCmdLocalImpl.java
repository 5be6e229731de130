/*
 * Runs tuple-space commands against a server in the same JVM, using one shared instance that
 * getRef creates and sets up. setup must run first: it obtains the local server and galaxy space,
 * authenticates the user, creates the reply queue, and starts a daemon CallbackThread. command
 * copies the argument tuple and hands it to talkToAServer. That method registers the caller's
 * Waiter under a fresh sequence number and starts a TSDispatch thread, passing this object as the
 * responder. Replies come back through sendResponse into the shared queue, and getResponse hands
 * them out in arrival order, blocking while the queue is empty. A command that times out is
 * followed by PurgeWait and, for stand-alone commands, AbortTrans.
 */
package com.ibm.tspaces;

import com.ibm.tspaces.ac.AuthChecker;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSDispatch;
import com.ibm.tspaces.server.TSServer;

import java.io.Serializable;
import java.security.Principal;
import java.util.Vector;

public class TSCmdLocalImpl implements Serializable, TSCmd, TSResponse {
    /**
     * Volatile, so the double-checked locking in getRef never lets a thread see an instance whose
     * setup has not finished.
     */
    static volatile TSCmdLocalImpl _self = null;

    /**
     * Fetched once in setup and reused by every later dispatch.
     */
    static TSServer _tsserver = null;


    /**
     * While true, talkToAServer rejects stand-alone commands and first commands of a transaction.
     */
    protected static boolean _shutdown = false;
    /**
     * Private, so getRef is the only way to create an instance.
     */
    private TSCmdLocalImpl() {
	}

    /**
     * Static and replaced by each setup call; null until the first setup.
     */
    protected static CallbackThread _callback = null;
    /**
     * Client IDs of stand-alone commands and transactions in progress. talkToAServer adds them and
     * removes them on AbortTrans or CommitTrans, and command removes a stand-alone ID once it
     * completes in time.
     */
    Vector _tspaceClients = new Vector();

    ThreadGroup _dispatchGroup = new ThreadGroup("TSCmdLocalGroup");
    protected int _dispatchThreadNumber = 0;
    protected TS _galaxyTS = null;

    protected String _userName = null;
    protected String _password = null;
    /**
     * Reply queue shared by sendResponse and getResponse, which both synchronize on it. It stays
     * null until setup runs.
     */
    protected Vector _queue = null;

	private transient Principal _userPrincipal = null;
    private boolean _validated = false;

    // miscellaneous
    static Class tsCmdLocalImplClass;
    /**
     * Turns a missing class into a NoClassDefFoundError. getRef uses it to obtain the class object
     * it locks on.
     */
    static Class classForName(String className) {
     try {
           return Class.forName(className);
        } catch (ClassNotFoundException e) {
           throw new NoClassDefFoundError(e.getMessage());
        }
    }

  public static synchronized void cleanup() {
    Debug.out("TSCmdLocalImpl.cleanup(): ");
  }

  public synchronized void close() {
    Debug.out("TSCmdLocalImpl.close(): ");
  }

  /**
   * Send DB command to server. If the command completes normally then the
   * returned tuple is returned. If a tuple space exception is thrown by the
   * server end then that exception is rethrown at the client end.
   */
    public SuperTuple command(String cmdString_, SuperTuple argTuple_, String tsName_, Transaction enclosingTransaction_)
    throws TupleSpaceCommunicationException,
	   TupleSpaceClientException,
	   TupleSpaceServerException  {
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

     if (Debug.ON)
				 Debug.out("TSCmdLocalImpl: " + cmdString_+";"+argTuple_+";"+tsName_ +";" + enclosingTransaction_);
	Waiter myWaiter = new Waiter();
	SuperTuple returned;

	String tsName = tsName_;
	String cmdString = cmdString_;
	SuperTuple argTuple = null;

	// the server works on a copy of the argument tuple
	if ( argTuple_ != null ) {
	    try {
	    	// If the tuple cannot be cloned, the command fails as a client error and nothing is
	    	// sent.
	    	argTuple = (SuperTuple)argTuple_.clone();
			} catch (CloneNotSupportedException cnse) {
			    Debug.out(cnse);
	    	throw new TupleSpaceClientException("CloneNotSupported");
			}
	}

	String clientID = TSCmdSocketImpl.getClientID(enclosingTransaction_);
	int statusFlag = TSCmdSocketImpl.getTransStatus(enclosingTransaction_);
	// myWaiter is the callback that the reply will fill in.
	talkToAServer(_userName, _password, tsName, cmdString, argTuple, myWaiter, clientID, statusFlag);
	myWaiter.waitFor(timeout_);
	// A stand-alone command that finishes in time leaves the client list here. After a timeout,
	// its ID is removed instead when AbortTrans passes through talkToAServer.
	if ( statusFlag == TupleSpace._STAND_ALONE_CMD && !myWaiter.isTimeOut() )
	    _tspaceClients.removeElement( clientID );
	returned = myWaiter.tuple();

	if (Debug.ON) Debug.out("Returned Tuple = "+returned);
	// For an exception reply, field 0 holds the server's exception. Communication and server
	// exceptions are rethrown as they are, and any other type is wrapped in a
	// TupleSpaceServerException.
	if (myWaiter.isException()) {
	    TupleSpaceException e = null;
	    try {
          e = (TupleSpaceException) returned.getField(0).getValue();
        }
      catch (TupleSpaceException tse) {
				throw new TupleSpaceClientException(tse.getMessage());
	    }
      catch (ClassCastException cce){
		Debug.out(cce);
		Debug.out(0, "Invalid exception: "+returned+"\n"+e);
	      }
	      if (e instanceof TupleSpaceCommunicationException)
	        throw (TupleSpaceCommunicationException)e;
	      if (e instanceof TupleSpaceServerException)
	        throw (TupleSpaceServerException)e;
        throw new TupleSpaceServerException(e.getMessage());
	// a request has been interrupted
	// must send a purgeWait and abortTrans
	} else if (myWaiter.isTimeOut()) {
	    Debug.out("Interrupt: send PURGEWAIT");
	    // PurgeWait and AbortTrans reuse the same client ID with _NORMAL_CMD, so they do not add
	    // that ID to the client list again.
	    talkToAServer(_userName, _password, tsName_, "PurgeWait", new Tuple(), myWaiter, clientID, TupleSpace._NORMAL_CMD);

	    if ( statusFlag == TupleSpace._STAND_ALONE_CMD ) {
		Debug.out("Interrupt: send ABORTTRANS");
		talkToAServer(_userName, _password, tsName_, "AbortTrans", new Tuple(), myWaiter, clientID, TupleSpace._NORMAL_CMD);
	    }

	    throw new TupleSpaceCommunicationException("Command Timeout or Interrupt");
	}

	return (returned);
    }


    public void eventDeRegister(int seqNum) {
     // The waiter is keyed by sequence number. Before setup has started a callback thread, the
     // call only logs.
     if ( _callback  != null )
                _callback.removeWaiter(new Integer(seqNum));
                else {
                   String msg = "TSCmd.eventDeRegister(): Not able to establish communication with server ";
                   Debug.out(0, msg);

                }
    }

	public void eventRegister(int seqNum, Callback callback_, String commandName_, String tsName_, boolean newThread_) {
      if ( _callback  != null )
          _callback.addWaiter(new Integer(seqNum), callback_, commandName_,null, tsName_, newThread_, null);
          else {
             String msg = "TSCmd.eventRegister(): Not able to establish communication with Local server ";
             Debug.out(0, msg);
          }

    }

    /**
     * Returns the shared instance, creating and setting it up on first use.
     * Returns null if the setup fails.
     */
     public static TSCmdLocalImpl getRef(final String user_, final String password_) {
      // The user name and password matter only on the first successful call; later calls return
      // the existing instance whatever they pass. The lock is the class object, which is resolved
      // lazily into tsCmdLocalImplClass.
      if ( _self == null )
		     synchronized (tsCmdLocalImplClass != null ? tsCmdLocalImplClass : (tsCmdLocalImplClass = classForName("com.ibm.tspaces.TSCmdLocalImpl"))) {
             try {
             if ( _self == null )
				     {

                    TSCmdLocalImpl self = new TSCmdLocalImpl();
			         self.setup(user_, password_);
			         // Published only after setup returns. If setup throws, _self stays null and
			         // the next call tries again.
			         _self = self;
	              }
			         }
			       catch (TupleSpaceException e) {
	              Debug.out(0, e);
	              _self = null;
	              }
        } // of synch
        return _self;
    }

   public Tuple getResponse() {

	SuperTuple replyTuple = null;

	synchronized ( _queue ) {

	    // Looks at the head of the queue and waits while it is empty. An interrupt is swallowed
	    // and the loop checks again, so this returns only when a reply exists.
	    while (true) {
		try {
		    if ( _queue.size() > 0 ) {
			replyTuple = (Tuple)_queue.firstElement();
		    }
	
		    if ( replyTuple != null ) {
			_queue.removeElementAt(0);
			break;
		    } else {
			_queue.wait();
		    }
		} catch ( InterruptedException e ) {
		}
	    }

	} // of synchronized (_queue)

	if ( replyTuple != null ) {
	    try {
			// The caller gets a clone of the queued reply; null is returned if cloning fails.
			replyTuple = (SuperTuple)replyTuple.clone();
	    } catch ( CloneNotSupportedException cnse ) {
			Debug.out(cnse);
			replyTuple = null;
	    }
	}

	return ( (Tuple)replyTuple );
    }

   //  for two-phase commit/abort
    public Vector getTSpaceClients() {
        // Returns the live vector, so changes made by the caller affect the dispatcher's
        // bookkeeping.
        return _tspaceClients;
        }

    // returns the Principal of the authenticated user
   public Principal getUserPrincipal() {
        return _userPrincipal;
    }

    private static Tuple makeCommandTuple(String tsName, String cmdString, SuperTuple argTuple) throws TupleSpaceException {
    return (new Tuple(tsName, cmdString, argTuple));
    }


/**
send a response tuple for a command
**/
  public boolean sendResponse(String status_, Integer seqNumber_, SuperTuple retValue_) {
    Tuple response = new Tuple();

    if (Debug.ON) Debug.out("sendResponse: Seq="+seqNumber_+" status="+status_+ " Value="+retValue_);

    // A null status or sequence number is refused without queuing anything.
    if ( status_ == null || seqNumber_ == null ) {
      Debug.out(0,"Internal error: null args passed in to sendResponse");
      return false;
    }

    try {
      response.add(new Field(status_));
	    response.add(new Field(seqNumber_));

	    Field value = null;

         // A null return value becomes a SuperTuple-typed null field, so every queued reply has
         // three fields: status, sequence number, value.
         if ( retValue_ == null ) {
	        value = new Field(SuperTuple.class, null);
         }
         else
            value = new Field(retValue_);

          response.add(value);

            synchronized (_queue ) {
	          _queue.addElement(response);
	          // notifyAll wakes any getResponse call waiting on the empty queue.
	          _queue.notifyAll();
		      }

    } /* of try */
    catch (NullPointerException e) { // this should not happen
      Debug.out(0,e);
    }

	  catch ( Exception e ) {
      Debug.out(0,"Got exception "+'\"'+e.getClass().getName()+'\"'+": ", e);
      return false;
    }

    catch ( Error err ) {
      Debug.out(0,"Got error "+'\"'+err.getClass().getName()+'\"'+": ");
      Debug.out(err);
      return false;
    }
    return true;
  }


  public static synchronized void killConnection(String key_, Exception ioe_) {
		// no connection to kill here
	}

  public void setup(String userName_, String password_) throws TupleSpaceException {

    Debug.out("TSCmdLocalImpl.setup(): "+_userName+";"+"*********");

    if ( _tsserver == null ) {
      // The server and galaxy space are looked up only when no server is known yet. A missing
      // server is the one failure that setup throws.
      _tsserver = TSServer.getRef();
      if ( _tsserver == null ) {
         throw new TupleSpaceException("TSServer not found");
      }
      _galaxyTS = _tsserver.galaxy();
    }


   if (userName_ != null)
        _userName = userName_;

    if (password_ != null)
        _password = password_;

	 // Check user name and password

 try {
            AuthChecker auth = TSServer.getAuthChecker();
            // Any authentication error is only logged and leaves _validated false. The user's
            // principal is looked up only after a successful check.
            _validated = auth.authenticate(_userName, _password);
            String userName = auth.getUser();
            if (_validated) {
	           _userPrincipal = TSServer.getRef().getAclDBase().getPrincipal(userName);
                }
            }
            catch ( Exception e ) {
               Debug.out(0, e.getMessage());
            }

    // The queue exists before the callback thread starts and before the bad-password reply below
    // is queued.
    _queue = new Vector();

    _callback = new CallbackThread(this);
    _callback.setDaemon(true);
    _callback.start();

	if ( !_validated ) {
	    if (Debug.ON) Debug.out("Invalid password from user "+userName_);

	    // A failed login does not throw. A BadPassword exception reply with sequence number -1 is
	    // queued instead, and the instance is still returned.
	    TupleSpaceServerException e = new TupleSpaceServerException("BadPassword", userName_, "*********");
	    	    
	    sendResponse("Exception", new Integer(-1), new Tuple(e));
	}
    }

  // The dispatcher
  private synchronized void talkToAServer(String userName_, String password_, String tsName_, String cmdString_, SuperTuple argTuple_, Callback callback_, String clientID, int flag)
    throws
    TupleSpaceCommunicationException,
    TupleSpaceClientException,
    TupleSpaceServerException
    {

    if (Debug.ON) Debug.out("Invoking " + cmdString_ + "........");
    Tuple transportTuple = null;
    // Uses TupleSpace's shared counter, and this number is the key under which the callback waiter
    // is registered.
    Integer sequenceNumber = new Integer( TupleSpace.nextSequenceNumber() );

    try {
	try {
	    Tuple cmdTuple = makeCommandTuple(tsName_, cmdString_, argTuple_);

	    if (Debug.ON) Debug.out("Seq=" +sequenceNumber + " Tid=" + clientID + " Flg=" + flag + " cmd=" + cmdTuple);

	    transportTuple = new Tuple( sequenceNumber,
					cmdTuple,
					clientID,
					new Integer(flag) );
	} catch ( TupleSpaceException tse ) {
	    throw ( new TupleSpaceClientException(tse.getMessage()) );
	}

	CallbackThread listener = _callback;
	// The waiter is registered under this sequence number before the dispatch thread is started.
	listener.addWaiter( sequenceNumber, callback_, cmdString_, argTuple_, tsName_, false, clientID );

	try {

	    // Add in the new TS because an AbortTrans or CommitTrans will remove from vector
	    if ( flag == TupleSpace._FIRST_CMD || flag == TupleSpace._STAND_ALONE_CMD ) {
		// During shutdown, the call pauses one second, queues a Shutdown exception reply with
		// sequence number -1, and returns without dispatching or recording the client ID.
		if ( _shutdown == true ) {
       Debug.out("Rejected. Shutdown in progress");
		    try {
			Thread.sleep(1000);
			 Integer seqNumber = new Integer(-1);
        TupleSpaceServerException tsse = new TupleSpaceServerException("Shutdown");
        sendResponse("Exception", seqNumber, new Tuple(tsse));
			} catch ( Exception tse ) {
			    Debug.out(tse);
			  }
		    return;
		}
		_tspaceClients.addElement( clientID );
	    }

	    // Remove tuplespace if transaction is aborted or committed
	    if ( cmdString_.equals( "AbortTrans" ) ) {
	    	// Commit and abort both end the transaction, so its ID leaves the client list before
	    	// dispatch.
	    	_tspaceClients.removeElement( clientID );
	    } else if ( cmdString_.equals( "CommitTrans" ) )   {
	    	_tspaceClients.removeElement( clientID );
	    }

	    Thread.yield();

	    // The galaxy space is read again on every dispatch.
	    _galaxyTS = _tsserver.galaxy();

	    // Each command runs on its own TSDispatch thread in _dispatchGroup, numbered by an
	    // incrementing counter, and this object is given as the responder. Exceptions around
	    // dispatch are only logged and never reach the caller.
	    TSDispatch dispatcher = new TSDispatch(transportTuple, 1, _dispatchThreadNumber++, _galaxyTS, this, userName_, _dispatchGroup);
	    dispatcher.start();

    	} catch ( Exception e ) {
    		Debug.out(e);
    	}

    } catch (  Exception e ) {
    	Debug.out(e);
    }

} // of method talkToAServer(...)


} // of class TSCmdLocalImpl
