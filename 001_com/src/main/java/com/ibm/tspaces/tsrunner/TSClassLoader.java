/*
 * A URLClassLoader for the TSpaces server that can also pull class bytes from the running server's
 * ClassManager. The two-argument loadClass does the normal parent-first lookup and records the
 * TSServer, TSReference and ClassManager classes as they pass through it. On the first class-space
 * lookup, setup uses those recorded classes through reflection to get the server instance, call
 * setAccessControl, fetch the ClassManager and find its getClassBytes(String, String) method. The
 * three-argument loadClass falls back to findClass, which passes the class name and space to that
 * method and defines the returned bytes in this loader.
 */
package com.ibm.tspaces.tsrunner;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader for the TSpaces server that can fetch classes
 * from the server's ClassManager.
 */

public class TSClassLoader
    extends URLClassLoader {
    
    static final long serialVersionUID = -6637682750458017206L;
    
    /**
     * Filled in by loadClass(String, boolean) when the matching server class is loaded; setup
     * reads them through reflection.
     */
    Class _classManagerClass = null;
    Class _tsServerClass = null;
    Class _tsReferenceClass = null;
    Method _getClassBytes = null;
    
    /**
     * ClassManager instance taken from the running server; it is the receiver of every
     * _getClassBytes call in findClass.
     */
    Object _classManager = null;
    /**
     * Set only when setup finishes without an exception, so findClass tries setup again on each
     * call until it succeeds.
     */
    boolean _setupDone = false;
    private static boolean _DEBUG = false;
    static Class stringClass;
    
    
    public TSClassLoader(final java.net.URL[] urls_, ClassLoader parent_) {
        super(urls_,parent_);
        // Copies the runner's debug flag; because _DEBUG is static, each new loader sets it for
        // all instances.
        _DEBUG = TSRunner._DEBUG;
        if (_DEBUG) {
            for (int i = 0; i < urls_.length; i++) {
                System.out.println("TSClassLoader: url="+urls_[i]);
            }
        }
    }
    
    /** Delayed setup for Server ClassLoader
     *
     *
     */
    
    public void setup() {
        
        if (_DEBUG) {
            System.out.println("TSClassLoader.setup()");
        }
        try {
            Class[] argList = new Class[0];
            // getRef2 is invoked with a null receiver, so it is static; it yields the server
            // instance used for getClassManager below.
            Method getRef = _tsServerClass.getMethod("getRef2",argList);
            Object tsServer = getRef.invoke(null);
            if (_DEBUG) {
                System.out.println("TSServer="+tsServer);
            }
            // now setAccessControl
            Method setAccessControl = _tsReferenceClass.getMethod("setAccessControl",argList);
            // Also a static, no-argument call, made before the ClassManager is fetched.
            setAccessControl.invoke(null);
            
            // get the ClassManager
            Method getClassManager = _tsServerClass.getMethod("getClassManager",argList);
            _classManager = getClassManager.invoke(tsServer);
            if (_DEBUG) {
                System.out.println("TSClassLoader.setup(): ClassManager="+_classManager);
            }
            // now find the getClassBytes method
            argList = new Class[]{(stringClass == null ? (stringClass = 
                loadClassByName("java.lang.String")) 
                : stringClass),(stringClass == null 
                ? (stringClass = loadClassByName("java.lang.String")) 
                : stringClass)};
            // Both parameter types are String, cached in stringClass, matching the (className,
            // classSpace) pair that findClass passes.
            _getClassBytes = _classManagerClass.getMethod("getClassBytes",argList);
            _setupDone = true;
        } catch (Exception e) {
            // A failure is only logged and leaves _setupDone false, so the next findClass call
            // runs setup again.
            System.out.println("TSClassLoader.setup(): "+e.getMessage());
            e.printStackTrace();
        }
    }
    
    
    public Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException {
        
        Class classObj = null;
        
        // Normal parent-first URLClassLoader lookup; the name checks below only record classes and
        // never change the result.
        classObj = super.loadClass(name, resolve); 
        // remember the server classes needed later by setup()
        if (name.equals("com.ibm.tspaces.server.TSServer")) {
            _tsServerClass = classObj;
        }
        if (name.equals("com.ibm.tspaces.server.TSReference")) {
            _tsReferenceClass = classObj;
        }
        if (name.equals("com.ibm.tspaces.server.ClassManager")) {
            _classManagerClass = classObj;
        }
        return classObj;
    }
    
    public Class loadClass(String name, boolean resolve, String classSpace_)
        throws ClassNotFoundException {
        
        Class classObj = null;
        ClassNotFoundException saveCNFException = null;
        
        if (classSpace_ != null && _DEBUG) {
            System.out.println("TSClassLoader.loadClass("+name+") "+classSpace_);
        }
        try {
            classObj = super.loadClass(name, resolve);
            if (classObj == null) {
                classObj = findClass(name, classSpace_);
                if (classObj != null && resolve) {
                    resolveClass(classObj);
                }
            }
        } catch (ClassNotFoundException cnfe) {
            System.out.println("TSClassLoader.loadClass("+name+") ClassNotFound="+cnfe.getMessage());
            saveCNFException = cnfe;
            // When the normal lookup throws, the ClassManager is asked for the class in
            // classSpace_, and the original exception is kept for rethrowing.
            classObj = findClass(name, classSpace_);
            if (classObj != null && resolve) {
                resolveClass(classObj);
            }
        }
        // Null is returned only when no ClassNotFoundException was caught; otherwise the saved
        // exception is rethrown.
        if (classObj == null) {
            if (saveCNFException != null) {
                throw saveCNFException;
            } else {
                // return a null class
                System.out.println("TSClassLoader.loadClass: Returning null class for " + name);
            }
        }
        return classObj;
    }
    
    protected Class findClass(String className, String classSpace) {
        Class classObj = null;
        // Setup runs lazily on the first lookup and depends on the server classes already recorded
        // by loadClass.
        if (!_setupDone) {
            setup();
        }
        // now look up the class in the classSpace
        System.out.println("TSClassLoader.findClass: Call ClassManager for class = " + className +
                           " in space " + classSpace);
        // With no class space there is nothing to ask the ClassManager for, so null is returned
        // once setup has been attempted.
        if (classSpace == null) {
            return null;
        }
        try {
            // Call the ClassManager to get the bytes
            Object[] args = new Object[] {className,classSpace};
            // Reflective call of getClassBytes(className, classSpace) on the ClassManager; a null
            // array means it did not find the class.
            byte[] bytes = (byte[]) _getClassBytes.invoke(_classManager, args);
            if (bytes != null) {
                // Defines the class from the whole array; a 1200-byte array gives offset 0 and
                // length 1200.
                classObj = defineClass(className,bytes,0,bytes.length);
            } else {
                System.out.println("findClass: ClassManager did not find class = " +
                                   className);
            }
        } catch (Exception e) {
            System.out.println("TSClassLoader.findClass: Exception "+e.getMessage());
            e.printStackTrace();
        }
        
        return classObj;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TSClassLoader: ");
        return sb.toString();
    }
    
    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so it can be called
     * inside the expression in setup.
     */
    static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
