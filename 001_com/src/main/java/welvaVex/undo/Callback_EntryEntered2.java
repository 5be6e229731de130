/*
 * Unpacks an entry-entered tuple-space event and forwards owner (field 2), x and y (3, 4), type
 * (5), value (6) and colour code (7) to the shared UIUndoHandler.
 */
package welvaVex.undo;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIUndoHandler;

public class Callback_EntryEntered2 implements Callback
{

	public boolean call(String eventName, String tsName, int seqNum, SuperTuple tuple,boolean isException)
	{
		UIUndoHandler callBackWindow = UIUndoHandler.getMe();
		int x = -1;
		int y = -1;
		String owner = null;
		String type = null;
		int value = -1;
		int colorCode = -1;
		
		try
		{
			// Numeric fields arrive as text and go through Integer.parseInt; if getField throws,
			// the remaining fields keep their -1 or null defaults and are still forwarded.
			owner = (String) tuple.getField(2).getValue().toString();
			x = Integer.parseInt((String)tuple.getField(3).getValue().toString());
			y = Integer.parseInt((String)tuple.getField(4).getValue().toString());
			type = (String) tuple.getField(5).getValue().toString();
			value = Integer.parseInt((String)tuple.getField(6).getValue().toString());
			colorCode = Integer.parseInt((String)tuple.getField(7).getValue().toString());
			
		} catch (TupleSpaceException e)
		{
			e.printStackTrace();
		}

		callBackWindow.callbackEntryEnteredEvent(owner, x, y, type, value, colorCode);
		return false;
	}
}
