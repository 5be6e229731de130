/*
 * Holds one login record as a three-field tuple: a puzzle id, a user id and an integer color code.
 * The constructor writes each field through its setter, and the overrides report the schema. Each
 * getter reads its field by name and casts it to the class at the same position in FLD_TYPES.
 */
package welvaVex.tuples;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.tuple.ExplicitTuple;

public class LoginTuple extends ExplicitTuple {

    private static final String TUPLE_TYPE  = "Login";
    private static final String FLD_PUZZLE_ID = "puzzleID";
    private static final String FLD_USER_ID = "userID";
    private static final String FLD_COLOR_CODE = "colorCode";
    /**
     * Position 0 ("puzzleID") must line up with String.class at position 0 of FLD_TYPES, and
     * "colorCode" at position 2 with Integer.class.
     */
    private static final String[] FLD_NAMES = new String[] { 
        FLD_PUZZLE_ID, FLD_USER_ID, FLD_COLOR_CODE
    };

    private static final Class[] FLD_TYPES = new Class[] { 
         String.class,
         String.class,
         Integer.class
    };

 

    /**
     * Sets no fields, so the getters can read only what a later setter call stores.
     */
    public LoginTuple () {
    }

    public LoginTuple (String puzzleID, String userID, Integer colorCode)
            throws TupleSpaceException {
        setPuzzleID(puzzleID);
        setUserID(userID);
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
        return FLD_TYPES;
    }

    public String getPuzzleID () throws TupleSpaceException {
        return (String) getField(FLD_PUZZLE_ID).getValue();
    }

    public String getUserID() throws TupleSpaceException {
        return (String) getField(FLD_USER_ID).getValue();
    }

    public Integer getColorCode() throws TupleSpaceException {
        return (Integer) getField(FLD_COLOR_CODE).getValue();
    }

    public void setPuzzleID(String puzzleID) throws TupleSpaceException {
        setValue(FLD_PUZZLE_ID, puzzleID);
    }

    public void setUserID(String userID) throws TupleSpaceException {
        setValue(FLD_USER_ID, userID);
    }

    public void setColorCode(Integer colorCode) throws TupleSpaceException {
        setValue(FLD_COLOR_CODE, colorCode);
    }

  

}
