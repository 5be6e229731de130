/*
 * Freed-slot marker linking to the next freed slot; -1 ends the chain.
 */
package com.ibm.tspaces.server.tssmalldb;

class EmptySlot {
    private int _nextEmpty;
	
	public EmptySlot() {
		_nextEmpty = -1;
	}
    
    EmptySlot(int slotNum_) {
    	_nextEmpty = slotNum_;
    }
    
    int nextIndex() {
    	return _nextEmpty;
    }
}
