package com.ibm.tspaces;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is TupleSpaces Trace/debug class.
 * With no parameters, debugging is OFF and only ALWAYS level messages and
 * errors will be output to System.err.
 * By default the thread name precedes the message.
 * If called with a debug String message, the message will be
 * output to the console with the set prefix. Debug/Trace input messages
 * can optionally be formatted with an Object.  If the Object
 * is a String, that string will be printed immediately following the text
 * message.  For a Throwable, its stack trace is printed after the message.
 * For all other Object types, ": " followed by the Object type, "=" and
 * the objects toString() value is appended.
 * <code>
 *
 * // Methods used for straight String tracing
 * Debug.msg("MyClass", "enter foo");
 * Debug.debug("MyClass", "do this");
 * Debug.proc("MyClass", "do this");
 * Debug.line("MyClass", "do this");
 * Debug.dump("MyClass", "do this");
 * Debug.step("MyClass", "step thru");
 * Debug.trace("MyClass", "exit foo");
 * Debug.error("MyClass", "failure");
 *
 * // Caught exception, printout stack trace and a prefix
 * Debug.out("cannot convert argument", e);
 *
 * // Caught an exception, and the level is set to output, then print it
 * Debug.out(MSG_TRACE, "handleByteResult()", e);
 *
 * Debug.setDebugOn(2, true); // Turn on debugging level 2
 * Debug.setDebugOn(6, false); // Turn off debugging level 6
 * Debug.setDebugOn(Debug.MAX, true); //turn on all debugging levels
 * Debug.setDebugOn(Debug.MIN, true); //turn on Min debugging
 * Debug.setDebugOn(true); // Turn on debugging with the Min level
 * Debug.setDebugOn(false); // Turn off debugging, ALWAYS level is still printed
 *
 * boolean dbg = Debug.isDebugOn(); // test if debugging is on
 *
 * // send the output to a file as well
 * Debug.setDebugFile("debug.txt");
 * </code>
 */
 
public class Debug
{
  static boolean                	_debugThread     = true;
  static boolean                	_debugTimestamp  = false;
  public static boolean         	ON           = false;
  static final boolean          	DEBUG        = true;
  static boolean                	_quiet       = false;
  static boolean                	ASSERT       = true;
  static boolean		_debugOut = true;
  static String                 	debugFileName      = null;
  public static PrintWriter     	debugFile           = null;
  static int			_numDebugLevels = 10;
  /**
   * One flag per level, indexed by the level constants, so any level passed to out() must be 0 to
   * 9. Index 0 (ALWAYS) is set true by the static block and is never cleared by setDebugOn(MAX,
   * ...).
   */
  static boolean[] 		_debugLevel = new boolean[_numDebugLevels];
  //debug level constants
  public static final int		ALWAYS = 0;	  // for TRACE_ALWAYS level - always print
  public static final int		MSG_TRACE = 1;    //internal processing messages
  public static final int		STEP_TRACE = 2;   //internal processing messages
  public static final int		PROC_TRACE = 3;   //internal processing messages
  public static final int		DUMP_TRACE = 4;   //internal processing messages
  public static final int		LINE_TRACE = 5;   //fine grain tracing
  public static final int		ERROR_TRACE = 6;   //error print statement
  public static final int		MIN = 1;
  /**
   * With 10 levels MAX is 9. That makes it both the highest valid level and the value that
   * switches levels 1 to 9 together.
   */
  public static final int		MAX = _numDebugLevels - 1;  //turns on all levels

	static {
		// Turn on ALWAYS level debugging
		_debugLevel[ALWAYS] = true;
	}
	
/**
 * Set debugging on/off
 * 
 * @param OnOff
 *            true:  enables debugging false: disabled from debugging
 */
public static void setDebugOn(boolean OnOff)
{
  // Only MSG_TRACE follows this switch; levels enabled with setDebugOn(int, boolean) keep their
  // state. Turning ON off still hides every level except ALWAYS, because out() tests ON before it
  // looks at the level array.
  ON = OnOff;
  //by default turn on normal/min tracing
  _debugLevel[MSG_TRACE] = OnOff;
}

/** 
	Set whether the messages are printed to System.err or not
*/
public static void setDebugOut(boolean OnOff)
{
  _debugOut = OnOff;
}

/**
 * set quiet = no messages, stack traces or exceptions are displayed.
 */ 
public static void setQuiet(boolean OnOff)
{
  _quiet = OnOff;
}

/**
 * Set debugging on/off
 * 
 * @param level
 *            debugging level to turn on/off
 * @param OnOff
 *            true:  turns on the debugging level
 *            false: turns off the debugging level
 */
public static void setDebugOn(int level, boolean OnOff)
{
	// An out-of-range level changes nothing. The notice goes to System.out, not System.err, so it
	// bypasses _debugOut, _quiet and the debug file.
	if ((level < 0) ||(level >= _numDebugLevels)) {
		System.out.println("OOOPS!!  You passed a level =" + level + " to Debug.setDebugOn() and it takes levels only up to " + MAX);
		return;
	}

	// Starting the loop at 1 leaves ALWAYS enabled, so setDebugOn(MAX, false) cannot silence
	// ALWAYS messages.
	if (level == MAX) {
		for (int i = 1; i < _numDebugLevels; i++) {
			_debugLevel[i] = OnOff;
			}
	 }
	 else {
		_debugLevel[level] = OnOff;
	 }
	 //if debugging turned on, then turn on ON
	 if (OnOff)
	 	ON = OnOff;
}

/**
 * indicate if debugging is on if any of the debugging levels are on, then it
 * is on
 * 
 * @return boolean if debugging is enabled
 */
public static boolean isDebugOn()
{
	return ON;
}

/**
 * Should each Trace/Debug printout be tagged with the thread name
 * 
 * @param OnOff
 *            true:  each printout proceeds with the thread name, false:
 *            nothing proceeds the normal message
 * @return nothing
 */
public static void setDebugThreadOn(boolean OnOff)
{
  _debugThread = OnOff;
}

/**
 *   Should each Trace/Debug printout be tagged with the time when the
 *   message was logged.
 *   @param OnOff
 *            true:  each printout proceeds with the timestamp, false:
 *            no timestamp proceeds the normal message
 *   @return nothing
 */
public static void setDebugTimestampOn(boolean OnOff)
{
  _debugTimestamp = OnOff;
}

/**
 * Assert the flag is true
 * 
 * @param asserted
 *            Boolean to be tested
 * @return nothing
 * @exception RuntimeException
 *                thrown if flag is false
 */
public static void asserted(boolean asserted)
{
  // Checks are skipped only when both ON and ASSERT are false. ASSERT starts true here, so
  // assertions run by default even with debugging off.
  if ((!ON) && !ASSERT) // do nothing if debugging and assertions are off
  return;

  if (asserted) return;
  throw new RuntimeException("Assertion Failed");
}

/**
 * Assert the flag is true, print msg
 * 
 * @param asserted
 *            Boolean to be tested
 * @return nothing
 */
public static void asserted(boolean asserted, String debugMsg)
{
  if ((!ON) && !ASSERT) // do nothing if debugging and assertions are off
  return;

  // A failed check only prints at ALWAYS and returns normally. Use the three-argument form to
  // throw.
  if (asserted) return;
  out(ALWAYS, debugMsg);
}

/**
 * Assert the flag is true, print msg if fail then fail
 * 
 * @param asserted
 *            Boolean to be tested
 * @return nothing
 * @exception RuntimeException
 *                thrown if flag is false and fail is true
 */
public static void asserted(boolean asserted, String debugMsg, boolean fail)
{
  if ((!ON) && !ASSERT) // do nothing if debugging and assertions are off
  return;

  if (asserted) return;
  // The message is printed before the throw, so it appears even when the caller catches the
  // RuntimeException. When _quiet is set the message is suppressed but the throw still happens.
  out(ALWAYS, debugMsg);
  if (fail)
  throw new RuntimeException("Assertion Failed");
}

/**
 * setAssert(true) - Turn on Assertion, setAssert(false) - Turn off
 * 
 * @param OnOff
 *            boolean - The flag which enables this debugging routine
 * @return nothing
 */
public static void setAssert(boolean OnOff)
{
  ASSERT = OnOff;
}

/**
 *  Choose a file for alternative output.  Set to null to disable.
 */ 
public static void setDebugFile(String filename)
{
	// if already set, do nothing
	if (debugFile != null && debugFileName.equals(filename))
		return;

	// disable file output
	if (filename == null) {
		debugFileName = null;
		debugFile = null;
		return;
	}
	else {
		debugFileName = filename;
		try 
		{
			// FileOutputStream is opened without append, so an existing file of this name is
			// truncated. FileNotFoundException is an IOException, so an unopenable path ends in
			// the catch.
			BufferedOutputStream bos = new BufferedOutputStream(
			          	new FileOutputStream(filename));
			debugFile = new PrintWriter(bos);
		}
		catch (IOException e) {
			// debugFileName keeps the requested name even when opening fails. A later call with
			// the same name still retries, because the early return also requires debugFile to be
			// non-null.
			debugFile = null;
			System.err.println("Unable to setup Debug output file");
		}
  	}
} // end setDebugFile

/**
 * Get input from console
 * 
 * @param prompt_
 *            String - The prompt sent to System.out
 * @return String - Input line of the console
 */
public static String prompt(String prompt_, String default_)
{
  String input = default_;
  // With debugging off the console is never read and the default comes back unchanged.
  if (!ON) // do nothing if debugging not on
  return input;

  System.out.print(prompt_);
  InputStreamReader in = new InputStreamReader(System.in);
  BufferedReader bin = new BufferedReader(in);
  String cmd;
  try 
    {
      cmd = bin.readLine(); // Read from the default Input stream
      // End of input leaves the default as the result. An IOException does the same after the
      // exception is reported.
      if (cmd == null)
	out("EOF returned from Prompt.");
      else 
	input = cmd;

    }
  catch (IOException ioe) 
    {
      out(ioe);
    }
  return input;
}

/**
 * Put the Debug flag before the message
 * 
 * @param level
 *            int - debugging level to output on
 * @param debugMsg_
 *            String - The test to output
 * @param debugObj_
 *            Object - formatting object - usually a String
 * @return nothing
 */
public static void out(int level, String methodName_, String debugMsg_, Object debugObj_)
{
	// _quiet suppresses even ALWAYS messages. When ON is false, every level other than ALWAYS
	// returns here before the level array is indexed.
	if ((!ON && level != ALWAYS ) | _quiet)
		return;

	StringBuffer msg = new StringBuffer(100);

	// Reached with ON true for non-ALWAYS levels. A level outside 0 to 9 throws
	// ArrayIndexOutOfBoundsException here.
	if (level == ALWAYS || _debugLevel[level]) 
	{
		/* 
		Tracing is in the form
		[timestamp:][Thread-Name.]methodName msg [object info]
		e.g. 02.26.23.956:Thread-Name.class.method: msg
		*/
		if (_debugTimestamp) {
			// A new formatter is made on each call, so concurrent callers never share a
			// SimpleDateFormat instance.
			DateFormat df = new SimpleDateFormat("HH.mm.ss.SSS");
			msg.append(df.format(new Date()));
			msg.append(":");
		}
		if (_debugThread) {
			msg.append(Thread.currentThread().getName());
			msg.append(".");
		}
		//append the calling method if there is one
		msg.append(methodName_);

		// then the message text
		msg.append(debugMsg_);

		// A null object adds nothing. For example, msg("A.f ", "x=", 5) on thread main gives
		// "main.A.f x=: java.lang.Integer=5".
		if (debugObj_ != null) {

			if (debugObj_ instanceof String) {
				msg.append((String) debugObj_);
			}
			else if (debugObj_ instanceof Throwable) {
				//Done at the end of method with printStackTrace
			}
			else {
				String type = debugObj_.getClass().getName();
				msg.append(": " + type + "=" + debugObj_.toString() );
			}
		}
		
		String outMsg = msg.toString();
		// The stack trace below is written to System.err even when _debugOut is false. Only the
		// message line obeys that switch.
		if (_debugOut)
			System.err.println(outMsg);

		//if it's an Exception, print the stack trace also
		if (debugObj_ instanceof Throwable)
			((Throwable)debugObj_).printStackTrace();

		if (debugFile != null) {
			debugFile.println(outMsg);

			//if it's an Exception, print the stack trace also
			if (debugObj_ instanceof Throwable)
				((Throwable)debugObj_).printStackTrace(debugFile);

			// Flushing after every message keeps the file current if the process dies before the
			// buffered stream is closed.
			debugFile.flush();
		}
	}
} // end out(4)

public static void out(Object debugObj_) 
{
	// Throwables are shown at ALWAYS whether or not debugging is on. Only _quiet hides them.
	if (debugObj_ instanceof Throwable) {
		out(ALWAYS, "Exception", (Throwable)debugObj_);
		return;
	}

	if (!ON) // do nothing if debugging not on
		return;

	// The Object-typed argument selects out(int, String, Object), which ends in the four-argument
	// form with an empty method name and message.
	out(MSG_TRACE, "", debugObj_);
} // end out(Object)

public static void out(int level_, Object debugObj_) 
{
	// A String argument lands in the four-argument form as the object, so it is appended as text
	// with no type prefix.
	out(level_, "", debugObj_);
} // end out(int, Object)

public static void out(int level_, String  methodName, Object debugObj_) 
{
	out(level_, methodName, "", debugObj_);
} // end out(int, String, Object)

/**
 * Put the Debug flag before the message
 * 
 * @param level
 *            int - debugging level to output on
 * @param debugMsg_
 *            String - The test to output
 * @return nothing
 */
public static void out(int level, String  methodName, String debugMsg_)
{
	if ((!ON && level != ALWAYS ) | _quiet)
		return;
	//msg with no debug object
	Object dummy = null;
	// The variable is typed Object so that the four-argument overload is chosen rather than this
	// three-argument String one.
	out(level, methodName, debugMsg_, dummy);
}

public static void out(boolean primitive)
{
  // All primitive forms become Strings and print at MSG_TRACE, and only while ON is true.
  out("" + primitive);
}

public static void out(char primitive)
{
  out("" + primitive);
}

public static void out(byte primitive)
{
  out("" + primitive);
}

public static void out(short primitive)
{
  out("" + primitive);
}

public static void out(int primitive)
{
  out("" + primitive);
}

public static void out(long primitive)
{
  out("" + primitive);
}

public static void out(float primitive)
{
  out("" + primitive);
}

public static void out(double primitive)
{
  out("" + primitive);
}

/**
 * Output any trace/debugging statement with the REQUIRED exception included.
 * Regardless of debug level, negative logging will be used, ie. on by default.
 * @param debugMsg_ String - The message to prefix the exception with
 * @param e_ Throwable - The exception to be traced. Done with printStackTrace().
 * @return nothing
 */
public static void out(String debugMsg_, Throwable e_) 
{
	// The exception overloads print at ALWAYS, so they ignore ON and the level switches; only
	// _quiet stops them.
	out("", debugMsg_, e_);
}

/**
 * Output call with an exception.
 */
public static void out(String methodName_, String debugMsg_, Throwable e_) 
{
	if (_quiet)
		return;
	//otherwise use negative debugging
	out(ALWAYS, methodName_, debugMsg_, e_);
}


/**
 * Output Throwable if debug level enabled or the level is ALWAYS.
 * @param level int - The debugging level
 * @param debugMsg_ String - The message to prefix the exception with
 * @param e Throwable - The exception to be traced. Done with printStackTrace().
 * @return nothing
 */
public static void out(int level, String debugMsg_, Throwable e) 
{
	// ON is tested first, so the level array is indexed only while debugging is on. Both branches
	// print at ALWAYS: the first through out(String, Throwable), the second directly.
	if (ON && _debugLevel[level])
		out(debugMsg_, e);
	else if (level == ALWAYS)
		out("", debugMsg_, e);
}


public static void printStackTrace(String debugMsg_)
{
  if (ON) 
    {
      try 
	{
	  // The exception is thrown and caught only to capture the current call stack for printing.
	  throw new Exception("Debug");
	}
      catch (Exception e) 
	{
	    out(debugMsg_, e);
	}
    }
}

/**
 * Output system environment data
 */
public static void environment()
{
  // Each property line prints at MSG_TRACE. A property that is not set shows as "null".
  if (!ON) // do nothing if debugging not on
  return;

  // Get the Java version information
  String version = System.getProperty("java.version");
  out("java.version=" + version);
  // Get Operating System information
  String os = System.getProperty("os.name");
  out("os.name=" + os);
  // Get user default directory information
  String userdir = System.getProperty("user.dir");
  out("user.dir=" + userdir);
  // Get Java Compiler information
  String compiler = System.getProperty("java.compiler");
  out("java.compiler=" + compiler);
}

/*
 * Below are the exposed trace/debug methods that should be used.
 */

/**
 * Output with MSG_TRACE and a prefix
 */
public static void msg(String methodName_, String debugMsg_)
{
	out(MSG_TRACE, methodName_, debugMsg_);
} // msg

/**
 * Output with MSG_TRACE and a prefix, and an object
 */
public static void msg(String methodName_, String debugMsg_, Object o_)
{
	out(MSG_TRACE, methodName_, debugMsg_, o_);
}

/**
 * Force the trace to display this message regardless of debug levels
 */
public static void msgAlways(String methodName_, String debugMsg_)
{
	out(ALWAYS, methodName_, debugMsg_);
} // msgAlways

public static void msgAlways(String methodName_, String debugMsg_, Object o_)
{
	out(ALWAYS, methodName_, debugMsg_, o_);
}

/**
 * debug() is an out() at the ALWAYS level.
 * eg. 	Debug.debug("debug msg");
 * or alternatively,
 * 		Debug.debug("my method", "enter with x= " + x);
 */
public static void debug(String methodName_, String debugMsg_)
{
	out(ALWAYS,methodName_, debugMsg_);
} // debug

public static void debug(String debugMsg_)
{
	// The "*** " prefix takes the method-name position in the output.
	debug( "*** ", debugMsg_);
} // debug

/**
 * Output at the STEP_TRACE level with a prefix
 */
public static void step(String methodName_, String debugMsg_)
{
	out(STEP_TRACE, methodName_, debugMsg_);
} // step

public static void step(String methodName_, String debugMsg_, Object o_)
{
	out(STEP_TRACE, methodName_, debugMsg_, o_);
}

public static void proc(String methodName_, String debugMsg_)
{
	out(PROC_TRACE, methodName_, debugMsg_);
} // proc

public static void proc(String methodName_, String debugMsg_, Object o_)
{
	out(PROC_TRACE, methodName_, debugMsg_, o_);
}

public static void dump(String methodName_, String debugMsg_)
{
	out(DUMP_TRACE, methodName_, debugMsg_);
} // dump

public static void dump(String methodName_, String debugMsg_, Object o_)
{
	out(DUMP_TRACE, methodName_, debugMsg_, o_);
}

public static void line(String methodName_, String debugMsg_)
{
	
	out(LINE_TRACE, methodName_, debugMsg_);
} // line

/**
 * Only Exceptions are accepted here, so the object always prints as a stack trace.
 */
public static void line(String methodName_, String debugMsg_, Exception o_)
{

	out(LINE_TRACE, methodName_, debugMsg_, o_);
}

public static void trace(String methodName_, String debugMsg_)
{
	out(LINE_TRACE, methodName_, debugMsg_);
} // trace

public static void trace(String methodName_, String debugMsg_, Exception o_)
{
	out(LINE_TRACE, methodName_, debugMsg_, o_);
}

public static void error(String methodName_, String debugMsg_)
{
	out(ALWAYS, methodName_, debugMsg_);
    // The message itself always prints. The call-site stack trace that follows appears only while
    // ON is true.
    printStackTrace(debugMsg_);
	errorLine();
} // error

public static void error(String methodName_, String debugMsg_, Throwable t_)
{
	out(ALWAYS, methodName_, debugMsg_, t_);
	errorLine();
} // error

/**
 * @param methodName_
 * @param debugMsg_
 * @param o_
 */
public static void error(String methodName_, String debugMsg_, Object o_)
{
	// The message is framed by marker lines before and after. The two-argument form prints only
	// the trailing marker.
	errorLine();
	out(ALWAYS, methodName_, debugMsg_, o_);
    printStackTrace(debugMsg_);
	errorLine();
} // error

/**
 * Output a marker line showing where errors are located
 */
public static void errorLine()
{
	out(ALWAYS,"", "EEEEEEEEEEEEEEEEEEEEEEEE <error> EEEEEEEEEEEEEEEEEEEEEEEE");
} // errorLine


/**
 * Cached Runtime used for every memory reading below.
 */
private static Runtime rt = Runtime.getRuntime();

// used memory (in K) at the previous memoryCheck, initially at class load
private static long _memoryCheckLastUsed = (rt.totalMemory() - rt.freeMemory())/1024;

/**
 * Allow users to see how much memory their program is using
 * Run the garbage collector, allow it to run, display the
 * current memory status
 *
 * @param prefix_ String - a text message displayed
 * @return long - the remaining free memory
 */
public static long memoryCheck(String prefix_)
{
	// The return value is in bytes on both paths, while the printed figures are in K.
	if (!ON)
		return rt.freeMemory();
	
	// get the current memory usage
	long startingUsedMemory = (rt.totalMemory() - rt.freeMemory())/1024;
	long startingTotalMemory = rt.totalMemory()/1024;
	long startingFreeMemory = rt.freeMemory()/1024;

	// run the garbage collector
	rt.gc();

	// provide time for the garbage collector to run
	try {
		// The pause only gives the collector time to run. An interruption is ignored, and the
		// readings are taken anyway.
		Thread.sleep(1000);
	}
	catch (Exception e) {
		// ignore
	}
	// Display the memory use and how much is now free
	long finalTotalMemory = rt.totalMemory()/1024;
	long finalFreeMemory = rt.freeMemory()/1024;
	long finalUsedMemory = (rt.totalMemory() - rt.freeMemory())/1024;

	// This can be negative. For example, a previous reading of 2048K and 1536K now gives an
	// increment of -512K.
	long incremental = (finalUsedMemory - _memoryCheckLastUsed);

	// Updated only while ON, so checks made with debugging off do not move the baseline.
	_memoryCheckLastUsed = finalUsedMemory;

	StringBuffer sb = new StringBuffer(256);
	sb.append("Perform Garbage Collection:\nBEFORE:  totalMem(");
	sb.append(startingTotalMemory);
	sb.append("K) ");

	sb.append("freeMem(");
	sb.append(startingFreeMemory);
	sb.append("K) ");

	sb.append("usedMem(");
	sb.append(startingUsedMemory);
	sb.append("K) ");

	sb.append("\nAFTER:  totalMem(");
	sb.append(finalTotalMemory);
	sb.append("K) ");

	sb.append("freeMem(");
	sb.append(finalFreeMemory);
	sb.append("K) ");

	sb.append("usedMem(");
	sb.append(finalUsedMemory);
	sb.append("K) ");
	sb.append("\n");

	// Both reports go through out(Object) at MSG_TRACE.
	out(sb.toString());

	// Display the memory use and how much is now free
	out(prefix_
		+ "\n**** Free: "
		+ (finalFreeMemory)
		+ "K  Used: "
		+ (finalUsedMemory)
		+ "K  Increment: "
		+ incremental
		+ "K");

	//return the free memory for other calculations
	return rt.freeMemory();
} 


/**
 * Test method Debug class
 */
public static void main(String argv[])
{
  setDebugOn(true);
  if (ON)
	out("Testing the Debug class");
	
  setDebugFile("debug.txt");
  out("Test Debug output to File");

  printStackTrace("test StackTrace");

  environment();

  out("Generate IndexOutOfBounds Exception");
  try 
    {
      String test = "test";
      test = test.substring(5);
    }
  catch (Exception e) 
    {
	out(e);
	out("Caught an exception", e);
    }

  Thread tobj = null;
	out(tobj);
	tobj = new Thread();
	out(tobj);

  out("test OK");

  setDebugOn(false);
  setDebugFile(null);
  out("Should not show up");

  // always allow the following to print regardless of debug level
  
	out(ALWAYS, "ALWAYS test should be displayed.");
  
	setDebugOn(true);
	setDebugOn(MIN, true);
	out(MIN, "min test1");
	// Only MSG_TRACE is on at this point, so levels 9 and 5 stay hidden.
	out(MAX, "MAX - Should not show up");
	out(LINE_TRACE, "Level 5 - Should not show up");
  
	setDebugOn(MIN, false);
	// Setting MAX turns on levels 1 to 9, so "min test2" also prints despite the line above.
	setDebugOn(MAX, true);
	out(MIN, "min test2");
	out(MAX, "max test");
	out(LINE_TRACE, "level 5 test OK");
  
	setDebugOn(false);
	out("Should not appear");
	out(ALWAYS, "This should appear");
	if (Debug.isDebugOn())
    	out(ALWAYS, "This should not appear");
  

	setDebugOn(true);
	out(ALWAYS, "Test the error() method");
	try {
	    Object o = null;
		o.equals(o);
	}
	catch (Throwable t) {
		error("main", "test error method", t);
	}

  setQuiet(true);
  // _quiet also silences ALWAYS messages and exception output.
  out(ALWAYS, "This message should not appear");
  out("Generate IndexOutOfBounds Exception. Should not appear");
  try {
    String test = "test";
    test = test.substring(5);
    }
    catch (Exception e) {
    out(e);
    out("Caught an exception", e);
  }  
  setQuiet(false);

  setDebugTimestampOn(true);
  String input = prompt("prompt>", "default");
  out("Returned from prompt: " + input);

  //now test the asserted() function
  out(ALWAYS, "Test the asserted method");
  int testit = 5;
  asserted(testit == 5);		//should not cause fault
  asserted(testit == 6, "Assert triggered. testit=" + testit);
  msgAlways("main", "We should fail with an \"Assert Failure\" on the next stmt");
  // Ends main with the RuntimeException after printing the message.
  asserted(testit == 6, "Assert Failure: testit=" + testit, true);
} // end main()


}
