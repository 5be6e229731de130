/*
 * Checked exception whose message describes a failure in the store's directory, state file or
 * open-file bookkeeping.
 */
package com.ibm.tspaces.server.util;

public class FileStoreException extends Exception  {
    public  FileStoreException(String str)
    {
	super(str);
    }
}
