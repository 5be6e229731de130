package com.ibm.tspaces;

//======================================================================
/**
 * A class that stores an XML document as a field in a tuple. When used as
 * a field in a tuple, the document is indexed in its entirety. It is
 * possible to have an XML Document string field and an XMLTreeField in
 * the same tuple.
 * <p>
 * This class should be instantiated in the constructor of the
 * <code>Tuple</code> or as a field in the template of the
 * <code>Tuple</code> like this:
 * <pre>
 *   public String path_name = "/a/b/c";
 *   Tuple t = new Tuple (path_name, new XMLDocField(xml_doc_string));
 * </pre>
 * This instructs the Tuple Space the format in which to store the objects
 * and how to match them in read and take operations.
 * </p>
 *
 * @see Tuple
 */
//======================================================================
public class XMLDocField extends XMLField {

  /**
   * The same serialVersionUID value as XMLField and XMLTreeField; each class is versioned
   * separately.
   */
  static final long serialVersionUID = -5363440968100495615L;

  /**
   * Create an XMLDocField containing an XML document string. 
   *
   * @param XMLString The XML document string to be stored in the field.
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLDocField(String XMLString)
      throws TupleSpaceException {
    // The superclass sets the default storage method first. init() then forces the document
    // method, and the override below keeps it fixed for this class.
    super(XMLString);
    init();
  }

  /**
   * Create a named XMLDocField containing an XML document string.  
   *
   * @param fieldName The name of the field.
   * @param XMLString The XML document string to be stored in the field.
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLDocField(String fieldName, String XMLString)
      throws TupleSpaceException {
    super(fieldName, XMLString);
    init();
  }

  /**
   * Create an XMLDocField containing a byte array representing an XML document. 
   *
   * @param bytes This byte array representing an XML document string.
   *        The array must be encoded using "utf-8" encoding.
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLDocField(byte[] bytes)
      throws TupleSpaceException {
    super(bytes);
    init();
  }

  /**
   * Create a named XMLDocField containing a byte array representing an XML document. 
   *
   * @param fieldName The name of the field.
   * @param bytes This byte array representing an XML document string. 
   *        The array must be encoded using "utf-8" encoding
   *
   * @exception TupleSpaceException is thrown if the utf-8 encoding is not
   *  supported.
   */
  public XMLDocField(String fieldName, byte[] bytes)
      throws TupleSpaceException {
    super(fieldName, bytes);
    init();
  }

  /**
   * Calls the overridden setStorageMethod; the argument value does not matter, because the
   * override ignores it.
   */
  private void init() {
    setStorageMethod(STORE_AS_XML_DOC);
  }

  /**
   * Because this class by definition indicates a storage method of 
   * XMLField.STORE_AS_XML_DOC, this method call is ignored. 
   * 
   * @param stMethod This parameter is ignored.
   */
  public void setStorageMethod(int stMethod) {
    // Any value, even an invalid one, is accepted silently, unlike XMLField, which throws.
    storageMethod = STORE_AS_XML_DOC;
  }

}
