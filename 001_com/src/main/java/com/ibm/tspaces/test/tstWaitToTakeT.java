/*
 * Checks that waitToTake inside a transaction is undone or kept according to abort or commit. main
 * clears the space "tstWaitToTakeT" and starts numThreads threads whose type is their index.
 * Thread 0 takes "test0" and writes "test0X" in a transaction and commits; thread 1 takes "test1",
 * writes "test1X" and aborts. After a pause main writes one "test"+i tuple per thread, joins all
 * threads, and expects test0 gone with test0X present, and test1 back with test1X absent. Each
 * thread opens its own TupleSpace connection to the shared static _host.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;

public class tstWaitToTakeT extends Thread
{
    /**
     * Thread index, also used as the case in run: 0 commits, 1 aborts, and higher values do
     * nothing.
     */
    int     _type = 0;
    static  String _host = "localhost";
    static  long _starttime = System.currentTimeMillis ();
    static  Thread threads [] = null;

    public tstWaitToTakeT ( int type )
    {
        super ( "T"+type );
        _type = type;
    }

    public void run ()
    {
        try
        {
        TupleSpace ts0;
        Tuple template0;
        Transaction trans;
            switch ( _type )
            {
                case 0:
                    // The thread opens its own TupleSpace and adds it to a new Transaction, so the
                    // take and write below fall under that transaction.
                    ts0 = new TupleSpace ( ("tstWaitToTakeT"), _host );
                    template0 = new Tuple ( "test0" );
                    trans = new Transaction ();
                    trans.addTupleSpace ( ts0 );
                    Debug.out ( "Issue waitToTake for "+template0 );
                    Tuple wt0 = null;
                    try {
                        // beginTrans precedes waitToTake so the take itself belongs to the
                        // transaction.
                        trans.beginTrans();
                        wt0 = ts0.waitToTake(template0);
                        TupleID tid = ts0.write ( "test0X" );
                        Debug.out ( "Wrote TupleID: "+tid );
                        trans.commitTrans ();
                    } catch (Exception e) {
                        Debug.out(e);
                        // On any failure the transaction is aborted, so neither the take nor the
                        // write should remain.
                        trans.abortTrans();
                    }
                    if ( wt0 == null )
                    {
                        Debug.out ( 0, "****** ERROR *********" );
                        Debug.out ( 0, "waitToTake returned: "+wt0 );
                        break;
                    }
                    else
                    {
                        Debug.out ( "waitToTake returned "+wt0 );
                        break;
                    }
                case 1:
                    TupleSpace ts1 = new TupleSpace ( ("tstWaitToTakeT"), _host );
                    Tuple template1 = new Tuple ( "test1" );
                    Transaction trans1 = new Transaction ();
                    trans1.addTupleSpace ( ts1 );
                    Debug.out ( "Issue waitToTake for "+template1 );
                    Tuple wt1 = null;
                    try {
                       trans1.beginTrans();
                       // Exceptions here are only logged; the write and the abort below still run.
                       wt1 = ts1.waitToTake( template1 );
                    } catch (Exception e) { Debug.out(e); }
                    Debug.out ( "waitToTake returned "+wt1 );
                    // Written in the same transaction as the take, so the abort should undo both;
                    // main then expects test1 restored and no test1X.
                    TupleID tid = ts1.write ( "test1X" );
                    Debug.out ( "Wrote TupleID: "+tid );
                    trans1.abortTrans ();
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
        // Two threads by default, which covers both the commit and the abort case.
        int numThreads = 2; // default number of threads to start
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
                       // Here a numeric argument sets the thread count.
                       numThreads = Integer.parseInt ( argv[i] );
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
        
        Debug.setAssert(true);

        Debug.out ( "Threads = "+numThreads );
        try
        {
            ConfigTuple config = new ConfigTuple ();
            // Persistence follows the -p option.
            config.setOption ( "Persistence", new Boolean ( persistent ) );
            TupleSpace ts = new TupleSpace ( ("tstWaitToTakeT"), _host, config );
            ts.deleteAll ();
            threads = new Thread [numThreads];
            Debug.out ( "Start Threads to do WaitToTake" );
            for ( int i = 0; i < numThreads; i++ )
            {
               threads[i] = new tstWaitToTakeT ( i );
               threads[i].start ();
            }
            Debug.out ( "Issue MultiRead to space " );
            // multiRead on an empty template only confirms the space can be read; a null result is
            // logged and the test continues.
            Tuple read = ts.multiRead ( new Tuple( ) );
            if ( read == null )
                Debug.out ( 0, "Unable to read from space" );
            Debug.out ( "Pause after scheduling waittotake" );
            // Gives the threads time to block in waitToTake before their tuples are written.
            pause ( 5000 );
            Debug.out ( "write "+numThreads+" tuples" );
            for ( int i = 0; i < numThreads; i++ )
            {
              // Thread i waits for "test"+i, so each tuple wakes exactly one waiter; for threads 2
              // and up no waiter exists and the tuple stays.
              Tuple t = new Tuple ( ("test"+i) );
              Debug.out ( "Writing: "+t );
              ts.write ( t );
            }
            for (int i = 0; i < numThreads; i++)
            {
                threads[i].join();
            }
            int count0 = ts.countN ( new Tuple ( "test0" ));
            int count0x = ts.countN ( new Tuple ( "test0X" ));
            // After commit the taken tuple must be gone and the written "test0X" kept, so 0 and 1
            // are the expected counts.
            if ( count0 == 0 && count0x == 1 )
                Debug.out ( 0, "WaitToTake with Transaction Commit.  Test OK." );
            else
            { 
              Debug.out ( 0, "WaitToTake with Transaction Commit.  Test Test Failed." );
              // Exits with status 1 on the first failed check.
              System.exit (1);
            }
            int count1 = ts.countN ( new Tuple ( "test1" ));
            int count1x = ts.countN ( new Tuple ( "test1X" ));
            // After abort the taken tuple is restored and the write is undone, giving counts 1 and
            // 0.
            if ( count1 == 1 && count1x == 0 )
                Debug.out ( 0, "WaitToTake with Transaction ABORT.  Test OK." );
            else
            { 
              Debug.out ( 0, "WaitToTake with Transaction ABORT.  Test Test Failed." );
              System.exit (1);
            }
        }
        catch (Exception e)
        {
            Debug.out ( 0, e );
        }
    }

    public static void pause ( int time )
    {
        try { Thread.sleep ( time ); }
        catch (InterruptedException inte)
        {
        }
    }

}
