package com.ibm.tspaces;

//======================================================================
/**
 * This exception is thrown on the <B>client</B> when a 
 * potential transaction deadlock is detected by the tuple space server.
 *
 * @see TupleSpace
 */
//======================================================================
public class TransactionDeadlockException extends TupleSpaceServerException {

  /**
   * Shares its serialVersionUID value with TupleSpaceServerCloseException; each class is versioned
   * separately, so the match has no effect on deserialization.
   */
  static final long serialVersionUID = 5431287716041963331L;
  /**
  * Create a new instance of
  * <code>com.ibm.tspaces.TransactionDeadlockException</code>
  * with the specified key.
  *
  * @param key the detail message key.
  */
  public TransactionDeadlockException(String key) {
    super(key);
  }
  
  /**
  * Create a new instance of
  * <code>com.ibm.tspaces.TransactionDeadlockException</code>
  * with the specified key. This exception has a nested chain
  * of exceptions.
  *
  * @param key the detail message key.
  */
  public TransactionDeadlockException(String key, Throwable prev) {
    // The cause's class name and message become the message parameter, so prev must not be null.
    super(key, prev);
  }
  
}
