package welvaVex.tuples;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIPuzzlePlayerWindow;

@SuppressWarnings("serial")
public class Callback_EntryEntered implements Callback {

	public Callback_EntryEntered() {
		super();
	}

	/**
	 * Fired when a cell entry is entered; passes it to the player window.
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
		int colorCode = -1;

		// Get parms from Tuple
		try {
			// Indexes 2 through 7 follow the CellEntry order after gameID: user name, x, y, cell
			// type, digit and color code.
			owner = tuple.getField(2).getValue().toString();
			// Integer fields are parsed from text, so a value that is not numeric escapes as
			// NumberFormatException.
			xPos = Integer.parseInt(tuple.getField(3).getValue().toString());
			yPos = Integer.parseInt(tuple.getField(4).getValue().toString());
			type = tuple.getField(5).getValue().toString();
			value = Integer.parseInt(tuple.getField(6).getValue().toString());
			colorCode = Integer.parseInt(tuple.getField(7).getValue().toString());
		} catch (TupleSpaceException e) {
			// A failed read still leads to a call to the window with the default values.
			e.printStackTrace();
		}
		
		// Callback
		callBackWindow.callbackEntryEnteredEvent(owner, xPos, yPos, type, value, colorCode);
		
		return false;
	}
}
