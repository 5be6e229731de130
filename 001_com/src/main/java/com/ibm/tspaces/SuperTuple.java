package com.ibm.tspaces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

/**
 * The base class of all tuples.  A SuperTuple is an ordered list of
 * <a href=Field.html>Fields</a>, each of which may carry a name, together
 * with the identity the server gives it (TupleID), the time it was written
 * and an optional expiration time.
 * <p>
 * A tuple used as a template matches another tuple when the template's class
 * is the tuple's class or one of its superclasses, both have the same number
 * of fields, and each template field matches the corresponding tuple field.
 * A template with no fields matches every tuple of its class.
 */
public class SuperTuple implements Serializable, Cloneable {

  static final long serialVersionUID = 7219361215410389021L;

  /** The fields of this tuple, in order. */
  protected Vector _fields = new Vector(4);

  /** The unique id assigned by the server when the tuple was written. */
  protected TupleID _tupleID = null;

  /** Time the tuple was written (ms since the epoch). */
  protected long _timeStamp = 0L;

  /** Lifetime of the tuple in ms, 0 if the tuple never expires. */
  protected long _expire = 0L;

  /** Time taken by the server to answer a blocking command (ms). */
  protected long _processTime = 0L;

  public SuperTuple() {
  }

  /**
   * These constructors chain through this(), so their fields are added in argument order.
   */
  public SuperTuple(Serializable object1) throws TupleSpaceException {
    add(object1);
  }

  public SuperTuple(Serializable object1, Serializable object2)
      throws TupleSpaceException {
    add(object1);
    add(object2);
  }

  public SuperTuple(Serializable object1, Serializable object2,
                    Serializable object3) throws TupleSpaceException {
    this(object1, object2);
    add(object3);
  }

  public SuperTuple(Serializable object1, Serializable object2,
                    Serializable object3, Serializable object4)
      throws TupleSpaceException {
    this(object1, object2, object3);
    add(object4);
  }

  public SuperTuple(Serializable object1, Serializable object2,
                    Serializable object3, Serializable object4,
                    Serializable object5) throws TupleSpaceException {
    this(object1, object2, object3, object4);
    add(object5);
  }

  public SuperTuple(Serializable object1, Serializable object2,
                    Serializable object3, Serializable object4,
                    Serializable object5, Serializable object6)
      throws TupleSpaceException {
    this(object1, object2, object3, object4, object5);
    add(object6);
  }

  /* ------------------------------------------------------------------ */
  /* Fields                                                               */
  /* ------------------------------------------------------------------ */

  /**
   * Adds a Field at the end of the tuple.
   */
  public void add(Field field) {
    _fields.addElement(field);
  }

  /**
   * Adds a value at the end of the tuple.  A Field is added as itself;
   * any other value is wrapped in a new Field.
   */
  public void add(Serializable value) throws TupleSpaceException {
    // The caller's Field object itself goes into the tuple, so later changes to it change the
    // tuple.
    if (value instanceof Field) {
      add((Field) value);
    } else {
      add(new Field(value));
    }
  }

  /**
   * Adds a named field holding the value at the end of the tuple.
   */
  public void add(String name, Serializable value) throws TupleSpaceException {
    add(new Field(name, value));
  }

  /**
   * @return the number of fields of this tuple
   */
  public int numberOfFields() {
    return _fields.size();
  }

  /**
   * @return the field at the given position (0 is the first)
   * @throws TupleSpaceException if there is no such field
   */
  public Field getField(int index) throws TupleSpaceException {
    // This check turns a bad index into a TupleSpaceException instead of the Vector's
    // ArrayIndexOutOfBoundsException.
    if (index < 0 || index >= _fields.size()) {
      throw new TupleSpaceException("TupleNoSuchField", new Integer(index));
    }
    return (Field) _fields.elementAt(index);
  }

  /**
   * @return the first field with the given name, or null if none has it
   */
  public Field getField(String name) throws TupleSpaceException {
    for (int i = 0; i < _fields.size(); i++) {
      Field f = (Field) _fields.elementAt(i);
      // A null name matches no field, not even an unnamed one.
      if (name != null && name.equals(f.getName())) {
        return f;
      }
    }
    return null;
  }

  /**
   * @return true if a field has the given name
   */
  public boolean fieldExists(String name) {
    try {
      return getField(name) != null;
    } catch (TupleSpaceException e) {
      return false;
    }
  }

  /**
   * Replaces the field at the given position.
   */
  public void setField(int index, Field field) throws TupleSpaceException {
    // getField is called only for its bounds check, so an index outside 0..size-1 throws before
    // anything is replaced.
    getField(index);
    _fields.setElementAt(field, index);
  }

  /**
   * Sets the value of the field at the given position.
   */
  public void setValue(int index, Serializable value) throws TupleSpaceException {
    getField(index).setValue(value);
  }

  /**
   * Sets the value of the named field.
   */
  public void setValue(String name, Serializable value) throws TupleSpaceException {
    Field f = getField(name);
    if (f == null) {
      throw new TupleSpaceException("TupleNoSuchField", name);
    }
    f.setValue(value);
  }

  /**
   * @return the fields of this tuple, in order
   */
  public Enumeration fields() {
    return _fields.elements();
  }

  /**
   * @return an iterator over the fields of this tuple; it supports remove
   */
  public Iterator iterator() {
    // A remove through this iterator removes the field from the tuple itself; SimpleTuple empties
    // a new tuple this way.
    return _fields.iterator();
  }

  /* ------------------------------------------------------------------ */
  /* Identity, time stamp and expiration                                 */
  /* ------------------------------------------------------------------ */

  public TupleID getTupleID() {
    return _tupleID;
  }

  public void setTupleID(TupleID id) {
    _tupleID = id;
  }

  public long getTimeStamp() {
    return _timeStamp;
  }

  public void setTimeStamp(long timeStamp) {
    _timeStamp = timeStamp;
  }

  public long getExpire() {
    return _expire;
  }

  /**
   * Sets the lifetime of the tuple in milliseconds, counted from the time
   * it is written.  0 means it never expires.
   */
  public void setExpire(long expire) {
    _expire = expire;
  }

  /**
   * @return true if the tuple has a lifetime and it has passed
   */
  public boolean isExpired() {
    // The lifetime counts from the time stamp. With a stamp of 1000 and an expire of 500, the
    // tuple is expired from 1501 on.
    return _expire > 0 && System.currentTimeMillis() > _timeStamp + _expire;
  }

  public long getProcessTime() {
    return _processTime;
  }

  public void setProcessTime(long processTime) {
    _processTime = processTime;
  }

  /* ------------------------------------------------------------------ */
  /* Matching                                                             */
  /* ------------------------------------------------------------------ */

  /**
   * Tests whether this tuple, used as a template, matches the given tuple.
   *
   * @param tuple the tuple to match
   * @return true if the class, the number of fields and every field match;
   *   a template with no fields matches on its class alone
   */
  public boolean matches(SuperTuple tuple) {
    // The test is one-way: a SuperTuple template matches a Tuple, but a Tuple template never
    // matches a plain SuperTuple.
    if (tuple == null || !getClass().isAssignableFrom(tuple.getClass())) {
      return false;
    }
    // This test comes before the field count is compared, so an empty template matches tuples of
    // any length.
    if (numberOfFields() == 0) {
      return true;
    }
    if (numberOfFields() != tuple.numberOfFields()) {
      return false;
    }
    for (int i = 0; i < _fields.size(); i++) {
      Field mine = (Field) _fields.elementAt(i);
      Field theirs = (Field) tuple._fields.elementAt(i);
      if (!mine.matches(theirs)) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return true if the object is a tuple of the same class whose fields
   *   have the same names, types and values, in order; the TupleID, time
   *   stamp and expiration are not compared.
   */
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Unlike matches, equals needs exactly the same class.
    if (o == null || o.getClass() != getClass()
        || ((SuperTuple) o)._fields.size() != _fields.size()) {
      return false;
    }
    for (int i = 0; i < _fields.size(); i++) {
      Field mine = (Field) _fields.elementAt(i);
      Field theirs = (Field) ((SuperTuple) o)._fields.elementAt(i);
      // deepEquals compares arrays by their contents, so two tuples holding equal byte[] values
      // are equal.
      if (!Objects.equals(mine.getName(), theirs.getName())
          || !Objects.equals(mine.getType(), theirs.getType())
          || mine.isFormal() != theirs.isFormal()
          || !Objects.deepEquals(mine.getValue(), theirs.getValue())) {
        return false;
      }
    }
    return true;
  }

  public int hashCode() {
    // The hash uses only the class name and the values, both of which equals also compares, so
    // equal tuples hash alike.
    int h = getClass().getName().hashCode();
    for (int i = 0; i < _fields.size(); i++) {
      // Wrapping the value in an array lets deepHashCode handle array values by content, and a
      // null value too.
      h = 31 * h + Arrays.deepHashCode(new Object[] { ((Field) _fields.elementAt(i)).getValue() });
    }
    return h;
  }

  /**
   * @return the class name followed by the type of each field; tuples of
   *   the same structure give the same name.
   */
  public String structureName() {
    StringBuffer sb = new StringBuffer(getClass().getName());
    for (int i = 0; i < _fields.size(); i++) {
      Class c = ((Field) _fields.elementAt(i)).getType();
      sb.append(':').append(c == null ? "null" : c.getName());
    }
    return sb.toString();
  }

  /**
   * @return a bit vector of the special field types this tuple holds;
   *   XMLField.FIELDTYPE is set if it holds an XMLField.
   */
  public int getFieldType() {
    int bits = 0;
    for (int i = 0; i < _fields.size(); i++) {
      // The bits are ORed, so many XMLFields still set only one bit.
      if (_fields.elementAt(i) instanceof XMLField) {
        bits |= XMLField.FIELDTYPE;
      }
    }
    return bits;
  }

  /* ------------------------------------------------------------------ */
  /* Copy, size and printing                                              */
  /* ------------------------------------------------------------------ */

  /**
   * Deep copy: the fields are cloned, a field value that is a tuple is
   * cloned as well, and any other value is copied as the socket transport
   * copies it, by serialization (kept as it is if it cannot be).
   */
  public Object clone() throws CloneNotSupportedException {
    // super.clone shares the field Vector, so a new one is needed or the copy would share the
    // original's field list.
    SuperTuple copy = (SuperTuple) super.clone();
    copy._fields = new Vector(_fields.size());
    for (int i = 0; i < _fields.size(); i++) {
      Field f = (Field) ((Field) _fields.elementAt(i)).clone();
      // A nested tuple is copied through its own clone, recursively.
      if (f.theValue instanceof SuperTuple) {
        f.theValue = (Serializable) ((SuperTuple) f.theValue).clone();
      } else if (f.theValue != null) {
        f.theValue = copyOf(f.theValue);
      }
      copy._fields.addElement(f);
    }
    return copy;
  }

  private static Serializable copyOf(Serializable value) {
    try {
      return fromBytes(toBytes(value));
    } catch (Exception e) {
      // A value that cannot be serialized is kept as it is, so the copy shares it with the
      // original.
      return value;
    }
  }

  /**
   * @return the value serialized, as the socket transport sends it
   */
  public static byte[] toBytes(Serializable value) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(value);
    // Closing flushes the object stream into the byte array before it is read.
    out.close();
    return bytes.toByteArray();
  }

  /**
   * @return the value that toBytes serialized
   */
  public static Serializable fromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
    return (Serializable) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
  }

  /**
   * Trims the field list to its size.
   */
  public void trimToSize() {
    _fields.trimToSize();
  }

  /**
   * @return the number of bytes of the serialized tuple, -1 if it cannot
   *   be serialized
   */
  public int serializedSize() {
    try {
      // The count covers the whole tuple, including its TupleID and times.
      return toBytes(this).length;
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * @return a multi-line description of the tuple and its metadata
   */
  public String dump() {
    StringBuffer sb = new StringBuffer(getClass().getName());
    sb.append("\n  TupleID=").append(_tupleID);
    sb.append("\n  TimeStamp=").append(_timeStamp);
    sb.append("\n  Expire=").append(_expire);
    for (int i = 0; i < _fields.size(); i++) {
      sb.append("\n  Field[").append(i).append("] ").append(_fields.elementAt(i));
    }
    return sb.toString();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(getClass().getName());
    sb.append("(");
    for (int i = 0; i < _fields.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(_fields.elementAt(i));
    }
    sb.append(")");
    return sb.toString();
  }
}
