/*
 * Deserializes objects and looks up each class through a server class loader within a named class
 * space. resolveClass sends array class names through Class.forName with that loader. It sends
 * every other name to the loader's three-argument loadClass, with class resolution on and the
 * current space. Any failure is logged and turned into a ClassNotFoundException. setClassSpace
 * changes the space used by later lookups on the same stream.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.tsrunner.TSClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

public class TSObjectInputStream extends ObjectInputStream
    implements TSLogTypes
{
  ClassLoader _serverCL = null;
  String _classSpace = null;
  private static final TSLogger _log = TSLogger.getLogger();
  private static final String _className = "com.ibm.tspaces.server.TSObjectInputStream";

  public TSObjectInputStream( InputStream in, ClassLoader serverCL_, String classSpace_ )
      throws IOException, StreamCorruptedException
  {
    super( in );
    if ( TSLogger.traceOn )
      _log.text( 270368L, _className, "<init>", "TSObjectInputStream: " + serverCL_ + ";" + classSpace_ );
    _serverCL = serverCL_;
    _classSpace = classSpace_;
  }


  /**
   * The loader is cast to TSClassLoader only for non-array names, so a loader of any other type
   * fails here with a ClassCastException. That exception is caught like any other failure.
   */
  protected Class resolveClass(ObjectStreamClass desc)
      throws IOException, ClassNotFoundException
  {
    Class classObj = null;
    String className = null;

    try
    {
      className = desc.getName();
      if ( TSLogger.traceOn )
        _log.text( 270368L, _className, "resolveClass", "TSObjectInputStream.resolveClass: " + className );
      // ClassLoader.loadClass takes no array names ("[Ljava.lang.Object;"); Class.forName does
      if ( className.startsWith( "[" ) )
        classObj = Class.forName( className, false, _serverCL );
      else
        classObj = ( ( TSClassLoader ) _serverCL ).loadClass( className, true, _classSpace );
    }
    catch ( NoClassDefFoundError err )
    {
      // class cannot be resolved
      _log.exception( 12800L, _className, "resolveClass", err );
    } catch (Exception cnfe)
    {
      if ( TSLogger.traceOn )
        _log.text( 270368L, _className, "resolveClass", cnfe.getMessage());
    }


    // classObj stays null if either handler ran, so every failure reaches the caller as a
    // ClassNotFoundException naming the class.
    if ( classObj == null )
    {
      if ( TSLogger.traceOn )
         _log.text( 270368L, _className, "resolveClass", "returning null" );
      throw new ClassNotFoundException(className);
    }

    return classObj;
  }


  /**
   * Classes already resolved keep the space they were loaded from; only later resolveClass calls
   * use the new one.
   */
  protected void setClassSpace( String space_ )
  {
    _classSpace = space_;
  }
}
