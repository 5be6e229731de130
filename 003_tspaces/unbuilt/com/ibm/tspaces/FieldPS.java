package com.ibm.tspaces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Construct a Field (tuplespace element) that contains 
 * a Serializable object. A FieldPS is retained 
 * in object serialized form until it is used. The object
 * is deserialized when <code>getValue()</code> is called.
 * <P>The <code>value()</code> method is no longer supported.  Only
 * the <code>getValue()</code> method may be used.
 * <p><code>
 * Example:<BR>
 * FieldPS field = new FieldPS(intValue);<BR>
 * </code>
 *
 * @see Field
 */
public class FieldPS extends Field implements Serializable {

	/**
	 * FieldPS has its own serialVersionUID, separate from Field's.
	 */
	static final long serialVersionUID = 5274321135822344015L;

	/** 
 *	Construct a FieldPS to contain an object.  The
 *	String representation of a FieldPS will reflect just the class
 *	of the field. <P>
 
 *	A Field created by this method will contain a value. The
 *	Tuple or Template that contains this object should be
 *	passed as an argument to a <code>write()</code> operation.<br>
 * @param  value Serializable
 * @throws TupleSpaceException
 */
	public FieldPS(Serializable value) throws TupleSpaceException {
		this(null, value, false);
	}

	/**
 *  Construct a FieldPS to represent an object of a class.
 *  A Field created by this method will be formal. The
 *  Tuple or Template that contains it should be
 *  passed as an argument to a <code>get()</code> operation.<br>
 *
 * @param  c       Class
 * @throws TupleSpaceException
 */
	public FieldPS(Class c) throws TupleSpaceException {
		this(c, null, true);
	}

	/**
	 *	Construct a FieldPS to contain an object.  The
	 *	String representation of a Field will reflect just the class
	 *	of the field. <P>
	 
	 *	Class and value object must match or an exception will result.
	 *	A field created by this method will contain a value. The
	 *	Tuple or Template that contains this object should be
	 *	passed as an argument to a <code>write()</code> operation.<br>
	 * @param  c    Class
	 * @param  value Serializable
	 * @throws TupleSpaceException
	 */
	public FieldPS(Class c, Serializable value) throws TupleSpaceException {
		this(c, value, false);
	}

	/**
	 * The constructor for FieldPS
	 * @param c a Class value for the FieldPS
	 * @param value the object to be placed into the Field
	 * @param formal whether the Field should be formal
	 * @throws TupleSpaceException 
	 */
	private FieldPS(Class c, Serializable value, boolean formal) throws TupleSpaceException {
		// Field's checks run here: the class and value must match, and they cannot both be null.
		// The fields set by super are then overwritten below.
		super(c, value);

		// Repeated here because super always builds a non-formal field.
		if (formal && (value != null))
			throw new TupleSpaceException("FormalHasValue", null);

		if (c == null) {
			c = value.getClass();
		}

		// A FieldPS never carries a name.
		theName = null;
		isFormal = formal;

		// convert the value to an object stream; values are
		// stored as serialized bytes.
		if (value != null) {
			// The stored value is a byte array holding the value's class followed by the value
			// itself.
			theValue = convertToObjectStream(value);
			if (theValue == null)
				throw new TupleSpaceException("Value could not be serialized", null);
		} else {
			theValue = null;
		}

		// The type is kept only by class name.
		theType = null;
		theTypeString = c.getName();
	}

	/**
	 * Convert a String to a Java class.  Acts as a
	 * cover for the RuntimeException ClassNotFoundException, making
	 * the need to use try/catch clauses unnecessary for code which
	 * may get a ClassNotFoundException but should never see the catch
	 * case.<br>
	 *
	 * @param  className java.lang.String name of the class to be loaded.
	 * @return   The class object
	 * @throws NoClassDefFoundError if the class is unobtainable<br>
	 */
	static Class loadClass(String className) {
		// Turns the checked ClassNotFoundException into an Error, so callers need no try/catch.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * Convert a byte array to an object.
	 * @param inv byte[] 
	 * @return an object
	 */
	private Object convertToObject(byte[] inv) {
		Object obj = null;
		try {
			// Turn the byte stream into a stream input
			ByteArrayInputStream bais = new ByteArrayInputStream(inv);
			ObjectInputStream ois = new ObjectInputStream(bais);
			// Reads and discards the class written first; the read order must match
			// convertToObjectStream.
			Class myclass = (Class) ois.readObject();
			obj = ois.readObject();

		} catch (IOException ioe) {
			// On failure the error is printed and null is returned.
			System.out.println(ioe);
		} catch (ClassNotFoundException cnfe) {
			System.out.println(cnfe);
		}

		return obj;
	}

	/**
	 * convert an object into a byte array
	 * @param obj the object to be placed into an array
	 * @return a byte stream
	 */
	private byte[] convertToObjectStream(Object obj) {
		byte[] returnBytes;

		try {

			// Turn the object into a Stream Array
			ByteArrayOutputStream baos =
				new ByteArrayOutputStream(1000); //minimal size
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The class is written first and the value second; convertToObject reads them back in
			// that order.
			oos.writeObject(obj.getClass()); //write its first its class
			oos.writeObject(obj); //and then its value
			returnBytes = baos.toByteArray();
		} catch (IOException ioe) {
			System.out.println(ioe);
			returnBytes = null;
		}
		return returnBytes;
	}

	/**
	 * The <code>getType()</code> method returns the type of
	 * the field
	 *
	 * @return  java.lang.Class
	 */
	public Class getType() {
		// Unlike Field.getType, this ignores the value. It returns theType or the loaded class
		// name, or null if the name cannot be loaded.
		if (theType != null)
			return theType;
		if (theTypeString != null) {
			try {
				return Class.forName(theTypeString);
			} catch (ClassNotFoundException cnfe) {
			}
		}
		return null;
	}

	/**
	 * returns the value of the Field, deserialized from its
	 * stored bytes.  Could be null
	 *
	 * @return  the Serializable value of the Field
	 */
	public Serializable getValue() {
		// Each call deserializes a fresh object. Changing the returned object does not change the
		// stored bytes.
		return (Serializable) convertToObject((byte[]) theValue);
	}

	/**
	 * Test cases for FieldPS
	 * @param argv parameters
	 */
	public static void main(String[] argv) {
		Debug.setDebugOn(true);
		try {
			Debug.out("FieldPS test");
			FieldPS f1 = new FieldPS("a");
			Debug.out(f1);

			FieldPS f2 = new FieldPS(loadClass("java.lang.Object"), "a String");
			Debug.out(f2);
		} catch (Exception e) {
			Debug.out(e);
		}

	}

	/**
	 * The <code>matches()</code> method determines whether a field matches
	 * the given field. The formal element is the receiver,
	 * the actual is the parameter.
	 * 
	 * For example, f1.matches(f2)
	 *
	 * @param   f2 Field to match
	 * @return  boolean
	 */
	public boolean matches(Field f2) {
		if (isFormal()) {
			// A formal FieldPS matches only another FieldPS with exactly the same class name.
			// There is no supertype matching.
			if (f2 instanceof FieldPS) {
				// only another FieldPS can match a formal FieldPS
				Debug.out("Matches: " + this + " == " + f2);
				if (this.theTypeString.equals(f2.theTypeString))
					return true;
			}
			return false;
		}

		if (theValue == null) {
			if (f2.getValue() == null)
				if (this.theTypeString.equals(f2.theTypeString))
					return true;
			return false;
		}

		if (f2.getValue() == null)
			return false;

		// Both sides are freshly deserialized copies, so a class without its own equals() is
		// compared by identity and never matches.
		return getValue().equals(f2.getValue());

	}

	/**
	 * The <code>setValue()</code> method sets the value of
	 * the Field.  The value of the Field must be Serializable and
	 * not null.
	 *
	 * @param  value      value to set the Field
	 *
	 * @throws TupleSpaceException
	 */
	public void setValue(Serializable value) throws TupleSpaceException {
		if (value == null) {
			throw new TupleSpaceException("TupleFieldNull", null);
		}

		//We have to keep our stored values as byte[]

		byte[] bytes = convertToObjectStream(value);
		if (bytes == null)
			throw new TupleSpaceException("Value could not be serialized", null);
		// Unlike Field.setValue, isFormal and theTypeString are left as they were. The new theType
		// takes precedence in getType.
		this.theValue = bytes;
		this.theType = value.getClass();
	}

	/**
	 * The <code>toString()</code> method returns the String
	 * representation of this class.
	 */

	public String toString() {
		int len;

		StringBuffer sb = new StringBuffer();

		sb.append("FieldPS: ");

		if (isFormal() || (theValue == null)) {
			sb.append("<" + theTypeString + " > ");
			if (isFormal())
				sb.append("Formal");
			else
				sb.append(" null ");
		} else {
			// Shows only the class name and the byte count. The value is never deserialized for
			// printing.
			len = ((byte[]) theValue).length;
			sb.append(
				"<"
					+ theTypeString
					+ " > "
					+ "byte["
					+ len
					+ "]");
		}
		return sb.toString();
	}

}
