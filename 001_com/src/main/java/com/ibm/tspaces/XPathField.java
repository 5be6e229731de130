package com.ibm.tspaces;

import com.ibm.tspaces.server.xml.XmlEvaluatorFactory;

import java.io.Serializable;

/**
 * A typed field that is a XPath expression.
 * 
 * Used for matching XMLFields. An XPathField, not being a "real" field, cannot
 * hold an actual value.
 */
public class XPathField extends Field {
	/**
	 * Create an unnamed XPathField based on the specified XPath expression.
	 */
	public XPathField(String xpathExpression) throws TupleSpaceException {
		super(xpathExpression);
	}
	/**
	 * Create a named XPathField based on the specified XPath expression.
	 */
	public XPathField(String name, String xpathExpression) throws TupleSpaceException {
		super(name, xpathExpression);
	}
	
	/**
	 * Clone a XPathField
	 * @param f
	 */
	public XPathField(XPathField f) {
		super(f);
	}
	
	/**
	 * Whether the parameter "matches" the value of this field. The pattern
	 * is an XPathField and cannot hold a value.
	 *
	 * Will match if the pattern matches part of the XML document.
	 *
	 * @param field The Field to be matched.
	 * @return Whether the string matches this field.
	 *
	 * @see com.ibm.tspaces.Field#matches
	 */

	public boolean matches(Field field) {
		// Only an XMLField is evaluated; any other field type is a non-match, never an error.
		if (!(field instanceof XMLField)) 
			return false;

		// A formal XPathField never matches anything.
		if (isFormal()) 
			return false;


		Serializable value = field.getValue();

		if (value instanceof String) {
			String xmlString = (String) value;

			try {
				// Any failure while parsing or evaluating is reported as a non-match, so a
				// malformed document or expression simply fails to match.
				return XmlEvaluatorFactory.getInstance().matches(xmlString, this);
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}
}
