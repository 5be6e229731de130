/*
 * Server-side file-store exception that carries only a message, passed to FileStoreException.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.server.util.FileStoreException;

public class TSFileStoreException extends FileStoreException {
    public TSFileStoreException(String msg) {
        super(msg);
    }
}
