/*
 * Builds tuples of up to seven values; each constructor hands its arguments in order to
 * SuperTuple.add, so argument order is field order and the first argument is field 0.
 */
package com.ibm.tspaces;

import java.io.Serializable;

/**
 * The tuple most programs write and read.  Each constructor argument becomes
 * one field: a Field is added as itself, any other value is wrapped in a
 * Field.  An array is one value, so <code>new Tuple(stringArray)</code> has
 * one field.
 *
 * @see SuperTuple
 */
public class Tuple extends SuperTuple {

  /**
   * The socket transport sends tuples by Java serialization, so changing this value stops tuples
   * serialized under the old value from being read.
   */
  static final long serialVersionUID = -1203756231598713652L;

  /**
   * SimpleTuple rebuilds a tuple through its public no-argument constructor; without one, the
   * tuple would travel as Base64 serialization, which an unauthenticated sender may not use.
   */
  public Tuple() {
  }

  public Tuple(Serializable object1)
      throws TupleSpaceException {
    add(object1);
  }

  public Tuple(Serializable object1,
               Serializable object2)
      throws TupleSpaceException {
    add(object1);
    add(object2);
  }

  public Tuple(Serializable object1,
               Serializable object2,
               Serializable object3)
      throws TupleSpaceException {
    add(object1);
    add(object2);
    add(object3);
  }

  public Tuple(Serializable object1,
               Serializable object2,
               Serializable object3,
               Serializable object4)
      throws TupleSpaceException {
    add(object1);
    add(object2);
    add(object3);
    add(object4);
  }

  public Tuple(Serializable object1,
               Serializable object2,
               Serializable object3,
               Serializable object4,
               Serializable object5)
      throws TupleSpaceException {
    add(object1);
    add(object2);
    add(object3);
    add(object4);
    add(object5);
  }

  public Tuple(Serializable object1,
               Serializable object2,
               Serializable object3,
               Serializable object4,
               Serializable object5,
               Serializable object6)
      throws TupleSpaceException {
    add(object1);
    add(object2);
    add(object3);
    add(object4);
    add(object5);
    add(object6);
  }

  public Tuple(Serializable object1,
               Serializable object2,
               Serializable object3,
               Serializable object4,
               Serializable object5,
               Serializable object6,
               Serializable object7)
      throws TupleSpaceException {
    // SuperTuple has constructors for at most six values, so this one adds all seven itself
    // instead of chaining.
    add(object1);
    add(object2);
    add(object3);
    add(object4);
    add(object5);
    add(object6);
    add(object7);
  }
}
