/*
 * Stand-in for the java.security.acl package, which the JDK dropped in
 * Java 14 and which the project's access-control code is written against.
 * It declares only the members the project calls.  It is compiled on its own
 * and must be loaded by the boot class loader (-Xbootclasspath/a:), since a
 * normal class path may not hold java.* packages.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/** A named list of ACL entries. */
public interface Acl extends Owner {

  void setName(Principal caller, String name) throws NotOwnerException;

  String getName();

  boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException;

  boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException;

  /**
   * Returns a raw Enumeration; the JDK's Acl returned Enumeration<Permission>.
   */
  Enumeration getPermissions(Principal user);

  Enumeration entries();

  boolean checkPermission(Principal principal, Permission permission);

  String toString();
}
