package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A TsPrincipal object is a specific implementation of the Principal interface.
 */
public class TsPrincipal implements Serializable, Principal, Group {
  /**
   * Fixed for serialization compatibility.
   */
  static final long serialVersionUID = -6359057960003205655L;
  String _Name = null;  /** the name for this principal */
  Vector _Members = null; /** a vector of members within this group */
  Vector _BelongsTo = null; /* a vector of groups to which the principle belong */

	/**
   * Creates a principal object for this name.
   * @param name of the principal.
   */
  public TsPrincipal(String name) { 
    // The name must be non-null, since equals and hashCode use it directly. _Members stays null
    // until the first addMember.
    _Name = name;
    _BelongsTo = new Vector(1 , 1);
  }

	/**
   * Returns the current Acl principal name.
   * @return _Name.
   */
  public String getName() { return _Name; }
  
	/**
   * Sets the current Acl principal name.
   * @param name is the principal name.
   */
  public void setName(String name) { _Name = name; }
  
	/**
   * Adds the member to this group
   * @param user is a principal.
   */
  public boolean addMember(Principal user) { 
  	// user must be a TsPrincipal, because it is cast to record this group in its _BelongsTo list.
  	if (_Members == null)
    		_Members = new Vector(10, 10);
		else
			if (_Members.contains(user)) return false;
    
    // Membership is kept on both sides: this group's _Members and the member's _BelongsTo.
    _Members.addElement(user);
    ((TsPrincipal)user).addBelongsTo(this);

    return true;
  }
  
	/**
   * Remove the _user from the group.
   * @param user is a principal.
   */
  public boolean removeMember(Principal user) { 
  	if (_Members == null) return false;
  	
    if (_Members.contains(user)) {
    	// Undoes both sides recorded by addMember.
    	_Members.removeElement(user);
    	//remove the (this) group from the belong's to list of the user.
    	((TsPrincipal)user).removeBelongsTo(this);
    	return true;
    }
    return false;
  }

	/**
   * Adds the group to the _BelongsTo for this group.
   * @param g is a group to which the group belongs.
   */
  protected void addBelongsTo(Group g) {
    if (!_BelongsTo.contains(g))
        _BelongsTo.addElement(g);
  }

	/**
   * Removes the group from the _BelongsTo for this group.
   * @param g is a group to which the group belongs.
   */
  protected void removeBelongsTo(Group g) {
    _BelongsTo.removeElement(g);
  }

	/**
   * Get the _BelongsTo for this group.
   * @return a vector of group to which the group belongs.
   */
  public Vector getGroups() {
    // Returns the live Vector, so a caller's changes alter this principal's group list.
    return _BelongsTo;
  }

	/**
   * Checks is principal a member of this group?
   * @param member is a principal.
   * @return true if member is a member of this group.
   */
  public boolean isMember(Principal member) { 
    // A principal with no members returns false here, which ends the nested-group recursion.
    if (_Members == null) return false;

    Group g;
	Enumeration enumeration = members();
	while (enumeration.hasMoreElements()) {
	  // Each member is cast to Group, so every member must implement Group; TsPrincipal does.
	  g = (Group)enumeration.nextElement();
	  //direct member, or member of a nested group
	  if (g.equals(member)) return true;
	  // Recurses into nested groups; if user is in G1 and G1 is in G2, G2.isMember(user) is true.
	  if (g.isMember(member)) return true;
	}
	return false;  	
  }

	/**
   * Returns an enumeration of the members of this group.
   * @return an enumeration of members of this group.
   */
  public Enumeration members() { 
    if (_Members == null) return (new Vector()).elements();
    return _Members.elements();
  }
  
	/**
   * Returns true iff the another is a TsPrincipal and has the same name.
   * @return boolean.
   */
  public boolean equals(Object another) {
    if (another == null) return false;
    // Equality is by name only, so a user and a group with the same name are equal; hashCode
    // hashes the same name to stay consistent.
    if (!(another instanceof TsPrincipal)) return false;
    //compare the names
    return _Name.equals(((java.security.Principal)another).getName());
  }


	/**
   * Returns the string representation of the principal.
   * @return String
   */
  public String toString() { 
    StringBuffer sb = new StringBuffer(100);
    sb.append("TsPrincipal: ");
    sb.append(_Name);

    if (_Members != null) {
    	Principal user;
        Enumeration e = members();
        sb.append("; Members=");
        while (e.hasMoreElements()) {
      	   user = (Principal)e.nextElement();
           sb.append(user.getName() + " ");
        }
    }
    return sb.toString();
  }

	/**
   * Returns an integer for the principal name.
   * @return int
   */
  public int hashCode() {
    return _Name.hashCode();
  }
  
}
