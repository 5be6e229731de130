/*
 * Holds one node of a T-tree index. The node stores up to 60 tuple IDs in slots 1 to _itemCount of
 * _element, and after each count change tNodeResetMaxElement copies the last filled slot into slot
 * 60. Parent and child links form the tree. The two merge methods move a node's IDs into a
 * neighbour, relink the tree, and hand the emptied node back to TTreeRoot to be freed.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleSpaceException;

public class TTreeNode {
	int _updateCount;
	int _balance;
	int _itemCount;
	TTreeNode _leftChild;
	TTreeNode _rightChild;
	TTreeNode _parent;
	/**
	 * There are 61 slots so that indices 1 to 60 exist; the shown methods never write slot 0.
	 */
	MMTupleID _element[];

    public TTreeNode() {
        _updateCount = 0;
        _balance = 0;
        _itemCount = 0;
        _leftChild = null;
        _rightChild = null;
        _parent = null;
        _element = new MMTupleID[61];
    }
	
	public TTreeNode(TTreeNode parent_, MMTupleID tid_)
	{
        _element = new MMTupleID[61];
        initializeTNode(parent_, tid_);
	}

    /**
     * Reinitializes the node.
     */
    public void initializeTNode() {
        _updateCount = 1;
        _balance = 0;
        _itemCount = 0;
        _leftChild = null;
        _rightChild = null;
        _parent = null;

        for (int i = 0; i < 60; i++) {
            _element[i] = null;
        }
     
    }

	public void initializeTNode(TTreeNode parent_, MMTupleID tid_)
    {
		_updateCount = 1;
		_balance = 0;
		_itemCount = 1;
		_leftChild = null;
		_rightChild = null;
		_parent = parent_;

		for (int i = 0; i < 60; i++) {
			_element[i] = null;
		}
        
        // The first ID goes in slot 1, matching an _itemCount of 1, and the reset copies it into
        // slot 60.
        _element[1] = tid_;
        tNodeResetMaxElement();
	}

	/**
     * Notification that a new node was added; does nothing here.
     */
    public void newTNodeAdded(TTreeRoot root_p, TTreeNode node_p,
                              MMTupleID rec_id_p) throws TupleSpaceException
    {
		return;
    }

	public int tNodeCount()
    {
		return (_itemCount);
	}

	public MMTupleID tNodeData(int x)
    {
		return (_element[x]);
	}
    
    public void tNodeDecrCount()
    {
        _itemCount--;
        tNodeResetMaxElement();
    }
    
    /**
     * Slots x+1 to _itemCount move down one place. For example, with three items, deleting x=2
     * copies slot 3 into slot 2 and leaves a count of 2.
     */
    public void tNodeDeleteElement(int x)
    {
        for (int i = x; i < _itemCount; i++) {
            _element[i] = _element[i + 1];
        }
        _itemCount--;
        
        tNodeResetMaxElement();
    }
    
    /*
     * Add an element to the end of this node
     */
	public void tNodeEnterEnd(MMTupleID tid_)
    {
		_itemCount++;
		_element[_itemCount] = tid_;
		_updateCount++;

        tNodeResetMaxElement();      
	}
    
    /**
     * Slots 2 to x shift down to 1 to x-1 and the new ID lands in slot x, so the old slot 1 value
     * is overwritten. _itemCount and slot 60 are left unchanged.
     */
    public void tNodeEnterLeft(MMTupleID tupID, int x)
    {
        // Slide left remaining 
        for (int i = 1; i < x; i++) {
            _element[i] = _element[i + 1];
        }
        _element[x] = tupID;
    }

	/**
	 * The new ID goes just after position x. For example, with a count of 3 and x=1, the count
	 * becomes 4, slots 3 and 2 move to 4 and 3, and the ID fills slot 2.
	 */
	public void tNodeEnterRight(MMTupleID tupID, int x)
		throws TSMMDBIndexException {
		if (_itemCount >= 60) {
			throw new TSMMDBIndexException("Tried to add too many items to node");
		}

		_itemCount++;

		// Slide right rest of nodes 
		for (int i = _itemCount; i >= (x + 2); i--) {
			_element[i] = _element[i - 1];
		}

		_element[x + 1] = tupID;

        tNodeResetMaxElement();
	}
    
    public MMTupleID tNodeGetElement(int eltno)
    {
        return _element[eltno];
    }

	/**
	 * Here this node is the grandparent. The parent's IDs are appended after the child's, and the
	 * child takes the parent's place. No room check is made, so the two counts together must be at
	 * most 60.
	 */
	public void tNodeMergeLeftChild(TTreeRoot root_, TTreeNode parent_,
    									TTreeNode child_)
    {
		TTreeNode grand_parent = this;

		for (int i = 1; i <= parent_._itemCount; i++) {
			child_._element[child_._itemCount + i] = parent_._element[i];
		}

		child_._itemCount += parent_._itemCount;
        child_.tNodeResetMaxElement();
        
        if (grand_parent._leftChild == parent_) {
			grand_parent._leftChild = child_;
        } else {
			grand_parent._rightChild = child_;
        }
		child_._parent = grand_parent;
		child_._balance = -1;

		root_.freeTTreeNode(parent_);
	}

	/**
	 * The right child's IDs are appended to this node, then the child is unlinked and freed; the
	 * combined count must fit in 60 slots.
	 */
	public void tNodeMergeUp(TTreeRoot root_, TTreeNode child_)
	{
		TTreeNode parent = this;

		for (int i = 1; i <= child_._itemCount; i++) {
			parent._element[parent._itemCount + i] = child_._element[i];
		}
        
        parent._itemCount += child_._itemCount;
        parent.tNodeResetMaxElement();
        
		parent._rightChild = null;

		root_.freeTTreeNode(child_);

		parent._updateCount++;
	}

    /**
     * With an _itemCount of 0 this copies slot 0.
     */
    public void tNodeResetMaxElement()
    {
        // Place last element in max element
        _element[60] = _element[_itemCount];
    }
    
	public boolean tNodeRoomAvail()
    {
		return (_itemCount < 60);
	}
    
    /**
     * Slots 1 to pos each move up one, copied from the top down so that no value is overwritten
     * before it moves. The count is not changed.
     */
    public void tNodeSlideRight(int pos) throws TupleSpaceException
    {
        for (int x = pos; x >= 1; x--) {
            _element[x + 1] = _element[x];
        }

    }

	/**
	 * Counts IDs in this whole subtree by recursing into both children.
	 */
	public int tNodeTotalCount()
    {
		return (_itemCount + ((_leftChild != null) ? _leftChild
			.tNodeTotalCount() : 0) + ((_rightChild != null) ? _rightChild
			.tNodeTotalCount() : 0));
	}

	public void tNodeUpdate()
	{
		_updateCount++;
	}

    public String toString()
    {
        StringBuffer sb = new StringBuffer(100);
        sb.append("\nNode: " + _itemCount + " local items [");
        for (int i = 0; i < _itemCount; i++)
            sb.append(_element[i]+" ");
        sb.append("] left: ");
        sb.append(_leftChild);
        sb.append(" right: ");
        sb.append(_rightChild);
        sb.append("\n");
        return sb.toString();
    }
    
    public String toString(String spaces)
    {
        String retval =
          _itemCount + " local items \n" +
          spaces + "Left : " +( (_leftChild != null) ? _leftChild.toString(spaces + "  ") 
                                                                                : "null" ) + "\n" +
          spaces + "Right : " +( (_rightChild != null) ? _rightChild.toString(spaces + "  ")
                                                                                  : "null" );
        return retval;
    }
}
