/*
 * Builds and parses the messages of a console request that reads the tuples of one named tuple
 * space. The constructor fills three forms of the request together: a string table (object type,
 * version, entry count, space name), a Request holder and one request Tuple. The base class send
 * method takes getRequestTuples and getRequestTupleCommand and runs that command against a
 * TupleSpace. It passes the result tuples to setResponses(Tuple[]), which fills the Response
 * holders. getResponses and setResponses(String[]) turn those holders into a string table and back
 * again.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

/****************************************************************************************************************
 * This class implements the request/response object ReadTuplesObject that is
 * used for governing the retrieval of ALL of the tuples from all
 * or one of the tuplespaces available in the environment.  The
 * request and response message objects are defined below.
 * 
 * ReadTuplesObject:  VERSION 1.0
 *   NAME             TYPE    NUMBER OF ENTRIES
 *   tuplespace       String  >= 0
 * 
 * ReadTuplesObject: VERSION 1.0
 *   NAME             TYPE    NUMBER OF ENTRIES
 *   tupleid          String  >= 0
 *   tuple            String  >= 0
 *****************************************************************************************************************/
public class ReadTuplesObject extends RequestResponseObject
{
  private static final String VERSION = "1.0";
  private static final String OBJECTTYPE = "ReadTuplesObject";
  
  private static final int PREFIX_REQUEST_LINES = 3;
  private static final int REQUEST_ENTRIES = 1;
  /**
   * The header has three lines: object type, version and series count. RESPONSE_ENTRIES counts the
   * series in each response (ids, then tuples), not the number of responses; the string table
   * never states that number.
   */
  private static final int PREFIX_RESPONSE_LINES = 3;
  private static final int RESPONSE_ENTRIES = 2;
  
  /**
   * Returned by getRequestTupleCommand. The base class send method compares it with
   * TupleSpace.READ and TupleSpace.SCAN to choose between ts.read, ts.scan and ts.command.
   */
  private static final String REQUEST_TUPLE_COMMAND = "Scan";
  
  /**
   * The constructor builds the three request forms together. setRequests replaces only
   * _requestMessage, so _requests and _requestTuples keep the constructor's space name.
   */
  protected String[] _requestMessage;
  protected String[] _responseMessage;
  
  protected Request[] _requests;
  /**
   * Null until one of the setResponses overloads runs. getResponses needs it to be set, while
   * toString accepts null.
   */
  protected Response[] _responses;

  protected Tuple [] _requestTuples;
  /**
   * Set only by setResponses(Tuple[]); the other setters leave it unchanged.
   */
  protected Tuple [] _responseTuples;
  
  public ReadTuplesObject(String tupleSpace)
  {
	int dataCount = REQUEST_ENTRIES;	  
    // The table is four lines long. For a space named demo it reads ["ReadTuplesObject", "1.0",
    // "1", "demo"]. A null name is stored as is.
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
    // The request tuple is built with no arguments, so the space name is held only in the string
    // and Request forms.
    _requestTuples[0] = new Tuple();
    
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
    // A null table is ignored without notice. A table that is too short or has another type or
    // version is reported on standard output, and the old table is kept. An accepted array is
    // stored by reference.
    if (request != null)
    {
      if ((request.length >= PREFIX_REQUEST_LINES+REQUEST_ENTRIES) &&
          (request[0].equals(OBJECTTYPE)) && 
          (request[1].equals(VERSION)))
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
    // Rebuilds the table from _responses on every call, so a setResponses call must come first.
    // Each response adds its id count, the ids, its tuple count and the tuples. One response with
    // ids a, b and tuples p, q gives [type, version, "2", "2", "a", "b", "2", "p", "q"].
    Vector tempResponses = new Vector();
    tempResponses.addElement(new String(OBJECTTYPE));
    tempResponses.addElement(new String(VERSION));
    tempResponses.addElement(String.valueOf(RESPONSE_ENTRIES));
    for (int x = 0; x < _responses.length; x++)
    {
      tempResponses.addElement(String.valueOf(_responses[x].tupleID.length));
      for (int y = 0; y < _responses[x].tupleID.length; y++)
      {
        tempResponses.addElement(_responses[x].tupleID[y]);          
      }
      tempResponses.addElement(String.valueOf(_responses[x].tuple.length));
      for (int y = 0; y < _responses[x].tuple.length; y++)
      {
        tempResponses.addElement(_responses[x].tuple[y]);          
      }
    }
    // Copies the Vector into a new array, which is also kept in _responseMessage.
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
        // Stored only when the array is a Response[] of this class. Any other array is dropped
        // without notice, including the Response[] of ReadWaitsObject.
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
      // The table needs at least five lines: the header plus one id count and one tuple count.
      if ((response.length >= PREFIX_RESPONSE_LINES+RESPONSE_ENTRIES) &&
          (response[0].equals(OBJECTTYPE)) && 
          (response[1].equals(VERSION)))
      {
        // Reads one response after another until the table ends, using each count to find where
        // its series stops. For the table in getResponses: x starts at 3, the count 2 takes the
        // ids at 4 and 5, the count 2 at 6 takes the tuples at 7 and 8, and x reaches 9, the end.
        int x = PREFIX_RESPONSE_LINES;
        while (x < response.length)
        {         	
          noErrorFlag = true;
          Response r = new Response();
          try
          {
            int length = Integer.parseInt(response[x]);
            r.tupleID = new String[length];
            x++;
            for (int y = 0; y < length; y++, x++)
            {
              r.tupleID[y] = response[x];
            }
            length = Integer.parseInt(response[x]);
            r.tuple = new String[length];
            x++;
            for (int y = 0; y < length; y++, x++)
            {
              r.tuple[y] = response[x];
            }
          }
          catch(NumberFormatException e)
          {
            // The response being read is dropped, but the responses already read are kept.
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
        // _responses is replaced even if no response was read, which leaves an empty array. A
        // header mismatch leaves the old responses in place.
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
        // Assigned before the conversion, so it holds the new tuples even if the conversion fails
        // part way.
        _responseTuples = responseTuples;
        _responses = new Response [responseTuples.length];
        Tuple tempTuple;
        for (int x = 0; x < responseTuples.length; x ++)
        {
          _responses[x] = new Response();
    	  // Every field of a result tuple must hold a nested Tuple. Field y gives the id and the
    	  // text of one found tuple, so on this path tupleID and tuple have the same length.
    	  int tupleCount = responseTuples[x].numberOfFields();      	  
          _responses[x].tupleID = new String [tupleCount];
          _responses[x].tuple = new String [tupleCount];
          for (int y = 0; y < tupleCount; y ++)
          {
            tempTuple = (Tuple) responseTuples[x].getField(y).getValue();
            _responses[x].tupleID[y] = tempTuple.getTupleID().getID();
            _responses[x].tuple[y] = tempTuple.toString();
          }
        }
      }
      catch (TupleSpaceException tse)
      {
        // After a failure, entries of _responses from the failing one onward stay null or only
        // partly filled.
        System.out.println("Error in setResponses(Tuple[]) of " + getClass().getName() + " Ex=" + tse);
      }
    }
  }

  /**************************************************************************
   * toString
   **************************************************************************/
  public String toString()
  {
    // Lists the request space, skipped when null, then each id paired with the tuple at the same
    // index. A null _responses adds nothing.
    StringBuffer buffer = new StringBuffer("OBJECTTYPE=" + OBJECTTYPE + ";VERSION=" + VERSION + ";");
    for (int x = 0; x < _requests.length; x++)
    {
      if (_requests[x].tupleSpace != null)
      {
        buffer.append("REQUEST: TUPLESPACE NAME=" + _requests[x].tupleSpace + ";");
      }
    }
    for (int x = 0; _responses != null && x < _responses.length; x++)
    {
      if (_responses[x].tupleID != null)
      {
        for (int y = 0; y < _responses[x].tupleID.length; y++)
        {
          buffer.append("RESPONSE: TUPLE ID=" + _responses[x].tupleID[y] + ";");
          buffer.append("QUERY TUPLE=" + _responses[x].tuple[y] + ";");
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
    // A negative length returns an empty array, so no NegativeArraySizeException is thrown.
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
     * Parallel series: tuple[y] is the text of the tuple whose id is tupleID[y].
     */
    public String[] tupleID;
    public String[] tuple;
  }
}
