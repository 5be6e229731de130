package com.ibm.tspaces;

/**
 * The tuple that carries the byte code of a class in the class manager's
 * space: (class name, space name, byte[]).  A template leaves the fields it
 * is not given formal.
 *
 * @see TupleSpace#writeClass
 */
public class ClassTuple extends SuperTuple {

  static final long serialVersionUID = 5020591128722385212L;

  /** A template for the class in any space. */
  public ClassTuple(String className) throws TupleSpaceException {
    // Space and bytes are left formal, so this template matches the class's tuple in whatever
    // space holds it.
    super(className, new Field(String.class), new Field(byte[].class));
  }

  /** A template for the class in the given space. */
  public ClassTuple(String className, String space) throws TupleSpaceException {
    // Only the bytes are formal, so this matches just the copy held for the named space.
    super(className, space, new Field(byte[].class));
  }

  public ClassTuple(String className, String space, byte[] bytes)
      throws TupleSpaceException {
    super(className, space, bytes);
  }

  public String getClassName() throws TupleSpaceException {
    // Field 0 is the class name, the one field every constructor here gives a value.
    return (String) getField(0).getValue();
  }

  public String getClassSpace() throws TupleSpaceException {
    return (String) getField(1).getValue();
  }

  public byte[] getBytes() throws TupleSpaceException {
    return (byte[]) getField(2).getValue();
  }
}
