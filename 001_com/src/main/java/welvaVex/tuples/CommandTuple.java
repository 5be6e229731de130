package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

/**
 * A Tuple for a Command. The representation is <"Commands", gameID (String),
 * cmd (String)>.
 *  
 */
public class CommandTuple extends ExplicitTuple {

	/** Serial Version */
	private static final long serialVersionUID = 1L;

	/** Command Types */
	public static final String CMD_LOAD = "LOAD";
	/**
	 * These commands are sent in the cmd field; LOAD, CLOSE, UNDO and REDO are the only constants
	 * defined.
	 */
	public static final String CMD_CLOSE = "CLOSE";
	public static final String CMD_UNDO = "UNDO";
	public static final String CMD_REDO = "REDO";
	
	/** Tuple Type */
	private static final String TUPLE_TYPE = "Commands";

	/** Fields */
	private static final String FLD_GAME_ID = "gameID";
	/**
	 * The field is named "cmd", and getCommand and setCommand both depend on this name.
	 */
	private static final String FLD_COMMAND = "cmd";

	/** Field Names */
	private static final String[] FLD_NAMES = { FLD_GAME_ID, FLD_COMMAND};

	/** Field types */
	private static final Class[] FLD_TYPES = { String.class, String.class};

	/**
	 * Empty Constructor
	 */
	public CommandTuple() {
		// The empty constructor leaves both fields unset.
		super();
	}

	/**
	 * Full Constructor
	 */
	public CommandTuple(String gameID, String cmd)
			throws TupleSpaceException {
		// The game ID is set before the command, following the FLD_NAMES order.
		super();

		// initialize fields
		this.setGameID(gameID);
		this.setCommand(cmd);
	}

	/**
	 * Tuple Name
	 * 
	 * @return Tuple Name
	 */
	public String getTupleType() {
		// The type name "Commands" is plural, and matching depends on this exact string.
		return TUPLE_TYPE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lorsalix.tuples.common.tuple.ExplicitTuple#getFieldNames()
	 */
	public String[] getFieldNames() {
		// Only two fields follow the type name, gameID and cmd, which is why the command callback
		// reads index 2.
		return FLD_NAMES;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lorsalix.tuples.common.tuple.ExplicitTuple#getFieldTypes()
	 */
	public Class[] getFieldTypes() {
		return FLD_TYPES;
	}

	/**
	 * GAME ID
	 * 
	 */
	public String getGameID() throws TupleSpaceException {
		return (String) getField(FLD_GAME_ID).getValue();
	}

	/**
	 * Get Command
	 * 
	 */
	public String getCommand() throws TupleSpaceException {
		return (String) getField(FLD_COMMAND).getValue();
	}

	/** Setters */

	/**
	 * Set gameID
	 * 
	 */
	public void setGameID(String gameID) throws TupleSpaceException {
		// This uses a literal equal to FLD_GAME_ID; keep the two identical.
		setValue("gameID", gameID);
	}
	
	/**
	 * Set Command
	 * 
	 */
	public void setCommand(String cmd) throws TupleSpaceException {
		// Any string is accepted here, not only the CMD constants.
		setValue(FLD_COMMAND, cmd);
	}
}
