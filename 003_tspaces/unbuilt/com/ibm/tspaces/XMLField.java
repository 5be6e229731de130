package com.ibm.tspaces;

import java.io.Serializable;
import java.util.Vector;

/**
 * XMLField.java - Subclasses TSpaces Field class and maintains and XML value.  
 */

/* ********************************************************************************
* This Field will be used to capture XML string representations, its root tuple and
* the results of an XQuery or Query operation on the XML document, where the document 
* is presented as XML property elements in the root tuple. 
************************************************************************************/
public class XMLField extends Field implements Serializable {
  static final long serialVersionUID = -5363440968100495615L;
	/**
	 * Field carrying an XML string plus its root tuple ID and query results.
	 */
	public static final int FIELDTYPE			= 1;

	TupleID  _rootTuple				= null	;
	Vector   _queryResult			= null;

	static Class stringClass;

    public XMLField(XMLField old_) throws TupleSpaceException {
    	super(old_);
    	_rootTuple = old_.getRootTuple();
		// The copy constructor shares the query result Vector with old_ instead of copying its
		// elements.
		_queryResult = old_.getQueryResult();
    }

    //Constructor when only value given. Name is the empty string.
    public XMLField(String XMLStr_) throws TupleSpaceException
	{
    	// The class literal is cached in stringClass and loaded lazily on first use.
    	super(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), XMLStr_);
	}

    //Constructor when a name is given for the Field.
    public XMLField(String name_, String XMLStr_) throws TupleSpaceException
    {
    	super(name_, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), XMLStr_);
    }

    public Vector getQueryResult() {
	return(_queryResult);
    }

    public TupleID getRootTuple() {
	return(_rootTuple);
    }

    public void setQueryResult(Vector Oh_well_) {
	_queryResult = Oh_well_;
    }

    public void setRootTuple(TupleID root_) {
	_rootTuple = root_;
    }


    /**
     * A missing class becomes NoClassDefFoundError, an unchecked error, so the constructors need
     * no extra throws clause.
     */
    static Class loadClass(String class_) {
		try {
	    	return Class.forName(class_);
		} catch (ClassNotFoundException cnf) {
	    	throw new NoClassDefFoundError(cnf.getMessage());	
		}
    }
    public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("XMLField: [");

		/* Print NAME if present. */
		if (theName != null) {
			sb.append(new StringBuffer(String.valueOf(theName)).append(": ").toString());
		}
        /* Handle FORMAL. */
		if (isFormal) {
			sb.append("Formal");
        }
		/* Handle NULL value. */
		else {
	    	if (theValue == null) {
				sb.append(" null ");
			}
	    /* Output VALUE with delimiters. */
			else {
           		// Assumes the value is a String, as the constructors store; any other value type
           		// would throw ClassCastException.
           		String display = (String)theValue;
		    	int l = display.length();
		    	if (l > 100) {
					// Values longer than 100 characters are shortened to the first 79, " ... " and
					// the last 20, e.g. 150 chars become 104.
					display = new StringBuffer(String.valueOf(display.substring(0,79))).append(" ... ").append(display.substring(l-20)).toString();
				}
				// get rid of carriage returns and line feeds in the data
	    		display = display.replace('\r', ' ');
				// Line breaks are replaced with spaces so the output stays on one line.
				display = display.replace('\n', ' ');

	    		sb.append(new StringBuffer("\"").append(display).append("\"").toString());
	    	}
		}
		TupleID tid = getRootTuple();
		if (tid != null) 
	    	sb.append(new StringBuffer(" root=").append(tid).toString());
		Vector v = getQueryResult();
		if (v != null) 
	   		sb.append(new StringBuffer(" query=").append(v).toString());
		sb.append(" ]");

	return(sb.toString());


    }
}
