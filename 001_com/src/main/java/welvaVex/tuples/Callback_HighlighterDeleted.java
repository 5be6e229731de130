package welvaVex.tuples;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIPuzzlePlayerWindow;

@SuppressWarnings("serial")
public class Callback_HighlighterDeleted implements Callback {

	public Callback_HighlighterDeleted() {
		super();
	}

	/**
	 * Passes the removal of a user's highlight to the player window.
	 */
	public boolean call(String operation, String spaceName, int sequenceNumber,
			SuperTuple tuple, boolean assignedSequence) {

		
		// Callback Window
		UIPuzzlePlayerWindow callBackWindow = UIPuzzlePlayerWindow.getMe();
		
		// Parameters retrieved from the Tuple space.
		String userName = null;
		String type = null;
		int index = -1;
		int colorCode = -1;

		// Get parms from Tuple
		try {
			// This uses the same layout as the highlighter tuple: user name, type, index and color
			// code at indexes 2 through 5.
			userName = tuple.getField(2).getValue().toString();
			type = tuple.getField(3).getValue().toString();
			index = Integer.parseInt(tuple.getField(4).getValue().toString());
			colorCode = Integer.parseInt(tuple.getField(5).getValue()
					.toString());
		} catch (TupleSpaceException e) {
			// After a failure the window still receives the defaults of null and -1.
			e.printStackTrace();
		}
		
		// Remove highlight
		callBackWindow.callbackHighlighterDeletedEvent(userName, type, index, colorCode);

		return false;
	}
}
