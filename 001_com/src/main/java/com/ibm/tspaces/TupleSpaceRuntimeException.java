package com.ibm.tspaces;

/**
 * An unchecked Tuple Space error.
 */
public class TupleSpaceRuntimeException extends TSBaseRuntimeException {

  static final long serialVersionUID = 6403381125476098017L;

  public TupleSpaceRuntimeException(String key) {
    super(key);
  }

  /**
   * @param key the error key
   * @param p1 a previous Throwable, an array of message arguments, or one
   *   message argument
   */
  public TupleSpaceRuntimeException(String key, Object p1) {
    // The arguments are chosen as in TupleSpaceException. A Throwable p1 gives no message
    // arguments and is set as the previous exception after construction.
    super(key, (p1 == null || p1 instanceof Throwable) ? null
                 : (p1 instanceof Object[]) ? (Object[]) p1 : new Object[] { p1 });
    if (p1 instanceof Throwable) {
      setPrevException((Throwable) p1);
    }
  }
}
