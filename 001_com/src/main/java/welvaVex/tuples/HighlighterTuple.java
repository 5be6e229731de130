/*
 * Describes one user's highlighted cell in a game as a five-field tuple: game id, user name, a
 * type string, an integer index and an integer color code. The constructor fills the fields
 * through the setters, and the three overrides report the schema. Each getter reads a field back
 * by its name and casts it to the class declared at the same position in the schema.
 */
package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

/**
 * Represents a users highlighted cell.
 */
public class HighlighterTuple extends ExplicitTuple {

    private static final long serialVersionUID = 1L;

    private static final String TUPLE_TYPE  = "Highlighter";
    private static final String FLD_GAME_ID = "gameID";
    private static final String FLD_USER_NAME = "userName";
    private static final String FLD_TYPE = "type";
    private static final String FLD_INDEX = "index";
    private static final String FLD_COLOR = "colorCode";

    /**
     * These two arrays are parallel: the name at each position pairs with the class at the same
     * position in FLD_TYPES, so "index" is Integer and "type" is String. Reordering one array
     * without the other breaks that pairing.
     */
    private static final String[] FLD_NAMES = new String[] { FLD_GAME_ID, FLD_USER_NAME, FLD_TYPE, FLD_INDEX, FLD_COLOR };
    private static final Class[] FLD_TYPES = new Class[] { String.class, String.class, String.class, Integer.class, Integer.class };

    public HighlighterTuple () {
    }


    /**
     * Fields are set in schema order. If any setter throws, the exception leaves the constructor
     * and no tuple is returned.
     */
    public HighlighterTuple (String gameID, String userName, String type, Integer index, Integer colorCode) throws TupleSpaceException {
        setGameID(gameID);
        setUserName(userName);
        setType(type);
        setIndex(index);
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
        // The shared static array is returned itself rather than a copy, so a caller that writes
        // into it changes the names seen by every instance.
        return FLD_NAMES;
    }

    /**
     * @return the field types for this tuple.
     */
    public Class[] getFieldTypes () {
        return FLD_TYPES;
    }

    public String getGameID() throws TupleSpaceException {
        return (String) getField(FLD_GAME_ID).getValue();
    }

    public String getUserName() throws TupleSpaceException {
        return (String) getField(FLD_USER_NAME).getValue();
    }

    public String getType() throws TupleSpaceException {
        return (String) getField(FLD_TYPE).getValue();
    }

    public Integer getIndex() throws TupleSpaceException {
        // Since setIndex only accepts Integer, the cast holds for values stored through this
        // class; an index of 4 given to the constructor comes back as 4.
        return (Integer) getField(FLD_INDEX).getValue();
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

    public void setType(String type) throws TupleSpaceException {
        setValue(FLD_TYPE, type);
    }

    public void setIndex(Integer index) throws TupleSpaceException {
        setValue(FLD_INDEX, index);
    }
    
    public void setColorCode(Integer colorCode) throws TupleSpaceException {
        setValue(FLD_COLOR, colorCode);
    }

}
