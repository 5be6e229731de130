package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>
 * Class <code><strong>TSFactory</strong></code> defines the interface for <code>TSFactory</code>s.
 */
public
abstract class TSFactory implements TSLogTypes {

	protected Hashtable handlerTable = new Hashtable();
	HandlerRecord _handlerRecord = null;

	protected TSFactory nextFactory = null;

	private static final String _className = "com.ibm.tspaces.server.TSFactory";
	private static final TSLogger _log = TSLogger.getLogger();

  /*
   * Constructs a <code>TSFactory</code>.
   */
  protected TSFactory(){}
  
  /**
   * Adds the <code>TSHandler</code> <code>handler</code> to the
   * internal dispatch table, with the command string <code>cmdString</code>.
   * <p>
   * <strong>Note:</strong>  usually called by the constructor of <code>TSFactory</code> subclasses.
   *
   * @param      cmdString  the <code>String</code> name of the command
   * @param      handler    a <code>TSHandler</code>
   */
  protected final void handle(String cmdString, TSHandler handler) {
	handlerTable.put(cmdString, handler);
  }
  
  /**
   * Return the handler stored in this factory or in a following factory
   * that matches the command string <code>cmdString</code>.
   *
   * @param  cmdString    the <code>String</code> name of the command
   * @return              corresponding <code>TSHandler</code> object
   * @exception           TSFactoryException when no handler is found
   */
  public TSHandler getHandler(String cmdString, SuperTuple argTuple)
  throws TSFactoryException
  {
    TSHandler handler = null;
    handler = (TSHandler) handlerTable.get(cmdString);
    if (handler != null && handler.handles(cmdString, argTuple))
      return handler;

    handler = null;
    if (nextFactory != null)
      handler = nextFactory.getHandler(cmdString, argTuple);
    if (handler != null) 
      return handler;
	else
	  throw new TSFactoryException("TSFactoryNoHandler", getName(), cmdString);
  }

static final Object instantiateClass(String name)
throws TSFactoryException
{
    if (TSLogger.traceOn)
      _log.text(270344L, _className, "instantiateClass",
	  "name: " + name);

    Class obClass = null;
    try {
	obClass = Class.forName(name);
	Object ob = obClass.newInstance();
	return ob;
    }
    catch (Exception e) {
	if (TSLogger.traceOn)
	  _log.exception(8712L, _className, "instantiateClass", e);
	throw new TSFactoryException("TSCEHandlerCl", name, e.getMessage());
    }
}

static final Object instantiateClass(ClassLoader parent, String name, byte []jarFile)
throws TSFactoryException
{
    if (TSLogger.traceOn)
      _log.text(270344L, _className, "instantiateClass",
	  "className: " + name + " " + parent);

    Class obClass = null;
    HandlerClassLoader myClassLoader = null;
    ZipInputStream zipFile = null;

    myClassLoader = new HandlerClassLoader(parent);
    try {
	zipFile = new ZipInputStream(new ByteArrayInputStream(jarFile));
	ZipEntry entry = zipFile.getNextEntry();
	while(entry != null) {
	    // only class files hold classes; the class name has no suffix
	    if (entry.getName().endsWith(".class")) {
		String entryName = entry.getName();
		// entry name uses / instead of . for class name
		entryName = entryName.replace('/','.');
		entryName = entryName.substring(0, entryName.length() - ".class".length());
		// read the entry's contents as the class bytecode
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte []chunk = new byte[4096];
		int count;
		while ((count = zipFile.read(chunk)) != -1)
		    buffer.write(chunk, 0, count);
		byte []bytecode = buffer.toByteArray();
		myClassLoader.defineAClass(entryName,
		    bytecode, 0, bytecode.length);
	    }	
	    zipFile.closeEntry();
	    entry = zipFile.getNextEntry();
	}

	obClass = myClassLoader.loadClass(name, true);
	Object ob = obClass.newInstance();
	return ob;
    }
    catch (Exception e) {
	if (TSLogger.traceOn)
	  _log.exception(8712L, _className, "instantiateClass", e);
	throw new TSFactoryException("TSCEHandlerCl", name, e.getMessage());
    }
}

		
  /**
   * Accept the <code>TSFactory</code> <code>factory</code> as this factory's successor.
   *
   * @param              factory the <code>TSFactory</code> to be the successor
   * @exception          TSFactoryException when a successor has already been established
   */
  public final void setNextFactory(TSFactory factory) 
    throws TSFactoryException
  {
    if (nextFactory != null)
      throw new TSFactoryException("AlreadyNextFac", getName(),
	  nextFactory.getName(), factory.getName());
    nextFactory = factory;
  }             

  /**
   * Return a vector of the handlers for <code>cmdString</code> in the
   * following factories and in this factory, lowest level first.
   *
   * @param  cmdString    the <code>String</code> name of the command
   * @return              vector of handlers.
   */
  public Vector getLowerLevelHandlers(String cmdString, SuperTuple ArgTuple) {
      Vector others = null;
      if (nextFactory != null) 
	others = nextFactory.getLowerLevelHandlers(cmdString, ArgTuple);
      else
	others = new Vector();

      TSHandler myHandler = (TSHandler) handlerTable.get(cmdString);

      if (myHandler != null)
	others.addElement(myHandler);
      
      return others;
 }

  /**
   * Return whether the prior <code>TSFactory</code> subclass is willing to 
   * let this new factory be added.
   * <p>
   * A TSFactory subclass may under certain circumstances wish to
   * not allow itself to be connected to a virtual class.
   *
   * @param  who    the <code>TSFactory</code> which will be the prior
   * @return        whether will allow this factory
   */
  public boolean canAttach(TSFactory who) {
	return true;
  }

  /**
   * Add a handler of class <code>handlerClassName</code> to the
   * internal dispatch table, with the command string <code>handlerName</code>.
   * <p>
   *
   * @param      handlerName       the <code>String</code> name of the command
   * @param      handlerClassName  the class name of the <code>TSHandler</code>
   * @param      theTS             the space whose config tuple records the handler
   */
  public Tuple addHandler(String handlerName, String handlerClassName, TS theTS)
  throws TSFactoryException
  {

    try {
    TSHandler handler = null;
      // connect to the correct handler
      handler = (TSHandler) instantiateClass(handlerClassName);

    // add handler
    handle(handlerName, handler);

    // add handler to config tuple
    String factoryName = getClass().getName();
    HandlerRecord hr = getHandlerRecord(theTS);
    if (hr == null)
      hr = new HandlerRecord(factoryName,handlerName,handlerClassName);
    else
      hr.addHandler(handlerName,handlerClassName);
    setHandlerRecord(theTS, hr, "ignore client id");
    Tuple tuple = new Tuple(handlerName);
    return tuple;
    } catch (TupleSpaceException e) {
      throw new TSFactoryException("TSFAC0001",e);
    }
      
  }

  /**
   * Add a handler of class <code>handlerClassName</code> to the
   * internal dispatch table, with the command string <code>handlerName</code>.
   * <p>
   *
   * @param      handlerName       the <code>String</code> name of the command
   * @param      handlerClassName  the class name of the <code>TSHandler</code>
   * @param      jarFile           a <code>byte []</code> which is a zipped file of the client class files
   * @param      theTS             the space the handler is added to
   */
  public Tuple addHandler(String handlerName, String handlerClassName, byte[] jarFile, TS theTS)
  throws TSFactoryException
  {
    if (TSLogger.traceOn)
      _log.text(270344L, _className, "addHandler",
	  "name: " + handlerName + " " + handlerClassName);

    TSHandler handler = null;
    // connect to the correct handler
    handler = (TSHandler) instantiateClass(getClass().getClassLoader(),
        handlerClassName, jarFile);

    // add handler
    handle(handlerName, handler);

    try {
    Tuple tuple = new Tuple(handlerName);
	return tuple;
      } catch (TupleSpaceException e) {
	throw new TSFactoryException("TSFAC0001", e);
      }
  }

  final synchronized HandlerRecord getHandlerRecord(TS ts) {
	return _handlerRecord;
  }

  static final void handlerRollback(TS ts, Object hrObj) {
    try {
  	HandlerRecord hr = (HandlerRecord) hrObj;
  	String factory = hr.getFactoryName();
  	java.util.Vector handlers = hr.getHandlers();
        ts.setFactory(factory);
  	for (int i = 0; i < handlers.size(); i++) {
        	String []s = (String [])handlers.elementAt(i);
  	  ts.addHandler(s[0],s[1]);
	}
    } catch (TSFactoryException tsfe) {
      if (TSLogger.traceOn)
	_log.exception(8712L, _className, "handlerRollback", tsfe);
    }
  }

  // update the HandlerRecord in the config tuple
  final synchronized void setHandlerRecord(TS ts, HandlerRecord hr, String clientId) {
	_handlerRecord = hr;
	try {
	  ConfigTuple ct = TS.readConfigTuple(ts.getTSName(), null);
          if (ct == null)
	    ct = new ConfigTuple();
	  ct.setOption("Handler", hr);
	  TS.updateConfigTuple(ts.getTSName(), ct, clientId);
	} catch (TupleSpaceException e) {
      if (TSLogger.traceOn)
             _log.exception(8712L, _className, "setHandlerRecord", e);
	}
  }

  /**
   * Returns an enumeration of the command <code>String</code>s 
   * for which this <code>TSFactory</code> has information.
   *
   * @return           the enumeration of command <code>String</code>s
   */
  public Enumeration getCommands() {
	return handlerTable.keys();
  }

  /**
   * Returns the name of this factory.
   *
   * @return           the name
   */
  public abstract String getName();

}
