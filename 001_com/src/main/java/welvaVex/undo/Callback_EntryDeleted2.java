/*
 * Unpacks an entry-deleted tuple-space event and forwards its fields to the shared UIUndoHandler:
 * field 2 is the owner, 3 and 4 the x and y, 5 the type, 6 the value and 7 the colour code.
 */
package welvaVex.undo;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIUndoHandler;

public class Callback_EntryDeleted2 implements Callback
{

	public boolean call(String eventName, String tsName, int seqNum, SuperTuple tuple,boolean isException)
	{
		UIUndoHandler callBackWindow = UIUndoHandler.getMe();
		String owner = null;
		// The -1 and null defaults reach the handler for every field not yet read when getField
		// throws.
		int x = -1;
		int y = -1;
		String type = null;
		int value = -1;
		int colorCode = -1;
		
		try
		{
			owner = (String) tuple.getField(2).getValue().toString();
			x = Integer.parseInt( (String) tuple.getField(3).getValue().toString());
			y = Integer.parseInt( (String) tuple.getField(4).getValue().toString());
			type = (String) tuple.getField(5).getValue().toString();
			value = Integer.parseInt( (String) tuple.getField(6).getValue().toString());
			colorCode = Integer.parseInt( (String) tuple.getField(7).getValue().toString() );
		} catch (TupleSpaceException e)
		{
			e.printStackTrace();
		}

		callBackWindow.callbackEntryDeletedEvent(owner, x, y, type, value, colorCode);
		
		return false;
	}
}
