package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One class serves as both user and group. The member list is created on first add, and each
 * member records the groups it belongs to.
 */
public class TsPrincipal implements Serializable, Principal, Group {

  static final long serialVersionUID = -6359057960003205655L;

  String _Name = null;

  Vector _Members = null;

  Vector _BelongsTo = null;

  public TsPrincipal(String name) {
    _Name = name;
    _BelongsTo = new Vector(1, 1);
  }

  /** add this group to my BelongsTo vector */
  protected void addBelongsTo(Group group) {
    if (!_BelongsTo.contains(group))
      _BelongsTo.addElement(group);
  }

  /** add a principal to this group */
  public boolean addMember(Principal user) {
    // A member already in the group is rejected with false.
    if (_Members == null)
      _Members = new Vector(10, 10);
    else if (_Members.contains(user))
      return false;

    _Members.addElement(user);
    // add this group to users BelongsTo Vector
    ((TsPrincipal) user).addBelongsTo(this);
    return true;
  }

  /** do these objects have same name */
  public boolean equals(Object another) {
    if (another == null || (!(another instanceof TsPrincipal)))
      return false;

    // Equality and hashCode use only the name, so the Vector contains and remove calls match
    // principals by name.
    return _Name.equals(((Principal) another).getName());
  }

  /** get Name for this Principal */
  public String getName() {
    return _Name;
  }

  public int hashCode() {
    return _Name.hashCode();
  }

  /** is member direct or indirect */
  public boolean isMember(Principal member) {
    if (_Members == null)
      return false;
    Enumeration e = members();
    Group g = null;
    while (e.hasMoreElements()) {
      // Checks members recursively, so a cycle in group membership would recurse without end.
      g = (Group) e.nextElement();
      if (g.equals(member))
        return true;
      if (g.isMember(member))
        return true;
    }
    return false;
  }

  /** Get Enumeration of member Principals */
  public Enumeration members() {

    // Returns an empty enumeration rather than null when there are no members.
    if (_Members == null)
      return (new Vector()).elements();
    return _Members.elements();
  }

  protected void removeBelongsTo(Group group) {
    _BelongsTo.removeElement(group);
  }

  public boolean removeMember(Principal user) {
    if (_Members == null)
      return false;

    if (_Members.contains(user)) {
      _Members.removeElement(user);
      // remove this group from users BelongsTo Vector
      ((TsPrincipal) user).removeBelongsTo(this);
      return true;
    }

    return false;
  }

  /** Name for this Principal */
  public void setName(String name) {
    // Changing the name changes equals and hashCode, so a principal renamed while stored in a hash
    // table or vector may no longer be found there.
    _Name = name;
  }

  /** returns String representation of this Principal */
  public String toString() {
    StringBuffer sb = new StringBuffer(100);
    sb.append("TsPrincipal: " + _Name);
    if (_Members != null) {
      Enumeration e = members();
      sb.append("; Members=");
      while (e.hasMoreElements())
        sb.append(((Principal) e.nextElement()).getName() + " ");
    }
    return sb.toString();
  }

}
