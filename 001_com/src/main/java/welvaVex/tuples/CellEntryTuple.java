package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

/**
 * A Tuple for a CellEntry. The representation is <"CellEntry", gameID
 * (String), userName (String), xPosition (Integer), yPosition (Integer),
 * cellType (String), digit (Integer), colorCode (Integer)>.
 *  
 */
public class CellEntryTuple extends ExplicitTuple {

	/** Serial Version */
	private static final long serialVersionUID = 1L;

	/** Stamp Types */
	public static final String FIXED_STAMP_TYPE = "FIXED";
	/**
	 * These are the allowed values for the cellType field.
	 */
	public static final String TEMP_STAMP_TYPE = "TEMP";

	/** Tuple Type */
	private static final String TUPLE_TYPE = "CellEntry";

	/** Fields */
	private static final String FLD_GAME_ID = "gameID";
	/**
	 * The field names must match the names used by getField and setValue exactly, since values are
	 * looked up by name.
	 */
	private static final String FLD_USER_NAME = "userName";
	private static final String FLD_X_POSITION = "xPosition";
	/**
	 * Positions are stored as Integer objects, and the callbacks read them back through toString
	 * and parseInt.
	 */
	private static final String FLD_Y_POSITION = "yPosition";
	private static final String FLD_CELL_TYPE = "cellType";
	private static final String FLD_DIGIT = "digit";
	private static final String FLD_COLOR = "colorCode";

	/** Field Names */
	private static final String[] FLD_NAMES = { FLD_GAME_ID, FLD_USER_NAME,
			FLD_X_POSITION, FLD_Y_POSITION, FLD_CELL_TYPE, FLD_DIGIT, FLD_COLOR };

	/** Field types */
	private static final Class[] FLD_TYPES = { String.class, String.class,
			Integer.class, Integer.class, String.class, Integer.class,
			Integer.class };

	/**
	 * Empty Constructor
	 */
	public CellEntryTuple() {
		// The empty constructor leaves every field unset and can serve as a template or as a
		// target for deserialization.
		super();
	}

	/**
	 * Full Constructor
	 */
	public CellEntryTuple(String gameID, String userName, Integer xPosition,
			Integer yPosition, String cellType, Integer digit, Integer colorCode)
			throws TupleSpaceException {
		// The fields are set in declared order, which matches FLD_NAMES and FLD_TYPES; a failure
		// from any setter stops construction.
		super();

		// initialize fields
		this.setGameID(gameID);
		this.setUserName(userName);
		this.setXPosition(xPosition);
		this.setYPosition(yPosition);
		this.setCellType(cellType);
		this.setCellValue(digit);
		this.setColorCode(colorCode);
	}

	/**
	 * Tuple Name
	 * 
	 * @return Tuple Name
	 */
	public String getTupleType() {
		// This type name is the first element of the tuple, as in <"CellEntry", gameID, ...>, and
		// is what distinguishes it from DeleteEntry, which has the same fields.
		return TUPLE_TYPE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lorsalix.tuples.common.tuple.ExplicitTuple#getFieldNames()
	 */
	public String[] getFieldNames() {
		// The returned array is the shared static instance, so a caller that modifies it changes
		// it for every instance.
		return FLD_NAMES;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lorsalix.tuples.common.tuple.ExplicitTuple#getFieldTypes()
	 */
	public Class[] getFieldTypes() {
		// This array runs in parallel with FLD_NAMES; an entry at the same index gives that
		// field's type.
		return FLD_TYPES;
	}

	/**
	 * GAME ID
	 * 
	 */
	public String getGameID() throws TupleSpaceException {
		// The cast relies on the field holding the type declared in FLD_TYPES.
		return (String) getField(FLD_GAME_ID).getValue();
	}

	/**
	 * User Name
	 * 
	 * @return User Name
	 * @throws TupleSpaceException
	 */
	public String getUserName() throws TupleSpaceException {
		return (String) getField(FLD_USER_NAME).getValue();
	}

	/**
	 * Get X Position
	 * 
	 * @return X Position
	 */
	public Integer getXPosition() throws TupleSpaceException {
		return (Integer) getField(FLD_X_POSITION).getValue();
	}

	/**
	 * Get Y Position
	 * 
	 * @return Y Position
	 */
	public Integer getYPosition() throws TupleSpaceException {
		return (Integer) getField(FLD_Y_POSITION).getValue();
	}

	/**
	 * Get Cell Type
	 * 
	 */
	public String getCellType() throws TupleSpaceException {
		return (String) getField(FLD_CELL_TYPE).getValue();
	}

	/**
	 * Get Cell Value
	 * 
	 */
	public Integer getCellValue() throws TupleSpaceException {
		return (Integer) getField(FLD_DIGIT).getValue();
	}

	/**
	 * Get Color Code
	 * 
	 * @return Color Code
	 * @throws TupleSpaceException
	 */
	public Integer getColorCode() throws TupleSpaceException {
		return (Integer) getField(FLD_COLOR).getValue();
	}

	/** Setters */

	/**
	 * Set gameID
	 * 
	 */
	public void setGameID(String gameID) throws TupleSpaceException {
		// This uses a string literal that equals FLD_GAME_ID; the two must stay equal.
		setValue("gameID", gameID);
	}
	
	/**
	 * Set UserName
	 * 
	 * @throws TupleSpaceException
	 */
	public void setUserName(String userName) throws TupleSpaceException {
		setValue(FLD_USER_NAME, userName);
	}

	public void setXPosition(Integer xPosition) throws TupleSpaceException {
		setValue(FLD_X_POSITION, xPosition);
	}

	public void setYPosition(Integer yPosition) throws TupleSpaceException {
		setValue(FLD_Y_POSITION, yPosition);
	}

	/**
	 * Set Cell Type
	 * 
	 */
	public void setCellType(String cellType) throws TupleSpaceException {
		setValue(FLD_CELL_TYPE, cellType);
	}

	/**
	 * Set Value in Digit field
	 * 
	 */
	public void setCellValue(Integer digit) throws TupleSpaceException {
		setValue(FLD_DIGIT, digit);
	}

	/**
	 * @param colorCode
	 */
	public void setColorCode(Integer colorCode) throws TupleSpaceException {
		setValue(FLD_COLOR, colorCode);
	}
}
