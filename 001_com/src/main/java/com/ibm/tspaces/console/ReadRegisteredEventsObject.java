/*
 * Carries a console query for the events registered on one tuple space, and its reply, in three
 * interchangeable forms: a flat string array, Request/Response objects and Tuples. The constructor
 * builds all three request forms from the tuple space name. The reply comes in through one of the
 * three setResponses overloads, each of which fills _responses, and getResponses turns _responses
 * back into the string form. Both string forms start with a three-line header (object type,
 * version, entry count), which setRequests and setResponses(String[]) check before they accept any
 * data.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

public class ReadRegisteredEventsObject extends RequestResponseObject
{
    private static final String VERSION = "1.0";
    private static final String OBJECTTYPE = "ReadRegisteredEventsObject";

    /**
     * Header size shared by request and reply strings: object type, version and entry count, so
     * data begins at index 3.
     */
    private static final int PREFIX_REQUEST_LINES = 3;
    /**
     * One request data line, the tuple space name, placed at index 3.
     */
    private static final int REQUEST_ENTRIES = 1;

    private static final int PREFIX_RESPONSE_LINES = 3;
    /**
     * Number of length-prefixed groups in each response; getResponses writes it as the third
     * header line, and it is not a count of responses.
     */
    private static final int RESPONSE_ENTRIES = 5;
    
    private static final String REQUEST_TUPLE_COMMAND = "ReadRegisteredEvents";
    
    protected String[] _requestMessage;
    /**
     * Holds the last string form built by getResponses.
     */
    protected String[] _responseMessage;
    
    protected Request[] _requests;
    protected Response[] _responses;
    protected Tuple[] _requestTuples;
    protected Tuple[] _responseTuples;
    
    public ReadRegisteredEventsObject(String tupleSpace)
    {
        final int dataCount = REQUEST_ENTRIES;
        _requestMessage = new String[PREFIX_REQUEST_LINES + dataCount];
        
        _requestMessage[0] = new String(OBJECTTYPE);
        _requestMessage[1] = new String(VERSION);
        _requestMessage[2] = String.valueOf(REQUEST_ENTRIES);
        _requestMessage[3] = tupleSpace;                // Tuple Space of interest
        
        _responses = null;
        
        _requests = new Request[1];
        _requests[0] = new Request();
        _requests[0].tupleSpace = tupleSpace;
        
        _requestTuples = new Tuple[1];
        // If the Tuple constructor throws, the exception is only printed and _requestTuples[0]
        // stays null, while the string and object forms are still built.
        try
        {
            _requestTuples[0] = new Tuple(tupleSpace);
        }
        catch(TupleSpaceException tse)
        {
            System.out.println(this.getClass().getName() + ": Exception=" + tse);
        }
        _responseTuples = null;
    }
        
    public String getObjectType() { return OBJECTTYPE; }
    public String getVersion() { return VERSION; }
    
    public String[] getRequests()
    {
        // Returns the internal array itself, so changes a caller makes to it show up in this
        // object.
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
     * Accepts a string request only when it has at least four entries and its first two match this
     * class's type and version; otherwise it logs and keeps the previous message. Only
     * _requestMessage changes; _requests and _requestTuples keep what the constructor set. A null
     * array is ignored.
     */
    public void setRequests(String[] request)
    {
        if(request != null)
        {
            if(request.length >= (PREFIX_REQUEST_LINES + REQUEST_ENTRIES) && 
              request[0].equals(OBJECTTYPE) && request[1].equals(VERSION))
            {
                _requestMessage = request;
            }
            else
            {
                System.out.println("Error mismatch in setRequests() of " + this.getClass().getName());
                System.out.println("OBJECTTYPE "+ OBJECTTYPE + " VERSION " + VERSION + ";");
            }
        }
    }
    
    /**
     * Flattens _responses into the layout that setResponses(String[]) parses: the header, then for
     * each response five groups in the order ids, sequence numbers, commands, templates, statuses,
     * each group a count followed by that many entries. _responses must be set first, because its
     * length is read directly. One response with one event gives 3 + 5 * 2 = 13 entries.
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
            tempResponses.addElement(String.valueOf(_responses[x].connectionHandlerID.length));
            for(y = 0; y < _responses[x].connectionHandlerID.length; y++)
            {
                tempResponses.addElement(_responses[x].connectionHandlerID[y]);
            }
            tempResponses.addElement(String.valueOf(_responses[x].seqNumber.length));
            for(y = 0; y < _responses[x].seqNumber.length; y++)
            {
                // Sequence numbers become text here; setResponses(String[]) turns them back into
                // numbers with Integer.valueOf.
                tempResponses.addElement(String.valueOf(_responses[x].seqNumber[y]));
            }
            tempResponses.addElement(String.valueOf(_responses[x].command.length));
            for(y = 0; y < _responses[x].command.length; y++)
            {
                tempResponses.addElement(_responses[x].command[y]);
            }
            tempResponses.addElement(String.valueOf(_responses[x].template.length));
            for(y = 0; y < _responses[x].template.length; y++)
            {
                tempResponses.addElement(_responses[x].template[y]);
            }
            tempResponses.addElement(String.valueOf(_responses[x].commStatus.length));
            for(y = 0; y < _responses[x].commStatus.length; y++)
            {
                tempResponses.addElement(_responses[x].commStatus[y]);
            }
        }
        // Copies the Vector into a String[], keeps it in _responseMessage and returns that same
        // array.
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
     * Parses the flat string reply into Response objects and replaces _responses. After the header
     * it reads responses back to back until the array ends; each response is five groups, and each
     * group is a count read through readLength followed by that many entries. Example: type,
     * version, "5", then "1","h1","1","7","1","c","1","t","1","s" gives one Response with one
     * entry in each array, and x ends at 13.
     */
    public void setResponses(String[] response)
    {
        if(response != null)
        {
            Vector tempResponses = new Vector();
            boolean noErrorFlag = false;
            // At least eight entries are required before parsing starts; with a wrong type or
            // version the reply is only logged and _responses keeps its earlier value.
            if(response.length >= 8 && 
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
                        int length = 0;
                        int y = 0;
                        int seqIdx = 0;
                        int commandIdx = 0;
                        int templateIdx = 0;
                        int statusIdx = 0;
                        
                        length = readLength(response, x);
                        r.connectionHandlerID = new String[length];
                        x++;
                        for(y = 0; y < length; y++)
                        {
                            r.connectionHandlerID[y] = response[x];
                            x++;
                        }
                        length = readLength(response, x);
                        r.seqNumber = new Integer[length];
                        x++;
                        for(seqIdx = 0; seqIdx < length; seqIdx++)
                        {
                            // A sequence number that is not an integer becomes -1 and parsing goes
                            // on; only a bad count stops the loop.
                            try
                            {
                                r.seqNumber[seqIdx] = Integer.valueOf(response[x]);
                            }
                            catch(NumberFormatException nfe)
                            {
                                 r.seqNumber[seqIdx] = new Integer(-1);
                                 System.out.println("Bad integer in readregisteredeventsobject: "+response[x]);
                            }
                            
                            x++;
                        }
                        length = readLength(response, x);
                        r.command = new String[length];
                        x++;
                        for(commandIdx = 0; commandIdx < length; commandIdx++)
                        {
                            r.command[commandIdx] = response[x];
                            x++;
                        }
                        length = readLength(response, x);
                        r.template = new String[length];
                        x++;
                        for(templateIdx = 0; templateIdx < length; templateIdx++)
                        {
                            r.template[templateIdx] = response[x];
                            x++;
                        }
                        length = readLength(response, x);
                        r.commStatus = new String[length];
                        x++;
                        for(statusIdx = 0; statusIdx < length; statusIdx++)
                        {
                            r.commStatus[statusIdx] = response[x];
                            x++;
                        }
                        
                    }
                    catch(NumberFormatException e)
                    {
                        // A missing, non-numeric or out-of-range count from readLength drops the
                        // response being built and stops parsing; responses completed before it
                        // are still kept.
                        noErrorFlag = false;
                        break;
                    }
                    if(noErrorFlag)
                    {
                        tempResponses.addElement(r);
                    }
                }
                // _responses is rebuilt from whatever was collected, so a reply whose first count
                // is bad leaves an empty array, not null.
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
     * Reads the count at index x and checks that it fits the entries after it. Every problem is
     * signalled as NumberFormatException so that the caller's single catch handles it. With 13
     * entries and x = 3, at most 13 - 3 - 1 = 9 entries may follow, so a count of 10 throws; a
     * non-integer makes parseInt throw the same exception type.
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
     * Builds _responses from reply tuples whose fields 2 to 6 each hold a Vector: ids, Integer
     * sequence numbers, commands, templates and statuses, in the order of the five Response
     * arrays. Each element is cast, so an element of another type raises ClassCastException.
     * _responseTuples is replaced before any reading starts.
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
                    _responses[x].connectionHandlerID = new String[temp.size()];
                    for(y = 0; y < _responses[x].connectionHandlerID.length; y++)
                    {
                        _responses[x].connectionHandlerID[y] = (String) temp.elementAt(y);
                    }
                    temp = (Vector) responseTuples[x].getField(3).getValue();
                    _responses[x].seqNumber = new Integer[temp.size()];
                    for(y = 0; y < _responses[x].seqNumber.length; y++)
                    {
                        _responses[x].seqNumber[y] = (Integer) temp.elementAt(y);
                    }
                    temp = (Vector) responseTuples[x].getField(4).getValue();
                    _responses[x].command = new String[temp.size()];
                    for(y = 0; y < _responses[x].command.length; y++)
                    {
                        _responses[x].command[y] = (String) temp.elementAt(y);
                    }
                    temp = (Vector) responseTuples[x].getField(5).getValue();
                    _responses[x].template = new String[temp.size()];
                    for(y = 0; y < _responses[x].template.length; y++)
                    {
                        _responses[x].template[y] = (String) temp.elementAt(y);
                    }
                    temp = (Vector) responseTuples[x].getField(6).getValue();
                    _responses[x].commStatus = new String[temp.size()];
                    for(y = 0; y < _responses[x].commStatus.length; y++)
                    {
                        _responses[x].commStatus[y] = (String) temp.elementAt(y);
                    }
                }
            }
            catch(TupleSpaceException tse)
            {
                // A TupleSpaceException from getField is printed and ends the loop; tuples already
                // read keep their Response, and later slots of _responses stay null.
                System.out.println("Error in setResponses(Tuple[]) of "
                                    + this.getClass().getName() + " Ex=" + tse);
            }
        }
    }
    
    
    /**
     * The inner loop indexes all five arrays by the connectionHandlerID index, so they must be at
     * least that long. A null _responses adds no response entries.
     */
    public String toString()
    {
    	StringBuffer buffer = new StringBuffer("OBJECTTYPE=" + OBJECTTYPE + 
          ";VERSION=" + VERSION + ";");
        int x = 0;
        for(x = 0; x < _requests.length; x++)
        {
            // Requests without a tuple space name are left out of the text.
            if(_requests[x].tupleSpace != null)
            {
                buffer.append("REQUEST: TUPLESPACE NAME=" + 
                                _requests[x].tupleSpace + ";");
            }
        }
        for(x = 0; _responses != null && x < _responses.length; x++)
        {
            if(_responses[x].connectionHandlerID != null)
            {
                int y = 0;
                for(y = 0; y < _responses[x].connectionHandlerID.length; y++)
                {
                    buffer.append("RESPONSE: CONNECTION HANDLER ID=" + 
                                    _responses[x].connectionHandlerID[y] + ";");
                    buffer.append("SEQUENCE NUMBER=" + _responses[x].seqNumber[y] + ";");
                    buffer.append("COMMAND=" + _responses[x].command[y] + ";");
                    buffer.append("TEMPLATE=" + _responses[x].template[y] + ";");
                    buffer.append("COMMUNICATION STATUS=" + 
                                    _responses[x].commStatus[y] + ";");
                }
            }
        }
        return new String(buffer);
    }
    
    /**
     * Creates a Response bound to this object, since the inner class needs an enclosing instance.
     */
    public Object createResponseObject()
    {
        return new Response();
    }
    
    /**
     * A negative length gives an empty array instead of letting the array creation throw.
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
        public String tupleSpace;
    
    }
    
    /**
     * toString reads these five arrays in step, index by index, while the string and tuple forms
     * give each array its own count.
     */
    public class Response
    {
        public String[] connectionHandlerID;
        public Integer[] seqNumber;
        public String[] command;
        public String[] template;
        public String[] commStatus;
        
    }
}
