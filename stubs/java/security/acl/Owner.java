/*
 * Stand-in for the java.security.acl package, which the JDK dropped in
 * Java 14 and which the project's access-control code is written against.
 * It declares only the members the project calls.  It is compiled on its own
 * and must be loaded by the boot class loader (-Xbootclasspath/a:), since a
 * normal class path may not hold java.* packages.
 */
package java.security.acl;

import java.security.Principal;

/** The owners of an ACL, who alone may change it. */
public interface Owner {

  boolean addOwner(Principal caller, Principal owner) throws NotOwnerException;

  boolean deleteOwner(Principal caller, Principal owner)
      throws NotOwnerException, LastOwnerException;

  boolean isOwner(Principal owner);
}
