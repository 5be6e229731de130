package com.ibm.tspaces;

//======================================================================
/**
 * A class that stores an XML document as a field in a tuple. When used as
 * a field in a tuple, the document is indexed in its entirety or in parts
 * for XPath style query into the document. This class always uses the
 * XMLField.STORE_AS_TUPLE_TREE storage method.
 * <p>
 * This class should be instantiated in the constructor of the
 * <code>Tuple</code> or as a field in the template of the
 * <code>Tuple</code> like this:
 * <pre>
 *   public String path_name = "/a/b/c";
 *   Tuple t = new Tuple (path_name, new XMLTreeField(xml_doc_string));
 * </pre>
 * This instructs the Tuple Space the format in which to store the objects
 * and how to match them in read and take operations.
 * </p>
 *
 * @see Tuple
 */
//======================================================================
public class XMLTreeField extends XMLField {

  /**
   * The same serialVersionUID value as XMLField and XMLDocField; each class is versioned
   * separately.
   */
  static final long serialVersionUID = -5363440968100495615L;

  /**
   * Create an XMLTreeField containing an XML document string. 
   *
   * @param XMLString The XML document string to be stored in the field. 
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLTreeField(String XMLString)
      throws TupleSpaceException {
    // The superclass starts with the default method, which may be document storage. init() forces
    // tree storage, and the override below keeps it fixed.
    super(XMLString);
    init();
  }

  /**
   * Create a named XMLTreeField containing an XML document string. 
   *
   * @param fieldName The name of the field.
   * @param XMLString The XML document string to be stored in the field.
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLTreeField(String fieldName, String XMLString)
      throws TupleSpaceException {
    super(fieldName, XMLString);
    init();
  }

  /**
   * Create an XMLTreeField containing a byte array representing an XML document. 
   *
   * @param bytes This byte array representing an XML document string. 
   *        The array must be encoded using "utf-8" encoding
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLTreeField(byte[] bytes)
      throws TupleSpaceException {
    super(bytes);
    init();
  }

  /**
   * Create a XMLTreeField containing a byte array representing an XML document. 
   *
   * @param fieldName The name of the field.
   * @param bytes This byte array representing an XML document string. 
   *        The array must be encoded using "utf-8" encoding
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLTreeField(String fieldName, byte[] bytes)
      throws TupleSpaceException {
    super(fieldName, bytes);
    init();
  }

  /**
   * Calls the overridden setStorageMethod, which ignores its argument.
   */
  private void init() {
    setStorageMethod(STORE_AS_TUPLE_TREE); 
  }

  /**
   * Because this class by definition indicates a storage method of 
   * XMLField.STORE_AS_TUPLE_TREE this method call is ignored.
   * 
   * @param stMethod This parameter is ignored.
   */
  public void setStorageMethod (int stMethod) {
    // Any value, even an invalid one, is accepted silently, unlike XMLField, which throws.
    storageMethod = STORE_AS_TUPLE_TREE;
  }

}
