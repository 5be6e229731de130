package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

/**
 * Represents a users mouse pointer position
 */
public class PointerStampTuple extends ExplicitTuple {

    private static final long serialVersionUID = 1L;

    /**
     * "Pointer" separates these stamps from MousePointerTuple ("Mouse"), which has identical field
     * names and types.
     */
    private static final String TUPLE_TYPE      = "Pointer";
    private static final String FLD_GAME_ID     = "gameID";
    private static final String FLD_USER_NAME   = "userName";
    private static final String FLD_X_POSITION  = "xPosition";
    private static final String FLD_Y_POSITION  = "yPosition";
    private static final String FLD_COLOR       = "colorCode";
    /**
     * Each name lines up with the type at the same index in FLD_TYPES; changing one array requires
     * changing the other.
     */
    private static final String[] FLD_NAMES     = new String[] { FLD_GAME_ID, FLD_USER_NAME, FLD_X_POSITION, FLD_Y_POSITION, FLD_COLOR };
    private static final Class[] FLD_TYPES      = new Class[]  { String.class, String.class, Integer.class, Integer.class, Integer.class };

    /**
     * Constructor
     */
    public PointerStampTuple() {
    }

    /**
     * Constructor for creating a tuple.
     * @throws TupleSpaceException 
     */
    public PointerStampTuple(String gameID, String userName, Integer x, Integer y, Integer colorCode) throws TupleSpaceException {
        // Setters run in FLD_NAMES order; if one throws, the remaining fields stay unset.
        setGameID(gameID);
        setUserName(userName);
        setXPosition(x);
        setYPosition(y);
        setColorCode(colorCode);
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
     * Retrieves the game Id for which this pointer stamp was made.
     * 
     * @return the gameId
     * @throws TupleSpaceException
     */
    public String getGameID() throws TupleSpaceException {
        return ((String) getField(FLD_GAME_ID).getValue());
    }
    
    /**
     * Retrieves the user name for which this pointer stamp was made.
     * 
     * @return the userName
     * @throws TupleSpaceException
     */
    public String getUserName() throws TupleSpaceException {
        return ((String) getField(FLD_USER_NAME).getValue());
    }

    /**
     * Retrieves the x position for which this pointer stamp was made.
     * 
     * @return the x position
     * @throws TupleSpaceException
     */
    public Integer getXPosition() throws TupleSpaceException {
        // The cast assumes an Integer was stored, as FLD_TYPES declares.
        return ((Integer) getField(FLD_X_POSITION).getValue());
    }

    
    /**
     * Retrieves the y position for which this pointer stamp was made.
     * 
     * @return the y position
     * @throws TupleSpaceException
     */
    public Integer getYPosition() throws TupleSpaceException {
        return ((Integer) getField(FLD_Y_POSITION).getValue());
    }
    
    /**
     * Retrieves the color code for which this pointer stamp was made.
     * 
     * @return the colorCode
     * @throws TupleSpaceException
     */
    public Integer getColorCode() throws TupleSpaceException {
        return ((Integer) getField(FLD_COLOR).getValue());
    }

    /**
     * Sets Game ID for which this pointer stamp was made.
     * 
     * @param gameID
     * @throws TupleSpaceException
     */
    public void setGameID(String gameID) throws TupleSpaceException {
        setValue(FLD_GAME_ID, gameID);
    }
    
    /**
     * Sets User Name for which this pointer stamp was made.
     * 
     * @param userName
     * @throws TupleSpaceException
     */
    public void setUserName(String userName) throws TupleSpaceException {
        setValue(FLD_USER_NAME, userName);
    }
    /**
     * Sets x position for which this pointer stamp was made.
     * 
     * @param x
     * @throws TupleSpaceException
     */
    public void setXPosition(Integer x) throws TupleSpaceException {
        // The value is passed to setValue unchanged, with no bounds check.
        setValue(FLD_X_POSITION, x);
    }

    /**
     * Sets y position for which this pointer stamp was made.
     * 
     * @param y
     * @throws TupleSpaceException
     */
    public void setYPosition(Integer y) throws TupleSpaceException {
        setValue(FLD_Y_POSITION, y);
    }
    
    /**
     * Sets colorCode for which this pointer stamp was made.
     * 
     * @param colorCode
     * @throws TupleSpaceException
     */
    public void setColorCode(Integer colorCode) throws TupleSpaceException {
        setValue(FLD_COLOR, colorCode);
    }

}
