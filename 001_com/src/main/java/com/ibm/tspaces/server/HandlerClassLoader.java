package com.ibm.tspaces.server;

import java.util.Hashtable;

/**
 * Class loader for transaction handler classes.  Classes defined
 * through this loader are cached by name.
 */
class HandlerClassLoader extends ClassLoader implements TSLogTypes {
   private Hashtable cache = new Hashtable();

   /**
    @param cl the parent class loader
    */
   public HandlerClassLoader(ClassLoader cl) {
      super(cl);
   }

   /**
    * loadClass looks for the named class among the system classes,
    * the cached classes and the classes already loaded by this loader.
    * Returns null if the class is not found.
    *
    * @param name the name of the class to find
    * @param resolve if true, load and resolve references
    */
   public Class loadClass(String name, boolean resolve)
      throws ClassNotFoundException {
      Class c = null;
      try {
         // A failure here is expected for classes that are not system classes; it is logged only
         // when tracing is on.
         c = findSystemClass(name);
      }
      catch (Exception e) {
         if (TSLogger.traceOn)
            TSLogger.getLogger().exception(8712L,
                                           "com.ibm.tspaces.server.HandlerClassLoader"
                                           , "loadClass", e);
      }
      if (c == null) {
         //Cached class
         c = (Class)cache.get(name);
      }
      if (c == null) {
         c = findLoadedClass(name);
      }
      // Callers must check for null, since no ClassNotFoundException is thrown.
      if (c == null) {
         return null;
      }
      if (resolve) {
         resolveClass(c);
      }
      return c;
   }

   /**
    * defineAClass builds a class object, or returns the cached one
    * if a class of that name was already defined.
    * @param name fully qualified name of the class
    * @param data bytes comprising the class
    * @param offset of the class in the byte array
    * @param length the length of the class
    * @exception TSHandlerException problem defining the class
    */
   public Class defineAClass(String name, byte[] data, int offset, int length)
      throws TSHandlerException {
      try {
         // a class may be requested more than once; return the cached copy
         if (cache.get(name) != null) {
            return (Class)cache.get(name);
         }
         if (TSLogger.traceOn)
            TSLogger.getLogger()
            .text(270344L, "com.ibm.tspaces.server.HandlerClassLoader"
                  , "defineAClass",
                  "name: " + name);
         Class c = defineClass(name, data, offset, length);
         cache.put(name, c);
         return c;
      }
      catch (ClassFormatError e) {
         // Bad class bytes are reported as a TSHandlerException carrying the class name.
         throw new TSHandlerException("DownHandler", name, e.getMessage());
      }
   }
}
