package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Random;

/**
 *
 *    Run memleak1 which will write NUM tuples one per DELAY ms in one
 *    thread and take the tuples one per DELAY ms in another thread.
 *    Check the size of the memleak1 java process; it should stay
 *    stable and not keep increasing.
 */
 
public class memleak1 extends Thread
{  
    int _counter = 0;
          
    static TupleSpace _ts = null;
     static String host = "localhost";
     static String tsName = "memleak1";

    static Random _Random = new Random();
    /**
     * At one tuple per 1000 ms, 5000 tuples take about 83 minutes for the writer to finish.
     */
    final static int NUM   = 5000;
    final static int DELAY = 1000;

    /**
     * Thread constructor.  This initializes the name of the thread to
     * a particular number.
     */
    memleak1( int counter )   
    {
        super( "T"+counter );
   
        _counter = counter;
    }



    public void run()
    {
        TupleSpace ts = null;
        try
        {
            switch( _counter )
            {
                case 0: 
                    // THREAD 0   write NUM tuples  Key0-Key(NUM-1)
                    {
                        TupleSpace ts0;
                        ts0 = new TupleSpace(tsName, host);

                        for ( int i = 0; i < NUM; i++) {
                            Tuple write0 =
                                new Tuple();
                            write0.add(
                                new Field("Key"+i)); 
                            write0.add(
                                new Field("some random data "+i));
                            ts0.write(write0);
                            Debug.out("Wrote "+write0);
                            pause(DELAY);
                        }
                    }
                    break;
           
                case 1: 
                    // THREAD 1   take tuples as they come
                    {
                        TupleSpace ts1;
                        ts1 = new TupleSpace(tsName, host);
                        // allow thread 0 to write once
                        pause(DELAY);

                        // The taker never leaves this loop, so the join on thread 1 in main never
                        // returns; only an exception ends it.
                        while (true) {
                            Tuple template1 =
                                new Tuple(
                                    new Field(String.class), 
                                    new Field(String.class));
                            Tuple taken = ts1.take(template1);
                            Debug.out("Taken "+taken);
                            pause(DELAY);
                        }
                    }
            } // switch on _counter
        } // try 
        catch( TupleSpaceException tse )
        {
            Debug.out( 0, tse );
        }  

        Debug.out( "run() finished" );
    }



    public static void main (String[] argv)
    {
        // Threads are numbered consecutively starting from zero.

        int numThreads = 2;
        String tsServerName = "localhost";
        // The usage line is only printed; the program still runs with the default host and space
        // name.
        if ( argv.length == 0 )
            System.out.println("Usage:  memleak1 [-D] [-h tsHost] ");
        for ( int i = 0; i < argv.length; i++) {
            if ( argv[i].equals("-D") ) {
                Debug.setDebugOn(true);
            } else if ( argv[i].equals("-h") ){
                tsServerName = argv[++i];
            } else {
                // Any argument that is not an option becomes the space name, and a later one
                // overrides an earlier one.
                tsName = argv[i];
            }
        }
        host = tsServerName;
        try
        {
            // The space is cleared before the threads start, so the taker sees only tuples from
            // this run's writer.
            _ts = new TupleSpace(tsName, host);
            _ts.deleteAll();
            pause(DELAY);
             
            // Create and start the threads.
            memleak1 [] threads = new memleak1 [numThreads];
            for (int i=0; i<numThreads; i++) 
            {
                threads[i] = new memleak1( i );
                threads[i].start();
            }

            // Wait for all of the threads to finish.
            for (int i=0; i< numThreads; i++) {
                threads[i].join();
            }
            Tuple scanall =
                new Tuple(
                    new Field(String.class), 
                    new Field(String.class));
                  
             // The template is two String fields, the same shape the writer uses, so it counts the
             // tuples the taker has not yet removed.
             _ts.multiRead(scanall);    
             int count = _ts.countN(scanall);
            Debug.out( "TS contains: "+count+" tuples" );
             
            TupleSpace.cleanup();
            Debug.out( "Main finished" );
        }
        catch( Exception e )
        {
            Debug.out( 0, e );
        }
    }


    /**
     * Pause the current thread for the amount of time in millis (pause
     * time is approximate).
     */
    public static void pause(int time)
    {
        try
        {
            Thread.sleep( time );
        }
        catch( InterruptedException inte )
        {
            // This is okay.
        }
    }
}
