/*
 * Checks that TupleSpace.cleanup releases exactly the connection it is given. With connection
 * pooling turned off, main opens two spaces and calls cleanup on one, first by space and then by
 * its TSCmd; the cleaned handle must then throw while the other keeps working. Any unexpected
 * outcome exits with status 1. main then starts two worker threads that each open a space and
 * leave a pending request, one in waitToRead and one as an event registration. It issues a global
 * cleanup and waits 30 seconds so the server can be checked by hand before exiting 0.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSCmd;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceServerCloseException;

/*************************************************************************
 **  Cleanup command test.
 **       
 ************************************************************************/

public class tstCleanup implements Runnable, Callback {


   static long _startTime;
   static long _startMemory;

   static int  num = 5;
   /**
    * Base space name, set by -n; main appends "1" and "2" for the two spaces in the per-space
    * cleanup checks, and uses the bare name in the last round.
    */
   static String tsName = "space";

   //default hostname
   static String host = "localhost";

   /**
    * Selects the role run() plays: 0 blocks in waitToRead, 1 leaves a Write event registration,
    * and any other value does nothing.
    */
   int    _counter = 0;

   // --------------------------------------------------------------------------
   //
   //  Methods implements test
   //
   // --------------------------------------------------------------------------

   tstCleanup(int counter) {
        _counter = counter;
   }

   
   /**********************************************************************
    * run.
    *
    *  waitToRead, eventRegister
    *  
    **********************************************************************/
   public void run() {

      TupleSpace ts = null;
      try {
        switch (_counter) {
        case 0:
            // test waitToRead
            try {
               Debug.out("Thread 0");
               // create a tuplespace
               ts = new TupleSpace(tsName, host);
               Debug.out(0,"ts has connection = "+ts.getTSCmd().toString());
               Tuple template    = new Tuple();
               // Blocks until a tuple matches the empty template; the global cleanup in main is
               // expected to end the wait with TupleSpaceServerCloseException, which is logged as
               // expected rather than as an error.
               Tuple read =  ts.waitToRead(template);
               Debug.out(0,"Returned from waitToRead = "+read);
            } catch (TupleSpaceServerCloseException se) {
               Debug.out("Expected Exception = ", se);
            } catch (Exception e) {
                 Debug.out(e);
            }
            break;

        case 1:
            Debug.out("Thread 1"); 
             // create a tuplespace
             ts = new TupleSpace(tsName, host);
             Debug.out(0,"ts has connection = "+ts.getTSCmd().toString());
             // Registers this object as callback for Write events on the empty template; the
             // thread then finishes, but the registration remains open at the server for the
             // global cleanup to remove.
             Tuple template    = new Tuple();
            
             // event notify for all writes
             ts.eventRegister("Write", template, this, true);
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

         Debug.out("call(): "+eventName_+";"+tsName_+";"+seq_+";"+tuple_+";"+isException_);
         
         // For an exception event, field 0 of the tuple carries the Throwable; a different value
         // there raises ClassCastException, which the catch below logs.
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
      // Returns false on every path, including after a logged exception.
      return false;
   }



   public static void usage()
   {

   System.out.println("** Command line parameters:");
   System.out.println("**");
   System.out.println("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
   System.out.println("**    -h hostname      Host name for server (localhost)");
   System.out.println("**         If -h Local then run with Local server");
   System.out.println("**    -n tsname        Space Name");

   }
 
   
   /**********************************************************************
    * Main
    *
    **********************************************************************/

   public static void main(String argv[])
   {
      try {
   
        // -h and -n consume the next argument by advancing i; a missing value throws an index
        // exception that the catch below logs, and the test goes on with the options read so far.
        // "?" or an unknown dash option prints usage and returns, and other arguments are ignored.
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
	   tsName = argv[i];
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

      try {
        // Status and existence are only logged; the test continues whatever they return.
        Tuple result = TupleSpace.status(host);
        Debug.out("Status: "+result);

        boolean exists = TupleSpace.exists(tsName, host);
        Debug.out("Exists: "+exists);
 
        Debug.out("Start test tstCleanup2");
        
        // create a tuplespace
        TupleSpace ts1 = new TupleSpace(tsName+"1", host);
        Debug.out("ts1 has connection = "+ts1.getTSCmd().toString());
        // Both spaces are used once before any cleanup, so a later failure can be attributed to
        // the cleanup itself.
        ts1.deleteAll(); 

        // create a tuplespace
        TupleSpace ts2 = new TupleSpace(tsName+"2", host);
        Debug.out("ts2 has connection = "+ts2.getTSCmd().toString());
        ts2.deleteAll(); 

        // use tupleSpace instance specific cleanup
        TupleSpace.cleanup(ts1); 

        // this should be ok.
        try {
           // cleanup(ts1) must leave ts2's separate connection usable; any exception here ends the
           // run with exit code 1.
           ts2.deleteAll();
        } catch (Exception e) {
             Debug.out("Test failed. ", e);
             System.exit(1);
        }
        // This shoud throw an exception. 
        try {
           // ts1's connection was released, so this call must throw; reaching the next line counts
           // as failure.
           ts1.deleteAll();
           Debug.out(0,"Should have recived an exception after cleanup.");
           System.exit(1);
        } catch (Exception e) {
          Debug.out("OK: expected this exeption. "+e.getMessage());
        }
        
        // This shoud be ok.
         ts1 = new TupleSpace(tsName+"1", host);
         // A new TupleSpace for the same name opens a fresh connection, and deleteAll confirms it
         // works; its TSCmd is then used to check that cleanup by connection object invalidates
         // the space just like cleanup by space.
         ts1.deleteAll(); 
         // got new connection.
         TSCmd tscmd = ts1.getTSCmd();
         Debug.out("ts1 has connection = "+ts1.getTSCmd().toString());


         // use get tscmd instance specific cleanup
         TupleSpace.cleanup(tscmd); 

         // This shoud be ok.
         ts2.deleteAll();
        // This shoud throw an exception. 
        try {
           // After cleanup(tscmd) ts1 must fail exactly as it did after cleanup(ts1).
           ts1.deleteAll();
           System.out.println("Should have received an exception after cleanup.");
           System.exit(1);
        } catch (Exception e) {
          Debug.out("OK: "+e.getMessage());
        }

        // This shoud be ok.
         ts1 = new TupleSpace(tsName, host);
          // The last round reverses the roles: ts1, now opened on the bare name, must survive
          // while ts2 is cleaned up and must throw.
          ts1.deleteAll();
         // use get tupleSpace instance specific cleanup
         TupleSpace.cleanup(ts2); 

         // This shoud be ok.
         ts1.deleteAll();
         // This shoud throw an exception. 
        try {
           ts2.deleteAll();
           System.out.println("Should have received an exception after cleanup.");
           System.exit(1);
        } catch (Exception e) {
          Debug.out("OK: "+e.getMessage());
        }
    

        // We should verify that all connection threads terminate when cleaning
        // up.
        ts1 = new TupleSpace(tsName, host);
        // Add event
        for (int i=0; i<2;i++){

         // Counter 0 and 1 give one waitToRead thread and one event-registration thread, each
         // holding its own TupleSpace handle.
         tstCleanup t = new tstCleanup(i);
         Thread thread = new Thread(t,"T"+i);
         thread.start();
        }
        
        // wait for them to get going.
        pause(5000);
        Debug.out(0,"***********************************************");
        Debug.out(0,"** Issue global Cleanup **");
        Debug.out(0,"***********************************************"); 
        // Cleanup with no argument covers every connection of the process; the result is checked
        // by hand at the server during the 30 second pause, after which the process exits with
        // code 0.
        TupleSpace.cleanup();
        Debug.out(0,"OK,  You have 30 seconds to check cleanup at server");
        Debug.out(0,"OK,  Verify no remaining WaitToRead or EventRegistration");
        pause(30000);
        Debug.out(0,"Exiting");
        System.exit(0);
       } catch (Exception e){
           Debug.out(e);
       }
   }

   private static void pause(int time)
   {
     try {
       // An interrupted sleep ends the pause early without any report.
       Thread.sleep(time);
     } catch (Exception pauseException) 
     {
       return;
     }

   }
}
