package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ACL entry that ties one principal to a list of permissions, and can be marked negative.
 */
public class TsAclEntry implements Serializable, AclEntry {

  static final long serialVersionUID = 2937209473626837070L;

  /** User Principal associated with this entry */
  private Principal _User = null;

  /** List of Permissions */
  private Vector _Permissions = null;

  /** is this a NegativeEntry */
  private boolean _Negative = false;

  public TsAclEntry() {
    _Permissions = new Vector(5);
  }

  public TsAclEntry(Principal user, Permission p) {
    _User = user;
    _Permissions = new Vector(5);
    _Permissions.addElement(p);
  }

  public TsAclEntry(Principal user, Permission[] pArray) {
    _User = user;
    int l = pArray.length;
    _Permissions = new Vector(l);
    for (int i = 0; i < l; i++)
      _Permissions.addElement(pArray[i]);
  }

  public boolean addPermission(Permission permission) {
    // Returns false without adding when the permission is already listed.
    if (_Permissions.contains(permission))
      return false;
    _Permissions.addElement(permission);
    return true;
  }

  /** is this permission contained in permission set */
  public boolean checkPermission(Permission permission) {
    // Matching uses TsPermission.equals, so the comparison ignores case.
    return _Permissions.contains(permission);
  }

  /**
   * Copies the permission list into a new entry with the same principal object. The negative flag
   * is copied too.
   */
  public Object clone() {
    int n = _Permissions.size();
    Permission parray[] = new Permission[n];

    Enumeration e = _Permissions.elements();
    for (int i = 0; i < n; i++) {
      parray[i] = (Permission) e.nextElement();
    }

    TsAclEntry entry = new TsAclEntry(_User, parray);
    if (_Negative)
      entry.setNegativePermissions();

    return entry;
  }

  /** Associted Principal */
  public Principal getPrincipal() {
    return _User;
  }

  /** is this a negative entry (inverse) */
  public boolean isNegative() {
    return _Negative;
  }

  /** Returns an enumeration of Permissions */
  public Enumeration permissions() {
    return _Permissions.elements();
  }

  public boolean removePermission(Permission permission) {
    // Removes only the first equal occurrence. Always returns true, even when nothing was removed.
    _Permissions.removeElement(permission);
    return true;
  }

  /** makes this is a negative entry */
  public void setNegativePermissions() {
    _Negative = true;
  }

  /** set Princiapl for this AclEntry */
  public boolean setPrincipal(Principal user) {
    // The principal can be set only once; later calls return false and change nothing.
    if (_User != null)
      return false;
    _User = user;
    return true;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(100);
    sb.append("AclEntry: Principal=");
    if (_User != null)
      sb.append(_User.getName());
    else
      sb.append("null");

    sb.append("; Permissions=");
    if (isNegative())
      sb.append(" ! ");

    sb.append(_Permissions);

    return sb.toString();
  }

}
