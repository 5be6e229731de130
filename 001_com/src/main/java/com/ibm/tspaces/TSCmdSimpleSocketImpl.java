package com.ibm.tspaces;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This object implements a <b>simplified</b> communication interface between 
 * client and server, based on a single socket. All communication takes place over
 * a single socket. This implementation uses the java.io.DataInputStream and 
 * java.io.DataOutputStream classes for 
 * simplified processing.
 * <p>
 * Requests from the client are written to the socket; replies from the server are
 * handled on a separate thread. Each request is registered as a waiter with its
 * sequence number, so that when the client receives a reply from the server, it
 * knows how to match the reply with its originating request.
 * 
 * @see TSCmdImpl for a more detailed explanation of how these TSCmdSocketImpl objects work.
 */
public class TSCmdSimpleSocketImpl extends TSCmdSocketImpl {

	/**
	 * Package constructor. 
	 * The tsPort_ parameter is ignored; this implementation always uses port 8204.
	 * @param tsServer_ server ID
	 * @param tsPort_ server port, ignored
	 * @param userName_ userName associated with this client
	 * @param password_ password (if any) used to identify this client
	 * @param key_ server key, for mapping multiple threads to a single set of connections
	 * @throws TupleSpaceException
	 */
	TSCmdSimpleSocketImpl(String tsServer_, Integer tsPort_, String userName_, String password_, String key_) throws TupleSpaceException
	{
		// The port argument is discarded and 8204 is always used, so a client of this
		// implementation cannot reach a server on another port.
		super(tsServer_, new Integer(8204), userName_, password_, key_);
	}
	
	/**
	 * Get the InputStream from the server connection and use it to create a DataInputStream,
	 * then read length-prefixed replies from the server and hand each one to the callback.
	 * 
	 */
	public void runCallback(CallbackThread callback_, boolean stop_){
		String status;
		Integer sequence;
		SuperTuple reply;	// unpacked reply
		boolean isEx;
		try{
			// First, initialize the InputStream
			try{
				// A failure here still falls through to the loop with stop_ set to true, so
				// nothing is read and the finally block runs.
				_in = new DataInputStream(new BufferedInputStream(_connect.getInputStream(),
					(getReceiveBufferSize() > 0) ? getReceiveBufferSize() : BUFSIZE));
			} catch (IOException ioe){
				Debug.out("CallbackThread: Unable to setup inputStream connection to Server.");
				if (TupleSpace._tsDebug)Debug.out(0,ioe);
				TSCmdSocketImpl.killConnection(_hostAndPort, ioe);
				callback_.doExceptionCallback(ioe);
				stop_ = true;
			}
			
			// wait at socket.read until server sends data
			while(!stop_)
				{
				Tuple replyTuple = null;
				try
					{
						// each reply is an int length followed by that many bytes of tuple text
						DataInputStream din = (DataInputStream)_in;
						// Wire format of a reply: a 4-byte big-endian length, then that many bytes
						// of the tuple text. This must match what the server writes.
						int len = din.readInt();
						byte[] buffer = readReplyBytes(din, len);
						// The bytes are decoded with the platform default charset, the same one
						// writeTuple uses to encode; both ends must share a charset for non-ASCII
						// text.
						replyTuple = (Tuple)SimpleTuple.toSuperTuple(new String(buffer));
						if (TupleSpace._tsDebug)Debug.out("CallbackThread: reply = "+replyTuple);
					}
				catch(EOFException eofe)
					{
					if (TupleSpace._tsDebug)Debug.out(0,"EOF: Socket was closed. Shutting down the connection for "+_hostAndPort);
					if (TupleSpace._tsDebug)Debug.out(0,eofe);
					if (_in != null)
						try{_in.close();} catch (IOException ioe){/* ignore */}
					_in = null;
					// shutdown is called only when stopping was not already requested, so an
					// orderly close is not reported as a failure.
					if (!stop_)
						{
							callback_.shutdown(new TupleSpaceCommunicationException("CB_SHUTDOWN",eofe));
							stop_ = true;
						}
					return;
					}
 				catch(SocketException se)
 					{
						if (TupleSpace._tsDebug)Debug.out(se);
 					  if (!stop_)
	 						{
	 							if (TupleSpace._tsDebug)Debug.out("CallbackThread: SocketException. Shutting down the connection for "+_hostAndPort);			
	 							if (TupleSpace._tsDebug)Debug.out(se);
	 							callback_.shutdown(new TupleSpaceCommunicationException("CB_SHUTDOWN",se.getMessage()));
	 								stop_ = true;
	 						}
	 						else
	 							Debug.out("CallbackThread: SocketException during shutdown.");
	 					if (_in != null)
							try{_in.close();} catch (IOException ioe){/* ignore */}
					 	_in = null;
	 					return;
 					}
 				catch(InterruptedIOException iioe)
 					{
 						if (TupleSpace._tsDebug)Debug.out(0,"Callbackthread: Timeout. "+iioe.getMessage());
 						// On a read timeout the caller is told once and the thread then ends; the
 						// connection itself is not killed here, unlike the IOException case.
 						callback_.doExceptionCallback(new TupleSpaceCommunicationException("TIMEOUT"));
 						stop_ = true;
 					}
 				catch(IOException ioe)
 					{
 						if (TupleSpace._tsDebug)Debug.out(ioe);
 						if (TupleSpace._tsDebug)Debug.out(0,"Callbackthread: IOException : "+ioe.getMessage());
 						if (TupleSpace._tsDebug)Debug.out(0,ioe);
 						TSCmdSocketImpl.killConnection(_hostAndPort, ioe);
 						stop_ = true;
 					}
				catch(Throwable e)
 					{
					Debug.out(0,"Callbackthread: ListenerThread was thrown a throwable exception, closing connection");	
					if (TupleSpace._tsDebug)Debug.out(0,e);
					TSCmdSocketImpl.killConnection(_hostAndPort, new TupleSpaceCommunicationException("CB_SHUTDOWN",e.getMessage()));
					stop_ = true;
 					}
				// Reached only after a successful read. Every failed read above sets stop_ or
				// returns, so replyTuple is never null here.
				if (!stop_)
					{
					try
						{
						// get the elements of the reply tuple according to their order
						status = (String)replyTuple.getField(0).getValue();
						sequence = (Integer)replyTuple.getField(1).getValue();
						reply = (SuperTuple)replyTuple.getField(2).getValue(); // reply can be Tuple or Exception
						// Only the exact status "Exception" marks an error reply; any other status
						// is delivered as a normal result.
						isEx = status.equals("Exception");
		
						// do callback to TupleSpace so it can notify the waiting process
						callback_.doTheCallback(sequence, reply, isEx);
						}
					catch (TupleSpaceException tse)
						{
						// A malformed reply is logged and skipped, and the loop keeps reading, so
						// one bad reply does not drop the connection.
						Debug.out(0,"CallbackThread.run() Caught tuple space exception : "+tse.getMessage());
						if (TupleSpace._tsDebug)Debug.out(tse);
						}
					}
			} // end main while loop
		}catch (Throwable e) {
			Debug.out(0,"Callbackthread: Exception while processing reply from server, closing connection");
			Debug.out(0, e);
			return;
		}
		finally{
			Debug.out("(finally) Closing connection to server "+ _hostAndPort);
			try{
				if (_in != null)
					_in.close();
			}catch(IOException e){	/*ignore */}
			_in = null;
		}
	}
	
	/**
	 * Read the given number of reply bytes, allocating memory only as data arrives.
	 * @param din stream to read from
	 * @param len number of bytes announced by the server
	 * @return the bytes read
	 * @throws IOException if the length is negative or the stream ends early
	 */
	private static byte[] readReplyBytes(DataInputStream din, int len) throws IOException {
		// A negative length can only come from a corrupt or out-of-step stream; it is rejected
		// before any allocation.
		if (len < 0)
			throw new IOException("Invalid reply length: "+len);
		// Memory grows only with bytes actually received. For example, a claimed length of
		// 2,000,000,000 allocates an 8192-byte chunk up front, not 2 GB, and EOF ends the read
		// early.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			// read may return fewer bytes than asked, so the loop keeps going until the announced
			// length is met.
			int n = din.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			bout.write(chunk, 0, n);
			remaining -= n;
		}
		return bout.toByteArray();
	}
	
	/**
	 * Get the socket's outputStream and use it to create a DataOutputStream.
	 * @param s socket connected to the server
	 * @return buffered DataOutputStream on the socket
	 * @throws UnknownHostException
	 * @throws IOException
	 * @see com.ibm.tspaces.TSCmdSocketImpl#obtainOutputStream(java.net.Socket)
	 */
	protected OutputStream obtainOutputStream(Socket s) throws UnknownHostException, IOException {
	// Buffered, so nothing reaches the socket until flush; writeTransportTuple flushes after each
	// request.
	DataOutputStream myStream = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(),getSendBufferSize())); 
	
		return myStream ;
	}
	
	/**
	 * Write the tuple out as its length followed by the bytes of its string form.
	 * @param out stream to write to, must be a DataOutputStream
	 * @param tuple_ tuple to send
	 * @throws IOException
	 * @see com.ibm.tspaces.TSCmdSocketImpl#writeTuple(java.io.OutputStream, com.ibm.tspaces.Tuple)
	 */
	protected void writeTuple(OutputStream out, Tuple tuple_) throws IOException, TupleSpaceException {
	String strTuple;
	byte[] bytes;
	int len;
	
		SimpleTuple st = new SimpleTuple(tuple_);
		strTuple = st.toString();
		// Encoded with the platform default charset; the length written is the byte count, not the
		// character count.
		bytes = strTuple.getBytes(); // get the tuple, as a string, in byte[] format
		len = bytes.length;
		// The cast assumes out came from obtainOutputStream; any other stream type fails with
		// ClassCastException.
		DataOutputStream dataOut = (DataOutputStream)out;
		dataOut.writeInt(len);
		dataOut.write(bytes);
	}


	/**
	 * Special version of the talkToAServer() method, that implements the simplified protocol
	 * from the new Simple version of this Socket Impl.
	 * This method adds the request as a "waiting" object in the list of callbacks, so the
	 * reply can be handled as it arrives, and then writes the request information to the server.
	 * @param tsServer_ server to talk to
	 * @param tsPort_ port to talk to 
	 * @param userName_ user ID 
	 * @param password_ password to authenticate user
	 * @param tsName_ space name (for space-specific requests)
	 * @param cmdString_ command being sent, any task request
	 * @param argTuple_ argument tuple for command
	 * @param callback_ callback object to track this waiting request
	 * @param clientID_ client ID for this waiting request
	 * @param statusFlag_ status/timeout information, if any 
	 * @throws TupleSpaceClientException
	 * @throws TupleSpaceCommunicationException 
	 * @throws TupleSpaceServerException 
	 */
	protected synchronized void talkToAServer(String tsServer_, int tsPort_, String userName_, String password_, 
			String tsName_, String cmdString_, SuperTuple argTuple_,Callback callback_,String clientID_,int statusFlag_) 
		throws TupleSpaceClientException, TupleSpaceServerException, TupleSpaceCommunicationException 
	{
		if(TupleSpace._tsDebug)Debug.out("sending "+cmdString_+"........");
		Tuple transportTuple = null;
		// A sequence number is taken for every call, even if connecting fails, so numbers may have
		// gaps.
		Integer sequenceNumber= new Integer(TupleSpace.nextSequenceNumber());
		try{
			if (_serverConnection == null)
					_serverConnection = super.connectionToServer(tsServer_, tsPort_, userName_, password_, tsName_, cmdString_);
			
			CallbackThread listener = _serverConnection._fromServer;
			boolean newThread = false; // should remain false
			// The waiter must be registered before the request is written, or a fast reply could
			// arrive on the listener thread before anyone is waiting for it.
			listener.addWaiter(sequenceNumber, callback_, cmdString_, argTuple_, tsName_, newThread, clientID_);

			// write the request to the server connection
			writeTransportTuple(sequenceNumber.intValue(), tsName_,cmdString_,argTuple_,clientID_,statusFlag_);
		}
		catch(IOException e)
			{
				Debug.out(0,"Server Communication Error: "+e);
				// The connection is killed under _keyName, while the listener thread kills it
				// under _hostAndPort.
				killConnection(_keyName, e);
				throw new TupleSpaceCommunicationException("TSCMD_EXC0009",e);
			}
		catch(TupleSpaceException tse)
			{
			// Other tuple space errors are logged and passed on to the caller.
			Debug.out(tse);
			throw new TupleSpaceCommunicationException("TSCMD_EXC0009",tse);
			}
	}
	
	/**
	 * Write the fields of a request to the data output stream of the server connection.
	 * @param sequenceNumber_ reference number for this request
	 * @param tsName_ name of TupleSpace with which we are communicating
	 * @param cmdString_ name of command being sent
	 * @param argTuple_ tuple containing any parameters required for the command
	 * @param clientID_ unique ID of the client that sent this particular command
	 * @param statusFlag_ status/timeout information
	 * @throws IOException
	 * @throws TupleSpaceException
	 */
	private void writeTransportTuple(int sequenceNumber_, String tsName_, String cmdString_, 
		SuperTuple argTuple_,String clientID_, int statusFlag_)
	throws IOException, TupleSpaceException
		{
		DataOutputStream out = (DataOutputStream)_serverConnection._toServer;
		
		// The field order and types below must match the server's reader exactly. writeUTF limits
		// each string to 65535 encoded bytes, and a null string throws NullPointerException.
		out.writeInt(0); // unused port field, always 0
		out.writeInt(sequenceNumber_); // seq number 
		out.writeUTF(tsName_); // name of space for incoming command
		out.writeUTF(cmdString_); // command being sent to server
		SimpleTuple st = new SimpleTuple(argTuple_);
		out.writeUTF(st.toString()); // argument tuple for command
		out.writeUTF(clientID_);
		out.writeInt(statusFlag_);

		out.flush();
		if (TupleSpace._tsDebug)Debug.out("cmd: "+cmdString_+" seq# "+sequenceNumber_+" sent");
		
	}
	

	/**
	 * Main method invoked for regression testing.
	 * Creates a space using this implementation, writes two tuples to it
	 * and takes them all back.
	 * 
	 * @param argv - not used
	 */
	public static void main(String[] argv)
	{
		System.out.println("testing TSCmdSimpleSocketImpl");
		Debug.setDebugOn(true);
		try {
			// The command implementation must be chosen before the TupleSpace is constructed for
			// it to take effect.
			TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSimpleSocketImpl");
			
			// create the tuple space
			TupleSpace ts = new TupleSpace("newspace");
			Debug.out(ts);
			ts.write("abc");
			ts.write("xyz",new Integer(999));

			Tuple result = ts.takeAll();
			Debug.out(0,"result of takeAll: "+result);

		} catch(Exception e){
			Debug.out(e);
		}catch(Error err){
			Debug.out(err);
		} 
		System.out.println("All done.");
	}

}
