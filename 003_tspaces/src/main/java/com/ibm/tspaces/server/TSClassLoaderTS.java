package com.ibm.tspaces.server;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import java.util.Enumeration;
import java.util.Hashtable;

/** 
 * This class is a single tuplespace on the server which contains all
 * active classes for this tuplespace server.
 */
public class TSClassLoaderTS implements Runnable, Callback {

	String _tsName			= "classes";
	TupleSpace	_ts			= null;
	/**
	 * Maps class name to class bytes. It is filled by the scan in run() and by the Write callback,
	 * which may run on different threads.
	 */
	Hashtable				_classes	= new Hashtable();

	/**
	 * The constructor only records the name. The space itself is opened later by run().
	 */
	public TSClassLoaderTS(String tsName_) {
		try {
			_tsName = tsName_;
			System.out.println("TSClassLoaderTS for "+_tsName);
		} catch (Exception e) {
			System.out.println("TSClassLoaderTS failed to access Space "+_tsName);
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.tspaces.Callback#call(java.lang.String, java.lang.String, int, com.ibm.tspaces.SuperTuple, boolean)
	 */
	public boolean call(
		String eventName,
		String tsName,
		int seqNum,
		SuperTuple tuple,
		boolean isException) {
			System.out.println("TSClassLoaderTS.call: "+eventName+";"+tuple);
			try {
				if (!isException) {
					String classname = (String)tuple.getField(0).getValue();
					byte[] bytes = (byte[])tuple.getField(1).getValue();
					// A later write with the same class name replaces the earlier bytes.
					_classes.put(classname,bytes);
				} else {
					System.out.println("TSClassLoaderTS.call recieved Exception");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
	}

	/**
	 * Loads a class by name, turning a missing class into a
	 * NoClassDefFoundError.
	 */
	
	static Class stringClass;
	static Class byteArrayClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}


	/**
	 * return the bytes of a class received from this tuplespace,
	 * or null if the class is not known.
	 */
	public byte[] loadClassBytes(String className) {
		System.out.println("loadClassBytes: className="+className);


		// Only the in-memory map is consulted. Until run() has scanned the space or a Write event
		// has arrived, every lookup returns null.
		byte[] result = (byte[])_classes.get(className);
		if (result == null) {
			System.out.println("TSClassLoaderTS.loadClassBytes: Class "+className+" not found");
		}

		return result;
	}
	/**
	 * return a class that was stored in this tuplespace.
	 * The classes are stored and retrieved intact with no 
	 * additional fields or information, specifically
	 * the code is in tuple.get(1).getValueAsObject()
	 */
	public byte[] oldloadClassBytes(String className) {
		System.out.println("loadClassBytes: className="+className);
		try {
			// Always return null if the classloader is not yet started
			if (_ts == null) {
				return null;
			}
			SuperTuple tuple = null;
				// Matches the exact class name with any byte[] second field. "[B" is the JVM name
				// of byte[], resolved once and cached.
				Tuple template = new Tuple(	
						className,
						new Field(byteArrayClass != null ? byteArrayClass :
							(byteArrayClass= classForName("[B"))));
			// Get the actual tuple out
			tuple = _ts.read(template);
			System.out.println("loadClassBytes: tuple="+tuple);
			if (tuple == null) {
				return null;
			}
			byte[] result = (byte[])tuple.getField(1).getValue();
			return result;
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			return null;
		}

	}


	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			// block the classloaderTS until the tuplespace server is started.
			while (true) 
			{
				System.out.println("TSClassLoaderTS.run() waiting to start");
				// Polls once a second for as long as it takes. If the server never starts, this
				// thread never gets past here.
				Thread.sleep(1000);
				if (TSServer.getRef() != null)
				{
					break;
				}
			} 

			System.out.println("TSClassLoaderTS.run() for "+_tsName);
			_ts = new TupleSpace(_tsName);
			Tuple template = 
					new Tuple(	new Field(stringClass != null ? stringClass :
						(stringClass = classForName("java.lang.String"))),
							new Field(byteArrayClass != null ? byteArrayClass :
								(byteArrayClass= classForName("[B"))));
			// Registering before the scan means a class written between the two steps is still
			// seen. A class seen both ways is simply put twice.
			_ts.eventRegister("Write",template,(Callback)this,true);
			// scan returns one tuple whose fields each wrap one matching tuple.
			Tuple classes = _ts.scan(template);
			for (Enumeration e = classes.fields(); e.hasMoreElements(); ) {
				Field f = (Field)e.nextElement();
				Tuple tuple = (Tuple)f.getValue(); 
				String classname = (String)tuple.getField(0).getValue();
				byte[] bytes = (byte[])tuple.getField(1).getValue();
				_classes.put(classname,bytes);
			}


		} catch (Exception e){
			// There is no retry. The map keeps whatever was loaded before the failure.
			System.out.println("TSClassLoaderTS failed to access Space "+_tsName);
			e.printStackTrace();
		}
	}



}
