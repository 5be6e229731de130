/*
 * Serves tuple-space commands that arrive over RMI. Each command goes to a new TSDispatch thread,
 * and the caller is blocked until that thread reports back through sendResponse. handleCommand and
 * sendResponse pass the reply through _response and _responded under this object's monitor. Client
 * IDs that start a transaction are kept in _tspaceClients until that transaction commits or
 * aborts, so a forced shutdown can abort whatever is still open. Shutdown takes two calls: the
 * first only refuses new transactions, the second interrupts dispatchers and aborts the listed
 * transactions.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.ac.AuthChecker;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

public class TSRMIHandler extends UnicastRemoteObject 
	                      implements Serializable, TSRMIServer, TSResponse
{
	private     static	   boolean  _DEBUG   = false;
        private     static     int      _RESET   = 10;

	
	/**
	 * Appended to every client ID and used in log and thread names; the constructor sets it to 0.
	 */
	protected int _connectNumber=0;

	protected       int  _dispatchThreadNumber = 0;
        protected transient TS _galaxyTS = null;    // TS galaxy of tspaces	

	private   transient Principal   _userPrincipal = null;

	/**
	 * Only the SuperTuple value from sendResponse is kept here, not its status or sequence number,
	 * and handleCommand or authenticateMe returns it to the RMI caller.
	 */
	private   Object      _response;
	private   boolean     _responded = false;  // set by sendResponse, also for a response with no value
	Vector    _tspaceClients = null;  // client IDs with open transactions
	boolean   _stop = false;     // boolean for main stop
	/**
	 * Every dispatcher is created in this group, so abortTransactions and status can find them by
	 * enumerating it.
	 */
	ThreadGroup _dispatchGroup = null;
	/**
	 * Checked only for first or stand-alone commands, so commands inside an already started
	 * transaction still run during shutdown.
	 */
	boolean _shutdown = false;   // shutdown initiated if true
        int _transCount = 0;  // transactions served

	/**
	 * Creates a handler serving the given TS galaxy.
	 */
	public TSRMIHandler( TS galaxyTS_ ) throws RemoteException
	{
		_connectNumber = 0;
		_galaxyTS = galaxyTS_;
		
		_tspaceClients = new Vector();
		_dispatchGroup = new ThreadGroup("TSRMIHandlerGroup");
	}

   private synchronized void abortTransactions()
   {
      // interrupt all dispatch threads
      int n = _dispatchGroup.activeCount();
      // activeCount is an estimate; if enumerate fills fewer slots, the null entries fail the
      // instanceof test and are skipped.
      Thread list[] = new Thread [n];
      _dispatchGroup.enumerate( list );
      for (int i=0;i<n;i++) {
           if (list[i] instanceof TSDispatch) {
              TSDispatch tsd = (TSDispatch) list[i];
              Debug.out("Interrupt " + tsd.getName());
              tsd.interrupt();
           }
      }
      // abort all clients
      Enumeration e = _tspaceClients.elements();
      int i=1;
      while (e.hasMoreElements()) {
             String clientID = (String) e.nextElement(); 
             Debug.out("Abort " + clientID);
             // Aborts go through the server-wide transaction manager, and the list is replaced
             // afterwards rather than emptied element by element.
             TSServer.getTransMgr().abortTrans(clientID);
      }
      _tspaceClients = new Vector(); // empty clientID list

   }


	/**
	 * Authenticates the user and records the user's principal.
	 */
	public Object authenticateMe( String uName, Object pWord) throws RemoteException
	{
		String userName=null;
		boolean validated = true;

	    try 
		 {
		     AuthChecker auth = TSServer.getAuthChecker();
		     try {
			 // The checker decides validity, and its reported user name is looked up in the ACL
			 // database only when the check succeeds.
			 validated = auth.authenticate(uName, pWord);
			 userName = auth.getUser();
		         if (validated) 
		    	    {
	  	    	    _userPrincipal = TSServer.getRef().getAclDBase().getPrincipal(userName); 
		    	    }
		        }
		     catch (TupleSpaceServerException tsse) {
			Debug.out(0,tsse.getMessage());
			// A server exception from the checker is treated as a shutdown: _stop is set and the
			// login is refused.
			_stop = true;
			validated = false;
 		     }
		   if (_stop ) // stop = shutdown
	            {
				if (Debug.ON) Debug.out("Shutdown in progress ");

			// The early reply here is sent only while _stop is set; other failures reach the
			// common rejection below, which sends the same exception.
			if (!validated) {
				if (Debug.ON) Debug.out("Invalid password from user " + userName );
				TupleSpaceServerException tse = new TupleSpaceServerException("BadPassword",userName,"*********");
		                sendResponse( "Exception", new Integer(-1), new Tuple( tse ) );
				return _response;
			}
	             }
		}
		catch (TupleSpaceException e ) {
			Debug.out(0, "TupleSpaceException for client socket during Authentication", e);
			validated = false;
		}
		if (validated) {
		        // On success the value is null, so _response becomes null and the caller receives
		        // null.
		        sendResponse( "OK", new Integer(1), null );
			return _response;
		}
		
		try {
			// The password is never echoed back; the exception carries a masked placeholder
			// instead.
			sendResponse( "Exception", new Integer(-1), new Tuple( new TupleSpaceServerException("BadPassword",userName,"*********") ) );
		} catch (TupleSpaceException e) {
			Debug.out(0, e);
		}
		return _response;
	   }
	   
	   
        public Vector getTSpaceClients() { return _tspaceClients; }
 
        public Principal getUserPrincipal() { return _userPrincipal; }

	public Object handleCommand(Tuple commandTuple) throws RemoteException
	{
		String userName=null;
		boolean validated = true;
		boolean awaitingEOF = false;
		boolean closeNeeded = false;
		boolean abortNeeded = false; 
		String clientID = null;

		try {	

                	Tuple  transportTuple=null;
                	
			transportTuple = commandTuple;


		if (transportTuple == null) {
			Debug.out(0, "Null parameter");
		}

                _transCount++;
		
                // Transport layout: field 0 sequence number, 1 command tuple, 2 client ID, 3 flag;
                // the command name is field 1 of the command tuple.
                Integer seqNumber =  (Integer) transportTuple.getField(0).getValue();
                Tuple cmdTuple    =  (Tuple) transportTuple.getField(1).getValue();
                clientID   =  (String) transportTuple.getField(2).getValue();
                // Example: client "abc" on connection 0 becomes "abc.0", and this suffixed ID is
                // what is listed and aborted.
                clientID   = clientID + "." + _connectNumber;  
                Integer flag      =  (Integer) transportTuple.getField(3).getValue();

		if (Debug.ON) Debug.out("Seq=" + seqNumber + 
                                           " Tid=" + clientID + 
                                           " Flg=" + flag + 
                                           " cmd=" + cmdTuple);


     		String cmdString = (String)cmdTuple.getField(1).getValue();
	     	// Only the first command of a transaction or a stand-alone command checks for shutdown
	     	// and registers the client; later commands in the transaction skip both.
	     	if ((flag.intValue() == TupleSpace._FIRST_CMD) ||
                    (flag.intValue() == TupleSpace._STAND_ALONE_CMD))
                {   // check with shutting down !!!
		    if (_shutdown) {
			Debug.out("Rejected. Shutdown in progress");
			try {
				// A rejected command waits one second, then returns an exception tuple with
				// sequence number -1.
				Thread.sleep( 1000 );
				Integer sequenceNumber = new Integer(-1);
				TupleSpaceServerException tsse = new TupleSpaceServerException("Shutdown");
                		sendResponse( "Exception", sequenceNumber, new Tuple( tsse ) );
				return _response;
			}
				catch( Exception tse)
			{
				Debug.out(tse);
				return null;
			}
		    }
               	    // The ID stays listed until an AbortTrans or CommitTrans command, the error
               	    // path below, or abortTransactions removes it.
               	    _tspaceClients.addElement(clientID);  // this is the start 
                }

                if (cmdString.equals("AbortTrans")) {   // end of transaction
                        _tspaceClients.removeElement(clientID); 
             	} else
     		if (cmdString.equals("CommitTrans")) { // end of transaction
                         _tspaceClients.removeElement(clientID); 
 		}


		Thread.yield();

		//Call to create dispatch thread for command

			_response = null;
			// Both are reset before the dispatcher starts, so a reply left over from an earlier
			// command cannot end the wait below.
			_responded = false;
	                TSDispatch dispatcher = new TSDispatch(transportTuple, 
                          _connectNumber, 
                          _dispatchThreadNumber++, 
			  _galaxyTS, this, userName, _dispatchGroup);
			dispatcher.start();

		//Wait until the dispatcher has sent the response
			synchronized (this) {
				// wait releases the monitor so the dispatcher can enter synchronized sendResponse;
				// the loop re-checks the flag after every wakeup, and an interrupt reaches the
				// catch below.
				while (!_responded)
					wait();
			}
			return _response;
	 
	    } // end try  
	     catch (Exception ioe)
	      {
		Debug.out("Connection " + _connectNumber + " IO error in IOClientHandler " + ioe.getMessage());
		
                 abortNeeded=true;
                 closeNeeded = true;

                // abortNeeded is always true at this point, so the client's transaction is aborted
                // whenever its ID was read.
                if (abortNeeded && clientID != null) { // abort this client's transaction
                        TSServer.getTransMgr().abortTrans(clientID);
                        _tspaceClients.removeElement(clientID);
                }
		throw new RemoteException(ioe.getMessage(), ioe);
	    } 
	}

	

	
	public synchronized boolean sendResponse( 
	                   String status_, 
	                   Integer seqNumber_, 
	                   SuperTuple retValue_ )
	{
	    	Tuple response = new Tuple();	
		
	    if (Debug.ON) Debug.out("sendResponse: Seq=" + seqNumber_ + " status=" + 
			status_ + " Value=" + retValue_  + 
			"");

            Debug.out(0, "Status****** " + status_ + " " + seqNumber_);


	    // With a null status or sequence number, the method returns false and leaves _responded
	    // unchanged.
	    if (status_==null || seqNumber_==null) {
		Debug.out(0, "Internal error: null args passed in to sendResponse");  
		return false;		
	    }  

             try {
	        Field value;		
		if(retValue_ == null)
		    value = new Field( SuperTuple.class, null );
		else
        	    value = new Field( retValue_ );
                response.add(value);  
		_response = retValue_;
		_responded = true;
		// Wakes the thread waiting in handleCommand, which then returns _response.
		notifyAll();

	    return true;
		
	    }
	     catch (NullPointerException e) {
			Debug.out(0, "Null pointer Exception " + " \"" + 
        				e.getClass().getName() + "\" " +
					" Connection: " + _connectNumber, e);
		 return false;
	     }
	     catch (Exception e) {
		    Debug.out(0, "Got exception \"" + 
        				e.getClass().getName() + "\" " +
					" Connection: " + _connectNumber, e);
	     return false;
	     }
	     catch (Error err) {
		    Debug.out(0, "Got error \"" + 
        				err.getClass().getName() + "\"" + err.getMessage() +
					" Connection: " + _connectNumber);
		Debug.out(err);
	    	 return false;
	     }
		
	
	}


	/**
	 * Set the Response
	 */
	public void setResponse(Tuple response_)
	{
		// This sets only the value: _responded stays unchanged and nothing is notified, so a
		// caller waiting in handleCommand is not released.
		_response = response_;
	}

	/**
	 * First call marks shutdown in progress; a second call aborts
	 * the open transactions in a separate thread.
	 */

	public void shutdown()
	{ 
    		if (!_shutdown) {
			_shutdown=true;
			} // second call: abort forcefully
			else {
		     // The abort runs on its own thread, so the second shutdown call returns without
		     // waiting for abortTransactions to acquire this object's monitor.
		     Thread inner = new Thread(new Runnable() { 
                          public void run() { 
				abortTransactions();
                                _stop = true;
			  }},"IO"+_connectNumber+"ShutdownThread");
                     inner.start();
			}
	}

	public String status() {
                StringBuffer sb = new StringBuffer(200);
		sb.append("TSRMIHandler"+_connectNumber + ": ");
		 
		// The report gives the transactions served, the active thread count and one status line
		// per dispatch thread found in the group.
		int n = _dispatchGroup.activeCount();
		sb.append("Transactions=" + _transCount + "  ");
		sb.append("Active tasks=" + n + "\n");

		Thread list[] = new Thread [n];
		_dispatchGroup.enumerate( list );
		for (int i=0;i<n;i++) {
		     if (list[i] instanceof TSDispatch) {
                             TSDispatch tsd = (TSDispatch) list[i];
		             sb.append(tsd.status() + "\n");
                     }
                }
                return sb.toString();
        }
	
	public String toString() {
                StringBuffer sb = new StringBuffer(200);
		sb.append("TSRMIHandler"+_connectNumber + ": ");
                return sb.toString();
        }

}
