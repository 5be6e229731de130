/*
 * Stress-tests a shared counter held in a tuple space. main resets the space "Uid" to a single
 * ("uid", 0) tuple and then starts a number of Generator2 threads against it. Each thread takes
 * the counter tuple inside a transaction and checks that its value is above the last value that
 * thread got. It then writes back the value plus one and commits, so each committed take hands out
 * an id. With -abort, an attempt can be dropped at three points and retried from a new connection
 * and transaction.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * This program generates unique ids from a variable number of threads.
 * Each id is taken and written back inside a transaction.
 *
 */

public final class tstUID2
{
    private final static String CLASSNAME = "tstUID2";

    private static void usage()
    { System.err.println("usage: java tstUID2 [-host <name>]  [-port <int>]   [-threads <int>] [-abort ]"); }

    /**
     * Class object for Integer, used as a typed wildcard field in templates; the first generator
     * that needs it fills it in.
     */
    static Class integerClass = null;

    //------------------------------------------------------------------------------
    // S T A R T
    public static void main(String[] args) throws TupleSpaceException
    {       
	// Defaults
	String host = "localhost";
	int port = 8200;
	int threads = 10;
	boolean abort = false;
	boolean debug = false;
	// A thread stops once its last taken id reaches this value, but the check runs only between
	// batches of 100 ids.
	int limit = 10000;
	
	// Options with a value read args[i+1] and skip it with i+=1. A trailing option without its
	// value throws ArrayIndexOutOfBoundsException, which is reported below. Any unknown option
	// prints the usage and exits with status 1.
	for(int i=0; i<args.length; i++)
	    {
		try
		    {
			if ("-host".equalsIgnoreCase(args[i]))
			    { host = args[i+1]; i+=1; }
			else if ("-port".equalsIgnoreCase(args[i]))
			    { port = Integer.parseInt(args[i+1]); i+=1; }
			else if ("-limit".equalsIgnoreCase(args[i]))
			    { limit = Integer.parseInt(args[i+1]); i+=1; }
			else if ("-threads".equalsIgnoreCase(args[i]))
			    { threads = Integer.parseInt(args[i+1]); i+=1; }
			else if ("-abort".equalsIgnoreCase(args[i]))
			    { abort = true; }
			else if ("-debug".equalsIgnoreCase(args[i]))
			    { debug = true; }

			// Bad argument
			else
			    { usage(); System.exit(1);	}
		    }
		catch (ArrayIndexOutOfBoundsException aioobe)
		    {
			System.err.println("Error: "+args[i]+" takes a required argument");
			System.exit(1); 
		    }
		catch (NumberFormatException nfe)
		    {
			System.err.println("Error: "+args[i]+" takes a numeric argument");
			System.exit(1); 
		    }
	    }
	
	try
	{
	    //initialize the tuple space uid tuple
	    String spaceName = "Uid";
	    TupleSpace ts = new TupleSpace(spaceName, host, port);
	    Tuple old = new Tuple();
	    old.add(new Field("uid"));
	    old.add(new Field(tstUID2.classForName("java.lang.Integer")));
	    // Clears counter tuples left by an earlier run; the template matches "uid" with any
	    // Integer value, so old counters of any value are targeted before the fresh 0 is written.
	    ts.delete(old);
	    Tuple t = new Tuple("uid", new Integer(0));
	    ts.write(t);
	}
	catch (Exception e)
	{ 
	    System.err.println("Error initializing the test, e("+e+")");
	    // Threads are started only after the counter exists, because every take blocks until one
	    // is present; a failed setup ends the program here.
	    System.exit(-1);
	}       
	// Spawn threads
        for (int i=0; i<threads; i++)
	    {
		Generator2 g = new Generator2(host, port, i, limit, abort, debug);
		g.start();
	    }
    }

    //===============================================
    // G E N E R A T O R   2
    // 
    static class Generator2 extends Thread implements Callback
    {
	String _host = null;
	int _port = 0;
	/**
	 * Index from main's loop, used only to tag log lines.
	 */
	int _tid;
	boolean _abort;
	boolean _debug;
	int _limit;
	
	//------------------------------------------------
	// G E N E R A T O R   2
	//
	Generator2(String host_, int port_, int tid_, int limit_, boolean abort_, boolean debug_) throws TupleSpaceException
	{
	    super("Generator2");
	    _host = host_;
	    _port = port_;
	    _tid = tid_;
	    _limit = limit_;
	    _abort = abort_;
	    _debug = debug_;

	    // With -debug, each thread's constructor turns on Debug output globally and for levels 0
	    // to 5.
	    if (_debug)
		{
		    Debug.setDebugOn(_debug);
		    Debug.setDebugOn(0, true);
		    Debug.setDebugOn(1, true);
		    Debug.setDebugOn(2, true);
		    Debug.setDebugOn(3, true);
		    Debug.setDebugOn(4, true);
		    Debug.setDebugOn(5, true);
		}
	}
        
	//------------------------------------------------
	// R E G I S T E R
        void register(Tuple template_, TupleSpace ts_)
        {
            try
		{
		    // Registers this object as the Callback for Write events matching template_, so call()
		    // is invoked for such writes; failures are only printed.
		    ts_.eventRegister("Write", template_, this);
		}
            catch (Exception e)
              { System.out.println("Register Exception e("+e+")"); }
        }
        
	//------------------------------------------------
	// C A L L B A C K
        public boolean call(String eventName, String tsName, int seqNum, SuperTuple tuple, boolean isException)
        {
	    String methodName = CLASSNAME+".call()";

	    try
		{
		    System.out.println("000000000000000000000000000000000000000000000");
		    System.out.println("000000000000000000000000000000000000000000000");
		    System.out.println("000000000000000000000000000000000000000000000");
		    System.out.println("0000000000    TID("+_tid+")  00000000000");
		    System.out.println("000000000000000000000000000000000000000000000");
		    System.out.println("000000000000000000000000000000000000000000000");
		    System.out.println("000000000000000000000000000000000000000000000");

		    Debug.msg(methodName, "eventName("+eventName+"), "+
			      "TupleSpace("+tsName+"), "+
			      "Seq #"+seqNum+"), "+
			      "Tuple("+tuple+"), "+
			      "isException("+isException+")");

		    if (!isException)
			{
			    // Field 1 of the written tuple is cast to String, so a tuple whose second field
			    // holds another type throws ClassCastException, which the catch below does not
			    // handle.
			    String data = (String)tuple.getField(1).getValue();
			    Debug.msg(methodName, "Data="+data);
			}
		    else
			{
			    Debug.msg(methodName, "--->>>> Exception at Server <<<------");
			    Debug.msg(methodName, "Tuple("+tuple+")");
			}
		}
	    catch (TupleSpaceException tse)
		{ Debug.out(tse); }

	    return false;
        }
            
	//--------------------------------------------------
        // R U N
        public void run()
        {
	    String methodName = CLASSNAME+".run()";
	    
	    // n counts this thread's committed ids; uid holds the last id it was granted, starting at
	    // -1 so the first taken value, 0 or more, passes the increase check.
	    int n = 0;
	    int uid = -1;

	    String xid = null;
	    TupleSpace ts = null;
	    Transaction x = null;
	    Tuple template = null;
	    try
		{
		    template = new Tuple("foo", "bar");
		}
	    catch (Exception e)
		{ System.out.println("PooP -- Error on tuple Create"); System.exit(-1); }
	    
            try
		{
		    // The test runs only after a full batch of 100 commits, so a thread can go past
		    // _limit: with limit 10000 and a last id of 9999, it still completes another batch.
		    while(uid < _limit)
			{
			    for(int i=0; i<100; i++)
				{
                                    int u; //defining u outside of the loop to have
                                    //it scoped for use after the loop as well
				    
				    while(true)
					{
					    // Connect to the uid space
					    ts = new TupleSpace("Uid", _host, _port);
					    
					    // Begin transaction
					    x = new Transaction();
					    // Every attempt, including each retry after an abort, uses a new
					    // connection and a new transaction.
					    x.beginTrans();
					    
					    // Add the tuple space to the transaction
					    x.addTupleSpace(ts);
					    
					    xid = x.getUniqueID();
					    Debug.msg(methodName, "Tid("+_tid+")" +
						      " SSSS Starting Trans("+ xid + ")");

					    // Lose 2% of the transactions by aborting
					    // here 
					    if (_abort && Math.random() < 0.02)
						{
						    System.err.println("Case 1: aborting...");
						    // Aborts before anything is taken, so this retry cannot lose an id.
						    x.abortTrans();
						    continue;
						}

					    // Wait for a uid field to be available
					    Tuple tmp = new Tuple();
					    tmp.add(new Field("uid"));
					    tmp.add(new Field(integerClass != null ? integerClass : (integerClass = tstUID2.classForName("java.lang.Integer"))));
					    Debug.msg(methodName, "Tid("+_tid+") Xid("+xid+")" + 
						      " about to wait" +
						      " for TupleTemplate((" + tmp + ")) ");
					    
					    // Blocks until a tuple matching ("uid", any Integer) can be taken within
					    // transaction x.
					    Tuple t = ts.waitToTake(tmp);

					    Debug.msg(methodName, "Tid("+_tid+") Xid("+xid+")" +
						      " Wait got tuple("+ t + ")");

					    u = ((Integer)t.getField(1).getValue()).intValue();
					    // The counter only grows, so any value this thread takes later must exceed
					    // its last one. Example: it took 41 and wrote 42, another thread took 42
					    // and wrote 43, and this thread then takes 43 > 41. A repeat or a drop
					    // ends the whole program with status 1.
					    if (u<=uid)
						{
						    System.err.println("Error: uid not increasing");
						    System.exit(1);
						}

					    // Lose 2% of the transactions by aborting
					    // here 
					    if (_abort && Math.random() < 0.02)
						{
						    System.err.println("Case 2: aborting...");
						    // Aborts after the take but before a new value is written; the retry
						    // depends on the abort returning the taken counter, since nothing else
						    // writes one.
						    x.abortTrans();
						    continue;
						}

					    t = new Tuple();
					    t.add(new Field("uid"));
					    t.add(new Field(new Integer(u+1)));

					    Debug.msg(methodName, "TID("+_tid+")"
						      + " Xid(" + xid + ")" +
						      " writing Tuple" +
						      "[[" + t + "]]");
					    
					    ts.write(t);
					    
					    // This abort point comes after the write, so the abort must also discard
					    // the written u+1 for ids to stay unique.
					    if (_abort && Math.random() < 0.02)
						{
						    System.err.println("Case 3: aborting...");
						    x.abortTrans();
						    continue;
						}
                                            else
                                                break;
					}
                                        
					// Reached only through the break, that is after a write that was not aborted.
					x.commitTrans();
					Debug.msg(methodName, "Tid("+_tid+")" + 
                                                  "  EEEE Ended Trans(" + xid + ")");
					
					// Records the value taken, the id this thread was granted, not the u+1 it
					// wrote.
					uid = u;
					n++;
				}
				
			    // Progress line after each batch of 100 commits.
			    System.err.println("Thread "+_tid+": generated "+n+" uids; latest: "+uid);
			}
		}
            catch (TupleSpaceException e)
		{
		    System.err.println("Thread "+_tid+" caught exception "+e.getMessage());
		}
	    
	    System.out.println("Test("+CLASSNAME+") finished successfully.");
        }
    }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked error, so
     * callers need no try block.
     */
    static  Class classForName(String className)
    {
	try { return Class.forName(className); }
	catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
