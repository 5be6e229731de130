package com.ibm.tspaces;

import java.io.Serializable;

/**
	The Configuration tuple is used to configure and
	define options for the TupleSpace configuration.

	@see TupleSpace#in
	@see TupleSpace#inp
	@see TupleSpace#get
	@see TupleSpace#out
	@see TupleSpace#setConfiguration

 */
public class ConfigTuple extends SubclassableTuple implements Serializable {

	/**
	 * Fixed so serialized ConfigTuples still match this class after recompiling. Changing it
	 * breaks reading ones already stored.
	 */
	static final long serialVersionUID = 69090577561380513L;

	/**
	 * Options are looked up by exact field name, so spelling and case must match what setOption
	 * stored.
	 */
	public static final String TSDBTYPE        = "TSDBTYPE";
	public static final String INDEX_FIELD     = "IndexField";
	public static final String PERSISTENCE     = "Persistence";
	public static final String FIFO            = "ResultOrderFIFO";
	public static final String INDEX_UNIQUE    = "Unique";
	public static final String NO_INDEX        = "NoIndex";
	public static final String STRUCT_INDEX    = "Structure Index";
	public static final String TIMESTAMP_INDEX = "TimeStamp Index";

	/**
	 * Constructs a Configuration tuple object with the name "Configuration".
	 */
	public ConfigTuple() {
		try {
			// The configuration name is held as an ordinary field called "Name". setOption("Name",
			// ...) therefore overwrites it.
			Field f1 = new Field("Name","Configuration");
			add(f1);
		} catch (TupleSpaceException tse) {
			Debug.out(tse);
		}
	}

	/**
	 * Constructs a Configuration tuple object with the specified name.
	 * @param name the name of the TupleSpace associated with the 
	 *	configuration
	 */
	public ConfigTuple(String name) {
		try {
			Field f1 = new Field("Name",name);
			add(f1);
		} catch (TupleSpaceException tse) {
			Debug.out(tse);
		}
	}

	/**
	 * Set an option in this TupleSpace's configuration.
	 * @param name	Name of the configuration option.
	 * @param value	Value of the configuration option.
	 *
	 * @see TupleSpace#setConfiguration
	 */
	public void setOption(String name, Serializable value) {
		try {
			Field f;
			try {
				f = getField(name);
			} catch (TupleSpaceException e) {
				f = null;
			}
			// Setting an existing option updates it in place, so each name is added only once by
			// this method.
			if (f == null) {
				// create new field
				f = new Field(name,value);
				add(f);			
			} else {
				// update field value
				f.setValue(value);
			}
		} catch (TupleSpaceException tse) {
			Debug.out(tse);
		}
	}

	/**
	 * Remove an option from this TupleSpace's configuration.
	 * @param name	Name of the configuration option.
	 */
	public void deleteOption(String name) {
		// Removes every field with this name, "Name" included if asked. An unknown name does
		// nothing, and a null name throws NullPointerException.
		for (java.util.Iterator it = iterator(); it.hasNext(); ) {
			if (name.equals(((Field)it.next()).getName()))
				it.remove();
		}
	}

	/**
	 * Get the value of the configuration option.
	 * @param name	name of option
	 * @return	A null return value indicates the option was not set.
	 *		If an option value was returned, it must be cast
	 * 		to the appropriate Java object of primitive such as
	 *		(Boolean), (String), etc. 
	 */
	public Object getOption(String name) {
		// null comes back both when the option is absent and when the lookup fails.
		Object result = null;
		try {
			Field f;
			try { f = getField(name); } catch (TupleSpaceException e) { f = null; }
			if (f != null)
				result = f.getValue();
		} catch (Exception tse) {
			Debug.out(tse);
		}

		return result;
	}

	/**
	 * Get a (boolean) option value for the configuration option with the
	 * specified name.
	 * @param name	name of option
	 * @param optDefault default value for option
	 * @return	option value if found and a boolean
	 */
	public boolean getOptionBoolean(String name, boolean optDefault) {
		boolean result = optDefault;
		try {
			Object resultObj = getOption(name);
			if (resultObj != null) {
				if (resultObj instanceof Boolean) {
				    result = ((Boolean)resultObj).booleanValue();
				} else {
				    Debug.out("ConfigTuple: Option: "+name+" not a Boolean value");
				}
			}
		} catch (Exception tse) {
			Debug.out(tse);
		}
		return result;
	}

	/**
	 * Get a (String) option value for the configuration option with the
	 * specified name.
	 * @param name	name of option
	 * @param optDefault default value for option
	 * @return	option value if found and a String
	 */
	public String getOptionString(String name, String optDefault) {
		String result = optDefault;
		try {
			Object resultObj = getOption(name);
			if (resultObj != null) {
				if (resultObj instanceof String) {
				    result = (String)resultObj;
				} else {
				    Debug.out("ConfigTuple: Option: "+name+" not a String value");
				}
			}
		} catch (Exception tse) {
			Debug.out(tse);
		}
		return result;
	}

	/**
	 * Get a (int) option value for the configuration option with the
	 * specified name.
	 * @param name	name of option
	 * @param optDefault default value for option
	 * @return	option value if found and a int
	 */
	public int getOptionInt(String name, int optDefault) {
		int result = optDefault;
		try {
			Object resultObj = getOption(name);
			if (resultObj != null) {
				if (resultObj instanceof Integer) {
				    result = ((Integer)resultObj).intValue();
				} else {
				    // Unlike the Boolean and String getters, a wrong type reaches the caller as
				    // ClassCastException. In main, getOptionInt("option2", 2) throws, so c3b is
				    // never printed.
				    throw new ClassCastException("ConfigTuple: Option: "+name+" not an Integer value");
				}
			}
		} catch (ClassCastException cce) {
			throw cce;
		} catch (Exception tse) {
			Debug.out(tse);
		}
		return result;
	}

	/**
	 * Testing main
	 */
	public static void main(String[] args) {
		Debug.setDebugOn(true);
		try {
			ConfigTuple ct1 = new ConfigTuple("test");

			ct1.setOption("option1",  new Boolean(true));
			ct1.setOption("option2",  "Option2");
			ct1.setOption("option3", new Integer(5));
			Debug.out("ct1="+ct1);

			Boolean c1 = (Boolean) ct1.getOption("option1");
			Debug.out("c1="+c1);
			String c2 = (String) ct1.getOption("option2");
			Debug.out("c2="+c2);
			int c3 = -1;
			Object o3 = ct1.getOption("option3");
			if (o3 instanceof Integer) {
				c3 = ((Integer)o3).intValue();
			}
			Debug.out("c3="+c3);

			boolean c1a = ct1.getOptionBoolean("option1",false);
			Debug.out("c1a="+c1a);
			String c2a = ct1.getOptionString("option2",null);
			Debug.out("c2a="+c2a);
			int c3a = ct1.getOptionInt("option3",1);
			Debug.out("c3a="+c3a);
			int c3b = ct1.getOptionInt("option2",2);
			Debug.out("c3b="+c3b);
		} catch (Exception e) {
			Debug.out(e);
		}
	}
}
