package com.ibm.tspaces;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class for Tuple Space runtime exceptions.
 * <p>
 * This class features the ability to wrap a previous exception or throwable while storing a human readible message
 * and arguments that are used to create a specific message given the enclosed exception.
 * <p>
 */

public class TSBaseRuntimeException extends RuntimeException {
  /**
   * the name of the file containing the exception messages 
   */
  protected static final String EXCEPTION_MSGS = "com.ibm.tspaces.ExceptionMsgs";	

  /**
   * String "DEFAULT"
   */
  public final String DEFAULT_KEY = "DEFAULT";

  /**
   * the interface used to retrieve exception message strings
   */
  protected static final ResourceBundle rb = ResourceBundle.getBundle(EXCEPTION_MSGS);

  /**
   * the previous excepton or throwable
   */
  protected Throwable _prevExc;

  private static final String _baseErrorMsg = "ERROR: **Missing Resource while constructing exception: ";
  private String _theMessage = null;
  private String _theKey = null;
  private Object[] _theArgs = null;

  /**
   * The constructor for TSBaseRuntimeException, just calls getMsg with default key
   */
  public TSBaseRuntimeException() {
    super();
    try {
      _theKey = DEFAULT_KEY;
      _theMessage = getMsg(_theKey);
    } catch (MissingResourceException mre) {
      // The catch is defensive: getMsg turns a missing key into a "key not found" text, so this
      // fallback message only shows if the lookup throws anyway.
      _theMessage = new String(_baseErrorMsg + _theKey);
    }
  }
  
  /**
   * Creates a new <code>TSBaseRuntimeException</code> instance with specified key string.
   *
   * @param key used to look up the error message
   */
  public TSBaseRuntimeException(String key) {
    super();
    try {
      if (key == null) {
        _theKey = DEFAULT_KEY;
      } else {
        _theKey = key;
      }
      _theMessage = getMsg(_theKey);
    } catch (MissingResourceException mre) {
      // The key is set before the lookup, so the fallback message names the key that was asked
      // for, or DEFAULT when null was passed.
      _theMessage = new String(_baseErrorMsg + _theKey);
    }
  }

  /**
   * Creates a new <code>TSBaseRuntimeException</code> instance with specified key string and 
   * object arguemnts that create a specific message.
   *
   * @param key used to look up the error message
   * @param args the objects used to create a specific message
   */
  public TSBaseRuntimeException(String key, Object[] args) {
    super();
    try {
      if (key == null) {
        _theKey = DEFAULT_KEY;
      } else {
        _theKey = key;
      }
      // The array is kept as given; removeNulls then writes "null" into its empty slots, so the
      // caller's array changes too.
      _theArgs = args;
      _theMessage = formatMsg(_theKey, args);
    } catch (MissingResourceException mre) {
      _theMessage = new String(_baseErrorMsg + _theKey);
    }
  }

  /**
   * The cause is kept in a field of this class instead of the standard cause, so getMessage and
   * the printStackTrace overrides print it.
   */
  public TSBaseRuntimeException(String key, Throwable prev) {
    this(key);
    _prevExc = prev;
  }

  /**
   * Creates a new <code>TSBaseRuntimeException</code> instance with specified key string and 
   * object arguemnts that create a specific message and additional exception information.
   *
   * @param key used to look up the error message
   * @param args the objects used to create a specific message
   * @param prev the previous throwable
   */
  public TSBaseRuntimeException(String key, Object[] args, Throwable prev) {
    this(key, args);
    _prevExc = prev;
  }

  /**
   * Returns a generated exception message
   * @return the generated message for this exception
   */
  public String getMessage() {
    // Example: message "Not found" with a cause whose message is "timeout" gives "Not found ;
    // timeout". A cause without a message adds " ; null".
    StringBuffer sb = new StringBuffer();
    sb.append(_theMessage);
    if (null != _prevExc) {
      sb.append(" ; ");
      sb.append(_prevExc.getMessage());
    }
    return sb.toString();
  }

  /**
   * Returns the key used when creating the exception
   * @return the key used to look up this exception message
   */
  public String getKey() {
    return _theKey;
  }

  /**
   * Prints the stack trace 
   */
  public void printStackTrace() {
    // The own trace prints first and the cause's trace follows in full, so one call shows both.
    super.printStackTrace();
    if (null != _prevExc) {
      _prevExc.printStackTrace();
    }
  } 
  
  /**
   * Prints the stack trace to the given print stream
   */
  public void printStackTrace(PrintStream ps) {
    super.printStackTrace(ps);
    if (null != _prevExc) {
      _prevExc.printStackTrace(ps);
    }
  } 
  
  /**
   * Prints the stack trace to the given print writer 
   */
  public void printStackTrace(PrintWriter pw) {
    super.printStackTrace(pw);
    if (null != _prevExc) {
      _prevExc.printStackTrace(pw);
    }
  }

  
  /**
   * Looks up the key in the exception message resource bundle and returns the message
   * @param key the key to use when looking up the message
   * @return the message associated with the key
   */
  protected String getMsg(String key) throws MissingResourceException {
    String msg = null;
    try {
      // A missing key never reaches the caller: the text "key not found: " plus the key is
      // returned instead.
      msg = rb.getString(key);
    } catch (MissingResourceException mre) {
      msg="key not found: " + key;
    }
    return msg;
  }

  /**
   * Looks up the key in the exception message resource bundle and returns the message.
   * The msg is fomatted with the given object argument array
   * @param key the key to use when looking up the message
   * @param params the objects used to to format the message
   * @return the message associated with the given key parm
   */
  protected String formatMsg(String key, Object[] params) 
    throws MissingResourceException {

    String msg = null;
    msg = getMsg(key);
    if (params == null) {
      return msg;
    } else {
      // Placeholders such as {0} are filled from params by MessageFormat; a null array skips
      // formatting, so braces in the text stay as written.
      return MessageFormat.format(msg, removeNulls(params));
    }
  }

  /**
   * Replaces null elements in place with the string "null" and returns the same array; a null
   * array is returned as null.
   */
  protected static Object[] removeNulls(Object[] params) {
    if (params == null) {
      return null;
    }
    for (int i = 0; i < params.length; i++) {
      params[i] = (params[i] == null) ? "null" :  params[i];
    }
    return params;
  }

  /**
   * Sets a previous exception (Throwable)
   * @param prev the previous throwable to place in this exception
   */
  public void setPrevException(Throwable prev) {
    _prevExc = prev;
  } 
  
}
