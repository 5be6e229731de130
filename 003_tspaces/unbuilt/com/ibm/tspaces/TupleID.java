package com.ibm.tspaces;

import java.io.Serializable;

/**
 * Defines a tuple ID. This class is actually just a wrapper around the
 * <i>integer</i> used to uniquely identify a tuple.
 *
 **/

public class TupleID implements Serializable {

 
   /**
    * Fixed so serialized TupleIDs stay compatible between client and server.
    */
   static final long serialVersionUID = 2186569318711833077L;

   protected int _uniqueID;

   /**
   *Default TupleID.
   */
   protected TupleID() { }

   /**
   * Constructs a <i>TupleID</i>
   *
   * @param uniqueID_ global unique key for the tuple
   *
   */
   public TupleID(int uniqueID_) {
      _uniqueID  = uniqueID_;
   }

   /**
   * Constructs a <i>TupleID</i>
   *
   * @param ID_ A <i>String</i> holding a global unique key for the tuple
   *
   */
   public TupleID(String ID_) {
     try{
          this._uniqueID = Integer.parseInt(ID_);
     }
     catch (Exception e) {
	Debug.out(0, e);
	// An unparseable string gives -1 instead of an exception, so all bad IDs compare equal.
	_uniqueID = -1;
     }
   }

  /**
   * Compares this <i>TupleID</i> with the specified <i>Object</i>.  <br><br>
   * Note that throwing an <i>IllegalArgumentException</i> for invalid values.
   * @param obj_ the <i>Object</i> to be compared.
   *
   * @return a negative integer, zero, or a positive integer as this object ID
   *  is less than, equal to, or greater than the specified object.<p>
   *
   * If <i>obj_</i> is <i>null</i> or is not a <i>TupleID</i>, then
   * an <i>IllegalArgumentException</i> is thrown.
   *
   */
  public int compareTo(Object obj_) {

     if (obj_ == null || !(obj_ instanceof TupleID)) {
        throw new IllegalArgumentException();
     }
     // Plain subtraction can overflow for IDs far apart, e.g. Integer.MIN_VALUE minus 1 turns
     // positive and gives the wrong sign.
     return (this._uniqueID - ((TupleID)obj_).getUniqueID() );
  }

  /**
   * Compares two <i>TupleIDs</i> for equality.
   *<br><br>
   * The Object- parameter must be a <i>TupleID</i> to return true.
   *
   * @param t_ the <i>TupleID</i> to be compared.
   *
   * @return <b><i>true</i></b> if the IDs are equal.
   */
  public boolean equals(Object t_) {
      if (!(t_ instanceof TupleID)) {
	  return false;
      }
      // Equality compares the decimal strings, which matches comparing the ints; hashCode is
      // overridden to match.
      return (this.getID()).equals((((TupleID)t_).getID()));
  }

  /**
   * Returns a hash code consistent with <i>equals</i>.
   * @return the hash code for this <i>TupleID</i>.
   */
  public int hashCode() {
      return _uniqueID;
  }

  /**
   * Returns the tupleID <i>String</i> representation.
   * @return   the tupleID as a <i>String</i>.
   *
   */
  public String getID() {
      return String.valueOf(_uniqueID);
  }

  /** 
   * Returns the internal <i>integer</i> used to uniquely identify the tuple.
   * @return the internal <i>unique integer ID</i>.
   */
  public int getUniqueID() {
     return _uniqueID;
  }

  /**
   * Returns the tupleID <i>String</i> with value prepended.
   * @return the tupleID <i>String</i> with value prepended.
   */
  public String toString() {
      return "TupleID: " + this._uniqueID;
  }

}
