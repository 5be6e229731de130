package welvaVex.tuples;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIPuzzlePlayerWindow;

@SuppressWarnings("serial")
public class Callback_PointerStampDeleted implements Callback {

	public Callback_PointerStampDeleted() {
		super();
	}

	/**
	 * Passes the removal of a user's pointer stamp to the player window.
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
			// The layout matches the stamp tuple, so removal can target the same user, position
			// and color.
			userName = tuple.getField(2).getValue().toString();
			x = Integer.parseInt(tuple.getField(3).getValue().toString());
			y = Integer.parseInt(tuple.getField(4).getValue().toString());
			colorCode = Integer.parseInt(tuple.getField(5).getValue()
					.toString());
		} catch (TupleSpaceException e) {
			// After a read failure the window still gets null or -1 for the missed fields.
			e.printStackTrace();
		}
		
		// Erase the pointer stamp
		callBackWindow.callbackPointerStampDeletedEvent(userName, x , y, colorCode);
		
		return false;
	}
}
