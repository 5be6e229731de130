package com.ibm.tspaces.ac;

import com.ibm.tspaces.server.TSServer;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;

/**
 * TupleSpace ACL Factory
 * The AclFactory enables an application to create instances of
 * ACL classes.
 */
public class AclFactory
{
    static private TsAclDBase _AclDBase=null;

    /**
     * Create an Acl
     */
    public static Acl createAcl(String name, String owner_)
    {
        // The owner string is wrapped in a new principal. The ACL starts with no entries.
        Principal owner = createPrincipal(owner_);

        Acl acl = new TsAcl(name, owner);
        return (acl);
    }


    /**
     * Create an Acl
     */
    public static Acl createAcl(String name, String owner_, String principal_, Permission [] pArray)
    {
        Principal owner = new TsPrincipal(owner_);
        Principal principal = new TsPrincipal(principal_);

        Acl acl = new TsAcl(name, owner);

        // The owner is passed as the caller, and only the owner may add entries.
        try { acl.addEntry(owner, new TsAclEntry(principal, pArray));
        } catch (NotOwnerException e) 
        { /* never run... just the owner... not possible */ 
        }
        return (acl);
    }


    /**
     * Create an Acl
     */
    public static Acl createAcl(String name, String  owner_, AclEntry [] array)
    {
        Principal owner = new TsPrincipal(owner_);

        Acl acl = new TsAcl(name, owner);
        try {
            // Entries are added in array order. An empty array yields an ACL with no entries.
            for (int i=0; i<array.length; i++)
                acl.addEntry(owner, array[i]);
        } catch (NotOwnerException e) 
        { /* never run... just the owner... not possible */ 
        }
        return (acl);
    }


    /**
     * Create an Acl
     */
    public static Acl createAcl(String name, Principal owner)
    {
        Acl acl = new TsAcl(name, owner);
        return (acl);
    }


    /**
     * Create an Acl
     */
    public static Acl createAcl(String name, Principal owner, Principal principal, Permission [] pArray)
    {
        Acl acl = new TsAcl(name, owner);

        try { acl.addEntry(owner, new TsAclEntry(principal, pArray));
        } catch (NotOwnerException e) 
        { /* never run... just the owner... not possible */ 
        }
        return (acl);
    }


    /**
     * Create an Acl
     */
    public static Acl createAcl(String name, Principal owner, AclEntry [] array)
    {
        Acl acl = new TsAcl(name, owner);

        try {
            for (int i=0; i<array.length; i++)
                acl.addEntry(owner, array[i]);
        } catch (NotOwnerException e) 
        { /* never run... just the owner... not possible */ 
        }
        return (acl);
    }


    /**
     * Create An Access Control Entry.
     */
    public static AclEntry createAclEntry(String name, Permission p)
    {
        return new TsAclEntry(new TsPrincipal(name), p);
    }

    /**
     * Create An Access Control Entry.
     */
    public static AclEntry createAclEntry(String name, Permission [] pArray)
    {
        return new TsAclEntry(new TsPrincipal(name), pArray);
    }

    /**
     * Create An Access Control Entry.
     */
    public static AclEntry createAclEntry(Principal principal, Permission p)
    {
        return new TsAclEntry(principal,p);
    }

    /**
     * Create An Access Control Entry.
     */
    public static AclEntry createAclEntry(Principal principal, Permission [] pArray)
    {
        return (new TsAclEntry(principal,pArray));
    }

    /**
     * Create Permission.
     */
    public static Permission createPermission(String name)
    {
        return new TsPermission(name);
    }

    /**
     * Create Principal.
     */
    public static Principal createPrincipal(String name)
    {
        return new TsPrincipal(name);
    }

    /**
     * Get Principal.
     */
    public static Principal getPrincipal(String name)
    {
        // Unlike createPrincipal, this looks the name up in the running server's ACL database
        // instead of making a new principal.
        return (TSServer.getRef().getAclDBase().getPrincipal(name));
    }


    /**
     *  Set the AclDBase 
     */
    public static void setAclDBase(TsAclDBase db_)
    {
        _AclDBase = db_;
    }

    /**
     *  the permission classes
     */
    public interface DefaultPermissions {
       static final Permission P_READ = new  TsPermission("Read");
       static final Permission P_WRITE = new  TsPermission("Write");
       static final Permission P_CREATE = new TsPermission("Create");
       static final Permission P_ADMIN = new  TsPermission("Admin");
       /**
        * The group arrays nest: P_RW is within P_RWC, which is within P_ALL. They share the single
        * instances above.
        */
       static final Permission P_RW[]= {P_READ, P_WRITE};
       static final Permission P_RWC[]= {P_READ, P_WRITE, P_CREATE};
       static final Permission P_ALL[]= {P_READ, P_WRITE, P_CREATE, P_ADMIN};

    }
 
}
