/*
 * Tracks the state of one lock: its mode, a state string, and three lists of LockRequest objects
 * for holders, waiters and upgrade waiters. The public get and remove methods look up a request by
 * transaction id through two shared static helpers, and they synchronize on the entry.
 */
package com.ibm.tspaces.server.tsmmdb;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Lock Entry 
 * 
 */
public class LockEntry
{
    public int _lockMode = 0;
    public Vector _lockHolders = null;
    public Vector _lockWaiters = null;
    public Vector _upgradeWaiters = null;
    public String _state = "normal";

    public LockEntry() {
	_lockHolders = new Vector();
	_lockWaiters = new Vector();
	_upgradeWaiters = new Vector();
    }
    
    /**
     * True only when nothing holds or waits for the lock; _state is compared by identity with the
     * "normal" literal, not with equals.
     */
    synchronized boolean empty() { 
	if (_lockMode == 0 
	    && _state == "normal"
	    && _lockHolders.size() == 0 
	    && _lockWaiters.size() == 0 
	    && _upgradeWaiters.size() == 0)
	    return true;
	else
	    return false;
    }

    public synchronized LockRequest getHolder(int transID) { 
	return getTransaction(transID, _lockHolders); 
    }

    /**
     * Linear scan that returns the first request with a matching id, or null when none matches or
     * the vector is empty.
     */
    private static LockRequest getTransaction(int transID_, Vector v_) {
	for (Enumeration e = v_.elements(); e.hasMoreElements();) {
	    LockRequest le = (LockRequest) e.nextElement();
	    if (le._transID == transID_) 
		return le; 
	}
	return null;
    }

    public synchronized LockRequest getUpgrader(int transID) { 
	return getTransaction(transID, _upgradeWaiters); 
    }

    public synchronized LockRequest getWaiter(int transID) { 
	return getTransaction(transID, _lockWaiters); 
    }

    public synchronized boolean removeHolder(int transID) { 
	return removeTransaction(transID, _lockHolders); 
    }

    /**
     * Removes only the first match; returning right after removeElementAt means the shifted
     * indexes are never read.
     */
    private static boolean removeTransaction(int transID_, Vector v_) {
	for (int i = 0; i < v_.size(); i++) { 
	    LockRequest le = (LockRequest)v_.elementAt(i);
	    if (le._transID == transID_) { 
		v_.removeElementAt(i);
		return true; 
	    }
	}
	return false;
    }


    public synchronized boolean removeUpgrader(int transID) { 
	return removeTransaction(transID, _upgradeWaiters); 
    }

    public synchronized boolean removeWaiter(int transID) { 
	return removeTransaction(transID, _lockWaiters); 
    }
    public synchronized void addHolder(LockRequest request) {
	_lockHolders.addElement(request);
    }
    public synchronized void setLockMode(int lockMode) {
	_lockMode = lockMode;
    }
    public synchronized int getLockMode() {
	return _lockMode;
    }
    /**
     * Returns the entry's own vector, so changes made by callers alter this entry without holding
     * its lock.
     */
    public synchronized Vector getHolderList() {
	return _lockHolders;
    }
    public synchronized String getDebugInfo() {
	return "LockEntry: Mode=" + _lockMode + " State=" + _state
	    + " Holders=" + _lockHolders + " Waiters=" + _lockWaiters
	    + " Upgraders=" + _upgradeWaiters;
    }
    
}// end class LockEntry
