/*
 * Extends SuperTuple with public constructors taking zero to six Serializable values, so other
 * classes can extend it and build tuples through it. Each constructor hands its arguments,
 * unchanged and in the same order, to the SuperTuple constructor with the same count, and any
 * TupleSpaceException from there passes straight to the caller.
 */
package com.ibm.tspaces;

import java.io.Serializable;

/**
  * A SuperTuple that can be subclassed, with constructors
  * taking up to six field values.
  */

public class SubclassableTuple extends SuperTuple {
  /**
   * Adds nothing to SuperTuple's no-argument constructor; any field setup happens there.
   */
  public SubclassableTuple() {
      super();
  }

  /**
   * Values are not checked here; any check, such as for null, is left to SuperTuple.
   */
  public SubclassableTuple(Serializable object1) 
                            throws TupleSpaceException {
    super(object1);
  }

  public SubclassableTuple(Serializable object1,
                           Serializable object2)  
                            throws TupleSpaceException {
    super(object1, object2);
  }

  public SubclassableTuple(Serializable object1,
                           Serializable object2,
                           Serializable object3)
                            throws TupleSpaceException {
    super(object1, object2, object3);
  }

  public SubclassableTuple(Serializable object1,
                           Serializable object2,
                           Serializable object3,
                           Serializable object4)
                            throws TupleSpaceException {
    super(object1, object2, object3, object4);
  }

  public SubclassableTuple(Serializable object1,
                           Serializable object2,
                           Serializable object3,
                           Serializable object4,
                           Serializable object5)
                            throws TupleSpaceException {
    super(object1, object2, object3, object4, object5);
  }

  public SubclassableTuple(Serializable object1,
                           Serializable object2,
                           Serializable object3,
                           Serializable object4,
                           Serializable object5,
                           Serializable object6)
                            throws TupleSpaceException {
    // No constructor in this class takes more than six values.
    super(object1, object2, object3, object4, object5, object6);
  }
}
