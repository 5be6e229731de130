/*
 * Runs a multi-threaded stress test of transactions and tuple updates against a tuple space
 * server. main clears the space, writes a lock tuple and an update tuple, and hands both TupleIDs
 * to each thread. Each thread, once per iteration and inside its own transaction, overwrites the
 * lock tuple, reads the update tuple, checks its own counter field against the iteration number,
 * and writes the counter back one higher. The update tuple holds a flag string at field 0, the
 * last writer's thread number at field 1, and one counter per thread from field 2 on.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * This class is a test of the lock and update features.
 * 
 * Each thread, inside a transaction, updates the shared lock tuple
 * with its thread number and iteration count, then reads the shared
 * update tuple, checks its own counter field and writes it back
 * incremented.
 *
 **/
public class tstLockReadUpdate extends Thread
   {

   /** how many threads to use. **/
   static int _numThreads = 2;
   
   /** how many times to run. **/
   static int _iterationCount = 1000;
  
   /** Thread number used by run(). **/
   int _threadNumber = 0;
   
   /** tuple space name **/
   static String _tsName = "LockTestSpace";
   
   /** tuple space server hostname  **/
   static String _host = "localhost";
   
   /** So all threads have access to the tuple id. **/
   TupleID _updateTid = null;
   
   /** So all threads have access to the tuple id. **/
   TupleID _lockTid = null;

   static final String  CLASSNAME = "tstLockReadUpdate";
   
   /**
    * Both TupleIDs come from main's writes, so every thread addresses the same two stored tuples.
    */
   tstLockReadUpdate(int threadNumber_, TupleID lockTid_, TupleID updateTid_)
   {
     _threadNumber = threadNumber_;
     _updateTid = updateTid_;
     _lockTid = lockTid_;
   }
   
   
   public void run()
   {
      try
      {
         // Exceptions from doTest are only logged, so one failing thread does not stop the others
         // or the join in main.
         doTest(_threadNumber);
      }
      catch (Exception e)
      {
         Debug.out(0, e);
      }
      
      Debug.out(0, "run() finished");
   }
   
   
   public static void usage()
   {
     println("** Command line parameters:");
     println("**");
     println("**  java com.ibm.spaces.test.tstLockReadUpdate [options]");
     println("**    -host hostname   Host name for server (localhost)");
     println("**                     (Default is localhost) ");
     println("**    -C count         Iteration count (default 1000).");
     println("**    -3               Use 3 threads rather than two.");
     println("**    -4               Use 4 threads rather than two.");
     println("**    -5               Use 5 threads rather than two.");
     println("**    -D               Turn on Debug statements.");
     println("**    -h               Help.  Print this msg.");
   }
   
   private static void println(String msg)
   {
       System.out.println(msg);
   }
   

   private static void pause(int time_)
   {
      try
      { Thread.sleep(time_); }
      catch(Exception e)
      { }
   }
   
   

   /**
    * Each thread owns the counter at field index_ + 2 and is the only writer of it, so after i
    * committed iterations that counter must equal i. A TupleSpaceException aborts the transaction
    * and repeats the iteration, up to maxErrors failures in total. Any other exception, or more
    * failures than that, aborts and ends the thread.
    */
   private void doTest(int index_)
   {
     final  String methodName = "tstLockReadUpdate.doTest()";    

      Debug.proc(methodName,
                 "Access Space@Server " + _tsName + "@" + _host);
             
      final int lkThrdFld = 1;
      final int lkCntFld = 2;
      int threadNameField = 1;
      // Counts failures over the whole run, not per iteration, because it is never reset after a
      // success.
      int errorCount = 0; 
      int maxErrors = 10;  
      // Created before the outer try so the outer catch blocks always have a transaction to abort,
      // even if opening the space fails.
      Transaction trans = new Transaction();

      try
      {
         int i = 0;     

         TupleSpace ts = new TupleSpace(_tsName, _host);
         
         // A local three-field tuple ("LOCK", thread, iteration) that is reused and whose values
         // are replaced before each update of the shared lock tuple.
         Tuple lockTuple = new Tuple("LOCK", new Integer(0), new Integer(0));

         int val = 0;
         // Skips the flag field and the last-writer field: thread 0 uses field 2 and thread 1 uses
         // field 3.
         int fldNdx = index_ + 2;

         for (i = 0; i < _iterationCount; i++)
         {
            try
            {
               // A fresh transaction each iteration; the space must be added before beginTrans so
               // that the updates and the read below belong to it.
               trans = new Transaction();
               trans.addTupleSpace(ts);
               trans.beginTrans();

               // touch the lockTuple.
               lockTuple.getField(lkThrdFld).setValue(new Integer(index_));
               // Writing the stored lock tuple first makes each iteration change that tuple inside
               // the transaction, ahead of the read-modify-write of the update tuple.
               lockTuple.getField(lkCntFld).setValue(new Integer(i));
               /** Do an update, rather than a read. **/
               ts.update(_lockTid, lockTuple);

              // Read by id inside the transaction so the value checked and incremented below is
              // the one this transaction updates.
              Tuple updateTuple = (Tuple) ts.readTupleById(_updateTid);
              String fieldCheck = (String)updateTuple.getField(0).getValue();
              Debug.msg(methodName, "Got update tuple:  First field is:" + fieldCheck);
              // Logs the whole update tuple only on iterations 0, 10, 20, … to keep output small.
              if (i % 10 == 0)
              {
                 Debug.out(0, "I(" + index_ + ") " + 
                             "UpdateTuple(" + 
                         stringUpdateTuple(updateTuple) + ")");
              }
              Field intField =  updateTuple.getField(fldNdx);
              val = ((Integer)intField.getValue()).intValue();
              
              // A mismatch means another thread's write or a lost update changed this thread's
              // counter; the test then ends the whole process, stopping all threads.
              if (i != val)
              {   // Bad.  This should not occur
                Debug.out(0, "Counter " + index_ + " does not match. " + val + 
                           "!=" + i);
                 System.exit(0);
              }

              val++;
              // The value stored is the already incremented val, so after iteration i the field
              // holds i + 1, which is what the check expects on the next iteration.
              updateTuple.getField(fldNdx).setValue(new Integer(val++));
              
              // record which thread did the update
              updateTuple.getField(threadNameField).setValue(new Integer(index_));

              // Do the update
              ts.update(_updateTid, updateTuple);
              // Commit ends the transaction that covers the lock-tuple update, the read and the
              // counter update.
              trans.commitTrans();
            }
            catch (TupleSpaceException tse) 
            { 
               errorCount++;
               if (errorCount <= maxErrors)
               {
                  Debug.error(methodName, 
                     "problems with transaction. Trying again.");
                  Debug.error(methodName, "Result of Abort(" +
                              abortTrans(trans) + ")");
                  // Decrementing i cancels the loop's increment, so the same iteration number is
                  // tried again and the counter check still lines up.
                  i--;  // Do this iteration again.
               }
               else
               {
                  Debug.error(methodName, 
                     "Too many errors.   Aborting.", tse);
                  Debug.error(methodName, "Result of Abort(" +
                              abortTrans(trans) + ")");
                  // Ends only this thread; the other threads keep running and main still joins
                  // them.
                  return;
               }
            }

            catch (Exception e)
            {
               Debug.error(methodName,
                  "General error for Thread(" + index_ + "). Aborting.");
               e.printStackTrace();
               Debug.error(methodName, "Result of Abort(" +
                              abortTrans(trans) + ")");
               return;
            }
         }
      }
      catch (TupleSpaceException tse)
      {
         Debug.error(methodName,"Error:", tse);
         Debug.error(methodName, "Result of Abort(" +
                              abortTrans(trans) + ")");
      }

      catch (Exception e)
      {
            Debug.error(methodName, 
                        "General error for Thread(" + index_ + "). Aborting.");
            e.printStackTrace();
            Debug.error(methodName, "Result of Abort(" +
                              abortTrans(trans) + ")");
      }
   }

   /**
    *  abortTrans.
    *  This method aborts a transaction.
    *
    *  @return "success", "TSpacesFailure" or "GeneralFailure".
    */
   private String abortTrans(Transaction trans_)
   {
      // Never throws: any abort failure is logged and reported in the returned string, which
      // callers put into their error messages.
      final String methodName = "tstLockReadUpdate.abortTrans()";
      Debug.proc(methodName, "Enter with Trans(" + trans_ + ")");
      String result = "success";

      try
      { trans_.abortTrans(); }
      catch (TupleSpaceException tse)
      {
         Debug.msg(methodName, "TSpaces Abort Transaction failure", tse);
         tse.printStackTrace();
         result = "TSpacesFailure";
      }
      catch (Exception e)
      {
         Debug.msg(methodName, "General failure during Abort Trans", e);
         e.printStackTrace();
         result = "GeneralFailure";
      }

      return result;
   }
  
   /**
    * Builds a one-line view of the update tuple, e.g. for two threads: "flag(Update)  Thread(1)
    * fld[1](5) fld[2](4) ", where fld[n] is the counter of thread n-1. Field 0 must be a String
    * and every later field an Integer; on a TupleSpaceException the text built so far is returned.
    */
   private String stringUpdateTuple(Tuple tuple_)
   {
    final String methodName = "tstLockReadUpdate.stringUpdateTuple()";    
    StringBuffer sb = new StringBuffer(128);
    Integer integerValue = null;
    String stringValue = null;
    // Always true here, so only the first branch is taken.
    boolean newMethod = true;
    
     try
     {
        if (newMethod)
        {
           int fieldCount = tuple_.numberOfFields();
           for (int i = 0 ; i < fieldCount; i++)
           {
              if (i == 0)
              {
                 stringValue = (String)tuple_.getField(i).getValue();
                 sb.append( "flag(" +stringValue + ") ");
              }
              else
              {
                 integerValue = (Integer)tuple_.getField(i).getValue();
                 if (i == 1)
                   sb.append(" Thread(" +integerValue.intValue() + ") ");
                 else
                    sb.append("fld[" + (i-1) + "](" + integerValue.intValue() + 
                              ") ");
              }
           }
        }
        else
        {
           int fieldCount = tuple_.numberOfFields();
           for (int i = 0 ; i < fieldCount; i++)
           {
              if (i == 0)
              {
                 stringValue = (String)tuple_.getField(i).getValue();
                 sb.append( "fld(" + i + ") val(" +stringValue + ") ");
              }
              else
              {
                 integerValue = (Integer)tuple_.getField(i).getValue();
                 sb.append("fld(" + i + ") val(" +integerValue.intValue() + 
                           ") ");
              }
           }
        }
     }
     catch (TupleSpaceException tse)
     {
        Debug.error(methodName, "Error looking at tuple", tse);
     }
     
     return(sb.toString());
   }
   
   /**
    * makeUpdateTuple. This creates the "Update" tuple with a field
    * for the number of the last updating thread followed by one
    * counter field per thread.
    * Returns null for an unsupported thread count.
    */
   private static Tuple makeUpdateTuple(int threadCount_ )
   {
      final String methodName="tstLockReadUpdate.makeUpdateTuple()";
      Tuple updateTuple = null;
        
      try
      {
         // The tuple has threadCount_ + 2 fields: the "Update" flag, the last-writer number, then
         // one zeroed counter per thread. Only 2 to 5 threads are handled; any other count leaves
         // the tuple null.
         switch (threadCount_)
         {
            case 2:
             updateTuple = new Tuple("Update",new Integer(0),new Integer(0),new Integer(0));
            break;
            case 3:
             updateTuple = new Tuple("Update",new Integer(0),new Integer(0),new Integer(0),new Integer(0));  
            break;
            case 4:
             updateTuple = new Tuple("Update",new Integer(0),new Integer(0),new Integer(0),new Integer(0),new Integer(0));
            break;
            case 5:
               updateTuple = new Tuple("Update",new Integer(0),new Integer(0),new Integer(0),new Integer(0),new Integer(0),new Integer(0));  
             break;           
            default:
            break;

         }
         return(updateTuple);
      }
      catch (TupleSpaceException tse)
      {
         Debug.error(methodName, "Error on updateTuple create.");
      }
      

     return(null);      
   }
   
   public static void main(String[] argv)
   {
      String methodName = CLASSNAME+".main()";

      try
      {
         // Options are read left to right; a later -3/-4/-5 overrides an earlier one, and any
         // other argument starting with "-" (including -h) prints usage and returns.
         for (int i=0; i<argv.length; i++)
         {
            if (argv[i].equals("?"))
            {
               usage();
               return;
            }
            else if (argv[i].equalsIgnoreCase("-d"))
            {
               Debug.setDebugOn(true);
	       // Turns on debug output at each level from 0 to 5, on top of the general switch above.
	       Debug.setDebugOn(0, true);
	       Debug.setDebugOn(1, true);
	       Debug.setDebugOn(2, true);
     	       Debug.setDebugOn(3, true);
	       Debug.setDebugOn(4, true);
	       Debug.setDebugOn(5, true);
               Debug.out(0, "Turning DEBUG ON for ALL Levels");
            }
            else if (argv[i].equalsIgnoreCase("-host"))
            {
               i++;
               _host = argv[i];
            }

            else if (argv[i].equalsIgnoreCase("-c"))
            {
               if (i+1 < argv.length)
               {
                  i++;
                  int tempCount = Integer.parseInt(argv[i]);

                  // Counts outside 1 to 999999 are ignored and the default of 1000 stays.
                  if (tempCount > 0 && tempCount < 1000000)
                  {
                     _iterationCount = tempCount;
                  }
               }
            }

            else if (argv[i].equals("-3"))
            {
               _numThreads = 3; 
            }
            else if (argv[i].equals("-4"))
            {
               _numThreads = 4; 
            }
            else if (argv[i].equals("-5"))
            {
               _numThreads = 5; 
            }
            
            else if (argv[i].startsWith("-"))
            {
               usage();
               return;
            }
           
         }
      }
      catch (Exception e)
      {
         Debug.error("main", "General Problems", e);
      }
      
      try
      {

         Debug.out("Start test");


         Tuple lockTuple = new Tuple("LOCK");
         // Put one field in the tuple for every thread 
         
         Tuple updateTuple = makeUpdateTuple(_numThreads);
         // Only reached with a null tuple if the thread count is outside 2 to 5; the test then
         // stops.
         if (updateTuple == null)
         {
            Debug.error(methodName, "Problems making the update tuple");
            System.exit(0);
         }
         
         TupleSpace ts = new TupleSpace(_tsName, _host);
         // Clears tuples left by earlier runs so the counters start at zero.
         ts.deleteAll();
         // The TupleIDs returned by write are how the threads find these tuples; no template
         // matching is used afterwards.
         TupleID lockTid = ts.write(lockTuple);
         TupleID updateTid = ts.write(updateTuple);

         Thread threads[] = new Thread[_numThreads];

         // Create all the thread objects.
         for (int i = 0; i < _numThreads; i++)
         {
            threads[i] = new tstLockReadUpdate(i, lockTid, updateTid);
            threads[i].start();
         }
         
         // wait on all the threads to die
         for (int i = 0; i < _numThreads; i++)
         {
            // Waits for every thread, so the success message is printed only after all threads
            // have ended.
            threads[i].join();
         }
   
         Debug.out(0, "tstLockReadUpdate sucessful");

         // Exits with status 0 after success and, because the counter check also exits with 0, in
         // both cases.
         System.exit(0);

      } 
      catch (Exception e)
      {
         Debug.out(e);
      }
   }
}
