/*
 * Keeps the server's access-control database of users and groups in memory, as a name-to-Principal
 * table plus a top group built from the configuration. initDBase must run first: it reads the top
 * group name, and then setupGroup walks the group-<name> configuration sections recursively. That
 * walk creates each principal once per name, nests groups and hands user passwords to the
 * AuthChecker. The configuration, checker and admin space are transient, so a serialized copy
 * carries only the group and the principal table. The static helpers store or load that copy in a
 * file or as an ACLDB tuple, either through a TupleSpace client or through TS commands issued as
 * SuperUser.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.TsPrincipal;
import com.ibm.tspaces.server.util.Configuration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

// This class represents the authorization data base.  This object along
// with the AuthChecker object store the database (in memory) for the ACL objects
// and for the associated users and groups dbases.

public class TsAclDBase implements Serializable, TSLogTypes
{

   /**
    * Kept fixed so that Java serialization accepts files and tuples written earlier, as long as
    * the serialized fields stay compatible.
    */
   static final long serialVersionUID = 3411880986042100169L;

   private Group _TopGroup = null;

   /**
    * Maps each principal name, user or group, to a single Principal object, so a name listed in
    * several groups shares one instance.
    */
   private Hashtable _Principals = null;

   /**
    * These transient fields are not serialized and are null in a deserialized copy until initDBase
    * sets them again.
    */
   protected transient Configuration _Config = null;
   private transient AuthChecker _AuthChecker = null;
   protected transient TS _AdminTS = null;

   public static final String ACL_TUPLE   = "ACL";
   public static final String ACLDB_TUPLE = "ACLDB";

   private static final String _className = "com.ibm.tspaces.server.TsAclDBase";
   private static TSLogger _log=TSLogger.getLogger();

   public TsAclDBase()
   {
     // _log is static and not final; this restores it if it is still null when an instance is
     // created.
     if ( _log==null )
       _log = TSLogger.getLogger();
   }

   public void initDBase()
   {
      // The configuration and the checker must be set before setupGroup runs, because it reads
      // group sections and stores passwords through them.
      _Config = (Configuration) TSReference.getRef(Configuration.class);

      _AdminTS = TSServer.getRef().admin();

      //Get access to some objects needed to process the ACL request
      _AuthChecker = AdminManager.getAuthChecker();

      //Create the top group
      String topgroup = null;

      topgroup = _Config.getStringValue("AccessControl","TopGroup","Users");
      if (TSLogger.traceOn)
        _log.text(270848L,_className,"initDBase","TopGroup="+topgroup);
      _TopGroup = new TsPrincipal(topgroup);
      // The table is created fresh here, so calling initDBase again drops any principals added
      // since the last call.
      _Principals = new Hashtable(100,0.75f);
      _Principals.put(topgroup,_TopGroup);

      setupGroup(topgroup, _TopGroup);
      if (TSLogger.traceOn)
        _log.text(270848L,_className,"initDBase","Group: "+_TopGroup);
   }

   /**
    * Each attribute of section group-<name> describes one member. A Group X line names a subgroup;
    * any other line is name or name/password for a user, with an empty password when there is no
    * slash part. For example, alice/secret adds user alice with password secret, while Group
    * admins adds group admins and recurses into group-admins.
    */
   private void setupGroup(String name, Group group)
   {
      String user = null;
      String password = "";

      Enumeration e_attr = _Config.getAttributes("group-"+name);
      Principal newUser = null;

      while ( e_attr.hasMoreElements() )
      {
         password = "";
         boolean isGroup = false;
         
         String newName = (String) e_attr.nextElement();
         
         if ( newName.startsWith("Group ") )
         {
            newName = newName.substring(6).trim();
            isGroup = true;
         }
         else
         {
            // user entries have the form name or name/password
            StringTokenizer st = new StringTokenizer( newName, "/");
            // Only the first two slash-separated tokens are used, so a/b/c yields the name a and
            // the password b.
            newName = (String)st.nextElement();
            if ( st.hasMoreElements() )
               password = (String) st.nextElement();
         }
              
         // A name already in the table is reused, so a principal listed in several groups is
         // created and announced only once.
         if((newUser = (Principal) _Principals.get(newName)) == null)
            {
               // For a Group line, the cast to Group below requires the principal created here to
               // be a Group.
               newUser = AclFactory.createPrincipal(newName);
               _Principals.put(newName,newUser);
               if (TSLogger.messageOn)
               {
                  String msgnum = null;
                  if(isGroup)
                     msgnum = "TS_AUTH0009I";
                  else
                     msgnum = "TS_AUTH0010I";
                  _log.message(295425L, _className, "setupGroup", msgnum, newUser);
               }
            }

         group.addMember(newUser);
          
         if(isGroup)
            {
               // Group sections must not form a cycle, because every Group line recurses into its
               // section again; only principal creation is skipped for names already known.
               setupGroup(newName, (Group) newUser);
               if (TSLogger.traceOn)
                 _log.text(270848L, _className, "setupGroup", "Group: "+ newUser);
            }
         else
            _AuthChecker.storePassword(newName, password);
      }
   }

   public Group getTopGroup()
   {
     return _TopGroup;
   }

   /**
     Get a Principal from the hashtable.
   */
   public Principal getPrincipal(String name)
   {
     return (Principal) _Principals.get(name);
   }

   /**
     put a Principal into the hashtable.
   */
   public void putPrincipal(Principal principal)
   {
     _Principals.put(principal.getName(), principal);
   }

   public boolean exists(Principal principal)
   {
     return (_Principals.containsKey(principal.getName()));
   }

   /**
    * Both names must already be in the table, and the second must map to a Group; if either is
    * missing, an IllegalArgumentException carrying the member name is thrown.
    */
   public void addPrincipalToGroup(String name, String group) throws IllegalArgumentException
   {
     Principal add = getPrincipal(name);
     if(add == null)
     {
       throw new IllegalArgumentException(name);
     }
     Group to = (Group) getPrincipal(group);
     if(to == null)
     {
       throw  new IllegalArgumentException(name);
     }
     to.addMember(add);
   }

   /**
    * Uses the same lookups and exceptions as addPrincipalToGroup, then removes the member from the
    * group.
    */
   public void removePrincipalFromGroup(String name, String group) throws IllegalArgumentException
   {
     Principal remove = getPrincipal(name);
     if(remove == null)
     {
       throw new IllegalArgumentException(name);
     }
     Group from = (Group) getPrincipal(group);
     if(from == null)
     {
       throw new IllegalArgumentException(name);
     }
     from.removeMember(remove);
   }

   /**
    * Returns null when the file cannot be read or holds an unknown class; the failure is logged
    * only when tracing is on.
    */
   public static TsAclDBase readAclDBaseFile(String filename)
   {
     TsAclDBase aclDB=null;
     try{
     ObjectInputStream ois = new ObjectInputStream(
         new FileInputStream(filename));

     aclDB = (TsAclDBase)ois.readObject();
     ois.close();
     }
     catch (IOException ioe)
     {
      if (TSLogger.traceOn)
         _log.exception(8704L,_className,"readAclDBaseFile",ioe);
     }
     catch (ClassNotFoundException cnf)
     {
      if (TSLogger.traceOn)
         _log.exception(8704L,_className,"readAclDBaseFile",cnf);
     }

     return aclDB;
   }

   /**
    * Replaces the file's contents with the serialized object; an I/O error is logged only under
    * tracing and is never reported to the caller.
    */
   public static void writeAclDBaseFile(String filename, TsAclDBase aclDB)
   {
     try{
     ObjectOutputStream oos = new ObjectOutputStream(
         new FileOutputStream(filename));

     oos.writeObject(aclDB);
     oos.close();
     }
     catch (IOException ioe)
     {
      if (TSLogger.traceOn)
         _log.exception(8704L,_className,"writeAclDBaseFile",ioe);
     }
   }

   /**
    * Caches the TsAclDBase Class object, which is filled in on first use by the templates below.
    */
   static Class tsAclDBaseClass;

   /**
    * The template is ACLDB plus a field typed as TsAclDBase, so it matches the tuple written by
    * writeAclDBaseTuple; returns null when nothing matches or a TupleSpaceException is logged.
    */
   public static TsAclDBase readAclDBaseTuple(TupleSpace ts)
   {
     TsAclDBase aclDB=null;
     try {
       Tuple template = new Tuple(ACLDB_TUPLE,
           new Field(tsAclDBaseClass == null ? (tsAclDBaseClass = classForName("com.ibm.tspaces.server.TsAclDBase")) : tsAclDBaseClass));
       Tuple result = ts.read(template);
        if (result != null)
          aclDB = (TsAclDBase)result.getField(1).getValue();
     }
     catch (TupleSpaceException ioe)
     {
        _log.exception(4608L, _className, "readAclDBaseTuple", ioe);
     }

     return aclDB;
   }

   public static TsAclDBase readAclDBaseTuple(TS ts)
   {
     TsAclDBase aclDB=null;
     try {
       Tuple template = new Tuple(ACLDB_TUPLE,
           new Field(tsAclDBaseClass == null ? (tsAclDBaseClass = classForName("com.ibm.tspaces.server.TsAclDBase")) : tsAclDBaseClass));
       // Goes through the server's own command path as SuperUser instead of a client TupleSpace.
       SuperTuple result = ts.command( "Read", template, null, null, "SuperUser");
        if (result != null)
          aclDB = (TsAclDBase)result.getField(1).getValue();
     }
     catch (TupleSpaceException ioe)
     {
        _log.exception(4608L, _className, "readAclDBaseTuple", ioe);
     }

     return aclDB;
   }

   public static void writeAclDBaseTuple(TupleSpace ts, TsAclDBase aclDB)
   {
     try{
       // First delete the old one
       Tuple template = new Tuple(ACLDB_TUPLE,
                new Field(tsAclDBaseClass == null ? (tsAclDBaseClass = classForName("com.ibm.tspaces.server.TsAclDBase")) : tsAclDBaseClass));
       // Removes the earlier ACLDB tuple before writing, so old copies do not accumulate in the
       // space.
       ts.delete(template);

       // Now write out the new one
       Tuple aclDBTuple = new Tuple(ACLDB_TUPLE, aclDB);
       ts.write(aclDBTuple);
     }
     catch (TupleSpaceException ioe)
     {
        _log.exception(4608L, _className, "writeAclDBaseTuple", ioe);
     }
   }

   public static void writeAclDBaseTuple(TS ts, TsAclDBase aclDB)
   {
     try{
       // First delete the old one
       Tuple template = new Tuple(ACLDB_TUPLE,
                new Field(tsAclDBaseClass == null ? (tsAclDBaseClass = classForName("com.ibm.tspaces.server.TsAclDBase")) : tsAclDBaseClass));
       // Follows the same delete-then-write order as the TupleSpace version, issued as SuperUser
       // commands.
       ts.command( "Delete", template, null, null, "SuperUser");

       // Now write out the new one
       Tuple aclDBTuple = new Tuple(ACLDB_TUPLE, aclDB);
       ts.command( "Write", aclDBTuple, null, null, "SuperUser");
     }
     catch (TupleSpaceException ioe)
     {
        _log.exception(4608L, _className, "writeAclDBaseTuple", ioe);
     }
   }

   /** Loads a class by name for the cached class references. */
  static Class classForName(String className)
  {
    try {
      // A missing class is rethrown as NoClassDefFoundError, an unchecked Error, so the static
      // helpers that build templates declare no extra checked exception.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
