package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/** Thread to empty replies to the client on a single thread.
 * 
 * TSOutputHandler is launched from TSIOHandler. Each client
 * has one output handler that works off a queue of returned values.
 */

public class TSOutputHandler implements Serializable,
Runnable {

	private transient
	ObjectOutputStream	_objectOut = null;
	// stream for tuples written to the client 

	protected Vector 	_queue = null; 
	protected int _connectNumber;
	protected int _events = 0; /* Total Number of tuples communicated back */

	/** 
	 * If set to true, this thread will shut down
	 */
	boolean		_stop = false; 

	/** TSIOHandler that owns this TSOutputHandler */
	protected TSIOHandler _caller = null;

	/**
	 * Creates a new TSOutputHandler to handle all queued writes
	 * to its client socket.
	 * 
	 * @param caller_ The TSIOHandler that owns this output handler
	 * @param objectOut_ The stream to the client
	 * @param cn_ The unique number of the connection.
	 * @param queue_ The queue of tuples to send
	 */
	public TSOutputHandler(TSIOHandler caller_, ObjectOutputStream objectOut_,
			int cn_, Vector queue_) {
		_queue = queue_;
		_objectOut = objectOut_;
		_connectNumber = cn_;
		_caller = caller_;
	}


	/**
	 * Main function: Dequeue and return event values.
	 */
	public void run() {
		while (!_stop) {
			SuperTuple replyTuple = null;
			synchronized(_queue) {
				try {
					while (true) {
						// The first element is only peeked. It is removed after the loop under the
						// same lock, so replies leave in FIFO order.
						if (!_queue.isEmpty()) {
							replyTuple = (Tuple) _queue.firstElement();
						} else {
							replyTuple = null;
							// An interrupt lands in the catch below with replyTuple null, so
							// nothing is removed and the outer loop rechecks _stop. This is how
							// stop() plus interrupt() ends the thread.
							_queue.wait();
						}
						if (replyTuple != null)
							break;
					}
					// Dequeue the reply tuple
					_queue.removeElementAt(0);	
				} catch (InterruptedException ie) {
					if (Debug.ON) {
						Debug.out(ie);
					}
				}
			} // End of sync section
			if (replyTuple != null) {
				// The write happens outside the queue lock, so TSIOHandler can keep queuing
				// replies meanwhile.
				boolean ok = sendResponse(replyTuple);
				if (ok) {
					_events++;
				} else { // client connection has failed.
					_stop = true;
					// On the owner, a first shutdown() call only marks the shutdown.
					_caller.shutdown();
				}
			}
		} // end loop
	}

	/**
	 * Sends one response back to the client. Protects the ObjectOutputStream 
	 * from simultaneous access.
	 * @param  replyTuple The superTuple to send back.
	 * @return  True if the response was sent.
	 */
	public boolean sendResponse(SuperTuple replyTuple) {
		// This is the same stream object TSIOHandler locks for direct writes, so the two never
		// interleave.
		synchronized (_objectOut) {
			try {
				if (Debug.ON) {
					Debug.out("TSOutputHandler.sendResponse(): " + replyTuple);
				}
				_objectOut.writeObject(replyTuple);
				_objectOut.flush();
				// The stream is reset after every write, so no back-references to earlier events
				// are kept.
				_objectOut.reset();
			} catch (IOException ioe) {
				Debug.out("TSOutputHandler: IOException on output. " +
						ioe.getMessage());
				return false;
			} catch (Exception e) {
				Debug.out(0,
						"Got exception \"" + e.getClass().getName() + "\" "
						+ " Connection: " + _connectNumber, e);
				return false;
			} catch (Error err) {
				Debug.out(0,
						"Got error \"" + err.getClass().getName() + "\""
						+ err.getMessage() + " Connection: " + _connectNumber);
				Debug.out(err);
				return false;
			}
			return true;
		}
	}

	/**
	 * Get status and statistics about this output handler.
	 * 
	 * @return String of status
	 */
	public String status() {
		StringBuffer sb = new StringBuffer(200);
		sb.append("TSOutputHandler: ");
		sb.append("Events=" + _events + " " + "\n");
		return sb.toString();
	}

	public void stop() {
		_stop = true;
	}
}
