/*
 * Records one lock request: the transaction id, a lock-mode index and the thread making the
 * request, which may be null.
 */
package com.ibm.tspaces.server.tsmmdb;

/**
 * Lock Request object 
 * 
 */
public class LockRequest
{
    int _transID;
    int _lockMode;
    Thread _thread;

    /**
     * toString indexes this table by _lockMode, so a mode outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException; index 6 is labelled DeadLock.
     */
    private static final String[] LOCK_TYPE = new String[] {
	    "None", "Read", "Write", "I-Read", "I-Write", "Read-I-Write" , "DeadLock"};
 
    public LockRequest(int transID_, int lockMode_, Thread thread_) {
	_transID = transID_;
	_lockMode = lockMode_;
	_thread = thread_;
    }
    
    public int getTransID() {
	return _transID;
    }
    public int getLockMode() {
	return _lockMode;
    }
    public String toString() { 
	StringBuffer sb = new StringBuffer();
	sb.append(new StringBuffer("LockRequest: Id=").append(_transID).toString()); 
	sb.append(new StringBuffer(" LockMode=").append(LOCK_TYPE[_lockMode]).toString());
	// A missing thread is printed as "null" rather than dereferenced.
	sb.append(new StringBuffer(" Thread=").append(_thread == null ? null : _thread.getName()).toString());
	return sb.toString();
    }

}// end of class LockRequest
