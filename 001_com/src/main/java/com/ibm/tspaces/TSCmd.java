package com.ibm.tspaces;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Abstract class that defines the command method interface. 
 * To send a command to the tuple space server the client is using
 * TSCmd.command. Results of the command are then returned. If the command is
 * local (in process) the client is directly connected to the local tuple
 * space server. Otherwise when running in remote mode, the client is simply
 * passing the parameters to the tuple space server and is waiting for the
 * return value.
 */
public abstract class TSCmd {

	/**
	 * TSCommand variable
	 */
	public static final    int SEQ_NUM			= 0;

	/**
	 * TSCommand variable
	 */
	public static final    int CMD_TUP  		= 1;

	/**
	 * TSCommand variable
	 */
	public static final    int CLI_ID   		= 2;

	/**
	 * TSCommand variable
	 */
	public static final    int CMD_FLAG			= 3;

	/**
	 * EVENT_COMMAND_FLD - TSCommand variable
	 */
	public static final    int EVENT_COMMAND_FLD	= 0;

	/**
	 * EVENT_TUPLE_FLD - TSCommand variable
	 */
	public static final    int EVENT_TUPLE_FLD		= 1;

	/**
	 * EVENT_SEQ_FLD - TSCommand variable
	 */
	public static final    int EVENT_SEQ_FLD		= 2;

	/**
	 * EVENT_ACTION_FLD - TSCommand variable
	 */
	public static final    int EVENT_ACTION_FLD	= 3;

	/**
	 * EVENT_EAT_FLD - TSCommand variable
	 */
	public static final    int EVENT_EAT_FLD		= 4;

	/**
	 * String "anonymous"
	 */
	public static final    String _DEFAULT_USER = "anonymous";

	/**
	 * String ""
	 */
	public static final    String _DEFAULT_PASSWORD = "";

	/**
	 * TS_NAME - TSCommand variable
	 */
	public final static    int TS_NAME			= 0;

	/**
	 * TS_CMD - TSCommand variable
	 */
	public final static    int TS_CMD			= 1;

	/**
	 * TS_ARG - TSCommand variable
	 */
	public final static    int TS_ARG			= 2;

	/**
	 * TS_STATUS_CODE - TSCommand variable
	 */
	public final static    int TS_STATUS_CODE	= 0;

	/**
	 * TS_RETURN_VALUE - TSCommand variable
	 */
	public final static    int TS_RETURN_VALUE	= 1;

	/**
	 * String "Proxy" for use with the option method
	 * @see TSCmd.option(String, Object) method
	 */
	public final static String PROXY_OPTION = "Proxy";

	/**
	 * String "TSCmdImpl" for use with the option method
	 * @see TSCmd.option(String, Object) method
	 */
	public static final String OPT_TSCMD_IMPL = "TSCmdImpl";

	/**
	 * String "LOCAL"
	 */
	public static final String IMPL_LOCALHOST = "LOCAL";

	/**
	 * String "SOAP"
	 */
	public static final String IMPL_SOAPHOST  = "SOAP";

	/**
	 * Name for TSCmdLocalImpl class
	 */
	public static final String TSCMD_LOCAL_IMPL = "com.ibm.tspaces.TSCmdLocalImpl";

	/**
	 * Name for TSCmdSocketImpl class
	 */
	public static final String TSCMD_SOCKET_IMPL = "com.ibm.tspaces.TSCmdSocketImpl";

	/**
	 * Name for TSCmdSoapImpl class
	 */
	public static final String TSCMD_SOAP_IMPL = "com.ibm.tspaces.TSCmdSoapImpl";

	/**
	 * Name for TSCmdSimpleSocketImpl class
	 */
	public static final String TSCMD_SIMPLE_IMPL = "com.ibm.tspaces.TSCmdSimpleSocketImpl";

	/**
	 * Name for TSCmdSSLSocketImpl class
	 */
	public static final String TSCMD_SSLSOCKET_IMPL = "com.ibm.tspaces.TSCmdSSLSocketImpl";

	/**
	 * String "NORESET" for use with the option method
	 */
   public static final String NORESET = "NORESET";

   /**
    * Static, so both sizes are shared by every TSCmd in the JVM; the setters accept any int
    * without checking it.
    */
   public static int _receiveBufferSize = 0;
   public static int _sendBufferSize = 8192;

   /**
    * Guarded by the synchronized add, remove and get methods; getTupleSpaces returns this live
    * Vector, so callers who iterate it need their own locking.
    */
   protected Vector            _usingSpaces = new Vector(16);

   ConfigTuple _configuration = null;

   // Used by Tuplespace class, keeps track of tuplespaces associated with this TSCmd.
   synchronized void addTupleSpace( TupleSpace ts_ ) {
	   _usingSpaces.addElement( ts_ );
   }
   
   synchronized void removeTupleSpace( TupleSpace ts_ ) {
	   _usingSpaces.removeElement( ts_ );
   }

   // Obtain the set of tuplespaces currently associated with this TSCmd.
   public synchronized Vector getTupleSpaces() {
	   return _usingSpaces;
   }

   /**
    * Processes a single named option.
    * 
    * @param optionName_ String name of the option string
    * @param optionValue_ Object the value associated with the option
    * @return true if the option was recognized and processed
    */
   public abstract boolean option( String optionName_, Object optionValue_ );

   /**
    * This is the copy made before processed options were removed, so it still holds every field
    * that was passed in.
    */
   protected ConfigTuple getConfiguration() {
     return _configuration;
   }

   // Keeps a copy of the configuration and removes every field that option(String, Object) processed.
   protected void option( ConfigTuple configuration_) {
     if (configuration_ == null) {
       return;
     }
     // If cloning fails the stored configuration stays as before, possibly null, but the options
     // are still processed.
     try {
       _configuration = (ConfigTuple) configuration_.clone();
     } catch (CloneNotSupportedException e) {
     }
     Iterator it = configuration_.iterator();
     while( it.hasNext()) {
       Field f = (Field) it.next();
       String name = (String) f.getName();
       Serializable value = (Serializable) f.getValue();
       // Removal goes through the iterator, the only way to drop an element during this loop
       // without breaking the iteration.
       boolean processed = option(name, value);
       if (processed) {
         it.remove();
       }
     }
   }
   
   
/**
 * Sends a command to the tuple space server and returns its result.
 *
 * @param cmdString_ String command to be sent to the server
 * @param argTuple_ SuperTuple argument tuple buffer containing command arguments
 * @param tsName_ String the name of the TupleSpace
 * @param enclosingTransaction_ Transaction enclosing the current tuple space operation
 * @param timeout_ timeout specifying how long to wait for a response from server
 * @return SuperTuple
 * @exception TupleSpaceCommunicationException
 * @exception TupleSpaceClientException
 * @exception TupleSpaceServerException
 */
public abstract SuperTuple
command (	String 		cmdString_,
            SuperTuple 	argTuple_,
            String 		tsName_,
            Transaction	enclosingTransaction_,
            long		timeout_ )
	throws 	TupleSpaceCommunicationException, 
		   	TupleSpaceClientException, 
			TupleSpaceServerException;
			
/**
 * Close session.
 *
 */
public abstract void close();

/**
 * Register event with server.
 *
 */
public abstract void 
eventRegister(	int seq_, 
				Callback callback_, 
				String description_, 
				String tsName_, 
				boolean alwaysNewThread_ );

/**
 * Deregister event with server.
 *
 */
public abstract void 
eventDeRegister(	int seq_);

/**
 * Return false if the connection between the tuple server and
 * client has been severed.
 * 
 * @return boolean
 */
public abstract boolean isConnectionOK();

/**
 * Loops on the calling callback thread, handing each reply to the callback until stopped.
 */
public abstract void runCallback(CallbackThread callback_, boolean stop_);

public static final int getReceiveBufferSize() {
  return _receiveBufferSize;
}

public static final int getSendBufferSize() {
  return _sendBufferSize;
}

/**
 * Sets the value, in bytes, of the receive buffer size for communication.
 *
 * @param  i_ size, in bytes, of the receive buffer size for communication.
 */
public static final void setReceiveBufferSize(int i_){
	_receiveBufferSize=i_;
}

/**
 * Sets the value, in bytes, of the send buffer size for communication.
 *
 * @param  i_ size, in bytes, of the send buffer size for communication.
 */
public static final void setSendBufferSize(int i_){
	_sendBufferSize=i_;
}

}
