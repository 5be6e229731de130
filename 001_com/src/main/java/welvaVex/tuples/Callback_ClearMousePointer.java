package welvaVex.tuples;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIPuzzlePlayerWindow;

@SuppressWarnings("serial")
public class Callback_ClearMousePointer implements Callback {

	public Callback_ClearMousePointer() {
		super();
	}

	/**
	 * Removes another user's mouse pointer from the player window.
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
			// Field indexes start at 2 and run through 5 for the user name, x, y and color code;
			// this order has to match whoever writes the tuple.
			userName = tuple.getField(2).getValue().toString();
			x = Integer.parseInt(tuple.getField(3).getValue().toString());
			y = Integer.parseInt(tuple.getField(4).getValue().toString());
			colorCode = Integer.parseInt(tuple.getField(5).getValue()
					.toString());
		} catch (TupleSpaceException e) {
			// On a read failure the fields keep their defaults of null and -1, and the window is
			// still called with those values.
			e.printStackTrace();
		}
		
		// Clear mouse pointer
		callBackWindow.callbackClearMousePointerEvent(userName, x , y, colorCode);
		
		// Every callback here returns false, and each one reads the window through getMe on every
		// call.
		return false;
	}
}
