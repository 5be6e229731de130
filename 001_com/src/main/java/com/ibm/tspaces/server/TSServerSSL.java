/*
 * Accepts TLS client connections for the server: the constructor reads the [Server] settings,
 * builds an SSLContext through JsseUtil and binds the listening socket at once, so a bad key store
 * or a busy port fails construction. run then loops on accept, gets each connection's number from
 * the server's initSocket and starts a TSSocketIOHandler for it on a new thread in the given
 * handler group, with the galaxy space. An IOException from accept ends the loop and the listener
 * with it.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.util.jsse.JsseUtil;
import com.ibm.tspaces.util.jsse.KeystoreDesc;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The server's SSL listener, started when [Server] SSLSupport is on.  It
 * listens on [Server] SSLPort (8202 by default) with the key store named by
 * [Server] keyStore, keyStorePassword, keyStoreType,
 * KeyManagerFactory.algorithm and sslProtocol, and serves each client as
 * the plain listener does.
 */
public class TSServerSSL implements Runnable, TSLogTypes {

  private final TSServer _server;
  private final TS _galaxyTS;
  private final ThreadGroup _handlerGroup;
  private final SSLServerSocket _serverSocket;

  private static final String _className = "com.ibm.tspaces.server.TSServerSSL";
  private static final TSLogger _log = TSLogger.getLogger();

  public TSServerSSL(TSServer server, Configuration config, TS galaxyTS, ThreadGroup handlerGroup)
      throws Exception {
    _server = server;
    _galaxyTS = galaxyTS;
    _handlerGroup = handlerGroup;
    int port = config.getIntValue("Server", "SSLPort", TupleSpace.DEFAULT_SSL_PORT);
    String keyStore = config.getStringValue("Server", "keyStore", null);
    // A missing key store gives a null File, and each missing setting is passed on as null.
    KeystoreDesc keys = new KeystoreDesc(keyStore == null ? null : new File(keyStore),
        config.getStringValue("Server", "keyStorePassword", null),
        config.getStringValue("Server", "keyStoreType", null),
        config.getStringValue("Server", "KeyManagerFactory.algorithm", null));
    SSLContext ctx = JsseUtil.initSslContext(
        config.getStringValue("Server", "sslProtocol", null), keys, null);
    _serverSocket = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port);
    _log.text(20480L, _className, "<init>", "SSL listener on port " + port);
  }

  public void run() {
    try {
      while (true) {
        Socket incoming = _serverSocket.accept();
        // The connection number becomes part of the thread name, e.g. "TSSSLIOHandler7" for number
        // 7.
        int connectCounter = _server.initSocket(incoming);
        TSIOHandler handler =
            new TSSocketIOHandler(incoming, connectCounter, _galaxyTS, _handlerGroup);
        new Thread(_handlerGroup, handler, "TSSSLIOHandler" + connectCounter).start();
      }
    } catch (IOException e) {
      _log.text(20480L, _className, "run", "SSL listener ended: " + e.getMessage());
    }
  }
}
