package com.ibm.tspaces;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public class TSCmdSocketImpl extends TSCmd {

    public static final String TCP_KEEP_ALIVE = "tcpKeepAlive";

    static final int BUFSIZE = 32768;

    /**
     * Open server connections, keyed by connection key, so that they can be
     * reused.
     */
    static Hashtable _serverConnections = new Hashtable();

    /** the server name for this connection */
    protected String _tsServer = "localhost";

    /** the port for the connection */
    protected int _tsPort = 8200;

    /** name used for login purposes */
    protected String _userName = null;

    /** password for the login purposes */
    protected String _password = null;

    /** is the connection to the server up and functional */
    protected boolean _connectionOK = false;

    /** key of the shared server connection */
    protected String _keyName = "";

    /** user configurable option if set does not reset the ostream */
    protected boolean _noReset = false;

    /** when was this connection first opened. Mainly for performance monitoring */
    long _startTime;

    /** the default wait time for all commands. */
    long _commandWaitTime = 0;

    /** store the connection in the server */
    ServerConnection _serverConnection = null;

    /** the inputstream to the server */
    protected InputStream _in = null;

    /** The host and port of the current connection */
    protected String _hostAndPort = null;

    /** current connection data */
    protected Socket _connect;

    /**
     * choose a buffer size other then default for optimal throughput
     */
    protected int _receiveBufferSize = 0;

    /** Buffersize used for sending */
    protected int _sendBufferSize = 0;

    /**
     * the client has defined keep alive event which is good for detecting a
     * broken connection
     */
    boolean _tcpKeepAlive = false;

    /**
     * Creates a low level connection to a server
     * 
     * @param tsServer_ -
     *            server name
     * @param tsPort_ -
     *            port number server is listening on.
     * @param userName_ -
     *            client name
     * @param password_ -
     *            client password
     * @param key_ -
     *            the internal connection key.
     * @throws TupleSpaceException -
     *             thrown if creation error.
     */
    TSCmdSocketImpl(String tsServer_, Integer tsPort_, String userName_,
            String password_, String key_) throws TupleSpaceException {

        _tsServer = tsServer_;

        _tsPort = tsPort_.intValue();

        _keyName = key_;

        if (userName_ != null) {
            _userName = userName_;
        }

        if (password_ != null) {
            _password = password_;
        }

        _startTime = System.currentTimeMillis();

        // Set before any socket exists. command() checks only this flag, and the first
        // talkToAServer makes the connection; close(), killConnection and failed reads turn it
        // false.
        _connectionOK = true;

        // The password is logged only as "****", or null when none was given.
        if (TupleSpace._tsDebug)
            Debug.out(new StringBuffer().append("TSCmdSocketImpl: ").append(
                    tsServer_).append(";").append(_tsPort).append(";").append(
                    _userName).append(";").append(
                    _password == null ? null : "****").toString());
    }

    /**
     * closes an existing server connection and its callback thread
     */
    public synchronized void close() {
        // Connections are shared by key, so closing here tears down the socket, stream and
        // listener for every instance using the same key.
        ServerConnection serverConnection = (ServerConnection) _serverConnections
                .get(_keyName);

        if (TupleSpace._tsDebug)
            Debug.out(new StringBuffer().append(
                    "TSCmdSocketImpl.close(): ").append(_keyName).append("=")
                    .append(serverConnection).toString());

        if (serverConnection == null) {
            if (TupleSpace._tsDebug)
                Debug.out(0,
                        "TSCmdSocketImpl.close(): Tried to close an invalid serverConnection");
            return;
        }
        CallbackThread listener = serverConnection._fromServer;

        // Send a close command to server if no exception
        if ((listener != null) && _connectionOK) {
            listener.stopCallback();

            try {
                // A server that accepts Close answers with NormalClose, so
                // TupleSpaceServerCloseException is the normal outcome. Any other failure is only
                // logged, so the local teardown below still runs.
                command("Close", new Tuple(), "", null, 0);

            } catch (TupleSpaceServerCloseException tssce) {
                // expected
                if (TupleSpace._tsDebug)
                    Debug.out(tssce);

            } catch (Exception e) {
                if (TupleSpace._tsDebug)
                    Debug.out(e);
            }
        }

        // With the entry removed, a later close or killConnection for this key finds nothing and
        // does no second shutdown.
        _serverConnections.remove(_keyName);

        _connectionOK = false;

        if (listener != null) {
            /*
             * Shutdown the Listener thread
             */
            listener.shutdown(new TupleSpaceServerException("NormalClose"));
        }

        if (serverConnection._toServer != null) {
            try {
                /*
                 * Close the ostream
                 */
                serverConnection._toServer.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * See: TupleSpace.TSCmdImpl: Sets or unsets client option
     */
    public boolean option(String optionName_, Object optionValue_) {
        boolean processed = true;

        // CommandWaitTime must be an Integer and NORESET a Boolean; any other type throws
        // ClassCastException. These two names match case-sensitively, the rest ignoring case.
        if (optionName_.equals("CommandWaitTime")) {

            _commandWaitTime = ((Integer) optionValue_).longValue();

        } else if (optionName_.equals("NORESET")) {

            // With NORESET true, talkToAServer skips out.reset(); ObjectOutputStream then writes
            // an object sent before as a back-reference to its first copy, so later changes to it
            // do not reach the server.
            _noReset = ((Boolean) optionValue_).booleanValue();

        } else if (optionName_.equalsIgnoreCase("Bufsize")) {

            // Both buffer sizes get the same value. A non-number is only logged, and the call
            // still returns true.
            if (optionValue_ instanceof Number) {
                setReceiveBufferSize(((Number) optionValue_).intValue());
                setSendBufferSize(((Number) optionValue_).intValue());
            } else {
                Debug.out("TSCmdSocketImpl.option(): Invalid value for BUFSIZE");
            }

        } else if (optionName_.equalsIgnoreCase(TSCmdSocketImpl.TCP_KEEP_ALIVE)) {

            // A String turns keep-alive on only when it equals "true" ignoring case; any other
            // type leaves the flag unchanged.
            if (optionValue_ instanceof Boolean) {
                _tcpKeepAlive = ((Boolean) optionValue_).booleanValue();
            } else if (optionValue_ instanceof String) {
                _tcpKeepAlive = ((String) optionValue_)
                        .equalsIgnoreCase("true");
            }

        } else if (optionName_.equalsIgnoreCase("name")
                || optionName_.equalsIgnoreCase("TSCmdImpl")) {
            // skip these

        } else {
            Debug.out(new StringBuffer().append(
                    "TSCmdSocketImpl.option(): Unrecognized client option = ")
                    .append(optionName_).toString());
            processed = false; // unrecognized option
        }

        // False only for unrecognized names; the name and TSCmdImpl options count as processed.
        return processed;
    }

    /**
     * send the command to the server and wait for a response. This is synchronous
     */
    public SuperTuple command(String cmdString_, SuperTuple argTuple_,
            String tsName_, Transaction enclosingTransaction_, long timeout_arg_)
            throws TupleSpaceCommunicationException,
            TupleSpaceClientException, TupleSpaceServerException {

        long timeout = timeout_arg_;

        if (TupleSpace._tsDebug)
            Debug.out(0, new StringBuffer().append("TSCmdSocketImpl: ").append(
                    cmdString_).append("; ").append(tsName_).append("; ")
                    .append(enclosingTransaction_).append("; ").append(
                            argTuple_).append("; ").append(timeout_arg_)
                    .toString());
        /*
         * Waiter implements the Callback interface; we block on it until the
         * server sends a reply to us.
         */
        Waiter myWaiter = new Waiter();

        /*
         * Check connection status
         */
        if (_connectionOK != true)
            throw new TupleSpaceClientException("TSCMD_EXC0005");

        /*
         * Get client ID and transaction status
         */
        String clientID = null;

        int statusFlag = 0;

        if (enclosingTransaction_ != null) {

            // Holding the Transaction's lock keeps the state check, its ID and its status
            // consistent with each other when other threads use the same transaction.
            synchronized (enclosingTransaction_) {

                if (enclosingTransaction_.checkTransState() != true)
                    throw new TupleSpaceClientException("TSCMD_EXC0010");

                clientID = (TSCmdSocketImpl.getClientID(enclosingTransaction_));

                statusFlag = TSCmdSocketImpl.getTransStatus(
                        enclosingTransaction_, _tsServer, _tsPort);
            }
        } else { // not in a transaction

            // Outside a transaction each command gets a fresh ID and status 1, the same values
            // getClientID and getTransStatus return for null.
            clientID = Transaction.generateUniqueID();
            statusFlag = 1;
        }

        /*
         * Send the command to server
         */
        talkToAServer(_tsServer, _tsPort, _userName, _password, tsName_,
                cmdString_, argTuple_, myWaiter, clientID, statusFlag);

        /*
         * If the wait time is zero then default it
         */
        if (timeout == 0)
            timeout = _commandWaitTime;

        /*
         * Wait for reply from the server or timeout
         */
        myWaiter.waitFor(timeout);
        SuperTuple returned = myWaiter.tuple();

        if (TupleSpace._tsDebug)
            Debug.out(new StringBuffer().append("Returned Tuple = ").append(
                    returned).toString());

        // An exception was delivered to the waiter
        if (myWaiter.isException()) {
            // handleException always throws, so a reply carrying an exception never reaches the
            // timeout check or the return.
            handleException(returned);
        }

        // On a time out, send a purge wait command and, when not in a
        // transaction, abort the implicit transaction.
        if (myWaiter.isTimeOut()) {

            if (TupleSpace._tsDebug)
                Debug.out(0, "Interrupt: send PURGEWAIT");

            // The same Waiter is registered again under a new sequence number and waits once more,
            // up to the same timeout, for the PurgeWait reply. Status 3 is passed for both
            // follow-up commands.
            talkToAServer(_tsServer, _tsPort, _userName, _password, tsName_,
                    "PurgeWait", new Tuple(), myWaiter, clientID,
                    3);

            myWaiter.waitFor(timeout);

            // Status 1 is the value used outside a transaction, so only the command's own implicit
            // transaction is aborted; an enclosing Transaction is left alone. No reply to
            // AbortTrans is awaited.
            if (statusFlag == 1) {
                if (TupleSpace._tsDebug)
                    Debug.out(0, "Interrupt: send ABORTTRANS");

                talkToAServer(_tsServer, _tsPort, _userName, _password,
                        tsName_, "AbortTrans", new Tuple(), myWaiter,
                        clientID, 3);
            }

            // A positive argument means the caller asked for a bounded wait, so a timeout yields
            // null. Otherwise the wait was the default command wait time, and running out of it is
            // reported as a TIMEOUT communication failure.
            if (timeout_arg_ > 0) {
                returned = null;
            } else {
                Debug.out(0, "TSCmdSocketImpl.command(): Socket timeout");
                throw new TupleSpaceCommunicationException("TIMEOUT");
            }
        }

        return returned;
    } // end command

    /**
     * Reads reply tuples sent by the server on the connection and runs the
     * corresponding callbacks until stopped or the connection fails.
     * 
     * @param callback_ -
     *            the callback thread that dispatches the replies
     * @param stop_ -
     *            a parameter causing the thread finish()
     */
    public void runCallback(CallbackThread callback_, boolean stop_) {

        try {

            /*
             * Create the callback stream
             */
            try {
                // A size of 0 means none was set, so the input buffer gets BUFSIZE, 32768 bytes.
                int bufsize = getReceiveBufferSize();

                if (bufsize == 0)
                    bufsize = TSCmdSocketImpl.BUFSIZE;

                // The ObjectInputStream constructor reads the stream header the server writes
                // first, so this blocks the listener thread until the server side has opened its
                // output stream.
                _in = new ObjectInputStream(new BufferedInputStream(_connect
                        .getInputStream(), bufsize));
                // stream is loaded in constructor
            } catch (IOException ioe) {
                Debug
                        .out("CallbackThread: Unable to setup inputStream connection to Server.");
                if (TupleSpace._tsDebug)
                    Debug.out(0, ioe);
                killConnection(_hostAndPort, ioe);
                callback_.doExceptionCallback(ioe);
                stop_ = true;
            }

            // stop_ is a local copy of the argument, and setting it only ends this loop. If the
            // caller passes true, the input stream is still opened but no reply is read.
            while (stop_ != true) {

                Tuple replyTuple = null;

                // EOFException, StreamCorruptedException, SocketException and
                // InterruptedIOException are all IOExceptions, so their handlers must stay ahead
                // of the plain IOException handler; after it the compiler rejects them.
                try {
                    ObjectInputStream oin = (ObjectInputStream) _in;
                    replyTuple = (Tuple) oin.readObject();

                    if (TupleSpace._tsDebug)
                        Debug.out(new StringBuffer().append(
                                "CallbackThread: reply = ").append(replyTuple)
                                .toString());

                } catch (EOFException eofe) {
                    // The server closed its end. The return skips the callback step, and the
                    // finally block then finds _in already null.
                    _connectionOK = false;

                    if (TupleSpace._tsDebug)
                        Debug
                                .out(
                                        0,
                                        new StringBuffer()
                                                .append(
                                                        "EOF: Socket was closed. Shutting down the connection for ")
                                                .append(_hostAndPort)
                                                .toString());

                    if (TupleSpace._tsDebug)
                        Debug.out(0, eofe);

                    // release TCP resources
                    if (_in != null)
                        try {
                            _in.close();
                        } catch (IOException ioe) {
                            // ignore
                        }
                    _in = null;

                    if (stop_ != true) {

                        callback_.shutdown(new TupleSpaceCommunicationException(
                                "CB_SHUTDOWN", eofe));

                        stop_ = true;
                    }
                    return;
                } catch (StreamCorruptedException sce) {
                    Debug.out(sce);
                    _connectionOK = false;

                    /*
                     * This can occur when the server sends tuples that have
                     * serialized class objects that cannot be found
                     */
                    Debug.out(0,
                            "TSCmdSocketImpl.runCallback: StreamCorruptedException"
                                    + "\n Perhaps received unknown Class objects from server.");

                    callback_
                            .doExceptionCallback(new TupleSpaceCommunicationException(
                                    "CB_SHUTDOWN", sce));

                    stop_ = true;

                } catch (SocketException se) {

                    if (TupleSpace._tsDebug)
                        Debug.out(se);

                    _connectionOK = false;

                    if (stop_ != true) {

                        if (TupleSpace._tsDebug)
                            Debug.out(new StringBuffer().append(
                                    "CallbackThread: SocketException."
                                            + " Shutting down the connection for ")
                                    .append(_hostAndPort).toString());

                        if (TupleSpace._tsDebug)
                            Debug.out(se);

                        callback_.shutdown(new TupleSpaceCommunicationException(
                                "CB_SHUTDOWN", se.getMessage()));
                        stop_ = true;

                    } else {

                        Debug
                                .out("CallbackThread: SocketException during shutdown.");
                    }

                    // release TCP resources
                    if (_in != null)
                        try {
                            _in.close();
                        } catch (IOException ioe) {
                            // ignore
                        }
                    _in = null;
                    return;
                } catch (java.io.InterruptedIOException iioe) {

                    if (TupleSpace._tsDebug)
                        Debug.out(0, new StringBuffer().append(
                                "Callbackthread: Timeout. ").append(
                                iioe.getMessage()).toString());

                    // A read timeout only reports TIMEOUT and stops the loop; unlike the other
                    // handlers it leaves _connectionOK and the table entry as they are.
                    callback_
                            .doExceptionCallback(new TupleSpaceCommunicationException(
                                    "TIMEOUT"));

                    stop_ = true;

                } catch (IOException ioe) {
                    _connectionOK = false;

                    Debug.out(ioe);

                    if (TupleSpace._tsDebug)
                        Debug
                                .out(0, new StringBuffer().append(
                                        "Callbackthread: IOException : ")
                                        .append(ioe.getMessage()).toString());

                    if (TupleSpace._tsDebug)
                        Debug.out(0, ioe);

                    // killConnection removes this connection from the table and shuts down the
                    // listener with the cause.
                    killConnection(_hostAndPort, ioe);
                    stop_ = true;
                } catch (ClassNotFoundException ce) {
                    _connectionOK = false;

                    Debug.out(0, new StringBuffer().append(
                            "Caught class not found : ").append(
                            ce.getMessage()).toString());

                    if (TupleSpace._tsDebug)
                        Debug.out(ce);

                    killConnection(_hostAndPort, ce);
                    stop_ = true;
                } catch (Throwable e) {
                    // Catch any throwable (e.g. an out of memory error) so the
                    // connection is shut down instead of being left dangling.

                    _connectionOK = false;

                    Debug
                            .out(
                                    0,
                                    "Callbackthread: ListenerThread was thrown a throwable exception, closing connection");

                    Debug.out(0, e);

                    killConnection(_hostAndPort,
                            new TupleSpaceCommunicationException("CB_SHUTDOWN",
                                    e.getMessage()));

                    stop_ = true;
                }

                if (stop_ != true) {
                    /*
                     * The listener came back with something perform the
                     * callback
                     */
                    try {
                        // A reply is a Tuple of status String, sequence Integer and reply
                        // SuperTuple. A field of the wrong type raises ClassCastException, which
                        // this catch does not take; it ends the loop through the outer Throwable
                        // handler, and the finally block closes the stream.
                        String status = (String) replyTuple.getField(0)
                                .getValue();

                        Integer sequenceNumber = (Integer) replyTuple
                                .getField(1).getValue();

                        SuperTuple reply = (SuperTuple) replyTuple.getField(2)
                                .getValue();

                        boolean isException = status.equals("Exception");

                        // The sequence number is the one talkToAServer registered with addWaiter,
                        // so the reply reaches the Waiter or event callback registered for that
                        // command.
                        callback_.doTheCallback(sequenceNumber, reply,
                                isException);

                    } catch (TupleSpaceException tse) {
                        Debug.out(0, new StringBuffer().append(
                                "CallbackThread.run() Caught tuple space exception : ")
                                .append(tse.getMessage()).toString());

                        if (TupleSpace._tsDebug)
                            Debug.out(tse);
                    }
                }
            }
        }

        catch (Throwable e) {
            Debug
                    .out(0,
                            "Callbackthread: Exception while processing reply from server, closing connection");
            Debug.out(0, e);

        } finally {
            // release TCP resources
            Debug.out(new StringBuffer().append(
                    "(finally) Closing connection to server ").append(
                    _hostAndPort).toString());
            // Runs on every exit, including the returns in the EOF and SocketException handlers,
            // where _in is already null.
            try {
                if (_in != null)
                    _in.close();
            } catch (IOException e) {
                // ignore
            }
            _in = null;

        }
    }

    /**
     * Helper function to parse and handle exceptions
     */
    private void handleException(SuperTuple returned)
            throws TupleSpaceCommunicationException,
            TupleSpaceClientException, TupleSpaceServerException {
        TupleSpaceException e = null;

        try {
            e = (TupleSpaceException) returned.getField(0).getValue();

        } catch (TupleSpaceException tse) { // thrown by getValue()
            // should not happen
            throw new TupleSpaceClientException("TSCMD_EXC0002", tse);
        } catch (ClassCastException cce) {
            // should not happen
            Debug.out(cce);
            Debug.out(0, "TSCmdSocketImpl.command(): Invalid exception: "
                    + returned);
        }

        // If the first field was not a TupleSpaceException, e is still null, no instanceof test
        // matches, and the last branch wraps null as TSCMD_EXC0003.
        if (e instanceof TupleSpaceCommunicationException) {

            throw (TupleSpaceCommunicationException) e;
        } else if (e instanceof TupleSpaceServerException) {

            String key = ((TupleSpaceServerException) e).getServerKey();

            // DEADLOCK becomes TransactionDeadlockException, and NormalClose, the server's answer
            // to Close, becomes TupleSpaceServerCloseException, which close() expects.
            if (key != null && key.equals("DEADLOCK")) {
                Debug.out(0,
                        "TSCmdSocketImpl.command(): TupleSpaceServerException: key=DEADLOCK");
                throw new TransactionDeadlockException("DEADLOCK");
            } else if (key != null && key.equals("NormalClose")) {
                // OK
                throw new TupleSpaceServerCloseException("NormalClose");

            } else {
                Debug.out(0, new StringBuffer().append(
                        "TSCmdSocketImpl.command(): TupleSpaceServerException: key=")
                        .append(key).toString());

                // The exception was deserialized from the server; fillInStackTrace replaces its
                // stack with this client thread's before it is rethrown.
                e.fillInStackTrace();

                throw (TupleSpaceServerException) e;
            }
        } // end else if

        else {

            // Treat as TupleSpaceServerException

            Debug
                    .out(0,
                            "TSCmdSocketImpl:*********************** Unexpected Exception ********************");
            Debug.out(e);

            throw new TupleSpaceServerException("TSCMD_EXC0003", e);
        }
    }// end handleException

    /**
     * register an event with a server through a connection.
     * 
     * @see TupleSpace#eventRegister
     */
    public void eventRegister(int seqNum, Callback callback_,
            String commandName_, String tsName_, boolean newThread_) {

        ServerConnection serverConnection = (ServerConnection) _serverConnections
                .get(_keyName);

        // With no connection registered for the key, the event is not registered and the caller
        // gets no error.
        if (serverConnection == null) {
            String msg = new StringBuffer().append("TSCmd.eventRegister():"
                    + " Not able to establish communication with server ").append(
                    _tsServer).append(" on port ").append(_tsPort).toString();
            Debug.out(0, msg);
            return;
        }

        // seqNum is the key eventDeRegister must pass to remove this waiter.
        serverConnection._fromServer.addWaiter(new Integer(seqNum), callback_,
                commandName_, null, tsName_, newThread_, null);
    }

    /**
     * deregister an event with a server through a connection
     * 
     * @see TupleSpace#eventRegister
     */
    public void eventDeRegister(int seqNum) {

        ServerConnection serverConnection = (ServerConnection) _serverConnections
                .get(_keyName);

        if (serverConnection == null) {
            String msg = new StringBuffer().append("TSCmd.eventRegister():"
                    + " Not able to establish communication with server ").append(
                    _tsServer).append(" on port ").append(_tsPort).toString();
            Debug.out(0, msg);
            return;
        }

        CallbackThread listener = serverConnection._fromServer;

        listener.removeWaiter(new Integer(seqNum));
    }

    /**
     * start a thread to listen for replies on the socket
     * 
     * @param s_ -
     *            the connection socket
     * @param hostAndPort_ -
     *            the key of the connection
     * @return - a pointer to the thread Listener
     */
    private CallbackThread startUpListener(Socket s_, String hostAndPort_)
            throws TupleSpaceCommunicationException {

        CallbackThread listener = new CallbackThread(this, hostAndPort_);

        _connect = s_;
        // Both fields must be set before start(), because the new thread runs runCallback, which
        // reads _connect to open its input stream and _hostAndPort to name the connection it kills
        // on failure.
        _hostAndPort = hostAndPort_;

        // the thread will close when the program ends, not before.
        listener.setDaemon(true);

        listener.start();

        return listener;
    }

    // -- public methods

    /**
     * Removes the server connection stored under the given key and shuts down
     * its listener thread and output stream.
     */
    public static synchronized void killConnection(String key_, Exception ioe_) {

        if (TupleSpace._tsDebug)
            Debug.out(new StringBuffer().append(
                    "TSCmdSocketImpl.killConnection: ").append(key_).toString());

        // remove returns the entry only once, so repeated calls for the same key, from the
        // listener thread and from callers, shut the connection down only once.
        ServerConnection serverConnection = (ServerConnection) _serverConnections
                .remove(key_);

        if (serverConnection != null) {

            ((TSCmdSocketImpl) serverConnection._tsCmdImpl)._connectionOK = false;

            CallbackThread listener = serverConnection._fromServer;

            if (listener != null)
                /*
                 * Shutdown the Listener thread
                 */
                listener.shutdown(ioe_);

            if (serverConnection._toServer != null) {
                try {
                    /*
                     * Close the ostream
                     */
                    serverConnection._toServer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Shuts down and removes all server connections
     */
    public static synchronized void cleanup() {

        if (TupleSpace._tsDebug)
            Debug.out(new StringBuffer().append("TSCmdSocketImpl.cleanup(): ")
                    .append(_serverConnections).toString());

        Debug
                .out(0,
                        "???? TSCmdSocketImpl.cleanup(): remove all server  connections????");

        // Entries are closed while enumerating, and the table is emptied only after the loop.
        // Unlike killConnection, listeners here get stopCallback rather than shutdown.
        for (Enumeration e = _serverConnections.elements(); e.hasMoreElements();) {
            ServerConnection s = (ServerConnection) e.nextElement();

            /*
             * Shutdown the Listener thread
             */
            if (s._fromServer != null)
                s._fromServer.stopCallback();

            if (s._toServer != null) {
                try {
                    /*
                     * Close the ostream
                     */
                    s._toServer.close();
                } catch (IOException ioe) {
                }
            }
            ((TSCmdSocketImpl) s._tsCmdImpl)._connectionOK = false;
        }

        _serverConnections.clear();
    }

    // -- protected methods

    /**
     * Creates a connection from the client to the server or returns an existing
     * connection
     * 
     * @param tsServer_ -
     *            the server name
     * @param tsPort_ -
     *            the port the server is listening on
     * @param userName_ -
     *            the client user name
     * @param password_ -
     *            the client password
     * @param tsName_ -
     *            the tuple space name, only used for messages
     * @param cmdString_ -
     *            the command to execute, not used
     * @throws TupleSpaceCommunicationException -
     *             if not able to establish a socket
     * @throws TupleSpaceClientException -
     *             not able to create code of input parameters
     */
    protected synchronized ServerConnection connectionToServer(
            String tsServer_, int tsPort_, String userName_, String password_,
            String tsName_, String cmdString_)
            throws TupleSpaceCommunicationException, TupleSpaceClientException {

        // Check to see if a connection for this key already exists.
        // If so use it rather than creating a new one.

        ServerConnection serverConnection = (ServerConnection) _serverConnections
                .get(_keyName);

        // Instances built with the same key share one socket, output stream and listener, created
        // by the first of them to connect.
        if (serverConnection != null)
            return serverConnection;

        /*
         * Create the output stream to the server
         */
        Socket s = null; // socket connection
        int tries = TupleSpace.getConnectionTries();

        /*
         * Keep trying to make a socket connection
         */
        for (int i = 0; ((i < tries) || (tries == 0)) && (s == null); i++) {
            try {
                s = obtainSocket(tsServer_, tsPort_);

            } catch (UnknownHostException e) {

                if (tsServer_.equals("localhost")) {
                    // try loopback IP if 'localhost' fails
                    try {
                        s = obtainSocket("127.0.0.1", tsPort_);
                        break;
                    } catch (Exception e2) {
                        // intentionally empty
                    }
                }
                throw new TupleSpaceCommunicationException("TSCMD_EXC0006",
                        tsServer_);

            } catch (IOException e) {

                try {
                    int wait = TupleSpace.getConnectionWaitTime();

                    if (TupleSpace._tsDebug)
                        Debug.out(new StringBuffer().append(
                                "TSCmdSocketImpl: Unable to access TupleSpace: ")
                                .append(tsName_).append("; Host: ").append(
                                        tsServer_).append("; Port: ").append(
                                        tsPort_).toString());

                    // A wait time of zero or less gives up after the first failed attempt, which
                    // leads to TSCMD_EXC0007 below.
                    if (wait <= 0)
                        break;

                    if (TupleSpace._tsDebug)
                        Debug.out(new StringBuffer().append("Will retry in ")
                                .append(wait).append(" seconds").toString());

                    // The wait is in seconds; for example 5 gives a 5000 ms sleep. An interrupt
                    // only cuts the sleep short, and the loop goes on.
                    Thread.sleep(wait * 1000);

                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        } // end for -- socket retry

        /*
         * Could not make the connection
         */
        if (s == null)
            throw new TupleSpaceCommunicationException("TSCMD_EXC0007",
                    tsServer_, new Integer(tsPort_));

        /*
         * We have a connection to the server
         */
        try {

            /*
             * Set socket options
             */
            s.setTcpNoDelay(true);

            // Only positive sizes are applied, so zero keeps the platform default.
            // NoSuchMethodError is caught for VMs whose Socket lacks these setters, and the
            // connection then goes on with defaults.
            try {
                /*
                 * setting buffersize may not be supported by every VM
                 */
                if (TSCmdSocketImpl.getReceiveBufferSize() > 0)
                    s
                            .setReceiveBufferSize(TSCmdSocketImpl
                                    .getReceiveBufferSize());
                
                if (TSCmdSocketImpl.getSendBufferSize() > 0)
                    s.setSendBufferSize(TSCmdSocketImpl.getSendBufferSize());
                
                // Keep-alive is only ever turned on here, and it is read when the socket is made,
                // so the option affects only connections opened afterwards.
                if (_tcpKeepAlive) {
                    s.setKeepAlive(_tcpKeepAlive);
                }
                
                Debug.out(new StringBuffer().append("ReceiveBufferSize=").append(
                	s.getReceiveBufferSize()).toString());

                Debug.out(new StringBuffer().append("SendBufferSize=").append(
                	s.getSendBufferSize()).toString());	
            } catch (java.lang.NoSuchMethodError e) {
                Debug
                        .out(new StringBuffer().append(
                                "Unsupported socket options: ").append(
                                e.getMessage()).toString());
            }

            OutputStream myStream = obtainOutputStream(s);

            // Login to server First

            try {
                AuthCheckerClient auth = new AuthCheckerClient();

                // The login tuple is written before the listener starts and before any command, so
                // it is the first object after the stream header.
                Tuple authTuple = auth.clientLogin(userName_, password_);

                writeTuple(myStream, authTuple);

            } catch (Exception e) {
                killConnection(_keyName, e);
                throw new TupleSpaceCommunicationException("TSCMD_EXC0008", e);
            }

            /*
             * Start up a listener thread for the replies from the server, it
             * will terminate when the connection closes.
             */
            CallbackThread listener = startUpListener(s, _keyName);

            /*
             * Save result for later use Store the server connection
             */
            serverConnection = new ServerConnection(_keyName, myStream,
                    listener, s.getLocalPort(), _keyName, this);

            if (TupleSpace._tsDebug)
                Debug.out(new StringBuffer().append(
                        "Created server Connection. ").append(serverConnection)
                        .toString());

            // The entry is stored only after login and listener start, so no other instance can
            // pick up a connection whose login failed.
            _serverConnections.put(_keyName, serverConnection);

            _connectionOK = true;

            return serverConnection;

        } catch (IOException e) {
            killConnection(_keyName, e);
            throw new TupleSpaceCommunicationException("TSCMD_EXC0008", e);
        }
    } // end connectionToServer

    /**
     * This method was factored out to allow overriding of creating a new
     * socket. This can be used to subclass and create an encrypted stream.
     * 
     * @param host_
     * @param port_
     * @return
     */
    protected Socket obtainSocket(String host_, int port_)
            throws UnknownHostException, IOException {
        return new Socket(host_, port_);
    }

    /**
     * This method was factored out to allow overriding of creating a new output
     * stream. This can be used to subclass and create an encrypted stream.
     * 
     * @param s
     * @return
     */
    protected OutputStream obtainOutputStream(Socket s)
            throws UnknownHostException, IOException {
        
        int bufsize = BUFSIZE;

        // get send buffer size
        if (_sendBufferSize > 0) {
            bufsize = _sendBufferSize;

            s.setSendBufferSize(bufsize);
            Debug.out(new StringBuffer().append("obtainOutputStream: bufsize = ")
            	.append(bufsize).toString());
            
            if (_receiveBufferSize > 0)
                s.setReceiveBufferSize(_receiveBufferSize);

        } 

        // The ObjectOutputStream constructor writes its header into the buffered stream at once.
        // writeTuple does not flush, so the header and the login tuple stay buffered until the
        // flush in talkToAServer sends them together with the first command, unless they fill the
        // buffer first.
        ObjectOutputStream myStream = new ObjectOutputStream(
                new BufferedOutputStream(s.getOutputStream(), bufsize));

        return myStream;
    }

    /**
     * This method was factor out to allow overriding of writing tuples to the
     * output stream. This can be used to write tuple differently from the
     * default serialization mechanism -- such as signature object and then
     * write the object stream
     */

    protected void writeTuple(OutputStream out, Tuple tuple_)
            throws IOException, TupleSpaceException {
        ((ObjectOutputStream) out).writeObject(tuple_);
    }

    /**
     * Put up a transient ID for a transaction
     */
    static String getClientID(Transaction enclosingTransaction_) {

        String clientID = null;

        if (enclosingTransaction_ == null) // Not in a Transaction
            clientID = Transaction.generateUniqueID();

        else
            clientID = enclosingTransaction_.getUniqueID();

        return clientID;
    }

    /**
     * Get the current transaction status
     */
    synchronized static int getTransStatus(
            Transaction enclosingTransaction_, String host_, int port_)
            throws TupleSpaceClientException {
        int flag = -1;

        // Null gives 1, the same status command() uses outside a transaction.
        if (enclosingTransaction_ == null)
            flag = 1;

        else
            flag = enclosingTransaction_.getTransStatus(host_, port_);

        return flag;
    }

    /**
     * Sends a command to the server, connecting first if needed, and registers
     * the callback as a waiter for the reply.
     */
    protected synchronized void talkToAServer(String tsServer_, int tsPort_,
            String userName_, String password_, String tsName_,
            String cmdString_, SuperTuple argTuple_, Callback callback_,
            String clientID_, int statusFlag_)
            throws TupleSpaceCommunicationException, TupleSpaceClientException,
            TupleSpaceServerException {
        Tuple transportTuple = null;

        // This number identifies the reply to this command; runCallback hands it back to the
        // waiter registered below.
        Integer sequenceNumber = new Integer(TupleSpace.nextSequenceNumber());

        try {
            // The connection is cached per instance and cleared after any failure below, so the
            // next call looks it up again, reusing the table entry for the key or connecting anew.
            if (_serverConnection == null) {
                _serverConnection = connectionToServer(tsServer_, tsPort_,
                        userName_, password_, tsName_, cmdString_);
            }

            try {

                // Trim tuple to full capacity
                // to make sure client size matches server size
                // without wasting any space

                if (argTuple_ != null)
                    argTuple_.trimToSize();

                /*
                 * Form the command Tuple
                 */

                Tuple cmdTuple = makeCommandTuple(tsName_, cmdString_,
                        argTuple_);

                /*
                 * SequenceNumber, cmdTuple, clientID, Status. Cmd tuple
                 * contains: tsName_, cmdString_, argTuple_
                 */
                transportTuple = new Tuple(sequenceNumber, cmdTuple, clientID_,
                        new Integer(statusFlag_));

            } catch (TupleSpaceException tse) {

                // should not happen
                throw new TupleSpaceClientException("TSCMD_EXC0002", tse);
            }

            // get the output stream from the connection
            ObjectOutputStream out = (ObjectOutputStream) _serverConnection._toServer;
            // make sure to reuse the found listener..
            CallbackThread listener = _serverConnection._fromServer;
            boolean newThread = false;

            /*
             * Add a callback. The waiter must be registered with the listener
             * before the command is written, because the reply may arrive on
             * the listener thread at any time after that.
             */
            listener.addWaiter(sequenceNumber, callback_, cmdString_,
                    argTuple_,
                    tsName_, newThread, clientID_);
            if( cmdString_.equals("Ping")) {
            		System.currentTimeMillis();
            	}
            	
            // send the command
            out.writeObject(transportTuple);

            /*
             * Reset the object output stream because we reuse our server
             * connections. Otherwise the object handle table grows without
             * limit.
             */
            if (_noReset != true)
                out.reset();

            // The flush pushes the command to the server, and on a new connection also the
            // buffered stream header and login tuple.
            out.flush();

            if (TupleSpace._tsDebug)
                Debug.out(new StringBuffer().append("cmd: ").append(cmdString_)
                        .append(" seq# ").append(sequenceNumber).append(
                                " sent").toString());

        } catch (TupleSpaceCommunicationException tsce) {
            if (Debug.ON)
                Debug.out(0, new StringBuffer().append(
                        "Server Communication Exception: ").append(tsce)
                        .toString());

            // Every failure in this method, connection errors included, kills the shared
            // connection for the key and is reported as TSCMD_EXC0009.
            killConnection(_keyName, tsce);

            _serverConnection = null;

            throw new TupleSpaceCommunicationException("TSCMD_EXC0009", tsce);
        }

        catch (Exception e) {
            Debug.out(0, new StringBuffer().append("Server Exception: ")
                    .append(e).toString());

            Debug.out(e);

            killConnection(_keyName, e);

            _serverConnection = null;

            throw new TupleSpaceCommunicationException("TSCMD_EXC0009", e);
        }

    } // end talkToAServer

    /**
     * check the flag that shows the socket is okay
     */
    public boolean isConnectionOK() {
        return _connectionOK;
    }

    /**
     * return the command tuple sent to the server
     * 
     * @param tsName -
     *            tuple space name
     * @param cmdString -
     *            command string
     * @param argTuple -
     *            the additional arguments
     */
    protected static Tuple makeCommandTuple(String tsName, String cmdString,
            SuperTuple argTuple) throws TupleSpaceException {
        return new Tuple(tsName, cmdString, argTuple);
    }

    /**
     * Get the server name given for this connection. This could be a host
     * name or an IP.
     * 
     * @return
     */
    public String getServer() {
	return _tsServer;
    }

    /**
     * Get the port number on the server which was used on the connection
     * 
     * @return
     */
    public int getPort() {
	return _tsPort;
    }

    /**
     * display information about the low level socket implementation
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(200);

        sb.append("TSCmdSocketImpl: ");
        sb.append(_keyName);
        return sb.toString();
    }

}// end TSCmdSocketImpl
