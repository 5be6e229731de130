package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/** 
*    This class times the creation of tuples with 1 thread. 
* 
*/


public class Timer1 extends Thread {    

    //Timer Data Vars
    long _startTime;
    long _startMemory;


    /** The number of threads.
    */
    final static int NUM_THREADS = 2;

    /** The name of the shared tuple space      
     */
    static String _tsName = "space";
    /**
     * "Local" is only printed by usage(); this class never reads _host after parsing, so the value
     * has no effect on the timed test.
     */
    static String _host = "localhost";
    static TupleSpace _ts   = null;


    int _counter = 0;

    /**
     * Number of tuples test() builds; a non-option argument replaces it, and zero or a negative
     * value makes the loop run no times.
     */
    static int _num = 1000;

    /**
     * Thread constructor.  This initializes the number of the thread being
     * constructed.
     */
    Timer1( int counter )  {
        _counter = counter;
    }


    /**
     * Only thread numbers 0 and 1 print anything; any other number falls through the switch and
     * just reports that run() finished.
     */
    public void run() {
        TupleSpace ts = null;
        try
        {


            switch( _counter ) {


            case 0: 
                Debug.out("Thread 0");
                break;

            case 1: 
                Debug.out("Thread 1");
                break;
            }  // end switch

        }  // end try
        catch( Exception e ) {
            Debug.out( 0, e );
        }

        Debug.out( "run() finished" );
    }


    public void test() {
        try {

            startTest();
            // create a lot of tuples
            for (int i=0; i<_num; i++ ) {
                // The tuple is built and dropped at once, so the timing covers object construction
                // only, with nothing written to a space.
                Tuple t1 = new Tuple( "#"+i, new Integer(i), "f3",  "f4" );
            }

            // The timer stops here, after the loop, so the time printed covers building all _num
            // tuples and nothing else.
            endTest(_num + " Tuples created.");
        } catch ( Exception ex ) {
            Debug.out(ex);
        }

    }


    public static void usage() {
        System.out.println("** Command line parameters:");
        System.out.println("**");
        System.out.println("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
        System.out.println("**    -h hostname      Host name for server (localhost)");
        System.out.println("**         If -h Local then run with Local server");
        System.out.println("**    -n tsname        Space Name");
        System.out.println("**    nnn              Number of executions");
    }


    public static void main(String argv[]) {

        Debug.setAssert( true );
        int i = 0;

        // Parse out command line arguments.
        try {
            for (i=0; i<argv.length; i++)
            {
                if (argv[i].equals("?") ) {
                    usage();
                    return;
                } else if (argv[i].equals("-D") ) {
                    Debug.setDebugOn(true);
                } else if (argv[i].equals("-h") ) {
                    // The ++i takes the next argument as the value; if "-h" comes last, the index
                    // runs past the array and the catch below ends parsing.
                    _host = argv[++i];
                } else if (argv[i].equals("-n") ) {
                    _tsName = argv[++i];
                } else if ( argv[i].startsWith("-")) {
                    usage();
                    return;
                } else {
                    try {
                    // A bare number sets the tuple count; any other word prints usage and exits
                    // before the test runs.
                    _num = Integer.parseInt(argv[i]);
                    } catch (NumberFormatException nfe) {
                        usage();
                        return;
                    }
                }
            }  // end of for-loop
        }
        catch (Exception e)
        {
            Debug.out(e);
        }

        // This configuration and the appletEnvironment call are set up but never handed to a
        // space, since test() touches none.
        ConfigTuple config = new ConfigTuple();
        config.setOption("Persistence", Boolean.FALSE);
        config.setOption("ResultOrderFIFO", Boolean.FALSE);

        TupleSpace.appletEnvironment(true);

        try {

            // Threads are numbered consecutively starting from zero.
            int numThreads = NUM_THREADS;

            // Only thread number 0 is built, and it is never started; test() runs on the main
            // thread.
            Timer1 t = new Timer1( 0 );

            // Run the test in the current thread
            t.test();

            Debug.out( "That's all!" );
            // Exits only on success; if an exception is caught, main returns normally instead.
            System.exit(0);
        }
        catch (Exception e) {
            Debug.out(e);
        }
    }


    /**
     * Start the test by recording the system time in
     * milliseconds
     */
    private void startTest()
    {
        _startTime = System.currentTimeMillis();
    }

    /**
     * End the test by recording the system time in
     * milliseconds.  Print the its time.
     */
    private void endTest( String msg )
    {
        // Wall-clock milliseconds, so the result is only as fine as the system clock; a run faster
        // than a tick can print 0.
        long totaltime = System.currentTimeMillis() - _startTime;
        System.out.println(msg + " Time : " + totaltime );
    }

    /**
     * Pause the current thread for the amount of time in millis (pause time 
     * is  approximate).
     */
    private static void pause(int time)
    {
        try
        {
            Thread.sleep( time );
        }
        catch( Exception e )
        {
            ;
        }
    }

}
