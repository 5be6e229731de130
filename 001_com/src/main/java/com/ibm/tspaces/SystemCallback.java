package com.ibm.tspaces;

/**
 * The callback a CallbackThread registers under sequence number -1 for the
 * messages a server sends on its own, such as a refused login or a
 * shutdown.  It reports them; when the message is an exception it ends the
 * connection with that exception, so the commands waiting on it end too.
 */
public class SystemCallback implements Callback {

  private String _hostAndPort;

  public SystemCallback(String hostAndPort) {
    _hostAndPort = hostAndPort;
  }

  public boolean call(String opName, String space, int seqNum,
                      SuperTuple tuple, boolean bException) {
    Debug.out(0, "Message from server " + _hostAndPort + ": " + tuple);
    // Only exception messages end the connection, and only when the host is known.
    if (bException && _hostAndPort != null) {
      try {
        // Field 0 of an exception message must hold the Exception; any other value would fail the
        // cast.
        TSCmdSocketImpl.killConnection(_hostAndPort,
            (Exception) tuple.getField(0).getValue());
      } catch (TupleSpaceException tse) {
        Debug.out(0, tse);
      }
    }
    return false;
  }
}
