package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class represents exceptions related to checkpointing.
 */

public class CheckpointException extends TupleSpaceException {
    /**
     * Locale information.
     */
    private static final Locale supportedLocales[] = {
            Locale.US
    };
    /**
     * Only US English is supported; the locale falls back to the first supported entry.
     */
    private static Locale currentLocale =
        CheckpointException.supportedLocales[0];

    /**
     * Resource bundle information.
     */
    private static final String RESOURCE_BUNDLE_NAME =
            "com.ibm.tspaces.server.CheckpointERB";
    /**
     * Loaded lazily on first use and then cached for all instances.
     */
    private static ResourceBundle resourceBundle = null;

    /**
     * Constructs an exception using a localized string.
     *
     * @param msg the initial exception string
     *
     */
    public CheckpointException(String msg) {
        // Takes the text as is; it is not looked up in the bundle.
        super(msg);
    }

    /**
     * Constructs an exception using a localized string with parameters
     * supplied.
     *
     * @param messageKey key for messagekey string.
     * @param value1 value to replace parameter in string.
     *
     */
    public CheckpointException(String messageKey, Object value1) {
        // Convenience overloads pack the values into an array for the array constructor.
        this(messageKey, new Object[] {value1});
    }

    /**
     * Constructs an exception using a localized string with parameters
     * supplied.
     *
     * @param messageKey key for messagekey string.
     * @param value1 value to replace parameter in string.
     * @param value2 value to replace parameter in string.
     *
     */
    public CheckpointException(String messageKey, Object value1, Object value2) {
        this(messageKey, new Object[] {value1, value2});
    }

    /**
     * Constructs an exception using a localized string with parameters
     * supplied.
     *
     * @param messageKey key for messagekey string.
     * @param value1 value to replace parameter in string.
     * @param value2 value to replace parameter in string.
     * @param value3 value to replace parameter in string.
     *
     */
    public CheckpointException(String messageKey, Object value1, Object value2, Object value3) {
        this(messageKey, new Object[] {value1, value2, value3});
    }

    /**
     * Constructs an exception using a localized string with parameters
     * supplied.
     *
     * @param messageKey key for messagekey string.
     * @param value1 value to replace parameter in string.
     * @param value2 value to replace parameter in string.
     * @param value3 value to replace parameter in string.
     * @param value4 value to replace parameter in string.
     *
     */
    public CheckpointException(String messageKey, Object value1, Object value2, Object value3, Object value4) {
        this(messageKey, new Object[] {value1, value2, value3, value4});
    }

    /**
     * Constructs an exception using a localized string with parameters
     * supplied.
     *
     * @param messageKey key for messagekey string.
     * @param value1 value to replace parameter in string.
     * @param value2 value to replace parameter in string.
     * @param value3 value to replace parameter in string.
     * @param value4 value to replace parameter in string.
     * @param value5 value to replace parameter in string.
     *
     */
    public CheckpointException(String messageKey, Object value1, Object value2, Object value3, Object value4, 
			Object value5) {
        this(messageKey, new Object[] {value1, value2, value3, value4, value5});
    }

    /**
     * Constructs an exception using a localized string with parameters
     * supplied.
     *
     * @param messageKey key for messagekey string.
     * @param messageParameters list of parameters to be used for
     *        substitution in the messagekey string associated
     *        with messagekey.
     *
     */
    public CheckpointException(String messageKey,
        Object[] messageParameters) {
        // Nulls are removed before formatting.
        super(format(getBundle(), messageKey, messageParameters));
    }

    /**
     * The text of the key in the bundle, formatted with the parameters; a key
     * the bundle lacks gives the key and the parameters.
     */
    static String format(ResourceBundle bundle, String messageKey,
                         Object[] messageParameters) {
        try {
            return MessageFormat.format(bundle.getString(messageKey),
                    TupleSpaceException.removeNulls(messageParameters));
        } catch (RuntimeException e) {
            return messageKey + " "
                    + Arrays.asList(TupleSpaceException.removeNulls(messageParameters));
        }
    }

    /**
     * Gets the resourcebundle for this exception.
     *
     */
    protected static ResourceBundle getBundle() {
        // Not synchronized; concurrent first calls may each load the bundle, which gives the same
        // result.
        if (CheckpointException.currentLocale == null)
            CheckpointException.currentLocale =
                    CheckpointException.supportedLocales[0];

        if (CheckpointException.resourceBundle == null) {
            CheckpointException.resourceBundle =
                    ResourceBundle.getBundle(
                            CheckpointException.RESOURCE_BUNDLE_NAME,
                            CheckpointException.currentLocale);
        }
        return CheckpointException.resourceBundle;

    }
}
