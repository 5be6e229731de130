package welvaVex.tuples;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIPuzzlePlayerWindow;

@SuppressWarnings("serial")
public class Callback_MousePointer implements Callback {

	public Callback_MousePointer() {
		super();
	}

	/**
	 * Passes another user's mouse pointer position and color to the
	 * player window.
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
			// Indexes 2 through 5 hold the user name, x, y and color code, the same layout the
			// pointer clear and stamp callbacks read.
			userName = tuple.getField(2).getValue().toString();
			x = Integer.parseInt(tuple.getField(3).getValue().toString());
			y = Integer.parseInt(tuple.getField(4).getValue().toString());
			colorCode = Integer.parseInt(tuple.getField(5).getValue()
					.toString());
		} catch (TupleSpaceException e) {
			// A failed read still triggers the window call with null or -1 values.
			e.printStackTrace();
		}
		
		// Draw the other user's mouse pointer
		callBackWindow.callbackMousePointerEvent(userName, x , y, colorCode);
		
		return false;
	}
}
