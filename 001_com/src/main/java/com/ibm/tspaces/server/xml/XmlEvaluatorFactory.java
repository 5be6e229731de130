package com.ibm.tspaces.server.xml;

import com.ibm.tspaces.XPathField;
import com.ibm.tspaces.server.util.XMLUtil;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Evaluates the XPath expressions of XPathField templates against the XML
 * documents of the tuples a space holds.  The documents of stored XMLFields
 * (STORE_AS_XML_DOC) are kept parsed in a cache, so a template is matched
 * without parsing them again.
 */
public class XmlEvaluatorFactory {

  private static final XmlEvaluatorFactory _instance = new XmlEvaluatorFactory();

  /** parsed documents by their text, with the number of stored copies */
  private final HashMap _domCache = new HashMap();
  private final HashMap _domCount = new HashMap();

  public static XmlEvaluatorFactory getInstance() {
    return _instance;
  }

  /**
   * @return true if the XPath expression of the field, taken as a boolean,
   *   is true for the document
   * @throws Exception if the document or the expression is invalid
   */
  public synchronized boolean matches(String xml, XPathField field) throws Exception {
    // A document that is not cached is parsed for this call only and is not added. Evaluation runs
    // under the lock, so no two threads read a cached DOM at once.
    Document doc = document(xml);
    Boolean result = (Boolean) XPathFactory.newInstance().newXPath()
        .evaluate((String) field.getValue(), doc, XPathConstants.BOOLEAN);
    return result.booleanValue();
  }

  /** Parses the document and keeps it while a stored tuple holds it. */
  public synchronized void addToDOMCache(String xml) throws Exception {
    // The text is parsed before the maps change, so a parse failure leaves the count as it was.
    Document doc = parse(xml);
    Integer count = (Integer) _domCount.get(xml);
    _domCache.put(xml, doc);
    // For example, adding the same text twice gives a count of 2. The first removal leaves 1, and
    // the second drops the document.
    _domCount.put(xml, new Integer(count == null ? 1 : count.intValue() + 1));
  }

  /** Forgets the document when no stored tuple holds it any more. */
  public synchronized void removeFromDOMCache(String xml) {
    Integer count = (Integer) _domCount.get(xml);
    if (count == null || count.intValue() <= 1) {
      _domCache.remove(xml);
      _domCount.remove(xml);
    } else {
      _domCount.put(xml, new Integer(count.intValue() - 1));
    }
  }

  private synchronized Document document(String xml) throws Exception {
    Document doc = (Document) _domCache.get(xml);
    return (doc != null) ? doc : parse(xml);
  }

  /** Blanks before the XML declaration are allowed. */
  private static Document parse(String xml) throws Exception {
    // The cache key is the untrimmed text, but the parser sees it trimmed.
    return XMLUtil.createDocument(new InputSource(new StringReader(xml.trim())));
  }
}
