package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.server.TSDBException;

/**
 * The TSMMDBException Exception class is the Exception superclass for all
 * exception classes thrown by the main memory database.
 * 
 * @see com.ibm.tspaces.server.TSDBException
 */

public class TSMMDBException extends TSDBException {
	
  /**
	 * Constructs a TSMMDBException with the specified message key.
	 * 
	 * @param msgKey_
   *        The message key
	 *  
	 */
	public TSMMDBException(String msgKey_) {
		super(msgKey_);
    }

  public TSMMDBException(String msgKey_, Object parameter1)
  {
    // Wraps the single parameter in an array so the message key and its parameters travel
    // together.
    this(msgKey_, new Object[] {parameter1});
  }
  public TSMMDBException(String msgKey_, Object parameter1, Object parameter2)
  {
    this(msgKey_, new Object[] {parameter1, parameter2});
  }  
  public TSMMDBException(String msgKey_, Object parameter1, Object parameter2, Object parameter3)
  {
    this(msgKey_, new Object[] {parameter1, parameter2, parameter3});
  }
  public TSMMDBException(String msgKey_, Object parameter1, Object parameter2, Object parameter3, Object parameter4)
  {
    this(msgKey_, new Object[] {parameter1, parameter2, parameter3, parameter4});
  }
  public TSMMDBException(String msgKey_, Object parameter1, Object parameter2, Object parameter3, Object parameter4, Object parameter5)
  {
    this(msgKey_, new Object[] {parameter1, parameter2, parameter3, parameter4, parameter5});
  }
  /**
   * All the fixed-arity constructors funnel into this one, packing their parameters into an array
   * in order.
   */
  public TSMMDBException(String msgKey_, Object[] messageParameters)
  {
    super(msgKey_, messageParameters);
  }

}
