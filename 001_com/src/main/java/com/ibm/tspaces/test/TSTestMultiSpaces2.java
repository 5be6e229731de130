package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/**
 * Integration test for a transaction spanning four tuplespaces.
 */
public class TSTestMultiSpaces2
{
  /**
   * Set by the constructor and then replaced in main; all static methods read connection settings
   * from the current instance.
   */
  static TSTestParms _testParms = null;
  static String _spaceName = "TestMultiSpace";
  static String _usageString = null;
  static TupleSpace _ts1 = null;
  static TupleSpace _ts2 = null;
  static TupleSpace _ts3 = null;
  static TupleSpace _ts4 = null;
  
  //Static members
  static Class integerClass;
  /**
   * Filled lazily by the template expressions in the test runs.
   */
  static Class stringClass;
  
  /**
   * Constructor, process the args
   */
  public TSTestMultiSpaces2 (String[] argv_)
  {
    //Process the arguments
    _testParms =  new TSTestParms ("TSTestMultiSpaces2", _usageString);
    _testParms.processArgs(argv_);
    
  }
  
  
  /**
   * Pause the thread for the specified number of milliseconds
   */
  private static void pause ( int time )
  {
    try
    {
     Thread.sleep( time );
    }
    catch ( Exception e ) 
    {
     Debug.out(0, "Pause exception");
    }
  }
  
  /**
   * Initialize the test spaces
   */
  public static boolean testInit ()
  {
    try 
    {
      //Set up the default configuration info for the tuplespace
      ConfigTuple config = new ConfigTuple();
      // This config is never used; the spaces take _testParms._config.
      config.setOption ("Persistence", Boolean.FALSE);
      
      
      //Create the four test spaces
      _ts1 = new TupleSpace (_testParms._spaceName1, _testParms._hostName1, _testParms._port1, _testParms._config);
      // All four spaces are opened on host 1 and port 1 and differ only by space name.
      _ts2 = new TupleSpace (_testParms._spaceName2, _testParms._hostName1, _testParms._port1, _testParms._config);
      _ts3 = new TupleSpace (_testParms._spaceName3, _testParms._hostName1, _testParms._port1, _testParms._config);
      _ts4 = new TupleSpace (_testParms._spaceName4, _testParms._hostName1, _testParms._port1, _testParms._config);
      
      // If any constructor throws, the spaces already created are not closed.
      return true;
    }
    catch (Exception ex) 
    {
      Debug.out(0,"Trouble in River City -- Exception: " + ex.getMessage());
    }
    
    return false;
  }
  
  
  /**
   * Running of the test
   */
  public static boolean testRun1()
  {
    int ts1Count;
    int ts2Count;
    int ts3Count;
    int ts4Count;
    boolean problems = false;
    
    try 
      {
        //Create a transaction
		    Transaction trans = new Transaction ();
		
		    //Add the first tuplespace to the transaction
		    trans.addTupleSpace(_ts1);
		
		    //Add the second tuplespace to the transaction
		    trans.addTupleSpace(_ts2);
		
		    //Add the third tuplespace to the transaction
		    trans.addTupleSpace(_ts3);
		
		    //Add the fourth tuplespace to the transaction
		    trans.addTupleSpace(_ts4);
		
		    //Start a transaction
		    trans.beginTrans();
		
		    //Write some tuples
		    for (int i = 1; i < 11; i++)
		    {
		    	// Ten tuples ("MultiSpaceTest", i, "i") for i from 1 to 10, so every check below
		    	// expects exactly 10.
		    	Tuple writeTuple= new Tuple ("MultiSpaceTest", new Integer(i), String.valueOf(i));
		    	Debug.out(0, "Writing the following Tuple to the FOUR test spaces\n" + writeTuple);
		    	_ts1.write(writeTuple);
		    	_ts2.write(writeTuple);
		    	_ts3.write(writeTuple);
		    	_ts4.write(writeTuple);
		    }
		    
		    //Check the value of the count function on each of the tuplespaces
		    ts1Count = _ts1.countN (new Tuple("MultiSpaceTest", 
		    		                               new Field (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass), 
		    		                               new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)));
		    // An empty template counts every tuple in the space, so anything left from an earlier
		    // run raises this count above 10.
		    ts2Count = _ts2.countN (new Tuple());
		    // This template matches any (String, Integer, String) tuple, not only the test's tag.
		    ts3Count = _ts3.countN (new Tuple(new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass), 
		    		                             new Field (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass), 
		    		                             new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)));
		    ts4Count = _ts4.countN (new Tuple());
		      
		      
		    //Check the results
		    if (ts1Count != 10)
		    {
		    	Debug.out(0, "(1)Space ONE has an INCORRECT count of " + ts1Count);
		    	problems = true;
		    } else {
		    	Debug.out(0, "(1)Space ONE has a correct count of 10");
		    }
		    if (ts2Count != 10)
		    {
		    	Debug.out(0, "(1)Space TWO has an INCORRECT count of " + ts2Count);
		    	problems = true;
		    } else {
		    	Debug.out(0, "(1)Space TWO has a correct count of 10");
		    }
		    if (ts3Count != 10)
		    {
		    	Debug.out(0, "(1)Space THREE has an INCORRECT count of " + ts3Count);
		    	problems = true;
		    } else {
		    	Debug.out(0, "(1)Space THREE has a correct count of 10");
		    }
		    if (ts4Count != 10)
		    {
		    	Debug.out(0, "(1)Space FOUR has an INCORRECT count of " + ts4Count);
		    	problems = true;
		    } else {
		    	Debug.out(0, "(1)Space FOUR has a correct count of 10");
		    }
		      
		    //End the transaction
		    trans.commitTrans();
      }
      catch (Exception ex) 
    {
      Debug.out(0, "Problems in testRun() -- exception:" + ex.getMessage());
      return false;
    }
    
    if (problems != false) return false;
    else return true;
  }
  
      
      /**
       * Running of the test
       */
      public static boolean testRun2()
      {
    int ts1Count;
    int ts2Count;
    int ts3Count;
    int ts4Count;
    boolean problems = false;
    
    try 
      {
        //Create a transaction
		    Transaction trans = new Transaction ();
		
		    //Add the first tuplespace to the transaction
		    trans.addTupleSpace(_ts1);
		
		    //Add the second tuplespace to the transaction
		    trans.addTupleSpace(_ts2);
		
		    //Add the third tuplespace to the transaction
		    trans.addTupleSpace(_ts3);
		
		    //Add the fourth tuplespace to the transaction
		    trans.addTupleSpace(_ts4);
		
		    //Start a transaction
		    trans.beginTrans();
		      
		    //Check the value of the count function on each of the tuplespaces
		    ts1Count = _ts1.countN (new Tuple("MultiSpaceTest", 
		    		                               new Field (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass), 
		    		                               new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)));
		    // No writes happen in this run; a count of 10 shows that run 1's committed tuples are
		    // still there in a new transaction.
		    ts2Count = _ts2.countN (new Tuple());
		    ts3Count = _ts3.countN (new Tuple(new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass), 
		    		                             new Field (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass), 
		    		                             new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)));
		    ts4Count = _ts4.countN (new Tuple());
		      
		      
		    //Check the results
		    if (ts1Count != 10)
		    {
		    	Debug.out(0, "(2)Space ONE has an INCORRECT count of " + ts1Count);
		    	problems = true;
		    } else {
		    	Debug.out(0, "(2)Space ONE has a correct count of 10");
		    }
		    if (ts2Count != 10)
		    {
		    	Debug.out(0, "(2)Space TWO has an INCORRECT count of " + ts2Count);
		    	problems = true;
		    } else {
		    	Debug.out(0, "(2)Space TWO has a correct count of 10");
		    }
		    if (ts3Count != 10)
		    {
		    	Debug.out(0, "(2)Space THREE has an INCORRECT count of " + ts3Count);
		    	problems = true;
		    } else {
		    	Debug.out(0, "(2)Space THREE has a correct count of 10");
		    }
		    if (ts4Count != 10)
		    {
		    	Debug.out(0, "(2)Space FOUR has an INCORRECT count of " + ts4Count);
		    	problems = true;
		    } else {
		    	Debug.out(0, "(2)Space FOUR has a correct count of 10");
		    }
		      
		    //End the transaction
		    trans.commitTrans();
      }
      catch (Exception ex) 
    {
      Debug.out(0, "Problems in testRun() -- exception:" + ex.getMessage());
      return false;
    }
    
    if (problems != false) return false;
    else return true;
  }
  
  
  /**
   * Clean up after the test
   */
  public static void testCleanup()
  {
    try 
      {
        //Get rid of the tuplespaces
        TupleSpace.cleanup (_testParms._hostName1, _ts1.getPort());
	      // Cleanup addresses hosts 2 to 4, but every space was opened on host 1.
	      TupleSpace.cleanup (_testParms._hostName2, _ts2.getPort());
	      TupleSpace.cleanup (_testParms._hostName3, _ts3.getPort());
	      // No deleteAll or destroy is done here, so the tuples stay in the spaces unless cleanup
	      // removes them.
	      TupleSpace.cleanup (_testParms._hostName4, _ts4.getPort());
      }
      catch (Exception ex) 
    {
      Debug.out(0, "Problems in testCleanup() -- exception:" + ex.getMessage());
    }
  }
  
  
  /**
   * Main entry point for the test
   */
  public static void main(String argv[])
  {
    try
    {
      // This constructs and parses only to set _testParms, and main overwrites it straight away.
      new TSTestMultiSpaces2 (argv);
      
      String usage = null;
      _testParms =  new TSTestParms ("TSTestMultiSpaces2", usage);
      
      if (_testParms.processHelp(argv, usage))
        System.exit(0);
        
      _testParms.processArgs(argv);
      
      // Exits with status 0 when initialisation fails, and skips cleanup.
      if (testInit() != true)
        System.exit(0);
        
      if (testRun1() != true)
        Debug.out(0,"Bummer -- Test Run ONE failed");
      // Runs whatever happened in run 1, and depends on the tuples that run 1 committed.
      if (testRun2() != true)
      Debug.out(0,"Bummer -- Test Run TWO failed");
        
      testCleanup();
    }
    
    catch (Exception ex)
    {
      Debug.out(0, "Exception in main:" + ex.getMessage());
    }
  }
  
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Rethrows as an Error so callers in expressions need not handle a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
