package com.ibm.tspaces;

import java.io.IOException;
import java.io.ObjectOutput;

public class ServerConnection {
  String _serverHostAndPort;
  ObjectOutput _toServer;
  CallbackThread _fromServer;
  int _localPort;
  TSCmd _tsCmdImpl;

  public ServerConnection(String serverHostAndPort_,
                           ObjectOutput toServer_,
                           CallbackThread fromServer_,
                           int localPort_, 
                           TSCmd tsCmdImpl_) {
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
      if (_fromServer != null)
          _fromServer.stopCallback();
      _fromServer = null;
      if (_toServer != null)
          _toServer.close();
      _toServer = null;
  }

}
