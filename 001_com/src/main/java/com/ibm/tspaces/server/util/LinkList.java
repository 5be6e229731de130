package com.ibm.tspaces.server.util;

import java.util.LinkedList;

/**
 * A list of objects kept in insertion order, safe for use by several
 * threads.
 */
public class LinkList {

  private final LinkedList _list = new LinkedList();

  /**
   * Every method locks the list object, and a bad index throws IndexOutOfBoundsException.
   */
  public synchronized int size() {
    return _list.size();
  }

  public synchronized Object elementAt(int index) {
    return _list.get(index);
  }

  public synchronized void addElement(Object obj) {
    _list.addLast(obj);
  }

  public synchronized void removeElementAt(int index) {
    _list.remove(index);
  }
}
