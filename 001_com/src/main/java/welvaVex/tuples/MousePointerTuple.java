/*
 * Carries one user's mouse pointer in a game: game id, user name, x and y positions and a color
 * code. Its field names and classes match those of the "Pointer" tuple field for field; only the
 * string "Mouse" returned by getTupleType differs. Setters write each value under its field name,
 * and getters read it back by name and cast it.
 */
package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

/**
 * Represents a users mouse pointer.
 */
public class MousePointerTuple extends ExplicitTuple {

    private static final long serialVersionUID = 1L;

    private static final String TUPLE_TYPE  = "Mouse";
    private static final String FLD_GAME_ID = "gameID";
    private static final String FLD_USER_NAME = "userName";
    private static final String FLD_X_POSITION = "xPosition";
    private static final String FLD_Y_POSITION = "yPosition";
    private static final String FLD_COLOR = "colorCode";

    /**
     * These name and class arrays are parallel, so "xPosition" at position 2 pairs with
     * Integer.class at position 2. Both positions are plain Integer values with no range check
     * here.
     */
    private static final String[] FLD_NAMES = new String[] { FLD_GAME_ID, FLD_USER_NAME, FLD_X_POSITION, FLD_Y_POSITION, FLD_COLOR };
    private static final Class[] FLD_TYPES = new Class[] { String.class, String.class, Integer.class, Integer.class, Integer.class };
    
    public MousePointerTuple () {
    }


    /**
     * Fields are set in schema order. An exception from any setter propagates, and no tuple is
     * returned.
     */
    public MousePointerTuple (String gameID, String userName, Integer xPosition, Integer yPosition, Integer colorCode) throws TupleSpaceException {
        setGameID(gameID);
        setUserName(userName);
        setXPosition(xPosition);
        setYPosition(yPosition);
        setColorCode(colorCode);
    }

    /**
     * @return some type string that says what it is
     */
    public String getTupleType () {
        return TUPLE_TYPE;
    }

    /**
     * @return the field names for this tuple.
     */
    public String[] getFieldNames () {
        return FLD_NAMES;
    }

    /**
     * @return the field types for this tuple.
     */
    public Class[] getFieldTypes () {
        // The static array itself is returned, not a copy, so callers must not write into it.
        return FLD_TYPES;
    }

    public String getGameID() throws TupleSpaceException {
        return (String) getField(FLD_GAME_ID).getValue();
    }

    public String getUserName() throws TupleSpaceException {
        return (String) getField(FLD_USER_NAME).getValue();
    }

    public Integer getXPosition() throws TupleSpaceException {
        // The cast holds for values stored by setXPosition, because that setter only accepts
        // Integer; an x of 120 comes back as 120.
        return (Integer) getField(FLD_X_POSITION).getValue();
    }

    public Integer getYPosition() throws TupleSpaceException {
        return (Integer) getField(FLD_Y_POSITION).getValue();
    }
    
    public Integer getColorCode() throws TupleSpaceException {
        return (Integer) getField(FLD_COLOR).getValue();
    }

    public void setGameID(String gameID) throws TupleSpaceException {
        setValue(FLD_GAME_ID, gameID);
    }

    public void setUserName(String userName) throws TupleSpaceException {
        setValue(FLD_USER_NAME, userName);
    }

    public void setXPosition(Integer xPosition) throws TupleSpaceException {
        setValue(FLD_X_POSITION, xPosition);
    }

    public void setYPosition(Integer yPosition) throws TupleSpaceException {
        setValue(FLD_Y_POSITION, yPosition);
    }
    
    public void setColorCode(Integer colorCode) throws TupleSpaceException {
        setValue(FLD_COLOR, colorCode);
    }

}
