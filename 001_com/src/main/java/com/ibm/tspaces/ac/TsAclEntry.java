package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An entry within an access control list (Acl).  This implementation
 * defines a positive or negative Acl entry.
 * A positive entry is one which adds permissions to the permissions
 * of the Acl and a negative entry is one which removes permissions
 * from the permissions of the Acl (negates existing permissions).
 */
public class TsAclEntry implements Serializable, AclEntry {
  /**
   * Fixed for serialization compatibility.
   */
  static final long serialVersionUID = 2937209473626837070L;
  private Principal _User = null; /** the principal for this Acl entry */
  private Vector _Permissions = null; /** a vector of permissions for this Acl entry */
  private boolean _Negative = false; /** positive Acl entry=false, negative Acl entry=true */

  /**
   * No principal yet; setPrincipal can assign it once.
   */
  public TsAclEntry() {
    _Permissions = new Vector(5);
  }

  public TsAclEntry(Principal user, Permission p) {
    _User = user;
    _Permissions = new Vector(5);
    _Permissions.addElement(p);
  }

  /**
   * Keeps duplicates from pArray, unlike addPermission; a null array throws NullPointerException.
   */
  public TsAclEntry(Principal user, Permission[] pArray) {
    _User = user;
    int l = pArray.length;
    _Permissions = new Vector(l);
    for (int i = 0; i < l; i++) {
      _Permissions.addElement(pArray[i]);
    }
  }

	/**
   * Specifies the principal for this Acl entry.
   * @param user is the principal.
   * @return success or failure of this action.
   */
  public boolean setPrincipal(Principal user) {
    // The principal can be set only once; later calls return false and leave it unchanged.
    if (_User != null) return false;
    _User = user;
    return true;
  }
	/**
   * Returns the principal for this entry.
   * @return the _user for this entry.
   */
  public Principal getPrincipal() { return _User; }

	/**
   * Sets the negative permissions for this entry.
   */
  public void setNegativePermissions() { _Negative = true; }
  
	/**
   * Indicates whether this Acl entry contains negative permissions.
   * @return true if this Acl entry contains negative permissions.
   */
  public boolean isNegative() { return _Negative; }

  
	/**
   * Adds the specified permission to this Acl Entry.
   * @param permission the permission to be added.
   * @return success or failure of this action.
   */
  public boolean addPermission(Permission permission) {
    // A duplicate is refused with false.
    if (_Permissions.contains(permission)) return false;
    _Permissions.addElement(permission);
    return true;
  }

	/**
   * Removes the specified permission from this AclEntry.
   * @param permission the permission to be removed.
   * @return success or failure of this action.
   */
  public boolean removePermission(Permission permission) {
    // Returns true even when the permission was absent.
    _Permissions.removeElement(permission);
    return true;
  }

	/**
   * Checks if the permissions for the user in this entry contains the specified permission.
   */
  public boolean checkPermission(Permission permission) {
    return _Permissions.contains(permission);
  }

	/**
   * Returns an enumeration of the permission in this entry.
   * @return Enumeration
   */
  public Enumeration permissions() { return _Permissions.elements(); }

	/**
   * Returns the string representation of the Acl entry.
   * @return String
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(100);
    sb.append("AclEntry: Principal=");
    if (_User != null)
      sb.append(_User.getName());
    else
      sb.append("null");
 
    sb.append("; Permissions=");
		// A leading "!" marks a negative entry.
		if (isNegative()) { sb.append(" ! "); }
		sb.append(_Permissions);

    return sb.toString();
  }

	/**
   * Returns a copy of this entry.
   * The principal is shared, but the 
   * _Permissions vector is a completely distinct 
   * copy.
   * @return Object
   */
  public Object clone() {
  	// Copies through an array so the new entry owns its own Vector; the Permission objects
  	// themselves are shared.
  	int n = _Permissions.size();
    Permission[] parray = new Permission[n];
    Enumeration e = _Permissions.elements();
    for (int i = 0; i < n; i++) {
      parray[i] = (Permission)e.nextElement();
    }
 	TsAclEntry entry = new TsAclEntry(_User, parray);
 	// The negative flag is carried over; the constructor alone would make a positive entry.
 	if (_Negative) entry.setNegativePermissions();
	return entry;
  }
}
