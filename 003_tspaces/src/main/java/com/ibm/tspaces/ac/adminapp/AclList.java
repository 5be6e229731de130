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
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Swing panel for viewing and editing the ACL of each tuple space. It lists the space names on the
 * left and shows the selected space's ACL as a table in the centre. Edits are held in memory until
 * writeModifiedAcls is called.
 */
public class AclList extends JPanel {
	private static final String TITLE_SPACES = "T Spaces Names:";
	private static final String TITLE_ACL = "ACL ";
	private static final String ACL_NAME = "ACL for: ";
	private static final String M_EDIT = "Edit ACL Entry";
	private static final String M_ADD = "Add ACL Entry";
	private static final String M_DELETE = "Delete ACL Entry";
	
	private static final int SIZE_SPACES_WIDTH = 140;
	private static final int SIZE_SPACES_HEIGHT = 150;
    private static final Dimension SIZE_SPACES =
        new Dimension(SIZE_SPACES_WIDTH, SIZE_SPACES_HEIGHT);
  	private static final int SIZE_ACL_WIDTH = 150;
	private static final int SIZE_ACL_HEIGHT = 150;
	private static JFrame _frame = null;
	// JList of our tuple spaces
	JList _list = null;
	private JPanel _listSpace = null;
	private JPanel _displayAcl = null;
	// Table holding the ACL
	AclTableModel _tableModel = null;
	JTable _table = null;
	private JLabel _aclLabel = null;
	
	private TsAclDBase _aclDB = null;
	private AuthChecker _authChecker = null;
	// TupleSpace to do write operations on
	private TupleSpace _admin = null;
	private Principal _adminUser = null;
	// has ACL data changed?
	boolean _modified = false;
	// Name of tuple spaces
	DefaultListModel _listModel = null;
	// Current values of tuple spaces ACLs
	Hashtable _aclTable = null;
	// Changed tuple spaces ACLs
    private Hashtable _modifiedAcls = new Hashtable(2);
	// Current ACL
	Acl _currentAcl = null;
	// Current tuple spaces name
	private String _tsName = null;
	// Cached class objects for the ACL tuple templates
	static Class stringClass;
	static Class tsAclClass;
    /**
     * Method classForName
     *
     *
     * @param className
     *
     * @return Class
     *
     */
    static final Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	/**
	 * getSpaceList runs before the JList is built, so the list starts with every ACL found by the
	 * scan. doDisplayAcl("", null) must come after _aclLabel and _displayAcl exist, because it
	 * writes to both.
	 */
	public AclList(TupleSpace admin, Principal adminUser) {
		_admin = admin;
		_adminUser = adminUser;	
		_listModel = new DefaultListModel();
		_aclTable = new Hashtable(10);
		getSpaceList();
 		// Create a JList with the names
		_list = new JList(_listModel);

		// Add a mouse listener
		MouseListener ml = new MouseAdapter() {
		 public void mouseClicked(MouseEvent e) {
			int index = _list.locationToIndex(e.getPoint());
			// locationToIndex returns -1 when the list is empty, so clicks on an empty list are
			// ignored.
			if (index >= 0) {
				String name = (String) _listModel.elementAt(index);
				Debug.out(e);
				Debug.out("Popup at " + index + " " + name);
				// Display table for chosen tuple space
				Acl selectedAcl = (Acl) _aclTable.get(name);
				Debug.out("call doDisplayAcl: "+ name + ";" + selectedAcl);
				doDisplayAcl(name, selectedAcl);
		 	}
		}};
		_list.addMouseListener(ml);
		JScrollPane scrollPane = new JScrollPane(_list);
		setLayout(new BorderLayout());
		// Display a panel with the title and the JList
        _listSpace = new JPanel();
		_listSpace.setLayout(new BorderLayout());
        _listSpace.setBorder(BorderFactory.createTitledBorder(TITLE_SPACES));
        _listSpace.add("Center", scrollPane);
        _listSpace.setMinimumSize(SIZE_SPACES);
        _listSpace.setPreferredSize(SIZE_SPACES);
        add("West", _listSpace);
		//Create a region for the ACL menu and names, plus a region for the ACL entries
		JPanel centerp1 = new JPanel();
		centerp1.setLayout(new BorderLayout());
		centerp1.setBorder(BorderFactory.createTitledBorder(TITLE_ACL));
		_aclLabel = new JLabel(ACL_NAME, JLabel.CENTER);
		_aclLabel.setVerticalAlignment(SwingConstants.TOP);
		_displayAcl = new JPanel();
		centerp1.add("North", _aclLabel);
		centerp1.add("Center", _displayAcl);
		add("Center", centerp1);
		doDisplayAcl("", null);

	 }
	// Handle "Delete ACL Entry" by removing the entry from the Acl
	 final boolean doDeleteAclEntry(Component parentComponent, Acl current, AclEntry entry) {
		// Try to delete the entry and record the changed Acl
		try {
			if(entry != null) {
				current.removeEntry(_adminUser,entry);
			}
			// Remember that the Acl has changed
			_modifiedAcls.put(current.getName(), current);
			return true;
		} catch(NotOwnerException noe) {
			Debug.out(noe);
		}
		return false;
	}
	 /**
	  * The JTable, its scroll pane and its mouse listener are created only on the first call.
	  * Later calls only swap in a new model, so listeners are never added twice.
	  */
	 final void doDisplayAcl(String name, Acl selectedAcl) {
		 _aclLabel.setText(ACL_NAME + name);
		_currentAcl = selectedAcl;
		_tsName = name;
		Debug.out("doDisplayAcl: "+ name + ";" + selectedAcl);
		// Update table
		_tableModel = new AclTableModel(selectedAcl);
		if(_table != null) { 
			_table.setModel(_tableModel);
		} else {	
			_table = new JTable(_tableModel);
			JScrollPane scrollPane = new JScrollPane(_table);
			_displayAcl.setLayout(new GridLayout(1, 0));	
		
		
		// Add a mouse listener
		MouseListener ml = new MouseAdapter() {
			// Both press and release are checked because isPopupTrigger is true on press on some
			// platforms and on release on others.
			public void mousePressed(MouseEvent e) {
				// See whether its a popup
				int selRow = _table.rowAtPoint(e.getPoint());
				Debug.out("currentAcl=" + _currentAcl);
				if(selRow >= 0 && e.isPopupTrigger()) {
					// Handle popup action
					AclEntry selEntry = _tableModel.getEntryAtRow(selRow);
					System.out.println("Popup: " + selRow + ";" + _currentAcl + ";" + selEntry);
					doPopupMenu(_table, e.getX(), e.getY(), _currentAcl, selRow, selEntry);
				}
			}
			public void mouseReleased(MouseEvent e) {
				// See whether its a popup
				int selRow = _table.rowAtPoint(e.getPoint());
				Debug.out("currentAcl=" + _currentAcl);
				if(selRow >= 0 && e.isPopupTrigger()) {
					// Handle popup action
					AclEntry selEntry = _tableModel.getEntryAtRow(selRow);
					System.out.println("Popup: " + selRow + ";" + _currentAcl + ";" + selEntry);
					doPopupMenu(_table, e.getX(), e.getY(), _currentAcl, selRow, selEntry);
				}
			}
			};
		_table.addMouseListener(ml);
        _displayAcl.add(scrollPane);
		}
		_table.setVisible(true);
		_displayAcl.setVisible(true);
		_displayAcl.repaint(this.getVisibleRect());
    	_displayAcl.setVisible(true);
	 }
	// Handle "Edit ACL..." by sending entry to editor and receiving a new or a modified entry
	 final boolean doEditAclEntry(Component parentComponent, Acl current, AclEntry entry) {
		// Display dialog
		AclEntryEdit aclEntryEdit = new AclEntryEdit(entry, _admin, _tsName);
		JOptionPane pane = new JOptionPane(aclEntryEdit,
			JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
		JDialog dialog = pane.createDialog(parentComponent, M_EDIT);
		dialog.show();
		// dialog.show() blocks until the dialog closes, so the result is read only after the user
		// has finished.
		AclEntry newentry = aclEntryEdit.getResult(parentComponent);
		Debug.out("newentry=" + newentry);
		if(newentry != null) { 
			// Try to write the new entry and rebuild Acl for display
			try {
				if(entry != null) {
					current.removeEntry(_adminUser,entry);
				}
				current.addEntry(_adminUser,newentry);
				// Remember that the Acl has changed
				_modifiedAcls.put(current.getName(), current);
				return true;
			} catch(NotOwnerException noe) {
				Debug.out(noe);
			}
		}
		return false;
	 }
	 // Do the popup menu on add/edit/delete of an ACL
	 final void doPopupMenu(Component parentComponent, final int x, final int y,
		final Acl current, final int row, final AclEntry entry) {
		final Component parent = parentComponent;
		final AclEntry selectedEntry = entry;
		final Acl selectedAcl = current;
		System.out.println("DoPopupMenu");
		JPopupMenu menu = new JPopupMenu();
	 	menu.addSeparator();

	 	JMenuItem edit = new JMenuItem(M_EDIT);
	 	edit.addActionListener(new ActionListener() {
		 	public void actionPerformed(ActionEvent e) {
			 if(doEditAclEntry(parent, selectedAcl,selectedEntry)) { 
				 Debug.out("Edited");
			 	// Rebuild table data
			 	_tableModel = new AclTableModel(selectedAcl);
			 	_table.setModel(_tableModel);
				_modified = true;
			}}});
	 	menu.add(edit);
	 	JMenuItem add = new JMenuItem(M_ADD);
	 	add.addActionListener(new ActionListener() {
		 	public void actionPerformed(ActionEvent e) {
			 if(doEditAclEntry(parent, selectedAcl,null)) { 
				 Debug.out("Added");
			 	// Rebuild table data
			 	_tableModel = new AclTableModel(selectedAcl);
			 	_table.setModel(_tableModel);
				_modified = true;
			}}});
	 	menu.add(add);
	 	JMenuItem delete = new JMenuItem(M_DELETE);
	 	delete.addActionListener(new ActionListener() {
		 	public void actionPerformed(ActionEvent e) {
			 if(doDeleteAclEntry(parent, selectedAcl, selectedEntry)) { 
				 Debug.out("Deleted");
			 	// Rebuild table data
			 	_tableModel = new AclTableModel(selectedAcl);
			 	_table.setModel(_tableModel);
				_modified = true;
			}}});
		menu.add(delete); 
	 	menu.pack();
	 	menu.show(parentComponent, x, y);
		menu.setVisible(true);
	 }
	 //Modifies _listModel and _aclTable all at once
	 private void getSpaceList() {
		_listModel.clear();
		// Read current data from tuple space and populate list
		try {
			// The template matches ("ACL", <String>, <TsAcl>). The field classes are looked up
			// once and then cached in static fields.
			Tuple template = new Tuple("ACL",
				new Field(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))),
				new Field(tsAclClass != null ? tsAclClass : (tsAclClass = classForName("com.ibm.tspaces.ac.TsAcl"))
	        ));
			Debug.out(template);
			// scan returns a single tuple whose fields are each a matching tuple.
			Tuple result = _admin.scan(template);
			Debug.out(result);
			Enumeration enumeration = result.fields();
			while(enumeration.hasMoreElements()) {
				Tuple telement = (Tuple) ((Field) enumeration.nextElement()).getValue();
				Debug.out("Tuple=" + telement);
		        // Extract name and acl (2nd and 3rd fields)
		        String name = (String) telement.getField(1).getValue();
		        Acl acl = (Acl) telement.getField(2).getValue();
				// Add name to list
				_listModel.addElement(name);
				// Add acl to table
				_aclTable.put(name, acl);
		 	}
			
		} catch(TupleSpaceException tse) {
			Debug.out(tse);
		}
	 }

    /**
     * Method isModified
     *
     *
     * @return boolean if data has changed and must be saved
     */
	 public boolean isModified() {
	 	return _modified;
	 }

   /**
     * Method main
     *
     *
     * @param argv[]
     *
     */
   public static void main(String argv[]) {
        // Defaults used when arguments are not given. Only host, port and password can be set from
        // the command line; the user is always "sysadmin".
        String host = "localhost";

        int    port = 8200;
        String user = "sysadmin";
        String pass = "changeme";

		if (argv.length == 0) {
			System.out.println("Syntax: java classname host port password CHECK");
		}
        try {
            if (argv.length > 0) {
                host  = argv[0];
            }

            if (argv.length > 1) {
                // A port that is not a number ends here, through the generic catch and exit.
                port  = new Integer(argv[1]).intValue();
            }

            if (argv.length > 2) {
                pass          = argv[2];
            }
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            System.exit(1);
        }
        String errmsg = "";

        TupleSpace    admints   = null;
	   	TupleSpace    galaxyts   = null;
	    TsAclDBase    aclDB     = null;
    	AuthChecker   authChecker = null;

        try {
            System.out.println("Allocate Admin@" + host + ":" + port);
	        admints   = new TupleSpace("Admin", host, port,
                                        null, null, user, pass);
            // Runs after the constructor, so it only limits later connection attempts.
            TupleSpace.setConnectionTries(1);
        } catch (TupleSpaceException tse) {
            System.out.println("AclList.main: Failure =" + tse);
            TupleSpace.cleanup();
			System.exit(1);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            System.exit(1);
        }

    	AclList aclList = null;
		_frame = new JFrame("AclList");
		Principal top = null;
        WindowListener l = new WindowAdapter() {
            public void
            windowClosing(WindowEvent e) { System.exit(0); }
        };
        _frame.addWindowListener(l);
        Principal sysadminP = AclFactory.createPrincipal("sysadmin");
        aclList =
        	new AclList(admints, sysadminP);
		_frame.getContentPane().add("Center", aclList);
        _frame.setSize(500, 200);
    	_frame.pack();
    	_frame.show();
   }

   
   // Trigger re-reading of ACLs
   public void refresh() {
	   getSpaceList();
   }
   
   // Set the modified flag
   public void setModified(boolean newStatus) {
	   _modified = newStatus;
   }
   
   // Write all tuples that have been changed from the _modifiedAcls Hashtable
   public void writeModifiedAcls() {
	   try {
		   Debug.out("writeModifiedAcls: " + _modifiedAcls);
		   for(Enumeration enumeration = _modifiedAcls.elements();
			   	enumeration.hasMoreElements(); ) {
			   Acl updatedAcl = (Acl) enumeration.nextElement();
		       String tsName = updatedAcl.getName();
			   // Create template to match old copy of this name's tuple
			   Tuple template = new Tuple("ACL", tsName,
				   new Field(tsAclClass != null ? tsAclClass : (tsAclClass = classForName("com.ibm.tspaces.ac.TsAcl")))
			   );
			   // Create tuple with updated data
		       Tuple write = new Tuple("ACL", tsName,(Serializable)updatedAcl);
			   Debug.out("write:" + write);
		       Tuple old = _admin.take(template);
		       try {
			       _admin.write(write);
		       } catch(TupleSpaceException wte) {
			       // Put the previous ACL tuple back so the space is not left without one
			       if(old != null) {
				       _admin.write(old);
			       }
			       throw wte;
		       }
	   }
	   } catch(TupleSpaceException tse) {
		   Debug.out(tse);
		   JOptionPane.showMessageDialog(this, "ACL save failed: " + tse);
	   }
   }
}
