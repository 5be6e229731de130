package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.server.TsAclDBase;

import java.awt.Component;
import java.awt.GridLayout;
import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The form that edits one ACL entry: the principal, the five permissions
 * and whether the entry is negative.  It is shown inside an OK/Cancel
 * JOptionPane; getResult then builds the new entry.
 */
class AclEntryEdit extends JPanel {

  private static final String ACL_NAME = "ACL for: ";
  private static final String PRINCIPAL = "Principal";
  private static final String NEGATIVE = "Negative (deny these permissions)";
  private static final Permission[] PERMISSIONS = AclFactory.DefaultPermissions.P_ALL;

  private TsAclDBase _aclDB = null;
  private JComboBox _principal = null;
  /**
   * Indexed in step with PERMISSIONS, so box i always stands for PERMISSIONS[i].
   */
  private JCheckBox[] _permissions = new JCheckBox[PERMISSIONS.length];
  private JCheckBox _negative = null;

  /**
   * @param entry the entry to edit, or null for a new entry
   * @param admin the "Admin" space; the principal names offered are read
   *   from its ACL database
   * @param tsName the name of the space the ACL belongs to
   */
  public AclEntryEdit(AclEntry entry, TupleSpace admin, String tsName) {
    super();

    _aclDB = TsAclDBase.readAclDBaseTuple(admin);
    Vector names = new Vector();
    if (_aclDB != null) {
      addNames(_aclDB.getTopGroup(), names);
    }
    Debug.out("AclEntryEdit: " + entry + ";" + names);

    _principal = new JComboBox(names);
    _principal.setEditable(true);
    // A new entry starts with an empty principal, which the editable box shows even though it is
    // not in the list.
    _principal.setSelectedItem(entry == null ? "" : entry.getPrincipal().getName());

    setLayout(new GridLayout(0, 1));
    add(new JLabel(ACL_NAME + tsName));
    add(new JLabel(PRINCIPAL));
    add(_principal);
    for (int i = 0; i < PERMISSIONS.length; i++) {
      _permissions[i] = new JCheckBox(PERMISSIONS[i].toString(),
          entry != null && entry.checkPermission(PERMISSIONS[i]));
      add(_permissions[i]);
    }
    _negative = new JCheckBox(NEGATIVE, entry != null && entry.isNegative());
    add(_negative);
  }

  /**
   * Collects the name of the group and of every group or user below it,
   * each once.
   */
  private void addNames(Group group, Vector names) {
    // The contains check stops the walk on a name already collected, so shared or cyclic
    // memberships end.
    if (group == null || names.contains(group.getName())) {
      return;
    }
    names.addElement(group.getName());
    Enumeration members = group.members();
    while (members.hasMoreElements()) {
      // Every member must be a Group; a plain Principal member would throw ClassCastException.
      addNames((Group)members.nextElement(), names);
    }
  }

  /**
   * Builds the entry from the form, once the dialog holding it has closed.
   *
   * @param parentComponent the component an error message is shown over
   * @return the new entry; null if the dialog was cancelled or no
   *   principal was given
   */
  public AclEntry getResult(Component parentComponent) {
    // Outside a JOptionPane the cancel check is skipped and the form is read as is.
    JOptionPane pane = (JOptionPane)SwingUtilities.getAncestorOfClass(JOptionPane.class, this);
    // getValue may be null or CLOSED_OPTION; only OK_OPTION goes on.
    if (pane != null && !Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
      return null;
    }

    // Reads the editor rather than the selection, so typed text is used even if it was never
    // committed.
    Object item = _principal.getEditor().getItem();
    String name = (item == null) ? "" : item.toString().trim();
    if (name.length() == 0) {
      JOptionPane.showMessageDialog
        (parentComponent, "No principal given", "alert",
         JOptionPane.ERROR_MESSAGE);
      return null;
    }
    // A known name reuses the database principal; an unknown one gets a new principal.
    Principal principal = (_aclDB == null) ? null : _aclDB.getPrincipal(name);
    if (principal == null) {
      principal = AclFactory.createPrincipal(name);
    }

    Vector chosen = new Vector(PERMISSIONS.length);
    for (int i = 0; i < PERMISSIONS.length; i++) {
      if (_permissions[i].isSelected()) {
        chosen.addElement(PERMISSIONS[i]);
      }
    }
    // Order follows PERMISSIONS; the array is empty when no box is checked.
    Permission[] pArray = new Permission[chosen.size()];
    chosen.copyInto(pArray);

    AclEntry entry = AclFactory.createAclEntry(principal, pArray);
    if (_negative.isSelected()) {
      entry.setNegativePermissions();
    }
    return entry;
  }
}
