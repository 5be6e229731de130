package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.BasicPermission;

/**
 * The TSAccessPermission class defines permissions in the TS Access
 * Control Framework.  Get, Set and Invoke constants are
 * defined in this class.  
 */

public class TSAccessPermission 
        extends BasicPermission
        implements Serializable {
    /**
     * Fixed so serialized permissions stay readable as long as this class stays compatible.
     */
    static final long serialVersionUID = -6820254394819214155L;

    public static final TSAccessPermission _pGet = new TSAccessPermission("get");
    public static final TSAccessPermission _pSet = new TSAccessPermission("set");
    public static final TSAccessPermission _pInvoke = new TSAccessPermission("invoke");
    
    public TSAccessPermission(String name) {
        super(name);
    }

    /**
     * BasicPermission ignores the action string, so two permissions with the same name are equal
     * whatever action was given.
     */
    public TSAccessPermission(String name, String action) {
        super(name, action);
    }

    public String toString() {
        return "TSAccessPermission: " + getName();
    }
}
