package com.ibm.tspaces;

import java.io.Serializable;

/**
 * Describes a TSpaces server: the host and port it listens on, the name it
 * gives itself, its version and its HTTP port.  A host given as
 * "host:port" is split into its two parts.
 */
public class ServerInfo implements Serializable {

  static final long serialVersionUID = -4423785062154871147L;

  private String _hostName;
  private int _hostPort;
  private String _serverName = null;
  private String _version = null;
  private int _httpPort = -1;
  private boolean _used = false;

  /**
   * @param host the host name, or "host:port"; without a port the default
   *   port is used
   */
  public ServerInfo(String host) {
    this(host, -1);
  }

  /**
   * @param host the host name, or "host:port" (the port in the string wins)
   * @param port the port; -1 or 0 for the default port
   */
  public ServerInfo(String host, int port) {
    // The split is at the last colon, and a leading colon (colon == 0) is not taken as a port.
    // "srv:8200" with port 9000 gives host "srv" and port 8200. Text after the colon that is not a
    // number makes parseInt throw NumberFormatException.
    int colon = (host == null) ? -1 : host.lastIndexOf(':');
    if (colon > 0) {
      port = Integer.parseInt(host.substring(colon + 1));
      host = host.substring(0, colon);
    }
    _hostName = (host == null) ? TupleSpace.DEFAULT_HOST : host;
    // Any port of 0 or below, the -1 from the one-argument constructor included, becomes the
    // default port.
    _hostPort = (port <= 0) ? TupleSpace.DEFAULT_PORT : port;
  }

  public String getHostName() {
    return _hostName;
  }

  public int getHostPort() {
    return _hostPort;
  }

  /**
   * @return "host:port"
   */
  public String getServerID() {
    return _hostName + ":" + _hostPort;
  }

  /**
   * @return the name the server gave itself, else its ID
   */
  public String getServerName() {
    return (_serverName == null) ? getServerID() : _serverName;
  }

  public void setServerName(String name) {
    _serverName = name;
  }

  public String getVersion() {
    return _version;
  }

  public void setVersion(String version) {
    _version = version;
  }

  public int getHTTPPort() {
    return _httpPort;
  }

  public void setHTTPPort(int port) {
    _httpPort = port;
  }

  /**
   * @return true if this describes the server on the given host and port
   */
  public boolean serverMatch(String host, int port) {
    // Both sides are normalized the same way, so ("srv", -1) matches "srv" on the default port.
    // Host names are compared as text only.
    return new ServerInfo(host, port).getServerID().equals(getServerID());
  }

  /**
   * @return true once setServerUsed has been called
   */
  public boolean serverHasBeenUsed() {
    return _used;
  }

  public void setServerUsed() {
    _used = true;
  }

  public String toString() {
    return getServerName() + (_version == null ? "" : " (" + _version + ")");
  }
}
