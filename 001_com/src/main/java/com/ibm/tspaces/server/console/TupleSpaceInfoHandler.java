/*
 * Answers console queries about tuple spaces: it lists the spaces with their tuple counts, or, for
 * one named space, its tuple ids, its registered events, or its waiting queries. command picks the
 * query by exact command name. Each query scans the "Galaxy" TS with the galaxy template, and
 * reads the space name from field 0 and the space's TS from field 3 of each entry. Most results
 * begin with a type label and an update interval of 0, followed by parallel vectors. A failed
 * galaxy scan is logged and yields empty vectors rather than an error.
 */
package com.ibm.tspaces.server.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SubclassableTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.AccessAttribute;
import com.ibm.tspaces.server.IWTuple;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSDBInterface;
import com.ibm.tspaces.server.TSHGalaxy;
import com.ibm.tspaces.server.TSHandler;
import com.ibm.tspaces.server.TSHandlerException;
import com.ibm.tspaces.server.TSIOHandler;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;

import java.util.Enumeration;
import java.util.Vector;

/**
 TupleSpaceInfoHandler is a default handler for TSpaces that provides services
 that allows a client to subscribe to Tuple space statistics
 
 **/

public class TupleSpaceInfoHandler extends TSHandler {

	/**
	 * Used only by main, which passes it to addFactory before it registers this handler.
	 */
	private static final String FACTORYNAME = 
	     "com.ibm.tspaces.server.TSFExtendable";
    /**
     * Matched with equals in command, so names are case-sensitive and must match exactly.
     */
    public static final String READ_TUPLESPACES   = "ReadTupleSpaces";
	public static final String SCAN_ALL_TUPLEIDS  = "ScanAllTupleIds";
	public static final String READ_REGISTERED_EVENTS   = "ReadRegisteredEvents";
	public static final String READ_WAITS   = "ReadWaits";
    
    public TupleSpaceInfoHandler() {
	Debug.out("TupleSpaceInfoHandler()");
    }
/**	  
	@param commandString abbreviated Command
	@param argTuple the commands parameter
	@return boolean
	*/ 
	public final boolean handles(String commandString, SuperTuple argTuple){
	// Accepts every command here; unknown names are turned away later in command with STAT001.
	return true;
  }

  public AccessAttribute[] attributes(String cmdString,
				      SuperTuple argTuple) throws TSHandlerException {

    AccessAttribute[] admin =
      { AccessAttribute._ADMIN_ATTRIBUTE };
       AccessAttribute[] read =
	      { AccessAttribute._READ_ATTRIBUTE };
	      
    // Only a command named exactly "Read" gets the read attribute, and none of the four query
    // names is "Read", so each of them requires the admin attribute.
    if (cmdString.equals("Read"))
      return read;
    else
      return admin;
  }


  /**
     This is the default handler command.  It is the catch all command
     that can execute any kind of command and parameter. 
     @param: ts the tuple space this was called on
     @param: cmdString the command string issued by the client
     @param argTuple the tuple passed by the client
     @param clientID_ the unique client id
     @param communicator_ object for communication to the client
     @param user_ name of the user 
     @exception TSHandlerException for an unknown command or a failure
     @return result tuple
     */
  public SuperTuple command( TS ts, String cmdString, SuperTuple argTuple,
				 String clientID_, TSResponse communicator_,
				 String user_)
    throws TSHandlerException {

    SuperTuple retValue = new Tuple();
		try {           
			if (cmdString.equals(READ_TUPLESPACES)){
				retValue = getTupleSpaces();
			} else if (cmdString.equals(SCAN_ALL_TUPLEIDS)){
				// For the three per-space commands, field 0 of argTuple must hold the space name
				// as a String; any other type raises a ClassCastException, which is not wrapped in
				// TSHandlerException.
				String space = (String)((argTuple.getField(0)).getValue());
				retValue = getTupleIds(space);
			} else if (cmdString.equals(READ_REGISTERED_EVENTS)){
				String space = (String)((argTuple.getField(0)).getValue());
				retValue = getTupleSpaceRegisteredEvents(space);
			} else if (cmdString.equals(READ_WAITS)){
				String space = (String)((argTuple.getField(0)).getValue());
				retValue = getTupleSpaceWaits(space);
			} else {
		    	throw new TSHandlerException("STAT001",cmdString);
			}
		} catch (TupleSpaceException e) {         
	    	// Only TupleSpaceException is wrapped, with code STAT002 and the original exception as
	    	// its cause.
	    	throw new TSHandlerException("STAT002",e);
		}        
        return retValue;	
    }


   /**
      This method reads the Tuple Spaces and their number of tuples.
      @return SuperTuple 
      @exception TupleSpaceException exception
  */
   private SuperTuple getTupleSpaces() throws
          TupleSpaceException {
		  
		SuperTuple tuple = new Tuple();
		Field type = new Field("TYPE","READ TUPLESPACES");
		Field updateInterval = new Field("UPDATE INTERVAL",new Integer(0));
	    Vector tupleSpaces = new Vector();
	    Vector numberOfTuples = new Vector();
	    
	    TSServer tsServer = (TSServer)TSReference.getRef(TSServer.class);
		if(tsServer == null) Debug.out(0,"tsServer == null in "+getClass().getName()+".getTupleSpaces()");
		try {
			// Each field of the scan result is a tuple that describes one registered space.
			TS galaxy = (TS)TSReference.getRef("Galaxy");
		 	Tuple allTSTuple = (Tuple)galaxy.command("Scan", TSHGalaxy.galaxyTemplate(),
								 null, null, "SuperUser");
			if(allTSTuple.numberOfFields() > 0){
				Enumeration e = allTSTuple.fields();
	    		while(e.hasMoreElements()){
					Field tsField = (Field)e.nextElement();
					Tuple aTSTuple =  (Tuple)tsField.getValue();	    	
	    			String tsName = (String)(aTSTuple.getField(0)).getValue();
					TS aTS = (TS)(aTSTuple.getField(3)).getValue();
					
					// The two vectors stay parallel: spaces "A" and "B" holding 3 and 0 tuples
					// give names [A, B] and counts [3, 0].
					tupleSpaces.addElement(tsName);
					numberOfTuples.addElement(new Integer(aTS.getNumberOfTuples()));										
	    		}								
	    	}			      
		} catch(TupleSpaceException tse){
			// A failure part way through keeps whatever was collected so far, so the reply may
			// list only some spaces or none.
			Debug.out(getClass().getName()+".getTupleSpaces(): Internal error="+tse);
		}
	    
		Field tSpaces = new Field("TUPLE SPACES", tupleSpaces);
		Field counts = new Field("TUPLE COUNTS", numberOfTuples);
	    tuple.add(type);
	    tuple.add(updateInterval);
	    tuple.add(tSpaces);
	    tuple.add(counts);
	    return tuple;
	}
	
	/**
      This method reads the tuple ids from tuple space.
      @param space the name of the tuple space
      @return SuperTuple 
      @exception TupleSpaceException exception
  */
  private SuperTuple getTupleIds(String space) throws
    TupleSpaceException {

		SuperTuple tuple = new Tuple();    
	    Vector tupleIds = new Vector();
	    TSServer tsServer = (TSServer)TSReference.getRef(TSServer.class);
		TSDBInterface tsdb = null;
		// A null name becomes the empty string, which is then compared with space names like any
		// other name.
		if(space == null){
		    space = new String("");
		}
	    tsdb = getTSDB(space);
		String clientID = "ignore client id";
	    if(tsdb != null) {
		// Scans twice, with an empty Tuple template and then an empty SubclassableTuple template,
		// and puts both results in one array: with 2 plain and 1 subclassable tuple, tids has
		// length 3 and the subclassable id sits at index 2 (size1 + 0).
		Tuple t = tsdb.scanTuple(clientID, new Tuple());
		int size1 = t.numberOfFields();
		Tuple t2 = tsdb.scanTuple(clientID, new SubclassableTuple());
		int size2 = t2.numberOfFields();
		String [] tids = new String [size1 + size2];

		SuperTuple st=null;	
		for(int i = 0 ; i < size1; i++){
		    st = (SuperTuple)(t.getField(i).getValue());
		    tids[i] = st.getTupleID().getID();	    
		}  

		for(int i = 0 ; i < size2; i++){
		    st = (SuperTuple)(t2.getField(i).getValue());
		    tids[size1 + i] = st.getTupleID().getID();	    
		}  

		// The whole id array goes in as a single field; if the space is not found, the returned
		// tuple is empty, with no type or interval header.
		tuple.add(tids);							    
	    }
	    return tuple;
	}

	/**
      This method reads the registered events of a tuple space.
      @param tupleSpace the name of the tuple space
      @return SuperTuple 
      @exception TupleSpaceException exception
  */
  private SuperTuple getTupleSpaceRegisteredEvents(String tupleSpace) throws
    TupleSpaceException {

		SuperTuple tuple = new Tuple();    
		Field type = new Field("READ REGISTERED EVENTS");
		Field updateInterval = new Field(new Integer(0));
	    Vector status = new Vector();
		Vector connectionHandlerID = new Vector();
		Vector seqNum = new Vector();
		Vector command = new Vector();
		Vector template = new Vector();
		TSServer tsServer = (TSServer)TSReference.getRef(TSServer.class);
		TSDBInterface tsdb = null;
		if(tupleSpace == null){
		    tupleSpace = new String("");
		}
	    tsdb = getTSDB(tupleSpace);
	    try{	  
	    	if(tsdb != null) {
	    		// The size is taken from the copy, so the loop bound stays fixed even if the
	    		// server's own waiter list changes meanwhile.
	    		Vector waiters = new Vector(tsdb.waiters());//clone vector
	    		int size = waiters.size();
	    		for(int i = 0; i < size; i++) {
	    			SuperTuple tmpWaitTuple = (SuperTuple)waiters.elementAt(i);
	    			// Each waiter entry wraps the wait tuple in its field 0; that tuple holds the
	    			// command at 0, the template tuple at 1, an Integer sequence number at 2 and
	    			// the TSResponse at 3.
	    			SuperTuple waitTuple = (SuperTuple)((tmpWaitTuple.getField(0)).getValue());
	    			Debug.out("Waiter="+waitTuple);
	    			seqNum.addElement((Integer)((waitTuple.getField(2)).getValue())); 		    			    		
	    			command.addElement((String)((waitTuple.getField(0)).getValue()));
	    			template.addElement(((SuperTuple)((waitTuple.getField(1)).getValue())).toString());
	    			TSResponse response = (TSResponse)((waitTuple.getField(3)).getValue());
	    			// A connection id and a live status can be read only from a TSIOHandler; for
	    			// any other responder only a placeholder status text is recorded.
	    			if(response instanceof TSIOHandler) {
	    	   			connectionHandlerID.addElement(((TSIOHandler)response).toString());
	    	   			status.addElement(((TSIOHandler)response).status());
	    	   		} else {
	    	   			if(Debug.ON) Debug.out("Here no Info");
	    	   			status.addElement("Status not known for this type of communication");
	    	   		}
	    		}
	    	}
	    } catch(TupleSpaceException tse){
			Debug.out(getClass().getName()+".getTupleSpaceRegisteredEvents() : Internal error="+tse);
	    }
	    
	    // These fields have no labels, unlike those in getTupleSpaceWaits, so readers go by
	    // position: type, interval, connection ids, sequence numbers, commands, templates,
	    // statuses.
	    Field connectionHandlerIDField = new Field(connectionHandlerID);
	    Field seqNumField = new Field(seqNum);
	    Field commandField = new Field(command);
	    Field templateField = new Field(template);
	    Field statusField = new Field(status);
	    
	    tuple.add(type);
	    tuple.add(updateInterval);
	    tuple.add(connectionHandlerIDField);
	    tuple.add(seqNumField);
	    tuple.add(commandField);
	    tuple.add(templateField);
	    tuple.add(statusField);
	    return tuple;
	}
	
	/**
	 * Returns the TSDB of the first galaxy entry whose name equals space exactly; the loop
	 * condition stops at that match, and null comes back when no name matches or the scan fails.
	 */
	private TSDBInterface getTSDB(String space){
		TSDBInterface tsdb = null;
		try {
			TS galaxy = (TS)TSReference.getRef("Galaxy");
		 	Tuple allTSTuple = (Tuple)galaxy.command("Scan", TSHGalaxy.galaxyTemplate(),
								 null, null, "SuperUser");
			if(allTSTuple.numberOfFields() > 0){
				Enumeration e = allTSTuple.fields();
	    		while(e.hasMoreElements() && tsdb == null){
					Field tsField = (Field)e.nextElement();
					Tuple aTSTuple =  (Tuple)tsField.getValue();	    	
	    			String tsName = (String)(aTSTuple.getField(0)).getValue();
					TS aTS = (TS)(aTSTuple.getField(3)).getValue();
					if(tsName.equals(space)){
						tsdb = aTS.getTSDB();
					}
	    		}								
	    	}			      
		} catch(TupleSpaceException tse){
			Debug.out(getClass().getName()+".getTupleIds() : Internal error="+tse);
		} 
		return tsdb;   				       
	}	
	
	/**
      This method reads the waits for a tuple space.
      @param tupleSpace the name of the tuple space
      @return SuperTuple 
      @exception TupleSpaceException exception
  */
  private SuperTuple getTupleSpaceWaits(String tupleSpace) throws
    TupleSpaceException {

		SuperTuple tuple = new Tuple();    
		Field type = new Field("TYPE", "READ WAITS");
		Field updateInterval = new Field("UPDATE INTERVAL",new Integer(0));
	    Vector clientID = new Vector();
	    Vector template = new Vector();
	    Vector queryTuple = new Vector();
	    TSServer tsServer = (TSServer)TSReference.getRef(TSServer.class);
		TSDBInterface tsdb = null;
		if(tupleSpace == null){
		    tupleSpace = new String("");
		}
	    // Does the same lookup as getTSDB inline, but reads internalWaiters, whose entries are
	    // IWTuple objects, rather than waiters.
	    try{
			TS galaxy = (TS)TSReference.getRef("Galaxy");
		 	Tuple allTSTuple = (Tuple)galaxy.command("Scan", TSHGalaxy.galaxyTemplate(),
								 null, null, "SuperUser");
			if(allTSTuple.numberOfFields() > 0){
				Enumeration e = allTSTuple.fields();
	    		while(e.hasMoreElements() && tsdb == null){
					Field tsField = (Field)e.nextElement();
					Tuple aTSTuple =  (Tuple)tsField.getValue();	    	
	    			String tsName = (String)(aTSTuple.getField(0)).getValue();
					TS aTS = (TS)(aTSTuple.getField(3)).getValue();
					if(tsName.equals(tupleSpace)){
						tsdb = aTS.getTSDB();
					}
	    		}
	    		
	    		// Nested inside the non-empty check, so an empty galaxy or an unknown name leaves
	    		// all three vectors empty.
	    		if(tsdb != null) {
	    			Vector waiters = new Vector(tsdb.internalWaiters());//clone vector
	    			int size = waiters.size();
	    			for(int i = 0; i < size; i++) {
	    				IWTuple waitTuple = (IWTuple)waiters.elementAt(i);
	    				Debug.out(0,"Waiter="+waitTuple);
	    				// Three parallel vectors per waiter; the command string is the one stored
	    				// under the TEMPLATE label, and the original argument tuple is kept as
	    				// text.
	    				clientID.addElement(waitTuple.getClientID());
	    				template.addElement(waitTuple.getCommandString());
	    				queryTuple.addElement((waitTuple.getOriginalArgTuple()).toString());
	    			}
	    		}	    								
	    	}			      
	    } catch(TupleSpaceException tse){
			Debug.out(getClass().getName()+".getTupleSpaceWaits() : Internal error="+tse);
	    }
	    
	    Field clientIDField = new Field("CLIENT ID", clientID);
	    Field templateField = new Field("TEMPLATE", template); 
	    Field queryTupleField = new Field("QUERY TUPLE", queryTuple);
	    tuple.add(type);
	    tuple.add(updateInterval);
	    tuple.add(clientIDField);
	    tuple.add(templateField);
	    tuple.add(queryTupleField);
	    return tuple;
	}
	

   /**
	Main here for unit tests only.
   */
   public static void main(String[] argv) {

   	// Defaults used when no arguments are given; arguments replace them in order (host, space,
   	// user, password), and each one past the fourth only prints a message.
   	String Host = "localhost";
   	String TSName = "STATUS";
   	String MyUserid = "sysadmin"; 
	String MyPassword = "admin";
 
	for (int i=0; i<argv.length; i++) {
		switch (i) {
		case 0:
                     Host = argv[i];
                     break;

		case 1:
                     TSName = argv[i];
                     break;

		case 2:
                     MyUserid = argv[i];
                     break;

                case 3:
                     MyPassword = argv[i];
                     break;

                default:
                     System.out.println ("Too many parameters"); break;
		}
      }

	Debug.setDebugOn(true);
	TupleSpace.setDebug(true);

	TupleSpace ts = null;

		// Try instantiating a TupleSpace creation like always .
		try {
			// Connects to the given host on port 8200 with the given user id and password.
			ts = new TupleSpace(TSName,Host,8200,
				    null,null, MyUserid,MyPassword);

			// ADD IN OUR HANDLER
	    	try { 
				// A factory failure is only logged, so the handler below is still added.
				ts.addFactory(FACTORYNAME);
			} catch (Exception tshe) {
		    	Debug.out(0,tshe.getMessage());
			}
			TupleSpaceInfoHandler dh = new TupleSpaceInfoHandler();
			// Registers this class under the "ReadTupleSpaces" name that the test command below
			// then sends.
			ts.addHandler("ReadTupleSpaces",
							dh.getClass().getName());
		} catch (Exception e) {
	    		Debug.out(e);
		}

	// If the connection above failed, ts is still null, so ts.command throws a
	// NullPointerException that is caught and logged here.
	try {
		Tuple argtuple = new Tuple();

	// arguments are the command and the Tuple
	SuperTuple retTuple = ts.command(READ_TUPLESPACES, 
					     argtuple);

	Debug.out("READ_TUPLESPACES command: "+retTuple);
	} catch (Exception e) {

	Debug.out(e);
	}
	}
  
  }
