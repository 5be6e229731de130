package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.Range;

/**
 * An iterator for returning successive elements from an
 * index which have keys that match the search value or range
 * given.
 **/

public class ScanBlock {
  Object _searchValue;
  Range _range;
  TTreeRoot _root;
  TSMMDB _tsMMDB;
  TTreeNode _currentNode;
  int _mark;
  int _lastState;
  boolean _done;

  /**
   * A Range starts a range scan; any other value starts an equality scan that is done at once when
   * the key is absent.
   */
  public ScanBlock(Object searchValue_, TTreeRoot root_)
         throws TupleSpaceException  {
    _root = root_;
    _tsMMDB = _root._tsMMDB;

    if(searchValue_ instanceof Range){
      initRangeScan((Range)searchValue_);
    }
    else{
      _searchValue = searchValue_;
      _range = null;
      SearchStruct searchStruct =
            _root.tTreeSearch(_searchValue);
      _currentNode = searchStruct._markNode;
      if(searchStruct._found) {
        _lastState = _currentNode._updateCount;
      }
      else {
        _lastState = 0;	// arbitrary
      }

      _mark = searchStruct._mark;
      _done = !searchStruct._found;
    }
  }

  /** Move to the next node of the tree. **/
  private boolean getNextNode() {
    // Advances to the in-order successor: the leftmost node of the right subtree, else the first
    // ancestor reached from a left child.
    if(_currentNode._rightChild != null) {
      _currentNode = _currentNode._rightChild;
      while (_currentNode._leftChild != null) {
		_currentNode = _currentNode._leftChild;
      }
    } else {
      TTreeNode parent;
      while (((parent = _currentNode._parent) != null) &&
             (parent._rightChild == _currentNode)) {
	_currentNode = parent;
      }
      // Running out of ancestors means the end of the tree; true is returned so the caller marks
      // the scan done.
      if (parent == null) {
	_currentNode = null;
		return true;
      	}
      	_currentNode = parent;
    }

    // Element positions in a node begin at 1.
    _mark = 1;
    _lastState = _currentNode._updateCount;
    return false;
  }

  /** Get the next tuple in the chain of matches. **/
  public ResultTuple getNextTuple() {
    if (_done) return null;

    // make sure the node hasn't changed underneath us
    if(_lastState != _currentNode._updateCount){
      Debug.out("ScanBlock.getNextTuple(): " + _lastState + " !+ " +
         _currentNode._updateCount);
      return null;
    }
    MMTupleID currentTID = _currentNode.tNodeGetElement(_mark);
    try {
      if (_range == null) {
		_done = _root._keySpec.compare(_searchValue,currentTID) != 0;
      } else if (_range.getUpper()!=null) {
		// The scan continues only while the upper bound is strictly greater, so the upper bound is
		// excluded. A null upper bound means no limit.
		_done = _root._keySpec.compare(_range.getUpper(),currentTID) != 1;
		// continue until we reach the last tuple in the range
      }
    } catch (Exception e) {
	Debug.out(e);
	_done = true;
	return null;
    }
    if (_done) return null;	// the tuple mark pts at is not within the range

    _mark++;
    // The cursor is advanced before the tuple is fetched, so the next call already points past it.
    if (_mark > _currentNode.tNodeCount() && !_done) {
      _done = getNextNode();
    }

    SuperTuple currTuple =
         _tsMMDB.fetchTuple(currentTID);

    ResultTuple retval = new ResultTuple(currentTID, currTuple);
    return retval;
  }

  /** Move to the starting chain of items that are matched
    * by range_, and set up the internal state so that the
    * next successive call to getNextTuple() will be the first
    * in the range.
    **/
  private void initRangeScan(Range range_) throws TupleSpaceException {
    _range = range_;
    _searchValue = null;

    SearchStruct searchStruct = _root.tTreeSearch(_range.getLower());

    // Every entry equal to the lower bound is skipped, so the lower bound is excluded as well.
    if (searchStruct._found) {
      // skip past all entries equal to the lower bound
      ScanBlock scanner = new ScanBlock(range_.getLower(), _root);
      while (scanner.getNextTuple() != null);

      _mark = scanner._mark;
      _currentNode = scanner._currentNode;
      _lastState = scanner._lastState;
      if (_currentNode == null) {	// no more nodes
	      _done = true;
	      return;
      }
    } else {	// the exact tuple isn't here
      // lets just start at the key we're at
      _currentNode = searchStruct._markNode;
      if (_currentNode == null) {	// empty tree
	_done = true;
	return;
      }
      _lastState = _currentNode._updateCount;
      // The search mark is the position just below the key, so the first candidate is the next
      // one.
      _mark = searchStruct._mark + 1;

      if (_mark > _currentNode.tNodeCount() && !_done) {
	_done = getNextNode();
      }

      if (_done) return;	// all nodes contain less than range
    }
    // the current result is < start of range, need to see if > end of range
    // unless of course its the end of the tree
    if (_range.getUpper()!=null) {
      MMTupleID currentTID = _currentNode.tNodeGetElement(_mark);
      _done = (_root._keySpec.compare(_range.getUpper(),currentTID) != 1);
    }
  }
}
