/*
 * Turns an XML document into a tree of tuples in a TSDB store and keeps a handle to the stored
 * root tuple. The constructor parses the bytes into a DOM, sets up an index on the "tupleData"
 * field, and then walks the DOM recursively. Each element and CDATA node becomes its own XMLTuple,
 * which carries an XTuple recording its type, its parent's ID, its attributes and its child IDs.
 * Text directly under an element is joined into that element's "tupleContent" field. After the
 * walk, the root is read back by its ID and kept with the DOCTYPE name.
 */
package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSServerException;
import com.ibm.tspaces.server.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The TupleTree class is used to perform operations on XML documents stored
 * within Tuple Spaces.  
 *
 */
public class TupleTree implements Serializable, TSLogTypes {
  /**
   * Client ID passed to every TSDB read, write, delete and index call this tree makes.
   */
  String clientID = null;
  private XMLTuple root = null;
  private TupleID origTupleID = null;
  private String DTDName = null;
  transient TSDB db = null;

  private final static String _className = "com.ibm.tspaces.xtuples.TupleTree";
  private final static TSLogger _log = TSLogger.getLogger();
/**
 * Create the tuple tree
 * @param xmlDoc the xmlDoc to parse
 * @param db database pointer
 * @param client client id
 * @param timestamp timestamp of the created tuple
 * @param expire expiration time
 * @param origTupleID id of the original tuple
 * @throws TSServerException on errors
 */
  public TupleTree (String xmlDoc, TSDB db, String client, long timestamp, long expire,TupleID origTupleID) throws TSServerException {
     // The string is encoded as UTF-8, which the parser assumes when the document does not
     // declare another encoding, so non-ASCII text survives on any platform.
     this(xmlDoc.getBytes(Charset.forName("UTF-8")), db, client, timestamp,expire,origTupleID);
  }
/**
 * Create the tuple tree
 * @param xmlDoc the xmlDoc to parse
 * @param dbPtr database pointer
 * @param cID client id
 * @param timestamp timestamp of the created tuple
 * @param expire expiration time
 * @param origTID id of the original tuple
 * @throws TSServerException on errors
 */
  public TupleTree (byte[] xmlDoc, TSDB dbPtr, String cID, long timestamp, long expire,TupleID origTID) throws TSServerException {
    // The fields are assigned before parsing because makeTuple reads clientID, db and origTupleID
    // for every tuple it writes.
    clientID = cID;
    db = dbPtr;
    origTupleID = origTID;
    Document d = null;
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(xmlDoc);
      d = XMLUtil.createDocument (new InputSource (bais));
    } catch (Exception e) {
      _log.exception(12801L, TupleTree._className, "<init>", e);      
      throw new TSServerException("XTUP009",e);
    }
    // A parser that returns null without throwing is reported with its own code, separate from a
    // parse exception.
    if (d == null) {
      throw new TSServerException("XTUP010"); 
    }
    // Runs before xmlToTS, so the index request is made before any tuple of this document is
    // written.
    indexSetup(dbPtr,cID);
    root = xmlToTS(d,timestamp,expire);
  } 
  /**
   * Class objects that are loaded on first use by indexSetup and then reused on later calls.
   */
  static Class classJavaLangClass, classXTuple, classConfigTuple;
    /**
     * Builds a template tuple whose fields are the name "tupleData", an XTuple class field, a
     * ConfigTuple field with "NoIndex" set to true, and false, then passes it to indexCreate. Any
     * failure is swallowed and only logged when tracing is on, so construction continues.
     */
    private void indexSetup(TSDB tsdb, String clientid) {
        try {
          // index on the XTuple data field, with indexing switched off
          ConfigTuple noIndex = new ConfigTuple("noIndex");
          noIndex.setOption("NoIndex", Boolean.TRUE);

          Field nameField = new Field("tupleData");     
          Field classField = new Field((classJavaLangClass == null) ? (classJavaLangClass = loadClass("java.lang.Class")) : classJavaLangClass, (classXTuple == null) ? (classXTuple = loadClass("com.ibm.tspaces.xtuples.XTuple")) : classXTuple);
          Tuple it = new Tuple();
          it.add(nameField);
          it.add(classField);
          it.add(new Field((classConfigTuple == null) ? (classConfigTuple = loadClass("com.ibm.tspaces.ConfigTuple")) : classConfigTuple, noIndex));
          it.add(Boolean.FALSE);
    
          tsdb.indexCreate(clientid, it);     

        } catch (Exception e) {
          if (TSLogger.traceOn) {
            _log.exception(8705L, _className, "indexSetup", e);
          }
        }
    }  

  /**
   * Get the root XMLTuple
   * @return root XMLTuple
   */
  public XMLTuple getRoot() { return root;}
  /**
   * Set the root of the tree to be the passed in tuple.
   * The new root must already exist in tuple space.
   * @param newRoot the new root
   * @throws XTupleException on errors
   */
  public void setRoot (XMLTuple newRoot) throws XTupleException {
    // The new root must already have a TupleID, which a tuple receives once it is written.
    if (newRoot.getTupleID() == null) 
      throw new XTupleException("XTUP011");
    root = newRoot;
  } 
  /**
   * Records the DOCTYPE name, which stays null when the document has none. It then stores the tree
   * from the document element downward with a null parent and reads the root back by its returned
   * ID, so the caller gets the stored tuple.
   */
  private XMLTuple xmlToTS(Document d, long timestamp, long expire) throws TSServerException {
    DocumentType dtd = d.getDoctype();
    if (dtd == null) 
      DTDName = null;
    else
      DTDName = dtd.getName();
    Element rootElement = d.getDocumentElement();
    TupleID rootID = null;
    SuperTuple t[] = null;
    try {
      rootID = makeTuple(rootElement,null,timestamp,expire);
    } catch (XTupleException xte) {
     if (TSLogger.traceOn) {
        _log.exception(270849L, TupleTree._className, "xmlToTS", xte);      
     }
     throw new TSServerException("TSDB0002",xte);
    }
    try {
      TupleID ids[] = {rootID};
      t = db.readTuplesById(clientID,ids);
    } catch (Exception e) {
     if (TSLogger.traceOn) {
        _log.exception(270849L, TupleTree._className, "xmlToTS", e);      
     }
     throw new TSServerException("TSDB0002",e);
    }
    return (XMLTuple)t[0];
  }
  /**
   * Writes one DOM node as a tuple and returns its ID. Element nodes recurse over their children,
   * and CDATA and text nodes become leaves. Any exception, including one from a null origTupleID,
   * is wrapped as XTUP012, and any other node type ends in XTUP013.
   */
  private TupleID makeTuple(Node e, TupleID parent,long timestamp, long expire) throws XTupleException {
    if (TSLogger.traceOn) {
      _log.text(1056769L,TupleTree._className,"makeTuple", "MAKING TUPLE: (" +e.getNodeName() + ")");
    }
    short eType = e.getNodeType();
    XMLTuple t = new XMLTuple(); 
    XTuple xt = new XTuple(this,db,clientID);
    TupleID currTupleID = null;
    try {
      t.setExpire(expire);
      t.setTimeStamp(timestamp);
      // Every tuple of the tree carries the same origTupleID value, which ties it to the source
      // tuple.
      t.add(new Field("origTupleID",origTupleID.getID()));
      if (eType == Node.ELEMENT_NODE) 
      {
           xt.setTupleType(XTuple.ELEMENT_TUPLE);
           t.add("tupleName", ((Element)e).getTagName());
           if (TSLogger.traceOn) {
             _log.text(1056769L,TupleTree._className,"makeTuple", "ADDED Tuplename for: "+e.getNodeName()); 
           }
           xt.setParentTuple(parent);
           NamedNodeMap nnm = e.getAttributes();
           int i,j;
           j = nnm.getLength();
           // Attributes are copied into the XTuple in NamedNodeMap order, and setAttribute
           // replaces an earlier entry with the same name.
           for(i=0;i<j;i++) {
               Attr a = (Attr)nnm.item(i);
               xt.setAttribute(a.getName(),a.getValue());
               if (TSLogger.traceOn) {
                  _log.text(1056769L,TupleTree._className,"makeTuple", "Adding attribute: "+a.getName()); 
               }
            }
            t.add(new Field("tupleData", Class.forName("com.ibm.tspaces.xtuples.XTuple"), xt));
            // The element is written before its children so that currTupleID exists and can be
            // passed to them as their parent ID.
            currTupleID = db.writeTuple(clientID,t);
            if (TSLogger.traceOn) {
               _log.text(1056769L,TupleTree._className,"makeTuple", "Insertion Done: "+t.getTupleID().getID());
            }
            Vector children = getChildren((Element)e);
            // A childless element returns here, so its tuple has no "tupleContent" field at all.
            // An element whose children are all markup gets an empty string there instead.
            if (children.isEmpty()) 
                return currTupleID;
            Enumeration enu = children.elements();
            Node childPtr;
            int k;
            String textfield = "";
            while(enu.hasMoreElements()) {
                childPtr = (Node)enu.nextElement();
                k = childPtr.getNodeType();
                // Text pieces are joined in order across intervening elements. For example,
                // <a>x<b/>y</a> gives "a" the content "xy" and one child tuple for "b". Text nodes
                // under an element never become TEXT tuples of their own.
                if (k == Node.TEXT_NODE) 
                {
                    textfield += childPtr.getNodeValue();
                }
                else if ((k == Node.CDATA_SECTION_NODE) || (k == Node.ELEMENT_NODE))
                {
                   // The recursive call returns a TupleID, so the TupleID overload of appendChild
                   // records the child in document order.
                   xt.appendChild(makeTuple(childPtr,currTupleID,timestamp,expire));
                }
           }
           // delete old tuple and write it again with the collected text content
           TupleID[] tids = {t.getTupleID()};
           db.deleteTuplesById(clientID,tids);
           t.add("tupleContent", textfield);
           db.writeTuple(clientID,t);
           if (TSLogger.traceOn) {
              _log.text(1056769L,TupleTree._className,"makeTuple", "Update Done: "+t.getTupleID().getID());
           }
           return currTupleID;
        }
        else /* cdata */ 
        if (eType == Node.CDATA_SECTION_NODE) 
        {
           xt.setTupleType(XTuple.CDATA_TUPLE);
           xt.setParentTuple(parent);
           // CDATA and text leaves add the XTuple through the plain add(name, value) form, unlike
           // the explicit class field used for elements.
           t.add("tupleName", "CDATA");
           t.add("tupleData", xt);
           t.add("tupleContent",e.getNodeValue());
           currTupleID = db.writeTuple(clientID,t);
           if (TSLogger.traceOn) {
              _log.text(1056769L,TupleTree._className,"makeTuple", "Insertion Done: "+t.getTupleID().getID());
           }
           return currTupleID;
        }
        else /* text */
        if (eType == Node.TEXT_NODE) 
        {
           xt.setTupleType(XTuple.TEXT_TUPLE);
           xt.setParentTuple(parent);
           t.add("tupleName", "TEXT");
           t.add("tupleData", xt);
           t.add("tupleContent",e.getNodeValue());
           currTupleID = db.writeTuple(clientID,t);
           if (TSLogger.traceOn) {
              _log.text(1056769L,TupleTree._className,"makeTuple", "Insertion Done: "+t.getTupleID().getID());
           }
           return currTupleID;
        }
    } catch(Exception ex) {
     if (TSLogger.traceOn) {
        _log.exception(270849L, TupleTree._className, "makeTuple", ex);      
     }
     throw new XTupleException("XTUP012",ex);
    }
    throw new XTupleException("XTUP013");
  }
  private TAttr makeTAttr(Attr att) {
    return new TAttr(att.getName(), att.getValue()); 
  }
 public String getDTDName() {
	return DTDName;
 } 
 
  /**
   * Counts every child node, including whitespace-only text, so the count can exceed
   * getChildren(e).size(). For example, "<a> <b/> </a>" gives 3 here but 1 there.
   */
  public static int numChildren (Element e) {
    Node ptr = null;
    if ((ptr = e.getFirstChild()) == null) 
      return 0;
    int i = 1;
    while ((ptr = ptr.getNextSibling()) != null) i++;
    return i;
  }
 
  /**
   * Returns the child nodes in document order, dropping text nodes that are only whitespace. The
   * first child is checked before the sibling loop because the loop only advances from it.
   */
  public static Vector getChildren (Element e)
    {
        Node node,spare;
        node = spare = null;
	if ((node = e.getFirstChild()) == null) 
          return new Vector();
        Vector children = new Vector();
        
        if (node.getNodeType() != Node.TEXT_NODE)
           children.addElement(node);
        else
        if (!ignorable(node))
           children.addElement(node);
        
	while ((node = node.getNextSibling()) != null) 
        {
          if (node.getNodeType() != Node.TEXT_NODE) 
          {
            children.addElement(node);
          } 
          else 
          if (!ignorable(node)) 
          {
            children.addElement(node);
          }
       }
       return children;
    }  
    private static boolean ignorable (Node e){     
       String temp = e.getNodeValue();
       // A text value counts as ignorable when trimming leaves nothing. For example, "\n  " is
       // ignorable and " x " is not.
       return (temp.trim().length() == 0);
    }

    public String toString() {
    String out = "TupleTree: ";
    // Relies on root having been set, which the constructors do through xmlToTS.
    out += "ClientID: " + clientID + " RootTuple: " + root.getTupleID().getID();
    return out;
  }  
    /**
     * Load the named class
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
    
}
