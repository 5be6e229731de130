package com.ibm.tspaces.console;

import java.util.EventListener;

/****************************************************************************************************************
 * The RequestResponseListener is a javabeans-compliant listener that is
 * notified of RequestResponseEvents.
 *****************************************************************************************************************/
public interface RequestResponseListener extends EventListener 
{
  /**************************************************************************
   * fired when the client receives a response from server
   **************************************************************************/
  public void response(RequestResponseEvent rre);
  /**************************************************************************
   * fired when there was an error in data processing
   **************************************************************************/
  public void error(RequestResponseEvent rre);
}
