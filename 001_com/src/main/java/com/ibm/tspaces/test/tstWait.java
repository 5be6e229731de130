/*
 * Tests waitToTake on the space "testing" with five threads whose roles depend on their index.
 * T0's blocking take is interrupted by T1, T2's take is served by T3's write, and T4's take with a
 * 5 second timeout finds nothing. main empties the space, starts and joins the threads, waits 5
 * seconds and passes only if exactly one tuple remains. The threads share the static space and
 * thread array, and the pauses set the order of their steps.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceCommunicationException;
import com.ibm.tspaces.TupleSpaceException;

/**
 * This class is a test of waitToTake 
 */

public class tstWait extends Thread
{    
    /**
     * Picks this thread's role in run() and forms its name.
     */
    int _counter = 0;
    static TupleSpace _ts = null;
    static final int numThreads = 5;
    /**
     * main fills each slot before starting that thread, so T1 can reach threads[0] to interrupt
     * it.
     */
    static Thread threads[];


    public tstWait(int counter)
    {
        // my name
        super("T"+counter);
        _counter = counter;
    }
    
    public void run()
    {
        try
        {
            switch(_counter)
            {
            case 0:
                // waitToTake that gets interrupted by T1
                
                Tuple template2 = new Tuple("test1");
                Debug.out("Issue waitToTake for " + template2);
                Tuple wt2 = null;
                try
                {
                    // Expected to be cut short by T1's interrupt about 3 seconds in; success is
                    // wt2 staying null, whether a communication exception or another exception
                    // ends the wait.
                    wt2 = _ts.waitToTake(template2);
                }
                catch(TupleSpaceCommunicationException tsce)
                {
                    Debug.out(0, "Expecting TimeOut Exception:");
                    Debug.out(tsce.getMessage());
                } catch (Exception e)
                {
                    Debug.out(e);
                }
                Debug.out("waitToTake returned " + wt2);
                if (wt2 != null)
                { 
                    Debug.out(0, "****** ERROR *********");
                    Debug.out(0, "Wrong value returned from waitToTake");
                }
                
                break;
            case 1:
                // Pause, Interupt thread T0 and then write test1
                pause(3000);
                Debug.out(0, "Interupt Thread T0");
                // The 2 second pause lets T0's wait end before test1 is written, so test1 stays in
                // the space as the one tuple main expects to count.
                threads[0].interrupt();
                pause(2000);
                Tuple test1 = new Tuple("test1");
                
                _ts.write(test1);
                Debug.out("Wrote " + test1);
                break;
            case 2:
                // (waitToTake) conversation beginning...
                Tuple template1 = new Tuple("test3");
                Debug.out("Issue waitToTake for " + template1);
                Tuple wt1 = null;
                try
                {
                    // Whether T3's write comes before or after this call, the take either finds
                    // test3 or blocks until it arrives, so null here is an error.
                    wt1 = _ts.waitToTake(template1);
                }
                catch (Exception e)
                {
                    Debug.out(e);
                }
                Debug.out("waitToTake returned " + wt1);
                if (wt1 == null)
                { 
                    Debug.out(0, "****** ERROR *********");
                    Debug.out(0, "Wrong value returned from waitToTake");
                }   
                break;
            case 3:
                Tuple test3 = new Tuple("test3");
                _ts.write(test3);
                Debug.out("Wrote " + test3);
                break;
            case 4:
                // Timeout conversation
                // Pause for 5 seconds
                pause(5000);
                
                Tuple template4 = new Tuple("test4");
                Debug.out(0, "Issue waitToTake (with 5 second timeout) Template=" + template4);
                SuperTuple wt4 = null;
                try
                {
                    // No thread writes "test4", so the call should give up after the timeout and
                    // return null; a tuple here is an error.
                    wt4 =_ts.waitToTake(template4, 5000L);
                }
                catch (Exception e)
                {
                    Debug.out(e);
                }
                Debug.out(0, "waitToTake returned " + wt4);
                if (wt4 != null)
                { 
                    Debug.out(0, "****** ERROR *********");
                    Debug.out(0, "Wrong value returned from waitToTake");
                }   
                break;
            }


        }
        catch (TupleSpaceException tse)
             {
                 Debug.out(tse);
             }
             Debug.out("run() finished");
    }
          
    
    public static void main(String[] argv)
    {      
        if (argv.length>0 && argv[0].equals("-D"))
            Debug.setDebugOn(true);
        
        
        try
        {       
            _ts = new TupleSpace("testing");
            
            // Removes tuples from earlier runs so the final count sees only this run's tuples.
            _ts.deleteAll();
            
            threads = new Thread[numThreads];
            
            for(int i=0; i<numThreads;i++)
            {           
                threads[i] = new tstWait(i);
                threads[i].start();  
            }
            
            // Be sure all threads are complete before we go on.
            for(int i=0; i<numThreads; i++)
            {
                // T4 alone takes about 10 seconds, a 5 second pause plus the 5 second timeout, so
                // these joins last at least that long.
                threads[i].join();
            }     

            // five seconds later
            pause(5000);
            
            // The expected count is 1: test3 is taken by T2 and test4 is never written, so only
            // test1 should remain.
            int count           = _ts.countN(new Tuple());
            Tuple contents  = _ts.multiRead(new Tuple());
            Debug.out("TupleSpace contains: " + contents);
            
            boolean success = true;
            if (count != 1)
                success = false;

            if (success)
               Debug.out(0, "Main finished successfully");
            else
            {
               Debug.out(0, "******** Test failed ******");
               Debug.out(0, "TupleSpace contains: " + contents);
               Debug.out(0, "Rerun with -D specified");
            }
            
        }       
        catch(Exception e)
            {
                Debug.out(0, e);
            }    
        
        Debug.prompt("Verify that waitToTake was purged at server. Y/N", "Y");
    }
    
    /**
     * InterruptedException is swallowed, so an interrupted pause returns early without notice.
     */
    public static void pause(int time)
    {
         try
         {
             Thread.sleep(time);
         }
         catch(InterruptedException inte)
         {}
    }
}
