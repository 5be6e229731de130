/*
 * Checked exception that carries a plain message about a configuration problem.
 */
package com.ibm.tspaces.tsrunner;

public class ConfigException extends Exception {
    public ConfigException(String msg) {
        super(msg);
    }
}
