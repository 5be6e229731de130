package com.ibm.tspaces;

import java.io.Serializable;

/**
 * Construct a Field (tuplespace element). This Field form accepts
 * a Serializable value object and creates a Field to
 * represent that value.
 * <P>
 * Example:
 * 	<BR><code>
 * 	// Create two Field objects containing the number 23, and
 * 	a String with value "foobar". Note that the Fields are not
 * 	named.<BR>
 * 	Field f1 = new Field(23);<BR>
 * 	Field f2 = new Field("foobar");<BR>
 * 	</code>
 * @see Tuple
 */

public class Field implements Serializable, Cloneable {

/**
 * A fixed serialVersionUID keeps serialized Fields readable as long as the field layout stays
 * compatible.
 */
static final long serialVersionUID = -6637682750458017206L;
protected String theName = null;

/**
 * The type is kept either as a Class in theType or as a class name in theTypeString. getType falls
 * back to the name.
 */
protected Class theType = null;

protected String theTypeString = null;

protected Serializable theValue = null;

protected boolean isFormal = false;

/**
 * Construct a Field to represent a double.
 *
 * @param aValue       double
 */
public Field(double aValue) throws TupleSpaceException {
    // Primitives are boxed so that they pass through the same checks as object values.
    this(new Double(aValue));
}

/**
 * Construct a Field to represent a float.
 *
 * @param aValue       float
 */
public Field(float aValue) throws TupleSpaceException {
    this(new Float(aValue));
}

/**
 * Construct a Field to represent an int.
 *
 * @param aValue       int
 */
public Field(int aValue) throws TupleSpaceException {
    this(new Integer(aValue));
}

/**
 * Construct a Field to represent a long integer.
 *
 * @param aValue       long
 */
public Field(long aValue) throws TupleSpaceException {
    this(new Long(aValue));
}

/**
 * Construct a Field using another Field.
 *
 * @param f  field to copy
 */
public Field(Field f) {
	// Shallow copy: the value object is shared with f, not duplicated.
	theType = f.theType;
	theValue = f.theValue;
	isFormal = f.isFormal;
	theName = f.theName;
	theTypeString = f.theTypeString;
}

/**
 * Construct a Field that represents an object of a particular
 * Class with no name.  No testing is made to see if classes
 * match.  This is the same as Field(null, value).
 *
 * @param  value    Serializable
 * @throws TupleSpaceException
 */
public Field(Serializable value) throws TupleSpaceException {
    // A null value here throws TupleFieldNull, because there is no class to fall back on.
    this(null, null, value, false);
}

/**
 * Construct a Field that represents an object of a particular
 * Class.  A Field created by this method will be formal. The
 * Tuple or Template that contains this Field must be passed
 * as an argument to a <code>get()</code> operation.
 * This is the same as <code>Field(null, objectClass, null).<br>
 *
 * @param  c  Class of the data for the Field
 * @throws TupleSpaceException
 */
public Field(Class c) throws TupleSpaceException {
    // A formal field with a null class throws TupleFieldNull.
    this(null, c, null, true);
}

/**
 *	Construct a Field to contain an object. <P>
 
 *	Class and value object must match or an exception will result.
 *	A field created by this method will contain a value. The
 *	Tuple or Template that contains this object should be
 *	passed as an argument to a <code>write()</code> operation.<br>
 * @param  c    Class
 * @param  value Serializable
 * @throws TupleSpaceException
 */
public Field(Class c, Serializable value) throws TupleSpaceException {
    this(null, c, value, false);
}

/**
 * Construct a Field that represents a named double.
 *
 * @param  fldName String representing the field name.
 * @param  aValue  double data
 */
public Field(String fldName, double aValue) throws TupleSpaceException {
    this(fldName, new Double(aValue));
}

/**
 * Construct a Field that represents a named float.
 *
 * @param  fldName String representing the field name.
 * @param  aValue  float data
 */
public Field(String fldName, float aValue) throws TupleSpaceException {
    this(fldName, new Float(aValue));
}

/**
 * Construct a Field that represents a named int.
 *
 * @param  fldName String representing the field name.
 * @param  aValue  int data
 */
public Field(String fldName, int aValue) throws TupleSpaceException {
    this(fldName, new Integer(aValue));
}

/**
 * Construct a Field that represents a named long integer.
 *
 * @param  fldName String representing the field name.
 * @param  aValue  long data
 */
public Field(String fldName, long aValue) throws TupleSpaceException {
    this(fldName, new Long(aValue));
}

/**
 * Construct a Field that contains a named Serializable value.
 * A Field created by this method will contain a value. The
 * Tuple or Template that contains this object should be
 * passed as an argument to a <code>write()</code> operation.<br>
 *
 * @param  fldName String representing the field name.
 * @param  value   Serializable
 * @throws TupleSpaceException
 */
public Field(String fldName, Serializable value) throws TupleSpaceException {
    this(fldName, null, value, false);
}

/**
 *  Construct a Field to represent a named object of a class.
 *  A Field created by this method will be formal. The
 *  Tuple or Template that contains it should be
 *  passed as an argument to a <code>get()</code> operation.<br>
 *
 * @param  fldName String representing the field name.
 * @param  c       Class
 * @throws TupleSpaceException
 */
public Field(String fldName, Class c) throws TupleSpaceException {
    this(fldName, c, null, true);
}

/**
 * Construct a Field that contains an object of a particular
 * name and class. The Class and value as represented in the
 * constructor must match or an exception will result.  A Field
 * created by this method will contain a value. The Tuple or Template
 * that contains this object should be passed as an argument
 * to a <code>write()</code> operation.<br>
 *
 * @param  fldName String representing the field name.
 * @param  c       Class
 * @param  value   Serializable
 * @throws TupleSpaceException
 */
public Field(String fldName, Class c, Serializable value) throws TupleSpaceException {
    this(fldName, c, value, false);
}

/**
 * A helper method used for populating Field data.
 *
 * @param  fldName String representing the field name.
 * @param  c       Class
 * @param  value   Serializable
 * @param  formal  boolean formalness
 * @throws TupleSpaceException
 */
private Field(String fldName, Class c, Serializable value, boolean formal) throws TupleSpaceException {
    // Rules enforced here: at least one of class and value is non-null, a given value must be an
    // instance of the given class, and a formal field carries no value.
    super();

    // some error checking ...
    if ((value != null) && (c != null)) {
        if (!c.isInstance(value)) {
            throw new TupleSpaceException("TupleFieldClassMismatch", null);
        }

    }
    if ((c == null) && (value == null)) {
        throw new TupleSpaceException("TupleFieldNull", null);
    }

    if (formal && (value != null)) {
        throw new TupleSpaceException("FormalHasValue", null);
    }

    // finished with error checking - now set the variables.

    // if no class provided, use the value's class.
    if (c == null) {
        // With no class given, the type comes from the value; for example, "abc" gives
        // String.class.
        c = value.getClass();
    }

    theName = fldName;
    theValue = value;
    isFormal = formal;

    if (c instanceof Serializable) {
        theType = c;
    } else {
        theTypeString = c.getName();
    }
}

/**
 * Perform a deep assignment.
 *
 * @param  f ts.Field to assign to this Field object.
 */
public void assign(Field f) {
	// Shallow, like the copy constructor: both Fields share the same value object.
	theType = f.theType;
	theTypeString = f.theTypeString;
	theValue = f.theValue;
	isFormal = f.isFormal;
	theName = f.theName;
}

/**
 * Clone a Field object.  A new Field is returned.
 *
 * @return    java.lang.Object
 * @throws    CloneNotSupportedException if the object's class does not
 * support the java.lang.Cloneable interface.
 */
public Object clone() throws CloneNotSupportedException {
    // Object.clone copies the fields one by one, so the clone and the original share the value
    // object.
    Object o = super.clone();
    return o;
}

/**
 * The <code>formal()</code> method is a predicate that determines
 * whether the object is formal.  This method is deprecated.
 * 
 * @deprecated use public boolean isFormal()
 * @return    true if the object is formal
 * @see Field#isFormal()
 */
public boolean formal() {
    return isFormal;
}

/**
 * returns the Field's given name 
 *
 * @return the name of the Field.
 */
public String getName() {
    return theName;
}

/**
 * The <code>getType()</code> method returns the type of
 * the field
 *
 * @return  java.lang.Class
 */
public Class getType() {
	// Order of precedence: the value's runtime class, then theType, then the loaded class name. A
	// Field given Object.class but holding "abc" reports String.class. Returns null if the name
	// cannot be loaded.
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
 * returns the value of the Field.  The <code>getValue()</code> method
 * returns a Serializable.  Could be null
 *
 * @return  the Serializable value of the Field
 */
public Serializable getValue() {
    return theValue;
}

/**
 * The <code>isFormal()</code> method is a predicate that determines
 * whether the object is formal.
 * 
 * @return    true if the object is formal
 */
public boolean isFormal() {
    return isFormal;
}

/**
 * test main
 */
public static void main(String[] argv) {

	Debug.setDebugOn(true);

	try {

		// test similar objects
		Field f1 = new Field("Name1", "Value1");
		Field f2 = new Field("Name2", "Value1");

		Debug.out("" + f1 + " matches " + f2 + " is " + f1.matches(f2));

		// test formals
		f1 = new Field(String.class);
		f2 = new Field("Name2", "Value1");
		// A non-formal field with a null value: a typed null, unlike the formal f1.
		Field f3 = new Field(String.class, null);
		f3.getValue();

		Debug.out("" + f1 + " matches " + f2 + " is " + f1.matches(f2));
		Debug.out("" + f2 + " matches " + f1 + " is " + f2.matches(f1));
		Debug.out("" + f1 + " matches " + f3 + " is " + f1.matches(f3));
		Debug.out("" + f3 + " matches " + f1 + " is " + f3.matches(f1));

		// test unknown class name
		try {
			// A name containing a space is expected to fail, which exercises makeField's exception
			// path.
			Field.makeField("foo bar");
		} catch (Exception e) {
			Debug.out(
					"Expected Exception: " + e.getMessage());
		}

	} catch (Exception e) {
		Debug.out(e);
	} catch (Error e) {
		Debug.out(e);
	} // end catch

} // end main

/**
 * This method accepts the name of a Class and returns a 
 * Field formal for that type. Basically a spiffy, slightly safer
 * way of doing Class.forName(...)<br>
 * For example, the statement <code>makeField("java.lang.String")</code>
 * will return a Field formal for java.lang.String.<br>
 * If the class is not found or isn't loadable, this method
 * throws an exception.
 *
 * @param    typeName   a String containing the name of a Class.
 * @return   a Field formal for <code>typeName</code>
 * @throws   TupleSpaceException
**/
public static Field makeField(String typeName) throws TupleSpaceException {
	try {
		// Both kinds of lookup failure become the same TupleSpaceException, keyed "FieldCNFE",
		// with the type name as its argument.
		return (new Field(Class.forName(typeName)));
	} catch (IllegalArgumentException e) {
		throw new TupleSpaceException("FieldCNFE", typeName);
	} catch (ClassNotFoundException e) {
		throw new TupleSpaceException("FieldCNFE", typeName);
	}
}

/**
 * The <code>matches()</code> method determines whether a field matches
 * the given field. The formal element is the receiver,
 * the actual is the parameter.  For example,
 * f1.matches(f2)<P>
 * Serializable Classes can implement the SuperTuple interface
 * to change this behavior.
 * @see SuperTuple#matches(SuperTuple)
 *
 * @param   f2 Field to match
 * @return  boolean
 */
public boolean matches(Field f2) {
	// A formal matches on type alone: this field's type must equal f2's type or be a supertype of
	// it. Because f2.getType() uses f2's value class, a formal typed Object matches any field that
	// holds a value.
	if (isFormal()) {
		if (getType().isAssignableFrom(f2.getType())) {
			return true;
		}
		return false;
	}

	// Deal with the case when this field contains a null (not formal)
	if (theValue == null) {
		// A typed null matches only another null-valued field of an assignable type.
		if (f2.getValue() == null 
			&& getType().isAssignableFrom(f2.getType())) {
			return true;
			}
		return false;
	}

	// this field has a value, so f2 must have one too.
	if (f2.getValue() == null)
		return false;

	// f2 doesn't contain a null
	Serializable f1Value = getValue();
	// Nested tuples are compared with SuperTuple.matches, so formals inside them still apply. Any
	// other value must be equal by equals().
	if (f1Value instanceof SuperTuple) {
		if (!(f2.getValue() instanceof SuperTuple))
			return false;
		return ((SuperTuple) f1Value).matches((SuperTuple) f2.getValue());
	} else {
		// Names are never compared. "Name1" and "Name2" fields that both hold "Value1" match.
		return getValue().equals(f2.getValue());
	}
}

/**
 * The <code>name()</code> method is a cover for getName().
 * @deprecated  use public String getName()
 *
 * @return  java.lang.String
 */
public String name() {
    return theName;
}

/**
 * The <code>setFormal()</code> method makes the object formal
 * and removes any value contained in the Field.<br>
 * 
 * @see Field#setFormal(boolean)
 *
 */
public void setFormal() {
    // Keeps the name and type, so the field can still match by type.
    theValue = null;
	isFormal = true;
}

/**
 * The <code>setFormal()</code> method sets whether the object should
 * be formal.  Setting a Field as formal also removes any
 * value contained in the Field.<br>
 *
 * @param  setting    boolean
 */
public void setFormal(boolean setting) {
    // Setting false leaves theValue as it is; after a formal field that is null.
    isFormal = setting;
	if (isFormal)
		theValue = null;
}

/**
 * The <code>setName()</code> method
 * sets the Field name
 *
 * @param  newValue  name of the field
 */
public void setName(String newValue) {
	theName = newValue;
}

/**
 * The <code>setType()</code> method sets the Field type
 *
 * @param  c    set the type object.  The type of a Field is determined
 * automatically when the object is set.  If the object is not Serializable
 * this method should be used to set the class name of the object
 *
 */
public void setType(Class c) {
	// Sets only one of theType and theTypeString; the other keeps its earlier value.
	if (c instanceof Serializable) {
		theType = c;
	} else {
		theTypeString = c.getName();
	}
}

/**
 * The <code>setValue()</code> method sets the value of
 * the Field and makes it non-formal.  A null value is only
 * accepted when the Field has a type.
 *
 * @param  value      value to set the Field
 * 
 * @throws TupleSpaceException
 */
public void setValue(Serializable value) throws TupleSpaceException {
    // A null value is accepted only when theType is set; a field typed only by name rejects it.
    // theTypeString is cleared, so the type then comes from the value or from theType.
    if (value == null && theType == null) {
        throw new TupleSpaceException("TupleFieldNull", null);
    }
	theValue = value;
	isFormal = false;
	theTypeString = null;	
}

/**
 * The <code>toString()</code> method is the canonical method for 
 * turning an object into a String.  This is a very simple 
 * formatting of the Field object.  If the field is not 
 * formal, the String contains the name of the object and a 
 * toString method is called for the object it contains. 
 * JUST what is contained in that call is unknown.
 * @return    String
*/
public String toString() {
	StringBuffer sb = new StringBuffer();
	if (theName != null)
		sb.append(theName + ": ");
	// Formal and null-valued fields show their type in angle brackets. String values are quoted.
	if (isFormal() || (theValue == null)) {
		if (theType != null)
		{
			sb.append("<" + theType.getName() + "> ");
		}
		else
		{
			sb.append("<" + theTypeString + "> ");			
		}
		if (isFormal)
		{
			sb.append("Formal");
		}
		else
		{
			sb.append(" null ");
		}
	} else {
		if (theValue instanceof String) {
			sb.append("\"" + theValue + "\"");
		} else {
				sb.append("<" + theType.getName() + "> ");
				sb.append(theValue.toString());
		}
	}
	return sb.toString();
}

/**
 * The <code>type()</code> method is essentially deprecated
 * and is a cover for <code>getType()</code>
 * @deprecated  use public Class getType()
 *
 * @return  java.lang.Class
 */
public Class type() {
	// Same lookup order as getType: value class, then theType, then the loaded name.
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
 * The <code>value()</code> method is a covering method for <code>getValue()</code>
 * @deprecated  use public Serializable getValue()
 *
 * @return                     java.io.Serializable
 */
public Serializable value() {
    return theValue;
}

}
