/*
 * Holds one transaction's entry in a wait-for graph: its id, the ids of transactions it waits on,
 * kept as Integer objects, and the most recent lock request it is blocked on.
 */
package com.ibm.tspaces.server.tsmmdb;

import java.util.Vector;

/**
 * Internal to package 
 * 
 */
class GraphNode
{
    int _transID;
    Vector _outGoingEdges = null; 
    LockRequest _waitingRequest = null;
    
    GraphNode() { 
	_outGoingEdges = new Vector(); 
    }

    GraphNode(int transID_) { 
	_transID = transID_; 
	_outGoingEdges = new Vector(); 
    }
    
    /**
     * Appends the id even if it is already present, so repeated calls add duplicate edges, and
     * replaces any earlier waiting request.
     */
    public synchronized void addEdge(int transID_, LockRequest lockRequest_) { 
	_outGoingEdges.addElement(new Integer(transID_)); 
	_waitingRequest = lockRequest_;
    }

    /**
     * Integer.equals matches by value, so a fresh Integer finds the stored one; only the first
     * occurrence is removed.
     */
    public synchronized void removeEdge(int transID_) { 
	_outGoingEdges.removeElement(new Integer(transID_)); 
    }

    public synchronized String toString() { 
	StringBuffer sb = new StringBuffer(100); 
	sb.append(new StringBuffer("GraphNode: TransID=").append(_transID).
		  append("; Request=").append(_waitingRequest).toString());
	sb.append(new StringBuffer("; OutgoingEdges=").
		  append(_outGoingEdges).toString());
	return sb.toString();
    }

}// end of class GraphNode
