package com.ibm.tspaces.console;

import java.util.EventObject;

/****************************************************************************************************************
 * The RequestResponseEvent is a javabeans-compliant event for notifying
 * a consumer that a response from the Console RequestResponse server
 * has been received.  RequestResponseEvent contains an id field that
 * tells whether it is a response or an error.
 *****************************************************************************************************************/
public class RequestResponseEvent extends EventObject 
{
  /**
   * Holds RESPONSE or ERROR, which decides which listener method fireEvent calls.
   */
  private int _id;

  /**
   * Any other id value is dispatched to neither listener method.
   */
  public final static int RESPONSE = 0; 
  public final static int ERROR = 1;
  
  public RequestResponseEvent(Object source, int id) 
  {
    super(source);
    _id = id;
  }
  
  public int getID()
  {
    return _id;
  }
}
