package com.ibm.tspaces;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * This is TupleSpaces Trace/debug class. With no parameters, debugging is OFF
 * and only ALWAYS level messages and exceptions will be output to System.err.
 * By default the thread name precedes the message. If called with a debug
 * String message, the message will be output to the console. For all other
 * Object types, the Object type followed by "=" and the objects toString()
 * value is printed.
 * <code>
 * DebugOld.out(&quot;from main&quot;);
 * Exception e = new Exception(&quot;Exception Test&quot;); <br>
 * DebugOld.out(&quot;Exception&quot;, e); <br>
 * DebugOld.setDebugOn(2, true); // Turn on debugging levels 2 and up <br>
 * DebugOld.setDebugOn(6, false); // Turn off debugging level 6 <br>
 * DebugOld.setDebugOn(DebugOld.MAX, true); //turn on Max debugging <br>
 * DebugOld.setDebugOn(DebugOld.MIN, true); //turn on Min debugging <br>
 * DebugOld.setDebugOn(true); // Turn on debugging with the Min level <br>
 * DebugOld.setDebugOn(false); // Turn off debugging <br>
 * boolean dbg = DebugOld.isDebugOn(); // test if debugging is on <br>
 * DebugOld.setDebugFile(&quot;DebugOld.txt&quot;);
 * </code>
 */
public class DebugOld {
    static boolean debugThread = true;
    public static boolean ON = false;
    static final boolean DEBUG = true;
    static boolean _quiet = false;
    /**
     * ASSERT starts false here, so assertions run only while ON is true.
     */
    static boolean ASSERT = false;
    static boolean debugOut = true;
    static String debugFileName = null;
    public static PrintWriter debugFile = null;
    /**
     * Levels must be 0 to 9. setDebugOn(int, boolean) does no range check, so any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    static boolean[] debugLevel = new boolean[10];

    // debug level constants
    public static final int ALWAYS = 0; // for ALWAYS level
    public static final int MIN = 1;
    /**
     * MAX is 2, so setDebugOn(MAX, ...) sets levels 2 to 9 and leaves both MIN and ALWAYS
     * unchanged.
     */
    public static final int MAX = 2; // turns on all levels from 2 up

    static {
        // Turn on ALWAYS level debugging
        debugLevel[ALWAYS] = true;
    }

    /**
     * Set debugging on/off, together with the min level
     * 
     * @param OnOff
     *            true: enables debugging false: disabled from debugging
     */
    public static void setDebugOn(boolean OnOff) {
        ON = OnOff;
        // Only the MIN level follows this switch. Levels 2 to 9 keep their state.
        debugLevel[MIN] = OnOff;
    }

    public static void setDebugOut(boolean OnOff) {
        debugOut = OnOff;
    }

    public static void setQuiet(boolean OnOff) {
        _quiet = OnOff;
    }

    /**
     * Set debugging on/off
     * 
     * @param level
     *            debugging level to turn on/off
     * @param OnOff
     *            true: turns on the debugging level false: turns off the
     *            debugging level
     */
    public static void setDebugOn(int level, boolean OnOff) {
        if (level == MAX) {
            // MIN is excluded, so turning MIN on or off needs its own call.
            for (int i = MIN + 1; i < 10; i++)
                debugLevel[i] = OnOff;
        } else
            debugLevel[level] = OnOff;

        // if debugging turned on, then turn on ON
        if (OnOff)
            ON = OnOff;
    }

    /**
     * indicate if debugging is on if any of the debugging levels are on, then
     * it is on
     * 
     * @return boolean if debugging is enabled
     */
    public static boolean isDebugOn() {
        return ON;
    }

    /**
     * Should each Trace/Debug printout be tagged with the thread name
     * 
     * @param OnOff
     *            true: each printout proceeds with the thread name, false:
     *            nothing proceeds the normal message
     * @return nothing
     */
    public static void setDebugThreadOn(boolean OnOff) {
        debugThread = OnOff;
    }

    /**
     * setAssert(true) - Turn on Assertion, setAssert(false) - Turn off
     * 
     * @param OnOff
     *            boolean - The flag which enables this debugging routine
     * @return nothing
     */
    public static void setAssert(boolean OnOff) {
        ASSERT = OnOff;
    }

    /**
     * Choose a file for alternative output. Set to null to disable.
     */
    public static void setDebugFile(String filename) {
        // if already set, do nothing
        if (debugFile != null && debugFileName.equals(filename))
            return;

        // disable file output
        if (filename == null) {
            debugFileName = null;
            debugFile = null;
            return;
        } else {
            debugFileName = filename;
            try {
                // Opened without append, so an existing file of this name is truncated.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename));
                debugFile = new PrintWriter(bos);
            } catch (IOException e) {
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
    public static String prompt(String prompt_, String default_) {
        String input = default_;

        // With debugging off the console is never read and the default is returned.
        if (!ON) // do nothing if debugging not on
            return input;

        System.out.print(prompt_);
        InputStreamReader in = new InputStreamReader(System.in);
        BufferedReader bin = new BufferedReader(in);
        String cmd;
        try {
            cmd = bin.readLine(); // Read from the default Input stream
            if (cmd == null)
                out("EOF returned from Prompt.");
            else
                input = cmd;

        } catch (IOException ioe) {
            out(ioe);
        }
        return input;
    }

    /**
     * Print the Object's toString(), preceded by its class name. Throwables
     * are always printed with their stack trace.
     * 
     * @param debugobj
     *            The Object to print out the toString synopses
     * @return nothing
     */
    public static void out(Object debugobj) {
        // Throwables print at ALWAYS regardless of ON. Only _quiet hides them.
        if (debugobj instanceof Throwable) {
            out(ALWAYS, "Exception", (Throwable) debugobj);
            return;
        }

        if (!ON) // do nothing if debugging is not on
            return;

        out(MIN, debugobj);
    } // end out(Object)

    /**
     * Print the Object's toString(), preceded by its class name.
     * Should only print if the debugging level is enabled.
     * 
     * @param level
     *            The level - Does not print if this levels debugging is not
     *            enabled
     * @param debugobj
     *            The Object to print out the toString synopses
     * @return nothing
     */
    public static void out(int level, Object debugobj) {
        // _quiet suppresses everything, including ALWAYS. When ON is false, only ALWAYS passes
        // this check.
        if ((!ON && level != ALWAYS) | _quiet)
            return;

        // Otherwise level based debugging
        if (level == ALWAYS || debugLevel[level]) {
            // A Throwable passed with a level keeps that level through the exception path.
            if (debugobj instanceof Throwable) {
                out(level, "Exception", (Throwable) debugobj);
                return;
            }
            String strobj; // the actual string to display

            // Strings are printed as they are
            if (debugobj instanceof String)
                strobj = (String) debugobj;

            // check if object is null
            else if (debugobj == null) {
                // A null object prints as "Object=null". In Debug a null object adds nothing.
                strobj = "Object=null";
            }

            // then all other objects, preceded by the class name
            else {
                String type = debugobj.getClass().getName();
                // For example, an Integer 5 gives "java.lang.Integer=5" before the thread prefix
                // is added.
                strobj = type + "=" + debugobj.toString();
            }
            String t;
            // The prefix is "<thread name>: ", unlike the "." separator used in Debug.
            if (debugThread)
                t = Thread.currentThread().getName() + ": " + strobj; // prefix
            // with
            // thread
            // name
            else
                t = strobj;

            if (debugOut)
                System.err.println(t);

            if (debugFile != null) {
                debugFile.println(t);
                // Flushing after every message keeps the file current without closing the writer.
                debugFile.flush();
            }
        }
    } // end out(int, Object)

    /*
     * Print the primitive data types (boolean, char, byte, short, int, long,
     * float, double) the eight primitive data types supported by the Java
     * programming language.
     */
    public static void out(boolean primitive) {
        out("" + primitive);
    } // end out(boolean)

    public static void out(char primitive) {
        out("" + primitive);
    } // end out(char)

    public static void out(byte primitive) {
        out("" + primitive);
    } // end out(byte)

    public static void out(short primitive) {
        out("" + primitive);
    } // end out(short)

    public static void out(int primitive) {
        out("" + primitive);
    } // end out(int)

    public static void out(long primitive) {
        out("" + primitive);
    }

    public static void out(float primitive) {
        out("" + primitive);
    }

    public static void out(double primitive) {
        out("" + primitive);
    }

    /**
     * Output any trace/debugging statement with the REQUIRED exception
     * included. Regardless of debug level, negative logging will be used, ie.
     * on by default.
     * 
     * @param debugmsg
     *            String - The message to prefix the exception with
     * @param e
     *            Throwable - The exception to be traced. Done with
     *            printStackTrace().
     * @return nothing
     */
    public static void out(String debugmsg, Throwable e) {
        // This path ignores ON and the levels; only _quiet stops it.
        if (_quiet)
            return;

        // otherwise use negative debugging
        String t;
        if (debugThread)
            t = Thread.currentThread().getName() + ": " + debugmsg; // prefix
        // with the
        // thread
        // name
        else
            t = debugmsg;

        // With debugOut false the message line still goes to System.err; only the stack trace is
        // left out.
        if (debugOut) {
            System.err.println(t);
            e.printStackTrace();
        } else
            System.err.println(t);

        if (debugFile != null) {
            debugFile.println(t);
            e.printStackTrace(debugFile);
            debugFile.flush();
        }
    } // end out(String, Throwable)

    /**
     * Output Throwable if debug level enabled or the level is ALWAYS.
     * 
     * @param level
     *            int - The debugging level
     * @param debugmsg
     *            String - The message to prefix the exception with
     * @param e
     *            Throwable - The exception to be traced. Done with
     *            printStackTrace().
     * @return nothing
     */
    public static void out(int level, String debugmsg, Throwable e) {
        // Both branches make the same call. The level array is indexed only when ON is true, so
        // with ON false an invalid level is never read.
        if (ON && (debugLevel[level]))
            out(debugmsg, e);
        else if (level == ALWAYS)
            out(debugmsg, e);
    } // end out(int, String, Throwable)

    /**
     * Print a stack trace of the current location, if debugging is on
     */
    public static void printStackTrace(String debugmsg) {
        if (ON) {
            try {
                // The exception is thrown and caught only to capture the current call stack.
                throw new Exception("Debug");
            } catch (Exception e) {
                out(debugmsg, e);
            }
        }
    }

    /**
     * Output system environment data
     */
    public static void environment() {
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
    } // end environment()

    /**
     * Assert the flag is true
     * 
     * @param asserted
     *            Boolean to be tested
     * @return nothing
     * @exception RuntimeException
     *                thrown if flag is false
     */
    public static void asserted(boolean asserted) {
        // Checks run only while ON or ASSERT is true, and ASSERT defaults to false here.
        if ((!ON) && !ASSERT) // do nothing if debugging and assertions are off
            return;

        if (asserted)
            return;
        throw new RuntimeException("Assertion Failed");
    } // asserted

    /**
     * Assert the flag is true, print msg
     * 
     * @param asserted
     *            Boolean to be tested
     * @return nothing
     */
    public static void asserted(boolean asserted, String debugmsg) {
        if ((!ON) && !ASSERT) // do nothing if debugging and assertions are off
            return;

        if (asserted)
            return;
        else
            out(ALWAYS, debugmsg);
    } // asserted

    /**
     * Assert the flag is true, print msg if fail then fail
     * 
     * @param asserted
     *            Boolean to be tested
     * @return nothing
     * @exception RuntimeException
     *                thrown if flag is false and fail is true
     */
    public static void asserted(boolean asserted, String debugmsg, boolean fail) {
        if ((!ON) && !ASSERT) // do nothing if debugging and assertions are off
            return;

        if (asserted)
            return;
        // The message is printed before the throw, so it shows even when the caller catches the
        // exception.
        out(ALWAYS, debugmsg);
        if (fail)
            throw new RuntimeException("Assertion Failed");
    } // asserted

    /**
     * Test method Debug class
     */
    public static void main(String argv[]) {
        setDebugOn(true);
        if (ON)

            out("Testing the Debug class");

        setDebugFile("DebugOld.txt");
        out("Test Debug output to File");

        printStackTrace("test StackTrace");

        environment();

        out("Generate IndexOutOfBounds Exception");
        try {
            String test = "test";
            test = test.substring(5);
        } catch (Exception e) {
            out(e);
            out("Caught an exception", e);
        }

        Thread tobj = null;
        out(tobj);
        tobj = new Thread();
        out(tobj);

        out("test OK");

        // Disable debugging
        setDebugOn(false);
        setDebugFile(null);
        out("Should not show up");

        // always allow the following to print regardless of debug level
        out(ALWAYS, "ALWAYS test should be displayed.");

        setDebugOn(true);
        setDebugOn(MIN, true);
        out(MIN, "min test1");
        // Only MIN is on at this point, so levels 2 and 5 are hidden.
        out(MAX, "MAX - Should not show up");
        out(5, "Level 5 - Should not show up");

        setDebugOn(MIN, false);
        // MIN was just turned off and MAX does not cover it, so "min test2" does not print.
        setDebugOn(MAX, true);
        out(MIN, "min test2");
        out(MAX, "max test");
        out(5, "level 5 test OK");

        setDebugOn(false);
        out("Should not appear");
        out(ALWAYS, "This should appear");
        if (ON)
            out(ALWAYS, "This should not appear");

        setDebugOn(true);
        // _quiet hides ALWAYS messages and exceptions alike.
        setQuiet(true);
        out(ALWAYS, "This message should not appear");
        out("Generate IndexOutOfBounds Exception. Should not appear");
        try {
            String test = "test";
            test = test.substring(5);
        } catch (Exception e) {
            out(e);
            out("Caught an exception", e);
        }
        setQuiet(false);

        // now test the asserted() function
        out(ALWAYS, "Test the assert method");
        int testit = 5;
        asserted(testit == 5); // should not cause fault
        asserted(testit == 6, "Assert triggered. testit=" + testit);
        out("We should fail with an \"Assert Failure\" on the next stmt");
        // Ends main with the RuntimeException after printing the message.
        asserted(testit == 6, "Assert Failure: testit=" + testit, true);
    } // end main()
}
