package com.ibm.tspaces.test;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SubclassableTuple;
import com.ibm.tspaces.TupleSpaceException;

/**
 * The tuple class tstClassManager uploads to the server with writeClass:
 * (key, data), or as a template (key, any String).  Its class file must not
 * be on the server's class path, so that the server has to take the class
 * from the class manager.
 */
public class tstClassManagerTuple extends SubclassableTuple {

    public tstClassManagerTuple(String key, String data) throws TupleSpaceException {
        super(key, data);
    }

    public tstClassManagerTuple(String key) throws TupleSpaceException {
        super(key, new Field(String.class));
    }
}
