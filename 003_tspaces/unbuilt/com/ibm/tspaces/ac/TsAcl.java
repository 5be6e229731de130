package com.ibm.tspaces.ac;

import com.ibm.tspaces.server.TSServer;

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
 * TupleSpace ACL
 * An access control list holding owners and ACL entries.
 */
public class TsAcl
     implements Serializable, Acl
{
    static final long serialVersionUID = -3990396457511321641L;
    private String _Name;
    private Vector _Owners=null;
    private Vector _AclEntries=null;
    private TsAclDBase _aclDB=null;
    /**
     * A per-user permission cache that is not serialized; it is recomputed on first use and
     * cleared whenever entries change.
     */
    private transient Vector _UserPermissions=null;
    /**
     * Name of the user that _UserPermissions was computed for; the cache is valid only for that
     * name.
     */
    private transient String _User;

/**
 * TsAcl Constructor
 */
private TsAcl()
{
}

    /**
     * TsAcl Constructor
     */
public TsAcl(String name, Principal owner)
{
        _Name=name;

	// An ACL always starts with exactly one owner, which deleteOwner will never remove.
	_Owners=new Vector(1);
	_Owners.addElement(owner);

	_AclEntries=new Vector(10,10);

}
	
    /**
     * Adds an ACL entry to this ACL. The entry specifies the permissions
     * that are to be granted (negative = false) or denied(negative = true)
     * to a principal. 
     */
	public boolean addEntry(Principal caller,
			     AclEntry entry) throws NotOwnerException
		{
                 checkOwnership(caller);
                 _AclEntries.addElement(entry);
                 // Entries changed, so the cached permissions of the last user are dropped.
                 _UserPermissions = null;
     	        return true;
		}

    /**
     * Adds an Owner to this ACL. Principal can be an individual 
     * , group, or role
     */
    public boolean addOwner(Principal caller, Principal owner) throws NotOwnerException
    {
                 checkOwnership(caller);

                 // A duplicate owner is not added again; false signals that nothing changed.
                 if (_Owners.contains(owner))
                     return false;

                 _Owners.addElement(owner);
                 return true;
    }

    
     private void calculatePermissions(Principal user)
     {
         Vector Uplus = new Vector(10);
         Vector Uneg = new Vector(10);
         Vector Gplus = new Vector(10);
         Vector Gneg = new Vector(10);

         // Without a running server there is no group database; nothing is computed and the cached
         // list is left as it was.
         if (TSServer.getRef() == null)
            return;
         _aclDB = TSServer.getRef().getAclDBase();

         Enumeration e = _AclEntries.elements();
         while (e.hasMoreElements())
         {
             AclEntry entry = (AclEntry)e.nextElement();
             String entryName = entry.getPrincipal().getName();
             // Entries match the user by principal name, not by Principal.equals.
             if (entryName.equals(user.getName()))
             {
                 if (entry.isNegative())
                     copyPermissions(entry, Uneg);
                 else
                     copyPermissions(entry, Uplus);
             }
             else
             {
                 // Any other entry is looked up by name in the server's ACL database; a name that
                 // is not found gives null and is skipped.
                 Group grp = (Group)_aclDB.getPrincipal(entryName);

                 if (grp != null && grp.isMember(user))
                 {
                     if (entry.isNegative())
                         copyPermissions(entry, Gneg);
                     else
                         copyPermissions(entry, Gplus);
                 }
             }
         }

         _UserPermissions = mergePermissions(Uplus, Uneg, Gplus, Gneg);
     }

     // determine ACL ownership of the caller.. If caller is not an owner
     // of the ACL signify exception
     private void checkOwnership(Principal caller) throws NotOwnerException
     {
         // Order of checks: listed owner, then no server (everyone passes), then the Admin
         // permission.
         if (_Owners.contains(caller))
            return;
         // If the TSServer instance was not set -- just return;
         if (TSServer.getRef() == null)
            return;
         // A caller with the Admin permission will be treated like the owner
         if (checkPermission(caller, AclFactory.DefaultPermissions.P_ADMIN))
            return;
         throw new NotOwnerException();
     }


    /**
     * Check if the requester has the specified permission. True is
     * returned if the specificed Principal is has the specific permission
     */
    public boolean checkPermission(Principal user,
				   Permission permission)
	{
		Enumeration e = getPermissions(user);

		while (e.hasMoreElements())
		{
			Permission p = (Permission)e.nextElement();

			if (p.equals(permission))
				return true;
		}

		return false;
	}


    ///////////////////////////////////////////////////
    // Support functions
    // Copy the permissions from the entry to the vector
    private void copyPermissions(AclEntry entry, Vector v)
    {
        Enumeration e = entry.permissions();
        while (e.hasMoreElements())
        {
            Permission p = (Permission)e.nextElement();
            // Keeps each permission once per vector, so the removals in mergePermissions clear it
            // completely.
            if (!v.contains(p))
                v.addElement(p);
        }
    }

    /**
     * TsAcl: debug
     */
    public String debug()
    {
	StringBuffer sb = new StringBuffer(100);
	sb.append("TsAcl: Name=");
	sb.append(getName());
	sb.append("\n Owners=");
	sb.append(_Owners);
	sb.append("\n AclEntries=");
	sb.append(_AclEntries);

	return sb.toString();
    }

    /**
     * Delete an Owner to this ACL. Principal can be an individual 
     * , group, or role
     */
    public boolean deleteOwner(Principal caller, Principal owner)
           throws NotOwnerException, LastOwnerException
    {
                 checkOwnership(caller);

                 // Checked before the removal, so with one owner this throws even when the given
                 // owner is not in the list.
                 if (_Owners.size() == 1)
                     throw new LastOwnerException();

                 boolean removed =  _Owners.removeElement(owner);
                 if (!removed)
		     System.out.println("Remove Failed for "+owner);
                 return(removed);
    }

    /**
     * Return all enteries for this ACL
     */
    public Enumeration entries()
    {
                 return _AclEntries.elements();
    }


    /**
     * Returns the name for this ACL.  
     * Getting the name of an ACL does not mean one is actually an owner
     * of this ACL. Do not use the name as a lock...the name can be reused.
     */
    public String getName()
    {
                 return _Name;
    }


    /**
     * Return the permissions of the given user for this ACL
     */
    public Enumeration getPermissions(Principal user)
    {
        // Recomputed when there is no cache or the user name differs from the cached one.
        if (_UserPermissions == null ||
            _User == null ||
            !_User.equals(user.getName()))
        {
             calculatePermissions(user);
             _User = user.getName();
        }

        return _UserPermissions.elements();
    }


    /**
     * Check if a Principal is the owner of an ACL. True is
     * returned if the specificed Principal is the owner
     */
    public boolean isOwner(Principal owner)
    {
        return _Owners.contains(owner);
    }

    /////////////////////////////////////////////////////////
    // For testing....
    
    public static void main(String argv[])
	{
	try {

 	   // Create Objects
 	   Group AdminGroup = new TsPrincipal("AdminGroup");
 	   Group G1 = new TsPrincipal("Group1");
 	   Group G2 = new TsPrincipal("Group2");
 	   Group G3 = new TsPrincipal("Group3");
 	   Group G4 = new TsPrincipal("Group4");
 	   Principal admin = new TsPrincipal("Admin");
 	   Principal john = new TsPrincipal("John");
 	   Principal toby = new TsPrincipal("Toby");
 	   Principal pete = new TsPrincipal("Pete");

           // Add members to the groups
           G1.addMember(G2);
           G1.addMember(G4);
           G2.addMember(G3);
           AdminGroup.addMember(admin);
           G1.addMember(admin);
           G1.addMember(john);
           G1.addMember(toby);
           G1.addMember(pete);
           G4.addMember(john);
           G3.addMember(toby);
           G2.addMember(john);

           // Remove john from G2
           G2.removeMember(john);

           System.out.println(G1);
           System.out.println(G2);
           System.out.println(G3);
           System.out.println(G4);

           // Test Groups are working 
           System.out.println(toby + " isMember " + G2.getName()
                                + "=" + G2.isMember(toby));
           System.out.println(pete + " isMember " + G2.getName()
                                + "=" + G2.isMember(pete));

    // Create an ACL
	    TsAcl acl = new TsAcl("testACL1", admin);

    // Create Permissions

      TsPermission pRead = new TsPermission("Read");
      TsPermission pWrite = new TsPermission("Write");
      TsPermission pCreate = new TsPermission("Create");
      TsPermission pAll = new TsPermission("All");
      TsPermission pReadWrite [] = {pRead, pWrite};

    // Create Acl Entries 

       AclEntry t1 = new TsAclEntry(toby, pRead);
       AclEntry t2 = new TsAclEntry(toby, pWrite);
       AclEntry t3 = new TsAclEntry(G2, pCreate);
       AclEntry t4 = new TsAclEntry(G4, pRead);

       //   negative permissions Read, Write for
       //   john
       TsAclEntry t5 = new TsAclEntry(john, pReadWrite);
       // Turns t5 into a denial of Read and Write for john.
       t5.setNegativePermissions();

       // Try this out....

       // Add pete as another owner
       acl.addOwner(admin, pete);
       // Add the Entries to the ACL.
       acl.addEntry(pete, t1);
       acl.addEntry(admin, t2);
       acl.addEntry(admin, t3);
       acl.addEntry(admin, t4);
       acl.addEntry(admin, t5);
       acl.addEntry(admin, new TsAclEntry(G1,pRead));
       acl.addEntry(admin, new TsAclEntry(AdminGroup,pAll));

       System.out.println(acl);

	   System.out.println(acl.showPermissions(john));
	   System.out.println(acl.showPermissions(pete));
	   System.out.println(acl.showPermissions(toby));
	   System.out.println(acl.showPermissions(admin));
	   }
        catch(Exception e)
        {
	   System.out.println(e);
	   e.printStackTrace();
	}
	}

     // Use the vectors to create a ties merging them in the correct order
     private Vector mergePermissions(Vector Uplus, Vector Uneg, Vector Gplus, Vector Gneg)
     {
         // The order of remove/adds are critical... they are done in this order
         // on purpose to cover all of the members of the set union incrementally
         Enumeration e = ((Vector)Gneg.clone()).elements();
         while (e.hasMoreElements())
         {
             Permission p = (Permission)e.nextElement();
             if (Gplus.contains(p))
             {
                 Gplus.removeElement(p);
                 Gneg.removeElement(p);
             }
         }

         // A user denial removes a matching group grant.
         e = Uneg.elements();
         while (e.hasMoreElements())
         {
             Permission p = (Permission)e.nextElement();
             if (Gplus.contains(p))
                 Gplus.removeElement(p);
         }

         // A user grant removes a matching group denial.
         e = Uplus.elements();
         while (e.hasMoreElements())
         {
             Permission p = (Permission)e.nextElement();
             if (Gneg.contains(p))
                 Gneg.removeElement(p);
         }

         // Iterates over a clone because Uneg is modified inside the loop; a permission that is
         // both granted and denied to the user cancels out.
         e = ((Vector)Uneg.clone()).elements();
         while (e.hasMoreElements())
         {
             Permission p = (Permission)e.nextElement();
             if (Uplus.contains(p))
             {
                 Uplus.removeElement(p);
                 Uneg.removeElement(p);
             }
         }
     
         // Whatever group grants remain are added to the user grants. Example: Uplus={Write},
         // Uneg={Read}, Gplus={Read,Create}, Gneg={} gives {Write,Create}.
         e = Gplus.elements();
         while (e.hasMoreElements())
         {
             Permission p = (Permission)e.nextElement();
             if (!Uplus.contains(p))
                 Uplus.addElement(p);
         }
         // Returns the Uplus vector itself, which has been modified; denials are expressed only by
         // being absent.
         return Uplus;
     }

    /**
     * Removes an ACL entry from this ACL
     */
    public boolean removeEntry(Principal caller,
                             AclEntry entry) throws NotOwnerException
        {
                 checkOwnership(caller);

         // The cache is dropped even when nothing was removed.
         boolean removed =  _AclEntries.removeElement(entry);
         _UserPermissions = null;
	     if (!removed) {
		     System.out.println("Remove Failed for "+entry);
		     }
                 return(removed);
        }
    /**
     * Sets the name of this ACL.  
     */
    public void  setName(Principal caller, String name) throws NotOwnerException
    {
       checkOwnership(caller);
       _Name=name;
    }


    public String showPermissions(Principal user)
    {
        // Always recomputes, bypassing the cache, and leaves the cache keyed to this user.
        calculatePermissions(user);
        _User = user.getName();
        StringBuffer sb = new StringBuffer(100);
        sb.append(user.getName() + " Permissions=");
        Enumeration e = _UserPermissions.elements();
        while (e.hasMoreElements())
            sb.append(((Permission)e.nextElement()) + " ");
        return sb.toString();
    }



    /**
     * TsAcl: toString
     */
    public String toString()
    {
	StringBuffer sb = new StringBuffer(100);
	sb.append("TsAcl: Name=");
	sb.append(getName());
	return sb.toString();
    }
}
