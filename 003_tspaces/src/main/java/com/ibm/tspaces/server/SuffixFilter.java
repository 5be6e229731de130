package com.ibm.tspaces.server;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is a filter that accepts file names ending with a given suffix.
 */
class SuffixFilter implements FilenameFilter {
    String _suffix;

    /**
     * Constructor that sets the file suffix.
     * 
     * @param suffix_ the suffix accepted file names end with
     */
    public SuffixFilter(String suffix_) {
        super();
        _suffix = suffix_;
    }

    /**
     * Accept a file based on its suffix.
     * 
     * @return true if the file name ends with the suffix
     */
    public boolean accept(File dir_, String filename_) {
        // The match is case-sensitive and the directory is ignored. A null suffix makes this throw
        // NullPointerException.
        if (filename_.endsWith(_suffix)) {
            return true;
        }
        return false;
    }
}
