package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.acl.Permission;

public class TsPermission implements Permission, Serializable {

  static final long serialVersionUID = -6820254394819214155L;

  /** Permission type */
  String _Permission = null;

  public TsPermission(String p) {
    _Permission = p;
  }

  /**
   * test if permission equals another
   * 
   * @param another
   * @return true if permission name is same
   */
  public boolean equals(Object another) {
    if (another == null || !(another instanceof TsPermission))
      return false;
    // Compares against the other object's toString, ignoring case, so "Read" equals "read". equals
    // is overridden but hashCode is not, so hash-based collections may not treat equal permissions
    // as one.
    return _Permission.equalsIgnoreCase(another.toString());
  }

  public String toString() {
    return _Permission;
  }

}
