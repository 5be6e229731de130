package com.ibm.tspaces;

import java.io.Serializable;
import java.util.Vector;

//======================================================================
/**
 * A class that stores an XML document as a field in a tuple. When used as
 * a field in a tuple, the document is indexed in its entirety or in parts
 * for XPath style query into the document. The indexing strategy is
 * defined by the storage attribute of the field: STORE_AS_XML_DOC or
 * STORE_AS_TUPLE_TREE .
 * <p>
 * This class should be instantiated in the constructor of the
 * <code>Tuple</code> or as a field in the template of the
 * <code>Tuple</code> like this:
 * <pre>
 *   XMLField xmlAreaCode = new XMLField("212");
 *   xmlAreaCode.setStorageMethod(XMLField.STORE_AS_TUPLE_TREE);
 *   Tuple t = new Tuple("RegisteredPhones", xmlAreaCode);
 *   ts.write(t);
 * </pre>
 * This instructs the Tuple Space the format in which to store the objects
 * and how to match them in read and take operations.
 * </p>
 *
 * @see Tuple
 */
//======================================================================
public class XMLField extends Field implements Serializable {

  /**
   * The same serialVersionUID value as the XMLDocField and XMLTreeField subclasses; each class is
   * versioned separately.
   */
  static final long serialVersionUID = -5363440968100495615L;

  /** contant representing field type */
  public static final int FIELDTYPE = 1;

  /**
   * Store the field in an optimized format. The XML document is
   * broken up into parts and indexed separately. For example, the
   * XML fragment <code><Employees><Employee>Joe</Employee><Employment>Engineer</Employment></Employees></code>
   * would store <code>Employees</code>, <code>Employee</code>,
   * <code>Joe</code>, <code>Employment</code>, and
   * <code>Engineer</code>. This uses the so-called Multiple Tuple
   * or Tree storage methodology. 
   */
  public final static int STORE_AS_TUPLE_TREE = 1;

  /**
   * Store the field as an XML document. The entire document is stored,
   * which emulates the behavior of a file system.
   */
  public final static int STORE_AS_XML_DOC = 2;

  /**
   * Not referenced; the static block below sets the default.
   */
  private final static int DEF_STORAGE_METHOD = STORE_AS_TUPLE_TREE;

  private final static String XML_MODE_DOM = "dom";

  /// Default storage type, one of STORE_AS_TUPLE_TREE, STORE_AS_XML_DOC
  static int defStorageMethod;

  static {
    // Only the value "dom", in any letter case, selects document storage. A missing or other value
    // gives tree storage.
    String prop = System.getProperty("com.ibm.tspaces.defXmlMode");
    // Read once at class load. Later changes to the property have no effect, but
    // setDefaultStorageMethod can still change the default.
    defStorageMethod = XML_MODE_DOM.equalsIgnoreCase(prop) ? STORE_AS_XML_DOC : STORE_AS_TUPLE_TREE;
  }


  /// The storage type of this field
  int storageMethod = defStorageMethod;

  /// Root tuple of the XML on the server. Used internally.
  TupleID _rootTuple = null;

  /// Query result of the XML query on the server. Applies to template only.
  Vector _queryResult = null;

  /**
   * Create an XMLField with an XML document string. The storage method is
   * the default storage method.
   * 
   * @param XMLString The XML document string to be stored in the field.
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLField(String XMLString)
      throws TupleSpaceException {
    super(String.class, XMLString);
  }

  /**
   * Create a named XMLfield with an XML document string. The storage method is
   * the default storage method.
   *
   * @param fieldName The name of the field.
   * @param XMLString The XML document string to be stored in the field.
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLField(String fieldName, String XMLString)
      throws TupleSpaceException {
    super(fieldName, String.class, XMLString);
  }

  /**
   * Create an XMLField containing a byte array representing an XML document. 
   * The storage method is the default storage method.
   *
   * @param bytes This byte array representing an XML document string.
   *        The array must be encoded using "utf-8" encoding.
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLField(byte[] bytes)
      throws TupleSpaceException {
    super(byte[].class, bytes);
  }

  /**
   * Create a named XMLField containing a byte array representing an XML document. 
   * The storage method is the default storage method.
   *
   * @param fieldName The name of the field.
   * @param bytes This byte array representing an XML document string. 
   *        The array must be encoded using "utf-8" encoding
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLField(String fieldName, byte[] bytes)
      throws TupleSpaceException {
    super(fieldName, byte[].class, bytes);
  }

  /**
   * Create a new XMLField from the provided one.  
   * This is a 'copy constructor' which provides for the
   * creation of different objects with the same relevant values.
   * of a Tuple Field.
   *
   * @param oldField The Field object from which to get values
   *                  for construction of new XMLField.
   */
  public XMLField(XMLField oldField)
      throws TupleSpaceException {

    // The storage method is copied from oldField.
    super((Field)oldField);
    storageMethod = oldField.getStorageMethod();
    _rootTuple = oldField.getRootTuple();
    // The query result Vector is shared with oldField, not cloned.
    _queryResult = oldField.getQueryResult();

  }

  /**
   * Gets the TupleID of the root tuple (zero tuple) for the XML field. 
   * All paths in this field are stored below this tuple. 
   * This method is applicable for the TupleSpaceServer implementation only.
   * For internal use.
   *
   * @return <code>TupleID</code> The TupleID of the root (zero) tuple.
   *
   */
  public TupleID getRootTuple() {
    return (_rootTuple);
  }

  /**
   * Sets the TupleID for the root tuple (the zero tuple). All objects stored
   * in this XML field will be stored under the root tuple. For internal use.
   *
   * @param root Set TupleID of the zero tuple, the root of all objects stored
   *                  with the XML field.
   */
  public void setRootTuple(TupleID root) {
    _rootTuple = root;
  }

  /**
   * Gets the result of a query in an XML template field. This method
   * is applicable to the TupleSpaceServer implementation only. For 
   * internal use.
   *
   * @return <code>Vector</code> The returned query result 
   *                  
   */
  public Vector getQueryResult() {
    return (_queryResult);
  }

  /**
   * Sets the result of an XML query. For internal use.
   *
   * @param queryResult The query result returned to the client on a read, take, 
   *               readIfExists, takeIfExists and takeDone. This is a vector 
   *               of XMLFields.
   */
  public void setQueryResult(Vector queryResult) {
    _queryResult = queryResult;
  }

  private static boolean isValidStorageMethod(int stMethod) {
    return (stMethod == STORE_AS_XML_DOC) || (stMethod == STORE_AS_TUPLE_TREE);
  }

  /**
   * Set the default storage type of an XML field.
   *
   * @param stMethod The default storage method, one of STORE_AS_TUPLE_TREE
   *        or STORE_AS_XML_DOC
   */
  public static void setDefaultStorageMethod(int stMethod) {
    // Accepts only the two defined constants, 1 and 2.
    if (!isValidStorageMethod(stMethod))
      throw new IllegalArgumentException("Invalid storage method indicator: " + stMethod);

    defStorageMethod = stMethod;
  }

  /**
   * Sets the storage method for this XMLField. 
   *
   * @param stMethod Storage method: XMLField.STORE_AS_TUPLE_TREE or
   *                      XMLField.STORE_AS_XML_DOC.
   */
  public void setStorageMethod (int stMethod) {
    if (isValidStorageMethod(stMethod))
      storageMethod = stMethod;
    else
      throw new IllegalArgumentException("Invalid storage method indicator: " + stMethod);
  }

  /**
   * Gets the storage method for this XML Field.
   *
   * @return <code>int</code> The storage method of the XML field
   *          XMLField.STORE_AS_TUPLE_TREE or XMLField.STORE_AS_XML_DOC 
   */
  public int getStorageMethod() {
    return (storageMethod);
  }

  
  /**
   * Returns a string representation of the object.
   * @return  String representation of the object. 
   *  
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("XMLField: [");
    if (theName != null)
      sb.append(theName + ": ");
    if (isFormal)
      sb.append("Formal");
    else
      if (theValue == null)
        sb.append(" null ");
      else {
        String display;

        if (theValue instanceof byte[]) {
          // Uses the platform charset, not UTF-8, so non-ASCII text may show garbled. This affects
          // display only.
          display = new String((byte[])theValue);
        } else
          display = (String)theValue;

        // Text over 100 characters keeps the first 79 and last 20 characters with " ... " between;
        // a 150-character value shows as 104 characters.
        int l = display.length();
        if (l > 100) {
           display =
             display.substring(0, 79) + " ... " +
             display.substring(l - 20);
        }

        // Line breaks are flattened so the whole field prints on one log line.
        display = display.replace('\r',' ');
        display = display.replace('\n',' ');
        sb.append( "\"" + display + "\"");
      }

    TupleID tid = getRootTuple();
    if (tid != null)
      sb.append(" root=" + tid);

    Vector v = getQueryResult();
    if (v != null)
      sb.append(" query=" + v);

    sb.append(" ]");

    return (sb.toString());
  }
}
