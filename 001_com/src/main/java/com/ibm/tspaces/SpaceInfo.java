package com.ibm.tspaces;

import java.io.Serializable;

/**
 * The name of a tuple space and the server that holds it.
 */
public class SpaceInfo implements Serializable {

  static final long serialVersionUID = 2316648750271955308L;

  private String _name;
  private ServerInfo _serverInfo;

  public SpaceInfo(String name, ServerInfo serverInfo) {
    _name = name;
    _serverInfo = serverInfo;
  }

  public String getName() {
    return _name;
  }

  public ServerInfo getServerInfo() {
    return _serverInfo;
  }

  public String toString() {
    // The server part is ServerInfo.toString: its name or host:port, then the version if one is
    // known.
    return _name + "@" + _serverInfo;
  }
}
