/*
 * Builds and parses the messages of a console request that reads, for one named tuple space, the
 * waiting clients with their templates and query tuples. The constructor fills a string table, a
 * Request holder and one request Tuple built from the space name. The base class send method runs
 * getRequestTupleCommand against a TupleSpace and passes the result tuples to
 * setResponses(Tuple[]), which reads three lists from each tuple. getResponses and
 * setResponses(String[]) convert those Response holders to a string table and back.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

/****************************************************************************************************************
 * This class implements the request/response object ReadWaitsObject that is
 * used for governing the retrieval of ALL of the waits from all
 * or one of the tuplespaces available in the environment.  The
 * request and response message objects are defined below.
 * 
 * ReadWaitsObject:  VERSION 1.0
 *   NAME             TYPE    NUMBER OF ENTRIES
 *   tuplespace       String  >= 0
 * 
 * ReadWaitsObject: VERSION 1.0
 *   NAME             TYPE    NUMBER OF ENTRIES
 *   client           String  >= 0
 *   template         String  >= 0
 *   query            String  >= 0
 *****************************************************************************************************************/
public class ReadWaitsObject extends RequestResponseObject
{
  private static final String VERSION = "1.0";
  private static final String OBJECTTYPE = "ReadWaitsObject";
  
  private static final int PREFIX_REQUEST_LINES = 3;
  private static final int REQUEST_ENTRIES = 1;
  private static final int PREFIX_RESPONSE_LINES = 3;
  /**
   * Three series per response: client ids, templates and query tuples.
   */
  private static final int RESPONSE_ENTRIES = 3;
  /**
   * The base class send method hands this string to ts.command unless it equals TupleSpace.READ or
   * TupleSpace.SCAN.
   */
  private static final String REQUEST_TUPLE_COMMAND = "ReadWaits";
  
  /**
   * setRequests replaces only _requestMessage; _requests and _requestTuples keep the space name
   * given to the constructor.
   */
  protected String[] _requestMessage;
  protected String[] _responseMessage;
  
  protected Request[] _requests;
  /**
   * Null until a setResponses overload runs. getResponses needs it to be set.
   */
  protected Response[] _responses;

  protected Tuple [] _requestTuples;
  protected Tuple [] _responseTuples;
  
  public ReadWaitsObject(String tupleSpace)
  {
	int dataCount = REQUEST_ENTRIES;  
    // Four lines: type, version, the entry count "1" and the space name, which may be null.
    _requestMessage = new String [PREFIX_REQUEST_LINES + dataCount];
    _requestMessage[0] = new String(OBJECTTYPE);
    _requestMessage[1] = new String(VERSION);
    _requestMessage[2] = String.valueOf(REQUEST_ENTRIES);
    _requestMessage[3] = tupleSpace;

    _responses = null;

    _requests = new Request[1];
    _requests[0] = new Request();
    _requests[0].tupleSpace = tupleSpace;

    _requestTuples = new Tuple[1];
    // If the Tuple cannot be built, the error is printed and _requestTuples[0] stays null. That
    // null is then the tuple send passes to the space.
    try
    {
      _requestTuples[0] = new Tuple(tupleSpace);
    }
    catch (TupleSpaceException tse)
    {
      System.out.println(getClass().getName() + ": Exception=" + tse);
    }			
    
    _responseTuples = null;
  }
  
  /**************************************************************************
   * getObjectType
   **************************************************************************/
  public String getObjectType()
  {
	return OBJECTTYPE;
  }  
    
  /**************************************************************************
   * getVersion
   **************************************************************************/
  public String getVersion()
  {
    return VERSION;
  }
  /**************************************************************************
   * getRequests
   **************************************************************************/
  public String[] getRequests()
  {
    return _requestMessage;
  }
  /**************************************************************************
   * getRequestObjects
   **************************************************************************/
  public Object[] getRequestObjects()
  {
    return (Object[]) _requests;
  }
  /**************************************************************************
   * getRequestTuples
   **************************************************************************/
  public Tuple[] getRequestTuples()
  {
    return _requestTuples;
  }
  /**************************************************************************
   * getRequestTupleCommand
   **************************************************************************/
  public String getRequestTupleCommand()
  {
    return REQUEST_TUPLE_COMMAND;
  }
  /**************************************************************************
   * setRequests
   **************************************************************************/
  public void setRequests(String[] request)
  {
    // A null table is ignored. A short or mismatched table is reported and the old table is kept.
    // An accepted array is stored by reference.
    if (request != null)
    {
      if (request.length >= PREFIX_REQUEST_LINES+REQUEST_ENTRIES &&
          request[0].equals(OBJECTTYPE) && 
          request[1].equals(VERSION))
      {
        _requestMessage = request;
      }
      else
      {
        System.out.println("Error mismatch in setRequests() of " + 
                           this.getClass().getName());
        System.out.println("OBJECTTYPE " + OBJECTTYPE + 
                           " VERSION " + VERSION + ";");
      }
    }
  }
  /**************************************************************************
   * getResponses
   **************************************************************************/
  public String[] getResponses()
  {
    // Needs a prior setResponses call. Each response writes three count-and-values series in
    // order. Two clients c1, c2 with template t and query q give [type, version, "3", "2", "c1",
    // "c2", "1", "t", "1", "q"].
    Vector tempResponses = new Vector();
    tempResponses.addElement(new String(OBJECTTYPE));
    tempResponses.addElement(new String(VERSION));
    tempResponses.addElement(String.valueOf(RESPONSE_ENTRIES));
    for (int x = 0; x < _responses.length; x++)
    {
      tempResponses.addElement(String.valueOf(_responses[x].clientID.length));
      for (int y = 0; y < _responses[x].clientID.length; y++)
      {
        tempResponses.addElement(_responses[x].clientID[y]);          
      }
      tempResponses.addElement(String.valueOf(_responses[x].template.length));
      for (int y = 0; y < _responses[x].template.length; y++)
      {
        tempResponses.addElement(_responses[x].template[y]);          
      }
      tempResponses.addElement(String.valueOf(_responses[x].queryTuple.length));
      for (int y = 0; y < _responses[x].queryTuple.length; y++)
      {
        tempResponses.addElement(_responses[x].queryTuple[y]);          
      }
    }
    // The new array is also kept in _responseMessage.
    int size = tempResponses.size();
    _responseMessage = new String[size];
    for (int x = 0; x < size; x++)
    {
      _responseMessage[x] = (String) tempResponses.elementAt(x);
    }
    return _responseMessage;
  }
  /**************************************************************************
   * getResponseObjects
   **************************************************************************/
  public Object[] getResponseObjects()
  {
    return (Object[]) _responses;
  }
  /**************************************************************************
   * getResponseTuples
   **************************************************************************/
  public Tuple[] getResponseTuples()
  {
    return _responseTuples;
  }  
  /**************************************************************************
   * setResponses
   **************************************************************************/
  public void setResponses(Object[] responses)
  {
    if (responses != null)
    {
      if (responses instanceof Response[])
      {
        // Only a Response[] of this class is kept; any other array is dropped without notice.
        _responses = (Response[]) responses;
      }
    }
  }
  /**************************************************************************
   * setResponses
   **************************************************************************/
  public void setResponses(String[] response)
  {
    if (response != null)
    {
      Vector tempResponses = new Vector();
      boolean noErrorFlag = false;
      // Unlike the tuple reader, only the three header lines are required. A header with nothing
      // after it gives an empty _responses array.
      if (response.length >= PREFIX_RESPONSE_LINES &&
          response[0].equals(OBJECTTYPE) && 
          response[1].equals(VERSION))
      {
        // Reads responses until the table ends. For the table in getResponses: the count 2 at 3
        // takes clients at 4 and 5, the count 1 at 6 takes the template at 7, the count 1 at 8
        // takes the query at 9, and x reaches 10.
        int x = PREFIX_RESPONSE_LINES;
        while (x < response.length)
        {
          noErrorFlag = true;
          Response r = new Response();
          try
          {
            int length = Integer.parseInt(response[x]);
            r.clientID = new String[length];
            x++;
            for (int y = 0; y < length; y++, x++)
            {
              r.clientID[y] = response[x];
            }
            length = Integer.parseInt(response[x]);
            r.template = new String[length];
            x++;
            for (int y = 0; y < length; y++, x++)
            {
              r.template[y] = response[x];
            }
            length = Integer.parseInt(response[x]);
            r.queryTuple = new String[length];
            x++;
            for (int y = 0; y < length; y++, x++)
            {
              r.queryTuple[y] = response[x];
            }
          }
          catch(NumberFormatException e)
          {
            // The response being read is dropped; the responses read before it are kept.
            noErrorFlag = false;
            // an unparsable count cannot be skipped, so stop reading here
            break;
          }
          
          if (noErrorFlag)
          {
            tempResponses.addElement(r);
          }
        }
        int size = tempResponses.size();
        // Replaced even when empty. A header mismatch keeps the previous responses.
        _responses = new Response[size];
        for (int i = 0; i < size; i++)
        {
          _responses[i] = (Response) tempResponses.elementAt(i);
        }
      }
      else
      {
        System.out.println("Error mismatch in setResponses() of " + 
                           this.getClass().getName());
        System.out.println("OBJECTTYPE " + OBJECTTYPE +
                           " VERSION " + VERSION);
      }        
    }
  }
  /**************************************************************************
   * setResponses
   **************************************************************************/
  public void setResponses(Tuple[] responseTuples)
  {
    if (responseTuples != null)
    {
      try
      {
        // Assigned first, so it holds the new tuples even if the conversion below fails.
        _responseTuples = responseTuples;
        _responses = new Response [responseTuples.length];
        Vector tempVector;
        for (int x = 0; x < responseTuples.length; x ++)
        {
          _responses[x] = new Response();
          // Fields 2, 3 and 4 of each result tuple must hold Vectors of Strings; fields 0 and 1
          // are not read. The three lists keep their own sizes, so a response can have, for
          // example, two clients but one template.
          tempVector = (Vector) responseTuples[x].getField(2).getValue();
          _responses[x].clientID = new String [tempVector.size()];
          for (int y = 0; y < _responses[x].clientID.length; y ++)
          {
            _responses[x].clientID[y] = (String) tempVector.elementAt(y);
          }
          tempVector = (Vector) responseTuples[x].getField(3).getValue();
          _responses[x].template = new String [tempVector.size()];
          for (int y = 0; y < _responses[x].template.length; y ++)
          {
            _responses[x].template[y] = (String) tempVector.elementAt(y);
          }
          tempVector = (Vector) responseTuples[x].getField(4).getValue();
          _responses[x].queryTuple = new String [tempVector.size()];
          for (int y = 0; y < _responses[x].queryTuple.length; y ++)
          {
            _responses[x].queryTuple[y] = (String) tempVector.elementAt(y);
          }
        }
      }
      catch (TupleSpaceException tse)
      {
        // After a failure, entries from the failing one onward stay null or only partly filled.
        System.out.println("Error in setResponses(Tuple[]) of " + getClass().getName() + " Ex=" + tse);
      }
    }
  }

  /**************************************************************************
   * toString
   **************************************************************************/
  public String toString()
  {
    // Starts with type and version, then the request's space name when it is not null.
    StringBuffer buffer = new StringBuffer("OBJECTTYPE=" + OBJECTTYPE + ";VERSION=" + VERSION + ";");
    for (int x = 0; x < _requests.length; x++)
    {
      if (_requests[x].tupleSpace != null)
      {
        buffer.append("REQUEST: TUPLESPACE NAME=" + _requests[x].tupleSpace + ";");
      }
    }
    // A null _responses adds no response entries; the template and queryTuple lists are indexed by
    // the client index, and an entry missing from a shorter list is shown as null.
    for (int x = 0; _responses != null && x < _responses.length; x++)
    {
      if (_responses[x].clientID != null)
      {
        for (int y = 0; y < _responses[x].clientID.length; y++)
        {
          buffer.append("RESPONSE: CLIENT ID=" + _responses[x].clientID[y] + ";");
          buffer.append("TEMPLATE=" + (y < _responses[x].template.length ? _responses[x].template[y] : null) + ";");
          buffer.append("QUERY TUPLE=" + (y < _responses[x].queryTuple.length ? _responses[x].queryTuple[y] : null) + ";");
        }
      }
    }
    return new String(buffer);
  }
  /**************************************************************************
   * createResponseObject
   **************************************************************************/
  public Object createResponseObject()
  {
    return new Response();
  }
  /**************************************************************************
   * createResponseArray
   **************************************************************************/
  public Object[] createResponseArray(int length)
  {
    // A negative length returns an empty array rather than throwing.
    if (length >= 0)
    {
      return new Response[length];
    }
    return new Response[0];
  }
  /************************************************************************
   * This class implements a request series.
   ***********************************************************************/
  public class Request
  {
    public String tupleSpace;
  }
  /************************************************************************
   * This class implements a response series.
   ***********************************************************************/
  public class Response
  {
    /**
     * Filled from separate lists, so clientID, template and queryTuple need not have equal
     * lengths.
     */
    public String[] clientID;
    public String[] template;
    public String[] queryTuple;
  }
}
