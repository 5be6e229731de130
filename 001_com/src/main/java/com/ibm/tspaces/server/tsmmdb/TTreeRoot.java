package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.util.Vector;

public class TTreeRoot implements TSLogTypes
{
	static private TSLogger _log = TSLogger.getLogger();
	static private String _className = 
		"com.ibm.tspaces.server.tsmmdb.TTreeRoot";
	/**
	 * Number of nodes currently in use by the tree (nodes on the
	 * free list are not counted).
	 */
	int _nodeCount = 0;
	/**
	 * Total number of items managed by tree.
	 */
	int _itemCount = 0;
	/**
	 * Total number of distinct values for the key; duplicates
	 * in a non-unique keyspec are not counted.
	 */
	int _vals = 0;
	/**
	 * The top level t-tree node.
	 */
	TTreeNode _root;
	/**
	 * Whether key values in the T-tree must be unique.
	 */
	boolean _unique;
	/**
	 * The keyspec that tells how to extract known items from the supertuple
	 * to use as a key value in tree comparisons.
	 */
	KeySpec _keySpec;
	/**
	 * Number of t-tree nodes that are not currently being used but
	 * which are available for use by any t-tree node.
	 */
	int _freeNodeCount;
	/**
	 * A singly linked list of spare nodes, threaded through each node's _parent field.
	 */
	TTreeNode _freeList;
	/**
	 * Needed to get information about the super tuple that the
	 * T-Tree is tracking.  Used in key comparisons.
	 */
	TSMMDB _tsMMDB;
	/**
	 * Just used for error messages.  String name of this index
	 * used by error messages only.
	 */
	String _indexName;
	/**
	 * Maximum number of nodes in the T-Tree free list.
	 */
	static final int _MAX_FREE = 50;
	static final int _MAX_ITEMS = 60;
	/**
	 * A node holding _MIN_ITEMS or fewer borrows on delete instead of shrinking.
	 */
	static final int _MIN_ITEMS = _MAX_ITEMS - 2;
	/**
	 * contants used in algorithms to denote that 
	 * the left subtree is longer, the right subtree is longer, 
	 * or both are the same length. left and right refer to the
	 * subtrees of a t-tree node under consideration.
	 */
	static final int _LEFT_LONGER = -1;
	static final int _EVEN = 0;
	static final int _RIGHT_LONGER = 1;
	/**
	 * Bounds on array indices to test for when doing search.
	 */
	static final int _MIN = 1;
	/**
	 * Node element slots are 1-based. Slot _MAX is what tTreeSearch compares against, so code that
	 * changes a node's greatest element calls tNodeResetMaxElement.
	 */
	static final int _MAX = _MAX_ITEMS;
	/**
	 * Indication about whether child node is left or right
	 * of parent node.
	 */
	static final int _LEFT = 77;
	static final int _RIGHT = 88;
	/**
	 * indicate scan direction (i.e. descending vs. ascending order)
	 */
	static final int _DESCENDING_ORDER = 111; //'o'
	static final int _ASCENDING_ORDER  = 222;

	public TTreeRoot(Class keyClass, String indexName, TSMMDB tsMMDB,
		boolean isUnique) throws TupleSpaceException
	{
		_tsMMDB = tsMMDB;
		_root = null;
		_unique = isUnique;
		_freeNodeCount = 0;
		_freeList = null;
		_indexName = indexName;
		_keySpec = new KeySpec(keyClass, _tsMMDB, indexName);
	}

	public int getNodeCount()
	{
		return _nodeCount;
	}
	public int getItemCount()
	{
		return _itemCount;
	}
	public int getTotalItemCount()
	{
		// Calls into _root, which is null when the tree is empty.
		return _root.tNodeTotalCount();
	}
	public KeySpec getKeySpec()
	{
		return _keySpec;
	}
	/**
	 * Beyond _MAX_FREE spare nodes, the node is simply not kept. Its _parent is overwritten by the
	 * list link.
	 */
	public void freeTTreeNode(TTreeNode tNode)
	{
		if(_freeNodeCount < _MAX_FREE)
		{
			tNode._parent = _freeList;
			_freeList = tNode;
			_freeNodeCount++;
		}
	}
	private TTreeNode newTTreeNode(TTreeNode parent,
		                       MMTupleID tid) throws TSMMDBException
	{
		TTreeNode returnNode;
		// A positive count with an empty list means the free list and its counter have diverged.
		if(_freeNodeCount > 0)
		{
			if(_freeList == null)
				throw new TSMMDBIndexException("TTreeFreelistErr");
			returnNode = _freeList;
			_freeList = _freeList._parent;
			returnNode.initializeTNode(parent, tid);
			_freeNodeCount--;
		}
		else
			returnNode = new TTreeNode(parent, tid);
		// Counted whether the node is reused or newly built.
		_nodeCount++;
		return returnNode;
	}

	public void tTreeInsert(MMTupleID tid) 
		throws TSMMDBException, TupleSpaceException
	{
		final String rn = "tTreeInsert";
		TTreeNode p, p1, p2, p3, markNode;
		int mark, i;
		MMTupleID itemPassedDown;
		/*
		 * If the t-tree is not empty, then attempt to insert 
		 * the new item in the existing tree.
		 * Leaving the "rebalance" block early means no new node
		 * was added, so no rebalancing is needed.
		 */
		rebalance:
		if((p = _root) != null)
		{
			SearchStruct temp;
			TTreeNode root;
			root = _root;
			temp = tTreeSearch(_keySpec.getKeyValue(tid));
			if(_unique && temp._found)
				throw new TSMMDBIndexException("TTreeDupIndex",_indexName);
			p = temp._overFlowNode;
			markNode = temp._markNode;
			mark = temp._mark;
			// _vals grows only for a key value not already present.
			if(!temp._found) /* new value being added to index */
				_vals++;
			/*
			 * Three different situations are possible:
			 *
			 * 1. All inserts are over the MAX index value.  We will
			 *   create a new node as the right-child of the overflow node.
			 * 2. The tuple is added to a node between the two extremes.
			 *   In this case there is no possibility that we will create
			 *   a new leaf for the tuple.  The tuple will be added to 
			 *   either 1) the tNode where we exited the key value search,
			 *   2) the mark_node; or 3) the overflow node.
			 * 3) The overflow node is used as the right-child of the
			 *   mark node.
			 */
			/*
			 * A new child may be required off the overflow node.
			 */
			if(markNode==null)
			{
				// No node's greatest element reaches the key, so it is appended after the largest
				// values, at the end of p or in a new right child.
				if(p.tNodeCount() < _MAX_ITEMS)
				{
					p.tNodeEnterEnd(tid);
					break rebalance;
				}
				else
				{
					p._rightChild = newTTreeNode(p, tid);
					p = p._rightChild;
				}
			}
			/* 
			 * The mark node and the overflow node differ.
			 */
			else if(markNode != p)
			{
				// Mark 0 means the key sorts before every element of markNode, so it goes at the
				// end of p, which holds the values just below it.
				if(mark < _MIN)
				{
					p.tNodeUpdate();
					if(p.tNodeCount() < _MAX_ITEMS)
					{
						p.tNodeEnterEnd(tid);
						break rebalance;
					}
					else
					{
						p._rightChild = newTTreeNode(p, tid);
						p.newTNodeAdded(this, p._rightChild, tid);
						p = p._rightChild;
					}
				}
				else
				{
					if(markNode.tNodeRoomAvail())
					{
						markNode.tNodeEnterRight(tid, mark);
						break rebalance;
					}
					else
					{
						// markNode is full, so its smallest element is pushed down to the overflow
						// node. That node holds its predecessors, so order is preserved.
						if(mark >= _MIN)
						{
							itemPassedDown = markNode.tNodeData(_MIN);
							markNode.tNodeEnterLeft(tid, mark);
						}
						else
							itemPassedDown = tid;
						if(p.tNodeRoomAvail())
						{
							p.tNodeEnterEnd(itemPassedDown);
							break rebalance;
						}
						else
						{
							p._rightChild = newTTreeNode(p, itemPassedDown);
							p.newTNodeAdded(this, p._rightChild, itemPassedDown);
							p = p._rightChild;
						}
					}
				}
			}
			else /* markNode == p && need a new child node */
			{
				if(markNode.tNodeRoomAvail())
				{
					markNode.tNodeEnterRight(tid,mark);
					break rebalance;
				}
				else
				{
					if(mark >= _MIN)
					{
						itemPassedDown = markNode.tNodeData(_MIN);
						markNode.tNodeEnterLeft(tid,mark);
					}
					else
						itemPassedDown = tid;
					// The mark node is a leaf with no room, so the element pushed out starts a new
					// left child.
					markNode._leftChild = newTTreeNode(p, itemPassedDown);
					markNode.newTNodeAdded(this,markNode._leftChild,itemPassedDown);
					p = markNode._leftChild;
				}
			}
			// AVL retrace after a new node. It stops when a parent becomes even or after one
			// rotation, since either restores the subtree's previous height.
			while ((p1 = p._parent) != null)
			{
				if(p1._leftChild == p)
				{
					if(p1._balance == _RIGHT_LONGER)
					{
						p1._balance = _EVEN;
						break;
					}
					else if(p1._balance == _EVEN)
					{
						p = p1;
						p1._balance = _LEFT_LONGER;
					}
					else
					{
						p2 = p1._leftChild;
						if(p2._balance == _LEFT_LONGER)
						{
							// Single rotation: the left child p2 takes p1's place and p1 becomes
							// its right child.
							p = p1._parent;
							p2._parent = p;
							if(p == null)
								_root = p2;
							else if(p._leftChild == p1)
								p._leftChild = p2;
							else
								p._rightChild = p2;
							p1._leftChild = p2._rightChild;
							if(p2._rightChild != null)
								p2._rightChild._parent = p1;
							p2._rightChild = p1;
							p1._parent = p2;
							p1._balance = _EVEN;
							p1 = p2;
						}
						else /* p2._balance == _RIGHT_LONGER */
						{
							p3 = p2._rightChild;
							p = p1._parent;
							p3._parent = p;
							if(p == null)
								_root = p3;
							else if(p._leftChild == p1)
								p._leftChild = p3;
							else
								p._rightChild = p3;
							/* a leaf moving up is refilled from p1, which keeps
							 * only its last element */
							if(p3._leftChild == p3._rightChild)
							{
								// The leaf p3 moving up holds exactly one element, the one it was
								// created with, and keeps it in slot 1 while p1's items fill slots
								// 2 upward. For example, if p1 holds 5 items, p3 ends with its own
								// item plus p1's first 4, and p1 keeps only its 5th.
								for(i = 1; i < p1._itemCount; i++)
									p3._element[i+1] = p1._element[i];
								p3._itemCount = p1._itemCount;
								p3.tNodeResetMaxElement();
								p1._element[1] = p1._element[p1._itemCount];
								p1._itemCount = 1;
								p1.tNodeResetMaxElement();
							}
							p2._rightChild = p3._leftChild;
							if(p3._leftChild != null)
								p3._leftChild._parent = p2;
							p1._leftChild = p3._rightChild;
							if(p3._rightChild != null)
								p3._rightChild._parent = p1;
							p3._leftChild = p2;
							p2._parent = p3;
							p3._rightChild = p1;
							p1._parent = p3;
							// The final balances depend on which side of p3 was taller before the
							// double rotation.
							p1._balance = (p3._balance == _LEFT_LONGER ? _RIGHT_LONGER : _EVEN);
							p2._balance = (p3._balance == _RIGHT_LONGER ? _LEFT_LONGER : _EVEN);
							p1 = p3;
						}
						p1._balance = _EVEN;
						break;
					}
				}
				else /* p1._leftChild != p */
				{
					if(p1._balance == _LEFT_LONGER)
					{
						p1._balance = _EVEN;
						break;
					}
					else if(p1._balance == _EVEN)
					{
						p = p1;
						p1._balance = _RIGHT_LONGER;
					}
					else
					{
						p2 = p1._rightChild;
						if(p2._balance == _RIGHT_LONGER)
						{
							p = p1._parent;
							p2._parent = p;
							if(p == null)
								_root = p2;
							else if(p._leftChild == p1)
								p._leftChild = p2;
							else
								p._rightChild = p2;
							p1._rightChild = p2._leftChild;
							if(p2._leftChild != null)
								p2._leftChild._parent = p1;
							p2._leftChild = p1;
							p1._parent = p2;
							p1._balance = _EVEN;
							p1 = p2;
						}
						else /* p2._balance == _LEFT_LONGER */
						{
							p3 = p2._leftChild;
							p = p1._parent;
							p3._parent = p;
							if(p == null)
								_root = p3;
							else if(p._leftChild == p1)
								p._leftChild = p3;
							else
								p._rightChild = p3;
							/* a leaf moving up is refilled from p2, which keeps
							 * only its last element */
							if(p3._leftChild == p3._rightChild)
							{
								// Same refill as the left-side case, taken from p2. For example,
								// if p2 holds 5 items, p3 ends with 5 and p2 keeps only its last
								// one.
								for(i = 1; i < p2._itemCount; i++)
									p3._element[i+1] = p2._element[i];
								p3._itemCount = p2._itemCount;
								p3.tNodeResetMaxElement();
								p2._element[1] = p2._element[p2._itemCount];
								p2._itemCount = 1;
								p2.tNodeResetMaxElement();
							}
							p2._leftChild = p3._rightChild;
							if(p3._rightChild != null)
								p3._rightChild._parent = p2;
							p1._rightChild = p3._leftChild;
							if(p3._leftChild != null)
								p3._leftChild._parent = p1;
							p3._rightChild = p2;
							p2._parent = p3;
							p3._leftChild = p1;
							p1._parent = p3;
							// The final balances depend on which side of p3 was taller before the
							// double rotation.
							p1._balance = (p3._balance == _RIGHT_LONGER ? _LEFT_LONGER : _EVEN);
							p2._balance = (p3._balance == _LEFT_LONGER ? _RIGHT_LONGER : _EVEN);
							p1 = p3;
						}
						p1._balance = _EVEN;
						break;
					}
				}
			}
		}
		else
			_root = newTTreeNode(null, tid);
		// This runs for every successful insert, including those that leave through break
		// rebalance. A duplicate in a unique index throws before this point.
		_itemCount++;
	}
	
	public void tTreeDelete(MMTupleID tid) 
		throws TSMMDBException, TupleSpaceException
	{
		final String rn = "tTreeDelete";
		int mark, b_balance, c_balance;
		TTreeNode p, p1, p2, p3, markNode;
		SearchStruct searchStruct;
		Object keyVal;
		int direction = _RIGHT;  /* 77 = left; 88 = right */
		if(_root != null)
		{
			// Counts are checked before deleting so that a tree that is already inconsistent is
			// rejected unchanged.
			if(_itemCount != _root.tNodeTotalCount())
			{
				throw new TSMMDBIndexException("MMDBConsistencyViol");
			}
		}
		if((p = _root) == null)
			throw new TSMMDBIndexException("TTreeNull");
		{
			TTreeNode root;
			root = _root;
			keyVal = _keySpec.getKeyValue(tid);
			searchStruct = tTreeSearch(keyVal);
			if(searchStruct == null)
				throw new TSMMDBIndexException("TTreeSearchNull");
			if(!searchStruct._found)
			{
				_log.debug("searchStruct: mark "+searchStruct._mark+
					" marknode "+searchStruct._markNode+
					" overflow "+searchStruct._overFlowNode);

				throw new TSMMDBIndexException("TTreeSearchNotFound",
					keyVal);
			}
			/* if the table/index stores many rows with the same key 
			 * value, then some minor manipulation may be needed
			 * in order to find which of the rows is the one that
			 * is being deleted. 
			 */
			if(!_unique)
			{
				// tTreeSearch stops at the first equal key. Among duplicates, the entry with this
				// exact tid must be located before anything is removed.
				searchStruct = SearchStruct.scanRightForTID(searchStruct,
					tid, keyVal, this);
				if(!searchStruct._found)
				{
					throw new TSMMDBIndexException("TTreeTIDNotFound");
				}
			}
		}
		p = searchStruct._overFlowNode;
		markNode = searchStruct._markNode;
		mark = searchStruct._mark;
		/*
		 * Leaving the "rebalance" block early means the tree shape
		 * did not change, so no rebalancing is needed.
		 */
		rebalance:
		{
			if(markNode == p)  /* the mark node is the overflow node */
			{
				/*
				 * Get rid of the tuple and shift all other tuples 
				 * over left one position.
				 */
				p.tNodeDeleteElement(mark);
				if(p._rightChild == null)
				{
					if(p.tNodeCount() > 0)  /* leaf still has entries */
					{
						/* Update the overflow node's maximum value */
						p.tNodeResetMaxElement();
						break rebalance;
					}
					else /* leaf node is discarded */
					{
						// The node is empty and unlinked, and direction records which side of the
						// parent shrank.
						if((p1 = p._parent) != null)
						{
							if(p1._leftChild == p)
							{
								direction = _LEFT;
								p1._leftChild = null;
							}
							else
							{
								direction = _RIGHT;
								p1._rightChild = null;
							}
						}
						else
							_root = null;
						_nodeCount--;
						freeTTreeNode(p);
					}
				}
				else /* p.rightChild is defined */
				{
					p2 = p._rightChild;
					// If both nodes fit in one, for example 30 + 25 <= 60, the right child is
					// merged in and p's right side becomes shorter.
					if (p.tNodeCount() + p2.tNodeCount() <= _MAX_ITEMS)
					{
						p.tNodeMergeUp(this,p2);
						_nodeCount--;
						p1 = p;
						direction = _RIGHT;
					}
					else
					{
						p.tNodeResetMaxElement();
						break rebalance;
					}
				}	
			}
			else   /* mark node is not the overflow node, p == overflow node */
			{
				// Only a node holding more than _MIN_ITEMS loses the entry outright; otherwise it
				// keeps its count by borrowing from the overflow node below it.
				if(markNode.tNodeCount() > _MIN_ITEMS)
				{
					markNode.tNodeDeleteElement(mark);
					markNode.tNodeResetMaxElement();
					break rebalance;
				}
				else
				{
					/* the overflow node's greatest element moves into
					 * the mark node */
					markNode.tNodeSlideRight(mark-1);
					// Slot _MAX of the overflow node is compared as its greatest element, and all
					// of p's items sort before markNode's, so placing it in slot _MIN keeps
					// markNode ordered.
					markNode._element[_MIN] = p._element[_MAX];
					markNode.tNodeResetMaxElement();
					p.tNodeDecrCount();
					if(p._leftChild == null)  /* there is no left node */
					{
						if(p.tNodeCount() > 0)
						{
							p.tNodeResetMaxElement();
							break rebalance;
						}
						else /* there is no left child and count == 0 */
						{
							if(_root != null)
							{
								if(_itemCount-1!=_root.tNodeTotalCount())
									throw new TSMMDBIndexException("MMDBConsistencyViol");
							}
							// p lies below markNode, so it always has a parent here.
							p1 = p._parent;
							if(p1._leftChild == p)
							{
								direction = _LEFT;
								p1._leftChild = null;
							}
							else
							{
								direction = _RIGHT;
								p1._rightChild = null;
							}
							_nodeCount--;
							if(_root != null)
							{
								if(_itemCount-1!=_root.tNodeTotalCount())
									throw new TSMMDBIndexException("MMDBConsistencyViol");
							}
							freeTTreeNode(p);
						}
					}
					else /* there is a left child */
					{
						p3 = p._leftChild;
						if(p.tNodeCount() + p3.tNodeCount() <= _MAX_ITEMS)
						{
							p1 = p._parent;
							// p is merged with its left child p3, and retracing starts from p3.
							p1.tNodeMergeLeftChild(this,p,p3);
							_nodeCount--;
							p1 = p3;
							direction = _LEFT;
							if(_root != null)
							{
								if(_itemCount-1!=_root.tNodeTotalCount())
								{
									throw new TSMMDBIndexException("MMDBConsistencyViol");
								}
							}
						}
						else
						{
							p.tNodeResetMaxElement();
							break rebalance;
						}
					}
				}
			}
			// _itemCount is decremented only at the end, so the checks in between compare against
			// _itemCount-1.
			if(_root != null)
			{
				if(_itemCount-1!=_root.tNodeTotalCount())
				{
					throw new TSMMDBIndexException("MMDBConsistencyViol");
				}
			}
			/*
			 * At most, balancing is required in O(log n) places, based on
			 * the height of the tree.
			 */
			while (p1 != null)
			{
				// the left subtree has become shorter
				if(direction == _LEFT)
				{
					if(p1._balance == _LEFT_LONGER)
					{
						p1._balance = _EVEN;
						p = p1;
					}
					else if(p1._balance == _EVEN)
					{
						p1._balance = _RIGHT_LONGER;
						break;
					}
					else  /* p1._balance == _RIGHT_LONGER */
					{
						p2 = p1._rightChild;
						b_balance = p2._balance;
						if(b_balance != _LEFT_LONGER)
						{
							p = p1._parent;
							p2._parent = p;
							if(p == null)
								_root = p2;
							else if(p._leftChild == p1)
								p._leftChild = p2;
							else
								p._rightChild = p2;
							p1._rightChild = p2._leftChild;
							if(p2._leftChild != null)
								p2._leftChild._parent = p1;
							p2._leftChild = p1;
							p1._parent = p2;
							// If the sibling was even, the rotated subtree keeps its height, so
							// retracing ends here.
							if(b_balance == _EVEN)
							{
								p2._balance = _LEFT_LONGER;
								break;
							}
							p1._balance = _EVEN;
							p2._balance = _EVEN;
							p = p2;
						}
						else  /* b_balance == _LEFT_LONGER */
						{
							p3 = p2._leftChild;
							p = p1._parent;
							p3._parent = p;
							if(p == null)
								_root = p3;
							else if(p._leftChild == p1)
								p._leftChild = p3;
							else
								p._rightChild = p3;		
							c_balance = p3._balance;
							p2._leftChild = p3._rightChild;
							if(p3._rightChild != null)
								p3._rightChild._parent = p2;
							p1._rightChild = p3._leftChild;
							if(p3._leftChild != null)
								p3._leftChild._parent = p1;
							p3._rightChild = p2;
							p2._parent = p3;
							p3._leftChild = p1;
							p1._parent = p3;
							// The literals 1 and -1 equal _RIGHT_LONGER and _LEFT_LONGER.
							p1._balance = (c_balance==1 ? -1 : _EVEN);						
							p2._balance = (c_balance==_LEFT_LONGER ? 1 : _EVEN);
							p3._balance = _EVEN;
							p = p3;
						}
					}
				}
				// the right subtree has become shorter
				else /* direction == _RIGHT */
				{
					if(p1._balance == _RIGHT_LONGER)
					{
						p1._balance = _EVEN;
						p = p1;
					}
					else if(p1._balance == _EVEN)
					{
						p1._balance = _LEFT_LONGER;
						break;
					}
					else  /* p1._balance==_LEFT_LONGER */
					{
						p2 = p1._leftChild;
						b_balance = p2._balance;
						if(b_balance != _RIGHT_LONGER)
						{
							p = p1._parent;
							p2._parent = p;
							if(p == null)
								_root = p2;
							else if(p._leftChild == p1)
								p._leftChild = p2;
							else
								p._rightChild = p2;
							p1._leftChild = p2._rightChild;
							if (p2._rightChild != null)
								p2._rightChild._parent = p1;
							p1._parent = p2;
							p2._rightChild = p1;
							// If the sibling was even, the rotated subtree keeps its height, so
							// retracing ends here.
							if(b_balance == _EVEN)
							{
								p2._balance = _RIGHT_LONGER;
								break;
							}
							p1._balance = p2._balance = _EVEN;
							p = p2;
						}
						else /* b_balance == _RIGHT_LONGER */
						{
							p3 = p2._rightChild;
							p = p1._parent;
							p3._parent = p;
							if(p == null)
								_root = p3;
							else if(p._leftChild == p1)
								p._leftChild = p3;
							else
								p._rightChild = p3;
							c_balance = p3._balance;
							p1._leftChild = p3._rightChild;
							if(p3._rightChild != null)
								p3._rightChild._parent = p1;
							p2._rightChild = p3._leftChild;
							if(p3._leftChild != null)
								p3._leftChild._parent = p2;
							p3._leftChild = p2;
							p2._parent = p3;
							p3._rightChild = p1;
							p1._parent = p3;
							// The literals 1 and -1 equal _RIGHT_LONGER and _LEFT_LONGER.
							p1._balance = (c_balance == -1 ? 1 : _EVEN);
							p2._balance = (c_balance == 1 ? -1 : _EVEN);
							p3._balance = _EVEN;
							p = p3;
						}
					}
				}
				// The next step up records which side of the new p1 became shorter.
				if((p1 = p._parent) != null)
				{
					if(p1._leftChild == p)
						direction = _LEFT;
					else
						direction = _RIGHT;
				}
			}
		}
		// This is reached only after the entry is removed; every failure above throws before the
		// counter changes.
		_itemCount--;
		if(_root != null)
		{
			if(_itemCount!=_root.tNodeTotalCount())
			{
				throw new TSMMDBIndexException("MMDBConsistencyViol");
			}
		}
	}
	
	/**
	 * Descends comparing the key with each node's greatest element. A node whose greatest element
	 * is not smaller becomes the mark node, and p ends as the last node visited. The result is not
	 * found with mark 0 on an empty tree, or when no node's greatest element reaches the key.
	 */
	public SearchStruct tTreeSearch(Object keyValue)	
		throws TupleSpaceException
	{
		SearchStruct retval;
		TTreeNode p, mark_node;
		int index, compareValue, left, mid;
		index = 0;
		left = _MIN;
		mark_node = null;
		p = _root;
		if(p == null)
			return new SearchStruct(0,null,null,false);
		for(;;)
		{
			compareValue = _keySpec.compare(keyValue, p._element[_MAX]);
			if (compareValue > 0)
			{
				if (p._rightChild != null)
					p = p._rightChild;
				else
					break;
			}
			else
			{
				mark_node = p;
				if (p._leftChild != null)
					p = p._leftChild;
				else
					break;
			}
		} /* end for(;;) */

		if(mark_node != null)
		{
			index = mark_node._itemCount;
			if(_unique)
			{
				do
				{
					mid = ((left+index)>>1);
					compareValue = _keySpec.compare(keyValue, 
						mark_node.tNodeGetElement(mid));
					if(compareValue < 0)
						index = mid - 1;
					else if (compareValue > 0)
						left = mid + 1;
					else /* compareValue == 0 */
					{
						index = mid;
						break;
					}
				} while (left <= index);
			}
			else /* keys can exist all in a cluster or on a leaf node */
			{
				// Non-unique keys narrow to the leftmost equal slot. Otherwise they stop at the
				// last smaller slot, which may be 0. For example, with 10,20,30, searching 20
				// gives 2 (found) and 15 gives 1.
				do
				{
					mid = ((left+index)>>1);
					compareValue = 
						_keySpec.compare(keyValue,
							mark_node.tNodeGetElement(mid));
					
					if (compareValue > 0)
						left = mid + 1;
					else /*compareValue <= 0*/
					{
						if (mid == left)
						{
							if(compareValue == 0)
								index = mid;
							else
								index = mid - 1;
							break;
						}
						index = mid;
					}
				} while (left <= index);
			}
			retval = new SearchStruct(index, mark_node, p, 
				(compareValue == 0 ? true : false) );
		}
		else /* mark_node == null */
			retval = new SearchStruct(0, null, p, false);

		// mark indexes node slots 1.._MAX_ITEMS, so a larger value means a node overran its
		// capacity.
		if(index > _MAX_ITEMS) {
			throw new TSMMDBIndexException("TTreeIndexTooLarge");
		}

		return(retval);
	}

	public ScanBlock openScanBlock(Object searchValue)
		throws TSMMDBException, TupleSpaceException
	{
		return new ScanBlock(searchValue, this);
	}
	
	/**
	 * Returns the tuple IDs of all entries in the index that have
	 * the same key value as the tuple that is provided.
	 */
	public Vector getAllOccurrences(SuperTuple keyTuple)
		throws TupleSpaceException, TSMMDBException
	{
		Object keyVal = _keySpec.getKeyValue(keyTuple);
		ScanBlock scanBlk = openScanBlock(keyVal);
		ResultTuple resultTuple = null;
		Vector result = new Vector();
		// Collects the tuple ids in the order the scan block returns them.
		while ((resultTuple = scanBlk.getNextTuple()) != null)
			result.addElement(resultTuple._mmTID);
		return result;
	}


	/**
	 * Return a tupleID that matches the given tuple's key
	 * values.
	 */
	public MMTupleID tTreeFind(SuperTuple keyTuple)
		throws TSMMDBException, TupleSpaceException
	{
		MMTupleID retTupID;
		/* Test whether the key_val is in the index */
		Object keyVal = _keySpec.getKeyValue(keyTuple);
		SearchStruct searchStruct = tTreeSearch(keyVal);
		if(searchStruct == null)
			throw new TSMMDBIndexException("TTreeNullSearchStruct");
		// For non-unique keys this returns the leftmost match in the mark node.
		if(searchStruct._found)
		{
			/* found a value for the key */
			retTupID = searchStruct._markNode._element[searchStruct._mark];
			return(retTupID);
		}
		throw new TSMMDBIndexException("TTreeTupleNF");
	}
	
	/**
	 * Return a tupleID that matches the given key
	 * values.
	 */
	public MMTupleID tTreeFind(Object keyVal)
		throws TSMMDBException, TupleSpaceException
	{
		MMTupleID retTupID;
		/* Test whether the key_val is in the index */
		SearchStruct searchStruct = tTreeSearch(keyVal);
		if(searchStruct == null)
			throw new TSMMDBIndexException("TTreeNullSearchStruct");
		if(searchStruct._found)
		{
			/* found a value for the key */
			retTupID = searchStruct._markNode._element[searchStruct._mark];
			return(retTupID);
		}
		throw new TSMMDBIndexException("TTreeTupleNF");
	}
	
	/**
	 * Return all information that we know about the
	 * t-tree in the format: "TTreeRoot: itemCount=_itemCount;
	 * nodeCount=_nodeCount; vals=_vals; ", followed by the
	 * toString() method of the root tNode.
	 */
	public String toString()
	{
		StringBuffer sb;
		sb = new StringBuffer();
		sb.append("TTreeRoot: itemCount=" + _itemCount + "; " +
			"nodeCount=" + _nodeCount + "; vals=" + _vals + "; ");
		if(_root != null)
			sb.append(_root.toString());
		return sb.toString();
	}

}
