package com.ibm.tspaces.server;

import java.net.Socket;

/**
 * The IO handler of a client that connects over a socket: it reads the
 * client's login and then its commands from an object stream, and writes
 * the replies back.
 *
 * @see TSIOHandler
 */
public class TSSocketIOHandler extends TSIOHandler {

  public TSSocketIOHandler(Socket s_, int cn_, TS galaxyTS_, ThreadGroup handlerGroup_) {
    super(s_, cn_, galaxyTS_, handlerGroup_);
  }
}
