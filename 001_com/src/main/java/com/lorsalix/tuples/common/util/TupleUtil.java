package com.lorsalix.tuples.common.util;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for tuples that hold other tuples, as multiRead and multiTake return them.
 */
public class TupleUtil
{
    private TupleUtil()
    {
    }

    /**
     * Returns the values of the fields of the given tuple, in order, in a new list the caller
     * may change; empty for a null or empty tuple.
     */
    public static List tupleToTuples(Tuple tuple)
        throws TupleSpaceException
    {
        List list = new ArrayList();
        if (tuple == null) {
            return (list);
        }
        for (int i = 0; i < tuple.numberOfFields(); ++i) {
            list.add(tuple.getField(i).getValue());
        }
        return (list);
    }
}
