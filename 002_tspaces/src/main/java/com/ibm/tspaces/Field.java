package com.ibm.tspaces;

import java.io.Serializable;

/**
  * The Field class represents a fundamental component part of an
  * Active Memory <a href=Tuple.html>Tuple</a>.  A Field holds a
  * <I>value</I> and when the value is known (and set) we have
  * described an active field (or just field).  The Class of the value
  * is the characterizing type of the Field.  A Field may be bound to
  * a name that is handed to the constructor at the time of
  * creation.
  *
  * <p>If a Field is created and no <I>value</I> is passed to the Field
  * constructor we say that we have an unavailable field, or sometimes
  * just a <I>formal</I> field. The class of a formal Field *must* be
  * provided to the constructor as it is the only way to characterize
  * the field. In addition, the name may be provided (and is expected
  * to help provide meaningful documentation for why this field should
  * match with another).
  */

public class Field implements Serializable, Cloneable
{
  /**
   * Common constructor.  All other constructors rely on this one.
   *
   * @param myname name associated with the field
   * @param t class of the field
   * @param v value of the field
   * @param isFormal_ True if this is a formal field
   * @throws TupleSpaceException if invalid parameters are supplied
   */
  private Field(String myname, Class t, Serializable v, 
                boolean isFormal_) throws TupleSpaceException {

    // Sanity check.
    if ((v != null) && (t != null) && !t.isInstance(v))
      throw new TupleSpaceException("TupleFieldClassMismatch", null);

    // A formal field is characterized only by its class, and an actual field can take its class
    // from its value; with neither there is nothing to type the field.
    if ((t == null) && (v == null))
      throw new TupleSpaceException("TupleFieldNull", null);

    // Formality and a value exclude each other: a formal field never holds a value.
    if (isFormal_ && (v != null))
      throw new TupleSpaceException("FormalHasValue", null);

    // Both being null was rejected above, so v is non-null here and its runtime class becomes the
    // type.
    if (t == null)
      t = v.getClass();

    theName = myname;
    theValue = v;
    isFormal = isFormal_;
    // Dont set theType if it is not serializable.
    if (t instanceof Serializable)
      theType = t;
    else
      theTypeString = t.getName();
  }

  /**
   * Constructs a Field from the passed Serializable object.
   *
   * @param v the value of the field
   * @throws TupleSpaceException if null Serializable object supplied
   */
  public Field(Serializable v) throws TupleSpaceException
    { this(null, null, v, false); }

  /**
   * Constructs a Field from the passed class and Serializable object.
   *
   * @param v the value of the field
   * @throws TupleSpaceException if invalid parameters are supplied
   */
  public Field(Class t, Serializable v) throws TupleSpaceException 
    { this(null, t, v, false); }

  /**
   * Constructs a named Field from the passed name, class and
   * Serializable object.
   *
   * @param n name of the field
   * @param v the value of the field
   * @param t class of the field (supercedes value's class)
   * @throws TupleSpaceException if invalid parameters are supplied
   */
  public Field(String n, Class t, Serializable v) throws TupleSpaceException {
    // An explicit class still goes through the instance check, so Field("n", Integer.class, "x")
    // throws TupleFieldClassMismatch.
    this(n, t, v, false);
  }

  /**
   * Constructs a formal  Field from the passed class.
   *
   * @param t class of the field
   * @throws TupleSpaceException if null class supplied
   */
  public Field(Class t) throws TupleSpaceException { 
    // A formal field has no value, so the class is required; a null class throws TupleFieldNull.
    this(null, t, null, true); 
  }

  /**
   * Constructs a named formal Field from the passed name and class.
   *
   * @param n name of the field
   * @param t class of the field
   * @throws TupleSpaceException if null class supplied
   */
  public Field(String n, Class t) throws TupleSpaceException {
    this(n, t, null, true);
  }

  /**
   * Constructs a named Field from the passed name and Serializable object.
   *
   * @param name name of the field
   * @param v value of the field
   * @throws TupleSpaceException if null Serializable object supplied
   */
  public Field(String name, Serializable v) throws TupleSpaceException {
    this(name, null, v, false);
  }

  /**
   * Constructs a Field from the passed Field.
   *
   * @param f field to copy
   */
  public Field(Field f) {
    // Member references are copied, so the copy shares the same value object with f.
    theType = f.theType;
    theValue = f.theValue; 
    isFormal = f.isFormal;
    theName = f.theName;
    theTypeString = f.theTypeString;
  }

  /**
   * Constructs a Field from the passed float.
   * The float will be encapsulated in a Float.
   *
   * @param f_ float to give the field
   * @throws TupleSpaceException
   */
  public Field(float f_) throws TupleSpaceException {
    this(new Float(f_));
  }

  /**
   * Constructs a named Field from the passed name and float.
   * The float will be encapsulated in a Float.
   *
   * @param f_ float to give the field
   * @throws TupleSpaceException
   */
  public Field(String name, float f_) throws TupleSpaceException {
    this(name, new Float(f_));
  }

  /**
   * Constructs a Field from the passed double.
   * The double will be encapsulated in a Double.
   *
   * @param d_ double to give the field
   * @throws TupleSpaceException
   */
  public Field(double d_) throws TupleSpaceException {
    this(new Double(d_));
  }

  /**
   * Constructs a Field from the passed name and double.
   * The double will be encapsulated in a Double.
   *
   * @param d_ double to give the field
   * @throws TupleSpaceException
   */
  public Field(String name, double d_) throws TupleSpaceException {
    this(name, new Double(d_));
  }

  /**
   * Constructs a Field from the passed int.
   * The int will be encapsulated in an Integer.
   *
   * @param i_ int to give the field
   * @throws TupleSpaceException
   */
  public Field(int i_) throws TupleSpaceException {
    this(new Integer(i_));
  }

  /**
   * Constructs a named Field from the passed name and int.
   * The int will be encapsulated in an Integer.
   *
   * @param i_ int to give the field
   * @throws TupleSpaceException
   */
  public Field(String name, int i_) throws TupleSpaceException {
    this(name, new Integer(i_));
  }

  /**
   * Constructs a Field from the passed long.
   * The long will be encapsulated in a Long.
   *
   * @param l_ long to give the field
   * @throws TupleSpaceException
   */
  public Field(long l_) throws TupleSpaceException {
    this(new Long(l_));
  }

  /**
   * Constructs a named Field based on the passed name and long.
   * The long will be encapsulated in a Long.
   *
   * @param name name of the field
   * @param l_ long to give the field
   * @throws TupleSpaceException
   */
  public Field(String name, long l_) throws TupleSpaceException {
    this(name, new Long(l_));
  }

  /**
   * Set the name.
   *
   * @param n name of the field
   */
  public void setName(String n) {
    theName = n;
  }

  /**
   * Set the type.
   *
   * @param t class of the field (supercedes use of a value's class)
   */
  public void setType(Class t) {
    if (t instanceof Serializable)
        theType = t;
    else
        theTypeString = t.getName();
  }

  /**
   * Set the value of this field.
   *
   * @param v Serializable object to use as the value
   * @throws TupleSpaceException if supplied Serializable object is null
   */
  public void setValue(Serializable v) throws TupleSpaceException {
    // A null value is accepted only while a declared class is held, so the field stays typed; any
    // value makes the field actual again.
    if ((v == null) && (theType == null))
      throw new TupleSpaceException("TupleFieldNull", null);
    theValue = v;
    isFormal = false;
    // The value now carries the type, or theType does, so the name form is cleared.
    theTypeString = null;
  }

  /**
   * Make this Field formal.
   *
   */
  public void setFormal() {
    theValue = null; isFormal = true; 
  }

  /**
   * Set the formalness of this Field.
   *
   */
  public void setFormal(boolean setting) {
    // setFormal(false) leaves the value as it was; a formal field had none, so the result is an
    // actual field without a value.
    isFormal = setting;
    if (isFormal)
      theValue = null;
  }

  /**
   * Assign the passed Field to this Field
   *
   */
  public void assign(Field f) {
    // Every member is copied, the name too; the value object is shared, not duplicated.
    theType = f.theType; theTypeString = f.theTypeString;
    theValue = f.theValue; isFormal = f.isFormal;
    theName = f.theName; }

  /**
   * @return The name of this Field.
   *
   */
  public String  name()   { return theName; }

  /**
   * @return The name of this Field.
   *
   */
  public String  getName()   { return theName; }

  /**
   * @return The type of this Field.
   *
   */
  public Class   type()   {
      // Lookup order is value class, declared class, then class name; Field(Object.class,
      // "x").type() returns String, not Object.
      if (theValue != null)
         return theValue.getClass();
      if (theType != null)
         return theType;
      if (theTypeString != null) {
         try {
             // The class is loaded by name; if it cannot be found here the type is null.
             return Class.forName(theTypeString);
         } catch (ClassNotFoundException cnfe) {
             return null;
         }
      }
      return null;
  }

  /**
   * @return The type of this Field.
   *
   */
  public Class   getType()   { 
      // Same lookup as type(); subclasses override only getType, so the two may differ there.
      if (theValue != null)
         return theValue.getClass();
      if (theType != null)
         return theType;
      if (theTypeString != null) {
         try {
             return Class.forName(theTypeString);
         } catch (ClassNotFoundException cnfe) {
             return null;
         }
      }
      return null;
  }

  /**
   * @return The value of this Field.
   *
   */
  public Serializable value()  { return theValue; }

  /**
   * @return The value of this Field.
   *
   */
  public Serializable getValue()  { return theValue; }

  /**
   * @return True if this Field is formal.
   *
   */
  public boolean      formal()  { return isFormal; }

  /**
   * @return True if this Field is formal.
   *
   */
  public boolean      isFormal()  { return isFormal; }

  /**
   * Matches this field with another.
   * Note that either field can be the formal, so this method can
   * be called from either field.
   *
   * @param f2 Field to match against this field.
   *
   * return true if fields match, otherwise false.
   */
  public boolean matches(Field f2) {
      // A formal field matches any field whose type is its class or a subclass, whatever the
      // value: a formal Number matches Integer 5.
      if (isFormal()) {
          if (getType().isAssignableFrom(f2.getType()))
              return true;
          else
              return false;
      } 
      // An actual field without a value matches only another valueless field of an assignable
      // type.
      if (theValue == null) {
          if (f2.getValue() == null && getType().isAssignableFrom(f2.getType()))
              return true;
          else
              return false;
      }
      // This field has a value, so a field without one never matches.
      if (f2.getValue() == null)
          return false;

      Serializable f1Value = getValue();
      // Nested tuples are compared by tuple matching rather than equals; f2's value is cast to
      // SuperTuple as well.
      if (f1Value instanceof SuperTuple)
          return ((SuperTuple)f1Value).matches((SuperTuple)f2.getValue());
      // Plain equals, so Integer 5 does not match Long 5.
      return getValue().equals(f2.getValue());
  }

  /**
   * Clones this Field using Object's clone.
   * Provided so that subclasses can use this in their
   * clone methods.
   *
   */
  public Object clone() throws CloneNotSupportedException {
    // Object.clone copies shallowly; the clone shares the value and the type.
    return super.clone();}

  /**
   * Field("n", 7) prints n: <java.lang.Integer> 7; a String value is printed in quotes with no
   * type.
   */
  public String toString() { 
    StringBuffer sb = new StringBuffer();
    if (theName != null)
        sb.append(theName + ": ");
    if (!isFormal() && (theValue != null)) {
       if (theValue instanceof String)
           sb.append("\""+theValue+"\"");
       else {
           sb.append("<"+theType.getName()+"> ");
           sb.append(theValue.toString());
       }
    } else {
       if (theType != null)
           sb.append("<"+theType.getName()+"> ");
       else
           sb.append("<"+theTypeString+"> ");
       if (isFormal)
           sb.append("Formal");
       else
           sb.append(" null ");
     } 
    return sb.toString(); 
  }

  /**
   * Builds a formal field from a class name; both lookup failures are reported as FieldCNFE with
   * the name as detail.
   */
  public static Field makeField(String className)
                                 throws TupleSpaceException {
    Field f = null;
    try {
        f = new Field(Class.forName(className));
    } catch (IllegalArgumentException iae) {
        throw new TupleSpaceException("FieldCNFE", className);
    } catch (ClassNotFoundException cnfe) {
        throw new TupleSpaceException("FieldCNFE", className);
    }
    return f;
  }

  // main is just for quick testing.
  public static void main(String argv[]) {
      Debug.setDebugOn(true);
      try {
          Field f1 = new Field("Name1", "Value1");
          Field f2 = new Field("Name2", "Value1");
          Debug.out(f1 + " matches " + f2 + " is " + f1.matches(f2));
          f1 = new Field(String.class);
          f2 = new Field("Name2", "Value1");
          Field f3;
          // A class with a null value gives an actual field without a value, not a formal one.
          f3 = new Field(String.class, null);
          f3.getValue();
          Debug.out(f1 + " matches " + f2 + " is " + f1.matches(f2));
          Debug.out(f2 + " matches " + f1 + " is " + f2.matches(f1));
          Debug.out(f1 + " matches " + f3 + " is " + f1.matches(f3));
          Debug.out(f3 + " matches " + f1 + " is " + f3.matches(f1));

          try {
              f1 = makeField("foo bar");
          } catch (Exception e) {
              Debug.out("Expected Exception: " + e.getMessage());
          }
      }
      catch (Exception e)
          { Debug.out(e); }
      catch (Error err)
          { Debug.out(err); }
  }

  /* ================= End of public class Methods ================== */

  /* ================== protected/private data ============== */
  protected String theName = null;
  protected Class theType  = null;
  protected String theTypeString  = null;
  protected Serializable theValue = null;
  protected boolean isFormal = false;
  static final long serialVersionUID = -6637682750458017206L;
}
