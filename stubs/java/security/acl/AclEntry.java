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

/** The permissions of one principal in an ACL; a negative entry denies them. */
public interface AclEntry extends Cloneable {

  boolean setPrincipal(Principal user);

  Principal getPrincipal();

  void setNegativePermissions();

  boolean isNegative();

  boolean addPermission(Permission permission);

  boolean removePermission(Permission permission);

  boolean checkPermission(Permission permission);

  /**
   * Returns a raw Enumeration; the JDK declared Enumeration<Permission>.
   */
  Enumeration permissions();

  Object clone();

  String toString();
}
