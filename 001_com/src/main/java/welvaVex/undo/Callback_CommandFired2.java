/*
 * Hands the command text in tuple field 2 of a command-fired tuple-space event to the shared
 * UIUndoHandler.
 */
package welvaVex.undo;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import welvaVex.ui.UIUndoHandler;

public class Callback_CommandFired2 implements Callback
{

	public boolean call(String eventName, String tsName, int seqNum, SuperTuple tuple,boolean isException)
	{
		UIUndoHandler callBackWindow = UIUndoHandler.getMe();
		
		String command = null;
		try
		{
			// If reading the field throws, command stays null and is still passed on.
			command = (String) tuple.getField(2).getValue().toString();
				
		} catch (TupleSpaceException e)
		{
			e.printStackTrace();
		}

		callBackWindow.callbackCommandFiredEvent(command);
		return false;
	}
}
