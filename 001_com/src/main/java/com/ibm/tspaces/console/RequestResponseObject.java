package com.ibm.tspaces.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

/****************************************************************************************************************
 * This abstract class defines the functionality that should be implemented
 * by a specific RequestResponseObject.  The request and response 
 * information is wrapped as tables of Strings.
 * 
 * The table format of the request/response object is illustrated below:
 * ObjectType (name of object)
 * Version    (version of object)
 * Number of entries in a series
 *   {entries}
 *****************************************************************************************************************/
public abstract class RequestResponseObject
{
  /**
   * Listeners notified by fireEvent; duplicates may be added and each copy is called.
   */
  private Vector _listeners;
  /**************************************************************************
   * constructor: create vectors
   **************************************************************************/
  public RequestResponseObject()
  {
    _listeners = new Vector();
  }
  /**************************************************************************
   * add request/response listener
   **************************************************************************/
  public void addRequestResponseListener(RequestResponseListener l) 
  {
    _listeners.addElement(l);
  }
  /**************************************************************************
   * remove request/response listener
   **************************************************************************/
  public void removeRequestResponseListener(RequestResponseListener l) 
  {
    _listeners.removeElement(l);
  }
  /**************************************************************************
   * fire request/response event
   **************************************************************************/
  public void fireEvent(RequestResponseEvent e) 
  {
    // Iterating over a copy lets listeners add or remove themselves during dispatch without
    // disturbing this loop.
    Vector list = (Vector) _listeners.clone();
    if (list != null) 
    {
      for (int i = 0; i < list.size(); i++) 
      {
        RequestResponseListener listener = (RequestResponseListener) list.elementAt(i);
        if (listener != null) 
        {
          // Event ids other than RESPONSE and ERROR are delivered to no listener.
          switch (e.getID()) 
          {
            case RequestResponseEvent.RESPONSE:
              listener.response(e);
              break;
            case RequestResponseEvent.ERROR:
              listener.error(e);
              break;
          }
        }
      }
    }
  }
  /**************************************************************************
   * sends the request tuples to the space with the request command: "Read"
   * and "Scan" as the TupleSpace methods of that name, any other as a
   * command of the space's handlers.  The result tuples become the
   * responses and a RESPONSE event is fired; if the space fails or a read
   * finds no tuple, an ERROR event is fired instead.
   **************************************************************************/
  public void send(TupleSpace ts)
  {
    Tuple[] requests = getRequestTuples();
    Tuple[] results = new Tuple[requests.length];
    String command = getRequestTupleCommand();
    int id = RequestResponseEvent.RESPONSE;
    try
    {
      for (int i = 0; i < requests.length; i++)
      {
        if (command.equals(TupleSpace.READ))
          results[i] = (Tuple) ts.read(requests[i]);
        else if (command.equals(TupleSpace.SCAN))
          results[i] = ts.scan(requests[i]);
        else
          results[i] = (Tuple) ts.command(command, requests[i]);
        if (results[i] == null)
          id = RequestResponseEvent.ERROR;
      }
      if (id == RequestResponseEvent.RESPONSE)
        setResponses(results);
    }
    catch (TupleSpaceException tse)
    {
      Debug.out(tse);
      id = RequestResponseEvent.ERROR;
    }
    fireEvent(new RequestResponseEvent(this, id));
  }
  /**************************************************************************
   * Returns the name of this request/response object.
   **************************************************************************/
  public abstract String getObjectType();
  /**************************************************************************
   * Returns the current version of this request/response object.
   **************************************************************************/
  public abstract String getVersion();
  /**************************************************************************
   * Returns the original string request array passed to this object.
   **************************************************************************/
  public abstract String[] getRequests();
  /**************************************************************************
   * Returns the original request object array passed to this object.
   **************************************************************************/
  public abstract Object[] getRequestObjects();
  /**************************************************************************
   * Returns repackaged request object in tuple array form.
   **************************************************************************/
  public abstract Tuple[] getRequestTuples();
  /**************************************************************************
   * Returns command used to request results.
   **************************************************************************/
  public abstract String getRequestTupleCommand();
  /**************************************************************************
   * Sets the request array.  Error checking of the object type and 
   * version string is done here.
   **************************************************************************/
  public abstract void setRequests(String[] request);
  /**************************************************************************
   * Returns the repackaged response object array in string array table form.
   **************************************************************************/
  public abstract String[] getResponses();
  /**************************************************************************
   * Returns the original response object array passed to this object.
   **************************************************************************/
  public abstract Object[] getResponseObjects();
  /**************************************************************************
   * Returns the repackaged tuple array form.
   **************************************************************************/
  public abstract Tuple[] getResponseTuples();
  /**************************************************************************
   * Sets the response object array.  Error checking is done within the 
   * object itself.
   **************************************************************************/
  public abstract void setResponses(Object[] responses);
  /**************************************************************************
   * Sets the responses from a string array in table form.
   **************************************************************************/
  public abstract void setResponses(String[] response);
  /**************************************************************************
   * Sets the responses from a tuple array.
   **************************************************************************/
  public abstract void setResponses(Tuple[] responseTuples);  
  /**************************************************************************
   * Creates an empty response object (used in tuple repack).
   **************************************************************************/
  public abstract Object createResponseObject();
  /**************************************************************************
   * Creates an empty response object array (used in tuple repack).
   **************************************************************************/
  public abstract Object[] createResponseArray(int length);
  /**************************************************************************
   * Gets a friendly string representation of this request/response object.
   **************************************************************************/
  public abstract String toString();
}
