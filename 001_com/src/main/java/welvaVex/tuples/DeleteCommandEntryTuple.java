package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

/**
 * A Tuple for a DeleteEntry. The representation is <"DeleteEntry", gameID
 * (String), userName (String), xPosition (Integer), yPosition (Integer),
 * cellType (String), digit (Integer), colorCode (Integer)>.
 *  
 */
public class DeleteCommandEntryTuple extends ExplicitTuple {

	/** Serial Version */
	private static final long serialVersionUID = 1L;

	/** Stamp Types */
	public static final String FIXED_STAMP_TYPE = "FIXED";
	/**
	 * The stamp types copy the constants in CellEntryTuple and must keep the same values so that
	 * entries can be compared.
	 */
	public static final String TEMP_STAMP_TYPE = "TEMP";

	/** Tuple Type */
	private static final String TUPLE_TYPE = "DeleteEntry";

	/** Fields */
	private static final String FLD_GAME_ID = "gameID";
	/**
	 * The field names and their order are the same as CellEntryTuple; only the type name differs.
	 */
	private static final String FLD_USER_NAME = "userName";
	private static final String FLD_X_POSITION = "xPosition";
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
	public DeleteCommandEntryTuple() {
		// The empty constructor leaves every field unset.
		super();
	}

	/**
	 * Full Constructor
	 */
	public DeleteCommandEntryTuple(String gameID, String userName, Integer xPosition,
			Integer yPosition, String cellType, Integer digit, Integer colorCode)
			throws TupleSpaceException {
		// The constructor sets the fields in the FLD_NAMES order, and the delete callback reads
		// them at indexes 2 through 7 in that order.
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
		// "DeleteEntry" separates this tuple from CellEntry, which carries the same fields.
		return TUPLE_TYPE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lorsalix.tuples.common.tuple.ExplicitTuple#getFieldNames()
	 */
	public String[] getFieldNames() {
		// The shared static array is returned without a copy.
		return FLD_NAMES;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lorsalix.tuples.common.tuple.ExplicitTuple#getFieldTypes()
	 */
	public Class[] getFieldTypes() {
		// This array runs in parallel with FLD_NAMES, one index per field.
		return FLD_TYPES;
	}

	/**
	 * GAME ID
	 * 
	 */
	public String getGameID() throws TupleSpaceException {
		// The cast depends on the field holding a String.
		return (String) getField(FLD_GAME_ID).getValue();
	}

	/**
	 * User Name
	 * 
	 * @return User Name
	 * @throws TupleSpaceException
	 */
	public String getUserName() throws TupleSpaceException {
		// The cast depends on the field holding a String.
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
		// This uses a literal equal to FLD_GAME_ID; the two must stay in sync.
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
