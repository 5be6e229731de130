package com.ibm.tspaces.ac.adminapp;

import java.security.Principal;
import java.security.acl.Group;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the group/user tree: it holds one principal (a group or a
 * user; every principal of the ACL database is a Group) and shows its name.
 */
class AclFolder extends DefaultMutableTreeNode {

  /**
   * @param group the principal shown by this node
   */
  public AclFolder(Group group) {
    super(group);
  }

  /**
   * @return the principal shown by this node
   */
  public Principal getPrincipal() {
    // The constructor stores a Group, which is a Principal; a user object set later to another
    // type makes this cast fail.
    return (Principal)getUserObject();
  }

  /**
   * @return the principal name, which the tree displays
   */
  public String toString() {
    return getPrincipal().getName();
  }
}
