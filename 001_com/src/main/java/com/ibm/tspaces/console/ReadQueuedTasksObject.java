package com.ibm.tspaces.console;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

/**
 * Defines the communication object used by the client processes 
 * to talk to the Queued Task Monitor about the contents of the queued tasks
 * in the tuple space. <p>
 * Request String Messages <br>
 * The string packet expects MINIMUM 3 strings in total <br>
 * string[0]  = the Object type (e.g. ReadMessagesObject) <br>
 * string[1]  = the version (e.g. 1.0) <br>
 * string[2] = the number of request messages to be received <br>
 *    string[3]  = Request data string 1 (user defined containing
 *     the information sent to the Queued Task Monitor Process 
 *     such as which tuple to read). You can have (3+N) elements
 *     if you have N additional data strings to send to
 *     the Queued Task Monitor
 *     <br> ....
 *   string[3+N] = Request data string N
 * <br>
 * <br>
 * NOTE: if you have no data requests then expect exactly
 * 3 strings (the minimum). <br>
 * <br>
 * Response String Messages <br>
 * The string packet expects MINIMUM 4 strings in total <br>
 * string[0] =  the Object type (e.g. ReadMessagesObject) <br>
 * string[1] = the version (e.g. 1.0) <br>
 * string[2]  = the number of response messages to be received <br>
 *   string[3]  = a response (as defined by the user) to the 
 *     requests from above  <br>
 *     <br>....
 *   string[3+M]  = Response data string M
 *     <br>
 *     OPTIONALLY
 *     you can have additional response messages (M+2) by
 *     making another request. This is app. specific.
 *     <br>
 * <br>
 * NOTE: if you have no data requests then expect exactly
 * 3 strings (the minimum). <br>
 */
public class ReadQueuedTasksObject extends RequestResponseObject {
  /**
   * The version number of this class
   *
   */
  private static final String VERSION = "1.0";
  /**
   * The Object Type (the name of this class
   *
   */
  private static final String OBJECTTYPE = "ReadQueuedTasksObject";
  /**
   * A request is just the 3 prefix lines (type, version, count); REQUEST_ENTRIES 0 means it
   * carries no data strings.
   */
  private static final int PREFIX_REQUEST_LINES = 3;
  private static final int REQUEST_ENTRIES = 0;

  /**
   * A response has the same 3 prefix lines, followed by length-prefixed groups: a count N, then N
   * task strings.
   */
  private static final int PREFIX_RESPONSE_LINES = 3;
  private static final int RESPONSE_ENTRIES = 1;
  private static final String REQUEST_TUPLE_COMMAND = "ReadQueueTasks";

  private String[] _requestMessage;
  private String[] _responseMessage;
  private Request _requests[];
  private Response _responses[];
  private Tuple _requestTuples[];
  private Tuple _responseTuples[];

  /**
  * Constructs a ReadQueuedTasksObject with no parameters
   */
  public ReadQueuedTasksObject() {
    int dataCount = REQUEST_ENTRIES;
    _requestMessage = new String[PREFIX_REQUEST_LINES + dataCount];
    _requestMessage[0] = new String(OBJECTTYPE);
    _requestMessage[1] = new String(VERSION);
    _requestMessage[2] = String.valueOf(REQUEST_ENTRIES);    
    _responses = null;
    _requests = new Request[1];
    _requests[0] = new Request();
    _requestTuples = new Tuple[1];
    _requestTuples[0] = new Tuple();

    _responseTuples = null;
   
  }

  /**
   * Returns the Object Type
  */ 
  public String getObjectType() {
    return OBJECTTYPE;
  }

  /**
   * Returns the version number
  */
  public String getVersion() {
    return VERSION;
  }

  /**
   * Returns an array of String with the content of the message 
   * (first 3 lines + any data).
  */
  public String[] getRequests() {
    return _requestMessage;
  }

  /**
   * Returns an array of Objects ReadQueuedTasksObject.Request 
  */
  public Object[] getRequestObjects() {  
    return (Object[]) _requests;
  }

  public Tuple[] getRequestTuples() {
    return _requestTuples;
  }

  public String getRequestTupleCommand() {
    return REQUEST_TUPLE_COMMAND;
  }
  
  /**
   * Sets the request data 
   */
  public void setRequests(String[] request) {
    if (request != null) {
      if (request.length < PREFIX_REQUEST_LINES
        || !request[0].equals(OBJECTTYPE)
        || !request[1].equals(VERSION)) {
        System.out.println("Error mismatch in setRequests() of " + this.getClass().getName());
        System.out.println("OBJECTTYPE " + OBJECTTYPE+" VERSION " + VERSION + ";");
      }
    }    
  }

  /**
    * Returns an array of String with the content of the message 
    * (first 3 fields of the message + any response data)  
  */
  public String[] getResponses() {
    Vector tempResponses = new Vector();
    tempResponses.addElement(new String(OBJECTTYPE));
    tempResponses.addElement(new String(VERSION));
    tempResponses.addElement(String.valueOf(RESPONSE_ENTRIES));
    int size = 0;
    int x = 0;
    for (x = 0; x < _responses.length; x++) {
      tempResponses.addElement(String.valueOf(_responses[x].queuedTasks.length));
      for (int y = 0; y < _responses[x].queuedTasks.length; y++) {
        tempResponses.addElement(String.valueOf(_responses[x].queuedTasks[y]));
      }
    }
    size = tempResponses.size();
    _responseMessage = new String[size];
    for (x = 0; x < size; x++) {
      _responseMessage[x] = (String) tempResponses.elementAt(x);
    }
    return _responseMessage;  
  }

  /**
   * Returns the array of custom Objects,
   * ReadQueuedTasksObject.Response
   * from the last query made and filled in
  */
  public Object[] getResponseObjects() {  
    return (Object[]) _responses;
  }

  public Tuple[] getResponseTuples() {
    return _responseTuples;
  }


  /**
   * Sets the Responses 
   * ReadQueuedTasksObject.Response
  */
  public void setResponses(Object[] responses) {
    if (responses != null) {
      if (responses instanceof Response[]) {
        _responses = (Response[]) responses;
      }
    }
  }
  /**
  * Sets the response from data sent back from the destination
  */
  public void setResponses(String[] response) {
    if (response != null) {
      Vector tempResponses = new Vector();
      boolean noErrorFlag = false;
      // At least 4 strings are required, so a message with only the prefix is rejected.
      if (response.length >=4
        && response[0].equals(OBJECTTYPE)
        && response[1].equals(VERSION)) {

          int x = PREFIX_RESPONSE_LINES;
          while (x < response.length) {
          noErrorFlag = true;
          Response r = new Response();
          try {
            int queuedTasksLength = Integer.parseInt(response[x]);
            if (queuedTasksLength < 0 || queuedTasksLength > response.length - x - 1) {
              noErrorFlag = false;
              x++;
            } else {
              r.queuedTasks = new String[queuedTasksLength];
              x++;
              for (int y = 0; y < queuedTasksLength; y++, x++) {
                r.queuedTasks[y] = response[x];
              }
            }
          } catch (NumberFormatException e) {
            noErrorFlag = false;
            x++;
          }
          if (noErrorFlag) {
            tempResponses.addElement(r);
          }
        }
        int size = tempResponses.size();
        _responses = new Response[size];

        for (int x1 = 0; x1 < size; x1++) {
          _responses[x1] = (Response) tempResponses.elementAt(x1);
        }
      } else {
        System.out.println("Error mismatch in setResponses() of " + this.getClass().getName());
        System.out.println("OBJECTTYPE " + OBJECTTYPE+" VERSION " + VERSION);
      }
    }
  }

  /**
  * Sets the response from Tuple(s) from the tuple space
  */
  public void setResponses(Tuple[] responseTuples) {
    if (responseTuples != null) {
      try {
        _responseTuples = (Tuple []) responseTuples;
        _responses = new Response[responseTuples.length];
        Vector queuedTasks;
        for (int x = 0; x < responseTuples.length; x++) {
          _responses[x] = new Response();

          queuedTasks = (Vector) responseTuples[x].getField(2).getValue();
          _responses[x].queuedTasks = new String[queuedTasks.size()];
          for (int y = 0; y < _responses[x].queuedTasks.length; y++) {
             _responses[x].queuedTasks[y] = (String) queuedTasks.elementAt(y);
          }
        }
    } catch (TupleSpaceException tse) {
         System.out.println("Error in setResponses(Tuple[]) of "
           + this.getClass().getName()
           + " Ex="+tse);
      }
    } 
  }

  /**
   * Print out the request and reponse object along with 
   * any request and response data
  */
  public String toString() {
    StringBuffer buffer = new StringBuffer("OBJECTTYPE" + "=" + OBJECTTYPE);
    buffer.append(";");
    buffer.append("VERSION" + "=" + VERSION);
    buffer.append(";");
    for (int x = 0; x < _requests.length; x++) {
      buffer.append("REQUEST:;");      
    }
    for (int x = 0; _responses != null && x < _responses.length; x++) {
      if (_responses[x].queuedTasks != null) {
        for (int y = 0; y < _responses[x].queuedTasks.length; y++) {
          buffer.append("QUEUED TASK=" + _responses[x].queuedTasks[y] + ";");
        }
      }
    }
    return new String(buffer);
  }
  
  /**
   * Returns an instance of a ReadQueuedTasksObject.Response
  */
  public Object createResponseObject() {
     return new Response();
  }

  /**
   * Returns an instance of a  ReadQueuedTasksObject.Response[]
  */
  public Object[] createResponseArray(int length) {   
    if (length >= 0) { 
      return new Response[length];
    } 
    return new Response[0];    
  }

  /**
   * Inner class used to store the response data
   */
  public class Response {
    /**
     * Variable used to store the response
     */
    public String[] queuedTasks;
  }
  
  /**
   * Inner class used to store the request data
   */
  public class Request {
  }
}
