/*
 * Holds one callback registration: the Callback with its command name, space name, argument tuple
 * and client ID, stored by CallbackThread under its sequence number.
 */
package com.ibm.tspaces;

class CallbackObject {

    Integer _seqNum; // the sequence number of the callback
    Callback _cb; // the Callback
    String _cmdName; // name of command
    SuperTuple _argTuple;
    String _tsName;
    /**
     * When true, CallbackThread runs the call on a fresh thread instead of inline.
     */
    boolean _newThread;
    String _clientID;

    public CallbackObject(Integer seqNum_, Callback cb_, String cmdName_, SuperTuple argTuple_, String tsName_, 
                          boolean newThread_, String clientID_) {
        _seqNum = seqNum_;
        _cb = cb_;
        _cmdName = cmdName_;
        _argTuple = argTuple_;
        _tsName = tsName_;
        _newThread = newThread_;
        _clientID = clientID_;
    }

	public String toString() {
   	    return ("CallbackObject: "+ _seqNum + ";" + _cmdName + ";" + _tsName + ";" + _argTuple + 
		";" + _clientID + ";" + _newThread);
	}
}
