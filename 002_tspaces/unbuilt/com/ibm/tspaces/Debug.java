package com.ibm.tspaces;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
	Class to handle various forms of debugging.
*/
public class Debug {
	static boolean debugThread = true;
	public static boolean ON = false;
	final static boolean DEBUG = false;
	static boolean _quiet = false;
	static boolean ASSERT = false;
	static boolean debugOut = true;
	static String debugFileName = null;
	public static PrintWriter debugFile = null;	
	/**
	 * Levels index this array, so only 0 through 9 are valid. Any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static boolean[] debugLevel = new boolean[10];

        public static final int ALWAYS = 0;
        public static final int MIN = 1;
        public static final int MAX = 2;

	static {  // Init the static class
		debugLevel[0] = true;  // debugLevel ALWAYS is always ON
	}

	/**
	 * Turn debugging on/off.
	 *
	 * @param OnOff If true then turn on debugging, otherwise if false then turn debugging off
	 *             
	 */
	public static void setDebugOn(boolean OnOff) {
		ON = OnOff;
		// Only the MIN level follows this switch. Levels 2 through 9 keep their own settings.
		debugLevel[MIN] = OnOff;
	}

	/**
	 * Control where debug messages go when turned on.
	 *
	 * @param OnOff If true then direct debug messages to
	 *              System.err.
	 *              If false then do not direct debug messages to System.err
	 * @see         #setDebugFile
	 */
	public static void setDebugOut(boolean OnOff) {
		debugOut = OnOff;
	}

	/**
	 * Provide ability to turn off all debug messages.
	 *
	 * @param OnOff If true turn off all Debug messages.<br>
	 *              If false allow Debug messages to be posted to
             *              the configured output - System.err or Debug File.
	 */
	public static void setQuiet(boolean OnOff) {
		_quiet = OnOff;
	}

	/**
	 * Turn debugging on or off for different debug levels
	 * @param level debug level.  Choose Debug.MIN, Debug.MAX, or Debug.ALWAYS. Debug.MAX includes all debug levels.
	 * @param OnOff If true then turn on debugging, otherwise if false then turn debugging off
	 * @see         isDebugOn
	 */
	public static void setDebugOn(int level, boolean OnOff) {
	    if (level == MAX) {
		// MAX switches levels 2 through 9 together, which is why level 5 prints once MAX is on.
		for (int i = MAX; i < 10; i++) {
		    debugLevel[i] = OnOff;
	 	}
	    } else debugLevel[level] = OnOff;
	    // Turning any level on also sets ON, but turning a level off never clears it.
	    if (OnOff == true) ON = OnOff;
	}

	/**
	 * Return the current state of debug.
	 * @return      value of the debug flag
	 * @see         setDebugOn
	 */
	public static boolean isDebugOn() {
		return ON;
	}

	/**
     * Turn on thread name in debug messages.
	 * @param OnOff If true the thread name will be added to the
	 *              debug message.
	 *
	 *              If false the thread name will not be added to the
	 *              debug message.
	 */
	public static void setDebugThreadOn(boolean OnOff) {
		debugThread = OnOff;
	}

	/**
	 * Turn on assert support
	 * @param OnOff If true assert will cause a RuntimeException to be thrown.
     * @see #assert_
	 */
	public static void setAssert(boolean OnOff) {
		ASSERT = OnOff;
	}

	/**
	 * set the debug output file to filename.
	 * @param filename Name of file to direct debug output to.
	 *                 Note that this does not stop output to
                 *                 System.err.
	 *                 Specify null to turn
	 *                 off output to the file.
         * @see         setDebugOut
	 */
	public static void setDebugFile(String filename) {
		// Already writing to this file
		if (debugFile != null && debugFileName.equals(filename))
			return;
		// null only stops file output. Whether messages go to System.err is governed by
		// setDebugOut.
		if (filename == null) {
			debugFileName = null;
			debugFile = null;
		} else {
			debugFileName = filename;			
			// Open the file.  Setup a PrintWriter
			try {
				// FileOutputStream(String) truncates an existing file of that name.
				BufferedOutputStream bos =
                                	new BufferedOutputStream(new FileOutputStream(filename));
                        	debugFile = new PrintWriter(bos);
			} catch (IOException e) {
				// On failure, file output stays off, but debugFileName still holds the new name.
				debugFile = null;
				System.err.println("Unable to setup Debug output file"); 
			}
		}

	}
    /**
     * Output a debug message.
     *   Use this method if the caller is unable to select between Single and MAX debug.
     * @param debugobj Object. If this value is null Object=null is displayed. If the Object is not
     *        of type String, ".toString" method will be issued on the object
     *        to return a string representing the Object.
     * @see   String#valueOf
     *
     */
    public static void out(Object debugobj) {
        // Throwables are posted at the ALWAYS level with a stack trace
    	if (debugobj instanceof Throwable) {
    		out(Debug.ALWAYS, "Exception",(Throwable)debugobj);
    		return;
    	}
    	// Plain messages go out at MIN, so setDebugOn(MIN, false) silences them even while ON is
    	// true.
    	if (ON == false)  return;
	
        out(Debug.MIN,debugobj);
    }
	/**
	 * Output a debug message.
	 * @param level	debug level (Debug.MIN, Debug.MAX, Debug.ALWAYS)
	 * @param debugobj	Object value.
	 * 		If this value is of type String then it is posted to the
	 * 		output (System.err or File). If the Object is null then
	 * 		"Object=null" is posted.
     	 * 		If the Object is not of type String, ".toString"
	 * 		method will be issued on the object to return a string
	 * 		representing the Object.
	 *       	
	 * @see		String#valueOf
         *              
	 */
	public static void out(int level, Object debugobj) {
                String t;

                // _quiet overrides everything. ALWAYS messages pass even when ON is false.
                if (_quiet == true || (ON == false && (level != ALWAYS)))  
			return;

		// Level 0 skips the table check, and every other level needs its own flag set.
		if ( level !=0 && !debugLevel[level])
			return;
		// Throwables are re-checked by the three-argument out, which can post at ALWAYS regardless
		// of ON.
		if (debugobj instanceof Throwable) {
    		out(level, "Exception",(Throwable)debugobj);
    		return;
    	}
		
                String strobj;

                if (debugobj instanceof String) {
                        strobj = (String)debugobj;
                } else if (debugobj == null) {
                        strobj = "Object=null";
                } else {
			String type = debugobj.getClass().getName();
                        // Non-strings get their class name in front, for example
                        // "java.lang.Integer=5".
                        strobj = type+"="+debugobj.toString();
                }

		// Adds the thread name in front, for example "main: text".
		if (debugThread == true)
			t = Thread.currentThread().getName()+": "+strobj;
		else
			t = strobj;

		if (debugOut == true)
			System.err.println(t);
		// A message can go to both System.err and the file. Flushing each line keeps the file
		// current if the process ends abruptly.
		if (debugFile != null) {
			debugFile.println(t);
			debugFile.flush();
		}
	}
	/* Provide methods for primitive types */
	public static void out(boolean primitive) {
		out("" + primitive);
	}

	public static void out(char primitive) {
		out(""+primitive);
	}

	public static void out(byte primitive) {
		out(""+primitive);
	}

	public static void out(short primitive) {
		out(""+primitive);
	}

	public static void out(int primitive) {
		out(""+primitive);
	}

	public static void out(long primitive) {
		out(""+primitive);
	}

	public static void out(float primitive) {
		out(""+primitive);
	}

	public static void out(double primitive) {
		out(""+primitive);
	}

	/**
	 * Output an Exception/Throwable object.
	 * @param debugmsg debug message
	 * @param e	exception/throwable object to output.
	 */
	public static void out(String debugmsg, Throwable e) {
		// Only _quiet is checked here. ON and the levels are not consulted, so callers filter
		// first.
		if (_quiet == true)
			return;
		String t;

		if (debugThread == true)
			t = Thread.currentThread().getName()+": "+debugmsg;
		else
			t = debugmsg;

		// With debugOut false, the message still reaches System.err, and only the stack trace is
		// left out.
		if (debugOut == true) {
			System.err.println(t);
			e.printStackTrace();
		} else {
			System.err.println(t);
		}

		if (debugFile != null) {
			debugFile.println(t);
			e.printStackTrace(debugFile);
			debugFile.flush();
		}
	}
	
	/**
	 * Output an Exception/Throwable object.
	 * @param level	level of debug (Debug.MIN, Debug.MAX, or Debug.ALWAYS).
	 * Specify Debug.ALWAYS if you don't care about level.
	 * Specify Debug.MIN or Debug.MAX if level is significant.
	 * @param debugmsg debug message
	 * @param e	exception/throwable object to output.
	 */
	public static void out(int level, String debugmsg, Throwable e) {
		// Main Debug level must be on or else *all* exceptions will be displayed
		if (ON == true && debugLevel[level])
			out(debugmsg, e);
		else if (level == ALWAYS) {
			// If ALWAYS, always display exception
			out(debugmsg, e);
		}
	}

	/**
	 * Display a stack trace for the debug message.
	 *
	 * @param debugmsg String message to include with the stack trace.
	 */
	public static void printStackTrace(String debugmsg) {
		if (ON == true) {
			String t="";
			try {
				// Thrown and caught at once purely to capture the current call stack.
				throw new Exception("Debug");
			} catch (Exception e) {
				out(debugmsg,e);
			}
		}
	}

	/**
	 * Dump Java environment variables.
         * The debug information is directed to System.err
         * and the DebugFile if it is set.
	 */
	public static void environment() {
		if (ON == true) {
			String version = System.getProperty("java.version");
			out("java.version="+version);

			String os = System.getProperty("os.name");
			out("os.name="+os);

			String userdir = System.getProperty("user.dir");
			out("user.dir="+userdir);

			String compiler= System.getProperty("java.compiler");
			out("java.compiler="+compiler);
		}
	}

	/*
	 * Throws a RuntimeException if the condition evaluates to false and
     * Debugging is turned on, or Asserts are turned on.
	 *
	 * @param asserted boolean value to check for trueness
	 *
	 */
	static public void assert_(boolean asserted) {
		// Active when either ON or ASSERT is set. With both off, a false condition passes
		// silently.
		if (ON == true || ASSERT == true) {
			if (asserted == false)
				throw new RuntimeException("Assertion Failed");
		}
	}

	/*
	 * Posts the specified message if the condition evaluates to false and
     * Debugging is turned on, or Asserts are turned on.
	 * This information is useful in the case where asserts are being
	 * used in a production environment where you may want some additional
	 * error information to help diagnose problems.
	 *
	 * @param asserted boolean value to check for trueness
	 * @param debugmsg error message posted if condition is false and the
     *                 Debugging is turned on, or Asserts are turned on.
	 * 
	 */
	public static void assertMsg(boolean asserted, String debugmsg) {
		if (ON == true || ASSERT == true) {
			if (asserted == false)  {
				// Posted at level 0 so it appears when ASSERT is set even while ON is false.
				out(0, debugmsg);
			}
		}
	}
	/*
	 * Posts the specified message if the condition evaluates to false and
     * Debugging is turned on, or Asserts are turned on, and optionally
	 * throws a RuntimeException afterwards.
	 * This information is useful in the case where asserts are being
     * used in a production environment where you may want some additional
	 * error information to help diagnose problems.
	 *
	 * @param asserted boolean value to check for trueness
	 * @param debugmsg error message posted if condition is false and the
         *                 Debugging is turned on, or Asserts are turned on.
	 * @param fail true if you want a RuntimeException thrown if the assert fails.
	 *
	 */
	public static void assertMsgFail(boolean asserted, String debugmsg, 
				   boolean fail) {
		if (ON == true || ASSERT == true) {
			if (asserted == false)  {
				if (fail == false) {
					out(0, debugmsg);
				} else {
					// The message is posted before throwing, so the reason is logged even if the
					// exception is caught.
					out(0, debugmsg);
					throw new RuntimeException("Assertion Failed");
				}
			}
		}
	}

	/*
	  main to test Debug class
	*/
	public static void main(String[] argv) {
		// Turn on the main debug flag
		setDebugOn(true);
		if ( ON == true)
			out("Testing the Debug class");

		// Creates or truncates debug.txt in the working directory.
		setDebugFile("debug.txt");
		out("Test Debug output to File");
 
		printStackTrace("test StackTrace");
 
		environment();

		out("Generate IndexOutOfBounds Exception");
		try {
			String test = "test";
			test = test.substring(5);
		} catch (Exception e) {	
			// check if out(Object obj)
			out((Object)e);
			// Check if out(String, Throwable)
			out("Caught an exception",e);
		}

		Thread tobj=null;
		out(tobj);  // Test NULL
		tobj = new Thread();
		out(tobj); // Test Thread Object
		out("test OK");
		
		//  Test ALWAYS level
		setDebugOn(false);
		setDebugFile(null);
		out("Should not show up");
		out(0,"ALWAYS test should be displayed.");

		// Test MIN and MAX
		setDebugOn(true);
		setDebugOn(MIN,true);
		out(MIN,"min test1");
		// Only MIN is on at this point, so MAX and level 5 stay silent.
		out(MAX,"MAX - Should not show up");
		out(5,"Level 5 - Should not show up");
		// Test MAX
		setDebugOn(MIN, false);
		setDebugOn(MAX,true);	
		out(MIN,"min test2");
		out(MAX,"max test");
		out(5,"level 5 test OK");

		// Test ON flag
		setDebugOn(false);
		out("Should not appear");
		out(ALWAYS, "This should appear");
		if (ON == true) out(ALWAYS,"This should not appear");
		// Test Quiet by quieting ON debugging
		setDebugOn(true);
		setQuiet(true);
		out(ALWAYS, "This message should not appear");
		out("Generate IndexOutOfBounds Exception. Should not appear");
                try {
                        String test = "test";
                        test = test.substring(5);
                } catch (Exception e) {
                        // check if out(Object obj)
                        out((Object)e);
                        // Check if out(String, Throwable)
                        out("Caught an exception",e);
		}
		setQuiet(false);

		// Test the assert function
		out(0,"Test the assert method");
		int testit=5;
		assert_(testit == 5);
		assertMsg(testit == 6,"Assert triggered. testit="+testit);
		out("We should fail with an \"Assert Failure\" on the next stmt");
		// testit is 5, so this throws RuntimeException and ends main.
		assertMsgFail(testit == 6,"Assert Failure: testit="+testit,true);
	}
}
