/*
 * Holds one link to a server: its host-and-port text, the output stream to it, the callback thread
 * for it, a local port and a command object; finalize stops that thread, then closes the stream.
 */
package com.ibm.tspaces;

import java.io.IOException;
import java.io.ObjectOutput;

public class ServerConnection {

	String _serverHostAndPort;
	ObjectOutput _toServer;
	CallbackThread _fromServer;
	int _localPort;
	TSCmd _tsCmdImpl;

	public ServerConnection(String serverHostAndPort, ObjectOutput toServer, CallbackThread fromServer, int localPort, TSCmd tsCmdImpl)
	{
		_serverHostAndPort = serverHostAndPort;
		_toServer = toServer;
		_fromServer = fromServer;
		_localPort = localPort;
		_tsCmdImpl = tsCmdImpl;
	}
	protected void finalize() throws IOException
	{
		Debug.out("ServerConnection.finalize() "+_serverHostAndPort);
		// Stop the callback thread for this connection
		if(_fromServer != null) _fromServer.stopCallback();
		// Nulling each field after shutdown makes a repeated finalize skip the stop and close.
		_fromServer = null;

		// Close the output stream to the server
		if(_toServer != null) _toServer.close();
		_toServer = null;
	}
	public String toString()
	{
		return _serverHostAndPort;
	}

} // end ServerConnection
