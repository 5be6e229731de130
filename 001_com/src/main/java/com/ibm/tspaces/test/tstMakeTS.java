/*
 * Checks that several threads can open a tuple space with the same name on the same server at the
 * same time. main reads the options, starts four threads that each construct a TupleSpace for that
 * name and log the result or the exception, then joins them all.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * This test creates several threads, all of which attempt to 
 * open or create a tuple space with the same name.
 */
public class tstMakeTS extends Thread
{
   static String _tsServerName = "localhost";
   static String _tsName       = "tstMakeTS1";
   int _counter = 0;

   tstMakeTS(int counter)
   {
      // The thread is named "T" plus its number, so log lines can be told apart.
      super("T" + counter);
      _counter = counter;        
   }
   
   public void run()
   {
      TupleSpace ts = null;
      Transaction trans = new Transaction();

      try
      {
         // All threads race on this constructor with the same space name and server.
         ts = new TupleSpace(_tsName, _tsServerName); 
         Debug.out("Space accessed: " + ts);
      } 
      catch (TupleSpaceException tse)
      {
         Debug.out(tse);
      }

      Debug.out("run() finished");
   }

   public static void main(String[] argv)
   {
      // Fixed at four; no option changes it.
      int numThreads = 4;
      for (int i = 0; i < argv.length; i++)
      {
         if (argv[i].equals("-D"))
         {
            Debug.setDebugOn(true);
         }
         else if (argv[i].equals("-h"))
         {
            i++;
            _tsServerName = argv[i];
         }
         else if (argv[i].equals("-n"))
         {
            i++;
            _tsName = argv[i];
         }
         else
         {
            // Unknown arguments only print usage; parsing continues and the test still runs.
            System.out.println("Usage:  tstMakeTS [-D] [-h tsHost] [-n spacename] ");
         }
      }
      
      try
      {
         tstMakeTS threads[] = new tstMakeTS[numThreads];
         for (int i = 0; i < numThreads; i++)
         {
            threads[i] = new tstMakeTS(i);
            threads[i].start();
         }
         for (int i = 0; i < numThreads; i++)
         {
            threads[i].join();
         }

      }
      
      catch (Exception e)
      {
         Debug.out(0, e);
      }
   }
 
   public static void pause(int time)
   {
     try
     { Thread.sleep(time); } 
     catch(InterruptedException inte)
     { }
     
   }
}
