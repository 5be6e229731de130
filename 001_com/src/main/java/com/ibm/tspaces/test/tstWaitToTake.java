/*
 * Drives a TupleSpace server through three waitToTake scenarios and reports each result through
 * Debug output and assertions. main opens the space "mmdb" and writes num*numThreads tuples that
 * carry a large int-array field. It then starts threads that each block in waitToTake on an empty
 * template num times, so the space should be drained, and repeats this with the threads started
 * before the writes. Last, type-4 threads wait with a 5 second timeout on an empty space and must
 * get null, after which main writes tuples that nobody takes. Threads share the static _ts,
 * _starttime and _bigField, so main must set _ts before starting any thread.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.FieldPS;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

public class tstWaitToTake extends Thread
{

    /**
     * Number of waitToTake calls a type-0 thread makes; for type 4 it only appears in the thread
     * name.
     */
    int     _counter = 0;
    /**
     * Selects the scenario in run: 0 is a repeated blocking take, 4 is a single take with timeout,
     * and any other value does nothing.
     */
    int     _type = 0;
    static  TupleSpace _ts = null;
    /**
     * Set once at class load; the times printed in tuples and logs are measured from here.
     */
    static  long    _starttime = System.currentTimeMillis();
    /**
     * Shared large field added to every tuple main writes, so each write and take moves a sizable
     * payload; it stays null if construction fails.
     */
    static  Field   _bigField = null;
    static  Thread threads [] = null;

    public tstWaitToTake ( int type, int counter )
    {
        super ( "T"+type+"."+counter );
        _counter = counter;
        _type = type;
    }

    public void run ()
    {
        try
        {
            switch ( _type )
            {
                case 0:
                    // Empty template; main checks with countN on an empty tuple too, so the test
                    // relies on it matching every written tuple.
                    Tuple template0 = new Tuple ( );
                    for ( int i = 0; i < _counter; i++ )
                    {
                        Debug.out ( "Issue waitToTake for "+template0 );
                        Tuple wt0 = null;
                        try {
                          // An exception is only logged, which leaves wt0 null and ends the loop
                          // through the error branch below.
                          wt0 = _ts.waitToTake( template0 );
                        } catch (Exception e) { Debug.out(e); }
                        if ( wt0 == null )
                        {
                            Debug.out ( 0, "****** ERROR *********" );
                            Debug.out ( 0, "Wrong value returned from waitToTake" );
                            // Stops this thread early, so its remaining tuples stay in the space
                            // and main's later count assertion fails.
                            break;
                        }
                        Debug.out ( "waitToTake returned "+wt0+" time: "+wt0.getProcessTime() +
                                    " now: "+(System.currentTimeMillis()- _starttime) );
                    }
                    break;
                case 4:
                    Tuple template4 = new Tuple ( );
                    Debug.out ( "Issue waitToTake for "+template4+" with 5 second timeout" );
                    Tuple wt4 = null;
                    try {
                       // The timeout is 5000 ms, and main waits 6000 ms before writing anything,
                       // so this call should expire and return null.
                       wt4 = _ts.waitToTake( template4, 5000 );
                    } catch (Exception e) { Debug.out(e); }
                    Debug.out ( "waitToTake returned "+wt4 );
                    if ( wt4 != null )
                    {
                        Debug.out ( 0, "****** ERROR *********" );
                        Debug.out ( 0, "waitToTake with timeout should have returned null" );
                    }
                break;
                default:
            }
        }
        catch ( Exception tse )
        {
            Debug.out ( tse );
        }
        Debug.out ( "run() finished" );
    }


    public static void main ( String argv[] )
    {
        // With the default num of 2, each of the first two phases writes 5*2 = 10 tuples and each
        // thread takes 2 of them.
        int numThreads = 5; // number of threads to start
        String _host = "localhost";
        int num=2; // number of loops to perform
        boolean persistent = false;
        try
        {
            for (int i = 0; i < argv.length; i++)
            {
                if (argv[i].equals("-D"))
                {
                    Debug.setDebugOn(true);
                }
                else if (argv[i].equals("-h"))
                {
                    // If -h is the last argument, argv[i] throws and the outer catch logs it,
                    // keeping the settings parsed so far.
                    i++;
                    _host = argv[i];
                }
                else if (argv[i].equals("-p"))
                {
                  persistent = true;
                }
                else
                {
                   try
                   {
                       // A numeric argument sets the loop count; any other non-option text is
                       // taken as the host name.
                       num = Integer.parseInt ( argv[i] );
                   }
                   catch ( NumberFormatException nfe )
                   {
                       _host = argv[i];
                   }
                }
            }
        }
        catch (Exception e)
        {
            Debug.out (e);
        }
        
        // Fills 500000 ints with 0..499999 to give the shared field its size.
        int bigfield[] = new int[500000];
        
        for (int i = 0; i < bigfield.length; i++) {
          bigfield[i] = i;
        }
        
        try {
          _bigField = new FieldPS(bigfield);
        } catch (Exception e) { Debug.out(e); }

        int count = 0;
        Debug.setAssert(true);

        Debug.out ( "Threads = "+numThreads );
        try
        {
            ConfigTuple config = new ConfigTuple ();
            config.setOption ( "Persistence", Boolean.FALSE );
            _ts = new TupleSpace ( ("mmdb"), _host, config );
            // Clears leftovers from earlier runs so the counts below start from zero.
            _ts.deleteAll ();
            threads = new Thread [numThreads];
            Debug.out ( "Pause before start" );
            pause ( 5000 );
            for ( int i = 0; i < (num*numThreads); i++ )
            {
              Long now = new Long(System.currentTimeMillis() - _starttime);
              // Fields are the "test0" label, a Count field with index i, the write time relative
              // to _starttime, and the big field.
              Tuple t = new Tuple ( "test0",new Field ( "Count", new Integer(i) ), now, _bigField );
              Debug.out ( "Writing: "+t );
              _ts.write ( t );
            }
            Debug.out ( "wrote "+(num*numThreads)+ " tuples" );
            Debug.out ( "Start Threads to do WaitToTake" );
            for ( int i = 0; i < numThreads; i++ )
            {
               // numThreads threads taking num tuples each exactly matches the num*numThreads
               // tuples just written.
               threads[i] = new tstWaitToTake ( 0, num );
               threads[i].start ();
            }
            // Wait for all the threads to terminate
            for (int i = 0; i < numThreads; i++)
            {
                // Joining before counting ensures every take has returned.
                threads[i].join();
            }
            Debug.out ( "Pause after write/take" );
            pause ( 15000 );
            count = _ts.countN ( new Tuple() );
            // Zero remaining tuples shows every written tuple was taken once.
            Debug.asserted ( count == 0 );
            Debug.out ( 0, "Write followed by WaitToTake.  Test OK" );
            Debug.out ( "Start Threads that will do WaitToTake" );
            for ( int i = 0; i < numThreads; i++ )
            {
               threads[i] = new tstWaitToTake(0, num );
               threads[i].start ();
            }
            // Gives the new threads time to block in waitToTake before the writes begin, so this
            // phase tests take-then-write.
            pause ( 1000 );
            Debug.out ( "write "+(num*numThreads)+" tuples" );
            for ( int i = 0; i < (num*numThreads); i++ )
            {
              Long now = new Long(System.currentTimeMillis() - _starttime);
              Tuple t = new Tuple ( "test0",new Field ( "Count", new Integer(i) ), now, _bigField );
              Debug.out ( "Writing: "+t );
              _ts.write ( t );
            }
            for (int i = 0; i < numThreads; i++)
            {
                threads[i].join();
            }
            count = _ts.countAll ( );
            Debug.asserted ( count == 0 );
            Debug.out ( 0, "WaitToTake followed by Write.  Test OK." );
            for ( int i = 0; i < numThreads; i++ )
            {
               // The counter i only makes the thread names distinct for type 4.
               threads[i] = new tstWaitToTake ( 4, i );
               threads[i].start ();
            }
            // Waiting 6 s, past the 5 s timeout, means the writes below should find no waiter.
            pause ( 6000 );
            for ( int i = 0; i < numThreads; i++ )
            {
                _ts.write ( "test4", new Field ( "Count", new Integer(i) ) );
            }
            count = _ts.countAll ( );
            // A count of numThreads shows none of the timed-out waits consumed a tuple.
            Debug.asserted ( count == numThreads );
            Debug.out ( 0, "WaitToTake with timeout is OK." );
            _ts.deleteAll ( );
            count = _ts.countAll ();
            Tuple contents = _ts.readAll ();
            Debug.out ( "TupleSpace contains: "+contents );
            // Success requires deleteAll to have emptied the space; otherwise the remaining
            // contents are logged.
            if ( count == 0 )
            {
                Debug.out( 0, "Main finished successfully" );
            }
            else
            {
                Debug.out( 0, "******** Test failed ******" );
                Debug.out ( 0, "TupleSpace contains: "+contents );
                Debug.out( 0, "Rerun with -D specified" );
            }
        }
        catch (Exception e)
        {
            Debug.out ( 0, e );
        }
    }

    public static void pause ( int time )
    {
        // Interruption is ignored, so the pause may end early.
        try { Thread.sleep ( time ); }
        catch (InterruptedException inte)
        {
        }
    }

}
