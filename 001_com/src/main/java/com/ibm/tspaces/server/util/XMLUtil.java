package com.ibm.tspaces.server.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Parses XML documents for the server.
 */
public class XMLUtil {

  /** @return true if an XML parser is available */
  public static boolean isXMLSupported() {
    try {
      // A builder is made only to test the factory; any exception means no XML support.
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
    // A new builder is made for each call because a DocumentBuilder is not guaranteed thread-safe.
    // The default factory is not namespace-aware.
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    // external entities and DTDs are never fetched; they resolve to empty content
    builder.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    return builder.parse(source);
  }
}
