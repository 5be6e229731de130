/*
 * Carries a console query for the running tasks, and its reply, in string, object and Tuple forms.
 * The request carries no data, so its string form is only the three header lines and its tuple is
 * empty. The reply reaches _responses through one of three setResponses overloads. getResponses
 * writes _responses back out as the header followed, for each response, by a count and that many
 * task strings.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

public class ReadRunningTasksObject extends RequestResponseObject
{
    private static final String VERSION = "1.0";
    private static final String OBJECTTYPE = "ReadRunningTasksObject";

    private static final int PREFIX_REQUEST_LINES = 3;
    /**
     * The request has no data, so the request string is only the header.
     */
    private static final int REQUEST_ENTRIES = 0;

    private static final int PREFIX_RESPONSE_LINES = 3;
    /**
     * Number of groups in each response, written as the third header line by getResponses.
     */
    private static final int RESPONSE_ENTRIES = 1;
    
    private static final String REQUEST_TUPLE_COMMAND = "ReadRunningTasks";
     
    protected String[] _requestMessage;
    protected String[] _responseMessage;
    
    protected Request[] _requests;
    protected Response[] _responses;
    protected Tuple[] _requestTuples;
    protected Tuple[] _responseTuples;
    
    public ReadRunningTasksObject()
    {
        final int dataCount = REQUEST_ENTRIES;
        _requestMessage = new String[PREFIX_REQUEST_LINES + dataCount];
        
        _requestMessage[0] = new String(OBJECTTYPE);
        _requestMessage[1] = new String(VERSION);
        _requestMessage[2] = String.valueOf(REQUEST_ENTRIES);
        
        _responses = null;
        
        _requests = new Request[1];
        _requests[0] = new Request();
        
        _requestTuples = new Tuple[1];
        // The request tuple is empty, since the request has no fields.
        _requestTuples[0] = new Tuple();
        _responseTuples = null;
    }
        
    public String getObjectType() { return OBJECTTYPE; }
    public String getVersion() { return VERSION; }
    
    public String[] getRequests()
    {
        return _requestMessage;
    }
    
    public Object[] getRequestObjects()
    {
        return _requests;
    }
    
    public Tuple[] getRequestTuples()
    {
        return _requestTuples;
    }

	public String getRequestTupleCommand() { return REQUEST_TUPLE_COMMAND; }

    /**
     * Only checks the header: at least three entries, with matching type and version. Nothing is
     * stored, so _requestMessage stays as the constructor built it; a mismatch is only logged. A
     * null array is ignored.
     */
    public void setRequests(String[] request)
    {
        if(request != null)
        {
            if(! (request.length >= PREFIX_REQUEST_LINES && 
              request[0].equals(OBJECTTYPE) && request[1].equals(VERSION)))
            {
                System.out.println("Error mismatch in setRequests() of " + this.getClass().getName());
                System.out.println("OBJECTTYPE "+ OBJECTTYPE + " VERSION " + VERSION + ";");
            }
        }
    }
    
    /**
     * Writes the header and then, for each response, its task count and its tasks, which is the
     * layout setResponses(String[]) reads. _responses must already be set. Two responses with
     * tasks {a, b} and {c} give 3 + 3 + 2 = 8 entries.
     */
    public String[] getResponses()
    {
        Vector tempResponses = new Vector();
        tempResponses.addElement(new String(OBJECTTYPE));
        tempResponses.addElement(new String(VERSION));
        tempResponses.addElement(String.valueOf(RESPONSE_ENTRIES));
        
        int x = 0;
        for(x = 0; x < _responses.length; x++)
        {
            int y = 0;
            tempResponses.addElement(String.valueOf(_responses[x].runningTasks.length));
            for(y = 0; y < _responses[x].runningTasks.length; y++)
            {
                tempResponses.addElement(String.valueOf(_responses[x].runningTasks[y]));
            }
        }
        int size = tempResponses.size();
        _responseMessage = new String[size];
        for(x = 0; x < size; x++)
        {
            _responseMessage[x] = (String) tempResponses.elementAt(x);
        }
        return _responseMessage;
    }
    
    public Object[] getResponseObjects()
    {
        return _responses;
    }
    
    public Tuple[] getResponseTuples()
    {
        return _responseTuples;
    }
    
    /**
     * Takes the array only if its runtime type is Response[]; null and arrays of other types leave
     * _responses unchanged.
     */
    public void setResponses(Object[] responses)
    {
        if(responses != null)
        {
            if(responses instanceof Response[])
            {
                _responses = (Response[]) responses;
            }
        }
    }
    
    /**
     * Parses the string reply into Responses and replaces _responses. From index 3 it reads a
     * count and then that many tasks, repeating until the array ends. Example: type, version, "1",
     * "2", "a", "b", "1", "c" gives two responses, {a, b} and then {c}, with x reaching 8.
     */
    public void setResponses(String[] response)
    {
        if(response != null)
        {
            Vector tempResponses = new Vector();
            boolean noErrorFlag = false;
            int runningTasksLength;
            // At least four entries are needed; a wrong header is logged and _responses stays
            // unchanged.
            if(response.length >= (PREFIX_RESPONSE_LINES + RESPONSE_ENTRIES) && 
              response[0].equals(OBJECTTYPE) && response[1].equals(VERSION))
            {
                int x = 0;
                x = PREFIX_RESPONSE_LINES;
                while(x < response.length)
                {
                    noErrorFlag = true;
                    Response r = new Response();
                    try
                    {
                        int y = 0;
                        runningTasksLength = readLength(response, x);
                        r.runningTasks = new String[runningTasksLength];
                        x++;
                        for(y = 0; y < runningTasksLength; y++)
                        {
                            r.runningTasks[y] = response[x];
                            x++;
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        // A bad count drops the response being built and ends parsing; responses
                        // finished before it are kept.
                        noErrorFlag = false;
                        break;
                    }
                    if(noErrorFlag)
                    {
                        tempResponses.addElement(r);
                    }
                }
                int i = 0;
                int size = tempResponses.size();
                _responses = new Response[size];
                for(i = 0; i < size; i++)
                {
                    _responses[i] = (Response) tempResponses.elementAt(i);
                }
            }
            else
            {
                System.out.println("Error mismatch in setResponses() of " + this.getClass().getName());
                System.out.println("OBJECTTYPE " + OBJECTTYPE + " VERSION " + VERSION);
            }
        }
     }
    
    /**
     * Checks that the count at x fits the entries after it: with 8 entries and x = 6, only 1 may
     * follow. Every failure, including a non-integer, surfaces as NumberFormatException for the
     * caller's catch.
     */
    private static int readLength(String[] response, int x)
    {
        if(x >= response.length)
        {
            throw new NumberFormatException("Missing length entry");
        }
        int length = Integer.parseInt(response[x]);
        if(length < 0 || length > response.length - x - 1)
        {
            throw new NumberFormatException("Length out of range: " + length);
        }
        return length;
    }
    
    /**
     * Field 2 of each reply tuple is a Vector of task strings, and each element is cast to String.
     * _responseTuples is replaced first.
     */
    public void setResponses(Tuple[] responseTuples)
    {
        if(responseTuples != null)
        {
            try
            {
                _responseTuples = responseTuples;
                _responses = new Response[responseTuples.length];
                int x = 0;
                for(x= 0; x < responseTuples.length; x++)
                {
                    int y = 0;
                    _responses[x] = new Response();
                    Vector temp = (Vector) responseTuples[x].getField(2).getValue();
                    _responses[x].runningTasks = new String[temp.size()];
                    for(y = 0; y < _responses[x].runningTasks.length; y++)
                    {
                        _responses[x].runningTasks[y] = (String) temp.elementAt(y);
                    }
                }
            }
            catch(TupleSpaceException tse)
            {
                // A getField failure is printed; tuples read before it keep their Response, and
                // later slots stay null.
                System.out.println("Error in setResponses(Tuple[]) of "
                                    + this.getClass().getName() + " Ex=" + tse);
            }
        }
    }
    
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer("OBJECTTYPE=" + OBJECTTYPE + 
          ";VERSION=" + VERSION + ";");
        int x = 0;
        for(x = 0; x < _requests.length; x++)
        {
            // One marker per request, since the request holds no data.
            buffer.append("REQUEST:;");
        }
        // A null _responses adds no response entries.
        for(x = 0; _responses != null && x < _responses.length; x++)
        {
            if(_responses[x].runningTasks != null)
            {
                int y = 0;
                for(y = 0; y < _responses[x].runningTasks.length; y++)
                {
                    buffer.append("RUNNING TASK=" + _responses[x].runningTasks[y] + ";");
                }
            }
        }
        return new String(buffer);
    }
    
    public Object createResponseObject()
    {
        return new Response();
    }
    
    /**
     * A negative length gives an empty array rather than an exception.
     */
    public Object[] createResponseArray(int length)
    {
        if(length >= 0)
        {
        	return new Response[length];
        }
        else
        {
        	return new Response[0];
        }
    }
    
    public class Request
    {
        public Request()
        {
              
        }
    }
    
    /**
     * Response is an inner class, so instances come from createResponseObject or need an enclosing
     * object.
     */
    public class Response
    {
        public String[] runningTasks;
        
        public Response()
        {
  
        }
    }
}
