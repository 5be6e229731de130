/*
 * Runs a TupleSpaceObservableThread on its own thread, handed this object so it can report tuple
 * space activity to registered Observers. Each constructor passes the space name, an optional
 * server and port, and the tuple, then starts the thread at once; dispose stops it.
 */
package com.ibm.tspaces;

import java.util.Observable;

public class TupleSpaceObservable extends Observable {
  private TupleSpaceObservableThread observable = null;
  private Thread observableThread = null;

  public TupleSpaceObservable(String tupleSpaceName, SuperTuple superTuple) throws TupleSpaceException {
    observable = new TupleSpaceObservableThread(this, tupleSpaceName, superTuple);
    observableThread = new Thread(observable, "Observable Thread");
    observableThread.start();
  }

  public TupleSpaceObservable(String tupleSpaceName, String serverName, int port, SuperTuple superTuple) throws TupleSpaceException {
    observable = new TupleSpaceObservableThread(this, tupleSpaceName, serverName, port, superTuple);
    observableThread = new Thread(observable, "Observable Thread");
    observableThread.start();
  }

  public TupleSpaceObservable(String tupleSpaceName, String serverName, SuperTuple superTuple) throws TupleSpaceException {
    observable = new TupleSpaceObservableThread(this, tupleSpaceName, serverName, superTuple);
    observableThread = new Thread(observable, "Observable Thread");
    observableThread.start();
  }

  /**
   * Asks the runnable to stop without joining its thread, then drops both references.
   */
  public synchronized void dispose() {
    observableThread = null;
    observable.stop();
    observable = null;
  }

  /**
   * Marks this TupleSpaceObservable as having been changed;
   * the <code>hasChanged</code> method will now return <code>true</code>.
   */
  protected void setChanged() {
    // Overriding in this package lets other com.ibm.tspaces classes call it, which the protected
    // method of java.util.Observable does not allow.
    super.setChanged();
  }
}
