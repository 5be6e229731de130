/*
 * Checked exception whose message describes a failure to read, look up or save a configuration.
 */
package com.ibm.tspaces.server.util;

public class ConfigException extends Exception {
    public ConfigException(String msg) {
	super(msg);
    }
}
