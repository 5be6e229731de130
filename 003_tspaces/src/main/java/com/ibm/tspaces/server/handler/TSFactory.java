package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.SystemTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.TS;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Abstract class that takes a SuperTuple (whose fields must match ({SERVERCOMMANDSTRINGCLASS,SUPERTUPLECLASS}) along with a write/read lock and performance the 
 * necessary access returning the necessary results as a Tuple. 
 * All read and write access to the TupleSpace should occur through the 
 * TupleSpace.command method.
 *
 * The design for factory is as follows:
 * 
 * Each Factory is linked to only one other Factory via an instance of a handler,
 * this link will be called the Lower Level Factory. Each factory may also retrieve
 * the name of its Lower Level Factory. At the very end of the chain should be one
 * which can handle all requests and forward all of them to its Lower Level Factory. 
 * Currently, this one will be the TupleSpace factory.
 *
 * The factories will be setup in a chain so that the TupleSpace factory will always be 
 * the last one.
 *
 * Administrator interface should have the ability to set up a new factory and attach
 * it to the correct Lower Level Factory. This may imply adding handlers and reconfiguring
 * existing handlers to reroute previous calls to the new factory which can then choose
 * to handle a certain subset of those calls. 
 *
 * NOTE: a problem is that we might get into a bad interaction between subsystems when
 * one of the interested sub-systems does not respond correctly to this re-alignment
 * and as a result the entire call sequence may break down after a short period of time
 * or an erroneous command could be done. It will certainly cause inconsitent handling.
 */
public abstract class TSFactory {
  //--------------------------------------------------------------------------------------------
  /** This field will point to the next factory in the chain. A forward handles call
   * and factory getHandlers method will almost always result in a call to the next
   * factory if it exists. */
	protected TSFactory nextFactory = null;

  //-----------------------------------------------------------------------
  //Vector.  private Handler records
  //-----------------------------------------------------------------------
	private Vector handlerRecs = new Vector();

  //-----------------------------------------------------------------------
  /** Associate the command name with a Handler class. 
      The method getHandler will check this table first and then decide to 
      send the request onto the downstream factory or not.
      */
	protected Hashtable handlerTable = new Hashtable();


  //--------------------------------------------------------------------------------------------
  /** Constructor. */
	protected TSFactory() {}

  //--------------------------------------------------------------------------------------------
  /** This method should add the handler to the configuration of this factory and then 
	*attempt to make its interface available to the entire server
	* by recording it in the system tuple space. */
	public Tuple addHandler(
		String handlerName,
		String handlerClassName,
		byte[] jarFile,
		TS theTS)
		throws TSFactoryException, LMAbortedException {
		TSHandler handler =
			(TSHandler) instantiateClass(handlerClassName, jarFile);
		handle(handlerName, handler);
		try {
                    // store new ADDHANDLER record into the system tuple space.
                    SuperTuple tuple = null;
                    tuple = new SystemTuple("HandlerData",handlerName,getName());
                    theTS.command("Write",tuple,null, null,"SuperUser");
                    return new Tuple(handlerName);

		} catch (TupleSpaceException e) {
			throw new TSFactoryException(e.getMessage());
		}
	}


  //--------------------------------------------------------------------------------------------
  /** Find out whether it makes sense to try to attach this factory to who */
  public boolean canAttach(TSFactory who) {
    return true;
  }

  //--------------------------------------------------------------------------------------------
  /** Return the listing of known command strings */
  public Enumeration getCommands() {
    return handlerTable.keys();
  }

  //--------------------------------------------------------------------------------------------
  /** This method should retrieve the handler that will handle it */
	public TSHandler getHandler(String cmdString, SuperTuple argTuple)
		throws TSFactoryException {
		TSHandler handler = (TSHandler) handlerTable.get(cmdString);
		if ((handler != null) && handler.handles(cmdString, argTuple))
			return handler;
		if (nextFactory != null) handler = nextFactory.getHandler(cmdString, argTuple);
		if (handler != null) return handler;
		throw new TSFactoryException("TSFactoryNoHandler", getName(), cmdString);
	}

  //--------------------------------------------------------------------------------------------
	public Vector getLowerLevelHandlers(String cmdString, SuperTuple argTuple) {
		Vector others = null;
		if (nextFactory != null) {
			others = nextFactory.getLowerLevelHandlers(cmdString, argTuple);
		} else {
			others = new Vector();
		}
		TSHandler myHandler = (TSHandler) handlerTable.get(cmdString);
		if (myHandler != null) {
			others.addElement(myHandler);
		}
		return others;
	}

  //--------------------------------------------------------------------------------------------
  /* This method should get the name of the factory */
public abstract String getName();

  //--------------------------------------------------------------------------------------------
  /** Register the handler for the given command string in this factory. */
protected final void handle(String cmdString, TSHandler handler) {
    handlerTable.put(cmdString,handler);
  }

  //--------------------------------------------------------------------------------------------
  /** This method should instantiate a class of the handler and pass it up. 
      We created all the classes from a Jar File. */
  public static final Object instantiateClass(String name, byte[] jarFile) 
    throws TSFactoryException {
    Class obClass = null; 
    HandlerClassLoader myClassLoader = new HandlerClassLoader(); 
    try{
	// Extract the byte code and process the classes
	ZipInputStream zipFile = 
	    new ZipInputStream(new ByteArrayInputStream(jarFile));
	ZipEntry entry = zipFile.getNextEntry();
	while(entry != null){
	    // Only class files hold classes, so directories and other entries are skipped
	    if (entry.getName().endsWith(".class")) {
		String entryName = entry.getName().replace('/','.');
		// The class name is the entry name without its suffix
		entryName = entryName.substring(0, entryName.length() - ".class".length());
		// The entry's contents are the class bytes.
		byte [] bytecode = zipFile.readAllBytes();
		// Build the class for this entry.
		myClassLoader.defineAClass(entryName,bytecode,0,bytecode.length);
	    }
	    // Get the next entry in the jar file until null
	    zipFile.closeEntry();
	    entry = zipFile.getNextEntry();
	}
	obClass =  myClassLoader.loadClass(name,true);
	// creates an instance object of the class.
	Object ob = obClass.newInstance();	
	return ob;
    } catch (Exception e) {	    
        e.printStackTrace();
	System.out.println(e.getMessage());
	throw new TSFactoryException("TSCEHandlerCl",name,e.getMessage());
    }
  }

   //--------------------------------------------------------------------------------------------
   /** This command should be called exactly once on a factory to align the factory with
       the downstream factory picture. */
   public final void setNextFactory(TSFactory nextFactory_) throws TSFactoryException {
     if (nextFactory != null) {
       throw new TSFactoryException("AlreadyNextFac",getName(),nextFactory.getName(),nextFactory_.getName());
     }
     nextFactory = nextFactory_;
   }

  /**
	* Records this factory's level in the chain as a FactoryInfo system tuple,
	* then does the same for the factories further down the chain.
	*/
  public final void updateFactoryInfo(int level, TS theTS) {
    try {
      theTS.command("Take", new SystemTuple("FactoryInfo",getName(),Integer.valueOf(level-1)),null,null,"SuperUser");
      theTS.command("Write", new SystemTuple("FactoryInfo",getName(),Integer.valueOf(level)),null,null,"SuperUser");
    } catch (Exception e) {
        e.printStackTrace();
    } 
    if (nextFactory != null) {
      nextFactory.updateFactoryInfo(level+1,theTS);
    }
  }


  /**
   * Class for conveniently grouping together the handler name,
   * handler's byte code, support class names, and their byte codes.
   */
  class HandlerRecord implements Serializable {
    public String _handlerName;
    public byte[] _handlerByteCode;
    public String[] _supportNames;
    public byte[][] _supportByteCodes;

    /**
     * Create a handler record.
     *
     * @param handlerName  name of the handler class to instantiate
     * @param handlerByteCode  Handler's byte code
     * @param supportNames names of the support classes
     * @param supportByteCodes  Array of support byte code
     */
    public HandlerRecord(String handlerName, 
                         byte[] handlerByteCode, 
                         String[] supportNames, 
                         byte[][] supportByteCodes) {
      _handlerName = handlerName;
      _handlerByteCode = handlerByteCode;
      _supportNames = supportNames;
      _supportByteCodes = supportByteCodes;
    }
  }
}
