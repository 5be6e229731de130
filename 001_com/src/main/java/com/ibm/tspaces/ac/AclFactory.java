/*
 * Builds the access-control objects used by tuple spaces: permissions, principals, entries and
 * Acls, always backed by the TsPermission, TsPrincipal, TsAclEntry and TsAcl classes. Each
 * createAcl overload makes a TsAcl with one owner, then adds entries while passing that same owner
 * as the caller. The DefaultPermissions constants are shared instances, so the preset arrays can
 * be handed straight to TsAclEntry.
 */
package com.ibm.tspaces.ac;

import com.ibm.tspaces.server.TsAclDBase;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;

/**
 * Creates the ACL and PermissionSet objects.
 */
public class AclFactory {
    
	/**
	 * DefaultPermissions defines the typical permission sets used
     * to create Acl objects.  
	 */
	public interface DefaultPermissions {
		/**
		 * Read permission.
		 */
		public static final Permission P_READ = new TsPermission("Read");
        /**
         * Write permission.
         */
        public static final Permission P_WRITE = new TsPermission("Write");
        /**
         * Create permission.
         */
        public static final Permission P_CREATE = new TsPermission("Create");
        /**
		 * Admin permission.  Lets a non-owner change the ACL object.
		 */
        public static final Permission P_ADMIN = new TsPermission("Admin");
        /**
         * Owner permission.
         */
        public static final Permission P_OWNER = new TsPermission("Owner");
        
        //Permission sets
		public static final Permission[] P_RW = { P_READ, P_WRITE };
        /**
         * TsAclEntry copies these array elements into its own Vector, so later edits to the entry
         * never change these shared sets.
         */
        public static final Permission[] P_RWO = { P_READ, P_WRITE, P_OWNER };
        public static final Permission[] P_RWC = { P_READ, P_WRITE, P_CREATE };
        public static final Permission[] P_ALL = {P_READ, P_WRITE, P_CREATE, P_ADMIN, P_OWNER};
	}
    
    private static TsAclDBase _AclDBase = null;
    /**
     * Package-private, so only classes in this package can install the ACL database.
     */
    static void setAclDBase(TsAclDBase aclDB) { _AclDBase = aclDB; }
    public static Acl createAcl(String name, Principal owner) { return new TsAcl(name, owner); }
    public static Acl createAcl(String name, String ownerStr) { 
        Principal owner = createPrincipal(ownerStr);
        return new TsAcl(name, owner);
    }
    public static Acl createAcl(String name, Principal owner, Principal user, Permission[] pArray) {
        Acl acl = new TsAcl(name, owner);
        try {
            // The owner is already in the owner list from the constructor, and checkOwnership
            // returns at once for an owner, so this empty catch is not reached here.
            acl.addEntry(owner, new TsAclEntry(user, pArray));
        } catch (NotOwnerException e) { }
        return acl;
    }
    public static Acl createAcl(String name, Principal owner, AclEntry[] array) {
        Acl acl = new TsAcl(name, owner);
        try {
            // Entries are appended in array order and duplicates are kept, since addEntry does no
            // contains check; a null array throws NullPointerException.
            for (int i = 0; i < array.length; i++) acl.addEntry(owner, array[i]);
        } catch (NotOwnerException e) { }
        return acl;
    }
    public static Acl createAcl(String name, String ownerStr, AclEntry[] array) {
        Principal owner = new TsPrincipal(ownerStr);
        Acl acl = new TsAcl(name, owner);
        try {
            for (int i = 0; i < array.length; i++) acl.addEntry(owner, array[i]);
        } catch (NotOwnerException e) { }
        return acl;
    }
    public static Acl createAcl(String name, String ownerStr, String userStr, Permission[] pArray) {
        // Owner and user are distinct TsPrincipal objects, but TsPrincipal equality is by name, so
        // passing "alice" for both makes the user an owner too.
        Principal owner = new TsPrincipal(ownerStr);
        Principal user = new TsPrincipal(userStr);
        Acl acl = new TsAcl(name, owner);
        try {
            acl.addEntry(owner, new TsAclEntry(user, pArray));
        } catch (NotOwnerException e) { }
        return acl;
    }
    /**
     * All createAclEntry overloads yield positive entries; call setNegativePermissions on the
     * result to make it deny instead.
     */
    public static AclEntry createAclEntry(Principal user, Permission p) { return new TsAclEntry(user, p); }
    public static AclEntry createAclEntry(String userStr, Permission p) { return new TsAclEntry(new TsPrincipal(userStr), p); }
    public static AclEntry createAclEntry(Principal user, Permission[] pArray) { return new TsAclEntry(user, pArray); }
    public static AclEntry createAclEntry(String user, Permission[] pArray) {return new TsAclEntry(new TsPrincipal(user), pArray); }
    public static Principal createPrincipal(String name) { return new TsPrincipal(name); }
    public static Permission createPermission(String type) { return new TsPermission(type); }

}
