/*
 * Handles a tuple-space event by reading a user name, highlight type, index and color code from
 * tuple fields 2 to 5. It passes them to the singleton player window's highlighter handler.
 */
package welvaVex.tuples;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIPuzzlePlayerWindow;

@SuppressWarnings("serial")
public class Callback_Highlighter implements Callback {

	public Callback_Highlighter() {
		super();
	}

	/**
	 * Passes a user's highlight to the player window.
	 */
	public boolean call(String operation, String spaceName, int sequenceNumber,
			SuperTuple tuple, boolean assignedSequence) {

		
		// Callback Window
		UIPuzzlePlayerWindow callBackWindow = UIPuzzlePlayerWindow.getMe();
		
		// Parameters retrieved from the Tuple space.
		String userName = null;
		String type = null;
		// These -1 and null defaults reach the window unchanged if a field read throws
		// TupleSpaceException, because that error is only printed.
		int index = -1;
		int colorCode = -1;

		// Get parms from Tuple
		try {
			userName = tuple.getField(2).getValue().toString();
			type = tuple.getField(3).getValue().toString();
			index = Integer.parseInt(tuple.getField(4).getValue().toString());
			colorCode = Integer.parseInt(tuple.getField(5).getValue()
					.toString());
		} catch (TupleSpaceException e) {
			e.printStackTrace();
		}
		
		// Highlight
		callBackWindow.callbackHighlighterEvent(userName, type, index, colorCode);
		
		return false;
	}
}
