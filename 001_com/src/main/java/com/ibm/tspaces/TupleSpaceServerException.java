package com.ibm.tspaces;

//======================================================================
/**
 * This exception is thrown on the <b>client</b>. It is thrown when the 
 * client receives a {@link TupleSpaceException} from the tuple space server.
 * <b>Note</b>: This exception is never thrown by the tuple space server.
 *
 * @see TupleSpace
 */
//======================================================================
public class TupleSpaceServerException extends TupleSpaceException {

    /**
   * Key that identifies the exception from the server. This value is returned
   * by getServerKey().
   */
  protected String _prevKey;
  /**
   * Set only by setPrevException; it stays null otherwise, and getServerExceptionClass then
   * returns null.
   */
  protected String _prevExceptionClass;
  static final long serialVersionUID = 9071227560297058057L;

  /**
   * Create a new instance of
   * <code>com.ibm.tspaces.TupleSpaceServerException</code>
   * with the specified detailed message.
   *
   * @param msg the detail message.
   */
  public TupleSpaceServerException(String msg) {
    super(msg);
  }
  
    /**
   * Create a new instance of
   * <code>com.ibm.tspaces.TupleSpaceServerException</code> using a message
   * key and an array of parameters.
   *
   * @param key the detail message key.
   * @param parameters an array of parameters to the message key.
   */
  public TupleSpaceServerException(String key, Object[] parameters) {
    super(key, parameters);
  }

  /**
   * Create a new instance of
   * <code>com.ibm.tspaces.TupleSpaceServerException</code> warpping the 
   * given exception
   *
   * @param prev the exception thrown on the server side
   */
  public TupleSpaceServerException(Throwable prev) {
    // prev must not be null, because its class name is read for the message parameter.
    super("ServerException", new Object[] { prev.getClass().getName() } , prev);
  }

  /**
   * Create a new instance of
   * <code>com.ibm.tspaces.TupleSpaceServerException</code> warpping the 
   * given exception
   *
   * @param prev the exception thrown on the server side
   */
  public TupleSpaceServerException(String key, Throwable prev) {
    // Builds one parameter of the form "ClassName; message". A cause with no message gives
    // "ClassName; null".
    super(key, new Object[] { prev.getClass().getName() + "; " + prev.getMessage() } , prev);
  }

  /**
   * Create a new instance of
   * <code>com.ibm.tspaces.TupleSpaceServerException</code>
   * with the specified key and parameters. This exception has a nested chain
   * of exceptions.
   *
   * @param key the detail message key.
   * @param parameters an array of parameters to the message key.
   * @param prev      the exception thrown on the server side
   */
  public TupleSpaceServerException(String key, Object[] parameters, 
      Throwable prev) {
    super(key, parameters, prev);
  }

  // Constructors with parameters. These parameters are used to create
  // the Message String and can be passed to the TSMessageBundle.
  public TupleSpaceServerException (String messageKey, Object p1) {
    // These overloads only pack their arguments into an array in the order given, so a message
    // key's placeholder positions follow argument order.
    this(messageKey, new Object[] { p1 });
  }

  public TupleSpaceServerException (String messageKey, Object p1, Object p2) {
    this(messageKey, new Object[] { p1, p2 });
  }

  public TupleSpaceServerException (String messageKey, Object p1, Object p2, 
      Object p3) {
    this(messageKey, new Object[] { p1, p2, p3 });
  }

  public TupleSpaceServerException (String messageKey, Object p1, Object p2, 
      Object p3, Object p4) {
    this(messageKey, new Object[] { p1, p2, p3, p4 });
  }

  public TupleSpaceServerException (String messageKey, Object p1, Object p2, 
      Object p3, Object p4, Object p5) {
    this(messageKey, new Object[] { p1, p2, p3, p4, p5 });
  }

  /**
   * A null cause is ignored, which leaves any earlier values in place. The key is copied only from
   * the TSBase exception types; for other causes, _prevKey keeps its previous value.
   */
  public void setPrevException(Throwable prev) {
    if (prev == null) {
      return;
    }
    _prevMessage = prev.getMessage();

    _prevExceptionClass = prev.getClass().getName();
    if (prev instanceof TSBaseException) {
      _prevKey = ((TSBaseException)prev).getKey();
    } else if (prev instanceof TSBaseRuntimeException) {
      _prevKey = ((TSBaseRuntimeException)prev).getKey();
    }
  }

  /**
   * Returns the key returned from the server.
   */
  public String getServerKey() {
   
    // Falls back to this exception's own key when the server gave none.
    if (_prevKey != null) return _prevKey;
    else return getKey();
  }

  /**
   * Returns the exception name returned from the server
   */
  public String getServerExceptionClass() {
    return (_prevExceptionClass);
  }
  
}
