package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class represents an exception encountered during rollback.
 */
public class RollbackException extends TupleSpaceException {
    /**
     * Loaded once, on the first keyed construction, with the locale current at that moment.
     * Changing currentLocale afterwards has no effect on the cached bundle.
     */
    static private ResourceBundle resourceBundle = null;
	static private final String RESOURCE_BUNDLE_NAME = "com.ibm.tspaces.server.CheckpointERB";
	/**
	 * The first entry is the default locale. getBundle falls back to index 0 when currentLocale is
	 * null.
	 */
	static private final Locale[] supportedLocales = {Locale.US, new Locale("DE", "DE")};
	static private Locale currentLocale = supportedLocales[0];
	
    /** 
     *  Creates an instance of <code>RollbackException</code>.
     *  
     * @param msg description of the failure.
     */
    public RollbackException(String msg) {
        super(msg);
    }
    
    /**
	 * Creates an instance of RollbackException using a message key and one message
     * parameter.
	 *
	 * @param messageKey key to use for lookup in the resource bundle.
	 * @param msgParm1 one of the parameters to the message.
	 */
	public RollbackException(String messageKey, Object msgParm1) {
		// Each fixed-arity constructor packs its parameters into an array, so all formatting goes
		// through the array constructor.
		this(messageKey, new Object[] {msgParm1});
	}

	/**
	 * Creates an instance of RollbackException using a message key and message
     * parameters.
	 *
	 * @param messageKey key to use for lookup in the resource bundle.
	 * @param msgParm1 one of the parameters to the message.
	 * @param msgParm2 one of the parameters to the message.
	 */
	public RollbackException(String messageKey, Object msgParm1, Object msgParm2) {
		this(messageKey, new Object[] {msgParm1, msgParm2});
	}

	/**
	 * Creates an instance of RollbackException using a message key and message
     * parameters.
	 *
	 * @param messageKey key to use for lookup in the resource bundle.
	 * @param msgParm1 one of the parameters to the message.
	 * @param msgParm2 one of the parameters to the message.
	 * @param msgParm3 one of the parameters to the message.
	 */
	public RollbackException(String messageKey, Object msgParm1, Object msgParm2, Object msgParm3) {
		this(messageKey, new Object[] {msgParm1, msgParm2, msgParm3});
	}

	/**
	 * Creates an instance of RollbackException using a message key and message
     * parameters.
	 *
	 * @param messageKey key to use for lookup in the resource bundle.
	 * @param msgParm1 one of the parameters to the message.
	 * @param msgParm2 one of the parameters to the message.
	 * @param msgParm3 one of the parameters to the message.
	 * @param msgParm4 one of the parameters to the message.
	 */
	public RollbackException(String messageKey, Object msgParm1, Object msgParm2, Object msgParm3, Object msgParm4) {
		this(messageKey, new Object[] {msgParm1, msgParm2, msgParm3, msgParm4});
	}

	/**
	 * Creates an instance of RollbackException using a message key and message
     * parameters.
	 *
	 * @param messageKey key to use for lookup in the resource bundle.
	 * @param msgParm1 one of the parameters to the message.
	 * @param msgParm2 one of the parameters to the message.
	 * @param msgParm3 one of the parameters to the message.
	 * @param msgParm4 one of the parameters to the message.
	 * @param msgParm5 one of the parameters to the message.
	 */
	public RollbackException(String messageKey, Object msgParm1, Object msgParm2, Object msgParm3, Object msgParm4, Object msgParm5) { 
		this(messageKey, new Object[] {msgParm1, msgParm2, msgParm3, msgParm4, msgParm5});
	}

	/**
	 * Creates an instance of RollbackException using a message key and an array of message
     * parameters.
	 *
	 * @param messageKey key to use for lookup in the resource bundle.
	 * @param msgParms array of objects used by the localized message.
	 */
	public RollbackException(String messageKey, Object msgParms[]) {
		// The message is formatted during construction. If the bundle cannot be found,
		// ResourceBundle.getBundle throws MissingResourceException here instead of creating the
		// exception.
		super(CheckpointException.format(getBundle(), messageKey, msgParms));
	}

	/**
	 * Obtains the resource bundle for the error messages.
	 *
	 * @return the resource bundle
	 */
	static protected ResourceBundle getBundle() {
		if (currentLocale == null) {
			currentLocale = supportedLocales[0];
		}
		// This is not synchronized, so two first callers may both load the bundle. Both use the
		// same name and locale, and the last assignment wins.
		if (resourceBundle == null) {
			resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, currentLocale);
		}
		return resourceBundle;
	}
}
