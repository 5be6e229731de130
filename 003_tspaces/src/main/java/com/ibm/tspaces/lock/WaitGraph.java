package com.ibm.tspaces.lock;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Graph based deadlock detection algorithm. Initially the graph is empty. 
 * Each node corresponds to a transID. When a request waits for a lock to be 
 * freed by a holder, an edge is added from the requester to the holder 
 * (representing that the requester depends on the holder). When the lock is 
 * obtained or the transaction is terminated, the edges are removed. The 
 * graph is checked for cycles periodically. 
 */
public class WaitGraph extends Thread // aka DeadLockDetector thread
{
    /**
     * _graf and _visited are parallel lists: index i of _visited is the flag of node i, so they
     * must grow and shrink together.
     */
    private Vector _graf = null;
    private Stack _stack = null;
    private Vector _visited = null;
    private int _numNodes;

    public static final int _DEFAULT_TIMEOUT = 30; // Seconds
    private int _timeout = _DEFAULT_TIMEOUT;

    WaitGraph() { 
	super("WaitGraph");
	_graf = new Vector();
	_stack = new Stack();
	_visited = new Vector();
	_numNodes = 0; 
	
	// _visited is empty here, so this loop does nothing.
	for (int i = 0; i < _visited.size(); i++)
	    _visited.setElementAt(Boolean.FALSE, i);
	
	Configuration config = TSServer.getConfiguration();
	try {
	    // The interval in seconds comes from the Server/DeadLockInterval setting; if reading it
	    // fails, 30 is kept.
	    _timeout = config.getIntValue("Server", "DeadLockInterval", _timeout);
	}
	catch (ConfigException ce) {
	    Debug.out(ce);
	}
    }// end of ctor

    /**
     * Records that transID_one_ waits on transID_two_; the request is later marked if one_ is
     * picked to abort.
     */
    public synchronized void addEdge(int transID_one_, int transID_two_,
				     LockRequest lockRequest_)
    { 
	// An edge to a transaction not in the graph would make cycleExists fail to find it, so it is
	// dropped.
	if (!isValid(transID_two_)) { 
	    if (Debug.ON) Debug.out(new StringBuffer("Failed to add edge: ").
				    append(transID_one_).  
				    append(" to nonexistant edge ").
				    append(transID_two_).toString());
	    return; 
	}
	for (Enumeration e = _graf.elements(); e.hasMoreElements();) {
	    GraphNode node = (GraphNode) e.nextElement();
	    if (transID_one_ == node._transID) {
		if (Debug.ON) Debug.out(2, new StringBuffer("Adding edge: ").
					append(transID_one_).  
					append(" to ").
					append(transID_two_).toString());
		node.addEdge(transID_two_, lockRequest_);
		break;
	    }
	}
    }// end of addEdge(T1->T2)
   
    public synchronized void addNode(int transID_)
    { 
	GraphNode newNode = new GraphNode(transID_);
	_graf.addElement(newNode);
	_visited.addElement(new Boolean(false));
	_numNodes++;
    }// end of addNode()

    /**
     * Depth-first search from node ndx_; _stack holds the current path, so reaching a visited node
     * that is still on it means a cycle.
     */
    private void cycleExists(int ndx_)
    { 
	GraphNode curr_node = (GraphNode) _graf.elementAt(ndx_);      
	_stack.push(curr_node);
	_visited.setElementAt(Boolean.TRUE, _graf.indexOf(curr_node));

	Vector edges = curr_node._outGoingEdges;
	for (Enumeration e = edges.elements(); e.hasMoreElements();) {
	    Integer node = (Integer) e.nextElement();
	    int tid = node.intValue();
	    int index = getNodeIndex(tid);
	    // An edge to a missing node stops the search of this node; its stack entry is not popped
	    // here.
	    if (index == -1) {
		Debug.out(0,new StringBuffer("WaitGraph.cycleExists(): ERROR index=").
			  append(index).append("; transID=").append(tid).
			  append("; node=").append(ndx_).toString());
		Debug.out(0, _graf);
		Debug.out(0, curr_node);
		return;
	    }
	    Boolean visited = (Boolean) _visited.elementAt(index);
	    
	    if (! visited.booleanValue()) {
		cycleExists(index); 
		continue;
	    }
	    
	    // A visited node that is still on the path closes a cycle; nodes are popped back to it,
	    // and the node that closes the cycle is aborted.
	    if (_stack.indexOf(_graf.elementAt(index)) != -1) { 
		if (Debug.ON) Debug.out(2,"Deadlock detected. Transactions deadlocked are:");
		while (! _stack.empty()) {
		    GraphNode trans = (GraphNode) _stack.pop();
		    if (Debug.ON) Debug.out(2,new StringBuffer(" ").
					    append(trans._transID).toString());
		    if (trans._transID == tid)
			break;
		}// end of while

		// Transaction to abort is at the graf[index].
		// Mark its lock request as deadlocked.
		GraphNode abortNode = (GraphNode) _graf.elementAt(index);
		// 6 is the "DeadLock" index in LOCK_TYPE, which tells the waiter it was aborted.
		abortNode._waitingRequest._lockMode = 6;
		// Interrupt the thread so it can resume running.
		// The thread can be null. 
		Thread t = abortNode._waitingRequest._thread; 
		if (t != null) {
		    if (Debug.ON) Debug.out(2,new StringBuffer("Interrupt Thread for Transaction ").
					    append(abortNode._transID).
					    append(" Thread ").
					    append(t.getName()).toString());
		    
		    // Wakes the waiting thread so it sees the deadlock mark instead of blocking on.
		    t.interrupt();
		}
	    }
	} // for
	
	// Guarded because the cycle handling may already have emptied the stack.
	if (! _stack.empty())
	    _stack.pop();// pop current node
    }// end of cycleExists
    

    /**
     * Runs a search from every node not yet visited, then clears all flags so the next pass starts
     * fresh.
     */
    public synchronized void detectCycle()
    { 
	if (_numNodes == 0)
	    return;
	
	// check if all the nodes are not visited
	for (int j = 0; j < _visited.size(); j++) { 
	    Boolean flag = (Boolean) _visited.elementAt(j);
	    if (! flag.booleanValue())
		cycleExists(j);
	}
	// reset for next time
	for (int i = 0; i < _visited.size(); i++)
	    _visited.setElementAt(Boolean.FALSE, i);
    }// end of detectCycle()
    

    /**
     * Returns the position in _graf, which is the same as the position in _visited, or -1 if
     * absent.
     */
    private int getNodeIndex(int transID_)
    {
	for (Enumeration e = _graf.elements(); e.hasMoreElements();) {
	    GraphNode node = (GraphNode) e.nextElement();
	    if (transID_ == node._transID)
		return _graf.indexOf(node);
	}
	return -1;
    }// end of getNodeIndex(t)
    

    private boolean isValid(int transID_)
    {
	for (Enumeration e = _graf.elements(); e.hasMoreElements();) {
	    GraphNode node = (GraphNode) e.nextElement();
	    if (transID_ == node._transID)
                return true;
	}
	return false; // not found
    }// end of isValid(t)
    

    /**
     * Demo: edges 0->1->0 and 2->3->2 form two cycles, so the last detectCycle call should report
     * both.
     */
    public static void main(String[] argv)
    { 
	WaitGraph testgraph = new WaitGraph();
	testgraph.addNode(0); // T0
	testgraph.addNode(1); // T1
	testgraph.addNode(2); // T2
	testgraph.addNode(3); // T3

	Debug.out(0, testgraph.toString()); // prints above nodes
	testgraph.detectCycle();
	
	LockRequest lr = new LockRequest(0,1,null);
	testgraph.addEdge(0,1, lr); // T0->T1
	testgraph.detectCycle(); // no cycle
	testgraph.addEdge(1,0, lr); // T1->T0
	testgraph.addEdge(2,3, lr); // T2->T3
	testgraph.addEdge(3,2, lr); // T3->T2
	testgraph.detectCycle(); // prints two transactions having cycles
    }// end of main()
    

    /**
     * Deletes edge transID_one_->transID_two.
     * @param transID_one_ Transaction waiting for a lock
     * @param transID_two_ Transaction holding a lock
     */
    public synchronized void removeEdge(int transID_one_, int transID_two_)
    {
	for (Enumeration e = _graf.elements(); e.hasMoreElements();) {
	    GraphNode node = (GraphNode) e.nextElement();
	    if (transID_one_ == node._transID) {
		if (Debug.ON) Debug.out(2, new StringBuffer("Removing edge: ").
					 append(transID_one_).  
					 append(" to ").
					 append(transID_two_).toString());
		node.removeEdge(transID_two_);
		break; 
	    }
	}
    }// end of removeEdge(T1->T2)
    
    /**
     * Removes node from the graph, along with the edges going into it. 
     * @param transID_ Identifier of transaction holding a lock
     */
    public synchronized void removeNode(int transID_)
    { 
	GraphNode currNode = null;
	GraphNode deleteNode = null;
	
	if (Debug.ON) Debug.out(2,new StringBuffer("RemoveNode ").
				append(transID_).toString());
	
	// find index of node in graf
	int markIndex = getNodeIndex(transID_);
	if (markIndex == -1) {
	    if (Debug.ON)
		Debug.out(0,new StringBuffer("removeNode ").append(transID_).
			  append(" failed. not in graph").toString());
	    return; 
	}
	
	deleteNode = (GraphNode) _graf.elementAt(markIndex);
	
	// delete any edges from other nodes into this node
	for (int i = 0; i < _graf.size(); i++) { // for each node in the vector 
	    currNode = (GraphNode) _graf.elementAt(i);
	    if (currNode._transID != transID_) {
		Vector outGoingEdges = currNode._outGoingEdges;
		for (int j = 0; j < outGoingEdges.size(); j++) { 
		    Integer currEdge = (Integer) outGoingEdges.elementAt(j);
		    if (currEdge.intValue() == transID_) {
			if (Debug.ON) Debug.out(2,new StringBuffer("Removing edge to ").
						append(transID_).toString());
			// Steps back one place because the removal shifts later edges down; without it an
			// adjacent duplicate edge would be skipped.
			j--;
			outGoingEdges.removeElement(currEdge);
		    }// if 
		}// for edges
	    }// if not this node
	}// for nodes
	
	// The flag is taken before the node is removed so the two parallel lists stay aligned.
	Boolean visitedFlag = (Boolean) _visited.elementAt(markIndex);
	_graf.removeElement(deleteNode);
	// removeElement drops the first Boolean equal to this value, not the one at markIndex; since
	// all flags are cleared between passes this only keeps the count right.
	_visited.removeElement(visitedFlag);
	_numNodes--;

	if (_graf.size() > 0) {
	    if (Debug.ON) Debug.out(2,new StringBuffer("After: ").
				    append(toString()).toString());
	}
	
    }// end of removeNode(n)
    

    public synchronized void run()
    {
	if (Debug.ON) Debug.out(2,"DeadLockDetector: Begin");
	
	// Example: the default of 30 seconds gives a wait of 30000 ms between checks.
	int interval = _timeout * 1000; //_timeout is in seconds
	for (;;) {
	    try {
		// wait releases this object's lock, so edges and nodes can change between checks; an
		// interrupt just triggers an early check.
		wait(interval);
	    }
	    catch (InterruptedException e) {} // Exception is ignored

	    if (Debug.ON) Debug.out(2,"DeadLockDetector: Checking for deadlock");

	    detectCycle();

	    if (_graf.size() > 0) {
		if (Debug.ON) Debug.out(2, toString());
	    }
	    
	    // Assumes the server's lock manager is set; a null one would throw here.
	    LockManager lm = TSServer.getLockMgr();
	    if (Debug.ON) Debug.out(2, lm.toString());
	}// end of for ever
    }// end of run()
    

    public synchronized String toString()
    { 
	StringBuffer sb = new StringBuffer(); 

	for (Enumeration e = _graf.elements(); e.hasMoreElements();) { 
	    GraphNode node = (GraphNode) e.nextElement();
	    sb.append(new StringBuffer(node.toString()).append("\n").toString());
	}
	return sb.toString();
    }// end of toString();

}// end of class WaitGraph
