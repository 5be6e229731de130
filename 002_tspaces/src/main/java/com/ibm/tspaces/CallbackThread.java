/*
 * Keeps a table of pending callbacks keyed by Integer sequence number and delivers replies to
 * them. Callers register with addWaiter, then doTheCallback looks up the entry and invokes it,
 * dropping it once the Callback returns true. A system callback sits under key -1 from
 * construction, and shutdown skips it while cancelling every other entry.
 */
package com.ibm.tspaces;

import java.util.Enumeration;
import java.util.Hashtable;

public class CallbackThread extends Thread {

    private Hashtable _callObjects = new Hashtable();
    public Integer _SYSTEM_CALLBACK_NUMBER = new Integer(-1); // Cannot be positive number (or 0) since positive number used for non-system
    private String _hostAndPort = null;
    private TSCmd _tscmd = null;
    private boolean _stop = false;
    private boolean _close = false;
    /**
     * Per-instance counter used only to make the names of per-event threads distinct.
     */
    private int _threadSeqnum = 0;
    /**
     * Static counter shared by all instances, giving thread names Callback-1, Callback-2 and so
     * on.
     */
    private static int _callbackSeqnum = 1;
    private TSCmdLocalImpl _tsCmdLocal = null;
    static final int BUFSIZE = 2048;

    public CallbackThread( TSCmd tscmd_, String hostAndPort_) {
	super("Callback-" + _callbackSeqnum++);
        _hostAndPort = hostAndPort_;
        _tscmd = tscmd_;
        // Enter the registered system callback
        CallbackObject cb = new CallbackObject(_SYSTEM_CALLBACK_NUMBER, new SystemCallback(_hostAndPort), "System", null, "System",false, null);
        // Registering the system callback under the reserved -1 key keeps it apart from the
        // non-negative client sequence numbers.
        _callObjects.put(_SYSTEM_CALLBACK_NUMBER, cb);
	}

    public CallbackThread(TSCmdLocalImpl tscmd_) {
	super("Callback-" + _callbackSeqnum++);
        // Enter the registered system callback
        CallbackObject cb = new CallbackObject(_SYSTEM_CALLBACK_NUMBER, new SystemCallback(_hostAndPort), "System", null, "System", false, null);
        _callObjects.put(_SYSTEM_CALLBACK_NUMBER, cb);
        _tsCmdLocal = tscmd_;
        _tscmd = tscmd_;
	}


    public void addWaiter( Integer seqNum_, Callback cb_, String cmdString_, SuperTuple argTuple_, String tsName_, 
                           boolean newThread_, String clientID_) {
        CallbackObject cb = new CallbackObject(seqNum_, cb_,cmdString_, argTuple_, tsName_, newThread_, clientID_);
        _callObjects.put(seqNum_, cb);
    }


    public void removeWaiter( Integer seqNum_) {
        // Zero clears the whole table, including the system callback under -1.
        if (seqNum_.intValue() == 0)
             _callObjects = new Hashtable();
        else 
             _callObjects.remove(seqNum_);
    }

    public synchronized void stopCallback() {
        _close = true;
    }

    /**
     * Synchronized, so an inline callback runs while holding this object's lock and blocks other
     * deliveries and shutdown until it returns.
     */
    synchronized void doTheCallback(Integer sequenceNumber_, SuperTuple reply_, boolean isException_) {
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
                        // On the worker path the entry is removed from the worker thread, after
                        // doTheCallback has already returned.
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

    synchronized void doExceptionCallback(Throwable exception_) {
        try {
          Debug.out("doExceptionCallback: " + exception_.getMessage());
          Tuple exceptionTuple = new Tuple(exception_);
          // Exceptions are routed to sequence 0. If nothing is registered there, doTheCallback
          // only logs an error. If the callback returns true, removeWaiter(0) empties the whole
          // table.
          Integer seq = new Integer(0);
          boolean isException = true;
          doTheCallback(seq, exceptionTuple, isException);
        } catch (Exception e) {
          Debug.out(e);
        }
    }

    public void run() {
        // The current value of _stop is passed, so later changes to the field are not seen through
        // this argument.
        _tscmd.runCallback(this, _stop);
    }

    public synchronized void shutdown(Exception ioe_) {
        if (TupleSpace._tsDebug) 
            Debug.out(Debug.ALWAYS,"CallbackThread.shutdown() for Exception " + ioe_);
        _stop = true;
        // cancel all callbacks with exception message
        Enumeration sequenceNumbers = _callObjects.keys();
        while (sequenceNumbers.hasMoreElements()) {
            Integer sequenceNumber = (Integer) sequenceNumbers.nextElement();
            // Identity comparison works because the stored key is this same Integer instance.
            if (sequenceNumber == _SYSTEM_CALLBACK_NUMBER)
                continue;
            // Removing the entry before the call means each callback is cancelled at most once. A
            // null result means the entry was already gone.
            CallbackObject cbo = (CallbackObject) _callObjects.remove(sequenceNumber);
            if (cbo != null) {
                Callback callback = cbo._cb;
                try {
                    if (TupleSpace._tsDebug) 
                           Debug.out("cancelling the callback for " + cbo._cmdName);
                      if (ioe_ instanceof TupleSpaceException) {}
                      else ioe_ = new TupleSpaceCommunicationException(ioe_.getMessage()); 
                    // The call's return value is ignored because the entry is already removed. A
                    // TupleSpaceException thrown here is logged and the loop continues.
                    callback.call(cbo._cmdName, cbo._tsName, sequenceNumber.intValue(), new Tuple(ioe_), true);
                } catch (TupleSpaceException tse) {
                    Debug.out(Debug.ALWAYS,tse);
                }
            }
            stopCallback();
        }
    }
}
