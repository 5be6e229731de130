package com.ibm.tspaces.ac.adminapp;

import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model that holds a snapshot of an Acl's entries. Column 0 is the principal name
 * and column 1 is the permissions.
 */
class AclTableModel extends AbstractTableModel {
	final String[] columnNames = {"Principal", "Permissions"};
	// current ACL we are editing
	Acl _acl = null;
	// number of entries in the table model
	int _numEntries = 0;
	// permission table
	Vector _aclEntries = null;

	/**
     * Constructor AclTableModel
     *
     *
     * @param selectedAcl (display current Permissions)
     *
     */
    public AclTableModel(Acl selectedAcl) {
        super();
        setAcl(selectedAcl);
    }
    
	/**
     * Method getColumnCount
     *
     *
     * @return number of columns in table
     *
     */
    public int           getColumnCount() { return 2; }
    /**
     * Method getColumnName
     *
     *
     * @param col (number)
     *
     * @return the string name of current column
     *
     */
    public String getColumnName(int col) { return columnNames[col]; }
    /**
     * Method getEntryAtRow
     *
     *
     * @param row
     *
     * @return the ACL Entry on the given row
     *
     */
    public AclEntry getEntryAtRow(int row) {
		// Throws ArrayIndexOutOfBoundsException when row is outside 0.._numEntries-1.
		return (AclEntry) _aclEntries.elementAt(row);
	}
    /**
     * Method getRowCount
     *
     *
     * @return number of rows in the table
     *
     */
    public int           getRowCount() { return _numEntries; }
    /**
     * Method getValueAt
     *
     *
     * @param row, col
     *
     * @return the value in the table model for (row,col)
     *
     */
    public Object getValueAt(int row, int col) {
		AclEntry entry = (AclEntry) _aclEntries.elementAt(row);
		if(col == 0) {
			return entry.getPrincipal().getName();
		} else {
			Enumeration enumeration = entry.permissions();
			StringBuffer sb = new StringBuffer(100);
			// Negative entries are prefixed with " ! ". For example, a denied read shows as " !
			// read ".
			if(entry.isNegative()) { sb.append(" ! "); }
			while(enumeration.hasMoreElements()) {
				sb.append((Permission) enumeration.nextElement() + " ");
			}
			return sb.toString();
		}
    }
    
    /**
     * Method setAcl
     *
     *
     * @param selectedAcl
     *
     */
    public void setAcl(Acl selectedAcl) {
        // With a null Acl the table is empty with zero rows. This is how the panel shows no space
        // selected.
        _acl = selectedAcl;
		// Build up table for viewing
		_aclEntries = new Vector(10,10);
		_numEntries = 0;
		if(_acl != null) {
			for(Enumeration enumeration = _acl.entries();
				enumeration.hasMoreElements(); ) {
				_numEntries++;
				_aclEntries.addElement(enumeration.nextElement());	
			}
		}
		// Notifies any attached JTable that the whole table has changed.
		fireTableDataChanged();
    }
}
