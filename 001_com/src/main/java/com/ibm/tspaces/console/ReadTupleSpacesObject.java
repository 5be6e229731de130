/*
 * Carries a console request for the list of tuple spaces and its answer as String lines, Response
 * objects and tuples. The request is a bare three-line header plus an empty tuple, sent with the
 * "ReadTupleSpaces" command. The reply fills the shared _responses array through one of three
 * setResponses overloads, and getResponses and toString read it back. Each Response holds tuple
 * space names. Matching counts are filled only when the reply arrives as tuples.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

public class ReadTupleSpacesObject extends RequestResponseObject {

  private static final String VERSION = "1.0";
  private static final String OBJECTTYPE = "ReadTupleSpacesObject";
  private static final int PREFIX_REQUEST_LINES = 3;
  private static final int REQUEST_ENTRIES = 0;
  private static final int PREFIX_RESPONSE_LINES = 3;
  private static final int RESPONSE_ENTRIES = 1;
  private static final String REQUEST_TUPLE_COMMAND = "ReadTupleSpaces"; 

  public class Request {
  }

  /**
   * Only the Tuple overload of setResponses fills counts. The String form neither writes nor reads
   * counts, so they stay null on that path.
   */
  public class Response {
     public String[] tupleSpaces;
     public Integer counts[];
  }

  protected String[] _requestMessage;
  protected String[] _responseMessage;
  protected Request[] _requests;
  protected Response[] _responses;
  protected Tuple[] _requestTuples;
  protected Tuple[] _responseTuples;


  public ReadTupleSpacesObject(){
    int dataCount;
    dataCount = REQUEST_ENTRIES;
    _requestMessage = new String[PREFIX_REQUEST_LINES+dataCount];
    _requestMessage[0] = new String(OBJECTTYPE);
    _requestMessage[1] = new String(VERSION);
    _requestMessage[2] = String.valueOf(REQUEST_ENTRIES);
      
    _responses = null; 
    _requests = new Request[1];
    _requests[0] = new Request();
    _requestTuples = new Tuple[1];
    // The request has no fields, so its tuple is empty.
    _requestTuples[0] = new Tuple();

    _responseTuples = null; 
  }

  public  String  getObjectType(){
    return OBJECTTYPE;
  }

  public  String  getVersion(){
    return VERSION;
  }


  public  String[] getRequests(){
    return _requestMessage;
  }

  public  Object[] getRequestObjects(){
    return _requests;
  }

  public  Tuple[] getRequestTuples(){
    return _requestTuples;
  }

  public  String  getRequestTupleCommand(){
    return REQUEST_TUPLE_COMMAND;
  }

  public  void setRequests(String[] request){
    if( (request != null) && 
        ( (request.length<PREFIX_REQUEST_LINES) ||
          (!request[0].equals(OBJECTTYPE)) ||
          (!request[1].equals(VERSION)))){
      System.out.println("Error mismatch in setRequests() of "+getClass().getName());  
      System.out.println("OBJECTTYPE "+OBJECTTYPE+ " VERSION "+VERSION+";");
    }
  }

  /**
   * Writes the header, then for each Response its name count followed by the names; counts are
   * left out. Example: a Response with 2 names adds 3 lines, 6 in all. _responses must be set
   * first, and a null name is written as "null".
   */
  public  String[] getResponses(){
    Vector tempResponses = new Vector();
    int x;
    int y;
    tempResponses.addElement(new String(OBJECTTYPE));
    tempResponses.addElement(new String(VERSION));
    tempResponses.addElement(String.valueOf(RESPONSE_ENTRIES));

    for( x=0; x<_responses.length; x++){
      tempResponses.addElement(String.valueOf(_responses[x].tupleSpaces.length));
      for( y=0;y<_responses[x].tupleSpaces.length; y++){
        tempResponses.addElement(String.valueOf(_responses[x].tupleSpaces[y]));
      }
    }

    int size = tempResponses.size();
    _responseMessage = new String[size];
    for( x=0; x<size; x++)
      _responseMessage[x] = (String)tempResponses.elementAt(x);
       
    return _responseMessage;
  }

  public  Object[] getResponseObjects(){
    return _responses;
  }
 

  public  Tuple[] getResponseTuples(){
    return _responseTuples;
  }

  public  void setResponses(Object[] responses){
    if( (responses != null) && (responses instanceof Response[]) )
       _responses = (Response[]) responses;
  }

  public  void setResponses(String[] response){
    int x;
    int y;

    if( response != null) {
      Vector tempResponses = new Vector();
      Response r;
      boolean noErrorFlag = false;
      // At least one line past the header is required, and the third header line is not checked.
      if( (response.length >= PREFIX_RESPONSE_LINES+RESPONSE_ENTRIES) &&
         (response[0].equals(OBJECTTYPE)) && 
         (response[1].equals(VERSION))){

        // x is advanced while reading the count and the names
        for( x=PREFIX_RESPONSE_LINES; x<response.length; ) {
          noErrorFlag = true; 
          r = new Response();
          try{
            // Example: a header plus "2" and two names. At x=3 the count 2 is read and x becomes
            // 4; since 2 ≤ 6−4, the names at 4 and 5 are copied, and x ends at 6 with one
            // Response.
            int tupleSpacesLength = Integer.parseInt(response[x]);
            x++;
            // A negative count, or one larger than the lines left, ends parsing, and Responses
            // already read are kept. A count of 0 is valid and yields an empty name array.
            if( (tupleSpacesLength < 0) || (tupleSpacesLength > response.length - x) ){
              noErrorFlag = false;
              x = response.length;
            } else {
              r.tupleSpaces = new String[tupleSpacesLength];
              for( y=0; y<tupleSpacesLength; y++){
                r.tupleSpaces[y] = response[x];
                x++; 
              }
            }
          } catch( NumberFormatException e){
            // An unparsable count also ends the loop, because the start of the next record cannot
            // be found.
            noErrorFlag = false;
            x = response.length;
          }
          if( noErrorFlag )
            tempResponses.addElement(r); 

        } 

        int size = tempResponses.size();
        _responses = new Response[size];
        for( x=0; x<size; x++)
          _responses[x] = (Response)tempResponses.elementAt(x);
      } else {
        // After a header mismatch, _responses keeps whatever value it held before.
        System.out.println("Error mismatch in setResponses() of "+getClass().getName());  
        System.out.println("OBJECTTYPE "+OBJECTTYPE+ " VERSION "+VERSION);
      }
    }  
  }


  /**
   * Field 2 is read as a Vector of names and field 3 as a Vector of Integer counts; each is copied
   * into an array of the same size.
   */
  public  void setResponses(Tuple[] responseTuples){
    int x;
    int y;
    Vector tempArray;

    if( responseTuples != null) {
      try{
        _responseTuples = responseTuples;
        _responses = new Response[responseTuples.length];
        for( x=0; x<responseTuples.length; x++){
            _responses[x] = new Response();

            tempArray = (Vector)responseTuples[x].getField(2).getValue();
            _responses[x].tupleSpaces =  new String[tempArray.size()];
            for(y=0; y<_responses[x].tupleSpaces.length; y++){
               _responses[x].tupleSpaces[y] = (String) tempArray.elementAt(y);
            }

            tempArray = (Vector)responseTuples[x].getField(3).getValue();
            _responses[x].counts=  new Integer[tempArray.size()];
            for(y=0; y<_responses[x].counts.length; y++){
               _responses[x].counts[y] = (Integer) tempArray.elementAt(y);
            }
            

        }
        }catch(TupleSpaceException tse){
          // A failing field lookup stops the loop, and the entries of _responses after it stay
          // null.
          Debug.out(tse);
          System.out.println("Error in setResponses(Tuple[]) of "+getClass().getName()+" Ex="+tse);
        }
    }
  }

  /**
   * Skips any Response whose name array is null; counts are never printed.
   */
  public String toString(){
    int x,y;
    StringBuffer buffer = new StringBuffer("OBJECTTYPE="+OBJECTTYPE+";VERSION="+VERSION+";");
    for( x=0; x<_requests.length; x++){
      buffer.append("REQUEST:;");
    }
    for( x=0; _responses != null && x<_responses.length; x++){
        if(_responses[x].tupleSpaces != null) {
         for( y=0; y<_responses[x].tupleSpaces.length; y++){
            buffer.append("TUPLESPACE NAME="+_responses[x].tupleSpaces[y]+";");
         }
        }
    }

    return new String(buffer);
  }

  public Object createResponseObject(){
    return new Response();
  }

  /**
   * A negative length yields an empty array instead of a NegativeArraySizeException.
   */
  public Object[] createResponseArray(int length){
   if(length>=0)
      return new Response[length];
   else
      return new Response[0];
  }
}
