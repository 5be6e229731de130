package com.lorsalix.tuples.common.tuple;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Enumeration;

/**
 * A super tuple can be extended to provide an explicit tuple
 * that has a known structure and set of data members.
 *
 * @see com.ibm.tspaces.SubclassableTuple
 * @see com.ibm.tspaces.SuperTuple
 * @see PrefabTuple
 */
public abstract class ExplicitTuple
    extends PrefabTuple
{
    /**
     * Position returned when a named field is not found.
     */
    public static final int UNDEFINED = -1;

    /** The field name that contains the name of this tuple type.
     * This is always in field position zero of a tuple.
     */
    public static final String FLD_TUPLE_TYPE = "TupleType";

    /** The constructor prevents users from creating this explicitly.
     */
    protected ExplicitTuple()
    {
        // Runs from the superclass constructor, before the subclass's own field initializers.
        // getTupleType, getFieldNames and getFieldTypes must therefore not depend on instance
        // fields set by the subclass.
        addFields();
    }

    /** Subclasses must return the type name of this tuple.
     *  This should be structured similar to the following.
     *  <pre>
     *      public String
     *      getTupleType()
     *      {
     *          return (MY_TUPLE_TYPE);
     *      }
     *  </pre>
     *
     * @return the tuple type that we represent.
     */
    abstract public String getTupleType();

    /** Subclasses must return an array of strings that name
     *  the fields of this tuple.  If there are no named fields
     *  requested then this is to just return a null.
     * @return a string array of names for each field in this tuple.
     * <pre>
     *      public String[]
     *      getFieldNames()
     *      {
     *          String myFields[] =
     *          {
     *              MY_FIELD_A,
     *              MY_FIELD_B,
     *              MY_FIELD_C,
     *          };
     *          if (!shouldAddMyFields)
     *              myFields = null;
     *          return (myFields);
     *      }
     * </pre>
     */
    abstract public String[] getFieldNames();

    /** This returns an array of field types.  This must correspond
     *  exactly to any field names provided.
     *
     * @return the array of field types, otherwise returns null.
     */
    abstract public Class[] getFieldTypes();

    /** This method adds the fields that are specific to this tuple.
     * If this type of tuple requires extra parameters then the subclass
     * should copy this and extend the arrays.
     */
    private void
    addFields()
    {
        String tupleType = getTupleType();
        try {
            // The type name always goes into position zero, which isValid relies on when checking
            // the first field.
            add(FLD_TUPLE_TYPE, tupleType);
            String fldNames[] = getFieldNames();
            Class fldTypes[] = getFieldTypes();
            // Either array being null leaves only the type field. Names and types must be equal
            // length; a shorter types array throws ArrayIndexOutOfBoundsException, which is not
            // caught here.
            if ((fldNames == null) || (fldTypes == null)) {
                return;
            }
            for (int i=0; i<fldNames.length; i++) {
                add(new Field(fldNames[i], fldTypes[i]));
            }
        }
        catch (TupleSpaceException tse) {
            // Failure is only logged, so the object may be built with fewer fields than declared.
            System.out.println("ERROR: ExplicitTuple: Could not add fields to tuple of type: " + tupleType);
            tse.printStackTrace();
        }
    }

    /** Returns true if the fields of the given tuple check out
     *  against our defined fields, otherwise false is returned.
     *  Fields beyond the defined ones are not checked.
     *
     * @param tuple The tuple to check.
     * @return boolean true if this class is compatible, otherwise
     *    false.
     */
    public boolean
    isValid(SuperTuple tuple)
        throws TupleSpaceException
    {
        Enumeration fldList = tuple.fields();
        if (fldList.hasMoreElements() == false) {
            return (false);
        }
        String type = getTupleType();
        Field typeFld = (Field) fldList.nextElement();
        // The first field's value must equal this class's type name exactly; a null type name
        // throws NullPointerException.
        if (type.equals(typeFld.getValue()) == false) {
            return (false);
        }
        Class fldTypes[] = getFieldTypes();
        // Only the declared fields are checked in order by exact class, and extra trailing fields
        // are accepted. Too few fields raises an exception inside the loop and yields false. A
        // null types array with further fields also lands in the catch and returns false.
        if (((fldTypes != null) && (fldTypes.length != 0)) || (fldList.hasMoreElements() == true)) {
            try {
                for (int i=0; i<fldTypes.length; i++) {
                    Field fld = (Field) fldList.nextElement();
                    if (fldTypes[i].equals(fld.getType()) == false) {
                        return (false);
                    }
                }
            }
            catch (Exception e) {
                return (false);
            }
        }
        return (true);
    }

    /** Gets the position of the named field, using the zeroth
     *  position as the first starting point.  To get the most
     *  out of this routine you should have your fields defined
     *  with constants.
     *  <pre>
     *
     *      public static final int UNDEFINED = -1;
     *
     *      public static final int
     *      getFieldPosition(String name)
     *      {
     *          if (name.equals(FLD_MY_NAME_A) == true)  return (0);
     *          if (name.equals(FLD_MY_NAME_B) == true)  return (1);
     *          if (name.equals(FLD_MY_NAME_C) == true)  return (2);
     *          return (UNDEFINED);
     *      }
     *  </pre>
     *
     * @param name The name of the field to find the position of.
     * @return returns the position of the field or -1 (UNDEFINED) if
     *    the name is not found.
     */
    public final int
    getFieldPosition(String name)
    {
        // Positions count from zero and include the type field, so the first declared field is at
        // 1. A null name always gives UNDEFINED.
        int i = 0,
            pos = UNDEFINED;
        Enumeration fields = fields();
        while ((name != null) && (fields.hasMoreElements() == true)) {
            Field field = (Field) fields.nextElement();
            if (name.equals(field.getName()) == true) {
                pos = i;
                break;
            }
            i++;
        }
        return (pos);
    }

    /**
     * A convenience method for combining field names from different
     * super classes.
     *
     * @param superNames field names from a super tuple.
     * @param moreNames a specific field for this implementation.
     * @return an array of strings with all of the field names.
     */
    protected final String[]
    extendFieldNames(String superNames[], String moreNames[])
    {
        // The super entries come first, then the new ones, so existing positions stay stable in
        // subclasses. Neither argument may be null.
        String newNames[] = new String[superNames.length + moreNames.length];
        return ((String []) copyArrays(superNames, moreNames, newNames));
    }


    /**
     * A convenience method for combining field types from different
     * super classes.
     *
     * @param superTypes field types from a super tuple.
     * @param moreTypes a specific field-type for this implementation.
     * @return an array of {@link Class} instances with all of the
     * field types.
     */
    protected final Class[]
    extendFieldTypes(Class superTypes[], Class moreTypes[])
    {
        Class newTypes[] = new Class[superTypes.length + moreTypes.length];
        return ((Class []) copyArrays(superTypes, moreTypes, newTypes));
    }


   /**
    * copy two arrays into newObjs
     * @param curObjs source of current objects to copy into newObjs
     * @param moreObjs additional objects to add to the copy in newObjs
     * @param newObjs the place for the copy of the objects.
     * @return copy of two objects mixed together
    */
    private Object[]
    copyArrays(Object curObjs[], Object moreObjs[], Object newObjs[])
    {
        System.arraycopy(curObjs, 0, newObjs, 0, curObjs.length);
        System.arraycopy(moreObjs, 0, newObjs, curObjs.length, moreObjs.length);
        return (newObjs);
    }
}
