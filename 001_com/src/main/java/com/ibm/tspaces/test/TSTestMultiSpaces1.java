/*
 * Runs a command-line check that a TSpaces Transaction spanning four tuplespaces keeps writes
 * visible in every space. main parses the arguments into the shared static TSTestParms. testInit
 * then opens four spaces into static fields. testRun1 writes ten tuples to each space inside one
 * transaction, checks for a count of 10 per space, then commits. testRun2 opens a fresh
 * transaction and counts again without writing. testCleanup deletes the tuples, destroys the
 * spaces and calls TupleSpace.cleanup, so the order init, run1, run2, cleanup is required because
 * every step reads state the earlier ones set.
 */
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
public class TSTestMultiSpaces1
{
  /**
   * Shared by every static method; main replaces the instance built by the constructor, so the
   * later steps read the one main created.
   */
  static TSTestParms _testParms = null; 
  static  String _spaceName = "TestMultiSpace";
  static String _usageString = null;
  /**
   * Assigned by testInit and null until then, so the runs and testCleanup need testInit to have
   * succeeded first.
   */
  static TupleSpace _ts1 = null;
  static TupleSpace _ts2 = null;
  static TupleSpace _ts3 = null;
  static TupleSpace _ts4 = null;
  
  //Static members
  static Class integerClass;
  /**
   * Class objects for Integer and String are loaded on the first template that needs them and
   * reused afterwards, serving as typed formal fields in countN templates.
   */
  static Class stringClass;
  
  /**
   * Constructor, process the args
   */
  public TSTestMultiSpaces1(String[] argv_)
  {
    //Process the arguments
    _testParms = new TSTestParms("TSTestMultiSpaces1", _usageString);
    // The space names, hosts, port and config read by testInit and testCleanup come from this
    // parsing.
    _testParms.processArgs(argv_);
  }
  
  /**
   * Pause the thread for the specified number of milliseconds
   */
  private static void pause ( int time )
  {
    try {
          Thread.sleep( time );
       } catch ( Exception e ) {
         // Any exception from sleep, interruption included, is only logged, so the pause can end
         // early without the caller knowing.
         dout(0, "Pause exception");
       }
  }
  
  /**
   * Initialize the test spaces
   */
  public static boolean testInit ()
  {
    try {
      //Set up the default configuration info for the tuplespace
      ConfigTuple config = new ConfigTuple();
      config.setOption ("Persistence", Boolean.FALSE);
      
      //Create the first test space
      dout(0, "Creating Tuplespaces:  " + "Space(" + _testParms._spaceName1 + ")" + "Host(" + _testParms._hostName1 + ")" + "Port(" + _testParms._port1 + ")");
      // All four spaces share _hostName1, _port1 and _testParms._config and differ only in space
      // name.
      _ts1 = new TupleSpace (_testParms._spaceName1, _testParms._hostName1, _testParms._port1, _testParms._config);
      
      //Create the second test space
      dout(0, "Creating Tuplespaces:  " + "Space(" + _testParms._spaceName2 + ")" + "Host(" + _testParms._hostName1 + ")" + "Port(" + _testParms._port1 + ")");
      _ts2 = new TupleSpace (_testParms._spaceName2, _testParms._hostName1, _testParms._port1, _testParms._config);
      
      //Create the third test space
      dout(0, "Creating Tuplespaces:  " + "Space(" + _testParms._spaceName3 + ")" + "Host(" + _testParms._hostName1 + ")" + "Port(" + _testParms._port1 + ")");
      _ts3 = new TupleSpace (_testParms._spaceName3, _testParms._hostName1, _testParms._port1, _testParms._config);
      
      //Create the fourth test space
      dout(0, "Creating Tuplespaces:  " + "Space(" + _testParms._spaceName4 + ")" + "Host(" + _testParms._hostName1 + ")" + "Port(" + _testParms._port1 + ")");
      _ts4 = new TupleSpace (_testParms._spaceName4, _testParms._hostName1, _testParms._port1, _testParms._config);
      
      // Reached only after all four constructors return; a failure in any one jumps to the catch,
      // leaving earlier spaces assigned and later ones null.
      return true;
    }
    catch (Exception ex) 
    {
      dout(0,"Trouble in River City -- Exception: " + ex.getMessage());
    }
    
    // Reached only through the catch; main exits when it sees this false.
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
		    dout(0, "Creating a new transaction");
		    Transaction trans = new Transaction ();
		
		    //Add the first tuplespace to the transaction
		    dout(0, "Adding Tuplespace1 to the transaction: " + _ts1);
		    trans.addTupleSpace(_ts1);
		
		    //Add the second tuplespace to the transaction
		    dout(0, "Adding Tuplespace2 to the transaction");
		    trans.addTupleSpace(_ts2);
		
		    //Add the third tuplespace to the transaction
		    dout(0, "Adding Tuplespace3 to the transaction");
		    trans.addTupleSpace(_ts3);
		
		    //Add the fourth tuplespace to the transaction
		    dout(0, "Adding Tuplespace4 to the transaction");
		    trans.addTupleSpace(_ts4);
		
		    //Start a transaction
		    dout(0, "Starting the transaction");
		    // Writes after this call belong to the transaction over all four spaces and become
		    // permanent at commitTrans.
		    trans.beginTrans();
		
		    //Write some tuples
		    for (int i = 1; i < 11; i++)
		    {
		    	// i runs from 1 to 10, so each space receives ten tuples such as
		    	// ("MultiSpaceTest", 3, "3"); the same Tuple object is written to all four spaces.
		    	Tuple writeTuple= new Tuple ("MultiSpaceTest", new Integer(i), String.valueOf(i));
		    	dout(0, "Writing the following Tuple to the FOUR test spaces\n" + writeTuple);
		    	_ts1.write(writeTuple);
		    	_ts2.write(writeTuple);
		    	_ts3.write(writeTuple);
		    	_ts4.write(writeTuple);
		    }
		    
		    //Check the value of the count function on each of the tuplespaces
		    ts1Count = _ts1.countN (new Tuple("MultiSpaceTest", 
		    		                               new Field (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass), 
		    		                               new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)));
		    // The ts1 template matches by the literal first field plus Integer and String types,
		    // while ts2 and ts4 use an empty template that the check below also requires to yield
		    // 10.
		    ts2Count = _ts2.countN (new Tuple());
		    // All three fields are formal, and a String first field matches the "MultiSpaceTest"
		    // literal by type, so each of the ten tuples fits.
		    ts3Count = _ts3.countN (new Tuple(new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass), 
		    		                             new Field (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass), 
		    		                             new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)));
		    ts4Count = _ts4.countN (new Tuple());
		      
		      
		    //Check the results
		    if (ts1Count != 10)
		    {
		    	// A wrong count only sets problems; the remaining spaces are still checked and the
		    	// transaction still commits.
		    	dout(0, "(1)Space ONE has an INCORRECT count of " + ts1Count);
		    	problems = true;
		    } else {
		    	dout(0, "(1)Space ONE has a correct count of 10");
		    }
		    if (ts2Count != 10)
		    {
		    	dout(0, "(1)Space TWO has an INCORRECT count of " + ts2Count);
		    	problems = true;
		    } else {
		    	dout(0, "(1)Space TWO has a correct count of 10");
		    }
		    if (ts3Count != 10)
		    {
		    	dout(0, "(1)Space THREE has an INCORRECT count of " + ts3Count);
		    	problems = true;
		    } else {
		    	dout(0, "(1)Space THREE has a correct count of 10");
		    }
		    if (ts4Count != 10)
		    {
		    	dout(0, "(1)Space FOUR has an INCORRECT count of " + ts4Count);
		    	problems = true;
		    } else {
		    	dout(0, "(1)Space FOUR has a correct count of 10");
		    }
		      
		    //End the transaction
		    trans.commitTrans();
      }
      catch (Exception ex) 
    {
      // Any exception from the transaction, writes or counts ends the run here with false, before
      // commitTrans is reached.
      dout(0,"Problems in testRun() -- exception:" + ex.getMessage());
      return false;
    }
    
    // Returns false when at least one of the four counts differed from 10.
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
		    // No tuples are written in this run, so each count of 10 depends on the tuples
		    // committed by testRun1 still being present.
		    ts2Count = _ts2.countN (new Tuple());
		    ts3Count = _ts3.countN (new Tuple(new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass), 
		    		                             new Field (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass), 
		    		                             new Field (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)));
		    ts4Count = _ts4.countN (new Tuple());
		      
		      
		    //Check the results
		    if (ts1Count != 10)
		    {
		    	dout(0, "(2)Space ONE has an INCORRECT count of " + ts1Count);
		    	problems = true;
		    } else {
		    	dout(0, "(2)Space ONE has a correct count of 10");
		    }
		    if (ts2Count != 10)
		    {
		    	dout(0, "(2)Space TWO has an INCORRECT count of " + ts2Count);
		    	problems = true;
		    } else {
		    	dout(0, "(2)Space TWO has a correct count of 10");
		    }
		    if (ts3Count != 10)
		    {
		    	dout(0, "(2)Space THREE has an INCORRECT count of " + ts3Count);
		    	problems = true;
		    } else {
		    	dout(0, "(2)Space THREE has a correct count of 10");
		    }
		    if (ts4Count != 10)
		    {
		    	dout(0, "(2)Space FOUR has an INCORRECT count of " + ts4Count);
		    	problems = true;
		    } else {
		    	dout(0, "(2)Space FOUR has a correct count of 10");
		    }
		      
		    //End the transaction
		    trans.commitTrans();
      }
      catch (Exception ex) 
    {
      // An exception here also skips commitTrans, leaving this read-only transaction uncommitted.
      dout(0,"Problems in testRun() -- exception:" + ex.getMessage());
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
        //First, get rid of the tuples and the tuplespaces
        _ts1.deleteAll();
		    // Tuples are removed before the spaces are destroyed, and getPort is still called on
		    // each space afterwards for cleanup.
		    _ts2.deleteAll();
		    _ts3.deleteAll();
		    _ts4.deleteAll();
                
        _ts1.destroy();
        _ts2.destroy();
        _ts3.destroy();
        _ts4.destroy();
                
        // Each cleanup pairs _hostName1 to _hostName4 with the matching space's port; an exception
        // in any step skips the steps after it.
        TupleSpace.cleanup (_testParms._hostName1, _ts1.getPort());
	      TupleSpace.cleanup (_testParms._hostName2, _ts2.getPort());
	      TupleSpace.cleanup (_testParms._hostName3, _ts3.getPort());
	      TupleSpace.cleanup (_testParms._hostName4, _ts4.getPort());
      }
      catch (Exception ex) 
    {
      // Cleanup errors are only logged, and testCleanup returns normally.
      dout(0,"Problems in testCleanup() -- exception:" + ex.getMessage());
    }
  }
  

  /**
   * Simple print out to standard output
   */
  public static void pout (String printOutString_)
  {
    System.out.println ( printOutString_);
  }
  
  /**
   * Standard print out
   */
  public static void dout (String printOutString_)
  {
    // Logs at level 0, the same as dout(0, s).
    Debug.out(0, printOutString_);
  }
  
  /**
   * Debug out
   */
  public static void dout (int level_, String printOutString_)
  {
    Debug.out(level_, printOutString_);
  }
  
  
  /**
   * Main entry point for the test
   */
  public static void main(String argv[])
  {
    try
    {
      // The constructor parses argv into _testParms; the following steps build a fresh TSTestParms
      // and parse argv again.
      new TSTestMultiSpaces1 (argv);
      
      dout("Starting step 1:  alloc parm structure");
      String usage = null;
      _testParms = new TSTestParms ("TSTestMultiSpaces1", usage);
      
      dout("Starting step 2:  process help");
      // When processHelp returns true the program ends before any space is created.
      if (_testParms.processHelp(argv, usage))
        System.exit(0);
        
      dout("Starting Step 3:   Process the args");
      _testParms.processArgs(argv);
      
      dout("Starting Step 4:   Initialize the tests");
      // Exits with status 0 when init fails, so the runs and cleanup are skipped.
      if (testInit() != true)
        System.exit(0);
        
      dout("Starting Step 5:   Run the tests");
      // Both runs execute even if the first fails; failures are only logged and do not change the
      // exit status.
      if (testRun1() != true)
        dout(0, "Bummer -- Test Run ONE failed");
      if (testRun2() != true)
          dout(0, "Bummer -- Test Run TWO failed");
        
      dout("Starting Step 6, Cleanup after the test");
      // Runs whatever the run results were.
      testCleanup();
    }
    
    catch (Exception ex)
    {
      // Only Exception subclasses are caught here; an Error such as the NoClassDefFoundError from
      // classForName propagates out of main.
      dout(0, "Exception in main:" + ex.getMessage());
    }
  }
  
	/**
	 * Wraps the checked ClassNotFoundException in NoClassDefFoundError, an Error, so the inline
	 * template expressions need no try block and the catch (Exception) handlers in the runs do not
	 * intercept it.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
