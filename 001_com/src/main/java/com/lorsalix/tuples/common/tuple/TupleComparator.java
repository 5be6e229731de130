package com.lorsalix.tuples.common.tuple;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Comparator;

/**
 * This comparator can be used to compare tuples by a field chosen by
 * name or by index (zero offset).
 * <p/>
 * <p/> This comparator can also be used to compare tuples by their timestamp value.
 * <p/>
 * <p/> Both comparators can be reversed at any time.
 * <p/>
 * <p/> If a field's value is not a string or an integer value, 0 (equal) will be returned no
 * matter if reversed or not.
 */
public class TupleComparator
    implements Comparator
{
    /**
     * Exactly one mode is set by the constructor used; mIndex -1 and mName null mean "not chosen".
     */
    private boolean mByTimestamp = false;
    private int mIndex = -1;
    private String mName = null;
    private boolean mReversed = false;

    public TupleComparator(int index)
    {
        mIndex = index;
    }

    public TupleComparator(String name)
    {
        mName = name;
    }

    /**
     * Constructs a tuple comparator that compares tuple timestamps.
     */
    public TupleComparator()
    {
        mByTimestamp = true;
    }

    public boolean isReversed()
    {
        return (mReversed);
    }

    public void setReversed(boolean reversed)
    {
        mReversed = reversed;
    }

    public int compare(Object o1, Object o2)
    {
        SuperTuple t1 = (SuperTuple) o1;
        SuperTuple t2 = (SuperTuple) o2;
        // Reversal swaps the operands before either mode runs, so it inverts both orders alike.
        if (mReversed) {
            SuperTuple tmpTuple = t1;
            t1 = t2;
            t2 = tmpTuple;
        }
        try {
            if (mByTimestamp) {
                Long timestamp1 = new Long(t1.getTimeStamp());
                Long timestamp2 = new Long(t2.getTimeStamp());
                // Arguments are deliberately reversed so larger, newer timestamps sort first; for
                // timestamps 100 and 200 the 200 tuple comes first.
                return (timestamp2.compareTo(timestamp1));
            } else {
                Field f1 = getField(t1);
                Field f2 = getField(t2);
                Class type1 = f1.getType();
                Class type2 = f2.getType();
                // Mismatched field types, and types other than String or Integer, compare as
                // equal, so the sort leaves their relative order unchanged. A null value of a
                // matching type throws NullPointerException.
                if (!type1.equals(type2)) {
                    return (0);
                }
                if (type1.equals(String.class)) {
                    String s1 = (String) f1.getValue();
                    String s2 = (String) f2.getValue();
                    return (s1.compareTo(s2));
                } else if (type1.equals(Integer.class)) {
                    Integer value1 = (Integer) f1.getValue();
                    Integer value2 = (Integer) f2.getValue();
                    return (value1.compareTo(value2));
                } else {
                    return (0);
                }
            }
        } catch (TupleSpaceException dbe) {
            // Field lookup failures also count as equal rather than stopping the sort.
            return (0);
        }
    }

    private Field getField(SuperTuple tuple)
        throws TupleSpaceException
    {
        Field field;
        // A name missing from this tuple falls through to the index check, and with no index set
        // it falls back to field zero, the type field, and logs an error.
        if ((mName != null) && (tuple.fieldExists(mName))) {
            field = tuple.getField(mName);
        } else if ((mIndex < 0) || (mIndex >= tuple.numberOfFields())) {
            field = tuple.getField(0);
            System.out.println("ERROR: TupleComparator: Invalid field set for comparator to compare: name=[" + mName + "] index=[" + mIndex + "]");
        } else {
            field = tuple.getField(mIndex);
        }
        return (field);
    }
}
