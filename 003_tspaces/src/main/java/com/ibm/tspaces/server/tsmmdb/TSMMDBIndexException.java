/*
 * Signals index failures in the main memory database, such as adding to a full T-tree node.
 * Because it is a subclass of TSMMDBException, callers can catch it separately: the index queries
 * catch it when opening a scan block, and then return no candidates instead of failing.
 */
package com.ibm.tspaces.server.tsmmdb;

public class TSMMDBIndexException extends TSMMDBException {

	public TSMMDBIndexException(String msgKey_) {
		super(msgKey_);
	}
  public TSMMDBIndexException(String msgKey_, Object parameter1)
  {
    this(msgKey_, new Object[] {parameter1});
  }
  public TSMMDBIndexException(String msgKey_, Object parameter1, Object parameter2)
  {
    this(msgKey_, new Object[] {parameter1, parameter2});
  }  
  public TSMMDBIndexException(String msgKey_, Object parameter1, Object parameter2, Object parameter3)
  {
    this(msgKey_, new Object[] {parameter1, parameter2, parameter3});
  }
  public TSMMDBIndexException(String msgKey_, Object parameter1, Object parameter2, Object parameter3, Object parameter4)
  {
    this(msgKey_, new Object[] {parameter1, parameter2, parameter3, parameter4});
  }
  public TSMMDBIndexException(String msgKey_, Object parameter1, Object parameter2, Object parameter3, Object parameter4, Object parameter5)
  {
    this(msgKey_, new Object[] {parameter1, parameter2, parameter3, parameter4, parameter5});
  }
  /**
   * All the other constructors end here, with their parameters packed into an array in order.
   */
  public TSMMDBIndexException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_, messageParameters);
  }

}
