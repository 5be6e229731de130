package welvaVex.tuples;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIPuzzlePlayerWindow;

@SuppressWarnings("serial")
public class Callback_PointerStamp implements Callback {

	public Callback_PointerStamp() {
		super();
	}

	/**
	 * Passes a user's pointer stamp to the player window.
	 */
	public boolean call(String operation, String spaceName, int sequenceNumber,
			SuperTuple tuple, boolean assignedSequence) {

		
		// Callback Window
		UIPuzzlePlayerWindow callBackWindow = UIPuzzlePlayerWindow.getMe();
		
		// Parameters retrieved from the Tuple space.
		String userName = null;
		int x = -1;
		int y = -1;
		int colorCode = -1;

		// Get parms from Tuple
		try {
			// This reads the pointer layout: user name, x, y and color code at indexes 2 through
			// 5.
			userName = tuple.getField(2).getValue().toString();
			x = Integer.parseInt(tuple.getField(3).getValue().toString());
			y = Integer.parseInt(tuple.getField(4).getValue().toString());
			colorCode = Integer.parseInt(tuple.getField(5).getValue()
					.toString());
		} catch (TupleSpaceException e) {
			// The window is still called with the defaults if any field could not be read.
			e.printStackTrace();
		}
		
		// Make pointer stamp
		callBackWindow.callbackPointerStampEvent(userName, x , y, colorCode);

		
		return false;
	}
}
