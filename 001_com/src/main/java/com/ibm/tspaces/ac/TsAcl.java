package com.ibm.tspaces.ac;

import com.ibm.tspaces.TupleSpaceRuntimeException;
import com.ibm.tspaces.server.AdminManager;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TsAclDBase;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A TsAcl object is a specific implementation of the Acl interface.
 * It provides management of an access control list and permissible access rule(s).
 */
public class TsAcl implements Serializable, Acl {
  /**
   * Fixed for serialization; _UserPermissions and _atServer are transient and rebuilt rather than
   * sent.
   */
  static final long serialVersionUID = -3990396457511321641L;
  private String _Name; /** the name for this Acl */
  private Vector _Owners = null;  /** a vector of owners */
  private Vector _AclEntries = null;  /** the Acl entries along with their permissions */
  private transient Vector _UserPermissions = null;  /** the cached permissions of _User */
  private transient boolean _atServer = false;  /** flag indicates that the Acl is at server */
  private String _User; /** the user whose permissions are cached */

  private static final transient boolean LOCAL_DEBUG = false;
  private static final transient String _className = "com.ibm.tspaces.ac.TsAcl";

  private TsAcl() {}

	/**
   * Creates an Acl with a single owner.
   *
   * @param name of the Acl.
   * @param owner of the Acl.
   */
  public TsAcl(String name, Principal owner) {
    // The Acl always starts with exactly one owner, which is the floor that deleteOwner keeps.
    _Name = name;
    _Owners = new Vector(1);
    _Owners.addElement(owner);
    _AclEntries = new Vector(10, 10);
    try { 
		// Loading succeeds only where the server classes are present; otherwise
		// ClassNotFoundException leaves _atServer false and the Acl acts as a client copy.
		Class.forName("com.ibm.tspaces.server.TSReference");
		Object tss = com.ibm.tspaces.server.TSReference.getRef("com.ibm.tspaces.server.TSServer");
		// A non-null server reference means this JVM is running the server.
		if (tss != null) _atServer = true; 
    } catch (ClassNotFoundException e) { }
  }

	/**
   * Runs at server site, or client site.
   * @param stream is the ObjectInputStream.
   * @exception java.io.IOException
   */
  private void readObject(java.io.ObjectInputStream stream)
    throws java.io.IOException, ClassNotFoundException {
    // _atServer is transient, so after deserialization it describes the receiving JVM, not the
    // sender.
    stream.defaultReadObject();
    try { 
		Class.forName("com.ibm.tspaces.server.TSReference");
		Object tss = TSReference.getRef(com.ibm.tspaces.server.TSServer.class);
		if (tss != null) _atServer = true; 
    } catch (ClassNotFoundException e) { }
  }

	/**
   * Returns the current Acl name.
   * @return _Name.
   */
  public String getName() { return _Name; }

	/**
   * Set the name of the current Acl, caller must be an owner.
   * @param caller is the principal.
   * @param name is the name of the Acl.
   * @exception java.security.acl.NotOwnerException.
   */
  public void setName(Principal caller, String name) throws NotOwnerException { 
    checkOwnership(caller);
    _Name = name;
  }

  /** Checks for ownership.
   * @param caller is the principal.
   * @exception java.security.acl.NotOwnerException if the caller is neither an owner nor has Admin permission.
   */
  private void checkOwnership(Principal caller) throws NotOwnerException {
    // Owners pass at once; Vector.contains uses equals, so TsPrincipal owners are compared by
    // name.
    if (_Owners.contains(caller)) return;
    // Off the server every caller is treated as an owner, since no permissions can be computed
    // there.
    if (!_atServer) return;
    // On the server, a non-owner holding Admin may also change the Acl.
    if (checkPermission(caller, AclFactory.DefaultPermissions.P_ADMIN)) return;
    throw new NotOwnerException();
  }

  
	/**
   * Add a new Acl entry, caller must be an owner.
   * @param caller is the current principal.
   * @param entry is a new entry.
   * @exception java.security.acl.NotOwnerException.
   */
  public boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException {
    checkOwnership(caller);
    // Duplicate entries are not rejected; repeated permissions are merged later by
    // copyPermissions.
    _AclEntries.addElement(entry);
    return true;
  }

  	/**
   * Remove an entry from the Acl entry, caller must be an owner.
   * @param caller is the principal.
   * @param entry is the current entry.
   * @exception java.security.acl.NotOwnerException.
   */
  public boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException {
    checkOwnership(caller);
    boolean removed = _AclEntries.removeElement(entry);
    // A missing entry throws rather than returning false, so a normal return is always true.
    if (!removed) { throw new TupleSpaceRuntimeException("DEFAULT", "TsAcl.removeEntry failure"); }
    return removed;
  }

  
	/**
   * Returns an enumeration of the permissions of the user
   * (recalculated on every call: the groups may have changed since).
   * @param user.
   * @return the enumeration of permissions.
   */
  public Enumeration getPermissions(Principal user) {
    // Overwrites the cached permissions and user name on every call, including each call from
    // checkPermission.
    _UserPermissions = calculatePermissions(user);
    _User = user.getName();
    return _UserPermissions.elements();
  }

  	/**
   * Calculate the permissions for a user with the following precedence:
   * User(user) positive permissions, remove conflicting negative permissions,
   * Group(user) positive permissions, remove conflicting negative permissions.
   * @param user is the principal.
   * @return Permissions the permissions.
   */
  private Vector calculatePermissions(Principal user) { // This method is client and server code.
    Vector Uplus = new Vector(10);
    Vector Uneg = new Vector(10);
    Vector Gplus = new Vector(10);
    Vector Gneg = new Vector(10);
    Group grp;
    AclEntry entry;
    String entryName;
    TsAclDBase aclDB = null;

    // Off the server, or without an Acl database, every user gets an empty set, so checkPermission
    // returns false there.
    if (!_atServer) return Uplus;
    aclDB = ((AdminManager)TSReference.getRef(AdminManager.class)).getAclDBase();
    if (aclDB == null) return Uplus;

    //calculate local permissions first ...
    Enumeration e = _AclEntries.elements();
    while(e.hasMoreElements()) {
      entry = (AclEntry) e.nextElement();
      // Entries are matched to the user by name, not by Principal.equals.
      entryName = entry.getPrincipal().getName();
      //if local entry matches user, add permissions to the permissions vector.
      if (entryName.equals(user.getName())) {
        if (entry.isNegative())
          copyPermissions(entry, Uneg);
        else 
          copyPermissions(entry, Uplus);
      } else {
        //If entryName is a group, check for group membership.
        grp = (Group)aclDB.getPrincipal(entryName);
        if (grp == null) continue;
        // On a TsPrincipal group, isMember also searches nested groups.
        if (grp.isMember(user)) {
          if (entry.isNegative())
            copyPermissions(entry, Gneg);
          else
            copyPermissions(entry, Gplus);
        }
      }
    } //end while
    return mergePermissions(Uplus, Uneg, Gplus, Gneg);
  }
 
  	/**
   * Copies Acl entry Permissions into v.
   * @param entry is the Acl entry.
   * @param v is a vector of permissions.
   */
  private void copyPermissions(AclEntry entry, Vector v) {
    Enumeration e;
    Permission p;
    e = entry.permissions();
    while (e.hasMoreElements()) {
      p = (Permission)e.nextElement();
      if (!v.contains(p)) v.addElement(p);
    }
  }

  	/**
   * Merge the positive and negative entrys permissions based on the following precedence:
   * User(user) positive permissions, remove negative permissions,
   * Group(user) positive permissions, remove negative permissions.
   * If the same permission occurs in Uplus and Uneg, it is removed from both sets.
   * @param Uplus
   * @param Uneg
   * @param Gplus
   * @param Gneg
   * @return the calculated permissions.
   */
  private Vector mergePermissions(Vector Uplus, Vector Uneg, Vector Gplus, Vector Gneg) {
    Enumeration e;
    Permission p;

    //make sure that Gplus does not have permission in Uneg or Gneg
    e = ((Vector)Gneg.clone()).elements();
    while(e.hasMoreElements()) {
      p = (Permission)e.nextElement();
      if (Gplus.contains(p)) {
        Gplus.removeElement(p);
        Gneg.removeElement(p);
      }
    }
    // Uses all of Uneg before the Uplus conflict step trims it, so a user negative blocks a group
    // positive even when a user entry also grants it. Example: Uplus={Write}, Uneg={Write},
    // Gplus={Write} ends with no Write.
    e = Uneg.elements();
    while(e.hasMoreElements()) {
      p = (Permission)e.nextElement();
      if (Gplus.contains(p)) Gplus.removeElement(p);
    }
    //remove from Gneg the permissions granted in Uplus
    e = Uplus.elements();
    while(e.hasMoreElements()) {
      p = (Permission)e.nextElement();
      if (Gneg.contains(p)) Gneg.removeElement(p);
    }
    //make sure that Uplus does not have permission in Uneg...
    e = ((Vector)Uneg.clone()).elements();
    while(e.hasMoreElements()) {
      p = (Permission)e.nextElement();
      if (Uplus.contains(p)) {
        Uplus.removeElement(p);
        Uneg.removeElement(p);
      }
    }
    //add Gplus positive permissions to Uplus
    e = Gplus.elements();
    while(e.hasMoreElements()) {
      p = (Permission)e.nextElement();
      if (!Uplus.contains(p)) Uplus.addElement(p);
    }

    //Uplus now holds the merged permissions for the user.
    return Uplus;
  }


	/**
   * Checks if the _user has the permission specified.
   * @param permission the permission we wish to check.
   * @return true if the _user has the specified permission.
   */
  public boolean checkPermission(Principal user, Permission permission) {
    Permission p;
    Enumeration e = getPermissions(user);
    while(e.hasMoreElements()) { 
      p = (Permission) e.nextElement();
      if (p.equals(permission)) return true;
    }
    return false;
  }

  	/**
   * Returns a string displaying the permissions for user.
   * @param user is the principal for this Acl.
   * @return a string of the _Permissions.
   */
  public String showPermissions(Principal user) {
    Permission p;
    // Leaves the cached permissions untouched, unlike getPermissions.
    Vector permissions = calculatePermissions(user);
    StringBuffer sb = new StringBuffer(100);
    sb.append(user.getName() + " Permissions=");
    Enumeration e = permissions.elements();
    while(e.hasMoreElements()) {
      p = (Permission)e.nextElement();
      sb.append(p + " ");
    }
    return sb.toString();
  }


	/**
   * Returns an enumeration of the Acl entries.
   * @return an enumeration of Acl entries.
   */
  public Enumeration entries() { return _AclEntries.elements(); }


	/**
   * Returns the string representation of the current Acl.
   * @return String
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(100);
    sb.append("TsAcl: Name=");
    sb.append(getName());
    return sb.toString();
  }

	/**
   * Returns the string representation of everything in the current Acl.
   * @return String
   */
  public String debug() {
    StringBuffer sb = new StringBuffer(100);
    sb.append("TsAcl(*): Name=");
    sb.append(getName());
    sb.append("\n Owners=");
    sb.append(_Owners);
    sb.append("\n AclEntries=");
    sb.append(_AclEntries);
    return sb.toString();
  }

	/**
   * Add a new Owner, caller must be an owner.  
   * @param caller is the principal.
   * @param owner is the new owner of the Acl.
   * @exception java.security.acl.NotOwnerException.
   */
  public boolean addOwner(Principal caller, Principal owner) throws NotOwnerException {
    checkOwnership(caller);
    // Adding an existing owner returns false without error.
    if (_Owners.contains(owner)) return false;	
    _Owners.addElement(owner);
    return true;
  }

	/**
   * Delete an owner, caller must be an owner.
   * @param caller is the principal.
   * @param owner is the owner of the Acl.
   * @exception java.security.acl.NotOwnerException.
   */
  public boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException, LastOwnerException {
    checkOwnership(caller);
    // Refuses whenever only one owner remains, even if the named owner is not that one.
    if (_Owners.size() == 1) throw new LastOwnerException();
    boolean removed = _Owners.removeElement(owner);
    // With two or more owners, naming a non-owner throws rather than returning false.
    if (!removed) throw new TupleSpaceRuntimeException("DEFAULT", "TsAcl.deleteOwner failure");
    return removed;
  }

	/**
   * Is an owner.
   * @param owner is the principal.
   */
  public boolean isOwner(Principal owner) {
    return _Owners.contains(owner);
  }

}
