package com.ibm.tspaces;

/**
 * id is a bit mask, so one event can be both an add and an update, e.g. id 5 makes add() and
 * update() both true.
 */
public class TupleSpaceEvent {
  public static final int TUPLE_ADD = 1;
  public static final int TUPLE_REMOVE = 2;
  public static final int UPDATE = 4;
  public String source;
  public int id;
  public SuperTuple superTuple;
  public TupleSpaceEvent evt;
  public TupleSpaceEvent(String source, int id, SuperTuple superTuple) {
    this.source = source;
    this.id = id;
    this.superTuple = superTuple;
    evt = null;
  }
  /**
  * Returns a boolean indicating whether this event is a 'tuple added' event.
  */
  public boolean add() {
    return ((id & TUPLE_ADD) != 0);
  }

  /**
  * Returns int representing the event type.
  */
  public int getID() {
    return id;
  }

  /**
  * Returns the tuple in this event.
  */
  public SuperTuple getTuple() {
    return superTuple;
  }

  /**
  * Returns a boolean indicating whether this event is an 'update' event.
  */
  public boolean update() {
    return ((id & UPDATE) != 0);
  }

  /**
  * Returns a boolean indicating whether this event is a 'remove' event.
  */
  public boolean remove() {
    return ((id & TUPLE_REMOVE) != 0);
  }

  /**
  * Returns the event as a string.
  */
  public String toString() {
    // Fields are joined without separators, e.g. source "ts", id 1 gives "ts1" followed by the
    // tuple.
    return (source + id + superTuple);
  }
}
