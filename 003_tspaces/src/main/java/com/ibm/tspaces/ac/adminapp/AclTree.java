/*
 * Shows an ACL database's group and user hierarchy as a Swing JTree and lets an administrator edit
 * it from a right-click popup menu. The constructor walks the database's top group recursively
 * into AclFolder nodes, wraps them in a DefaultTreeModel, and attaches a mouse listener that opens
 * the menu on the platform's popup trigger. Each menu action prompts through a JOptionPane,
 * changes the TsAclDBase or AuthChecker first and then mirrors the change in the tree nodes,
 * setting the shared _modified flag on success, which callers read with isModified and reset with
 * setModified. A main method reads the database and user table from a tuplespace and shows the
 * panel in a frame.
 */
package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.AuthChecker;
import com.ibm.tspaces.server.TsAclDBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Implement the group/user hierarchy tree: present, and edit
 */
public class AclTree extends JPanel {

  private final static String TITLE_LINE = "  Group and User Hierarchy  ";
  private final static Dimension SIZE_MIN = new Dimension(250,100);

  /**
   * Assigned by main once the connection succeeds; static because main is static and has no
   * instance yet when it connects.
   */
  private static TupleSpace _ts = null;

  JTree _tree = null;
  DefaultTreeModel _treeModel = null;

  private TsAclDBase _aclDB = null;
  private AuthChecker _authChecker = null;

  /**
   * Set to true by the popup actions after any successful edit; the class itself never clears it,
   * only setModified does.
   */
  boolean _modified = false;

  /**
   * Records the first node created two levels below the root during the constructor's walk, so
   * that branch can be expanded when the tree is first shown.
   */
  private AclFolder _firstGroup=null;

  /**
   * Construct a Panel for showing and editing the group/user hierarchy
   * @param aclDB is the ACL database holding the groups and users
   * @param authck is the checker holding the user passwords
   */

  public AclTree(TsAclDBase aclDB, AuthChecker authck) {
    super();

    _aclDB = aclDB;
    _authChecker = authck;

    // The top group becomes the root node, and the whole hierarchy is built into nodes before the
    // model exists.
    Group topGroup = aclDB.getTopGroup();
    Debug.out("Top="+topGroup);
    AclFolder topFolder = new AclFolder(topGroup);
    addMembers(topFolder, topGroup,0);

    /* create the tree */

    _treeModel = new DefaultTreeModel(topFolder);
    _tree = new JTree(_treeModel);

    // Both pressed and released check isPopupTrigger because platforms differ in which of the two
    // events is the popup trigger; the closest path is used so a click beside a row still picks
    // the nearest node.
    MouseListener ml = new MouseAdapter() {
                             public void mousePressed(MouseEvent e) {
                               int selRow = _tree.getRowForLocation(e.getX(), e.getY());
                               TreePath selPath = _tree.getClosestPathForLocation
                                 (e.getX(), e.getY());
  
                               if(e.isPopupTrigger()) {
                                 Debug.out("Popup");
                                 doPopupMenu(_tree, e.getX(), e.getY(),selPath);
                               }
                             }
                             public void mouseReleased(MouseEvent e) {
                               int selRow = _tree.getRowForLocation(e.getX(), e.getY());
                               TreePath selPath = _tree.getClosestPathForLocation
                                  (e.getX(), e.getY());
 
                               if(e.isPopupTrigger()) {
                                 Debug.out("Popup");
                                 doPopupMenu(_tree, e.getX(), e.getY(),selPath);
                               }
                            }
                         };
    _tree.addMouseListener(ml);

    /* Place the tree in a scrollpane and a panel together with a title */

    if(_firstGroup != null) {
      // Expanding the recorded grandchild also opens its ancestors; skipped when no node exists
      // two levels below the root.
      _tree.expandPath(new TreePath(_firstGroup.getPath()));
    }
    JScrollPane scrollPane = new JScrollPane(_tree);

    setBorder(BorderFactory.createTitledBorder(TITLE_LINE));
    setLayout(new BorderLayout());
    add("Center", scrollPane);

    // Minimum and preferred size are both 250 by 100.
    setMinimumSize(SIZE_MIN);
    setPreferredSize(SIZE_MIN);
  }

  /**
   * Depth-first recursion: each member is wrapped in a node, appended in enumeration order and
   * then expanded itself, so every member must be a Group, since each is cast. Level starts at 0
   * for the root's members, so the level 1 check first matches the root's grandchildren, e.g.
   * root, then group A, then A's first member.
   */
  private void addMembers(
    AclFolder folder, Group current, int level) {

    Enumeration enumeration = current.members();
    while(enumeration.hasMoreElements()) {
      Principal nextP = (Principal)enumeration.nextElement();
      Debug.out("Group/user="+nextP);

      AclFolder next = new AclFolder((Group)nextP);
      if(_firstGroup==null && level==1) {
        _firstGroup = next;
      }
      folder.add(next);
      addMembers(next, (Group)nextP, level+1);
    }
  }

  /*
   ***************************************************
   * Implement the Popup menu
   ***************************************************/

  protected boolean doAddExistingToGroup(AclFolder selected) {

    // Returns false when the dialog is cancelled or the name is unknown; otherwise it updates the
    // database, grafts the principal's whole subtree under the selected node and reloads the model
    // itself.
    Debug.out("Add to: "+selected.getPrincipal());

    String add = JOptionPane.showInputDialog
      (this, "Please enter existing User or group name");

    Debug.out(add);
    if(add != null) {
      Principal addP = _aclDB.getPrincipal(add);
      if(addP == null) {
        JOptionPane.showMessageDialog
          (this,"Not an Existing User or Group", "alert",
           JOptionPane.ERROR_MESSAGE);
        return(false);
      } else {
        // The membership is written to the database before the tree changes, with the member name
        // first and the group name second.
        _aclDB.addPrincipalToGroup(add,
                                   selected.getPrincipal().getName());
        AclFolder newFolder =
          new AclFolder((Group)addP);
        selected.add(newFolder);
        // Passing -1 shifts the depth count so the first-group check can match only three levels
        // below the new node, and only while no node has been recorded.
        addMembers(newFolder,(Group)addP, -1);
        Debug.out(selected.getPrincipal());

        // Nodes were added directly to the folder rather than through the model, so a reload is
        // needed for the JTree to show them; the scroll comes after the reload so the new path
        // exists in the view.
        _treeModel.reload();

        TreePath path = new TreePath(newFolder.getPath());
        _tree.scrollPathToVisible(path);
        return(true);
      }
    } else {
      return(false);
    }
  }

  protected boolean doAddNewGroup(AclFolder selected) {

    // Any existing principal name, user or group, is rejected, so a group name is never reused.
    Debug.out("Add Group to: "+selected.getPrincipal());

    String add = JOptionPane.showInputDialog
      (this, "Please enter new group name");

    Debug.out(add);
    if(add != null) {
      Principal addP = _aclDB.getPrincipal(add);
      if(addP != null) {
        JOptionPane.showMessageDialog
          (this,"Group "+add+" already exists",
           "alert", JOptionPane.ERROR_MESSAGE);
        return(false);
      } else {

        // The created principal is later cast to Group, so the factory must return a Group; it is
        // stored before being linked to the selected group.
        addP = AclFactory.createPrincipal(add);
        _aclDB.putPrincipal(addP);

        _aclDB.addPrincipalToGroup(add,
                                   selected.getPrincipal().getName());
        AclFolder newFolder =
          new AclFolder((Group)addP);
        selected.add(newFolder);
        addMembers(newFolder,(Group)addP, -1);
        Debug.out(selected.getPrincipal());
        return(true);
      }
    } else {
      return(false);
    }
  }

  protected boolean doAddNewUser(AclFolder selected) {

    // Unlike the existing-principal case, this method does not reload the model; the menu listener
    // does it when true is returned.
    Debug.out("Add User to: "+selected.getPrincipal());

    String add = JOptionPane.showInputDialog
      (this, "Please enter new Userid");
    // The password starts empty, so the null check on it always passes; a real password is set
    // afterwards through Set User Password.
    String password = "";
    Debug.out("User="+add+"/"+password);
    if(add != null && password != null) {
      // A name is rejected if the AuthChecker already knows it as a user, or if the database
      // already holds it as any principal, such as a group.
      if(_authChecker.contains(add)) {
        JOptionPane.showMessageDialog
          (this,"User "+add+" already exists.",
           "alert", JOptionPane.ERROR_MESSAGE);
        return(false);
      } else {
        // Check if username already given to a group
        Principal addP = _aclDB.getPrincipal(add);
        if(addP != null) {
          JOptionPane.showMessageDialog
            (this,"User "+add+" already exists as a Group name",
             "alert", JOptionPane.ERROR_MESSAGE);
          return(false);
        }

        // The password entry is stored before the principal exists in the database; users also
        // become Group nodes, so they appear as folders in the tree.
        _authChecker.storePassword(add, password);
        addP = AclFactory.createPrincipal(add);
        _aclDB.putPrincipal(addP);
        _aclDB.addPrincipalToGroup(add,
                                   selected.getPrincipal().getName());
        AclFolder newFolder = new AclFolder((Group)addP);
        selected.add(newFolder);
        addMembers(newFolder,(Group)addP, -1);
        Debug.out(selected.getPrincipal());

        return(true);
      }
    } else {
      return(false);
    }
  }

  final void doPopupMenu(
    Component parentComponent, int x, int y,
    TreePath selPath) {

    // n indexes the last path component, the node that was clicked.
    int n = selPath.getPathCount() - 1;

    TreePath selTreePath = selPath;
    final AclFolder selected =
      (AclFolder)selPath.getPathComponent(n);
    // The root has no parent, so for the root n is 0 and the Remove and Set Password items are
    // left out. Both locals are final so the anonymous listeners can use them.
    final AclFolder parent =
      ( n==0)? null : (AclFolder)selPath.getPathComponent(n-1);

    Debug.out("DoPopupMenu");

    /* prepare the popup menu parts */

    JPopupMenu menu = new JPopupMenu();
    menu.addSeparator();

    /* Add existing user or group to a group */

    JMenuItem add = new JMenuItem("Add Existing User or Group");
    add.addActionListener
      (new ActionListener() {
         public void actionPerformed(ActionEvent e) {
           // No reload here because doAddExistingToGroup reloads the model itself.
           if(doAddExistingToGroup(selected)) {
             Debug.out("Added");
             _modified = true;
           }
         }});
    menu.add(add);

    /* Add New User to a group */

    JMenuItem addNewU = new JMenuItem("Add New User");
    addNewU.addActionListener
      (new ActionListener() {
         public void actionPerformed(ActionEvent e) {
           Debug.out("Add New User");
           if(doAddNewUser(selected)) {
             _treeModel.reload();
             _modified = true;
           }
         }});
    menu.add(addNewU);

    /* Add New Group to a group */

    JMenuItem addNewG = new JMenuItem("Add New Group");
    addNewG.addActionListener
      (new ActionListener() {
         public void actionPerformed(ActionEvent e) {
           Debug.out("Add New Group");
           if(doAddNewGroup(selected)) {
             _treeModel.reload();
             _modified = true;
           }
         }});
    menu.add(addNewG);

    /* Remove user or group from its parent */

    if(parent != null) {
      // Removal needs the parent because a principal can sit in several groups and only this
      // membership is removed.
      JMenuItem remove = new JMenuItem("Remove User/Group");
      remove.addActionListener
        (new ActionListener() {
           public void actionPerformed(ActionEvent e) {
             Debug.out("Remove");
             if(doRemoveGroup(selected, parent)) {
               _treeModel.reload();
               _modified = true;
             }
           }});
      menu.add(remove);
    }

    /* Set Password for use in authchecker */

    if (parent != null) {
      JMenuItem setpassword = new JMenuItem("Set User Password");
      setpassword.addActionListener
        (new ActionListener() {
           public void actionPerformed(ActionEvent e) {
             Debug.out("Set User Password");
             // A password change does not alter the hierarchy, so the model is not reloaded.
             if(doSetPassword(selected)) {
               _modified = true;
             }
           }});
      menu.add(setpassword);
    }

    /* Display the menu */

    menu.pack();
    // The menu is shown at the click position relative to the tree.
    menu.show(parentComponent, x,y);
    menu.setVisible(true);
  }

  protected boolean doRemoveGroup(AclFolder selected,
                                  AclFolder parent) {

    try {
      // Any exception is logged and yields false; since the database call comes before the node is
      // detached, a failed call leaves the tree unchanged.
      Debug.out("Remove "+selected.getPrincipal()+" from "+
                parent.getPrincipal());

      _aclDB.removePrincipalFromGroup(selected.getPrincipal().getName(),
                                      parent.getPrincipal().getName());

      Debug.out(selected.getPrincipal());
      Debug.out(parent.getPrincipal());
      // Only this node is detached; copies of the same principal under other groups stay in the
      // tree.
      selected.removeFromParent();

      TreePath path = new TreePath(parent.getPath());
      _tree.scrollPathToVisible(path);

      return(true);

    } catch (Exception e) {
      Debug.out(e);
      return(false);
    }
  }

  protected boolean doSetPassword(AclFolder selected) {

    try {
      Debug.out("Set Password for "+selected.getPrincipal());

      // Cancel returns null, which leads to false below without changing anything.
      String password = JOptionPane.showInputDialog(this, "Please enter new Password");

      String user = selected.getPrincipal().getName();
      Debug.out("User="+user);
      if(user != null && password != null) {
        // Only names known to the AuthChecker count as users, so choosing a group node is
        // rejected.
        if(! _authChecker.contains(user)) {
          JOptionPane.showMessageDialog
            (this,"Principal "+user+" is not a User.",
             "alert", JOptionPane.ERROR_MESSAGE);
          return(false);
        } else {
          // Check that the user exists as a principal
          Principal userP = _aclDB.getPrincipal(user);
          if(userP == null) {
            JOptionPane.showMessageDialog
              (this,"User "+user+" does not exist",
               "alert", JOptionPane.ERROR_MESSAGE);
            return(false);
          }

          // The password is stored only after the principal is found in the database.
          _authChecker.storePassword(user, password);
          return(true);
        }
      } else {
        return(false);
      }
    } catch (Exception e) {
      Debug.out(e);
      return(false);
    }
  }

  /**
   ***************************************************
   * Interface for caller
   ***************************************************/

  public boolean isModified() {
    // Reports whether any edit succeeded since construction or the last setModified call.
    return(_modified);
  }

  /**
   * Test program
   */

  public static void main(String[] argv) {

    // Defaults used when fewer arguments are given; argument order is host, port, password.
    String host = "localhost";
    int    port = 8200;
    String user = "sysadmin";
    String pass = "PASSWORD_PLACEHOLDER";

    /* process the arguments, if any */

    if(argv.length==0) {
      // The usage line is only informative; the program carries on with the defaults.
      System.out.println("Syntax: java classname host port password CHECK");
    }

    try {
      if(argv.length>0) host = argv[0];
      // A non-numeric port throws, and the catch below ends the program with status 1.
      if(argv.length>1) port = (new Integer(argv[1])).intValue();
      if(argv.length>2) pass = argv[2];
    } catch (Exception e) {
      Debug.out(e);
      e.printStackTrace();
      System.exit(1);
    }

    /* Connect to the tuplespace */

    String errmsg = "";
    TupleSpace ts = null;
      TsAclDBase aclDB = null;
      AuthChecker authChecker = null;

      try {

        Debug.out("Allocate Admin@"+host+":"+port);
        // The connection uses the fixed administrator name with the given password.
        ts = new TupleSpace
          ("Admin",host,port, null,null, user,pass);

        // only one connection attempt
        TupleSpace.setConnectionTries(1);

        // Kept in the static field once the connection is open.
        _ts = ts;

        // The template matches a tuple whose first field is the string and whose second field is
        // typed TsAclDBase; index 1 of the result is that second field.
        Tuple t1 = new Tuple(
            "ACLDB",
            new Field(TsAclDBase.class));
        Debug.out("Read TSAclDBase");
        Tuple result = ts.read(t1);
        Debug.out("Tuple="+result);
        aclDB = (TsAclDBase) result.getField(1).getValue();
        authChecker = new AuthChecker();

          // Get the users table from the tuplespace
          Tuple t2 = new Tuple(
              "UsersTable",
              new Field(Hashtable.class));
          Debug.out("Read userTable");
          Tuple result2 = ts.read(t2);
          Debug.out("Tuple="+result2);
          // The users table from the tuplespace fills the AuthChecker used for the user checks and
          // passwords.
          Hashtable userTable = (Hashtable) result2.getField(1).getValue();
          authChecker.setUsers(userTable);


      } catch (TupleSpaceException tse) {
        Debug.out("AclTree.main: Failure ="+tse);
        // On a tuplespace failure the client connections are cleaned up before exiting with status
        // 1.
        TupleSpace.cleanup();
        System.exit(1);
      } catch (Exception e) {
        Debug.out(e);
        System.exit(1);
      }

    Group topGroup = null;
    AclTree aclTree = null;

    JFrame frame = new JFrame("AclTree");

    Principal top = null;

    /* Since we want to close this application when the tree is closed */
    /* Close down now if the user clicks on the Close box. */

    WindowListener l = new WindowAdapter() {
                           // Closing the window ends the JVM, since the tree is the whole
                           // application.
                           public void windowClosing(WindowEvent e) {
                             System.exit(0);
                           }
                         };

    frame.addWindowListener(l);

    // The database and checker read above are handed to the panel, which edits them in place.
    aclTree = new AclTree(aclDB, authChecker);

    /* Add the tree to the frame and let it be visible */

    frame.getContentPane().add("Center", aclTree);
    frame.pack();
    frame.setVisible(true);
  }

  /**
   * Lets a caller clear or set the edit flag checked by isModified.
   */
  public void setModified(boolean newStatus) {
    _modified = newStatus;
  }
}
