package com.ibm.tspaces.server.util;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses XML documents for the server.
 */
public class XMLUtil {

  /** @return true if an XML parser is available */
  public static boolean isXMLSupported() {
    try {
      DocumentBuilderFactory.newInstance().newDocumentBuilder();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * @return the parsed document
   * @throws Exception if the source cannot be read or is not well-formed XML
   */
  public static Document createDocument(InputSource source) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
  }
}
