/*
 * Holds one undoable player action as a read-only record: the command, the acting player, the cell
 * at x, y, the entry type, its value and its colour code.
 */
package welvaVex.undo;

import java.io.Serializable;

/**
 * One recorded player action for undo and redo: "add" or "delete" of an entry.
 */
public class actionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String cmd;
	private String owner;
	private int x;
	private int y;
	private String type;
	private int value;
	private int colorCode;

	/**
	 * Stores the arguments as given without any check, so null strings pass straight through.
	 */
	public actionInfo(String cmd, String owner, int x, int y, String type, int value, int colorCode)
	{
		this.cmd = cmd;
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.type = type;
		this.value = value;
		this.colorCode = colorCode;
	}

	public String getCmd() { return cmd; }
	public String getOwner() { return owner; }
	public int getX() { return x; }
	public int getY() { return y; }
	public String getType() { return type; }
	public int getValue() { return value; }
	public int getColorCode() { return colorCode; }
}
