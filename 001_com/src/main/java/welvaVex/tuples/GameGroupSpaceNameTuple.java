package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

/**
 * This tuple stores the name of a game.
 */
public class GameGroupSpaceNameTuple extends ExplicitTuple {

    /**
     * The serial version is fixed so that serialized instances stay compatible across builds of
     * this class.
     */
    private static final long serialVersionUID = 1L;

    private static final String TUPLE_TYPE  = "Game";
    private static final String FLD_GAME_ID = "gameID";

    /**
     * Field order here must match FLD_TYPES position by position; the single field is the game
     * name.
     */
    private static final String[] FLD_NAMES = new String[] { FLD_GAME_ID };
    private static final Class[] FLD_TYPES = new Class[] { String.class };

    /**
     * Constructor
     */
    public GameGroupSpaceNameTuple() {
    }

    /**
     * Constructor for creating a tuple.
     * @throws TupleSpaceException 
     */
    public GameGroupSpaceNameTuple(String gameID) throws TupleSpaceException {
        // Goes through the setter so the value is stored under FLD_GAME_ID like any other write.
        setGameID(gameID);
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
     * Retrieves the game Id of this tuple.
     * 
     * @return the gameId
     * @throws TupleSpaceException
     */
    public String getGameID() throws TupleSpaceException {
        // The cast assumes the stored value is a String, as FLD_TYPES declares.
        return ((String) getField(FLD_GAME_ID).getValue());
    }

    /**
     * Sets the game Id of this tuple.
     * 
     * @param gameID
     * @throws TupleSpaceException
     */
    public void setGameID(String gameID) throws TupleSpaceException {
        setValue(FLD_GAME_ID, gameID);
    }

}
