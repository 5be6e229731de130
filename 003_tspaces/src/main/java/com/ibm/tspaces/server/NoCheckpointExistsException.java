/*
 * Builds exception messages either from a literal string or from a message key plus parameters.
 * The keyed constructors wrap their arguments in an array and pass it, along with a resource
 * bundle loaded lazily for the US locale, to CheckpointException.format.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class NoCheckpointExistsException extends TupleSpaceException {
  private static final Locale[] supportedLocales = new Locale[] {Locale.US};
  /**
   * Starts as the first supported locale, and getBundle resets it to that locale whenever it has
   * been set to null.
   */
  private static Locale currentLocale = supportedLocales[0];
  private static final String RESOURCE_BUNDLE_NAME="com.ibm.tspaces.server.CheckpointERB";
  /**
   * Loaded on the first getBundle call and reused afterwards, so changing currentLocale after that
   * does not reload it.
   */
  private static ResourceBundle resourceBundle=null;

  /**
   * Constructor that just takes a string
   *
   * @param msg the exception message
   */
  public NoCheckpointExistsException(String msg) {
    super(msg);
  }

  /**
   * Each constructor taking one to five parameters only packs its arguments, in order, into an
   * array for the array constructor below.
   */
  public NoCheckpointExistsException(String messageKey, Object param1) {
    this(messageKey, new Object[] { param1 });
  }

  public NoCheckpointExistsException(String messageKey, Object param1, Object param2) {
    this(messageKey, new Object[] { param1, param2 });
  }

  public NoCheckpointExistsException(String messageKey, Object param1, Object param2, Object param3) {
    this(messageKey, new Object[] { param1, param2, param3 });
  }

  public NoCheckpointExistsException(String messageKey, Object param1, Object param2, Object param3, Object param4) {
    this(messageKey, new Object[] { param1, param2, param3, param4 });
  }

  public NoCheckpointExistsException(String messageKey, Object param1, Object param2, Object param3, Object param4, Object param5) {
    this(messageKey, new Object[] { param1, param2, param3, param4, param5 });
  }

  public NoCheckpointExistsException(String messageKey, Object [] messageParameters) {
    // The message is whatever CheckpointException.format returns for this class's bundle, the key
    // and the parameter array.
    super(CheckpointException.format(
	NoCheckpointExistsException.getBundle(), messageKey, messageParameters));
  }
  protected static ResourceBundle getBundle() {
    if (NoCheckpointExistsException.currentLocale==null)
      NoCheckpointExistsException.currentLocale=NoCheckpointExistsException.supportedLocales[0];
    // ResourceBundle.getBundle throws MissingResourceException if the named bundle cannot be
    // found, and that would surface from the keyed constructors.
    if (resourceBundle==null)
      NoCheckpointExistsException.resourceBundle=ResourceBundle.getBundle(
	NoCheckpointExistsException.RESOURCE_BUNDLE_NAME,
	NoCheckpointExistsException.currentLocale);
    return (NoCheckpointExistsException.resourceBundle);
  }
}
