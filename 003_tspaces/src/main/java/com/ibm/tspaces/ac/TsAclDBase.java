package com.ibm.tspaces.ac;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSServer;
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

/**
 * Access control database: a table of users and groups keyed by name, and a top group at the root
 * of the membership tree. It is serializable so it can be stored in a file or as an ACLDB tuple.
 * The configuration, auth checker and admin reference are transient and must be set again by
 * initDBase after deserialization.
 */
public class TsAclDBase implements Serializable {

  static final long serialVersionUID = 3411880986042100169L;

  /** Tuple constant for ACL tuple */
  public static final String ACL_TUPLE = "ACL";

  /** Tuple constant for access control DB */
  public final static String ACLDB_TUPLE = "ACLDB";

  /** Marks TopGroup */
  private Group _TopGroup = null;

  /** Group and Principal Hashtable of users */
  private Hashtable _Principals = null;

  /** Need instance variable for TS Server configuration */
  protected transient Configuration _Config = null;

  /** AuthChecker for Users */
  private transient AuthChecker _AuthChecker = null;

  /** admin variable for remote internal calls */
  protected transient TS _AdminTS = null;

  /**
   * Add Principal username to Group groupname <br>
   * @param username username to be added
   * @param groupname Group to be added to.
   * @exception IllegalArgumentException if either user or group does not exist
   */
  public void addPrincipalToGroup(String username, String groupname)
      throws IllegalArgumentException {

    // Both names must already be in the table; membership is never created here for unknown names.
    Principal add = getPrincipal(username);
    if (add == null)
      throw new IllegalArgumentException(username);

    // The cast fails with ClassCastException if the name belongs to a plain user that does not
    // implement Group.
    Group to = (Group) getPrincipal(groupname);
    if (to == null)
      throw new IllegalArgumentException(username);

    to.addMember(add);

  }

  /** Class load helper */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }

    catch (ClassNotFoundException ex) {
      // A class that cannot be found is rethrown as an Error, so callers need not handle a checked
      // exception.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /** Returns true if Principal exists in the ACLDB  */
  public boolean exists(Principal principal) {
    // The lookup is by name only, so any Principal with the same name counts as present.
    return _Principals.containsKey(principal.getName());
  }

  /** Returns Principal with the supplied name */
  public Principal getPrincipal(String name) {
    return (Principal) _Principals.get(name);
  }

  /** Returns TopGroup for Access Control */
  public Group getTopGroup() {
    return _TopGroup;
  }

  /** initialize ACLDB from the server configuration */
  public void initDBase() {

    // These three server references must be set before setupGroup runs, because it reads the
    // configuration and stores passwords.
    _Config = TSServer.getConfiguration();
    _AdminTS = TSServer.getRef().admin();
    _AuthChecker = TSServer.getAuthChecker();

    // get top group name
    String topgroup = null;

    // Falls back to "Users" when the configuration has no TopGroup entry.
    topgroup = _Config.getStringValue("AccessControl", "TopGroup", "Users");

    Debug.out("TopGroup=" + topgroup);

    _TopGroup = new TsPrincipal(topgroup);
    // A fresh table replaces any earlier contents, so calling this again rebuilds the database
    // from the configuration alone.
    _Principals = new Hashtable(100, .75f);

    // The top group is put in the table before the walk, so a nested "Group" line naming it reuses
    // this object.
    _Principals.put(topgroup, _TopGroup);

    setupGroup(topgroup, _TopGroup);

    Debug.out("Group: " + _TopGroup);
  }

  /** Add principal to hash table. Principal name is used for the key */
  public void putPrincipal(Principal principal) {
    // A principal with the same name replaces the earlier one in the table, but existing group
    // memberships still point at the old object.
    _Principals.put(principal.getName(), principal);
  }

  /** Static utility for reading ACL Db from file */
  public static TsAclDBase readAclDBaseFile(String filename) {

    TsAclDBase aclDB = null;

    try {

      // The stream is not closed here.
      ObjectInputStream ois = new ObjectInputStream(new FileInputStream(filename));

      // Returns null when the file cannot be read or the class is not found; errors are only
      // logged.
      aclDB = (TsAclDBase) ois.readObject();
    }
    catch (IOException ioe) {
      if (Debug.ON)
        Debug.out(ioe);
    }

    catch (ClassNotFoundException cnf) {
      Debug.out(cnf);
    }

    return aclDB;
  }

  /** Cached TsAclDBase class used in ACLDB tuple templates */
  static Class aclDBaseClass;

  public static TsAclDBase readAclDBaseTuple(TupleSpace ts) {
    TsAclDBase aclDB = null;
    try {
      // The template matches any ACLDB tuple whose second field is of type TsAclDBase. The class
      // is cached after the first lookup.
      Tuple template =
          new Tuple(
              ACLDB_TUPLE,
              new Field(
                  (aclDBaseClass != null)
                      ? aclDBaseClass
                      : (aclDBaseClass = classForName("com.ibm.tspaces.ac.TsAclDBase"))));
      Tuple result = ts.read(template);
      // Field 1 is the second field, the TsAclDBase value; field 0 holds the "ACLDB" tag.
      if (result != null)
        aclDB = (TsAclDBase) result.getField(1).getValue();
    }
    catch (TupleSpaceException ioe) {
      Debug.out(0, ioe);
    }
    return aclDB;
  }

  /** Creates a "command" to the TS server to read ACL DB */
  public static TsAclDBase readAclDBaseTuple(TS ts) {
    TsAclDBase aclDB = null;
    try {
      Tuple template =
          new Tuple(
              ACLDB_TUPLE,
              new Field(
                  (aclDBaseClass != null)
                      ? aclDBaseClass
                      : (aclDBaseClass = classForName("com.ibm.tspaces.ac.TsAclDBase"))));
      // Runs the read as a server command under the "SuperUser" identity rather than through a
      // client TupleSpace.
      SuperTuple result = ts.command("Read", template, null, null, "SuperUser");

      if (result != null)
        aclDB = (TsAclDBase) result.getField(1).getValue();
    }
    catch (TupleSpaceException ioe) {
      Debug.out(0, ioe);
    }
    return aclDB;
  }

  /**
   * remove Principal username from Group groupname <br>
   * @param username username to be remove
   * @param groupname Group to be remove from.
   * @exception IllegalArgumentException if either user or group does not exist
   */
  public void removePrincipalFromGroup(String username, String groupname)
      throws IllegalArgumentException {

    Principal remove = getPrincipal(username);
    if (remove == null)
      throw new IllegalArgumentException(username);

    // The cast fails with ClassCastException if the name belongs to a plain user.
    Group from = (Group) getPrincipal(groupname);
    if (from == null)
      throw new IllegalArgumentException(username);

    from.removeMember(remove);
  }

  /**
   * Walks the "group-<name>" configuration section and adds each entry to the group. Each entry is
   * either "Group <name>", which nests another group and is walked in turn, or "user[/password]".
   * Names already in the table are reused, so a principal listed in several groups is shared. A
   * group that contains itself, directly or through others, makes this recurse without end.
   */
  private void setupGroup(String groupname, Group group) {
    String user = null;

    String password = "";
    Enumeration e_attr = _Config.getAttributes("group-" + groupname);

    Principal newUser = null;

    while (e_attr.hasMoreElements()) {
      // Reset for each entry so a user with no "/password" part does not inherit the previous
      // entry's password.
      password = "";
      boolean isGroup = false;
      user = (String) e_attr.nextElement();

      // if prefix is "Group " then this user is a Group
      if (user.startsWith("Group ")) {
        // Removes the 6-character "Group " prefix, so "Group  Admins" gives "Admins".
        user = user.substring(6).trim();
        isGroup = true;
      } // if
      else {
        StringTokenizer st = new StringTokenizer(user, "/");
        // Only the first two "/"-separated tokens are used: "bob/pw/x" gives user "bob" and
        // password "pw". An empty entry makes nextElement throw NoSuchElementException.
        user = (String) st.nextElement();
        if (st.hasMoreElements())
          password = (String) st.nextElement();
      }
      if ((newUser = (Principal) _Principals.get(user)) == null) {
        newUser = AclFactory.createPrincipal(user);
        _Principals.put(user, newUser);

        Debug.out("Added: " + newUser);
      }

      // add to current group
      group.addMember(newUser);

      // recurse to next group if needed
      if (isGroup) {
        setupGroup(user, (Group) newUser);
        Debug.out("Group: " + newUser);
      }
      else {
        // Passwords are stored only for users, never for groups. A user without a password is
        // stored with "".
        _AuthChecker.storePassword(user, password);
      }
    }
  }

  /** Static utility for writeing ACL Db to file */
  public static void writeAclDBaseFile(String filename, TsAclDBase aclDB) {
    ObjectOutputStream oos = null;
    try {
      // The stream is closed, and so flushed, when the write ends.
      oos = new ObjectOutputStream(new FileOutputStream(filename));

      oos.writeObject(aclDB);
    }
    catch (IOException ioe) {
      Debug.out(0, ioe);
    }
    finally {
      if (oos != null) {
        try {
          oos.close();
        }
        catch (IOException ioe) {
          Debug.out(0, ioe);
        }
      }
    }
  }

  /** utility for writeing ACL Db Tuple */
  public static void writeAclDBaseTuple(TupleSpace ts, TsAclDBase aclDB) {
    try {
      // delete old tuple
      Tuple template =
          new Tuple(
              ACLDB_TUPLE,
              new Field(
                  (aclDBaseClass != null)
                      ? aclDBaseClass
                      : (aclDBaseClass = classForName("com.ibm.tspaces.ac.TsAclDBase"))));
      // The old ACLDB tuple is deleted first so that a later read matches only the new one.
      ts.delete(template);
      // write new tuple
      Tuple aclDBTuple = new Tuple(ACLDB_TUPLE, aclDB);
      ts.write(aclDBTuple);
    }
    catch (TupleSpaceException ioe) {
      Debug.out(0, ioe);
    }
  }

  /** utility for writing ACLDB using a command */
  public static void writeAclDBaseTuple(TS ts, TsAclDBase aclDB) {

    try {
      // delete old tuple
      Tuple template =
          new Tuple(
              ACLDB_TUPLE,
              new Field(
                  (aclDBaseClass != null)
                      ? aclDBaseClass
                      : (aclDBaseClass = classForName("com.ibm.tspaces.ac.TsAclDBase"))));
      ts.command("Delete", template, null, null, "SuperUser");

      // write new tuple
      Tuple aclDBTuple = new Tuple(ACLDB_TUPLE, aclDB);
      ts.command("Write", aclDBTuple, null, null, "SuperUser");

    }
    catch (TupleSpaceException ioe) {
      Debug.out(0, ioe);
    }
  }

}
