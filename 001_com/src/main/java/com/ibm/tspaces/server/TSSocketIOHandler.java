package com.ibm.tspaces.server;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceServerException;

import java.net.Socket;

/**
 * The IO handler of a client that connects over a socket: it reads the
 * client's login and then its commands from an object stream, and writes
 * the replies back.  A logged-in connection is listed in the TS_Clients
 * space (ClientManager, [Server] ClientStatus) until it ends.
 *
 * @see TSIOHandler
 */
public class TSSocketIOHandler extends TSIOHandler {

  /**
   * Each connection gets its own handler; cn_ is passed through unchanged to TSIOHandler.
   */
  public TSSocketIOHandler(Socket s_, int cn_, TS galaxyTS_, ThreadGroup handlerGroup_) {
    super(s_, cn_, galaxyTS_, handlerGroup_);
  }

  public Tuple authenticate(String user_, Object password_, String version_)
      throws TupleSpaceServerException {
    // The login check runs first. The connection is listed only when a user name is set and a
    // ClientManager is registered, and the login result is returned either way.
    Tuple valid = super.authenticate(user_, password_, version_);
    ClientManager clients = (ClientManager) TSReference.getRef(ClientManager.class);
    if (_userName != null && clients != null) {
      clients.register(_connection, _userName);
    }
    return valid;
  }

  public void run() {
    // The connection is unregistered only after super.run() returns, so it stays listed while its
    // commands are handled.
    super.run();
    ClientManager clients = (ClientManager) TSReference.getRef(ClientManager.class);
    if (clients != null) {
      clients.unregister(_connection);
    }
  }
}
