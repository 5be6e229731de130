/*
 * Carries a console request for thread pool status and its answer in three forms: String lines,
 * Response objects and tuples. The constructor builds a three-line request header and one template
 * tuple, which is sent with the "Read" command. A reply comes in through one of the setResponses
 * overloads. Each overload fills the shared _responses array, which getResponses,
 * getResponseObjects and toString then read back. In the String form a "1" count line comes before
 * each of the eleven values, so each Response takes 22 lines after the 3-line header.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

public class ReadThreadPoolInfoObject  extends RequestResponseObject {

  private static final String VERSION = "1.0";
  private static final String OBJECTTYPE = "ReadThreadPoolInfoObject";
  private static final int PREFIX_REQUEST_LINES = 3;
  private static final int REQUEST_ENTRIES = 0;
  private static final int PREFIX_RESPONSE_LINES = 3;
  /**
   * Number of values per Response. In the String form each value has its own count line in front
   * of it, so one Response spans 2*RESPONSE_ENTRIES = 22 lines.
   */
  private static final int RESPONSE_ENTRIES = 11;
  private static final String REQUEST_TUPLE_COMMAND = "Read"; 
  public class Request {
  }

  /**
   * This is a non-static inner class, so each instance is bound to an enclosing object, and
   * createResponseObject lets outside code obtain one.
   */
  public class Response {
     int poolSize;
     int maximumPoolSize;
     int minimumPoolSize;
     int idleThreadCount;
     long processedTasks;
     int queuedTasks;
     long exceptions;
     long interrupts;
     long deaths;
     long idleThreadLife;
     long watchDogInterval;
  }
 
  protected String[] _requestMessage;
  protected String[] _responseMessage;
  protected Request[] _requests;
  protected Response[] _responses;
  protected Tuple[] _requestTuples;
  protected Tuple[] _responseTuples;


  /**
   * The request carries no data entries, so the message is only the three header lines: type,
   * version and "0".
   */
  public ReadThreadPoolInfoObject(){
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
    try{
    // The template starts with the TYPE field and its fixed value, followed by typed fields with
    // no values. Counting TYPE as position 0, Integer fields sit at positions 1 to 5 and 7, and
    // Long fields at 6 and 8 to 12.
    _requestTuples[0] = new Tuple(
                                   new Field("TYPE","THREAD POOL STATUS"),
                                   new Field(Integer.class),
                                   new Field(Integer.class),
                                   new Field(Integer.class),
                                   new Field(Integer.class),
                                   new Field(Integer.class));
       _requestTuples[0].add(new Field(Long.class));
       _requestTuples[0].add(new Field(Integer.class));
       _requestTuples[0].add(new Field(Long.class));
       _requestTuples[0].add(new Field(Long.class));
       _requestTuples[0].add(new Field(Long.class));
       _requestTuples[0].add(new Field(Long.class));
       _requestTuples[0].add(new Field(Long.class));
    }catch (TupleSpaceException tse){
		System.out.println(getClass().getName()+": "+"Exception="+tse);
        // If building the template fails, an empty tuple takes its place, so getRequestTuples
        // still returns one element.
        _requestTuples[0] = new Tuple();
    }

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

  /**
   * This only checks the header; the count line is not checked. A null array passes silently, a
   * mismatch prints a message, and nothing is stored either way.
   */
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
   * Rebuilds _responseMessage from _responses on every call, so _responses must be set by a
   * setResponses overload first. Example: one Response yields 3 header lines plus 11 pairs of "1"
   * and a value, 25 strings in all.
   */
  public  String[] getResponses(){
    Vector tempResponses = new Vector();
    int x;
    tempResponses.addElement(new String(OBJECTTYPE));
    tempResponses.addElement(new String(VERSION));
    tempResponses.addElement(String.valueOf(RESPONSE_ENTRIES));

    for( x=0; x<_responses.length; x++){
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].poolSize));
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].maximumPoolSize));
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].minimumPoolSize));
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].idleThreadCount));
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].processedTasks));
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].queuedTasks));
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].exceptions));
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].interrupts));
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].deaths));
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].idleThreadLife));
      tempResponses.addElement(new String("1"));
      tempResponses.addElement(String.valueOf(_responses[x].watchDogInterval));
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

  /**
   * Accepts only arrays whose runtime type is this class's Response[]; any other array is ignored
   * without a message.
   */
  public  void setResponses(Object[] responses){
    if( (responses != null) && (responses instanceof Response[]) )
       _responses = (Response[]) responses;
  }

  /**
   * Reads the layout that getResponses writes. The third header line is not checked, and the count
   * lines are skipped rather than read.
   */
  public  void setResponses(String[] response){
    int x;

    if( response != null) {
      Vector tempResponses = new Vector();
      Response r;
      boolean noErrorFlag = false;
      // The length test asks for 14 lines, but the loop needs 3+22 = 25 lines for one full record.
      // With 14 to 24 lines, _responses becomes an empty array.
      if( (response.length >= PREFIX_RESPONSE_LINES+RESPONSE_ENTRIES) &&
         (response[0].equals(OBJECTTYPE)) && 
         (response[1].equals(VERSION))){

        // Each pass reads one 22-line record while a whole one remains, with the values at odd
        // offsets x+1 to x+21. Example: with 25 lines, x=3 passes because 3+22=25 ≤ 25, so one
        // record is read; then x=25 stops the loop because 47 > 25.
        for( x=PREFIX_RESPONSE_LINES; x+2*RESPONSE_ENTRIES<=response.length; ) {
          noErrorFlag = true; 
          r = new Response();
          try{
          r.poolSize = Integer.parseInt(response[x+1]);
          r.maximumPoolSize = Integer.parseInt(response[x+3]);
          r.minimumPoolSize = Integer.parseInt(response[x+5]);
          r.idleThreadCount = Integer.parseInt(response[x+7]);
          r.processedTasks = Long.parseLong(response[x+9]);
          r.queuedTasks = Integer.parseInt(response[x+11]);
          r.exceptions = Long.parseLong(response[x+13]);
          r.interrupts = Long.parseLong(response[x+15]);
          r.deaths = Long.parseLong(response[x+17]);
          r.idleThreadLife = Long.parseLong(response[x+19]);
          r.watchDogInterval = Long.parseLong(response[x+21]);
          }catch( NumberFormatException e){
            noErrorFlag = false;
          }
          if( noErrorFlag )
            tempResponses.addElement(r); 
          // each entry is a count line followed by its value
          x=x+2*RESPONSE_ENTRIES;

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
   * Keeps the tuples and converts each one into a Response. The casts follow the constructor's
   * template: fields 2 to 12 hold the eleven values, and field 1 is never read.
   */
  public  void setResponses(Tuple[] responseTuples){
    int x;

    if( responseTuples != null) {
      try{
        _responseTuples = responseTuples;
        _responses = new Response[responseTuples.length];
        for( x=0; x<responseTuples.length; x++){
            _responses[x] = new Response();
            _responses[x].poolSize = ((Integer)responseTuples[x].getField(2).getValue()).intValue();
            _responses[x].maximumPoolSize = ((Integer)responseTuples[x].getField(3).getValue()).intValue();
            _responses[x].minimumPoolSize = ((Integer)responseTuples[x].getField(4).getValue()).intValue();
            _responses[x].idleThreadCount = ((Integer)responseTuples[x].getField(5).getValue()).intValue();
            _responses[x].processedTasks = ((Long)responseTuples[x].getField(6).getValue()).longValue();
            _responses[x].queuedTasks = ((Integer)responseTuples[x].getField(7).getValue()).intValue();
            _responses[x].exceptions = ((Long)responseTuples[x].getField(8).getValue()).longValue();
            _responses[x].interrupts = ((Long)responseTuples[x].getField(9).getValue()).longValue();
            _responses[x].deaths = ((Long)responseTuples[x].getField(10).getValue()).longValue();
            _responses[x].idleThreadLife = ((Long)responseTuples[x].getField(11).getValue()).longValue();
            _responses[x].watchDogInterval = ((Long)responseTuples[x].getField(12).getValue()).longValue();


        } 
        }catch(TupleSpaceException tse){
          // A failing field lookup stops the loop, and the entries of _responses after it stay
          // null.
          System.out.println("Error in setResponses(Tuple[]) of "+getClass().getName()+" Ex="+tse);
        }
    }
  }

  /**
   * Emits one "REQUEST:;" per element of _requests, which the constructor sets to one element. The
   * response part is skipped when _responses is null.
   */
  public String toString(){
    int x;
    StringBuffer buffer = new StringBuffer("OBJECTTYPE="+OBJECTTYPE+";VERSION="+VERSION+";");
    for( x=0; x<_requests.length; x++){
      buffer.append("REQUEST:;");
    }
    for( x=0; _responses != null && x<_responses.length; x++){
         buffer.append("POOL SIZE="+_responses[x].poolSize+";");
         buffer.append("MAXIMUM POOL SIZE="+_responses[x].maximumPoolSize+";");
         buffer.append("MINUMUM POOL SIZE="+_responses[x].minimumPoolSize+";");
         buffer.append("IDLE THREAD COUNT="+_responses[x].idleThreadCount+";");
         buffer.append("PROCESSED TASKS="+_responses[x].processedTasks+";");
         buffer.append("QUEUED TASKS="+_responses[x].queuedTasks+";");
         buffer.append("EXCEPTIONS="+_responses[x].exceptions+";");
         buffer.append("INTERRUPTS="+_responses[x].interrupts+";");
         buffer.append("DEATHS="+_responses[x].deaths+";");
         buffer.append("IDLE THREAD LIFE="+_responses[x].idleThreadLife+";");
         buffer.append("WATCH DOG INTERVAL="+_responses[x].watchDogInterval+";");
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
