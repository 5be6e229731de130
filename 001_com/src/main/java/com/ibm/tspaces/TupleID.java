package com.ibm.tspaces;

import java.io.Serializable;

//======================================================================
/**
 * The class that stores tuple ID information. Contains the TupleSpace server
 * name and a unique tuple ID number associated with a tuple stored on that
 * server.
 */
//======================================================================
public class TupleID implements Serializable, Comparable {
 
  static final long serialVersionUID = 2186569318711833077L;
  /**
   * Zero and null stay only for the protected no-arg constructor, whose getID() gives "null:0".
   */
  private int     _uniqueID = 0;            // unique ID number of the tuple
  private String  _serverName = null;       // name of server that stores the tuple
  
  public TupleID(String serverName_, int uniqueID_) {
    _uniqueID       = uniqueID_;
    _serverName     = serverName_;
  }
  
  // Builds a TupleID from its "server:uniqueID" string form.
  public TupleID(String id_) {
    int  index;
    
    try {
      if (id_ == null)
        throw new IllegalArgumentException("null argument");
      
      // The last colon is used so that a server name containing colons, such as "host:8200", still
      // parses: "host:8200:17" gives server "host:8200" and ID 17.
      index = id_.lastIndexOf(':');
      // Index 0 means an empty server name and -1 means no colon; both are rejected.
      if (index <= 0)
        throw new IllegalArgumentException(id_);

      _serverName = id_.substring(0, index);
      _uniqueID   = Integer.parseInt(id_.substring(index+1));

    } catch (Exception e) {
      e.printStackTrace();
      throw new IllegalArgumentException(id_);
    }
  }
  
  protected TupleID() {
    super();
  }
  
  // From Object
  public boolean equals(Object obj_) {
    // Equality, hashing and ordering all use the "server:id" string, so they stay consistent with
    // each other.
    if (obj_ instanceof TupleID && 
        this.getID().equals(((TupleID)obj_).getID()) )
      return true;
    else 
      return false;  
  }
  
  public int hashCode() {
    return getID().hashCode();
  }
  
  // From Comparable
  public int compareTo(Object obj_) {
    if (obj_ == null || !(obj_ instanceof TupleID))
      throw new IllegalArgumentException();
    
    // The comparison is on strings, not numbers: "s:10" sorts before "s:9".
    return getID().compareTo(((TupleID) obj_).getID());
  }
  
  public final int getUniqueID() {
    return _uniqueID;
  }
  
  // Outputs the local tuple ID: 
  public String getID() {
    return _serverName + ":" + String.valueOf(_uniqueID);
  }
  
  public String toString() {
    return getID();
  }

};
