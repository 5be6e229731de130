package com.ibm.tspaces.server;

import java.util.Hashtable;

/**
 * The registry of the server's single objects (the server, its managers,
 * its configuration and its main spaces).  An object is stored under the
 * name of its class, or under a name given to it, and found by either.
 * It also holds whether access control is on: that is the case when the
 * server was loaded by the runner's class loader.
 */
public class TSReference {

  private static final Hashtable _refs = new Hashtable();

  private static boolean _accessControl = false;

  /** Stores the object under the name of its class. */
  public static void setRef(Object obj) {
    // The key is the runtime class name, so getRef(Class) finds the object only by that exact
    // class, not by a superclass or interface.
    setRef(obj.getClass().getName(), obj);
  }

  /** Stores the object under the given name. */
  public static void setRef(String name, Object obj) {
    // A second object under the same name replaces the first. Hashtable throws
    // NullPointerException for a null name or object.
    _refs.put(name, obj);
  }

  /** @return the object stored under the name of the class, or null */
  public static Object getRef(Class cls) {
    return getRef(cls.getName());
  }

  /** @return the object stored under the name, or null */
  public static Object getRef(String name) {
    return _refs.get(name);
  }

  public static boolean isAccessControl() {
    return _accessControl;
  }

  /** Turns access control on; it stays on. */
  public static void setAccessControl() {
    _accessControl = true;
  }
}
