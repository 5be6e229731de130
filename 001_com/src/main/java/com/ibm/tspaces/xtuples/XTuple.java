package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

  /**
   * An XTuple is a tuple that represents an element or attribute of an
   * XML document.  An XTuple contains parent and child tuple identifiers
   * in order to allow a SuperTuple to be used with the XML methods.
   * Note that the root tuple will have a null parent.
   *
   */
public class XTuple  implements Serializable, TSLogTypes
{

  /**
   * XTuples are serialized into stored tuples. Changing this value breaks reading tuples written
   * with the current one.
   */
  static final long serialVersionUID = -7046454310402069602L;

  /**
   * These three values are the only ones setTupleType accepts and getTupleType returns.
   */
  public final static int CDATA_TUPLE = 0;
  public final static int ELEMENT_TUPLE = 1;
  public final static int TEXT_TUPLE = 2;

  Vector attributes;
  TupleTree thisTree;
  Vector childTuples;
  TupleID parentTuple;
  /**
   * -1 means no type has been set yet, and getTupleType throws XTUP006 until one is.
   */
  int tupleType = -1;
  /**
   * Not serialized, so an instance read back from a stored tuple has a null db until one is
   * assigned.
   */
  transient TSDB db = null;

  /*
   * Used internally to generate a new empty XTuple.
   * 
   * @param tt TupleTree object.
   * @param dbPtr Pointer to internal TSDB object.
   * @param cID Client ID.
   */
   public XTuple (TupleTree tt, TSDB dbPtr, String cID) {
    attributes = new Vector();
    thisTree = tt;
    childTuples = new Vector();
    parentTuple = null;
    db = dbPtr;
   }

   /**
    * Reads one tuple by ID with a null client ID.
    */
   private SuperTuple getTuple(TupleID tupleID) {
       SuperTuple t[] = null;
       try {
           TupleID ids[] = { tupleID };
           t = db.readTuplesById(null, ids);
       } catch (Exception e) {
           TSLogger.getLogger().exception(12801L, "com.ibm.tspaces.xtuples.XTuple",
                   "getTuple", e); 
       }
       return t[0];
   }    
     
 
   /**
    *  Get the tuple tree that this tuple belongs to.
    */    
   public TupleTree getTupleTree (){
    return thisTree;
   }

   /**
    * Get the child tuples of this XTuple.
    *
    * @return a vector of child tuples.
    */
   public Vector getChildTuples (){
    Vector retVect = new Vector();
    TupleID tid;
    Enumeration e = childTuples.elements();
    while (e.hasMoreElements()) {
      tid = (TupleID)e.nextElement();
      retVect.addElement(getTuple(tid));
    }
    return retVect;
   }
   /**
    * Get the child tuple identifiers of this XTuple.
    *
    * @return a vector of tuple IDs
    */
   public Vector getChildTupleIds() {
     // A shallow copy: adding to or removing from the returned Vector leaves this XTuple
     // unchanged.
     return (Vector)childTuples.clone();
   }

   /**
    *  Return the first child of this XTuple.
    * 
    * @return the first child tuple.
    */
   public SuperTuple getFirstChild() {
    if (childTuples.isEmpty()) return null;
    return getTuple((TupleID)childTuples.elementAt(0));
   }

   /** 
    *  Return the last child of this XTuple.
    *
    * @return the last child tuple.
    */
   public SuperTuple getLastChild() {
    if (childTuples.isEmpty()) return null;
    return getTuple((TupleID)childTuples.elementAt(childTuples.size()-1));
   }

   /** 
    * @return true if this XTuple has children
    */
   public boolean hasChildTuples() {
   return !childTuples.isEmpty();
  }

   /** 
    *  Insert a child tuple before the specified ref Child
    *
    *  @param newChild the child Tuple to insert.
    *  @param refChild the child tuple to insert the new tuple before.
    *  @return true if successful.
    */
   public boolean insertBefore(SuperTuple newChild, SuperTuple refChild)	
   {
    int i;
    if (( i = childTuples.indexOf(refChild.getTupleID())) < 0) return false;
    childTuples.insertElementAt(newChild.getTupleID(),i);
    return true;
   }

   /**
    * Append a child tuple to this XTuple's child tuple vector.
    *
    * @param newChild new child tuple to add to this XTuple's child tuple vector.
    */
   public void appendChild(SuperTuple newChild){
    // Does not check whether the ID is already present.
    childTuples.addElement(newChild.getTupleID());
   }

   /**
    * Append a child tuple to this XTuple's child tuple vector.
    * This method is used when the tuple is known only by
    * its TupleID and not by the actual child tuple itself.
    *
    * @param newChildTID id of the new child tuple to add.
    */
   public void appendChild(TupleID newChildTID){
     childTuples.addElement(newChildTID);
   }
    
   /**
    * Remove the specified child tuple.
    *
    * @param oldChild the child tuple to remove.
    * @return true if successful.
    */ 
   public boolean removeChild(Tuple oldChild) {
    int j;
    j = childTuples.size();
    TupleID tid = oldChild.getTupleID();
    // Removes only the first occurrence of the ID and returns false if it is absent.
    return childTuples.removeElement(tid);
   }   

   /**
    * Replace the old child tuple, oldChild, with newChild.
    *
    * @param newChild the new child tuple to add.
    * @param oldChild the child tuple to replace.
    * @return true if successful.
    *
    */
   public boolean replaceChild(SuperTuple newChild, SuperTuple oldChild) {
    int i;
    // Replaces only the first occurrence and keeps its position.
    if (( i = childTuples.indexOf(oldChild.getTupleID())) < 0) 
      return false;
    childTuples.setElementAt(newChild.getTupleID(),i);
    return true;
   }

   /**
    *  Get the parent tuple of this XTuple.
    *
    * @return the parent tuple.
    */
   public SuperTuple getParentTuple() {
    // The root element's tuple has a null parent, so this returns null for it.
    if (parentTuple == null) return null;
    return getTuple(parentTuple);
   }

   /**
    *  Get the parent tuple identifier of this XTuple.
    *
    * @return ID of the parent.
    */
   public TupleID getParentID() {
    return parentTuple;
   }

   /**
    * Set the parent tuple of this XTuple.
    * 
    * @param parentID id of the new parent tuple.
    */
   public void setParentTuple(TupleID parentID) {
    parentTuple = parentID;
   } 

   /**
    *  Get the tuple type.
    *
    * @throws XTupleException if invalid tuple type
    * @return the tuple type.
    */
   public int getTupleType() throws XTupleException {
    if (!(tupleType < 0 || tupleType > 2)) 
      return tupleType;
    throw new XTupleException("XTUP006",new Integer(tupleType));
   }

   /**
    * Set the tuple type.
    * 
    * @param tt new type of tuple.
    */
   public void setTupleType(int tt) throws XTupleException {
    if (tt < 0 || tt > 2) throw new XTupleException("XTUP007",new Integer(tt));
    tupleType = tt;
   }

   /**
    * Get the tuple contents text value of the XTuple.
    *
    * @return the tuple value.
    */
   public String getTupleValue(SuperTuple thisTuple) throws TupleSpaceException {
     if (thisTuple.fieldExists("tupleContent"))
     {
       // Assumes "tupleContent" holds a String, as makeTuple stores it.
       return (String)thisTuple.getField("tupleContent").getValue();
     }else {
       return null;
     }
   }

   /**
    * Set the tuple value. Set the tuple contents of the XTuple.
    *
    * @param newValue the new value of the tuple.
    */
   public void setTupleValue(SuperTuple thisTuple, String newValue) throws TupleSpaceException {
     // Changes only the passed tuple object, which has to be written again for the change to be
     // stored.
     if (thisTuple.fieldExists("tupleContent"))
     {
       thisTuple.setValue("tupleContent",newValue);
     }else {
       thisTuple.add("tupleContent",newValue);
     }
   }

   /**
    * Get an attribute. Get the value of a specified attribute.
    * If nothing found, then null is returned.
    *
    * @param attrName the name of the attribute to find.
    * @return the attribute value, or null if no such attribute exists.
    */
   public String getAttribute(String attrName) {
    if (attributes.isEmpty()) 
      return null;
    int i,j;
    j = attributes.size();
    TAttr attr;
    for(i = 0;i<j;i++) {
      attr = (TAttr)attributes.elementAt(i);
      if (attr.match(attrName))
        return  attr.getValue();
    }
    return null;
   }

   /**
    * Create a new attribute or Set the value of an existing attribute.
    * If the attribute already exists, its value will be replaced with attrValue.
    * 
    * @param attrName the name of the attribute to set.
    * @param attrValue the new value of the attribute to set.
    */
   public void setAttribute(String attrName,String attrValue) {
    if (!attributes.isEmpty()) 
    {
       int i,j;
       j = attributes.size();
       TAttr attr;
       for(i=0;i<j;i++)
       {
         attr = (TAttr)attributes.elementAt(i);
         if (attr.match(attrName))
         {
          attributes.removeElementAt(i);
          break;
         }
       }
     }
     attributes.addElement(new TAttr(attrName,attrValue));
   }

   /**
    * Remove an attribute. The attribute removed has the name specified.
    *
    * @param attrName name of the attribute to be removed.
    * @return true if successful.
    */
   public boolean removeAttribute(String attrName) {
     if (!attributes.isEmpty()) {
       int i, j;
       j = attributes.size();
       TAttr attr;
       for(i=0;i<j;i++) {
         attr = (TAttr)attributes.elementAt(i);
         if (attr.match(attrName)){
          // Removes only the first matching attribute.
          attributes.removeElementAt(i);
          return true;
         }
       } 
       return false;
     } 
     return false;
   }

   /**
    * Get the set of attributes.
    *
    * @return a copy of the vector of the XTuple's attributes.
    */
   public Vector getAttributes() {
     // A shallow copy: the TAttr objects themselves are shared with this XTuple.
     return (Vector)attributes.clone();
   }
  
  /** 
   * @return String representation of the XTuple including attributes, parent and children
   */
  public String toString() {
    StringBuffer out = new StringBuffer("XTuple: Attributes: ");
    Enumeration e = attributes.elements();
    while (e.hasMoreElements()) {
      TAttr tat = (TAttr)e.nextElement();
      out.append(new StringBuffer().append(tat.getName()).append(":").append(tat.getValue()).append(";").toString());
    }
     if (thisTree == null)
      out.append("TupleTree Pointer is Null!!");
     if (parentTuple != null)
      out.append(new StringBuffer().append(" ParentTuple: ").append(parentTuple.getID()).append(";").toString()); 
    out.append(" ChildTuples: ");
    e = childTuples.elements();
    while (e.hasMoreElements()) {
      TupleID tid = (TupleID)e.nextElement();
      out.append(new StringBuffer().append("  child:").append(tid.getID()).append(" ").toString());
    }     
    return out.toString();
  } 

  
}
