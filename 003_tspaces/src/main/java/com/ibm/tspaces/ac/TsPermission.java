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
    // Compares against the other object's toString, ignoring case, so "Read" equals "read". hashCode
    // folds case the same way, so hash-based collections treat equal permissions as one.
    return _Permission.equalsIgnoreCase(another.toString());
  }

  public int hashCode() {
    if (_Permission == null)
      return 0;
    int h = 0;
    for (int i = 0; i < _Permission.length(); i++)
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(_Permission.charAt(i)));
    return h;
  }

  public String toString() {
    return _Permission;
  }

}
