package com.ibm.tspaces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
  * A FieldPS is just like a Field except that a FieldPS can deal with the
  * persistent case where the class files may not be known when
  * the tuple is recreated.  The important difference is that
  * it stores the value's class name without actually having an 
  * instance of the class on which to call getClass().
  *
  * FieldPS can persist the value by serializing it onto a byte array.
  * The serlizable byte array is then restored when the value is desired.
  */

public class FieldPS extends Field implements Serializable
{
  /**
   * The value is kept as serialized bytes and the type only as a class name, so a FieldPS can be
   * rebuilt where the value's class is not loaded.
   */
  private FieldPS(Class t, Serializable v, boolean isFormal_) 
                  throws TupleSpaceException {
    // Field(Class, Serializable) is never formal, so the formal check is repeated below.
    super(t, v); // Sanity checks done here.
    if (isFormal_ && (v != null))
      throw new TupleSpaceException("FormalHasValue", null);

    // super rejected a null class with a null value, so v is non-null here.
    if (t == null)
      t = v.getClass();

    theName = null;
    isFormal = isFormal_;

    // theValue holds a byte[], not the value; if serialization fails it is null and the field has
    // no value.
    if (v != null)
        theValue = convertToObjectStream(v);
    else
        theValue = null;

    // Only the class name is kept; theType stays null.
    theType = null;
    // theType stays null, so getType always resolves the type by name.
    theTypeString = t.getName();
  }

  /**
   * Constructs a FieldPS from the passed Serializable object.
   *
   * @param v the value of the field
   * @throws TupleSpaceException if null Serializable object supplied
   */
  public FieldPS(Serializable v) throws TupleSpaceException
    { this(null, v, false); }

  /**
   * Constructs a FieldPS from the passed class and Serializable object.
   *
   * @param v the value of the field
   * @throws TupleSpaceException if invalid parameters are supplied
   */
  public FieldPS(Class t, Serializable v) throws TupleSpaceException 
    { this(t, v, false); }

  /**
   * Constructs a formal  FieldPS from the passed class.
   *
   * @param t class of the field
   * @throws TupleSpaceException if null class supplied
   */
  public FieldPS(Class t) throws TupleSpaceException { 
    this(t, null, true); 
  }

  /**
   * Set the value of this field.
   *
   * @param v Serializable object to use as the value
   * @throws TupleSpaceException if supplied Serializable object is null
   */
  public void setValue(Serializable v) throws TupleSpaceException {
    // Null is always rejected; the type name is replaced by the new value's class name.
    if (v == null)
      throw new TupleSpaceException("TupleFieldNull", null);
    theValue = convertToObjectStream(v);
    theType = null;
    theTypeString = v.getClass().getName();
  }

  /**
   * theValue is a byte[], so the value's class would be wrong; the type comes from the stored name
   * only, or null if that class cannot be loaded here.
   */
  public Class getType() {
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

  public Serializable getValue() {
    if (theValue == null)
      return null;
    // Decoded again on each call, giving a new object each time; null if decoding fails.
    return (Serializable) convertToObject((byte[]) theValue);
  }

  /**
   * Matches this field with another.
   * Note that either field can be the formal, so this method can
   * be called from either field.
   *
   * @param f2 FieldPS to match against this FieldPS.
   *
   * return true if fields match, otherwise false.
   */
  public boolean matches(Field f2) {
      // A formal FieldPS matches only another FieldPS with exactly the same class name; unlike
      // Field, a subclass does not match.
      if (isFormal()) {
          if (f2 instanceof FieldPS) {
               Debug.out("Matches: " + this + " == " + f2);
               if (theTypeString.equals(f2.theTypeString))
                   return true;
               else
                   return false;
          } else
              return false;
      } 
      // Handles the formal being on the other side, so two FieldPS match in either order.
      if (f2.isFormal())
          return (f2 instanceof FieldPS) && theTypeString.equals(f2.theTypeString);
      if (theValue == null) {
          if (f2.getValue() == null && theTypeString.equals(f2.theTypeString))
              return true;
          else
              return false;
      }
      if (f2.getValue() == null)
          return false;
      // Compares decoded values, so both classes must be loadable here.
      return getValue().equals(f2.getValue());
  }

  /**
   * The class object is written before the value and must be read back in that order; 1000 is only
   * the initial buffer size.
   */
  private byte[] convertToObjectStream(Object obj) {
    try {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(obj.getClass()); // The class is written ahead of the value.
    oos.writeObject(obj);
    return baos.toByteArray();
    } catch (IOException ioe) {
        System.out.println(ioe);
    }
    return null;
  }

  private Object convertToObject(byte[] ba)
  {
    try {
    ByteArrayInputStream bais = new ByteArrayInputStream(ba);
    ObjectInputStream ois = new ObjectInputStream(bais);
    // Read first to stay in step with the writer.
    Class myclass = (Class) ois.readObject();
    Object obj = ois.readObject();
    return obj;
    } catch (IOException ioe) {
        System.out.println(ioe);
    } catch (ClassNotFoundException cnfe) {
        System.out.println(cnfe);
    }
    return null;
  }
  public String toString() { 
    StringBuffer sb = new StringBuffer();
    sb.append("FieldPS: ");
    if (!isFormal() && (theValue != null)) {
           // Only the byte count is shown, so printing never decodes the value.
           int len = ((byte [])theValue).length;
           sb.append("<"+theTypeString+" > byte[" + len + "]");
    } else {
       sb.append("<"+theTypeString+" > ");
       if (isFormal)
           sb.append("Formal");
       else
           sb.append(" null ");
     } 
    return sb.toString(); 
  }

  // main is just for quick testing.
  public static void main(String argv[]) {
      Debug.setDebugOn(true);
      FieldPS f1;
      FieldPS f2;

      try {
          Debug.out("FieldPS test");
          f1 = new FieldPS("a");
          Debug.out(f1);
          f2 = new FieldPS(Object.class ,"a String");
          Debug.out(f2);
      } catch (Exception e) {
          Debug.out(e);
      }
  }

  /* ================= End of public class Methods ================== */

  /* ================== protected/private data ============== */
  static final long serialVersionUID = 5274321135822344015L;
}
