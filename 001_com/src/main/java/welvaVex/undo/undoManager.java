/*
 * Keeps a single process-wide undo and redo history of board entry actions and replays them
 * through the puzzle tuple space. Callers record actions with addUndoItem and addRedoItem; doUndo
 * pops the undo stack, fires the opposite tuple-space action under the user ID "undoManager" and
 * moves the item to the redo stack, while doRedo does the reverse. The whole instance, stacks and
 * game included, can be saved with Java serialization and loaded back as the new shared instance,
 * with a class-name filter limiting what a save file may contain.
 */
package welvaVex.undo;

import com.lorsalix.tuples.common.space.CastingTupleSpace;

import welvaVex.CONSTVALUE;
import welvaVex.control.GameSetController;
import welvaVex.control.ServerConnectionHandler;
import welvaVex.model.DMGame;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Stack;

public class undoManager implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared instance, created lazily by getInstance and replaced by readFromFile; being static it
	 * is never written by writeToFile.
	 */
	private static transient undoManager myself = null;

	/**
	 * The top of each stack is the most recent action; every recorded addUndoItem empties
	 * redoStack.
	 */
	private Stack<actionInfo> undoStack;
	private Stack<actionInfo> redoStack;
  private DMGame game;

	private undoManager()
	{
		undoStack = new Stack<actionInfo>();
		redoStack = new Stack<actionInfo>();
		
		setGame(null);
	}


	public static undoManager getInstance()
	{
		if (myself == null)
		{
			myself = new undoManager();
		}

		return myself;
	}

	private static void setInstance(undoManager instance)
	{
		myself = instance;
	}

	
	/**
	 * Empties both histories but keeps the current game.
	 */
	public void init()
	{
		redoStack.clear();
		undoStack.clear();
	}

	
	public void addUndoItem(String cmd, String owner, int x, int y, String type, int value, int colorCode)
	{
		actionInfo item;
		
		System.out.println("owner => "+owner);
		
		// Actions owned by "undoManager" are not recorded; doUndo and doRedo set that user ID
		// before firing their own tuple-space actions.
		if (owner.equals("undoManager"))
			return;
		
		item = new actionInfo(cmd, owner, x, y, type, value, colorCode);
		undoStack.push(item);
		// A fresh action starts a new branch of history, so anything previously undone can no
		// longer be redone.
		redoStack.clear();
	}

	
	public void addRedoItem(String cmd, String owner, int x, int y, String type, int value, int colorCode)
	{
		actionInfo item;
		
		// Same owner filter as addUndoItem, but the undo stack is left untouched.
		if (owner.equals("undoManager"))
			return;
		
		item = new actionInfo(cmd, owner, x, y, type, value, colorCode);
		redoStack.push(item);
	}


	public void restoreGame()
	{
	}

	
	public actionInfo doUndo()
	{
		actionInfo  item;
		CastingTupleSpace	gameSpace;
		
		
		if (undoStack.empty())
			return (null);
		
		item = null;
		item = undoStack.pop();
		if (item != null)
		{
			GameSetController.setUserID("undoManager");
			gameSpace = ServerConnectionHandler.getPuzzleBag();
			// The inverse of the recorded command is fired: an undone "delete" puts the entry
			// back, anything else removes it. Example: undoing "add" at x 3, y 4 fires a delete
			// there and moves the item to redoStack.
			if (item.getCmd().equals("delete"))
				GameSetController.fireEntryCallback(gameSpace, item.getX(), item.getY(), item.getType(), item.getValue(), item.getColorCode());
			else
				GameSetController.fireDeleteEntryCallback(gameSpace, item.getX(), item.getY(), item.getType(), item.getValue(), item.getColorCode());
		}
			
		
		if (item != null)
			redoStack.push(item);
		
		return(item);
	}
	
	
	
	public actionInfo doRedo()
	{
		actionInfo  item;
		CastingTupleSpace	gameSpace;
		
		
		if (redoStack.empty())
			return (null);
		
		item = null;
		item = redoStack.pop();
		
		if (item != null)
		{
			GameSetController.setUserID("undoManager");
			gameSpace = ServerConnectionHandler.getPuzzleBag();
			// Redo repeats the recorded command: "add" re-enters the entry, any other command
			// deletes it, and the item goes back onto undoStack.
			if (item.getCmd().equals("add"))
				GameSetController.fireEntryCallback(gameSpace, item.getX(), item.getY(), item.getType(), item.getValue(), item.getColorCode());
			else
				GameSetController.fireDeleteEntryCallback(gameSpace, item.getX(), item.getY(), item.getType(), item.getValue(), item.getColorCode());
		}
			
		
		if (item != null)
			undoStack.push(item);
		
		return(item);
	}
	
	
	
	
	public boolean writeToFile(String filename)
	{
		try 
		{
		
			FileOutputStream     fs = new FileOutputStream(filename);
			ObjectOutputStream  os = new ObjectOutputStream (fs);
			
			// Serializes this whole instance, including both stacks and the game reference.
			os.writeObject(this);
			os.close();
			
			return(true);    // everything's done 
			
		}
		catch (Exception e)
		{
			System.err.println("@undoManager::writeToFile");
			System.err.println(e.getMessage());
			System.err.println(e.getStackTrace());
		}
		
		return(false);
	}
	
	
	
	public boolean readFromFile(String filename)
	{
		try 
		{
		
			FileInputStream        fileStream = new FileInputStream(filename);
			ObjectInputStream    is = new ObjectInputStream (fileStream)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// Only JDK and welvaVex classes may be deserialized; anything else aborts the
					// load before it is instantiated.
					if (!isSaveFileClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "unexpected class in save file");
					return super.resolveClass(desc);
				}
			};
			
			
			// The loaded object becomes the shared instance, after which its game takes the
			// current game ID from GameSetController.
			setInstance( (undoManager) is.readObject() );
			getInstance().getGame().setGameID(GameSetController.getGameID() );
			is.close();
			
			return(true);    // everything's done 
			
		}
		catch (Exception e)
		{
			System.err.println("@undoManager::readFromFile");
			System.err.println(e.getMessage());
			System.err.println(e.getStackTrace());
		}
		
		return(false);
	}
	
	
	private static boolean isSaveFileClass(String name)
	{
		if (name == null)
			return false;
		String element = name;
		// Array class names are reduced to their element name: "[I" becomes "I", a one-letter
		// primitive code that is accepted, and "[Ljava.lang.String;" becomes "java.lang.String".
		if (name.startsWith("["))
		{
			while (element.startsWith("["))
				element = element.substring(1);
			if (element.length() == 1)
				return true;
			if (element.startsWith("L") && element.endsWith(";"))
				element = element.substring(1, element.length() - 1);
		}
		// Any other name passes only if it lies under the java or welvaVex packages; a null name
		// is rejected.
		return element.startsWith("java.") || element.startsWith("welvaVex.");
	}
	
	
	public String printUndoStack()
	{
		String	str;
		
		
		str = "";
		
		if (undoStack == null || undoStack.empty())
		{
			str += "undoStack is empty" + CONSTVALUE.NEWLINE;
			return(str);
		}
		
		str += CONSTVALUE.NEWLINE + "=== printing undoStack ===" + CONSTVALUE.NEWLINE;
		// A Stack iterates from bottom to top, so the oldest action is listed first and the next
		// one to pop last.
		Iterator<actionInfo> it = undoStack.iterator();
		while (it.hasNext())
		{
			actionInfo item = it.next();
			str += "*******************" + CONSTVALUE.NEWLINE;
			str += "owner = " + item.getOwner() + CONSTVALUE.NEWLINE;
			str += "x = " + item.getX() + CONSTVALUE.NEWLINE;
			str += "y = " + item.getY() + CONSTVALUE.NEWLINE;
			str += "val = " + item.getValue() + CONSTVALUE.NEWLINE;
			str += "type = " + item.getType() + CONSTVALUE.NEWLINE;
			str += "colorCode = " + item.getColorCode() + CONSTVALUE.NEWLINE;
			str += "*******************" + CONSTVALUE.NEWLINE + CONSTVALUE.NEWLINE;
		}
		return(str);
	}
	
	public String printRedoStack()
	{
		String	str;
		
		
		str = "";
		
		if (redoStack == null || redoStack.empty())
		{
			str += "redoStack is empty" + CONSTVALUE.NEWLINE;
			return(str);
		}
		
		str += CONSTVALUE.NEWLINE + "=== printing redoStack ===" + CONSTVALUE.NEWLINE;
		// Same layout as printUndoStack; the first listed item is the oldest, the last is the next
		// doRedo target.
		Iterator<actionInfo> it = redoStack.iterator();
		while (it.hasNext())
		{
			actionInfo item = it.next();
			str += "*******************" + CONSTVALUE.NEWLINE;
			str += "owner = " + item.getOwner() + CONSTVALUE.NEWLINE;
			str += "x = " + item.getX() + CONSTVALUE.NEWLINE;
			str += "y = " + item.getY() + CONSTVALUE.NEWLINE;
			str += "val = " + item.getValue() + CONSTVALUE.NEWLINE;
			str += "type = " + item.getType() + CONSTVALUE.NEWLINE;
			str += "colorCode = " + item.getColorCode() + CONSTVALUE.NEWLINE;
			str += "*******************" + CONSTVALUE.NEWLINE + CONSTVALUE.NEWLINE;
		}
		return(str);
	}
	
	
	public String printStacks()
	{
		String	str;
		
		str = "";
		str += printUndoStack();
		str += printRedoStack();
		
		return(str);
	}
	
	
	public void setGame(DMGame game)
	{
		this.game = game;
	}


	public DMGame getGame()
	{
		return game;
	}
	
}
