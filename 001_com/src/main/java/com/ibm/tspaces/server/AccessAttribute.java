package com.ibm.tspaces.server;

import java.io.Serializable;

/**
 * A right that a command needs on a space: Read, Write, Create, Admin or
 * Owner.  Its name is the name of the permission an ACL grants.
 */
public class AccessAttribute implements Serializable {

  /**
   * Shared instances. equals is not overridden, and a copy read back by serialization is a new
   * object, so compare by attribute() rather than by ==.
   */
  public static final AccessAttribute _READ_ATTRIBUTE   = new AccessAttribute("Read");
  public static final AccessAttribute _WRITE_ATTRIBUTE  = new AccessAttribute("Write");
  public static final AccessAttribute _CREATE_ATTRIBUTE = new AccessAttribute("Create");
  public static final AccessAttribute _ADMIN_ATTRIBUTE  = new AccessAttribute("Admin");
  public static final AccessAttribute _OWNER_ATTRIBUTE  = new AccessAttribute("Owner");

  private String _attribute;

  public AccessAttribute(String attribute) {
    _attribute = attribute;
  }

  /** @return the name of the right */
  public String attribute() {
    return _attribute;
  }

  public String toString() {
    return _attribute;
  }
}
