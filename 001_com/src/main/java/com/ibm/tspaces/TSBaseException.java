package com.ibm.tspaces;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class for the checked Tuple Space exceptions; the checked twin of
 * TSBaseRuntimeException.
 * <p>
 * An exception is made from a key, which names its message in the
 * ExceptionMsgs bundle, and optional arguments for that message.  A key
 * with no text in the bundle gives a message made of the key and its
 * arguments.  A previous exception may be wrapped.
 */
public class TSBaseException extends Exception {

  static final long serialVersionUID = -3057916493245103378L;

  /**
   * the name of the file containing the exception messages
   */
  protected static final String EXCEPTION_MSGS = "com.ibm.tspaces.ExceptionMsgs";

  /**
   * String "DEFAULT"
   */
  public static final String DEFAULT_KEY = "DEFAULT";

  /**
   * the previous exception or throwable
   */
  protected Throwable _prevExc;

  /**
   * the message of the previous exception
   */
  protected String _prevMessage;

  private String _theMessage = null;
  private String _theKey = null;
  private Object[] _theArgs = null;

  public TSBaseException() {
    this(null, null);
  }

  /**
   * @param key used to look up the error message
   */
  public TSBaseException(String key) {
    this(key, null);
  }

  /**
   * @param key used to look up the error message
   * @param args the objects used to create a specific message
   */
  public TSBaseException(String key, Object[] args) {
    super();
    // A null key becomes DEFAULT, so getKey never returns null.
    _theKey = (key == null) ? DEFAULT_KEY : key;
    _theArgs = args;
    // The message is made once, here; later changes to the args array do not change it.
    _theMessage = formatMsg(_theKey, args);
  }

  /**
   * @param key used to look up the error message
   * @param args the objects used to create a specific message
   * @param prev the previous throwable
   */
  public TSBaseException(String key, Object[] args, Throwable prev) {
    this(key, args);
    setPrevException(prev);
  }

  /**
   * @return the bundle of exception messages
   */
  protected static ResourceBundle getBundle() {
    return ResourceBundle.getBundle(EXCEPTION_MSGS);
  }

  /**
   * @return the message for the key, formatted with the arguments; the key
   *   and the arguments if the key has no text
   */
  protected static String formatMsg(String key, Object[] params) {
    String msg;
    try {
      msg = getBundle().getString(key);
    } catch (MissingResourceException mre) {
      // A key missing from the bundle gives the key and the argument list, e.g. "Foo [1, null]".
      return (params == null) ? key
          : key + " " + Arrays.asList(removeNulls(params));
    }
    if (params == null) {
      return msg;
    }
    // MessageFormat fills the {0}, {1}, ... placeholders of the bundle text with the arguments.
    return MessageFormat.format(msg, removeNulls(params));
  }

  /**
   * Replaces null elements in place with the string "null" and returns the
   * same array; a null array is returned as null.
   */
  public static Object[] removeNulls(Object[] params) {
    if (params == null) {
      return null;
    }
    for (int i = 0; i < params.length; i++) {
      // The caller's array is changed in place, so getArgs afterwards shows "null" strings where
      // there were nulls.
      params[i] = (params[i] == null) ? "null" : params[i];
    }
    return params;
  }

  public String getMessage() {
    if (_prevMessage == null) {
      return _theMessage;
    }
    // The previous exception's message is appended after " ; ".
    return _theMessage + " ; " + _prevMessage;
  }

  /**
   * @return the key used to look up this exception message
   */
  public String getKey() {
    return _theKey;
  }

  /**
   * @return the arguments of the message
   */
  public Object[] getArgs() {
    return _theArgs;
  }

  /**
   * Sets a previous exception (Throwable)
   */
  public void setPrevException(Throwable prev) {
    _prevExc = prev;
    // The message is read once, here, not each time getMessage is called.
    _prevMessage = (prev == null) ? null : prev.getMessage();
  }

  public void printStackTrace() {
    super.printStackTrace();
    // The previous throwable is not passed to super as the cause, so its trace is printed here,
    // after this one.
    if (null != _prevExc) {
      _prevExc.printStackTrace();
    }
  }

  public void printStackTrace(PrintStream ps) {
    super.printStackTrace(ps);
    if (null != _prevExc) {
      _prevExc.printStackTrace(ps);
    }
  }

  public void printStackTrace(PrintWriter pw) {
    super.printStackTrace(pw);
    if (null != _prevExc) {
      _prevExc.printStackTrace(pw);
    }
  }
}
