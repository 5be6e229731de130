package com.ibm.tspaces;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

public class CallbackThread extends Thread {

    private Hashtable _callObjects = new Hashtable();
    public Integer _SYSTEM_CALLBACK_NUMBER = new Integer(-1); // Cannot be positive number (or 0) since positive number used for non-system
    private String _hostAndPort = null;
    private ObjectInput _in = null;
    private Socket _connect;
    private boolean _stop = false;
    private boolean _close = false;
    private int _threadSeqnum = 0;
    private static int _callbackSeqnum = 1;
    private TSCmdLocalImpl _tsCmdLocal = null;
    static final int BUFSIZE = 2048;

    public CallbackThread( Socket s_, String hostAndPort_) {
	super("Callback-" + _callbackSeqnum++);
        _hostAndPort = hostAndPort_;
        _connect = s_;
        // Enter the registered system callback
        CallbackObject cb = new CallbackObject(_SYSTEM_CALLBACK_NUMBER, new SystemCallback(_hostAndPort), "System", null, "System",false, null);
        _callObjects.put(_SYSTEM_CALLBACK_NUMBER, cb);
	}

    public CallbackThread(TSCmdLocalImpl tscmd_) {
	super("Callback-" + _callbackSeqnum++);
        // Enter the registered system callback
        CallbackObject cb = new CallbackObject(_SYSTEM_CALLBACK_NUMBER, new SystemCallback(_hostAndPort), "System", null, "System", false, null);
        _callObjects.put(_SYSTEM_CALLBACK_NUMBER, cb);
        _tsCmdLocal = tscmd_;
	}


    public void addWaiter( Integer seqNum_, Callback cb_, String cmdString_, SuperTuple argTuple_, String tsName_, 
                           boolean newThread_, String clientID_) {
        CallbackObject cb = new CallbackObject(seqNum_, cb_,cmdString_, argTuple_, tsName_, newThread_, clientID_);
        _callObjects.put(seqNum_, cb);
    }


    public void removeWaiter( Integer seqNum_) {
        if (seqNum_.intValue() == 0)
             _callObjects = new Hashtable();
        else 
             _callObjects.remove(seqNum_);
    }

    public synchronized void stopCallback() {
        _close = true;
    }

    private synchronized void doTheCallback(Integer sequenceNumber_, SuperTuple reply_, boolean isException_) {
             CallbackObject cbo = (CallbackObject) _callObjects.get(sequenceNumber_);
        if (cbo == null) {
             Debug.out(Debug.ALWAYS,"CallbackThread: Error: no Callback class registered for callback " +
                              "sequence #: " + sequenceNumber_);
        } else {
             Callback cb = cbo._cb;
             final String origCommand  = cbo._cmdName;
             final String tsName = cbo._tsName;
             if (cbo._newThread) {
                // Run the callback on its own thread.
                final int seq = sequenceNumber_.intValue();
                final SuperTuple reply = reply_;
                final boolean isException= isException_;
                  Runnable t = new Runnable() {
                     public void run() {
                        boolean lastCall = cb.call(origCommand, tsName, seq, reply, isException);
                        if (lastCall) 
                                removeWaiter(new Integer(seq));
                     }
                  };
		  // Create the thread and start it
                new Thread(t,"Event_"+ seq + "_" + _threadSeqnum++).start();
             } else {
                boolean lastCall = cb.call(origCommand, tsName, sequenceNumber_.intValue(), reply_, isException_);
                if (lastCall) 
                     removeWaiter(sequenceNumber_);
             }
        }
    }

    private synchronized void doExceptionCallback(Throwable exception_) {
        try {
          Debug.out("doExceptionCallback: " + exception_.getMessage());
          Tuple exceptionTuple = new Tuple(exception_);
          Integer seq = new Integer(0);
          boolean isException = true;
          doTheCallback(seq, exceptionTuple, isException);
        } catch (Exception e) {
          Debug.out(e);
        }
    }

    public void run() {
        Tuple replyTuple = null;
        boolean isException;

        if (_connect == null) {
             run_local();
             return;
        }

	try {
        try {
            int to  = TupleSpace.getCommandWaitTime();
            if (to > 0) 
                _connect.setSoTimeout(to);
            _in = new ObjectInputStream(new BufferedInputStream(_connect.getInputStream(), BUFSIZE));
        } catch (IOException ioe) {
            Debug.out(Debug.ALWAYS,"CallbackThread: Unable to setup inputStream connection to Server.");
            if (Debug.ON)
                Debug.out(Debug.ALWAYS,ioe);
            TSCmdSocketImpl.killConnection(_hostAndPort, ioe);
            doExceptionCallback(ioe);
            _stop = true;
        }
        while (!_stop) {
             replyTuple = null;
             try {
                  replyTuple = (Tuple) _in.readObject();
                  if (TupleSpace._tsDebug)
                         Debug.out("CallbackThread: reply = " + replyTuple);
             } catch (EOFException eofe) {
                   Debug.out("EOF: Socket was closed. Shutting down the connection for " + _hostAndPort);
                   if (TupleSpace._tsDebug) Debug.out(0, eofe);
                   if (_in != null) {
                       try {  _in.close(); } catch (IOException ioe) {};
                   }
                   _in = null;
                   if (!_stop) {
                     shutdown(new TupleSpaceServerException("Server crashed"));
                        _stop = true;
                   }
			       return;
             } catch (SocketException se) {
                   if (TupleSpace._tsDebug) Debug.out(se);
                   if (!_stop) {
                       Debug.out(Debug.ALWAYS,"CallbackThread: SocketException. Shutting down the connection for "+_hostAndPort);
                       shutdown(new TupleSpaceServerException("Server crashed"));
                       _stop = true;
                   } else
                       Debug.out("CallbackThread: SocketException during shutdown.");
                   if (_in != null) {
                       try {  _in.close(); } catch (IOException ioe) {};
                   }
                   _in = null;
                   return;
             } catch (IOException ioe) {
				   if (TupleSpace._tsDebug) Debug.out(ioe);
                   Debug.out(0, "Callbackthread: IOException : " + ioe.getMessage());
                   TSCmdSocketImpl.killConnection(_hostAndPort, ioe);
                _stop = true;
             } catch (ClassNotFoundException ce) {
                   Debug.out(0, "Caught class not found : " + ce.getMessage());
				   if (TupleSpace._tsDebug) Debug.out(ce);
                   TSCmdSocketImpl.killConnection(_hostAndPort,ce);
                _stop = true; 
             } catch (Throwable e) {
                   Debug.out(0, "Callbackthread: Exception while reading from socket, closing connection");
                   Debug.out(0, e);
                   TSCmdSocketImpl.killConnection(_hostAndPort,new TupleSpaceException(e.getMessage()));
                _stop = true; 
             }
             if (!_stop) {
                 try {
                     String status = (String) replyTuple.getField(0).getValue();
                     Integer sequenceNumber = (Integer) replyTuple.getField(1).getValue();
                     SuperTuple reply = (SuperTuple) replyTuple.getField(2).getValue();
                     isException = status.equals("Exception");
                     doTheCallback(sequenceNumber, reply, isException);
                     if (_close && isException) 
                           _stop = true;
                  } catch (TupleSpaceException tse) {
                     Debug.out(0, "CallbackThread.run() Caught tuple space exception : " + tse.getMessage());
                     if (TupleSpace._tsDebug) Debug.out(tse);
                  }
             }
        }  
	} catch (Throwable t) {
            Debug.out(0, "Callbackthread: Exception while processing reply from server, closing connection");
            Debug.out(0, t);
	}  finally {
             Debug.out("(finally) Closing connection to server " + _hostAndPort);
             try {
                 // close connections if not yet closed
             if (_in != null) _in.close();
             } catch (IOException e) { }
             _in = null;
    }
  }

    private synchronized void run_local() {
        Tuple replyTuple = null;
        boolean isException;

        while (!_stop) {
            replyTuple = _tsCmdLocal.getResponse();
            if (!_stop) { 
                 try {
                     String status = (String) replyTuple.getField(0).getValue();
                     Integer sequenceNumber = (Integer) replyTuple.getField(1).getValue();
                     SuperTuple reply = (SuperTuple) replyTuple.getField(2).getValue();
                     isException = status.equals("Exception");
                     doTheCallback(sequenceNumber, reply, isException);
                 } catch (TupleSpaceException tse) {
                        Debug.out(Debug.ALWAYS,"CallbackThread.run_local() Caught tuple space exception : " + tse.getMessage());
                        Debug.out(tse);
                  }

             }
         }
  }

    public synchronized void shutdown(Exception ioe_) {
        if (TupleSpace._tsDebug) 
            Debug.out(Debug.ALWAYS,"CallbackThread.shutdown() for Exception " + ioe_);
        _stop = true;
        // cancel all callbacks with exception message
        Enumeration sequenceNumbers = _callObjects.keys();
        while (sequenceNumbers.hasMoreElements()) {
            Integer sequenceNumber = (Integer) sequenceNumbers.nextElement();
            if (sequenceNumber == _SYSTEM_CALLBACK_NUMBER)
                continue;
            CallbackObject cbo = (CallbackObject) _callObjects.remove(sequenceNumber);
            if (cbo != null) {
                Callback callback = cbo._cb;
                try {
                    if (TupleSpace._tsDebug) 
                           Debug.out("cancelling the callback for " + cbo._cmdName);
                      if (ioe_ instanceof TupleSpaceException) {}
                      else ioe_ = new TupleSpaceCommunicationException(ioe_.getMessage()); 
                    callback.call(cbo._cmdName, cbo._tsName, sequenceNumber.intValue(), new Tuple(ioe_), true);
                } catch (TupleSpaceException tse) {
                    Debug.out(Debug.ALWAYS,tse);
                }
            }
            stopCallback();
        }
    }
}
