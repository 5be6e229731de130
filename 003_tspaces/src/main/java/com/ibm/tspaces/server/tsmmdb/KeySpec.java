package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.tscompare.TSCompare;
import com.ibm.tspaces.server.tscompare.TSCompareString;

/**  Instances of this class represent a key type used in this index.
 */
public class KeySpec  {
  /** Reference to the TSMMDB associated with this keyspec. **/
  TSMMDB _tsmmdb;

  /** The type of each key in the index **/
  Class _class;

  /** The name of the field upon which the index is built. **/
  String _fieldName;

  /** Whether the type of the keys are Comparable **/
  boolean _comparable = false;

  /** Comparison object used when the keys are not Comparable **/
  TSCompare _compare;

  /** The actual value of the key, leave null, if this key is used to
    * denote a range. **/
  Object _keyVal = null;

  /** whether this index is on the structure name **/
  boolean _isStructIndex;

  /** whether this index is on the timestamp **/
  boolean _isTimeStampIndex;

  /**
   * Prefix for comparator classes; the "java.lang." part of a key class name is swapped for it, so
   * java.lang.Integer maps to this prefix followed by "Integer".
   */
  private final static String TSCOMPARE_CLASS = "com.ibm.tspaces.server.tscompare.TSCompare";

  public final static int _GREATER_THAN = 1;
  public final static int _LESS_THAN = -1;
  public final static int _EQUAL = 0;
  

  /**
   * Field names "Structure Index" and "TimeStamp Index" are reserved and make the key come from
   * the structure name or the timestamp instead of a named field. Throws when the key class is
   * neither Comparable, String, nor a java.lang class with a matching comparator.
   */
  public KeySpec(Class keyClass_, TSMMDB tsmmdb_, String fieldName_)
          throws TupleSpaceException {
    _tsmmdb = tsmmdb_;
    _fieldName = fieldName_;
    _class = keyClass_;
    _compare = null;
    _keyVal = null;
    
    _isStructIndex = _fieldName.equals("Structure Index");
    _isTimeStampIndex = _fieldName.equals("TimeStamp Index");

    // Check if this object implements Comparable
    try {
      Class comparable = Class.forName("java.lang.Comparable");
      if (comparable.isAssignableFrom(keyClass_)) _comparable = true;
    } catch (ClassNotFoundException cnf) {
      if (Debug.ON)
        Debug.out(cnf);
      _comparable = false;
    }

    // if not comparable, find a comparison object
    if (!_comparable) {
      // Only reached when String is not seen as Comparable; String gets its own comparator.
      if (keyClass_.getName().equals("java.lang.String")) {
     	_compare = new TSCompareString();
      }
      else {
     	String newClassName = keyClass_.getName();	// java.lang.blah ?
     	if (newClassName.startsWith("java.lang.")) {
      	  // substring(10) drops "java.lang.", which is exactly ten characters long.
      	  newClassName = TSCOMPARE_CLASS + newClassName.substring(10);
      	  Class newClass = null;
      	  try {
		  newClass = Class.forName(newClassName);
      	  } catch (ClassNotFoundException e) {
		    throw new TupleSpaceException(
		      "Invalid Index: " + fieldName_ +
		      "Couldn't load class " + newClassName);
      	  }
      	  try {
        	_compare = (TSCompare)newClass.newInstance();
      	  } catch (InstantiationException e) {
		    throw new TupleSpaceException(
		      "Invalid Index: " + fieldName_ +
		      "Couldn't instantiate class " + newClassName);
      	  } catch (IllegalAccessException e) {
		    throw new TupleSpaceException(
		      "Invalid Index: " + fieldName_ +
		      "Couldn't access class " + newClassName);
      	  }
     	}
      	else {
		throw new TupleSpaceException(
			"Invalid Index: " + fieldName_
			+ " class: " + newClassName);
      	} 
      }
    }
  }

  /** Determines whether the first object is greater than, less than, or equal to
    * the second object given, respectively 1, -1, 0 returned. **/
  public int compare(Object keyVal_, MMTupleID targetTID_) {
    try {
      Object targetVal = getKeyValue(targetTID_);
      return compare(keyVal_, targetVal);
    } catch (TupleSpaceException e) {
      // because targetTID is an index, the TupleID's value should not be null
      Debug.out(0, e);
      // A key that cannot be fetched counts as greater, so a scan does not treat it as a match.
      return _GREATER_THAN;
    }
  }

  /** Determines whether the first object is greater than, less than, or equal to
    * the second object given, respectively 1, -1, 0 returned. **/
  public int compare(Object keyVal_, Object targetVal) {
    try {
      // Nulls are ordered before any non-null value and equal to each other, so the result stays
      // consistent across calls.
      if (keyVal_ == null) {
          if(targetVal == null)
              return 0;
          return -1; // no good way to compare a null object with a non-null
                     // just for something that doesn't fail
      }
      if (targetVal == null) return _GREATER_THAN; // ditto

      int returns;
      if (_comparable) {
        returns = ((Comparable)keyVal_).compareTo(targetVal);
        // compareTo may return any magnitude; it is clamped to -1, 0 or 1 because callers test for
        // exactly 1.
        if (returns > 0) returns = _GREATER_THAN;
        else if (returns < 0) returns = _LESS_THAN;
        else returns = _EQUAL;
      }
      else {
        // The comparator result is passed through unclamped, so it is expected to keep to -1, 0 or
        // 1 already.
        returns = _compare.compare(keyVal_, targetVal);
      }

      return returns;
    }
    catch (TupleSpaceException e) {
      Debug.out(0, e);
      return _GREATER_THAN;
    }
  }

  public Object getKeyValue(SuperTuple keyTuple_)
    throws TupleSpaceException {
    if (_isStructIndex) return keyTuple_.structureName();

    if (_isTimeStampIndex) return new Long(keyTuple_.getTimeStamp());

    return keyTuple_.getField(_fieldName).getValue();
  }

  /** Actually fetches a tuple from the appropriate TSMMDB and
   *  retrieves the appropriate key value. If the key index is an IndexTupleID
   *  the value of the field at its field index is returned. If the tuple
   *  cannot be fetched, null is returned.
   */
  public Object getKeyValue(MMTupleID keyTID_)
    throws TupleSpaceException {
    SuperTuple keyTuple = _tsmmdb.fetchTuple(keyTID_);
    if (keyTuple == null)
        return null; // should never occur, but if it does the only way the
                    // client is going to fail is if it is looking for null,
                    // which won't harm unless
                   // null == supertuple
    if (_isStructIndex) return keyTuple.structureName();

    if (_isTimeStampIndex) return new Long(keyTuple.getTimeStamp());

    // An IndexTupleID names the field by position, which takes precedence over looking it up by
    // _fieldName.
    if (keyTID_ instanceof IndexTupleID) {
        int i = ((IndexTupleID)keyTID_)._fieldIndex;
        Field keyField = keyTuple.getField(i);
        return keyField.getValue();
    }

    return getKeyValue(keyTuple);
  }

  /**
   * Accepts an equal class name, or a keyClass_ that is a supertype of the indexed key class.
   */
  public boolean isCompatible(Class keyClass_) {
    // same class name, or keyClass_ is a supertype of the key class
    if (keyClass_.getName().equals(_class.getName())) return true;
    boolean assignable = keyClass_.isAssignableFrom(_class);
    return assignable;
  }
}
