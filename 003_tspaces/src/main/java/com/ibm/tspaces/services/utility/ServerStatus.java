/*
 * Holds one server's last reported state between polls. status asks TupleSpace for the server's
 * status tuple, and the server counts as up only when the first field is "Running" and a read on
 * the "MonitorTest" space succeeds. Messages go out only on a change of state.
 */
package com.ibm.tspaces.services.utility;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

class ServerStatus {
  String  _serverName   = null;
  boolean _up           = false;
  /**
   * Forces the first down result to be reported, because _up already starts false.
   */
  boolean _first        = true;
  TupleSpace _testTS = null;
  long _lastcheck      = 0;
  long _timedown       = 0;

  ServerStatus(String server) {
    _serverName    = server;
  }

  /**
   * Opens a new connection on every call, and any exception, including a failed connection, counts
   * as down.
   */
  private boolean readTest() {
    try {
      _testTS = new TupleSpace("MonitorTest", _serverName);
      Tuple t1 = new Tuple("XXXX");
      _testTS.read(t1);
      return true;
    }
    catch (Exception e) {
      Debug.out(0, e);
      return false;
    }
  }

  boolean status() {
    try {
      Tuple stat = null;
      try {
        stat = TupleSpace.status(_serverName);
      }
      catch (Exception e) {
        // stat stays null here, which counts as down.
        Debug.out(0, "Status Exception: " + e.getMessage());
        if (Debug.ON)
           Debug.out(e);
      }
      Debug.out("Status: " + stat);

      boolean currentup = false;
      if (stat != null && stat.numberOfFields() > 0) {
        Object v1 = stat.getField(0).getValue();
        if (v1 instanceof String && ((String)v1).equals("Running")) {
          currentup = true;
          currentup = readTest();
        }
      }
      if (currentup) {
        // The first poll that finds the server up prints its version, and later up polls stay
        // silent. If the first poll finds it down, _first sends mail, and further down polls send
        // nothing.
        if (!_up) {
          _up = true;
          String statusStr = (String)stat.getField(0).getValue();
          String ver = ((ServerInfo)stat.getField(1).getValue()).getVersion();
          Monitor.print(_serverName + ": " + statusStr + " " + ver);
        }
      }
      else {
        if (_up || _first) {
          _up = false;
          String msg = _serverName + ": Server not running.";
          Monitor.print(msg);
          Monitor.sendMail(msg, msg);
          _testTS = null;
        }
      }

      _first = false;
      return _up;
    }
    catch (Exception e) {
      // _up and _first stay unchanged on this path.
      Debug.out(e);
      return false;
    }
  }

  public String toString() {
    return _serverName;
  }
}
