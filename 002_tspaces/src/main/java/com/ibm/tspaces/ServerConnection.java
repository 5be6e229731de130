/*
 * Holds the state of one client link to a server: the host-and-port string, the stream to the
 * server, the callback thread, the local port, a key name and the command implementation. The
 * constructor only stores these, and finalize releases the thread and stream.
 */
package com.ibm.tspaces;

import java.io.IOException;
import java.io.OutputStream;

public class ServerConnection {
  String _serverHostAndPort;
  OutputStream _toServer;
  CallbackThread _fromServer;
  int _localPort;
  TSCmd _tsCmdImpl;
  String _keyName;

  public ServerConnection(String serverHostAndPort_,
                           OutputStream toServer_,
                           CallbackThread fromServer_,
                           int localPort_, 
                           String keyName_,
                           TSCmd tsCmdImpl_) {
    _keyName = keyName_;
    _serverHostAndPort = serverHostAndPort_;
    _toServer = toServer_;
    _fromServer = fromServer_;
    _localPort = localPort_;
    _tsCmdImpl = tsCmdImpl_;
  }

  public String toString() {
      return _serverHostAndPort;
  }

  protected void finalize() throws IOException {
      Debug.out("ServerConnection.finalize() " + _serverHostAndPort);
      // The callback thread is stopped before the stream is closed, and each field is nulled once
      // released, so a second call skips what is already gone.
      if (_fromServer != null)
          _fromServer.stopCallback();
      _fromServer = null;
      if (_toServer != null)
          _toServer.close();
      _toServer = null;
  }

}
