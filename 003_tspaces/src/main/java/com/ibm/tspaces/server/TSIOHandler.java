package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.Principal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/** 
 * Handles all I/O with a single connected client. 
 * This is the focus of activity on the server once a client connects to 
 * the TSpace Server.
 * The high level logic is:
 * <P><OL>
 * <LI> Authenticate the client
 * <LI> Read requests from the client socket
 * <LI> Dispatch the tuple operation into a thread (class TSDispatch)
 * <LI> Go back to step 2.
 * </OL><P>
 * @see com.ibm.tspaces.server.TSDispatch
 * @see com.ibm.tspaces.server.TS
 * @see com.ibm.tspaces.server.TSServer
 */

public class TSIOHandler extends Thread implements Serializable, TSResponse {

	static final int		BUFSIZE = 2048;

	protected transient Socket _connection = null;
	protected int _connectNumber;
	protected int _dispatchThreadNumber = 0; // number to uniquely name
	// dispatcher threads.
	protected transient TS _galaxyTS = null; // To put and get tuples
	// for server data

	private transient ObjectOutputStream _objectOut = null; // stream for tuples written to the client
	private transient ObjectInputStream _objectIn = null; // stream for tuples read from the client
	protected Vector _queue = null; // queue for
	// event tuples to send back to client
	protected TSOutputHandler _outputHandler = null;
	protected Thread _outputHandlerThread = null;
	private transient Principal _userPrincipal = null;

	private static boolean _DEBUG = false;
	private static int _RESET = 10;
	private int resetCounter = 0;

	/**
	 * Creates a new TSIOHandler to handle all I/O on a single
	 * client socket <code>s_</code>.
	 * There may be 0 to N transaction running concurrently.
	 * @param s_ The accepted socket
	 * @param cn_ The unique number of the connection. This is the same
	 *            number as given to the dispatch threads.
	 * @param galaxyTS_ TS to (put/get) tuples in server cache.
	 * @param handlerGroup_ Thread group containing this handler
	 */
	public TSIOHandler(Socket s_, int cn_, TS galaxyTS_,
			ThreadGroup handlerGroup_) {
		super(handlerGroup_, "TSIOHandler" + cn_); 
		_connection = s_;
		_connectNumber = cn_;
		_galaxyTS = galaxyTS_;
		_tspaceClients = new Vector();
		_dispatchGroup = new ThreadGroup("TSIOHandlerGroup" + cn_);
		_queue = new Vector();
	}

	/**
	 * Creates a TSIOHandler with no socket, for a client in the server's
	 * JVM that hands its commands to processCommand.
	 * @param cn_ The number of the connection
	 * @param galaxyTS_ The Galaxy space
	 */
	public TSIOHandler(int cn_, TS galaxyTS_) {
		super("TSIOHandler" + cn_);
		_connectNumber = cn_;
		_galaxyTS = galaxyTS_;
		_tspaceClients = new Vector();
		_dispatchGroup = new ThreadGroup("TSIOHandlerGroup" + cn_);
		_queue = new Vector();
	}

	/** The handlers of the socket connections */
	private static final Vector _handlers = new Vector();

	/** Name of the authenticated user */
	protected String _userName = null;

	/** Transaction ID's of active clients */
	Vector _tspaceClients = null;

	/** 
	 * If set to true, this IO handler will initiate cleanup and 
	 * stop and return
	 */
	boolean		_stop = false; 

	/** Thread group for dispatch threads */
	ThreadGroup _dispatchGroup = null;

	/** If set to true, a shutdown of this IO Handler is in progress */
	boolean _shutdown = false; 

	/** Number of transactions requested so far of this TS client */
	int			_transCount = 0;

	/* Status of thread */
	String		_status = SETUP;

	final static String SETUP = "Setup";
	final static String AUTHENTICATE = "Authenticate";
	final static String ACTIVE = "Active";
	final static String STOPPING = "Stopping";

	/** The classes of a login tuple (user, password or its key, version) */
	private final static List LOGIN_CLASSES = Arrays.asList(new Class[] {
			Tuple.class, SuperTuple.class, Field.class, Vector.class, Object[].class,
			String.class, BigInteger.class, Number.class, byte[].class });

	/**
	 * Abort all actions by the client when there is an
	 * unusual error. This can occur when the client
	 * gets a hard shutdown, network failure, or other 
	 * hard errors.
	 */
	protected synchronized void abortTransactions() {
		// abort the open transactions of this client
		Enumeration e = _tspaceClients.elements();
		int i = 1;
		while (e.hasMoreElements()) {
			String clientID = (String) e.nextElement();
			Debug.out("Abort " + clientID);
			TSServer.getTransMgr().abortTrans(clientID);
		}
		_tspaceClients = new Vector();
	}

	/**
	 *  Close the stream.
	 * @param stream
	 */
	private synchronized void close(Object stream) {
		try {
			if (stream == null)
				return;
			if (stream instanceof InputStream) {
				((InputStream) stream).close();
			} else if (stream instanceof OutputStream) {
				((OutputStream) stream).close();
			}
		} catch (Exception e) {
			Debug.out(2, 
					"Exception in TSIOHandler.close(): "
					+ e.getMessage());
		}
	}

	/**
	 * Get the transaction IDs of the active Tuplespace clients
	 * @return  vector of client IDs
	 */
	public Vector getTSpaceClients() {
		return _tspaceClients;
	}

	/** 
	 * Get the principal under which this i/o handler thread is running.
	 * @return Principal being used by this thread
	 */
	public Principal getUserPrincipal() {
		return _userPrincipal;
	}

	/** 
	 * Listen for all requests from the client. Starts a dispatch thread
	 * to perform each tuple space request.
	 * @see com.ibm.tspaces.server.TSDispatch
	 */
	public void run() {	
		String userName = null; // user being authenticated on connection
		boolean validated = true;
		// set up the object streams before they get passed to the
		// output handler
		try {
			_connection.setTcpNoDelay(true);
			_objectOut = new ObjectOutputStream(new BufferedOutputStream(
					_connection.getOutputStream(), BUFSIZE));
			_objectOut.flush();
		} catch (IOException ioe) {
			Debug.out(0,
					"IOException in opening input/output streams: ", ioe);
			close(_objectOut);
			try {
				_connection.close();
			} catch (IOException ioex) {
				Debug.out(0,
						"Unable to close connection to client: ", ioex);
			}
			_stop = true;
			return;
		}
		try {
			InputStream in = new BufferedInputStream(_connection.getInputStream(), BUFSIZE);
			// Under the TSClassLoader, classes the client uploaded resolve
			// through its class space (Set_TSClassPath)
			ClassLoader serverCL = getClass().getClassLoader();
			if (serverCL.getClass().getName().equals("com.ibm.tspaces.tsrunner.TSClassLoader")) {
				_objectIn = new TSObjectInputStream(in, serverCL, null);
			} else {
				_objectIn = new ObjectInputStream(in);
			}
			// Until the login is checked, only the classes of a login tuple are read
			_objectIn.setObjectInputFilter(info -> _status != AUTHENTICATE || info.serialClass() == null
					|| LOGIN_CLASSES.contains(info.serialClass())
					? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED);
		} catch (StreamCorruptedException sce) {
			sce.printStackTrace();
			close(_objectOut);
			close(_objectIn);
			try {
				_connection.close();
			} catch (IOException ioex) {
				Debug.out(0,
						"Unable to close connection to client", ioex);
			}
			_stop = true;
			return;
		} catch (IOException ioe) {
			Debug.out(0, ioe);
			close(_objectOut);
			close(_objectIn);
			try {
				_connection.close();
			} catch (IOException ioex) {
				Debug.out(0,
						"Unable to close connection to client", ioex);
			}
			_stop = true;
			return;
		}

		// 
		// Authenticate the user 
		//
		_status = AUTHENTICATE;
		try {
			// The client's first tuple is its login: (user, password key, version)
			Tuple login = (Tuple) _objectIn.readObject();
			userName = (String) login.getField(0).getValue();
			Tuple valid = authenticate(userName, login.getField(1).getValue(),
					(String) login.getField(2).getValue());
			validated = (valid != null)
					&& ((Boolean) valid.getField(2).getValue()).booleanValue();
			if (!validated) {
				if (Debug.ON) {
					Debug.out("Invalid password from user " + userName);
				}
				TupleSpaceServerException e = new TupleSpaceServerException(
						"BadPassword", userName, "*********");
				sendResponse("Exception", new Integer(-1), new Tuple(e));
			}
		} catch (Exception e) {
			Debug.out(0,
					"Exception for client socket during Authentication", e);
			validated = false; // Failed
		}
		// Returned from Authentication
		if (validated == false) {
			// FAILED AUTHENTICATION. Close everything down.
			Debug.out("Authentication failed: closing connection to client");
			Tuple transportTuple = null;
			// read what the client sent before closing
			try {
				transportTuple = (Tuple) _objectIn.readObject();
			} catch (Exception e) {
				Debug.out("TSIOHandler: exception ignored while flushing: " + e.getMessage());
			}
			close(_objectIn);
			close(_objectOut);
			try {
				_connection.close();
			} catch (IOException ioex) {
				Debug
				.out(
						"Unable to close connection to client",
						ioex);
			}
			_stop = true;
		}

		boolean awaitingEOF = false;
		boolean closeNeeded = false;
		boolean abortNeeded = false;
		_status = ACTIVE;
		synchronized (_handlers) {
			_handlers.add(this);
		}
		while ((_stop == false) && (_objectIn != null) && (_objectOut != null)) {
			try {
				Tuple transportTuple = null;
				try {
					transportTuple = (Tuple) _objectIn.readObject();
				} catch (InterruptedIOException intioex) {
					// no data currently available: try again
					Debug.out("TSIOHandler: " + intioex);
					continue;
				}
				_transCount++; // number of transactions requested
				processCommand(transportTuple, this);
			} catch (EOFException eof) {
				Debug.out("Connection " + _connectNumber + " closed normally from the client side.");
				closeNeeded = true;
				abortNeeded = true;
			} catch (ObjectStreamException ose) {
				Debug.out("Connection " + _connectNumber + " ObjectStreamException " + ose.getMessage());
				if (!awaitingEOF) {
					try {
						Integer sequenceNumber = new Integer(-1);
						TupleSpaceServerException tsse1 = 
							new TupleSpaceServerException("ObjectStream", 
									ose.getMessage()); 
						sendResponse("Exception", sequenceNumber, 
								new Tuple(tsse1));
					} catch (TupleSpaceException tse) {
						Debug.out(tse);
					}
					awaitingEOF = true;
				}
				abortNeeded = true;
			} catch (IOException ioe) {
				Debug.out("Connection " + _connectNumber + " IO error in IOClientHandler " + ioe.getMessage());
				abortNeeded = true;
				closeNeeded = true;
			} catch (ClassNotFoundException cnfe) {
				try {
					Debug.out("Connection " + _connectNumber + " ClassNotFoundException " + cnfe.getMessage());
					Integer sequenceNumber = new Integer(-1);
					TupleSpaceServerException tsse1 = 
						new TupleSpaceServerException("NoClass", 
								cnfe.getMessage()); 
					sendResponse("Exception", sequenceNumber, 
							new Tuple(tsse1));
				} catch (TupleSpaceException tse) {
					Debug.out(0, tse);
				}
				awaitingEOF = true;
				abortNeeded = true;
			} catch (TupleSpaceException exc) {
				Debug.out("Unable to get fields of tuple");
				Integer sequenceNumber = new Integer(-1);
				try {
					TupleSpaceServerException tsse1 = new TupleSpaceServerException(
							"Unable to get client name",exc.getMessage());
					sendResponse("Exception", sequenceNumber,
							new Tuple(tsse1));
				} catch (TupleSpaceException tspe) {
					Debug.out(0, tspe);
				}
				awaitingEOF = true;
				abortNeeded = true;
			}
			if (abortNeeded) {
				abortTransactions();
			}
			// Check if this is the end of our processing
			// after an error has occurred
			while (awaitingEOF) { 
				// wait for client side to close
				try {
					int n = _objectIn.read();
					if (n == -1) { /* EOF */
						closeNeeded = true;
						break;
					}
				} catch (IOException ioexc) {
					closeNeeded = true;
					break;
				}
			}
			if (closeNeeded) {
				// Stop things and exit reading loop...
				_status = STOPPING;
				close(_objectIn);
				_objectIn = null;
				if (_objectOut != null) {
					synchronized (_objectOut) {
						close(_objectOut);
						_objectOut = null;
					}
				}
				_stop = true;

				// Shut down the thread if running...
				if (_outputHandler != null) {
					_outputHandler.stop();
					_outputHandlerThread.interrupt();
				}
				try {
					_connection.close();
				} catch (IOException ioex) {
					Debug.out("Error when closing socket", ioex);
				}
			} // close needed triggered
		} // Top level while loop	
		synchronized (_handlers) {
			_handlers.remove(this);
		}
	}


	/**
	 * Checks a user's login through the server's AuthChecker; when it is
	 * valid, later commands run as that user.
	 * @param user_ The user name
	 * @param password_ The password, or the key made from it
	 * @param version_ The client's version
	 * @return (user, version, Boolean valid), or null if the check failed
	 */
	public Tuple authenticate(String user_, Object password_, String version_)
			throws TupleSpaceServerException {
		Tuple valid = AdminManager.getAuthChecker().authenticate(user_, password_, version_);
		try {
			if (valid != null && ((Boolean) valid.getField(2).getValue()).booleanValue()) {
				_userName = user_;
				_userPrincipal = TSServer.getRef().getAdminManager().getAclDBase().getPrincipal(user_);
			}
		} catch (TupleSpaceException e) {
			throw new TupleSpaceServerException("BadPassword", user_, "*********");
		}
		return valid;
	}

	/**
	 * Runs one client request on the server's thread pool.
	 * @param transportTuple_ (sequence number, (space, command, argument),
	 *            client ID, transaction flag)
	 * @param response_ Where the reply goes
	 */
	public void processCommand(SuperTuple transportTuple_, TSResponse response_)
			throws TupleSpaceException {
		Integer seqNumber = (Integer) transportTuple_.getField(0).getValue();
		Tuple cmdTuple = (Tuple) transportTuple_.getField(1).getValue();
		String clientID = (String) transportTuple_.getField(2).getValue() + "." + _connectNumber;
		Integer flag = (Integer) transportTuple_.getField(3).getValue();
		String cmdString = (String) cmdTuple.getField(1).getValue();
		if (Debug.ON) {
			Debug.out("Seq=" + seqNumber + " Tid=" + clientID + " Flg=" + flag + " cmd=" + cmdTuple);
		}
		if (flag.intValue() == TupleSpace._FIRST_CMD
				|| flag.intValue() == TupleSpace._STAND_ALONE_CMD) {
			// Do not allow new transactions during shutdown
			if (_shutdown) {
				Debug.out("Rejected. Shutdown in progress");
				response_.sendResponse("Exception", new Integer(-1),
						new Tuple(new TupleSpaceServerException("Shutdown")));
				return;
			}
			response_.getTSpaceClients().addElement(clientID);
		}
		if (cmdString.equals("Close")) {
			response_.sendResponse("Exception", seqNumber,
					new Tuple(new TupleSpaceServerException("NormalClose")));
			return;
		}
		// a command that ends the transaction needs no cleanup at the end
		if (cmdString.equals("AbortTrans") || cmdString.equals("CommitTrans")) {
			response_.getTSpaceClients().removeElement(clientID);
		}
		TSServer.getRef().getThreadPool().execute(new TSDispatch(transportTuple_,
				_connectNumber, _dispatchThreadNumber++, _galaxyTS, response_, _userName,
				_dispatchGroup));
	}

	/**
	 * Sets the space whose uploaded classes the client's tuples may be of.
	 * @param space_ The class space
	 */
	void setClassSpace(String space_) {
		if (_objectIn instanceof TSObjectInputStream) {
			((TSObjectInputStream) _objectIn).setClassSpace(space_);
		}
	}

	/**
	 * Shuts down the handlers of all socket connections.
	 */
	public static void shutdownAll() {
		synchronized (_handlers) {
			for (Iterator it = _handlers.iterator(); it.hasNext();) {
				((TSIOHandler) it.next()).shutdown();
			}
		}
	}

	/**
	 * @return the status of the handlers of all socket connections
	 */
	public static String statusAll() {
		StringBuffer sb = new StringBuffer();
		synchronized (_handlers) {
			for (Iterator it = _handlers.iterator(); it.hasNext();) {
				sb.append(((TSIOHandler) it.next()).status());
			}
		}
		return sb.toString();
	}

	/**
	 * Send a single response for a previously received client request.
	 * "EventRegister" responses are queued for the output handler thread,
	 * all others are written directly.
	 * @param status_ The response status, e.g. "Exception"
	 * @param seqNumber_ The request's sequence number
	 * @param retValue_ The returned data or an exception
	 * @return  True if the response was sent
	 */
	public boolean sendResponse(String status_,
			Integer seqNumber_, SuperTuple retValue_) {
		Tuple response = new Tuple();
		if (Debug.ON) {
			Debug.out("sendResponse: Seq=" + seqNumber_ +
			" status=" + status_ + " Value=" + retValue_);
		}
		if (_objectOut == null) {
			Debug.out("sendResponse: Null socket output stream. " + retValue_);
			return false;
		}
		if (_stop == true) {
			Debug.out(0,
					"sendResponse: Connection was previously stopped. " + retValue_);
			return false;
		}
		if (status_ == null || seqNumber_ == null)  { 
			Debug.out(0,
					"sendResponse: Internal error: null args");
			return false;
		}
		try {
			response.add(new Field(status_));
			response.add(new Field(seqNumber_));
			Field value;
			if (retValue_ == null) 
				value = new Field(SuperTuple.class, null);
			else 
				value = new Field(retValue_);
			response.add(value);
		} catch (Exception e) {
			Debug.out(e);
			return false;
		}
		
		if (status_.equals("EventRegister")) {
			// Start the output handler thread. The reason
			// this is done dynamically here is that not
			// all clients use the event handler thread
			synchronized (_queue) {
				if (_outputHandler == null) {
					// First time Start output handler for this client thread.
					_outputHandler = new TSOutputHandler(this, _objectOut,
							_connectNumber, _queue);
					_outputHandlerThread = new Thread(_outputHandler,
							getName() + "-Event");
					_outputHandlerThread.start();
				}
				// Put on the queue for processing
				// by the output handler thread
				_queue.addElement(response);
				_queue.notifyAll();
			}
			return true;
		} else {
			synchronized (_objectOut) {
				try {
					_objectOut.writeObject(response);
					_objectOut.flush();
					resetCounter++;
					if ((resetCounter % _RESET) == 0)
					{
						/* Invalidate the cache more often to avoid OOM */
						_objectOut.reset();
						response = null;
					}
				} catch (NullPointerException e) {
					if (_objectOut == null)
						Debug.out(0,
								"Object set to null, May be OK Connection: " + _connectNumber);
					else
						Debug.out(
								0,
								e);
				} catch (IOException ioe) {
					_objectOut = null;
					Debug.out("IOException on output. " + ioe);
					_stop = true;
					return false;
				} catch (Exception e) {
					Debug.out(0,
							"Got exception \"" + e.getClass().getName() + "\" "
							+ " Connection: " + _connectNumber, e);
					return false;
				} catch (Error err) {
					Debug.out(0,
							"Got error \"" + err.getClass().getName() + "\""
							+ err.getMessage() + " Connection: " + _connectNumber);
					Debug.out(err);
					return false;
				}
				return true;
			}
		}
	}

	/*
	 * Shutdown this IO handler.
	 * The first call marks the shutdown as in progress, so that
	 * no new transactions are accepted.
	 * A further call stops the output handler and starts a separate
	 * thread that aborts the remaining transactions and stops this handler.
	 */
	public void shutdown() {
		if (!_shutdown) {
			_shutdown = true;
			_status = STOPPING;
		} else {
			// Shut down the output handler thread if running
			if (_outputHandler != null) {
				_outputHandler.stop();
				_outputHandlerThread.interrupt();
			}
			// abort the remaining transactions in a separate thread
			Thread inner = new Thread(new Runnable() {
				public void run() {
					// Interrupt and abort any remaining 
					// dispatch tasks.
					abortTransactions(); 
					// will exit run method of the handler
					_stop = true;
					interrupt();		
				}
			}, "IO" +_connectNumber + "ShutdownThread");
			inner.start();
		}
	}

	/**
	 * Get status and statistics about this client
	 * 
	 * @return String of status
	 */
	public String status() {
		StringBuffer sb = new StringBuffer(200);
		sb.append("TSIOHandler" + _connectNumber + ": ");
		sb.append("Status=" + _status + " ");
		sb.append("User=" + _userName + " ");
		sb.append("Transactions=" + _transCount + "\n");
		if (_outputHandler != null)
			sb.append(_outputHandler.status());

		return sb.toString();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(200);
		sb.append("TSIOHandler" + _connectNumber + ": ");
		return sb.toString();
	}
}
