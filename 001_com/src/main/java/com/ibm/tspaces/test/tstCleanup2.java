/*
 * Checks that a client recovers after its server stops and restarts. main sets one connection try
 * with a 10 second wait, exits if the server is down, and writes a "Marker" tuple into two spaces.
 * It starts one worker thread that blocks in waitToRead and reconnects after any
 * TupleSpaceException. The operator stops the server, which main detects by polling ts1's TSCmd
 * every 10 seconds, and then restarts it, which main detects by polling isActive. main then
 * reconnects both spaces, reads the markers back, and waits 50 seconds for the worker's restarted
 * wait to be checked by hand.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSCmd;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/*************************************************************************
 **  Cleanup command test.
 **       
 ************************************************************************/

public class tstCleanup2 implements Runnable, Callback {


   static long _startTime;
   static long _startMemory;

   static int  _num = 5;
   /**
    * -n replaces both names with suffixed forms; for example, -n foo gives foo_1 and foo_2.
    */
   static String _tsName1 = "tstCleanup2_1";
   static String _tsName2 = "tstCleanup2_2";

   //default hostname
   static String host = "localhost";

   /**
    * Role of run(): 0 blocks in waitToRead and reconnects on failure, 1 registers a Write event
    * through setupEvent, and other values do nothing.
    */
   int    _counter = 0;

   // --------------------------------------------------------------------------
   //
   //  Methods implements test
   //
   // --------------------------------------------------------------------------

   tstCleanup2(int counter) {
        _counter = counter;
   }

   
   /**********************************************************************
    * run.
    *
    *  waitToRead, eventRegister
    *  
    **********************************************************************/
   public void run() {

      TupleSpace ts0 = null;
      try {
        switch (_counter) {
        case 0:
            // test waitToRead in tsname1
            try {
               Debug.out("run() Thread 0 ");
               // create a tuplespace
               ts0 = new TupleSpace(_tsName1, host);
               // Only a "Wait" tuple matches this template, and main never writes one, so the
               // thread stays blocked until its connection is lost or another client writes such a
               // tuple.
               Tuple template    = new Tuple("Wait");
               // If for any reason, the connection goes away due to
               // tsServer closing or cleanup, we will reconnect and try again. 
               while (true) {
                 try {
                    Tuple read = ts0.waitToRead(template);
                    Debug.out(0,"*** Returned from waitToRead = "+read);
                    break;
                 } catch (TupleSpaceException se) {
                    Debug.out("Expected Exception = ", se);
                    // Try and reconnect
                    TSCmd newTSCmd = null;
                    // reconnect returns null while the server is unreachable, so this loop keeps
                    // retrying. It also resets the static wait time to 15 on each pass, which
                    // applies to every connection in the process.
                    while (newTSCmd == null) {
                       TupleSpace.setConnectionWaitTime(15);
                       newTSCmd = ts0.reconnect(); 
                    }
                    Debug.out(0,"reconnect() OK"); 
                 }
               }

            } catch (Exception e) {
                 Debug.out(e);
            }
           break;

        case 1:
          Debug.out("Thread 1"); 
          // test eventRegister 
          setupEvent(); 
         
            break;

        default:
        }

      } catch (Exception e) {
        Debug.out(0,e);
      }
      Debug.out("run() finished"); 
   }

   /**********************************************************************
    * call
    *
    *   Call back for notification of events. 
    *
    **********************************************************************/
   public boolean call(
         String eventName_,
         String tsName_,
         int    seq_,
         SuperTuple tuple_,
         boolean isException_) {

      try {

         Debug.out(0,"call(): "+eventName_+";"+tsName_+";"+seq_+";"+tuple_+";"+isException_);
         
         if (isException_) {
            // an exception occurred. Extract out the exception object and
            // Display it
            Throwable t = (Throwable) tuple_.getField(0).getValue();
            Debug.out(0,"Exception returned in callback.");
            Debug.out(0,t);
         }
      } catch (Exception e) {
         Debug.out(0,e);
      }
      // Returns false on every path.
      return false;
   }



   public static void usage()
   {

   System.out.println("** Command line parameters:");
   System.out.println("**");
   System.out.println("**  java com.ibm.tspaces.test.tstCleanup2 [options]");
   System.out.println("**    -h hostname      Host name for server (localhost)");
   System.out.println("**         If -h Local then run with Local server");
   System.out.println("**    -n tsname        Space Name");

   }


   /**
    * Exceptions are logged and not thrown back, so run() still reports that it finished.
    */
   private void setupEvent()
   {
        try {
           TupleSpace ts1 = new TupleSpace(_tsName2, host);

           Tuple template    = new Tuple();
            
           // event notification on write.
           ts1.eventRegister("Write", template, this, true);
        } catch (Exception e) {
          Debug.out(0,e);
        }
   }

 
   
   /**********************************************************************
    * Main
    *
    **********************************************************************/

   public static void main(String argv[])
   {
      try {
   
        for (int i=0;i<argv.length ; i++)
        {
	  if (argv[i].equals("?")) 
          {
             usage();
             return;
          }
          else
          if (argv[i].equals("-D")) {
            Debug.setDebugOn(true);
            TupleSpace.setDebug(true);
          }
          else
          if (argv[i].equals("-h"))
          {
           i++;
	   host = argv[i];
          }
          else
          if (argv[i].equals("-n"))
          {
           i++;
           String n = argv[i];
           _tsName1 = n+"_1";
           _tsName2 = n+"_2";
          }
          else 
          if (argv[i].startsWith("-")) {
            usage();
            return;
          }
        }
      } catch (Exception e) {
            Debug.out(e);
      }

      
      // Disable connection pooling.
      TupleSpace.setNewServerConnection(true); 
      // retry connection once
       TupleSpace.setConnectionTries(1);
      // wait for connection retry 10 sconds
       TupleSpace.setConnectionWaitTime(10);

      try {

         // Without an active server the test exits with code 1 before creating any space.
         if (!TupleSpace.isActive(host))
         {
            Debug.out(0, "**** TSpaces server on host: " + host + " is not active.");
            System.exit(1);
         }
      
        Debug.out("**** Start test tstCleanup2 ****");
        
        Tuple marker = new Tuple("Marker");
        Tuple read1;
        Tuple read2;
         
        // create a tuplespace
        TupleSpace ts1 = new TupleSpace(_tsName1, host);
        // The Tuple("Marker") template read after restart matches this write, showing whether the
        // space answers again on its new connection.
        ts1.write("Marker");

         com.ibm.tspaces.TSCmd tscmd1 = ts1.getTSCmd(); 
         Debug.out("space: "+ts1+" connection: " + tscmd1); 
        // create a second tuplespace
        TupleSpace ts2 = new TupleSpace(_tsName2, host);
        ts2.write("Marker");
        com.ibm.tspaces.TSCmd tscmd2 = ts2.getTSCmd(); 
        Debug.out("space: "+ts2+" connection: " + tscmd2); 

        // The bound of 1 starts only thread 0, the waitToRead worker.
        for (int i=0; i<1;i++){

         tstCleanup2 t = new tstCleanup2(i);
         Thread thread = new Thread(t,"T"+i);
         thread.start();
        }
        
        // The TSCmd is fetched again on each pass, and the loop ends only once isConnectionOK
        // reports the link broken.
        while (true) 
        {
         Debug.out(0,"OK,  Stop the server or break connection.  ");
         pause(10000);
         tscmd1 = ts1.getTSCmd(); 
         if (!tscmd1.isConnectionOK()) 
         {
            Debug.out(0,"Connection:= "+tscmd1+" is broken"); 
            break;
         }
        }
        while (true) 
        {
         Debug.out(0,"OK,  Restart the server.  ");
         pause(10000);
         if (TupleSpace.isActive(host)) 
         {
           Debug.out(0, "TSpaces server on host: " + host + " is active again.");
           break;
         }
        }
       
        // Each space reconnects before its read; an exception here skips to the outer catch, which
        // bypasses the verification wait, but "Test complete" is still logged.
        ts1.reconnect();
        read1 = ts1.read(marker);
        Debug.out("Restarted! read1 tuple = "+read1);
        ts2.reconnect();
        read2 = ts2.read(marker);
        Debug.out("Restarted! read2 tuple = "+read2);
        
         // Five pauses of 10 seconds give 50 seconds to check the worker's restarted waitToRead.
         for (int i=0; i<5;i++){
          Debug.out(0,"verify restarted eventRegister and waiToRead");
          pause(10000);
                    
         }
          
       } catch (Exception e){
           Debug.out(e);
       }
       Debug.out(0,"Test complete");
   }

   private static void pause(int time)
   {
     try {
       Thread.sleep(time);
     } catch (Exception pauseException) 
     {
       return;
     }

   }
}
