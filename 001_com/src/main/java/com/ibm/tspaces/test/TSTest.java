package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerCloseException;
import com.ibm.tspaces.TupleSpaceServerException;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Vector;

/**
 * Warnings are suppressed for the raw Vector used for call-event sequence numbers.
 */
@SuppressWarnings("unchecked")
public class TSTest {
    /**
     * Each unsuffixed field mirrors its index-1 twin whenever "-host", "-space" or "-port" is
     * parsed.
     */
    public String _testName = "TS Test";

    public String _spaceName = "TestSpace1";

    public String _spaceName1 = "TestSpace1";

    public String _spaceName2 = "TestSpace2";

    public String _spaceName3 = "TestSpace3";

    public String _spaceName4 = "TestSpace4";

    public String _hostName = "localhost";

    public String _hostName1 = "localhost";

    public String _hostName2 = "localhost";

    public String _hostName3 = "localhost";

    public String _hostName4 = "localhost";

    /**
     * Every server defaults to port 8200 on localhost, so without options all four spaces share
     * one server.
     */
    public int _port = 8200;

    public int _port1 = 8200;

    public int _port2 = 8200;

    public int _port3 = 8200;

    public int _port4 = 8200;

    /** use on connection to open Spaces */
    public ConfigTuple _config = null;

    public ConfigTuple _config1 = null;

    public ConfigTuple _config2 = null;

    public ConfigTuple _config3 = null;

    public ConfigTuple _config4 = null;

    public String _usageString = "TS Test Help";

    public boolean _persistent = false;

    public boolean _singleHost = false;

    public String _user = "sysadmin";

    public String _password = "admin";

    /** Special default space for testing */
    public TupleSpace _special = null;

    /** local pointers to openes spaces */
    public TupleSpace _ts = null;

    public TupleSpace _ts1 = null;

    public TupleSpace _ts2 = null;

    public TupleSpace _ts3 = null;

    public TupleSpace _ts4 = null;

    Tuple _tuples[] = null;

    String _spaceNames[] = null;

    int _spaceCount = 0;

    TupleSpace _tsArray[] = null;

    String _hostNames[] = null;

    int _ports[] = null;

    Thread _runner = null;

    int _numThreads = 0;

    /** states the test is allowed to be in */
    public boolean _testStage[] = { false, false, false, false, false };

    /**
     * These stage constants index _testStage, whose five slots map to stages 0 through 4.
     */
    public static int INIT_STAGE = 0;

    public static int SETUP_STAGE = 1;

    public static int RUN_STAGE = 2;

    public static int CLEANUP_STAGE = 3;

    public static int DONE_STAGE = 4;

    /*************************************************************************/
    /** << Different Types of Tuple fields>> */
    /*************************************************************************/
    /** A tuple with just the index string */
    public static final int TINY_TUPLE = 0;

    /** A tuple with the index string and a date/time string */
    public static final int SMALL_TUPLE = 1;

    /**
     * A tuple with the index string, a date/time string, a date/time Long and
     * a fixed string
     */
    public static final int REGULAR_TUPLE = 2;

    /** A tuple with the index string, date/time fields and two big strings */
    public static final int LARGE_TUPLE = 3;

    /**
     * Currently built the same way as a regular tuple
     */
    public static final int EXOTIC_TUPLE = 4;

    /*************************************************************************/
    /**
     * SOME STATIC DEFINITIONS FOR JAVA SYSTEM TEST PARMS
     */
    /*************************************************************************/
    public static String _fileSeparator = null;

    public static String _lineSeparator = null;

    public static String _pathSeparator = null;

    public static String _javaClassVersion = null;

    public static String _javaVendor = null;

    public static String _javaVersion = null;

    public static String _osArchitecture = null;

    public static String _osName = null;

    /** for call Event Sequence number processing */
    protected Vector _callEventSequence = new Vector();

    /** for call Event Sequence number processing */
    public int _sequenceCounter = 0;

    /** System Calendar */
    static Calendar _cal = null;

    /** args from main */
    String _argv[] = null;

    /** Class name for code */
    public static String _className = "TSTest";

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << Constructors >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/
    public TSTest() {
        dout(0, "The Almost Nothing constructor");
        // Each construction re-reads the system properties into the shared static fields.
        initSystemValues();
    }

    /**
     * The arguments are parsed before _testName is set. The result of processArgs is ignored here.
     */
    public TSTest(String argv_[], String testName_) {
        // This runs before setUsageString, so help requested here prints the initial _usageString.
        processArgs(argv_);
        _testName = testName_;
        initSystemValues();
    }

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << Generic Methods >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/
    public void XXXX() {
        String methodName = _className + ".XXXX()";
        // ------------------------------------------
        Debug.proc(methodName, "enter...");
    }

    /**
     * method: initSystemValues(); Init all the static System properties
     * variables
     */
    public void initSystemValues() {
        // The static fields are filled in again on every construction.
        String methodName = _className + ".initSystemValues()";
        Debug.proc(methodName, "enter...");
        _fileSeparator = System.getProperty("file.separator");
        _lineSeparator = System.getProperty("line.separator");
        _pathSeparator = System.getProperty("path.separator");
        _javaClassVersion = System.getProperty("java.class.version");
        _javaVendor = System.getProperty("java.vendor");
        _javaVersion = System.getProperty("java.version");
        _osArchitecture = System.getProperty("os.arch");
        _osName = System.getProperty("os.name");
    } // public void initSystemValues()

    /**
     * method: setUsageString(); Set text message for default usage of the TS
     * Tests
     */
    public void setUsageString() {
        StringBuffer sb = new StringBuffer(512);
        // -------------------------------------------------
        sb.append("TEST(" + _testName + ")   Usage:\n");
        sb.append("          -host <hostname> (default is localhost)\n");
        sb.append("          -space <spacename> (default is 'TestSpace')\n");
        sb.append("          -port <port number> (default 8200)\n");
        sb.append("          -rg <rg_name> (default is RepGroup1)\n");
        sb.append("          -persist <on/off> (turn on/off persistence --");
        sb.append("default is off)\n");
        sb.append("          -debug (turn on general Debug\n");
        sb.append("          -D     (turn on general Debug\n");
        sb.append("          -D1    (turn on Debug Level ONE\n");
        sb.append("          -D2    (turn on Debug Level TWO\n");
        sb.append("          -D3    (turn on Debug Level THREE\n");
        sb.append("          -D4    (turn on Debug Level FOUR\n");
        sb.append("          -D5    (turn on Debug Level FIVE\n");
        sb.append("          -Dmax  (turn on ALL Debug Levels\n");
        sb.append("                                            \n");
        sb.append(" (For extra spaces, hosts or ports, use the following:\n");
        sb.append("          -host(n) <hostname> Extra hosts)\n");
        sb.append("          -space(n) <spacename> Space for host(n) )\n");
        sb.append("          -port(n) <port number> (default 8200)\n");
        sb.append("          -singleHost says use first host for all Spaces\n");
        sb.append("----------------------------------------------------");
        sb.append("NOTE:");
        sb.append("Debug Level One prints out Basic High-Level msgs");
        sb.append("Debug Level TWO   prints out All header and step msgs");
        sb.append("Debug Level THREE prints out Procecure and parm traces");
        sb.append("Debug Level FOUR  prints out DataStructure Dumps");
        sb.append("Debug Level FIVE  prints out Line by line msgs");
        sb.append("----------------------------------------------------");
        _usageString = sb.toString();
    } // public void setUsageString()

    /**
     * method: printUsage(helpString); Method to dump out the possible
     * options...
     *
     * @param helpString
     *            - String containing message to send to client
     */
    public void printUsage(String helpString_) {
        // A null helpString_ selects the stored _usageString.
        if (helpString_ == null) {
            System.out.println(_usageString);
        } else {
            System.out.println(helpString_);
        }
    } // public void printUsage(String helpString)

    /**
     * method: debugAllOff(); Turn ALL levels of debug OFF
     */
    public void debugAllOff() {
        // Debug levels 0 through 5 are the full set this class uses.
        Debug.setDebugOn(0, false);
        Debug.setDebugOn(1, false);
        Debug.setDebugOn(2, false);
        Debug.setDebugOn(3, false);
        Debug.setDebugOn(4, false);
        Debug.setDebugOn(5, false);
    } // public void debugAllOff()

    /**
     * method: debugAllOn(); Turn ALL levels of debug ON
     */
    public void debugAllOn() {
        // The confirmation is written at level 0 after all levels are on, so it always shows.
        Debug.setDebugOn(0, true);
        Debug.setDebugOn(1, true);
        Debug.setDebugOn(2, true);
        Debug.setDebugOn(3, true);
        Debug.setDebugOn(4, true);
        Debug.setDebugOn(5, true);
        // ----------------------------------------
        Debug.out(0, "Turning DEBUG ON for ALL Levels");
    } // public void debugAllOn()

    /**
     * method: processArgs(main args)) Method to take care of parsing through
     * options, and drop from processing if help requested
     *
     * @param String
     *            array of the main method args
     * @returns boolean indicating to continue if true, exit if false...
     */
    public boolean processArgs(String argv_[]) {
        boolean returnVal = true; // set to false when an invalid option is seen
        // ---------------------------------------------------------
        // Check for help caused exit...
        if (processHelp(argv_, _usageString)) {
            // Returning here skips building the config tuples, so _config and _config1.._config4
            // stay null when help is requested.
            return false;
        }
        // --------------------------------------------
        for (int i = 0; i < argv_.length; i++) {
            // Switch on DEBUG?
            // ------------------------------
            if (argv_[i].equalsIgnoreCase("-D")
                    || argv_[i].equalsIgnoreCase("-debug")) {
                Debug.setDebugOn(true);
                Debug.setAssert(true);
                Debug.out(0, "Turning DEBUG ON ");
            } else if (argv_[i].equalsIgnoreCase("-D1")) {
                Debug.setDebugOn(1, true);
                Debug.out(5,
                        "Turning DEBUG ON for Level ONE (Mesg Trace)");
            } else if (argv_[i].equalsIgnoreCase("-D2")) {
                Debug.setDebugOn(2, true);
                Debug.out(5,
                        "Turning DEBUG ON for Level TWO (Step Trace)");
            } else if (argv_[i].equalsIgnoreCase("-D3")) {
                Debug.setDebugOn(3, true);
                Debug.out(5,
                        "Turning DEBUG ON for Level THREE (Proc Trace)");
            } else if (argv_[i].equalsIgnoreCase("-D4")) {
                Debug.setDebugOn(4, true);
                Debug.out(5,
                        "Turning DEBUG ON for Level FOUR (Dump Trace)");
            } else if (argv_[i].equalsIgnoreCase("-D5")) {
                Debug.setDebugOn(5, true);
                Debug.out(5,
                        "Turning DEBUG ON for Level FIVE (Line Trace)");
            } else if (argv_[i].equalsIgnoreCase("-Dall")
                    || argv_[i].equalsIgnoreCase("-Dmax")) {
                Debug.setDebugOn(true);
                Debug.setAssert(true);
                debugAllOn();
            }
            // ------------------------------
            // Want to turn on persistence?
            // ------------------------------
            else if (argv_[i].equalsIgnoreCase("-p")
                    || argv_[i].equalsIgnoreCase("-persist")
                    || argv_[i].equalsIgnoreCase("-persistent")) {
                // A bare persistence flag at the end of the arguments turns persistence on.
                // Otherwise the next argument is always consumed as the setting, even if it looks
                // like another option.
                if ((i + 1) >= argv_.length) {
                    // No setting given, turn persistence on
                    _persistent = true;
                    Debug.out(0,
                            "Turning on PERSISTENCE for ALL test Spaces");
                } else {
                    i++;
                    String persistSetting = argv_[i];
                    // Only "true" or "on" (any case) turns persistence on. Any other word, such as
                    // "yes", turns it off.
                    if (persistSetting.equalsIgnoreCase("true")
                            || persistSetting.equalsIgnoreCase("on")) {
                        _persistent = true;
                        Debug.out(0,
                                "Turning on PERSISTENCE for ALL test Spaces");
                    } else {
                        _persistent = false;
                        Debug.out(0,
                                "Turning OFF PERSISTENCE for ALL test Spaces");
                    }
                }
            } // end if ( argv[i] -persistent )
            else if (argv_[i].equalsIgnoreCase("-host")
                    || argv_[i].equalsIgnoreCase("-host(1)")) {
                // A host flag with nothing after it only logs a message, and the earlier host
                // value is kept.
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't give a host name!");
                } else {
                    i++;
                    // "-host" and "-host(1)" also set _hostName, the default host used by the
                    // single-host helpers.
                    _hostName1 = argv_[i];
                    _hostName = _hostName1;
                    Debug.out(0,
                            "Host1 set to " + _hostName1);
                }
            }

            else if (argv_[i].equalsIgnoreCase("-host(2)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't give a host name!");
                } else {
                    i++;
                    _hostName2 = argv_[i];
                    Debug.out(0,
                            "Host2 set to " + _hostName2);
                }
            }

            else if (argv_[i].equalsIgnoreCase("-host(3)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't give a host name!");
                } else {
                    i++;
                    _hostName3 = argv_[i];
                    Debug.out(0,
                            "Host3 set to " + _hostName3);
                }
            }

            else if (argv_[i].equalsIgnoreCase("-host(4)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't give a host name!");
                } else {
                    i++;
                    _hostName4 = argv_[i];
                    Debug.out(0,
                            "Host4 set to " + _hostName4);
                }
            }

            else if (argv_[i].equalsIgnoreCase("-space")
                    || argv_[i].equalsIgnoreCase("-space(1)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't provide a Space name!");
                } else {
                    i++;
                    _spaceName1 = argv_[i];
                    // Space 1 also becomes the default _spaceName.
                    _spaceName = _spaceName1;
                    Debug.out(0,
                            "Space Name1 set to " + _spaceName1);
                }
            }

            else if (argv_[i].equalsIgnoreCase("-space(2)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't provide a Space name!");
                } else {
                    i++;
                    _spaceName2 = argv_[i];
                    Debug.out(0,
                            "Space Name2 set to " + _spaceName2);
                }
            }

            else if (argv_[i].equalsIgnoreCase("-space(3)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't provide a Space name!");
                } else {
                    i++;
                    _spaceName3 = argv_[i];
                    Debug.out(0,
                            "Space Name3 set to " + _spaceName3);
                }
            }

            else if (argv_[i].equalsIgnoreCase("-space(4)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't provide a Space name!");
                } else {
                    i++;
                    _spaceName4 = argv_[i];
                    Debug.out(0,
                            "Space Name4 set to " + _spaceName4);
                }
            }

            else if (argv_[i].equalsIgnoreCase("-port")
                    || argv_[i].equalsIgnoreCase("-port(1)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't provide a port number!");
                } else {
                    i++;
                    // Integer.parseInt throws NumberFormatException on a non-numeric port. Nothing
                    // in this method catches it, so it propagates out of processArgs and out of
                    // the constructor.
                    _port1 = Integer.parseInt(argv_[i]);
                    // Port 1 also becomes the default _port returned by getMainPort().
                    _port = _port1;
                    Debug.out(0,
                            "Port Number for Server 1 set to " + _port1);
                }
            }

            else if (argv_[i].equalsIgnoreCase("-port(2)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't provide a port number!");
                } else {
                    i++;
                    _port2 = Integer.parseInt(argv_[i]);
                    Debug.out(0,
                            "Port Number for Server 2 set to " + _port2);
                }
            } else if (argv_[i].equalsIgnoreCase("-port(3)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't provide a port number!");
                } else {
                    i++;
                    _port3 = Integer.parseInt(argv_[i]);
                    Debug.out(0,
                            "Port Number for Server 3 set to " + _port3);
                }
            } else if (argv_[i].equalsIgnoreCase("-port(4)")) {
                if ((i + 1) >= argv_.length) {
                    Debug.out(0, "You didn't provide a port number!");
                } else {
                    i++;
                    _port4 = Integer.parseInt(argv_[i]);
                    Debug.out(0,
                            "Port Number for Server 4 set to " + _port4);
                }
            } else if (argv_[i].startsWith("-")) {
                // ERROR - bad arg
                Debug.out(0, "invalid option. " + argv_[i]);
                // An unknown dash option marks the result false, but parsing continues and the
                // config tuples are still built. Arguments without a leading dash that match
                // nothing are skipped without a message.
                returnVal = false;

            }
        } // end for...

        /*************************************************************************/
        /** Setup default Config Tuples */
        /*************************************************************************/
        _config1 = new ConfigTuple();
        // All four config tuples are rebuilt on every call, replacing any set earlier through the
        // set_config methods.
        _config2 = new ConfigTuple();
        _config3 = new ConfigTuple();
        _config4 = new ConfigTuple();

        // Default
        _config = _config1;
        // -----------------------------------
        // Set persistence from command line
        // -----------------------------------
        _config1.setOption("Persistence", new Boolean(_persistent));
        // Every config gets the same persistence value, taken from _persistent after all arguments
        // are read.
        _config2.setOption("Persistence", new Boolean(_persistent));
        _config3.setOption("Persistence", new Boolean(_persistent));
        _config4.setOption("Persistence", new Boolean(_persistent));

        // All four spaces are opened with ResultOrderFIFO set to false.
        _config1.setOption("ResultOrderFIFO", Boolean.FALSE);
        _config2.setOption("ResultOrderFIFO", Boolean.FALSE);
        _config3.setOption("ResultOrderFIFO", Boolean.FALSE);
        _config4.setOption("ResultOrderFIFO", Boolean.FALSE);

        // False here means an unknown option was seen. The argument values that were parsed still
        // stay in the fields.
        return returnVal;

    } // public boolean processArgs(String argv[])

    /**
     * method: processHelp(String args[]); Method to process arguments checking
     * if help requested, not requested or request is bogus
     *
     * @param args
     *            - specified arguments
     * @return boolean indicating if help was requested
     */
    public boolean processHelp(String args_[], String usageString_) {
        // A help word anywhere in the arguments triggers usage and a true result, even when it
        // sits in the value position of another option.
        for (int i = 0; i < args_.length; i++) {
            if (args_[i].equalsIgnoreCase("help") ||
                    args_[i].equalsIgnoreCase("?") ||
                    args_[i].equalsIgnoreCase("-?") ||
                    args_[i].equalsIgnoreCase("-h") ||
                    args_[i].equalsIgnoreCase("-help") ||
                    args_[i].equalsIgnoreCase("--help")) {
                // The usage text passed in is printed. When it is null, printUsage falls back to
                // _usageString.
                printUsage(usageString_);
                return true;
            }
        }
        return false;
    } // public boolean processHelp(String args[])

    /**
     * method: serverStatus( hostName, server port ); Method to get server status
     * from client
     *
     * @param hostName
     *            - machine on which server is running
     * @param port
     *            - port on which server should be communicating
     * @return boolean indicating if requested server is up
     */
    public boolean serverStatus(String hostName_, int port_) {
        ServerInfo server = null;
        // -------------------------------------------------------------------
        try {
            // The connection-try count is set on the TupleSpace class, not on one connection, so
            // it stays in force for later connections made through that class.
            TupleSpace.setConnectionTries(1);
            Tuple active = TupleSpace.status(hostName_, port_);
            // Field 0 of the status tuple is compared to "NotRunning". In that case field 1
            // carries the reason. Otherwise field 1 is cast to ServerInfo.
            if ((active.getField(0).getValue()).equals("NotRunning")) {
                dout(0, "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
                dout(0, "Server not running on " + hostName_ + ":" + port_);
                dout(0, "Reason: " + active.getField(1).getValue());
                dout(0, "... exiting ...");
                dout(0, "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
                return false;
            }
            server = (ServerInfo) active.getField(1).getValue();
            dout(0, "TSpaces Server: Version = " + server.getVersion());
        } catch (Exception e) {
            // Any failure, including a failed cast or a missing field, is reported as "server not
            // up" by returning false.
            dout(0, "Error in Server Status(): " + e.getMessage());
            return false;
        }
        return true;
    } // public boolean serverStatus(String hostName,int port)

    /**
     * method: getHost( int index ); Handy method to retrieve a host from the
     * list
     *
     * @param index
     *            - position in the " hostnames" array[]
     * @return the host name, or "NoHost" if there is none at that index
     */
    public String getHost(int index_) {
        // index_ must be non-negative. The check only guards the upper bound, so a negative index
        // reaches the array access.
        if (_hostNames != null && index_ < _hostNames.length) {
            return _hostNames[index_];
        }
        // "NoHost" is returned both when no host array was set and when the index is past its end.
        return "NoHost";
    } // public String getHost( int index )

    /**
     * method: getSpace( int index ); Handy method to retrieve a space from the
     * list
     *
     * @param index
     *            - position in the " spacenames" array[]
     * @return the space name, or "NoSpace" if there is none at that index
     */
    public String getSpace(int index_) {
        // As with getHost, index_ must be non-negative. "NoSpace" covers both an unset array and
        // an index past the end.
        if (_spaceNames != null && index_ < _spaceNames.length) {
            return _spaceNames[index_];
        }
        return "NoSpace";
    } // public String getSpace( int index )

    /**
     * method: getMainPort(); Method to get the port for main host/server over
     * which the test will run...
     *
     * @return port number for main host on which this test is running...
     */
    public int getMainPort() {
        // _port holds the value of the last "-port" or "-port(1)" argument, or 8200 by default.
        return _port;
    } // public int getMainPort()

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << Test Init and Run Methods >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/
    /**
     * method: testInit( Init the tuple space.
     *
     * @param spaceCount
     *            - number of test spaces (1 to 4) to create
     * @return boolean indicating success or failure of tuple space create
     */
    public boolean testInit(int spaceCount_) {
        String methodName = _testName + ".testInit";
        try {
            // Spaces are opened from number 4 down to 1. Any count above 4 acts as 4. Zero or a
            // negative count opens nothing and still returns true.
            if (spaceCount_ >= 4) {
                // If one open throws, the spaces opened before it stay assigned and the
                // lower-numbered ones stay null. The method then returns false.
                _ts4 = new TupleSpace(_spaceName4, _hostName4, _port4, _config4);
            }
            if (spaceCount_ >= 3) {
                _ts3 = new TupleSpace(_spaceName3, _hostName3, _port3, _config3);
            }
            if (spaceCount_ >= 2) {
                _ts2 = new TupleSpace(_spaceName2, _hostName2, _port2, _config2);
            }
            if (spaceCount_ >= 1) {
                _ts1 = new TupleSpace(_spaceName1, _hostName1, _port1, _config1);
            }
            return true;
        } catch (TupleSpaceException tse) {
            perror(methodName, ": TSpaces error during create: ", tse);
        } catch (Exception e) {
            perror(methodName, ": General Error during TS create ", e);
        }
        return false;
    } // public boolean testInit( int spaceCount )

    /**
     * method: insertIntoSpaces( String spaceNames[], Tuple tuples[] ); Method
     * to write an array of tuples to an array of Spaces
     *
     * @param spaceNames
     *            - array of names of spaces need for potential multiple
     *            Spaces/test
     * @return boolean - false on null arguments or a general error
     */
    public boolean insertIntoSpaces(String spaceNames_[], Tuple tuples_[]) {
        String methodName = _testName + ".insertIntoSpaces";
        if (spaceNames_ == null || tuples_ == null) {
            perror(methodName, "Null space or tuple array");
            return false;
        }
        // _tsArray is replaced with an empty array sized to the name list. The writes below do not
        // fill it.
        _tsArray = new TupleSpace[spaceNames_.length];
        String name = null;
        // ---------------------------------------------------------------
        try {
            for (int i = 0; i < spaceNames_.length; i++) {
                // A failed write to one space is only logged. The loop moves on, and the method
                // still returns true.
                if (writeTuples(spaceNames_[i], tuples_) == null) {
                    perror(methodName, "Problems writing tuples to space(" +
                            spaceNames_[i] + ")");
                }
            } // end for...
            return true;
        } catch (Exception e) {
            perror(methodName, ": General Error during TS write ", e);
        }
        return false;
    } // public boolean insertIntoSpaces( String spaceNames[], Tuple tuples[]
      // );

    /**
     * method: buildTuples( count, flavor ); Return an array of tuples to be
     * used for the given test
     *
     * @param count
     *            - number of tuples to build for the array
     * @param flavor
     *            - flavor of determining the various tuples
     * @return Tuple[] - Tuple Array
     */
    public Tuple[] buildTuples(int count_, String flavor_) {
        String methodName = _testName + ".buildTuples";
        // --------------------------
        return buildTuples(count_, flavor_, 0);
    }

    public Tuple[] buildTuples(int count_, String flavor_, int seed_) {
        String methodName = _testName + ".buildTuples";
        // --------------------------
        int tupleType = SMALL_TUPLE;
        // count_ must be zero or more. A negative count makes the array allocation throw before
        // anything is built.
        Tuple tuples[] = new Tuple[count_];
        // --------------------------------
        // Adjust what kind of tuple...
        // --------------------------------
        if (flavor_.equalsIgnoreCase("tiny")) {
            tupleType = TINY_TUPLE;
        } else if (flavor_.equalsIgnoreCase("small")) {
            tupleType = SMALL_TUPLE;
        } else if (flavor_.equalsIgnoreCase("regular")) {
            tupleType = REGULAR_TUPLE;
        } else if (flavor_.equalsIgnoreCase("large")) {
            tupleType = LARGE_TUPLE;
        } else if (flavor_.equalsIgnoreCase("exotic")) {
            tupleType = EXOTIC_TUPLE;
        }
        // -------------------------------------------------------------
        try {
            switch (tupleType) {
                case TINY_TUPLE:
                    // TINY: name
                    for (int i = 0; i < count_; i++) {
                        // Index strings run from seed_ upward. With seed 10 and count 3 the tuples
                        // are index(10), index(11) and index(12).
                        tuples[i] = new Tuple("index(" + (seed_ + i) + ")");
                    }
                    break;

                case SMALL_TUPLE:
                    for (int i = 0; i < count_; i++) {
                        // Each tuple reads the clock separately, so tuples in one batch can carry
                        // different timestamps.
                        tuples[i] = new Tuple("index(" + (seed_ + i) + ")",
                                newStringDateTime());
                    }
                    break;

                // Regular tuple
                case REGULAR_TUPLE:
                    for (int i = 0; i < count_; i++) {
                        // The string time and the Long time come from two separate clock reads and
                        // can differ by a millisecond.
                        tuples[i] = new Tuple("index(" + (seed_ + i) + ")",
                                newStringDateTime(), newLongDateTime(),
                                "ABCDEFGHIJKLMNOP");
                    }

                    break;

                // LARGE TUPLE
                case LARGE_TUPLE:
                    for (int i = 0; i < count_; i++) {
                        // Each large tuple carries two 3000-character fields, one built from "aaa"
                        // and one from "bbb".
                        tuples[i] = new Tuple("index(" + (seed_ + i) + ")",
                                newStringDateTime(), newLongDateTime(),
                                makeBigField("aaa"), makeBigField("bbb"));
                    }
                    break;

                // EXOTIC TUPLE
                case EXOTIC_TUPLE:
                    for (int i = 0; i < count_; i++) {
                        // Exotic tuples are currently built the same way as regular ones.
                        tuples[i] = new Tuple("index(" + (seed_ + i) + ")",
                                newStringDateTime(), newLongDateTime(),
                                "ABCDEFGHIJKLMNOP");
                    }

                    break;

                default:
                    perror(methodName, "Poop.  Something weird with tupletype("
                            + tupleType + ")");
                    return null;

            }
            // On success the array is fully populated, with one tuple per index.
            return tuples;
        } catch (TupleSpaceException tse) {
            perror(methodName, ": TSpaces error during write: ", tse);
        } catch (Exception e) {
            perror(methodName, ": General Error during TS write ", e);
        }
        return null;
    } // public Tuple[] buildTuples( int count, String flavor, int seed )

    /**
     * method: buildTinyQueryTuple(int ); Create a tiny query tuple with
     * supplied index
     *
     * @param value
     *            - value to put in as the index
     * @return Tuple - a query tuple
     */
    public Tuple buildTinyQueryTuple(int value_) {
        String methodName = _testName + ".buildTinyQueryTuple";
        Tuple qt = null;
        // -----------------------------------------------
        try {
            // This builds a query tuple with the same single-field shape as a tiny tuple. Value 5
            // matches the tuple built for index(5).
            qt = new Tuple("index(" + value_ + ")");
            return qt;
        } catch (TupleSpaceException tse) {
            perror(methodName, ": TSpaces error during tupleCreate: ", tse);
        } catch (Exception e) {
            perror(methodName, ": General Error during tupleCreate ", e);
        }
        return null;
    } // public Tuple buildTinyQueryTuple( int value )

    /**
     * method: writeTuples( String spaceName, Tuple tuples[] ); Method to write
     * an array of tuples to a Space
     *
     * @param spaceName
     *            - name of space to be written to
     * @param tuples
     *            - list of tuples to be written to Space
     * @return TupleID[] - array of tupleIDs...
     */
    public TupleID[] writeTuples(String spaceName_, Tuple tuples_[]) {
        String methodName = _testName + ".writeTuples";
        if (spaceName_ == null || tuples_ == null) {
            perror(methodName, "Null space or tuple array");
            return null;
        }
        TupleID tid = null;
        // The ID array has one slot per input tuple, filled in write order.
        TupleID tupleIDs[] = new TupleID[tuples_.length];
        // ---------------------------------------------------------------
        try {
            // -------------------------------------------------------------
            TupleSpace ts = new TupleSpace(spaceName_);
            if (ts == null) {
                perror(methodName, "Couldn't attach to space(" + spaceName_
                        + ")");
                return null;
            }
            // -------------------------------------------------------------
            // Write the array of tuples...
            // -------------------------------------------------------------
            Debug.msg(methodName, "Writing (" + tuples_.length +
                    ") tuples individually");
            for (int i = 0; i < tuples_.length; i++) {
                // The first null ID stops the loop and returns null. Tuples written before it stay
                // in the space, and their IDs are discarded.
                tid = ts.write(tuples_[i]);
                if (tid == null) {
                    perror(methodName, "Write of tuple(" + i + ")[" +
                            tuples_[i] + "] " + " a NULL tid.");
                    return null;
                } else {
                    tupleIDs[i] = tid;
                }
            } // end for...
            Debug.msg(methodName, "Done writing tuples.");
            // On success tupleIDs[i] is the ID of tuples_[i].
            return tupleIDs;
        } catch (TupleSpaceException tse) {
            perror(methodName, ": TSpaces error during write: ", tse);
        } catch (Exception e) {
            perror(methodName, ": General Error during TS write ", e);
        }
        return null;
    } // public TupleID[] writeTuples( String spaceName, Tuple tuples[] )

    /**
     * method: makeBigField( String seed_ ); Build a string holding the seed
     * repeated 1000 times
     *
     * @param seed_
     *            - string to repeat
     * @return String - the big field
     */
    public String makeBigField(String seed_) {
        String methodName = _className + ".makeBigField()";
        // --------------------------------------
        Debug.proc(methodName, "enter...");
        // The seed is repeated 1000 times. "aaa" gives 3000 characters.
        int multiplier = 1000;
        // The buffer is sized to the final length plus slack so the loop does not reallocate.
        // seed_ must not be null.
        StringBuffer sb = new StringBuffer((seed_.length() * multiplier) + 20);
        for (int i = 0; i < multiplier; i++) {
            sb.append(seed_);
        }
        return sb.toString();
    } // public String makeBigField( String seed_ )

    /**
     * method: testRun1(); Run test1 which writes a tuple and reads it back
     *
     * @return boolean indicating success or failure of test
     */
    public boolean testRun1() {
        boolean problems = false;
        String methodName = _testName + ".testRun1";
        //
        try {
            Tuple writeTuple = new Tuple("TestTupleField 1", new Integer(2));
            // The written tuple itself serves as the template, so the read must match every field.
            Tuple readTuple = writeTuple; // For now we'll just match on ALL
                                          // fields...
            // ---------------------------------------------
            // Do simple read and write... just to make sure basics work...
            // ---------------------------------------------
            if (_ts1 != null) {
                // write a tuple
                _ts1.write(writeTuple);
                dout(5, methodName + ":  WriteTuple:" +
                        writeTuple);
                // The read result is only logged. A null or different result does not change the
                // return value.
                Tuple resultTuple = _ts1.read(readTuple);
                dout(5, methodName + ":  ReadTuple gets: " +
                        resultTuple);
            } else {
                dout(0, methodName +
                        ":  Couldn't write Tuple -- TestSpace 1 is null");
            }
        } catch (TupleSpaceException tse) {
            dout(0, methodName +
                    ":  Trouble in testInit -- Exception: " + tse.getMessage());
            return false;
        }
        // problems is never set to true, so only a TupleSpaceException makes this method return
        // false.
        return !problems;
    } // public boolean testRun1()

    /**
     * method: cleanupSpace( space ); Delete all tuples in the space and clean
     * up its connection
     */
    public void cleanupSpace(TupleSpace ts_) {
        String methodName = _className + "cleanupSpace()";
        // ---------------------------------------------------
        if (ts_ == null) {
            return;
        }
        try {
            // The tuples are deleted before the connection is cleaned up, so the delete still has
            // a live connection.
            ts_.deleteAll();
            TupleSpace.cleanup(ts_);
        } catch (TupleSpaceServerCloseException tssce) {
            dout(0, "Cleanup:  Normal Server close.");
        } catch (TupleSpaceServerException tsse) {
            perror(methodName, "TS Server Exception: ", tsse);
        } catch (Exception e) {
            perror(methodName, "General Problems in cleanupSpace()", e);
        }
    } // public void cleanupSpace( space )

    /**
     * method: testCleanup(); for each tuple space in the group, delete all
     * tuples... Then cleanup the tuple spaces...
     */
    public void testCleanup() {
        String methodName = _className + "testCleanup()";
        // ---------------------------------------------------------
        try {
            // All four spaces share one try block, so an exception on one space skips cleanup of
            // the spaces after it.
            if (_ts1 != null) {
                _ts1.deleteAll();
                // Cleanup here is keyed by host and port, not by the space object.
                TupleSpace.cleanup(_hostName1, _port1);
            }
            if (_ts2 != null) {
                _ts2.deleteAll();
                TupleSpace.cleanup(_hostName2, _port2);
            }
            if (_ts3 != null) {
                _ts3.deleteAll();
                TupleSpace.cleanup(_hostName3, _port3);
            }
            if (_ts4 != null) {
                _ts4.deleteAll();
                TupleSpace.cleanup(_hostName4, _port4);
            }
        } catch (TupleSpaceServerCloseException tssce) {
            dout(0, "Cleanup:  Normal Server close.");
        } catch (TupleSpaceServerException tsse) {
            perror(methodName, "Cleanup:  Server Exception: ", tsse);
        } catch (Exception e) {
            perror(methodName, "Cleanup:  Problems in testCleanup()", e);
        }
    } // public void testCleanup()

    /**
     * method: testCleanup( testName, spaceName array ); for each tuple space in
     * the group, delete all tuples...
     */
    public void testCleanup(String testName_, String spaceNames_[]) {
        String methodName = _className + "testCleanup()";
        // ---------------------------------------------------------
        pout("Cleaning up Spaces(" + expandArray(spaceNames_) + ")");
        // ------------------------------------------------------------------
        TupleSpace ts = null;
        // ------------------------------------------------------------------
        try {
            // spaceNames_ must not be null. The expandArray call above tolerates null, but this
            // loop does not.
            for (int i = 0; i < spaceNames_.length; i++) {
                // Every name is opened on _hostName. Cleanup runs on _hostName and _port after
                // each delete, so each iteration opens a fresh connection.
                ts = new TupleSpace(spaceNames_[i], _hostName);
                ts.deleteAll();
                TupleSpace.cleanup(_hostName, _port);
            } // end for...
        } catch (TupleSpaceServerCloseException tssce) {
            dout(0, "Cleanup:  Normal Server close.");
        } catch (TupleSpaceServerException tsse) {
            perror(methodName, "Cleanup:  Server Exception: ", tsse);
        } catch (Exception e) {
            perror(methodName, "Cleanup:  Problems in testCleanup()", e);
        }
    } // public void testCleanup( string testName, String spaceNames[] )

    /**
     * method: buildSpaces( String spaceNames[] ); Create the array of
     * tuplespaces which should all exist after the test run
     *
     * @param spaceNames
     *            - array of names of spaces need for potential multiple
     *            Spaces/test
     * @return boolean indicating success of creation?
     */
    public boolean buildSpaces(String spaceNames_[]) {
        String methodName = _testName + ".buildSpaces";
        if (spaceNames_ == null) {
            perror(methodName, "Null space name array");
            _spaceCount = 0;
            return false;
        }
        // _spaceCount is set before any space is opened and keeps this value even if opening fails
        // partway.
        _spaceCount = spaceNames_.length;
        _tsArray = new TupleSpace[spaceNames_.length];
        String name = null;
        // ---------------------------------------------------------------
        try {
            for (int i = 0; i < spaceNames_.length; i++) {
                name = spaceNames_[i];
                // All spaces are opened on host 1 with port 1 and config 1, whatever other hosts
                // were given.
                _tsArray[i] = new TupleSpace(name, _hostName1, _port1, _config1);
            } // end for...
            return true;
        } catch (TupleSpaceException tse) {
            perror(methodName, ": TSpaces error during create: ", tse);
        } catch (Exception e) {
            perror(methodName, ": General Error during TS create ", e);
        }
        return false;
    } // public boolean buildSpaces( String spaceNames[] )

    /**
     * method: setupLocalSpaces( String spaceNames[] ); Create the array of
     * tuplespaces which should all exist after the test run
     *
     * @param spaceNames
     *            - array of names of spaces need for potential multiple
     *            Spaces/test
     * @return boolean indicating success of creation?
     */
    public boolean setupLocalSpaces(String spaceNames_[]) {
        String methodName = _testName + ".setupLocalSpaces";
        if (spaceNames_ == null) {
            perror(methodName, "Null space name array");
            return false;
        }
        // This matches buildSpaces, except that _spaceCount is left untouched.
        _tsArray = new TupleSpace[spaceNames_.length];
        String name = null;
        // --------------------------------------------------------
        try {
            for (int i = 0; i < spaceNames_.length; i++) {
                name = spaceNames_[i];
                _tsArray[i] = new TupleSpace(name, _hostName1, _port1, _config1);
            } // end for...
            return true;
        } catch (TupleSpaceException tse) {
            perror(methodName, ": TSpaces error during create: ", tse);
        } catch (Exception e) {
            perror(methodName, ": General Error during TS create ", e);
        }
        return false;
    } // public boolean setupLocalSpaces( String spaceNames[] )

    /**
     * method: readGalaxy(); Reads the galaxy space for entries for a specified
     * space and returns the tuple or null if non-existent
     *
     * @return Tuple - found tuple describing space in remote server
     */
    public Tuple readGalaxy(String spaceName_, String hostName_) {
        String methodName = _className + ".readGalaxy()";
        // ------------------------------------------------------------
        Debug.proc(methodName, "enter...");
        Tuple resultTuple = null;
        // ------------------------------------------------------------
        try {
            String galaxySpace = "Galaxy";
            TupleSpace gts = new TupleSpace(galaxySpace, hostName_);
            // The space name is matched exactly. The host, port and server fields are typed
            // wildcards, so any entry for that name matches.
            Tuple queryTuple = new Tuple(spaceName_, // space name
                    new Field(String.class), // hostName
                    new Field(Integer.class), // server port
                    new Field(com.ibm.tspaces.server.TS.class)); // server
            // The read does not block. A null result means no galaxy entry matched.
            resultTuple = gts.read(queryTuple);
            if (resultTuple == null) {
                perror(methodName, "Oh dear, couldn't find (" + spaceName_ +
                        ") in galaxy");
            } else {
                pmsg(methodName, "Successfully found(" + spaceName_ +
                        ") in galaxy.");
            }
        } catch (TupleSpaceException tse) {
            perror(methodName, "TSpaces Trouble", tse);
        } catch (Exception e) {
            perror(methodName, "General Trouble", e);
        }
        // The result is null both when nothing matched and when an exception occurred.
        return resultTuple;
    } // public Tuple readGalaxy( String spaceName, String hostName )

    /**
     * method: countGalaxy(); Verifies that we don't have more than one instance
     * of this thing in the galaxy space...
     *
     * @return int - count of similar tuples in galaxy
     */
    public int countGalaxy(String spaceName_, String hostName_) {
        String methodName = _className + ".countGalaxy()";
        // --------------------------------------------------
        Debug.proc(methodName, "enter...");
        int resultCount = 0;
        // ------------------------------------------------------------
        try {
            String galaxySpace = "Galaxy";
            TupleSpace gts = new TupleSpace(galaxySpace, hostName_);
            Tuple queryTuple = new Tuple(spaceName_, // space name
                    new Field(String.class), // hostName
                    new Field(Integer.class), // server port
                    new Field(com.ibm.tspaces.server.TS.class)); // server
            // On an exception the count stays 0, which callers cannot tell apart from "no
            // entries".
            resultCount = gts.countN(queryTuple);
        } catch (TupleSpaceException tse) {
            perror(methodName, "TSpaces Trouble", tse);
        } catch (Exception e) {
            perror(methodName, "General Trouble", e);
        }
        return resultCount;
    } // public int countGalaxy( String spaceName, String hostName )

    /**
     * method: removeTestSpaces(); This will take an array of spaces and a
     * matching array of hosts and remove each space on its host
     */
    public void removeTestSpaces(String spaces_[], String hosts_[]) {
        String methodName = _className + ".removeTestSpaces()";
        // ---------------------------------
        if (spaces_ == null || hosts_ == null) {
            perror(methodName, "Problem: Spaces or hosts null");
            return;
        } // end if null array
        // The two arrays are paired by index, so their lengths must match. A mismatch removes
        // nothing.
        if (spaces_.length != hosts_.length) {
            perror(methodName, "Problem: Spaces(" + spaces_ + ") " +
                    "count(" + spaces_.length + ")" +
                    " not the same as hosts(" + hosts_ + ") " +
                    "length(" + hosts_.length + ")");
            return;
        } // end if mismatch in different arrays given
        try {
            // The arrays are concatenated directly, so the log shows array references, not their
            // contents.
            Debug.msg(methodName, "Removing Space(s): " + spaces_ +
                    " on hosts(" + hosts_ + ")");
            // ------------------------------------------------------------------------
            for (int i = 0; i < spaces_.length; i++) {
                // Only spaces that exist on their host are removed. Cleanup follows each removal.
                if (TupleSpace.exists(spaces_[i], hosts_[i])) {
                    removeSpace(spaces_[i], hosts_[i]);
                    TupleSpace.cleanup();
                }
            }
        } catch (TupleSpaceException tse) {
            Debug.error(methodName, "TSpaces error :", tse);
            tse.printStackTrace();
        } catch (Exception e) {
            Debug.error(methodName, "general error :", e);
            e.printStackTrace();
        }
    } // public void removeTestSpaces( String spaces[], String hosts[] )

    /**
     * method: removeSpace(); This will take a single space and host and
     * destroy every instance of the space the galaxy knows on that host
     */
    public boolean removeSpace(String space_, String host_) {
        String methodName = _className + ".removeSpace()";
        // -------------------------------
        if (space_ == null || host_ == null) {
            return false;
        }
        boolean results = false;
        // ---------------------------------------------------------------------------
        int count = countGalaxy(space_, host_);
        // removeSpace relies on the galaxy count. Zero removes nothing and returns false.
        if (count == 0) {
            pout("Hey -- Galaxy claims no instances of Host(" +
                    host_ + ") and Space(" + space_ + ")");
            return results;
        } else if (count > 1) {
            pout("HEY!!!!-- MORE THAN ONE instance of Space(" + space_ +
                    ") in galaxy");
        }
        // ---------------------------------------------------------------------------
        try {
            TupleSpace ts = null;
            //
            for (int i = 0; i < count; i++) {
                ts = new TupleSpace(space_, host_);
                if (ts == null) {
                    perror(methodName, "Iteration(" + i + ") of count(" + count +
                            ") does NOT " + " find TupleSpace(" + space_ +
                            ") on Host(" + host_ + ")");
                    return false;
                } else {
                    // The contents are deleted before the space itself is destroyed.
                    ts.deleteAll();
                    ts.destroy();
                }
            } // end for...
            // true means all count iterations finished without an exception.
            results = true;
        }
        catch (TupleSpaceException tse) {
            Debug.error(methodName, "TSpaces error :", tse);
            tse.printStackTrace();
            results = false;
        }
        catch (Exception e) {
            Debug.error(methodName, "general error :", e);
            e.printStackTrace();
            results = false;
        }
        // -----------------------------
        return results;
    } // public boolean removeSpace( String space, String host )

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << CallEvent Processing Methods >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/

    /**
     * method: generateNewSequenceNumber(); Method to create the next unique
     * sequence number... The format is: "TST:" + Sequence number...
     */
    private String generateNewSequenceNumber() {
        // The counter is post-incremented, so the first number is "TST:0", then "TST:1".
        return "TST:" + _sequenceCounter++;
    } // private String generateNewSequenceNumber()

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << Time Formating Methods >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/
    /**
     * method: newLongDateTime(); Return the current time of day as a Long in
     * the form yyyymmddhhmmsslll
     */
    public static Long newLongDateTime() {
        String timeString = newStringDateTime();
        // A 17-digit timestamp stays well under the 19 digits a long can hold, so Long.valueOf
        // does not overflow here.
        return Long.valueOf(timeString);
    } // public static Long newLongDateTime()

    /**
     * method: newStringDateTime(); Method to return the string time of day in
     * the form of "yyyymmddhhmmsslll"
     *
     * @return - String time of day...
     */
    public static String newStringDateTime() {
        // The shared static _cal is replaced on every call. Callers of get_cal() see the instant
        // of the most recent timestamp, not a fixed calendar.
        _cal = Calendar.getInstance();
        // The result is a 4-digit year followed by two digits each for month, day, hour, minute
        // and second, then three digits of milliseconds: 17 digits in all. The fixed widths make
        // the strings sort in time order.
        int year = _cal.get(Calendar.YEAR);
        int month = _cal.get(Calendar.MONTH);
        int day = _cal.get(Calendar.DATE);
        int hour = _cal.get(Calendar.HOUR_OF_DAY);
        int min = _cal.get(Calendar.MINUTE);
        int sec = _cal.get(Calendar.SECOND);
        int msec = _cal.get(Calendar.MILLISECOND);
        String sMonth = null;
        String sDay = null;
        String sHour = null;
        String sMin = null;
        String sSec = null;
        String sMsec = null;
        // --------------------------
        // Pretty up numerics...
        // --------------------------
        if (++month < 10) {
            sMonth = "0" + month;
        } else {
            sMonth = "" + month;
        }
        //
        if (day < 10) {
            sDay = "0" + day;
        } else {
            sDay = "" + day;
        }
        //
        if (hour < 10) {
            sHour = "0" + hour;
        } else {
            sHour = "" + hour;
        }
        //
        if (min < 10) {
            sMin = "0" + min;
        } else {
            sMin = "" + min;
        }
        //
        if (sec < 10) {
            sSec = "0" + sec;
        } else {
            sSec = "" + sec;
        }
        //
        if (msec < 10) {
            // Milliseconds are padded to exactly three digits: 7 becomes "007", 42 becomes "042"
            // and 500 stays "500".
            sMsec = "00" + msec;
        } else if (msec < 100) {
            sMsec = "0" + msec;
        } else {
            sMsec = "" + msec;
        }
        //
        return
                "" + year +
                sMonth +
                sDay +
                sHour +
                sMin +
                sSec +
                sMsec;

    } // public static String newStringDateTime( )

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << I/O Methods >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/
    /**
     * method: printStep(Step ); Print out a Step number
     *
     * @param stepNumber
     *            - number of the step in progress
     */
    public static void printStep(int stepCount_) {
        // ---------------------------------------------------------------------
        dout(2, "<< ----------------- Step " + stepCount_ +
                "---------------- >>");
    }

    /**
     * method: printStep( Step, text ); Print out a Step number and some text
     *
     * @param stepNumber
     *            - number of the step in progress
     * @param stepText
     *            - text to print about the step
     */
    public static void printStep(int stepCount_, String stepText_) {
        // ---------------------------------------------------------------------
        dout(2, "<< ----------------- Step " + stepCount_ +
                "---------------- >>");
        dout(2, "<< --- || " + stepText_ + " || --- >>");
    } // public static void printStep( Step, text )

    /**
     * method: printStartBanner( text ); Print out a start banner for the test
     *
     * @param text
     *            - text to print about the test being defined
     */
    public static void printStartBanner(String testName_) {
        dout(2,
                "<< |||||||||||||||||||||||||||||||||||||||||  >>");
        dout(2,
                "<< ||||||||||||  Starting Test |||||||||||||  >>");
        dout(2,
                "<< |||||||||||||||||||||||||||||||||||||||||  >>");
        dout(2, "<< Test Name:" + testName_ + " >>");
        // The version comes from the TupleSpace library, not the server. The server version is
        // printed by serverStatus.
        dout(2, "<< TSpaces Version: " + TupleSpace.getVersion() +
                " >> ");
    } // public static void printStartBanner( String testName_ )

    /**
     * method: printFinishBanner( text); Print out an end banner for the test
     *
     * @param text
     *            - text to print about the test being defined
     */
    public static void printFinishBanner(String testName_) {
        dout(2,
                ">> |||||||||||||||||||||||||||||||||||||||||  <<");
        dout(2,
                ">> ||||||||||||  ENDING   Test |||||||||||||  <<");
        dout(2,
                ">> |||||||||||||||||||||||||||||||||||||||||  <<");
        dout(2, ">> Test Name:" + testName_ + " <<");
    } // public static void printFinishBanner( String testName_ )

    /**
     * method: dout( level, message ); Method to hide all the debug
     * implementation calls... Out prints a line of text.
     *
     * @param level_
     *            0 - 5 to print state information
     * @param message_
     *            - text of the msg
     */
    public static void dout(int debugLevel_, String printString_) {
        // Levels run from 0 to 5. Level 0 messages are used for results that should always show.
        Debug.out(debugLevel_, printString_);
    } // public static void dout( level, message )

    /**
     * method: perror( message ); Method to hide all the debug implementation
     * calls... Out prints an error line.
     *
     * @param methodName
     *            - name of the method in which the problem occurred
     * @param message_
     *            - text of the problem description
     */
    public static void perror(String methodName_, String msg_) {
        // Error output goes through Debug.error, not standard output.
        Debug.error(methodName_, msg_);
    } // public static void perror( String methodName_, String msg_ )

    /**
     * method: perror( message ); Method to hide all the debug implementation
     * calls... Out prints an error line.
     *
     * @param methodName
     *            - name of the method in which the problem occurred
     * @param message_
     *            - text of the problem description
     * @param e_
     *            - Exception generated with the error
     */
    public static void perror(String methodName_, String msg_, Exception e_) {
        Debug.error(methodName_, msg_, e_);
    } // public static void perror( String methodName_, String msg_, Exception e )

    /**
     * method: pmsg( method, message ); Method to handle client output
     * statements through Debug.msg
     *
     * @param msg_
     *            - text of the message
     */
    public static void pmsg(String methodName, String msg_) {
        Debug.msg(methodName, msg_);
    } // public static void pmsg( String methodName, String msg_ )

    /**
     * method: pout( message ); Method to handle client output statements:
     *
     * @param printString_
     *            - text to print
     */
    public static void pout(String printString_) {
        // This writes to standard output directly, whatever the debug settings.
        System.out.println(printString_);
    } // public static void pout( String printString_ )

    /**
     * method: pout( method, message ); Method to handle client output
     * statements: Prepends method name with colon to msg
     *
     * @param method_
     *            - name of the method doing the output
     * @param printString_
     *            - text to print
     */
    public static void pout(String method_, String printString_) {
        System.out.println(method_ + ":" + printString_);
    } // public static void pout( String method_, String printString_ )

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << Sleep related Methods >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/
    /**
     * method: pause( int millisecs_ ); Method to pause for given millisecs
     *
     * @param milliSeconds_
     *            - time to wait during pause in milliSeconds
     */
    public static void pause(int milliSeconds_) {
        // ---------------------------------------------------------
        try {
            // An interrupt ends the pause early. It is caught and logged, and the method returns
            // without rethrowing.
            Thread.sleep(milliSeconds_);
        } catch (Exception e) {
            Debug.out(0, "Pause exception", e);
        }
    } // public static void pause( int milliseconds_ )

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << String builder Methods >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/
    /**
     * method: expandArray( String array[] ); Expand an array of strings in to a
     * single bufferes string
     *
     * @param - array_ of Strings to expand out
     */
    public static String expandArray(String array_[]) {
        // A null array is rendered as the text "null". ["a","b","c"] gives "a : b : c".
        if (array_ == null) {
            return "null";
        }
        // -----------------------------------------------------------
        int count = array_.length;
        // -----------------------------------------------------------
        StringBuffer sb = new StringBuffer(count * 40);
        // ------------------------------------
        for (int i = 0; i < count; i++) {
            sb.append(array_[i]);
            // The separator is added only between elements, never after the last one.
            if (i < (count - 1)) {
                sb.append(" : ");
            }
        }
        // -------------------------
        return sb.toString();
    } // public static String expandArray( String array_[] )

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << Overloaded Methods >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        // --------------------------------------------------
        sb.append("TS Test Parms:\n");
        sb.append("TestName(" + _testName + ")");
        sb.append("HostName1(" + _hostName1 + ")");
        sb.append("Spacename1(" + _spaceName1 + ")");
        // ------------------------------------------------
        pout("\n Default Spacename = 'space' ");
        pout(" Default Hostname = 'localhost' ");
        // ------------------------------------------------
        return sb.toString();
    } // public String toString()

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << Static host machine information Methods >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/
    /**
     * method: generateUniqueName(); Method to get a unique name for use in
     * different tests...
     *
     * @return String - short host name and current time of day
     */
    public static String generateUniqueName() {
        // --------------------------------------------------------------
        String uniqueName = getShortHostName() + ":" + newStringDateTime();
        // --------------------------------------------------------------
        return uniqueName;
    } // public static String generateUniqueName()

    /**
     * method: getHostName(); Method to get local machine hostName
     *
     * @return String - the hostName or null or err
     */
    public static String getHostName() {
        String hostName = null;
        // -----------------------------------------------
        try {
            InetAddress inet = InetAddress.getLocalHost();
            hostName = inet.getHostName();
        } catch (Exception e) {
            // Any failure is logged, and null is returned.
            Debug.error(_className + "getHostName", "Error getting Hostname", e);
        }
        return hostName;
    } // public static String getHostName()

    /**
     * method: getShortHostName(); Method to get local machine short hostname
     *
     * @return String - the short format hostName or null or err
     */
    public static String getShortHostName() {
        String hostName = null;
        // -----------------------------------------------
        try {
            InetAddress inet = InetAddress.getLocalHost();
            hostName = inet.getHostName();
            // See if the FQDN full name or just the hostname...
            if (hostName.indexOf(".") > 0) {
                hostName = hostName.substring(0, hostName.indexOf("."));
            }
        } catch (Exception e) {
            // null is returned if the local host cannot be resolved.
            Debug.error(_className + "getShortHostName",
                    "Error getting Hostname", e);
        }
        return hostName;
    } // public static String getShortHostName()

    /*****************************************************************************
     * Getters and Setters Section
     */

    public static Calendar get_cal() {
        return _cal;
    }

    public static String get_className() {
        return _className;
    }

    public static String get_fileSeparator() {
        return _fileSeparator;
    }

    public static String get_javaClassVersion() {
        return _javaClassVersion;
    }

    public static String get_javaVendor() {
        return _javaVendor;
    }

    public static String get_javaVersion() {
        return _javaVersion;
    }

    public static String get_lineSeparator() {
        return _lineSeparator;
    }

    public static String get_osArchitecture() {
        return _osArchitecture;
    }

    public static String get_osName() {
        return _osName;
    }

    public static String get_pathSeparator() {
        return _pathSeparator;
    }

    public ConfigTuple get_config() {
        return _config;
    }

    public ConfigTuple get_config1() {
        return _config1;
    }

    public ConfigTuple get_config2() {
        return _config2;
    }

    public ConfigTuple get_config3() {
        return _config3;
    }

    public ConfigTuple get_config4() {
        return _config4;
    }

    public String get_hostName() {
        return _hostName;
    }

    public String get_hostName1() {
        return _hostName1;
    }

    public String get_hostName2() {
        return _hostName2;
    }

    public String get_hostName3() {
        return _hostName3;
    }

    public String get_hostName4() {
        return _hostName4;
    }

    public String[] get_hostNames() {
        return _hostNames;
    }

    public String get_password() {
        return _password;
    }

    public boolean is_persistent() {
        return _persistent;
    }

    public int get_port() {
        return _port;
    }

    public int get_port1() {
        return _port1;
    }

    public int get_port2() {
        return _port2;
    }

    public int get_port3() {
        return _port3;
    }

    public int get_port4() {
        return _port4;
    }

    public int[] get_ports() {
        return _ports;
    }

    public int get_sequenceCounter() {
        return _sequenceCounter;
    }

    public boolean is_singleHost() {
        return _singleHost;
    }

    public String get_spaceName() {
        return _spaceName;
    }

    public String get_spaceName1() {
        return _spaceName1;
    }

    public String get_spaceName2() {
        return _spaceName2;
    }

    public String get_spaceName3() {
        return _spaceName3;
    }

    public String get_spaceName4() {
        return _spaceName4;
    }

    public String[] get_spaceNames() {
        return _spaceNames;
    }

    public TupleSpace get_special() {
        return _special;
    }

    public String get_testName() {
        return _testName;
    }

    public TupleSpace get_ts() {
        return _ts;
    }

    public TupleSpace get_ts1() {
        return _ts1;
    }

    public TupleSpace get_ts2() {
        return _ts2;
    }

    public TupleSpace get_ts3() {
        return _ts3;
    }

    public TupleSpace get_ts4() {
        return _ts4;
    }

    public TupleSpace[] get_tsArray() {
        return _tsArray;
    }

    public Tuple[] get_tuples() {
        return _tuples;
    }

    public String get_usageString() {
        return _usageString;
    }

    public String get_user() {
        return _user;
    }

    public static void set_cal(Calendar calendar) {
        _cal = calendar;
    }

    public static void set_className(String string) {
        _className = string;
    }

    public static void set_fileSeparator(String string) {
        _fileSeparator = string;
    }

    public static void set_javaClassVersion(String string) {
        _javaClassVersion = string;
    }

    public static void set_javaVendor(String string) {
        _javaVendor = string;
    }

    public static void set_javaVersion(String string) {
        _javaVersion = string;
    }

    public static void set_lineSeparator(String string) {
        _lineSeparator = string;
    }

    public static void set_osArchitecture(String string) {
        _osArchitecture = string;
    }

    public static void set_osName(String string) {
        _osName = string;
    }

    public static void set_pathSeparator(String string) {
        _pathSeparator = string;
    }

    public void set_config(ConfigTuple tuple) {
        _config = tuple;
    }

    public void set_config1(ConfigTuple tuple) {
        _config1 = tuple;
    }

    public void set_config2(ConfigTuple tuple) {
        _config2 = tuple;
    }

    public void set_config3(ConfigTuple tuple) {
        _config3 = tuple;
    }

    public void set_config4(ConfigTuple tuple) {
        _config4 = tuple;
    }

    public void set_hostName(String string) {
        _hostName = string;
    }

    public void set_hostName1(String string) {
        _hostName1 = string;
    }

    public void set_hostName2(String string) {
        _hostName2 = string;
    }

    public void set_hostName3(String string) {
        _hostName3 = string;
    }

    public void set_hostName4(String string) {
        _hostName4 = string;
    }

    public void set_hostNames(String[] strings) {
        _hostNames = strings;
    }

    public void set_password(String string) {
        _password = string;
    }

    public void set_persistent(boolean b) {
        _persistent = b;
    }

    public void set_port(int i) {
        _port = i;
    }

    public void set_port1(int i) {
        _port1 = i;
    }

    public void set_port2(int i) {
        _port2 = i;
    }

    public void set_port3(int i) {
        _port3 = i;
    }

    public void set_port4(int i) {
        _port4 = i;
    }

    public void set_ports(int[] is) {
        _ports = is;
    }

    public void set_sequenceCounter(int i) {
        _sequenceCounter = i;
    }

    public void set_singleHost(boolean b) {
        _singleHost = b;
    }

    public void set_spaceName(String string) {
        _spaceName = string;
    }

    public void set_spaceName1(String string) {
        _spaceName1 = string;
    }

    public void set_spaceName2(String string) {
        _spaceName2 = string;
    }

    public void set_spaceName3(String string) {
        _spaceName3 = string;
    }

    public void set_spaceName4(String string) {
        _spaceName4 = string;
    }

    public void set_spaceNames(String[] strings) {
        _spaceNames = strings;
    }

    public void set_special(TupleSpace space) {
        _special = space;
    }

    public void set_testName(String string) {
        _testName = string;
    }

    public void set_ts(TupleSpace space) {
        _ts = space;
    }

    public void set_ts1(TupleSpace space) {
        _ts1 = space;
    }

    public void set_ts2(TupleSpace space) {
        _ts2 = space;
    }

    public void set_ts3(TupleSpace space) {
        _ts3 = space;
    }

    public void set_ts4(TupleSpace space) {
        _ts4 = space;
    }

    public void set_tsArray(TupleSpace[] spaces) {
        _tsArray = spaces;
    }

    public void set_tuples(Tuple[] tuples) {
        _tuples = tuples;
    }

    public void set_usageString(String string) {
        _usageString = string;
    }

    public void set_user(String string) {
        _user = string;
    }

    /*************************************************************************/
    /* ------------------------------------------------------------------- */
    /** << Main for a basic write/read test >> */
    /* ------------------------------------------------------------------- */
    /*************************************************************************/
    public static void main(String[] argv_) {
        String testName = "TSTest";
        String methodName = testName + ".main";
        // --------------------------------------
        try {
            // The constructor has already parsed the arguments and built the configs.
            TSTest test = new TSTest(argv_, "TSTest");

            // The full usage text is built before the second help check so that help prints the
            // complete option list.
            test.setUsageString();
            if (test.processHelp(argv_, test._usageString)) {
                // The exit status is 0 on help and on every abort below.
                System.exit(0);
            }
            printStartBanner(testName);
            // --------------------------------------------------------------
            // Have a way to connect to a tuple space server for test...
            // --------------------------------------------------------------
            printStep(1, methodName + ": Initialize the test");

            // Check server connections...
            if (!test.serverStatus(test._hostName1, test._port1)) {
                dout(0, methodName +
                        ": Server 1 is not up, test aborted");
                System.exit(0);
            }

            // Build the test spaces...
            if (!test.testInit(1)) {
                System.exit(0);
            }
            // ---------------------------------------------------------
            printStep(2, methodName + ": Run test1, (write a tuple, read a tuple)");
            // A failed run is only logged. Cleanup still follows.
            if (!test.testRun1()) {
                dout(0, methodName +
                        ": Bummer -- Test Run ONE failed");
            }
            // ---------------------------------------------------------
            printStep(3, methodName + ": Clean up after the test");
            // Cleanup runs for whichever of _ts1.._ts4 are non-null.
            test.testCleanup();
        } catch (Exception e) {
            perror(methodName, ": Exception in main:", e);
        }
        // ---------------------------------------------------------
        printFinishBanner(testName);
        pout(methodName + ": Test(" + testName + ") Completed");
        // ---------------------------------------------------------
    } // public void main
} // public class TSTest
