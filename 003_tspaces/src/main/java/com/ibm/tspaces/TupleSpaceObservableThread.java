/*
 * Turns matching tuples into observer notifications. Each constructor opens a TupleSpace on a
 * chosen host and port. run() then loops, taking tuples that match the template, wrapping each in
 * a TupleSpaceEvent and passing it to the TupleSpaceObservable's observers. stop() sets a flag
 * that is read only before each take, so the loop ends after the current take returns.
 */
package com.ibm.tspaces;

public class TupleSpaceObservableThread implements Runnable {

    public static final String DEFAULTSPACENAME = "default";
    public static final String DEFAULTSERVERNAME = "localhost";
    public static final int DEFAULTPORT = 8200;

    private String spaceName		= "";	
    private String serverName		= "";
    /**
     * Only the host-and-port constructor passes a port to TupleSpace; the other two leave this at
     * DEFAULTPORT as a record.
     */
    private int	port			= DEFAULTPORT;

    private TupleSpace ts			= null;
    private TupleSpaceObservable tso 	= null;
    private SuperTuple templateTuple	= null;
    private boolean _stop			= false;


    public TupleSpaceObservableThread(TupleSpaceObservable tso_, String spacename_, 
	SuperTuple tuple_)
	throws TupleSpaceException
    {
	tso			= tso_;
	templateTuple		= tuple_;
	serverName		= DEFAULTSERVERNAME;
	spaceName		= spacename_;
	ts 			= new TupleSpace(spaceName);
    }

    public TupleSpaceObservableThread(TupleSpaceObservable tso_, String spacename_, 
	String host_, int port_, SuperTuple tuple_)
	throws TupleSpaceException
    {
	tso			= tso_;
	templateTuple		= tuple_;
	serverName		= host_;
	spaceName		= spacename_;
	port			= port_;
	ts 			= new TupleSpace(spaceName, serverName, port);
    }

    public TupleSpaceObservableThread(TupleSpaceObservable tso_, String spacename_, 
	String host_, SuperTuple tuple_)
	throws TupleSpaceException
    {
	tso			= tso_;
	templateTuple		= tuple_;
	serverName		= host_;
	spaceName		= spacename_;
	port			= DEFAULTPORT;
	ts 			= new TupleSpace(spaceName, serverName);
    }


    public void run()
    {
	SubclassableTuple t 	= null;
	TupleSpaceEvent	e	= null;

        while(!_stop)
	    try {
	        // The template must be a SubclassableTuple at runtime for this cast to succeed.
	        t = ts.waitToTake((SubclassableTuple) templateTuple);
		if (t != null) {
	    	    e = new TupleSpaceEvent(spaceName, 1, t);
	    	    tso.setChanged();
	    	    tso.notifyObservers(e);
		} else 
		    System.out.println("Tuple is null");
	    } catch (TupleSpaceException tse) {
		// A failed take is printed and the loop goes on to the next take; only stop() ends it.
		System.out.println("Caught a TupleSpace Exception: \""+tse.getMessage()+"\"");
		tse.printStackTrace(System.out);
	    }
    }

    public void stop()
    {
	_stop = true;
    }
}
