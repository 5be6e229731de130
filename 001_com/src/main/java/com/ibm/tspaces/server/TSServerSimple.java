package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SimpleTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.server.util.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The listener of the simple socket protocol (TSCmdSimpleSocketImpl), started
 * when [Server] SimpleSocketSupport is on.  It listens on port 8204, the
 * port the simple client always uses.
 * <p>
 * A client first sends its login tuple, then its requests.  A tuple travels
 * as an int length and the bytes of its SimpleTuple text; a request as the
 * ints 0 and sequence number, the strings (writeUTF) space, command,
 * argument tuple's text and client ID, and the int transaction flag.  Each
 * reply is the tuple (status, sequence number, value).
 */
public class TSServerSimple implements Runnable, TSLogTypes {

  /** the port of the simple protocol */
  public static final int SIMPLE_PORT = 8204;

  private final TSServer _server;
  private final TS _galaxyTS;
  private final ThreadGroup _handlerGroup;
  private final ServerSocket _serverSocket;

  private static final String _className = "com.ibm.tspaces.server.TSServerSimple";
  private static final TSLogger _log = TSLogger.getLogger();

  public TSServerSimple(TSServer server, Configuration config, TS galaxyTS,
                        ThreadGroup handlerGroup) throws IOException {
    _server = server;
    _galaxyTS = galaxyTS;
    _handlerGroup = handlerGroup;
    _serverSocket = new ServerSocket(SIMPLE_PORT);
    _log.text(20480L, _className, "<init>", "Simple socket listener on port " + SIMPLE_PORT);
  }

  public void run() {
    try {
      while (true) {
        Socket incoming = _serverSocket.accept();
        int connectCounter = _server.initSocket(incoming);
        new Thread(_handlerGroup, new SimpleIOHandler(incoming, connectCounter, _galaxyTS),
                   "TSSimpleIOHandler" + connectCounter).start();
      }
    } catch (IOException e) {
      _log.text(20480L, _className, "run", "Simple socket listener ended: " + e.getMessage());
    }
  }

  /**
   * The IO handler of one simple-protocol client.
   */
  static class SimpleIOHandler extends TSIOHandler {

    private final transient Socket _socket;
    private transient DataOutputStream _out;

    SimpleIOHandler(Socket socket, int connectNumber, TS galaxyTS) {
      super(connectNumber, galaxyTS);
      _socket = socket;
    }

    public void run() {
      try {
        DataInputStream in = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
        _out = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));
        SuperTuple login = readTuple(in);
        String user = (String) login.getField(0).getValue();
        Tuple valid = authenticate(user, login.getField(1).getValue(),
                                   (String) login.getField(2).getValue());
        if (valid == null || !((Boolean) valid.getField(2).getValue()).booleanValue()) {
          sendResponse("Exception", new Integer(-1),
                       new Tuple(new TupleSpaceServerException("BadPassword", user, "*********")));
          return;
        }
        while (true) {
          in.readInt();
          Integer seq = new Integer(in.readInt());
          String tsName = in.readUTF();
          String cmd = in.readUTF();
          SuperTuple arg = SimpleTuple.toSuperTuple(in.readUTF());
          String clientID = in.readUTF();
          Integer flag = new Integer(in.readInt());
          processCommand(new Tuple(seq, new Tuple(tsName, cmd, arg), clientID, flag), this);
        }
      } catch (EOFException e) {
        Debug.out("Simple connection closed by the client");
      } catch (Exception e) {
        Debug.out(0, "Simple connection ended: " + e);
      } finally {
        abortTransactions();
        try {
          _socket.close();
        } catch (IOException e) {
          // already closed
        }
      }
    }

    private static SuperTuple readTuple(DataInputStream in) throws IOException, TupleSpaceException {
      int length = in.readInt();
      // a tuple text is held to the same size as the UTF strings of a request
      if (length < 0 || length > 0xFFFF) {
        throw new IOException("Invalid tuple length: " + length);
      }
      byte[] bytes = new byte[length];
      in.readFully(bytes);
      // the login is the one tuple read this way, before its sender is authenticated
      return SimpleTuple.toSuperTuple(new String(bytes), false);
    }

    public boolean sendResponse(String status, Integer seq, SuperTuple value) {
      try {
        Tuple reply = new Tuple(status, seq,
            (value == null) ? new Field(SuperTuple.class, null) : new Field(value));
        byte[] bytes = new SimpleTuple(reply).toString().getBytes();
        synchronized (this) {
          _out.writeInt(bytes.length);
          _out.write(bytes);
          _out.flush();
        }
        return true;
      } catch (Exception e) {
        Debug.out(0, "Simple connection: reply failed: " + e);
        return false;
      }
    }
  }
}
