package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleSpaceException;

/**
 * A return structure for the tree search methods.
 **/

public class SearchStruct {
  /** Offset to be returned. **/
  public int _mark;

  /** TTreeNode where mark_ seach was applied. **/
  public TTreeNode _markNode;

  /** TTreeNode which is last node visited when search was performed. **/
  public TTreeNode _overFlowNode;

  /** Whether the key sought was found. **/
  public boolean _found;

  public SearchStruct (int newMark, TTreeNode newMarkNode,
	TTreeNode newOverFlowNode, boolean newFound) {
    _mark = newMark;
    _markNode = newMarkNode;
    _overFlowNode = newOverFlowNode;
    _found = newFound;
  }

  /** Move to the next node of the tree. **/
  private static TTreeNode getNextNode(TTreeNode lastNode_) {
    TTreeNode currNode = lastNode_;

    if(currNode._rightChild != null) {
      currNode = currNode._rightChild;
      while (currNode._leftChild != null) {
	currNode = currNode._leftChild;
      }
    } else {
      TTreeNode parent = null;
      while (((parent = currNode._parent) != null) &&
             (parent._rightChild == currNode)) {
	currNode = parent;
      }
      currNode = parent;
    }
    // returns null when there is no next node
    return currNode;
  }


  /** Scan to the right of the match indicated by searchStruct_
    * until tid_ is found.
    **/
  public static SearchStruct scanRightForTID(SearchStruct searchStruct_, MMTupleID tid_, Object keyVal_, TTreeRoot root_)
  throws TupleSpaceException {
    // Finding a TID needs a key match to start from; when not found, the input is returned
    // unchanged.
    if (!searchStruct_._found) {
      System.out.println("scanRightForTID called on false searchStruct.");
      return searchStruct_;
    }
    int currMark = searchStruct_._mark;
    TTreeNode currNode = searchStruct_._markNode;
    TTreeNode currOverFlow = searchStruct_._overFlowNode;
    boolean done = false;
    while (!done &&
           !(currNode._element[currMark]).equals(tid_)){
      currMark++;
      if (currMark > currNode.tNodeCount()) {
        currNode = getNextNode(currNode);

        // The overflow node tracks the greatest node in the left subtree, or the node itself when
        // it has none.
        if(currNode != null && currNode._leftChild != null) {
          currOverFlow = currNode._leftChild;
          while (currOverFlow._rightChild != null) {
            currOverFlow = currOverFlow._rightChild;
          }
        }
        else {
          currOverFlow = currNode;
        }
        currMark =1;
      }
        // we scan until found or we run out of nodes to match
      done = (currNode == null || root_._keySpec.compare(keyVal_, currNode._element[currMark]) != 0);
    }

    return new SearchStruct(currMark,
                            currNode,
                            currOverFlow,
                            !done);
  }

  public String toString() {
	return "Mark: " + _mark + ", markNode: " + _markNode +
	 ", overFlowNode: " + _overFlowNode + "Found: " + _found;
  }
}
