package com.ibm.tspaces;

//======================================================================
/**
 * This exception is thrown on the <B>client</B> when the tuple space
 * server is closing. Tuple spaces which are local should not throw this
 * exception.
 *
 * @see TupleSpace
 */
//======================================================================
public class TupleSpaceServerCloseException extends TupleSpaceServerException {

  /**
   * Shares its serialVersionUID value with TransactionDeadlockException; the two classes are
   * versioned separately.
   */
  static final long serialVersionUID = 5431287716041963331L;
  /**
  * Create a new instance of
  * <code>com.ibm.tspaces.TupleSpaceServerCloseException</code>
  * with the specified key.
  *
  * @param key the detail message key.
  */
  public TupleSpaceServerCloseException(String key) {
    super(key);
  }
  
  /**
  * Create a new instance of
  * <code>com.ibm.tspaces.TupleSpaceServerCloseException</code>
  * with the specified key. This exception has a nested chain
  * of exceptions.
  *
  * @param key the detail message key.
  */
  public TupleSpaceServerCloseException(String key, Throwable prev) {
    // The cause's class name and message become the message parameter, so prev must not be null.
    super(key, prev);
  }
  
}
