package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

public class PuzzleLoginTuple extends ExplicitTuple {

    /**
     * This serialVersionUID has package visibility, unlike the private ones in the sibling tuples.
     */
    static final long serialVersionUID = 1L;

    /**
     * "PuzzleLogin" differs from LoginTuple's "Login", whose fields are puzzleID, userID and
     * colorCode, with no gameID.
     */
    private static final String TUPLE_TYPE      = "PuzzleLogin";
    private static final String FLD_GAME_ID     = "gameID";
    private static final String FLD_PUZZLE_ID   = "puzzleID";
    private static final String FLD_USER_ID     = "userID";

    /**
     * All three fields are Strings; the positions in FLD_NAMES and FLD_TYPES must match.
     */
    private static final String[] FLD_NAMES     = new String[] { FLD_GAME_ID, FLD_PUZZLE_ID, FLD_USER_ID };
    private static final Class[] FLD_TYPES      = new Class[]  { String.class, String.class, String.class };

    /**
     * Constructor
     */
    public PuzzleLoginTuple() {
    }

    /**
     * Constructor for creating a tuple.
     * 
     * @throws TupleSpaceException 
     */
    public PuzzleLoginTuple(String gameId, String puzzleId, String userID) throws TupleSpaceException  {
        // Fields are set in FLD_NAMES order; a TupleSpaceException aborts the construction.
        setGameID(gameId);
        setPuzzleID(puzzleId);
        setUserID(userID);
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
     * Retrieves the Game Id of this tuple.
     * 
     * @return the gameId
     * @throws TupleSpaceException
     */
    public String getGameID() throws TupleSpaceException {
        return ((String) getField(FLD_GAME_ID).getValue());
    }

    /**
     * Retrieves the Puzzle ID of this tuple.
     * 
     * @return the puzzleId
     * @throws TupleSpaceException
     */
    public String getPuzzleID() throws TupleSpaceException {
        // The cast relies on puzzleID having been stored as a String.
        return ((String) getField(FLD_PUZZLE_ID).getValue());
    }

    /**
     * Retrieves the User ID of this tuple.
     * 
     * @return the userId
     * @throws TupleSpaceException
     */
    public String getUserID() throws TupleSpaceException {
        return ((String) getField(FLD_USER_ID).getValue());
    }

    /**
     * Sets Game ID of this tuple.
     * 
     * @param gameId
     * @throws TupleSpaceException
     */
    public void setGameID(String gameId) throws TupleSpaceException {
        setValue(FLD_GAME_ID, gameId);
    }
    
    /**
     * Sets Puzzle ID of this tuple.
     * 
     * @param puzzleId
     * @throws TupleSpaceException
     */
    public void setPuzzleID(String puzzleId) throws TupleSpaceException {
        setValue(FLD_PUZZLE_ID, puzzleId);
    }

    /**
     * Sets User ID of this tuple.
     * 
     * @param userId
     * @throws TupleSpaceException
     */
    public void setUserID(String userId) throws TupleSpaceException {
        setValue(FLD_USER_ID, userId);
    }
}
