package welvaVex.tuples;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIPuzzlePlayerWindow;

/**
 * UI Callback on event when a delete command is fired by User
 * 
 */

@SuppressWarnings("serial")
public class Callback_DeleteCommandFired implements Callback {

	public Callback_DeleteCommandFired() {
		super();
	}

	/**
	 * Passes the deleted entry of a delete command to the player window.
	 */
	public boolean call(String operation, String spaceName, int sequenceNumber,
			SuperTuple tuple, boolean assignedSequence) {

		
		// Callback Window
		UIPuzzlePlayerWindow callBackWindow = UIPuzzlePlayerWindow.getMe();
		
		// Parameters retrieved from the Tuple space.
		String owner= null;
		int xPos = -1;
		int yPos = -1;
		String type = null;
		int value = -1;
		int color = -1;

		// Get parms from Tuple
		try {
			// Indexes 2 through 7 map to owner, x, y, type, value and color, in the DeleteEntry
			// field order after gameID.
			owner = tuple.getField(2).getValue().toString();
			// The Integer fields are parsed from their string form, so a value that is not numeric
			// throws NumberFormatException, which this catch does not handle.
			xPos = Integer.parseInt(tuple.getField(3).getValue().toString());
			yPos = Integer.parseInt(tuple.getField(4).getValue().toString());
			type = tuple.getField(5).getValue().toString();
			value= Integer.parseInt(tuple.getField(6).getValue().toString());
			color = Integer.parseInt(tuple.getField(7).getValue().toString());
		} catch (TupleSpaceException e) {
			// After a failure the window still receives null or -1 for every field that was not
			// read.
			e.printStackTrace();
		}
		
		// Notify window of the deleted entry
		callBackWindow.callbackDeleteCommandFiredEvent(owner, xPos, yPos, type, value, color);
		
		return false;
	}
}
