package welvaVex.tuples;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIPuzzlePlayerWindow;

/**
 * UI Callback on event when a command is fired by User
 * 
 */

@SuppressWarnings("serial")
public class Callback_CommandFired implements Callback {

	public Callback_CommandFired() {
		super();
	}

	/**
	 * Passes the fired command to the player window.
	 */
	public boolean call(String operation, String spaceName, int sequenceNumber,
			SuperTuple tuple, boolean assignedSequence) {

		
		// Callback Window
		UIPuzzlePlayerWindow callBackWindow = UIPuzzlePlayerWindow.getMe();
		
		// Parameters retrieved from the Tuple space.
		String command = null;

		// Get parms from Tuple
		try {
			// Field 2 holds the command text. If the read fails, null is passed on to the window.
			command  = tuple.getField(2).getValue().toString();
		} catch (TupleSpaceException e) {
			e.printStackTrace();
		}
		
		// Notify window of the command
		callBackWindow.callbackCommandFiredEvent(command);
		
		// Returns false like the other callbacks in this package.
		return false;
	}
}
