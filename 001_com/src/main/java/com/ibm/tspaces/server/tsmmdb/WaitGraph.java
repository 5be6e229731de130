package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TSServerRuntimeException;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public class WaitGraph extends Thread implements TSLogTypes {

  // Adjacency data structure: one GraphNode per transaction ID.
  private Vector _graf = null;

  private Stack _stack = null;

  // Vector of booleans identical in size to the adjacency data structure.
  // Initialized to false, it marks each node as it is visited as true.
  private Vector _visited = null;

  private int _numNodes;

  public final static int _DEFAULT_TIMEOUT = 30; //30 seconds

  private int _timeout = _DEFAULT_TIMEOUT;

  private boolean _shutdown = false;

  private static String _className = "com.ibm.tspaces.server.tsmmdb.WaitGraph";

  private static TSLogger _logger = TSLogger.getLogger();

  private boolean _detected = false;

  static private final boolean LOCAL_DEBUG = false;

  private Vector _debugVector = null;

  private LockManager _lm = null;

  WaitGraph() {
    super("WaitGraph");
    _graf = new Vector();
    _stack = new Stack();
    _visited = new Vector();
    _numNodes = 0;
    _lm = (LockManager) TSReference.getRef(LockManager.class);
    int i;
    for (i = 0; i < _visited.size(); i++)
      _visited.setElementAt(Boolean.FALSE, i);

    Configuration config = (Configuration) TSReference.getRef(Configuration.class);

    if (config != null) {
      try {
        // DeadLockInterval is read in seconds. The current value stays as the fallback when the
        // key is absent.
        _timeout = config.getIntValue("Server", "DeadLockInterval", _timeout);
      }
      catch (ConfigException ce) {
        // A bad configuration value is logged, and the default of 30 seconds stays in effect.
        _logger.exception(516L, _className, "<init>", ce);
      }
    }
  }

  public void clearNodes() {
    // All graph changes lock the LockManager's _waitForGraph object, the same one buildWaitGraph
    // uses, so a rebuild and a search never interleave.
    synchronized (_lm._waitForGraph) {
      GraphNode currNode = null;
      for (int i = 0; i < _graf.size(); i++) {
        currNode = (GraphNode) _graf.elementAt(i);
        // Nodes stay and only edges are dropped. The next buildWaitGraph adds the current edges
        // back.
        currNode._outGoingEdges.removeAllElements();
      }
    }
  }

  public void addNode(int transID_) {
    // Synchronize on the LockManager's wait for graph.
    // See com.ibm.tspaces.server.tsmmdb.LockManager:buildWaitGraph()
    if (_lm == null) {
      _lm = (LockManager) TSReference.getRef(LockManager.class);
      if (_lm == null) {
        _logger.debug("???? LockManger problem");
        return;
      }
    }
    synchronized (_lm._waitForGraph) {
      GraphNode newNode = new GraphNode(transID_);
      _graf.addElement(newNode);
      // _visited grows in step with _graf, so a node's flag sits at the node's own index.
      _visited.addElement(new Boolean(false));
      _numNodes++;
    }
  }

  public void removeNode(int transID_) {
    //remove a node from the graph
    synchronized (_lm._waitForGraph) {
      GraphNode currNode = null;
      GraphNode deleteNode = null;

      if (TSLogger.traceOn) _logger.text(1056772L, _className,
                                         "removeNode", "RemoveNode " + transID_);

      int markIndex = getNodeIndex(transID_);
      // Removing an ID that is not in the graph is logged and changes nothing.
      if (markIndex == -1) {
        _logger.text(516L,
                     _className, "removeNode", "removeNode failed " +
                     transID_ + " not in graph");
        return;
      }
      deleteNode = (GraphNode) _graf.elementAt(markIndex);
      //check all outgoing edges
      for (int i = 0; i < _graf.size(); i++) {
        currNode = (GraphNode) _graf.elementAt(i);
        if (currNode._transID != transID_) {
          Vector outGoingEdges = currNode._outGoingEdges;
          for (int j = 0; j < outGoingEdges.size(); j++) {
            //remove each outgoing edge to the node that will be deleted
            Integer currEdge = (Integer) outGoingEdges.elementAt(j);
            if (currEdge.intValue() == transID_) {
              if (TSLogger.traceOn) _logger.text(1056772L, _className,
                                                 "removeNode",
                                                 "Removing edge to " + transID_);
              // Step j back before removing, because removal shifts the next element into slot j.
              // The loop's j++ then brings it back to the same slot, so adjacent duplicate edges
              // are both removed.
              j--;
              outGoingEdges.removeElement(currEdge);
            }
          } //end of for (j..)
        } //end of if current transID != transID_
      } //end of for all nodes in graph

      // Fetch the flag before removing the node, while markIndex still lines up _graf with
      // _visited. The two vectors must stay the same length.
      Boolean visitedFlag = (Boolean) _visited.elementAt(markIndex);
      //the node was found
      _graf.removeElement(deleteNode);
      _visited.removeElement(visitedFlag);
      _numNodes--;

      if (_graf.size() > 0)
        if (TSLogger.traceOn) _logger.text(1056772L, _className,
                "removeNode", "removeNode after: " + toString());
    } //end of synchronized(_lm._waitForGraph)
  } //end of removeNode()

  private int getNodeIndex(int transID_) {
    GraphNode node = null;
    Enumeration vEnum = _graf.elements();

    while (vEnum.hasMoreElements()) {
      node = (GraphNode) vEnum.nextElement();
      // Returns the position of the first node with this ID, or -1 when there is none.
      if (transID_ == node._transID) {
        return _graf.indexOf(node);
      }
    }
    return -1;
  }

  private boolean isValid(int transID_) {
    GraphNode node = null;
    Enumeration vEnum = _graf.elements();

    while (vEnum.hasMoreElements()) {
      node = (GraphNode) vEnum.nextElement();
      if (transID_ == node._transID) {
        return true;
      }
    }
    return false;
  }

  //
  // Add an edge from transaction one to transaction two,
  // recording the lock request that is waiting.
  //
  void addEdge(int transID_one_, int transID_two_, LockRequest lockRequest_) {
    synchronized (_lm._waitForGraph) {
      // Synchronize on the LockManager's wait for graph.
      // See com.ibm.tspaces.server.tsmmdb.LockManager:buildWaitGraph()
      if (!isValid(transID_two_)) {
        if (TSLogger.traceOn) _logger.text(4100L,
                                           _className, "addEdge",
                                           "Failed to add edge: " + transID_one_ +
                                           " to nonexistant edge " + transID_two_);
        return;
      }
      GraphNode node = null;

      Enumeration vEnum = _graf.elements();
      while (vEnum.hasMoreElements()) {
        node = (GraphNode) vEnum.nextElement();
        // Only the first node with a matching ID gets the edge; the break stops the scan after it.
        if (transID_one_ != node._transID) {
          continue;
        }
        else {
          if (TSLogger.traceOn) _logger.text(1056772L, _className,
                                             "addEdge", "Adding edge: " + transID_one_ +
                                             " to nonexistant edge " + transID_two_);
          node.addEdge(transID_two_, lockRequest_);
        }
        break;
      }
    }
  }

  void removeEdge(int transID_one_, int transID_two_) {
    synchronized (_lm._waitForGraph) {
      // Synchronize on the LockManager's wait for graph.
      // See com.ibm.tspaces.server.tsmmdb.LockManager:buildWaitGraph()
      GraphNode node = null;

      Enumeration vEnum = _graf.elements();
      while (vEnum.hasMoreElements()) {
        node = (GraphNode) vEnum.nextElement();
        if (transID_one_ != node._transID) {
          continue;
        }
        else {
          if (TSLogger.traceOn) _logger.text(1056772L, _className,
                                             "removeEdge", "Removing edge: " + transID_one_ +
                                             " to nonexistant edge " + transID_two_);
          node.removeEdge(transID_two_);
        }
        break;
      }
    }
  }

  //Depth-first search from every unvisited node.
  //If you come back to a node that is still on the stack you have a cycle;
  //the waiting request of that node is marked as deadlocked and
  //its waiting thread is interrupted.
  void detectCycle() {
    synchronized (_lm._waitForGraph) {
      // Synchronize on the LockManager's wait for graph.
      // See com.ibm.tspaces.server.tsmmdb.LockManager:buildWaitGraph()
      if (_numNodes == 0) {
        return;
      }
      Boolean flag;
      int j;
      // Start a DFS from every node not yet reached, so disconnected parts of the graph are also
      // checked.
      for (j = 0; j < _visited.size(); j++) {
        flag = (Boolean) _visited.elementAt(j);
        if (flag == false) {
          cycleExists(j);
        }
      }
      // Reset all flags so the next pass starts with every node unvisited.
      for (int i = 0; i < _visited.size(); i++) {
        _visited.setElementAt(Boolean.FALSE, i);
      }
    }
  } //end of detectCycle

  /**
   * Check for deadlock rooted at the given element
   */
  private void cycleExists(int ndx_) {
    int index;
    int tid;
    if (TSLogger.traceOn) _logger.text(270340L, _className,
                                       "cycleExists", "checking Index(" + ndx_ + ") for Deadlock cycles");

    GraphNode curr_node = (GraphNode) _graf.elementAt(ndx_);
    _stack.push(curr_node);
    _visited.setElementAt(Boolean.TRUE, _graf.indexOf(curr_node));

    Vector edges = curr_node._outGoingEdges;
    Integer node;
    Enumeration e = edges.elements();
    while (e.hasMoreElements()) {
      node = (Integer) e.nextElement();
      tid = node.intValue();
      index = getNodeIndex(tid);
      if (index == -1) {
        _logger.text(4612L, _className, "cycleExists", "ERROR: index invalid!");
        _logger.text(4612L, _className, "cycleExists", _graf.toString());
        _logger.text(4612L, _className, "cycleExists", curr_node.toString());
        // Every edge must name a transaction that has a node. An edge to an unknown ID breaks that
        // rule and aborts the whole detection pass with an exception.
        throw new TSServerRuntimeException("CycleDetectorIndex", new Integer(index), new Integer(tid), new Integer(ndx_));
      }
      Boolean visited = (Boolean) _visited.elementAt(index);
      if (visited == false) {
        // The recursion depth can reach the length of the longest wait chain.
        cycleExists(index);
      }
      else { //check if this node is still on the stack
        // A repeat visit only means a cycle when the target is still on the DFS stack, that is, on
        // the current path. A node finished in an earlier branch is visited but no longer stacked.
        if (_stack.indexOf(_graf.elementAt(index)) != -1) {
          GraphNode trans;
          // Pop the path back down to the revisited node. Every popped node lies on the cycle, and
          // the pop stops once the node with tid has been removed.
          while (!_stack.empty()) {
            trans = (GraphNode) _stack.pop();
            if (TSLogger.traceOn) _logger.text(1056772L, _className,
                                               "cycleExists", "Deadlock detected. Transaction deadlocked : " +
                                               trans._transID);
            if (trans._transID == tid) {
              break;
            }
          } //end of while
          // Only the request of the node the cycle closed on gets lock mode 5 and an interrupt.
          // The other members of the cycle are left waiting.
          GraphNode abortNode = (GraphNode) _graf.elementAt(index);
          abortNode._waitingRequest._lockMode = 5;
          Thread t = abortNode._waitingRequest._thread;
          if (t != null) {
            if (TSLogger.traceOn) _logger.text(270340L, _className,
                                               "cycleExists", "Interrupt Thread for Transaction " +
                                               abortNode._transID + " Thread " + t.getName());
            t.interrupt();
          }
        } //end of if this node is still on the stack
      }
    } //end of while(e.hasMoreElements())

    //now remove this node from the stack
    if (!_stack.empty() && _stack.peek() == curr_node) {
      // Pop this node after all its edges are explored, so the stack holds only the current DFS
      // path. The guard skips the pop when the cycle handling above already removed this node.
      _stack.pop();
    }
  } //end of cycleExists()

  public void run() {
    // _timeout is in seconds and sleep takes milliseconds. The default 30 gives 30000.
    int interval = _timeout * 1000;
    if (TSLogger.traceOn) _logger.text(1056772L, _className,
                                       "run", "Deadlock detector: Run every " +
                                       interval + " seconds");
    try {
      TSServer tss = TSServer.getRef2();
      tss.started();
    }
    catch (Exception ex) {
      _logger.debug(ex, "WaitForGraph: Run() -- initialization problems");
    }
    while (!_shutdown) {
      try {
        sleep(interval);
      }
      catch (InterruptedException intex) {
        // An interrupt without shutdown, as from special(), ends the sleep early and runs a check
        // right away.
        if (_shutdown) {
          return;
        }
      }
      if (TSLogger.traceOn) _logger.text(1056772L, _className, "run",
                                         "Deadlock Detector: Checking for DeadLock");
      _detected = false;
      // Old edges are cleared before the rebuild, so waits that have ended cannot leave stale
      // cycles behind.
      clearNodes();
      try {
        _lm.buildWaitGraph();
      }
      catch (Exception e) {
        _logger.debug(e, "WaitForGraph: Run() -- problem with building the Wait Graph");
      }
      detectCycle();
      if (_detected == true) {
        if (TSLogger.traceOn) _logger.text(4100L, _className, "run",
                                           "Status: " + toString());
        LockManager lm = (LockManager) TSReference.getRef(LockManager.class);
        if (TSLogger.traceOn) _logger.text(4100L, _className, "run",
                                           "LockManager Status: " + lm.toString());
      }
    } //end of while
  } //end of run()

  private void println(String value_) {
    System.out.println(value_);
  }

  public void shutdown() {
    _shutdown = true;
    // The interrupt wakes the sleeping thread so it sees _shutdown without waiting out the
    // interval.
    this.interrupt();
  }

  public void special() {
    this.interrupt();
  }

  /**
   * Print out the Wait For Graph
   */
  public synchronized String toString() {
    StringBuffer sb = new StringBuffer();
    Enumeration e = _graf.elements();
    GraphNode node;
    while (e.hasMoreElements()) {
      node = (GraphNode) e.nextElement();
      sb.append(node.toString() + "\n");
    }
    return sb.toString();
  }

  /**
   * Demo: four nodes with no edges, then the cycle 0<->1 and later the cycle 2<->3. Each cycle
   * should mark one request with lock mode 5.
   */
  static public void main(String argv[]) {
    WaitGraph G = new WaitGraph();
    G.addNode(0);
    G.addNode(1);
    G.addNode(2);
    G.addNode(3);
    Debug.out(0, G.toString());
    G.detectCycle();
    Thread t = Thread.currentThread();

    LockRequest lr1 = new LockRequest(0, 2, t);
    LockRequest lr2 = new LockRequest(0, 2, t);
    G.addEdge(0, 1, lr1);
    G.addEdge(1, 0, lr2);
    Debug.out(0, G.toString());
    G.detectCycle();

    G.addEdge(2, 3, lr1);
    G.addEdge(3, 2, lr2);
    G.detectCycle();
  }
}
