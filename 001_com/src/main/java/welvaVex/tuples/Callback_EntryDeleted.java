package welvaVex.tuples;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIPuzzlePlayerWindow;

@SuppressWarnings("serial")
public class Callback_EntryDeleted implements Callback {

	public Callback_EntryDeleted() {
		super();
	}

	/**
	 * Fired when a cell entry is deleted; passes it to the player window.
	 */
	public boolean call(String operation, String spaceName, int sequenceNumber,
			SuperTuple tuple, boolean assignedSequence) {

		
		// Callback Window
		UIPuzzlePlayerWindow callBackWindow = UIPuzzlePlayerWindow.getMe();
		
		// Parameters retrieved from the Tuple space.
		int xPos = -1;
		int yPos = -1;
		String owner = null;
		String type = null;
		int value = -1;

		// Get parms from Tuple
		try {
			// Indexes 2 through 6 read owner, x, y, type and value; the colorCode field at index 7
			// is not read.
			owner = tuple.getField(2).getValue().toString();
			xPos = Integer.parseInt(tuple.getField(3).getValue().toString());
			yPos = Integer.parseInt(tuple.getField(4).getValue().toString());
			type = tuple.getField(5).getValue().toString();
			value = Integer.parseInt(tuple.getField(6).getValue().toString());
		} catch (TupleSpaceException e) {
			// The window is still notified with the defaults of null and -1 when a read fails.
			e.printStackTrace();
		}
		
		// Callback
		callBackWindow.callbackEntryDeletedEvent(owner, xPos, yPos, type, value);
		
		return false;
	}
}
