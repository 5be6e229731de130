package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

public class PuzzleTuple extends ExplicitTuple {

    /**
     * The explicit serialVersionUID keeps serialized instances compatible as long as it stays
     * unchanged.
     */
    private static final long serialVersionUID = 4208228862272348728L;

    private static final String TUPLE_TYPE  = "Puzzle";
    private static final String FLD_GAME_ID = "gameID";
    private static final String FLD_PUZZLE_ID = "puzzleID";
    private static final String FLD_DESCRIPTION = "description";

    /**
     * gameID, puzzleID and description are all Strings, paired with FLD_TYPES by position.
     */
    private static final String[] FLD_NAMES = new String[] { FLD_GAME_ID, FLD_PUZZLE_ID, FLD_DESCRIPTION };
    private static final Class[] FLD_TYPES = new Class[] { String.class, String.class, String.class };

    /**
     * Constructor
     */
    public PuzzleTuple() {
    }

    /**
     * Constructor for creating a tuple.
     * @throws TupleSpaceException 
     */
    public PuzzleTuple(String gameID, String puzzleID, String description) throws TupleSpaceException {
        // Setters run in FLD_NAMES order; if one throws, the tuple is left partly filled.
        setGameID(gameID);
        setPuzzleID(puzzleID);
        setDescription(description);
    }

    @Override
    public String getTupleType() {
        return TUPLE_TYPE;
    }

    @Override
    public String[] getFieldNames() {
        return FLD_NAMES;
    }

    @Override
    public Class[] getFieldTypes() {
        return FLD_TYPES;
    }

    /**
     * Retrieves the game id of this tuple.
     * 
     * @return the gameID
     * @throws TupleSpaceException
     */
    public String getGameID() throws TupleSpaceException {
        return ((String) getField(FLD_GAME_ID).getValue());
    }

    /**
     * Retrieves the puzzle id of this tuple.
     * 
     * @return the puzzleID
     * @throws TupleSpaceException
     */
    public String getPuzzleID() throws TupleSpaceException {
        return ((String) getField(FLD_PUZZLE_ID).getValue());
    }
    

    /**
     * Retrieves the description of this tuple.
     * 
     * @return the description
     * @throws TupleSpaceException
     */
    public String getDescription() throws TupleSpaceException {
        return ((String) getField(FLD_DESCRIPTION).getValue());
    }

    /**
     * Sets Game ID of this tuple.
     * 
     * @param puzzleID
     * @throws TupleSpaceException
     */
    public void setGameID(String puzzleID) throws TupleSpaceException {
        // Despite its name, the parameter is stored as the game ID.
        setValue(FLD_GAME_ID, puzzleID);
    }
    
    
    /**
     * Sets Puzzle ID of this tuple.
     * 
     * @param title
     * @throws TupleSpaceException
     */
    public void setPuzzleID(String title) throws TupleSpaceException {
        // The parameter named title is stored as the puzzle ID.
        setValue(FLD_PUZZLE_ID, title);
    }

    /**
     * Sets the description of this tuple.
     * 
     * @param description
     * @throws TupleSpaceException
     */
    public void setDescription(String description) throws TupleSpaceException {
        setValue(FLD_DESCRIPTION, description);
    }

}
