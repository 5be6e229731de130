package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.server.TSHandlerException;

import java.util.Hashtable;

/** 
 * This is a ClassLoader class gets a byte array and will have ability to 
 * create a class.
 */
class HandlerClassLoader extends ClassLoader {
    private Hashtable cache = new Hashtable();

    //-----------------------------------------------------------------------
    /** Default constructor */
    //-----------------------------------------------------------------------
    public HandlerClassLoader() {
    }

    //-----------------------------------------------------------------------
    /** Create a java class for the bytes passed in */
    //-----------------------------------------------------------------------
    public Class defineAClass(String name, byte[] data, int offset, int length)
            throws TSHandlerException {
        try {
            // A name this loader has already defined returns the cached Class, because defineClass
            // throws a LinkageError when the same loader defines a name twice.
            if (cache.get(name) != null)
                return (Class) cache.get(name);
            Class c = defineClass(name, data, offset, length);
            cache.put(name, c);
            return c;
        } catch (ClassFormatError e) {
            // Only a ClassFormatError is turned into a TSHandlerException; other errors from
            // defineClass propagate unchanged.
            throw new TSHandlerException("DownHandler", name, e.getMessage());
        }
    }

    //-----------------------------------------------------------------------
    /** Load a class from the cache or from the file system assuming that 
     the CLASSPATH environment variable is set correctly. */
    //-----------------------------------------------------------------------
    public Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        Class c = null;
        //try the system class loader first
        try {
            // The system loader wins, so a jar entry whose name is also on the system classpath is
            // never used. A class it cannot find is printed and the lookup falls through to the
            // cache.
            c = findSystemClass(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //now try the class loaded by this inst denoted by name
        if (c == null) {
            c = (Class) cache.get(name);
        }
        //now, see if this class was previously loaded by this instance
        if (c == null) {
            c = findLoadedClass(name);
        }
        //if not found yet, we fail
        if (c == null)
            return null;
        if (resolve)
            resolveClass(c);
        return c;
    }
}
