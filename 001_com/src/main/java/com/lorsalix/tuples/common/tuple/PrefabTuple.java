package com.lorsalix.tuples.common.tuple;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SubclassableTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Iterator;

/** An abstract <code>PrefabTuple</code> is a prebuilt tuple that has a known
 * structure and set of data elements.
 *
 * @see com.ibm.tspaces.SubclassableTuple
 * @see com.ibm.tspaces.SuperTuple
 */
public abstract class PrefabTuple
    extends SubclassableTuple
{
    protected PrefabTuple()
    {
        /** This allows subclasses to create a valid prefab tuple.
         */
    }
    
    /**
     * Used by loadTuple to reject tuples that do not fit this prefab's layout before any field is
     * copied.
     */
    abstract public boolean isValid(SuperTuple tuple)
        throws TupleSpaceException;

    /** Loads a generic, generalized <code>SuperTuple</code> into a
     * subclass of this tuple for easier access to its fields.
     *
     * @param tuple The generic tuple data that we are loading into
     *    our prefab structure.
     */
    public final void
    loadTuple(SuperTuple tuple)
        throws TupleSpaceException
    {
        // Validation comes first so a rejected tuple leaves this object's fields unchanged.
        if (isValid(tuple) == false) {
            throw (new TupleSpaceException("Tuple is invalid: " + tuple.toString()));
        }
        // Metadata is copied along with fields so that getTuple later gives back the same
        // timestamp, ID and expiry.
        setFieldsFromTuple(tuple);
        setTimeStamp(tuple.getTimeStamp());
        setTupleID(tuple.getTupleID());
        setExpire(tuple.getExpire());
    }

    /** Gets a regular <code>SuperTuple</code> from this <code>PrefabTuple</code>
     * that can be dumped into the tuple space.
     */
    public final Tuple
    getTuple()
    {
        // Builds a fresh Tuple each call holding the same Field objects and metadata, so writes
        // and templates keep the stored tuple ID.
        Tuple tuple = new Tuple();
        Iterator iter = iterator();
        while (iter.hasNext()) {
            tuple.add((Field) iter.next());
        }
        tuple.setTimeStamp(getTimeStamp());
        tuple.setTupleID(getTupleID());
        tuple.setExpire(getExpire());
        return (tuple);
    }

    /** Copies the fields of the given tuple into this prefab tuple's fields.
     *
     * @param tuple The tuple that we copy into the prefab tuple's fields.
     */
    public final void
    setFieldsFromTuple(SuperTuple tuple)
        throws TupleSpaceException
    {
        // Copies by position, not name, so the source must list fields in this tuple's order; a
        // source with more fields than this one fails in setValue.
        int i = 0;
        Iterator iter = tuple.iterator();
        while (iter.hasNext()) {
            Field field = (Field) iter.next();
            setValue(i, field.getValue());
            i++;
        }
    }
}
