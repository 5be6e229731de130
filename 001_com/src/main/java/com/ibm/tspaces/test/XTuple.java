package com.ibm.tspaces.test;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Extended class for creating Tuples, also known as Tuples.
 *
 */

class XTuple implements Serializable , Cloneable
{

    /**
     * This fixed value keeps the serialized form compatible across builds, so do not change it
     * while stored copies of the class exist.
     */
    static final long serialVersionUID = -2531267577457202314L;

    /*
    ** The fields contained in the Tuple.
    */
    private Vector _theFields;

    /*
    ** The class of the object -- required to identify
    ** subclassed Tuples.
    */
    private Class _tclass = null;

    /**
     * Tuple constructor. Initialize the fields in the Tuple.
     */
    public XTuple() {
        // create the initial vector and set the size to 16.
        _theFields = new Vector(16);

        // initalize the class type of this object
        _tclass = getClass();
    }

    /**
     * Adds a Serializable object to the Tuple.
     * Specifically, the object must extend:
     *    <code>java.io.Serializable</code>.
     *
     * @param obj_ object to be added to the Tuple.
     */
    public void add( Serializable obj_ ){
         _theFields.addElement( obj_ );
    }

    /**
     * Returns the number of Fields contained in this Tuple.
     *
     * @return Number of Fields in the Tuple.
     */
    public int numberOfFields() {
        return _theFields.size();
    }


    /**
     * Returns true if the comparing object is an instance of this Tuple's class
     * and has the same number of fields.
     *
     * @param target_ The object against which to match this Tuple.
     *
     */
    public boolean equals(Object target_) {
        boolean equal = false;
        XTuple t=null;

        if (_tclass == null) {
            _tclass = getClass();
        }
        if ( (target_ == null) || !(target_ instanceof XTuple)) {
            equal = false;
        }  else {
            t = (XTuple)target_;
            if (_tclass.isInstance(t)) {
                if (_theFields.size() != t._theFields.size()) {
                    equal = false;
                } else {
                    equal = true;
                }
            }
        }

        return equal;
    }


    /**
     * Returns a hash code value for this Tuple. The hash code is the number of
     * Fields in the Tuple, consistent with equals.
     *
     * @return A hash code value for this Tuple.
     */

    public int hashCode() {
        // Only the field count contributes, since equals compares field counts alone.
        return _theFields.size();
    }

    /**
     * Cloning is not supported; always returns null.
     */

    public Object clone() throws CloneNotSupportedException {
        Object clone = null;
	       return clone;
    }

    /**
     * Returns a string representation of this Tuple. The string representation
     * consists of the undelying Fields and their values.
     *
     * @return A String representation of this Tuple.
     */

    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        int count = 0;
        int limit = _theFields.size();

        sb.append("[ ");
	    for (Enumeration e = _theFields.elements() ; e.hasMoreElements() ;) {
            Object f = e.nextElement(); // Field
            if ( count < limit - 1 ) {
                sb.append(f.toString() + ", ");
            } else {
                sb.append(f.toString());
            }
            // The check runs after a field is added, so the output can pass 256 characters by up
            // to one field plus the " ... " marker.
            if (sb.length() > 256) {
                // stop adding fields once the string passes 256 characters
                sb.append(" ... ");
                break;
            }
            count++;
        }
        sb.append(" ]");
        return sb.toString();
    }
}
