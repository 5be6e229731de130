package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

/**
 * This class implements a T-Tree collection.
 */
public class TTreeRoot {
    int _nodeCount = 0;
    int _itemCount = 0;
    int _vals = 0;
    TTreeNode _root;
    boolean _unique; 				//Indicate whether this set of index columns is unique
    KeySpec _keySpec;
    int _freeNodeCount;
    TTreeNode _freeList;
    TSMMDB _tsMMDB;
    String _indexName;
    /**
     * Cap on how many released nodes are kept for reuse; a node freed while the list already holds
     * 50 is simply not kept.
     */
    static final int _MAX_FREE = 50;
    /**
     * Largest number of items one node holds. Insert overflows past it, and delete merges two
     * nodes only when their combined count stays within it.
     */
    static final int _MAX_ITEMS = 60;
    /**
     * Delete case 2 removes straight from a bounding node only while it holds more than this many
     * items. At this count or fewer, the node is refilled from the overflow node instead.
     */
    static final int _MIN_ITEMS = 58;
    /**
     * compare results are tested against these same three constants (less, equal, greater), so
     * they must stay -1, 0 and 1.
     */
    static final int _LEFT_LONGER = -1;
    static final int _EVEN = 0;
    static final int _RIGHT_LONGER = 1;
    /**
     * Element slots are counted from 1. Search and delete case 2.2 read slot _MAX as the node's
     * largest item, so any change to a node's items must leave that slot correct before the next
     * search.
     */
    static final int _MIN=1;
    static final int _MAX=60;
    /**
     * These are only compared for equality as direction tags. The values just need to be distinct
     * from each other.
     */
    static final int _LEFT = 77;
    static final int _RIGHT = 88;
    static final int _DESCENDING_ORDER = 111;
    static final int _ASCENDING_ORDER= 222;

    /**
     * Constructor
     */
    public TTreeRoot(Class keyClass_, String indexName_, TSMMDB tsMMDB_, boolean isUnique_ ) throws TupleSpaceException {
        _tsMMDB = tsMMDB_;
        _root = null;
        _unique = isUnique_;
        _freeNodeCount = 0;
        _freeList = null;
        // The key spec extracts and compares key values for every search, insert and delete on
        // this index.
        _keySpec = new KeySpec ( keyClass_, _tsMMDB, indexName_ );
    }

    /**
     * This method adds a TTreeNode to the free list, which is a repository of
     * TTreeNodes that have been previously used but are now free for use again.
     */
    public void freeTTreeNode(TTreeNode tNode_) {
        // Once the list is full the node is dropped rather than linked in, and _freeNodeCount
        // stays at _MAX_FREE.
        if ( _freeNodeCount < _MAX_FREE ) {
            // The free list is chained through _parent, so a node must already be unlinked from
            // the tree before it is freed.
            tNode_._parent = _freeList;
            _freeList  = tNode_;
            _freeNodeCount ++;
        }
    }

    /**
     * This method returns a Vector of the tuple IDs of the tuples in the MM DB
     * which match a particular key value.
     *
     * @param keyTuple is a tuple whose value for the key is the same key as the key value we're searching for
     * @return a Vector of the tuples that match the key
     */
    public Vector getAllOccurrences(SuperTuple keyTuple ) throws TupleSpaceException, TSMMDBException {
        Object keyVal = _keySpec.getKeyValue(keyTuple);
        ScanBlock scanBlk = openScanBlock ( keyVal );
        ResultTuple resultTuple = null;
        Vector result = new Vector();
        while ( ! ((resultTuple = scanBlk.getNextTuple()) == null) ) {
            // The vector holds the _tupleID of each result, not the result itself. It is empty
            // when the first getNextTuple call returns null.
            result.addElement(resultTuple._tupleID);
        }
        return result;
    }
	
    /**
     * @return the number of items in the tree
     */
    public int getItemCount() {
        // This is the running counter kept by insert and delete. getTotalItemCount recounts from
        // the nodes instead, and delete requires the two to agree.
        int itemCount = _itemCount;
        return itemCount;
    }

    /**
     * @return the keySpec associated with this tree
     */
    public KeySpec getKeySpec() {
        return _keySpec;
    }

    /**
     * @return the number of nodes in the tree
     */
    public int getNodeCount() {
        int nodeCount = _nodeCount;
        return nodeCount;
    }

    /**
     * @return the total number of items in the tree
     */
    public int getTotalItemCount() {
        // Only valid on a non-empty tree, since _root is dereferenced directly.
        int totalItemCount = _root.tNodeTotalCount();
        return totalItemCount;
    }

    /**
     * Creates a new tnode and initializes it with information from _freeList, if possible
     * When a tnode is newed, nodeCount is incremented.
     * @param parent_ is the parent of the new tree node
     * @param tid_ is a tupleid to place in the index
     * @return a new tnode
     */
    private TTreeNode newTTreeNode ( TTreeNode parent_, MMTupleID tid_  ) throws TSMMDBException {
        TTreeNode returnNode = null;
        if ( _freeNodeCount > 0 ) {
            // A positive count with an empty list means the count and the chain have diverged, so
            // this stops rather than hand out a null node.
            if ( _freeList == null ) {
                throw new TSMMDBIndexException("Problem with freelist");
            }
            returnNode = _freeList;
            _freeList = _freeList._parent;
            returnNode.initializeTNode (parent_, tid_);
            _freeNodeCount--;
        } 	else {
            returnNode = new TTreeNode( parent_, tid_ );
        }
        // A reused node is counted exactly like a new one, so _nodeCount tracks live nodes
        // whichever path supplied it.
        _nodeCount++;
        return returnNode;
    }

    /**
     *
     * @param searchValue_ is an object value with which to search the T-tree for an index key.
     * @return a scan block for searching the T-tree.
     */
    public ScanBlock openScanBlock ( Object searchValue_ ) throws TSMMDBException, TupleSpaceException {
        // The scan block starts from the same search tTreeSearch does for this value.
        return new ScanBlock( searchValue_, this);
    }

    /**
     * This method deletes an item from the T-Tree collection.
     * @param tid_ is the tupleid of the item to be deleted
     * @throws TSMMDBException if the item is not in the tree or the tree is inconsistent
     */
    public void tTreeDelete(MMTupleID tid_) throws TSMMDBException, TupleSpaceException {
        String rn = "tTreeDelete";
        TTreeNode p,q,g,c;
        TTreeNode markNode, overflowNode;
        Object keyVal = null;
        int indx = -1;
        SearchStruct searchStruct = null;
        int direction = _RIGHT;	//signifies which subtree of the parent has become shorter
        TTreeNode parent;

        // Refuses to delete from a tree whose counter and node totals already disagree.
        if (_root != null && _itemCount != _root.tNodeTotalCount()) {
            throw new TSMMDBIndexException("Consistency violation : ");
        }

        // Search for the node that contains the item
		
        if ((p = _root)==null) {
            throw new TSMMDBIndexException("No tree to search");
        }

        q = g = _root;
        keyVal = _keySpec.getKeyValue(tid_);

        // find the node to delete
        searchStruct = tTreeSearch( keyVal );

        if (searchStruct == null) {
            throw new TSMMDBIndexException("tTreeSearch returned null");
        }

        if (searchStruct._found == false) {
            Debug.out ( "searchStruct: mark " + searchStruct._mark + " marknode " + searchStruct._markNode + " overflow " + searchStruct._overFlowNode);
            throw new TSMMDBIndexException("tTreeSearch didn't find node - keyVal=" + keyVal);
        }

		/*
		 * If this is not a unique index, scan right down the tree to find the exact TID
		 */
        if (! _unique ) {
            // In a non-unique index the search lands on the first entry with an equal key. This
            // moves right until it reaches the entry holding this exact TID.
            searchStruct = SearchStruct.scanRightForTID(searchStruct, tid_, keyVal, this);
            if (searchStruct._found == false) {
                throw new TSMMDBIndexException ("The TID to be deleted was not found");
            }
        }

        overflowNode = searchStruct._overFlowNode;
        markNode = searchStruct._markNode;
        indx     = searchStruct._mark;

        // Leaving this block early skips the rebalancing
        done: {
            if (markNode == overflowNode) {

                /* case 1: item to be deleted is already in overflow node
                 */

                overflowNode.tNodeDeleteElement(indx);


                /* case 1.1: node is not at the end */

                if (overflowNode._rightChild != null) {

                    c = overflowNode._rightChild;	// right child of overflowNode

                    /* case 1.1.1: too many items to merge with the child, keep both nodes */
                    if ( (overflowNode.tNodeCount() + c.tNodeCount()) > _MAX_ITEMS) {
                        overflowNode.tNodeResetMaxElement();
                        break done;
                    } else {

                        /* case 1.1.2: merge the child up into the overflow node */
                        overflowNode.tNodeMergeUp ( this, c);
                        // One node fewer. Rebalancing starts at this node because its right
                        // subtree got shorter.
                        _nodeCount--;
                        p 		  = overflowNode;
                        parent    = p;
                        direction = _RIGHT;
                    }
                }

                /* case 1.2: leaf or half leaf */
                else {

                    /* case 1.2.1: If items remain in node, no node deletion */
                    if (overflowNode.tNodeCount() > 0 ) {
                        overflowNode.tNodeResetMaxElement();
                        break done;
                    }

                    /* case 1.2.2: If 0 items left, release overflow node */
                    else {
                        // With no parent the emptied node was the root. The tree becomes empty,
                        // parent stays null and the rebalancing loop does not run.
                        parent = overflowNode._parent;
                        if ( parent != null ) {		// Take care of the linking

                            if ( parent._leftChild == overflowNode ) {
                                parent._leftChild = null;
                                direction = _LEFT;
                            } else {
                                parent._rightChild = null;
                                direction = _RIGHT;
                            }

                        } else {
                            _root = null;			// if no parents left
                        }

                        _nodeCount--;
                        /**
                         * After a node is deleted, add it to the freelist
                         * for possible use later
                         */
                        freeTTreeNode(overflowNode);
                    }

                }

            }

            /* Case 2: item to be deleted is in a "bounding" node
             */

            else {

                /* Case 2.1:	If more than _MIN_ITEMS items in node
                                delete the target item
                                reset max element
                 */

                if (markNode.tNodeCount() > _MIN_ITEMS) {
                    markNode.tNodeDeleteElement(indx);
                    markNode.tNodeResetMaxElement();
                    break done;
                }

                /* Case 2.2:	Otherwise
                                slide the items before the target item right
                                set the min element to be the max of overflow node
                                drop that item from the overflow node
                 */
                else {
                    // The target is overwritten by shifting the earlier items one slot right. The
                    // freed first slot then takes the overflow node's largest item. markNode's
                    // count is left as is; the overflow node loses one.
                    markNode.tNodeSlideRight ( indx - 1 );
                    markNode._element[_MIN] = overflowNode._element[_MAX];
                    markNode.tNodeResetMaxElement();
                    overflowNode.tNodeDecrCount();

                    /*	Case 2.2.1:	If overflow internal node
                     */
                    if (overflowNode._leftChild != null) {

                        c = overflowNode._leftChild;	// left child of overflowNode

                        // Too many items to merge with the left child, keep both nodes
                        if ( (overflowNode.tNodeCount() + c.tNodeCount()) > _MAX_ITEMS ) {
                            overflowNode.tNodeResetMaxElement();
                            break done;
                        } else {

                            // The left child is merged in and rebalancing starts from c, with its
                            // left side shorter.
                            p = overflowNode;
                            parent = p._parent;
                            parent.tNodeMergeLeftChild (this, p, c);
                            _nodeCount--;
                            parent    = c;
                            direction = _LEFT;

                            // The item is already gone from the nodes but _itemCount is only
                            // decremented after the done block, hence the minus one.
                            if (_root != null && _itemCount - 1 != _root.tNodeTotalCount()) {
                                throw new TSMMDBIndexException("Consistency violation : ");
                            }

                        }
                    }

                    /*	Case 2.2.2:	If overflow leaf or overflow half-leaf
                     */

                    else {

                        /*	If more than 0 items left (but also leaf or half-leaf)
                         */

                        if (overflowNode.tNodeCount() > 0) {
                            overflowNode.tNodeResetMaxElement();
                            break done;
                        }
                        else 	{
                            if (_root != null && _itemCount - 1 != _root.tNodeTotalCount()) {
                                throw new TSMMDBIndexException("Consistency violation : ");
                            }

                            // overflowNode is reached by descending past markNode, so it always
                            // has a parent here.
                            parent = overflowNode._parent;
                            if ( parent._leftChild == overflowNode ) {
                                parent._leftChild = null;
                                direction = _LEFT;
                            } else {
                                parent._rightChild = null;
                                direction = _RIGHT;
                            }

                            _nodeCount--;

                            if (_root != null && _itemCount - 1 != _root.tNodeTotalCount()) {
                                throw new TSMMDBIndexException("Consistency violation : ");
                            }

                            /**
                             * After a node is deleted, add it to the freelist
                             * for possible use later
                             */

                            freeTTreeNode(overflowNode);
                        }
                    }
                }
            }


            // Same minus-one rule: the nodes have lost the item, the counter not yet.
            if (_root != null && _itemCount - 1 != _root.tNodeTotalCount()) {
                throw new TSMMDBIndexException("Consistency violation : ");
            }

            /* rebalance the tree, if exists */
		
            while (parent != null) {
                if (direction == _LEFT) {
                    // Parent leaned toward the shortened side, so it is now even but one level
                    // shorter itself, and the loop continues upward.
                    if ( parent._balance == _LEFT_LONGER ) {
                        /* case 1 */
                        parent._balance = _EVEN;
                        p  	   = parent;
                    } else if (parent._balance == _EVEN) {
                        /* case 2 */
                        parent._balance = _RIGHT_LONGER;
                        break;
                    } else { /* case 3 */
                        TTreeNode pb = parent._rightChild;
                        int b_balance = pb._balance;
                        // Single rotation: the right child pb rises to take parent's place.
                        if ( b_balance != _LEFT_LONGER ) {	/* case 3.1 */
                            TTreeNode node = parent._parent;
                            pb._parent = node;
                            p = node;
                            if ( p == null ) {
                                _root = pb;
                            } else if ( p._leftChild == parent) {
                                p._leftChild = pb;
                            } else {
                                p._rightChild = pb;
                            }
                            parent._rightChild = pb._leftChild;
                            if (pb._leftChild != null) {
                                pb._leftChild._parent = parent;
                            }
                            pb._leftChild = parent;
                            parent._parent = pb;
                            // With pb even the rotated subtree keeps its height, so rebalancing
                            // ends. Otherwise both become even, the subtree is one shorter, and
                            // the loop continues from pb.
                            if ( b_balance == _EVEN) {
                                pb._balance = _LEFT_LONGER;
                                break;
                            } else {
                                pb._balance = parent._balance = _EVEN;
                                p = pb;
                            }
                        }
                        else { // case 3.2
                            // Double rotation: pb's left child pc becomes the subtree root. The
                            // new balances of parent and pb follow from pc's old balance, and the
                            // subtree is one level shorter.
                            TTreeNode pc = pb._leftChild;
                            TTreeNode node = parent._parent;
                            pc._parent = node;
                            p = node;
                            if (p == null) {
                                _root = pc;
                            } else if ( p._leftChild == parent) {
                                p._leftChild = pc;
                            } else {
                                p._rightChild = pc;
                            }
                            int c_balance = pc._balance;
                            pb._leftChild = pc._rightChild;
                            if (pc._rightChild != null) {
                                pc._rightChild._parent = pb;
                            }
                            parent._rightChild = pc._leftChild;
                            if (pc._leftChild != null) {
                                pc._leftChild._parent = parent;
                            }
                            pc._rightChild = pb;
                            pb._parent = pc;
                            pc._leftChild = parent;
                            parent._parent = pc;
                            parent._balance = ((c_balance == _RIGHT_LONGER)?_LEFT_LONGER:_EVEN);
                            pb._balance = ((c_balance == _LEFT_LONGER)?_RIGHT_LONGER:_EVEN);
                            p = pc;
                            pc._balance = _EVEN;
                        }
                    }
                } else {
                    if (parent._balance == _RIGHT_LONGER) {
                        /* case 1 */
                        parent._balance = _EVEN;
                        p = parent;
                    }
                    else if (parent._balance == _EVEN) {
                        /* case 2 */
                        parent._balance  = _LEFT_LONGER;
                        break;
                    } else {	/* case 3 */
                        // Mirror of the left case: the left child pb rises.
                        TTreeNode pb = parent._leftChild;
                        int b_balance = pb._balance;
                        if ( b_balance != _RIGHT_LONGER ) {	/* case 3.1 */
                            TTreeNode node = parent._parent;
                            pb._parent = node;
                            p = node;
                            if ( p == null ) {
                                _root = pb;
                            } else if ( p._leftChild == parent) {
                                p._leftChild = pb;
                            } else {
                                p._rightChild = pb;
                            }
                            parent._leftChild = pb._rightChild;
                            if ( pb._rightChild != null) {
                                pb._rightChild._parent=parent;
                            }
                            pb._rightChild=parent;
                            parent._parent=pb;
                            if (b_balance==_EVEN)	{
                                pb._balance = _RIGHT_LONGER;
                                break;
                            } else {
                                pb._balance= parent._balance =_EVEN;
                                p = pb;
                            }
                        } else {	// case 3.2
                            // Mirror double rotation: pb's right child pc becomes the subtree
                            // root.
                            TTreeNode pc = pb._rightChild;
                            TTreeNode node = parent._parent;
                            pc._parent = node;
                            p = node;
                            if (p == null) {
                                _root = pc;
                            } else if (p._leftChild == parent) {
                                p._leftChild = pc;
                            } else {
                                p._rightChild = pc;
                            }
                            pb._rightChild = pc._leftChild;
                            if (pc._leftChild != null) {
                                pc._leftChild._parent = pb;
                            }
                            parent._leftChild = pc._rightChild;
                            if (pc._rightChild != null) {
                                pc._rightChild._parent = parent;
                            }
                            pc._leftChild   = pb;
                            pb._parent = pc;
                            pc._rightChild  = parent;
                            parent._parent  = pc;
                            int c_balance = pc._balance;
                            parent._balance = ((c_balance == _LEFT_LONGER)?_RIGHT_LONGER:_EVEN);
                            pb._balance = ((c_balance == _RIGHT_LONGER)?_LEFT_LONGER:_EVEN);
                            p = pc;
                            pc._balance = _EVEN;
                        }
                    }
                }
                // Move up one level and record which side of the new parent held the shortened
                // subtree.
                parent = p._parent;
                if (parent != null) {
                    if ( parent._leftChild == p ) {
                        direction = _LEFT;
                    } else {
                        direction = _RIGHT;
                    }
                }
            }
        }

        // Runs after the done block, so deletions that left it early are counted too.
        _itemCount--;

        if (_root != null && _itemCount != _root.tNodeTotalCount()) {
            throw new TSMMDBIndexException("Consistency violation : ");
        }

        return;
    }

    /**
     * This method finds a tid corresponding to a key value
     */
    public MMTupleID tTreeFind(SuperTuple keyTuple) throws TSMMDBException, TupleSpaceException {
        MMTupleID retTupID;
        /* Get the key value from the tuple of interest */
        Object keyVal = _keySpec.getKeyValue(keyTuple);
        SearchStruct searchStruct = tTreeSearch ( keyVal );
        if ( searchStruct == null ) {
            throw new TSMMDBIndexException( "tTreeSearch returned null SearchStruct" );
        }

        if (searchStruct._found) {
            // For a non-unique index this is the entry the search lands on, which need not be any
            // particular TID. A missing key throws rather than returning null.
            retTupID = searchStruct._markNode._element[searchStruct._mark];
            return retTupID;
        } 	else {
            throw new TSMMDBIndexException("Tuple not found in index");
        }

    }

    /**
     * This method finds a tid corresponding to a key value
     */
    public MMTupleID tTreeFind(Object keyVal_ ) throws TSMMDBException, TupleSpaceException {
        MMTupleID retTupID;
        SearchStruct searchStruct = tTreeSearch ( keyVal_ );
        if ( searchStruct == null ) {
            throw new TSMMDBIndexException( "tTreeSearch returned null SearchStruct" );
        }

        if (searchStruct._found) {
            retTupID = searchStruct._markNode._element[searchStruct._mark];
            return retTupID;
        } 	else {
            throw new TSMMDBIndexException("Tuple not found in index");
        }

    }



    /**
     * This method inserts a node into the T-Tree collection.
     * @param tid_ is the tupleID to be inserted into the index
     */
    public void tTreeInsert(MMTupleID tid_) throws TSMMDBException, TupleSpaceException {
        String rn = "tTreeInsert";
        TTreeNode p,q,g,w;
        TTreeNode markNode, overflowNode;
        Object keyVal = null;
        int indx = -1;
        SearchStruct searchStruct = null;

		/**
		 * If the tree is empty, insert an initial node into the tree
		 */

        if ((p = _root)==null) {
            // The first item creates the root node. No search or rebalancing is needed.
            _root = newTTreeNode ( null, tid_ );
        }

		/**
		 * Otherwise, we must search the tree for the insertion point
		 */

        else {

            keyVal = _keySpec.getKeyValue(tid_);
            q = g = _root;


            /* Search for the correct node */

            /*
             * Note, this will return the node at which to insert a new item (markNode) and
             * a possible overflow node (overflowNode).
			 */
            searchStruct = tTreeSearch(keyVal);


            // A duplicate key in a unique index is rejected before any node changes.
            if (_unique && searchStruct._found) {
                throw new TSMMDBIndexException(
                        "TTreeRoot: Duplicate Index Item in Unique index: " + _indexName);
            }


            overflowNode = searchStruct._overFlowNode;
            markNode = searchStruct._markNode;
            indx     = searchStruct._mark;
            if ( !searchStruct._found ) {
                // Counts inserts whose key was not already present.
                _vals++;
            }
            if (markNode == null) {

				/*
				 * Case (1): markNode is null.
				 * In this case, check if room in overflow
				 * node for a new item, if so, enterend new item into overflow node.
				 * If no room in overflow node, create a new node to rightchild of overflow node
				 * and enter new item into new node.
				 * This case happens if the tree is not empty and the new item is greater than
				 * all the values in the T-Tree.
				 */


                if (overflowNode.tNodeCount() < _MAX_ITEMS) {
                    // There is room in the current overflow node
                    overflowNode.tNodeEnterEnd ( tid_ );
                    // p stays null when no node was added, which skips rebalancing.
                    p = null;
                } 	else {
                    // Create new node to rightchild of overflow node
                    overflowNode._rightChild = newTTreeNode( overflowNode, tid_ );
                    p = overflowNode._rightChild;
                }
            }

            else if (markNode != overflowNode) {


                /*
                 * Case (2): markNode not null, but not equal to overflowNode
				 * In this case, it will be necessary to insert items into the overflow node and/or the
				 * mark node.
                 */

                if (indx < _MIN) {
                    /*
                     * case 2a: the new item belongs before the first item of markNode, so it is
                     * entered at the end of the overflow node, or into a new right child of the
                     * overflow node if that one is full.
					 */

                    overflowNode.tNodeUpdate();

                    if (overflowNode.tNodeCount() < _MAX_ITEMS) {
                        overflowNode.tNodeEnterEnd(tid_);
                        p = null;
                    }   else {
                        overflowNode._rightChild = newTTreeNode(overflowNode,tid_);
                        overflowNode.newTNodeAdded ( this, overflowNode._rightChild, tid_ );
                        p = overflowNode._rightChild;
                    }
                }

                else {
                    /*
                     * case 2b is where the value to be enterred is between min and max elements
					 * If markNode is full, put the element currently at location _MIN
					 * in the overflow node.  Then enter new element at indx.
					 */

                    if (markNode.tNodeRoomAvail() ) {
                        /* There is room in markNode, enter the new item there */

                        markNode.tNodeEnterRight ( tid_, indx );
                        p = null;
                    }
                    else {
                        // markNode is full, so its smallest item is pushed out to make room and
                        // ends up at the end of the overflow node or in a new right child.
                        MMTupleID item = null;

                        if (indx >= _MIN) {
                            item = markNode.tNodeData ( _MIN );
                            markNode.tNodeEnterLeft ( tid_, indx );
                        } 	else {
                            item = tid_;
                        }

                        /* If element _MIN can fit into overflow node, enter it at the end.
                         * Otherwise, create a new node and add that right of overflowNode */

                        if (overflowNode.tNodeRoomAvail()) {
                            overflowNode.tNodeEnterEnd ( item );
                            p = null;
                        } 	else  {
							/* Create new node */
                            overflowNode._rightChild = newTTreeNode (overflowNode, item);
                            overflowNode.newTNodeAdded ( this, overflowNode._rightChild, item );
                            p = overflowNode._rightChild;
                        }
                    }
                }
            }

			/*	Case (3) : markNode equals overflowNode.
			 *
			 */
            else {
                if (markNode.tNodeRoomAvail()) {
                    markNode.tNodeEnterRight ( tid_, indx );
                    p = null;
                }
                else {

                    // The full node pushes its smallest item into a new left child, which then
                    // needs rebalancing.
                    MMTupleID itemPassedDown = null;
                    if (indx >= _MIN) {
                        itemPassedDown = markNode.tNodeData ( _MIN );
                        markNode.tNodeEnterLeft ( tid_, indx );
                    } 	else {
                        itemPassedDown = tid_ ;
                    }

					/* Add a new node to the left of markNode */
                    markNode._leftChild = newTTreeNode ( overflowNode, itemPassedDown );
                    markNode.newTNodeAdded ( this, markNode._leftChild, itemPassedDown );
                    p = markNode._leftChild;
                }
            }


			/*	 Rebalance upward from the newly added node while it has a parent.
			 *	 p is null when no node was added.
			 */

            while (p != null && (w = p._parent) != null) {

				/* Insertion on left side of the wTNode
				 */

                if (w._leftChild==p) {

					/*	Case 1 : wTNode is right-longer  */

                    if (w._balance == _RIGHT_LONGER) {
                        // w leaned the other way and is now even with unchanged height, so nothing
                        // above changes.
                        w._balance = _EVEN;
                        break;
                    }

					/*	Case 2 : wTNode is even  */
                    else if (w._balance==_EVEN) {
                        // w was even and now leans left; its subtree grew, so the check continues
                        // at w's parent.
                        p         = w;
                        w._balance = _LEFT_LONGER;
                    }

                    /*	Case 3 : wTNode is left longer  */
                    else {

						/*	Case 3.1 single rotate
						 */
                        TTreeNode u = w._leftChild;
                        // Single rotation: u rises in place of w, and both end even.
                        if (u._balance == _LEFT_LONGER) {
                            TTreeNode node = w._parent;
                            u._parent = node;
                            p = node;
                            if ( p == null ) {
                                _root = u;
                            } else if ( p._leftChild == w) {
                                p._leftChild = u;
                            } else {
                                p._rightChild = u;
                            }

                            w._leftChild = u._rightChild;
                            if (u._rightChild != null) {
                                u._rightChild._parent = w;
                            }
                            u._rightChild = w;
                            w._parent = u;
                            w._balance = _EVEN;
                            w = u;
                        }

						/*	Case 3.2 double rotate	*/
                        else {
                            // Double rotation: u's right child v becomes the subtree root.
                            TTreeNode v = u._rightChild;

							/* If v is a leaf, move all but the max item of w into v
							 */

                            if ( v._leftChild == v._rightChild) {
                                // v has no children here (equal child links are both null). w's
                                // items except its largest are copied after v's own item, so v
                                // holds a full set as the new root and w keeps one. Example: w
                                // with 60 items and v with 1 leaves v with 60 and w with 1. Order
                                // holds because v lies in w's left subtree.
                                for ( int i = _MIN; i < w._itemCount; i++) {
                                    v._element[i+1] = w._element[i];
                                }
                                v._itemCount = w._itemCount;
                                v.tNodeResetMaxElement();
                                w._element[_MIN] = w._element[w._itemCount];
                                w._itemCount = 1;
                                w.tNodeResetMaxElement();
                            }

                            TTreeNode node = w._parent;
                            v._parent = node;
                            p = node;
                            if (p == null) {
                                _root = v;
                            } else if ( p._leftChild == w) {
                                p._leftChild = v;
                            } else {
                                p._rightChild = v;
                            }

                            w._leftChild = v._rightChild;
                            if (v._rightChild != null) {
                                v._rightChild._parent = w;
                            }

                            u._rightChild = v._leftChild;
                            if (v._leftChild != null) {
                                v._leftChild._parent = u;
                            }

                            v._leftChild  = u;
                            u._parent = v;
                            v._rightChild = w;
                            w._parent = v;

                            // The new balances of w and u follow from v's old balance before v is
                            // set even.
                            w._balance = (v._balance == _LEFT_LONGER)?_RIGHT_LONGER:_EVEN;
                            u._balance = (v._balance == _RIGHT_LONGER)?_LEFT_LONGER:_EVEN;
                            v._balance = _EVEN;

                            w = v;
                        }

						/*	The new root of this subtree is balanced. */
                        w._balance = _EVEN;
                        // After a rotation the subtree is back to its height before the insert, so
                        // no ancestor changes.
                        break;
                    }
                }

				/*	Insertion on right side of the wTNode
				 */

                else {

                    /*	Case 1 : wTNode is left-longer  */

                    if (w._balance == _LEFT_LONGER) {
                        w._balance  = _EVEN;
                        break;
                    }

					/*	Case 2 : wTNode is even  */

                    else if (w._balance == _EVEN) {
                        p         = w;
                        w._balance  = _RIGHT_LONGER;
                    }

                    /*	Case 3 : wTNode is right longer  */
                    else {
					/*	Case 3.1 single rotate	*/
                        TTreeNode u = w._rightChild;
                        if (u._balance==_RIGHT_LONGER) {
                            TTreeNode node = w._parent;
                            u._parent = node;
                            p = node;
                            if (p == null) {
                                _root = u;
                            } else if (p._leftChild == w) {
                                p._leftChild = u;
                            } else {
                                p._rightChild = u;
                            }
                            w._rightChild = u._leftChild;
                            if (u._leftChild != null) {
                                u._leftChild._parent = w;
                            }
                            u._leftChild = w;
                            w._parent = u;
                            w._balance = _EVEN;
                            w = u;
                        }

						/*	Case 3.2 double rotate	*/
                        else {
                            // Mirror double rotation: w's right child u has its left child v
                            // become the subtree root.
                            TTreeNode v = u._leftChild;

							/* If v is a leaf, move all but the max item of u into v
							 */

                            if ( v._leftChild == v._rightChild) {
                                // Same leaf case mirrored: v lies in u's left subtree, so u's
                                // items except its largest go after v's item and u keeps only its
                                // largest.
                                for ( int i = _MIN; i < u._itemCount; i++) {
                                    v._element[i+1] = u._element[i];
                                }
                                v._itemCount = u._itemCount;
                                v.tNodeResetMaxElement();
                                u._element[_MIN] = u._element[u._itemCount];
                                u._itemCount = 1;
                                u.tNodeResetMaxElement();
                            }

                            TTreeNode node = w._parent;
                            v._parent = node;
                            p = node;
                            if (p == null) {
                                _root = v;
                            } else if (p._leftChild == w) {
                                p._leftChild = v;
                            } else {
                                p._rightChild = v;
                            }

                            u._leftChild = v._rightChild;
                            if (v._rightChild != null) {
                                v._rightChild._parent = u;
                            }
                            w._rightChild = v._leftChild;
                            if (v._leftChild != null) {
                                v._leftChild._parent = w;
                            }
                            v._rightChild = u;
                            u._parent = v;
                            v._leftChild  = w;
                            w._parent = v;

                            w._balance = (v._balance == _RIGHT_LONGER)?_LEFT_LONGER:_EVEN;
                            u._balance = (v._balance == _LEFT_LONGER)?_RIGHT_LONGER:_EVEN;
                            v._balance = _EVEN;

                            w = v;
                        }

                        w._balance = _EVEN;
                        // Rotation restored the subtree height, so rebalancing ends.
                        break;
                    }

                }

            }
        }

		/**
		 * An item has been added to a node, so increment the item count
		 */
        _itemCount++;
    }

    /**
     * This method searches the T-Tree collection looking for a value as soon as that value is greater
     * or equal to a key value.
     * @param keyValue_ is the key value to search for
     * @return a search structure which contains the node at which to stop
     *
     * Note: The search structure may have a null markNode with non-null overflow node.
     */
    public SearchStruct tTreeSearch ( Object keyValue_ ) throws TupleSpaceException {
        TTreeNode markNode = null;
        TTreeNode p = null;
        SearchStruct retval = null;
        int left = _MIN;
        // right starts at 0 so the final range check passes when no markNode is found.
        int right = _MIN - 1;	//Note : init right to one less than min
        int c = 1;

		/*
		 * If the tree is empty, return a search structure with a null markNode, zero index,
		 * a null overFlowNode, and a found field set to false
		 */

        if ( (p = _root) == null) {
            retval = new SearchStruct (0,null,null,false);
            return retval;
        }

		/*
		 * If there are items in the tree, then find a node such that either (1) the node's max value
		 * equals the search value or (2) the node's max value is greater than the search value and
		 * its child is less than.
		 */

        while (true) {
            // A result of _RIGHT_LONGER means the key is greater than this node's largest item.
            c = _keySpec.compare ( keyValue_, p._element[_MAX]);
            // Search value more than current max ?
            if (c==_RIGHT_LONGER) {
                // Continue down right subtree ( p is now the right child of the old p)
                if (p._rightChild != null) {
                    // Stay going down the right subtree - next p is right child
                    p=p._rightChild;
                } else {
                    // Reached the end of the T-Tree, at a tnode, with no right child
                    break;
                }
            }

            // Current max is not less than the search value
            else {
				// markNode will be the last node whose max value is not less than
                // the value sought - i.e. the upper bound
                markNode = p;
                if (p._leftChild != null) {
                    p=p._leftChild;
                } else {
                    break;
                }
            }
        }

		/*
		 * If markNode is not null (a tnode has been found whose max value is >= the search value) then
		 * find the entry in markNode that closest matches the search value
		 */

        if ( markNode != null ) {

            left = _MIN;
            right = markNode._itemCount;
            retval = null;

			/*
			 * If the index is unique then a node to the left of the search value indicates that the search
			 * value does not exist in the index.  On the other hand, if the search value is found, then there
			 * can be no other occurrences of that value.
			 */

            if ( _unique ) {

				/*
				 * When searching, take the midpoint of the range between right and left.  If less than the
				 * search value, then search to the right.  Otherwise, search to the left.
				 */

                do {
                    // Example: left 1 and right 60 give middle 30.
                    int middle = (right + left) >> 1;
                    c = _keySpec.compare ( keyValue_, markNode.tNodeGetElement(middle));
                    if (c == _LEFT_LONGER) {
                        // If the key is absent, the loop ends with right on the last entry smaller
                        // than the key, or 0 when the key precedes every entry.
                        right = middle - 1;
                        // try the left side
                    } else if ( c==_RIGHT_LONGER ) {
                        left = middle +1;
                        // try the right side
                    } else {
						/* in the bull's eye */
                        right = middle;
                        break;
                    }
                } while ( left <= right );
            } else {
				/*
				 * If the index is not unique, narrow the range between left and right towards the
				 * leftmost entry that is not less than the search value.  right ends on that entry if
				 * it equals the search value, otherwise on the entry before it.
				 */
                do {
                    // This narrows to the leftmost entry not less than the key, so among
                    // duplicates the first one is found.
                    int middle = (right + left) >> 1;
                    c = _keySpec.compare(keyValue_, markNode.tNodeGetElement(middle));
                    if ( c==_RIGHT_LONGER ) { // keyValue_ > markNode.element[middle]
                        left = middle + 1;
                    } else if (middle == left) {
						// exact match
                        if (c == _EVEN) {
                            right = middle;
                        } else {
							// take item before the closest
                            right = middle-1;

                        }
                        break;
                    } else {
                        right = middle;
                    }
                } while ( left <= right );
            }
            // p, the last node visited, is returned as the overflow node. The found flag comes
            // from the last comparison made.
            retval = new SearchStruct (right, markNode, p, (c == _EVEN) );
        }
		/*
		 * if markNode is null, return a search struct with a null markNode and overFlowNode of
		 * p
		 */
        else {
            // No markNode means every step went right, so the key is greater than every item and p
            // is the rightmost node. left is still _MIN, giving mark 0.
            retval = new SearchStruct ( left-1, null, p, false );
        }

        // right never exceeds markNode's item count, so larger means a node holds more items than
        // its slots allow.
        if (right > _MAX) {
            throw new TSMMDBIndexException ("Index is greater than _MAX, I think that's bad.");
        }
        return retval;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append ( new StringBuffer("TTreeRoot: itemCount=")
				.append(_itemCount)
				.append("; nodeCount=").append(_nodeCount)
				.append("; vals=").append(_vals)
				.append("; ").toString() );
        if ( _root != null ) {
            sb.append (_root.toString());
        }
        return sb.toString();
    }


}
