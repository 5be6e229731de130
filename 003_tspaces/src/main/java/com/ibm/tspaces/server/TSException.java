/*
 * Gives the server an exception type whose messages are looked up by key in a resource bundle.
 * Each multi-argument constructor packs its one to five arguments into an array and passes the key
 * and array to the superclass. getBundle lazily loads the bundle for the current locale and caches
 * it in a static field.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class TSException extends TupleSpaceException {
	/**
	 * The first entry, US English, is the default locale.
	 */
	private static final Locale[] supportedLocales = { Locale.US, new Locale("DE", "DE") };
	private static Locale currentLocale = supportedLocales[0];
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.tspaces.server.TSERB";
	private static ResourceBundle resourceBundle = null;

	public TSException(String msg) {
		super(msg);
	}

	public TSException(String messageKey, Object arg1) {
		this(messageKey, new Object[] { arg1 });
	}

	public TSException(String messageKey, Object arg1, Object arg2) {
		this(messageKey, new Object[] { arg1, arg2 });
	}

	public TSException(String messageKey, Object arg1, Object arg2, Object arg3) {
		this(messageKey, new Object[] { arg1, arg2, arg3 });
	}

	public TSException(String messageKey, Object arg1, Object arg2, Object arg3, Object arg4) {
		this(messageKey, new Object[] { arg1, arg2, arg3, arg4 });
	}

	public TSException(String messageKey, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		this(messageKey, new Object[] { arg1, arg2, arg3, arg4, arg5 });
	}

	public TSException(String messageKey, Object[] messageParameters) {
		super(messageKey, messageParameters, null);
	}

	public static ResourceBundle getBundle() {
		// Guards against the locale being cleared; it falls back to the default.
		if (currentLocale == null) {
			currentLocale = supportedLocales[0];
		}
		// The bundle is loaded once and then reused, so a later change to currentLocale does not
		// reload it.
		if (resourceBundle == null) {
			resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, currentLocale);
		}
		return resourceBundle;
	}
}
