package com.ibm.tspaces;

/**
 * The exception thrown by Tuple Space operations.  It is keyed: getKey()
 * names the error, and the message is looked up from the key.
 *
 * @see TSBaseException
 */
public class TupleSpaceException extends TSBaseException {

  static final long serialVersionUID = 4609728617320987414L;

  public TupleSpaceException(String key) {
    super(key);
  }

  /**
   * @param key the error key
   * @param p1 a previous Throwable, an array of message arguments, or one
   *   message argument
   */
  public TupleSpaceException(String key, Object p1) {
    // A null p1 gives no arguments and no cause. A Throwable becomes the cause only. An Object[]
    // is the argument list. Anything else is wrapped as the single argument.
    super(key, (p1 == null || p1 instanceof Throwable) ? null
                 : (p1 instanceof Object[]) ? (Object[]) p1 : new Object[] { p1 },
          (p1 instanceof Throwable) ? (Throwable) p1 : null);
  }

  public TupleSpaceException(String key, Object p1, Object p2) {
    super(key, new Object[] { p1, p2 });
  }

  public TupleSpaceException(String key, Object[] args, Throwable prev) {
    super(key, args, prev);
  }
}
