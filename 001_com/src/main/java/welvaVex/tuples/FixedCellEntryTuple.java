package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

/**
 * A Tuple for a FixedCellEntry. The representation is <"FixedCellEntry",
 * gameID(String), xPosition (Integer), yPosition (Integer), Number(Integer)>.
 *  
 */
public class FixedCellEntryTuple extends ExplicitTuple {

	/** Serial Version */
	private static final long serialVersionUID = 1L;

	/** Tuple Type */
	private static final String TUPLE_TYPE = "FixedCellEntry";

	/** Fields */
	private static final String FLD_GAME_ID = "gameID";
	/**
	 * Unlike CellEntry, this tuple has no userName, cellType or colorCode fields.
	 */
	private static final String FLD_X_POSITION = "xPosition";
	private static final String FLD_Y_POSITION = "yPosition";
	private static final String FLD_DIGIT = "digit";

	/** Field Names */
	private static final String[] FLD_NAMES = { FLD_GAME_ID, FLD_X_POSITION,
			FLD_Y_POSITION, FLD_DIGIT };

	/** Field types */
	private static final Class[] FLD_TYPES = { String.class, Integer.class,
			Integer.class, Integer.class };

	/**
	 * Empty Constructor
	 */
	public FixedCellEntryTuple() {
		// The empty constructor leaves all four fields unset.
		super();
	}

	/**
	 * Full Constructor
	 */
	public FixedCellEntryTuple(String gameID, Integer xPosition,
			Integer yPosition, Integer digit) throws TupleSpaceException {
		// Fields are set in FLD_NAMES order: gameID, x, y and digit.
		super();

		// initialize fields
		this.setGameID(gameID);
		this.setXPosition(xPosition);
		this.setYPosition(yPosition);
		this.setCellValue(digit);
	}

	/**
	 * Tuple Name
	 * 
	 * @return Tuple Name
	 */
	public String getTupleType() {
		// "FixedCellEntry" is the type name that matching relies on.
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
		// This array runs in parallel with FLD_NAMES.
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
	 * Get Cell Value
	 * 
	 */
	public Integer getCellValue() throws TupleSpaceException {
		return (Integer) getField(FLD_DIGIT).getValue();
	}

	/** Setters */

	public void setGameID(String gameID) throws TupleSpaceException {
		// Unlike the other tuple classes, this setter uses the FLD_GAME_ID constant rather than a
		// literal.
		setValue(FLD_GAME_ID, gameID);
	}

	public void setXPosition(Integer xPosition) throws TupleSpaceException {
		setValue(FLD_X_POSITION, xPosition);
	}

	public void setYPosition(Integer yPosition) throws TupleSpaceException {
		setValue(FLD_Y_POSITION, yPosition);
	}

	/**
	 * Set the Fixed Cell Value
	 * 
	 */
	public void setCellValue(Integer digit) throws TupleSpaceException {
		// The digit is stored under the "digit" field name, which is shared with the other entry
		// tuples.
		setValue(FLD_DIGIT, digit);
	}

}
