/*
 * Monitors client connections of a tuple-space server. main parses -h, builds the instance, which
 * opens the space "TS_Clients", and registers Write and Delete events on a match-all template. It
 * then sleeps in an endless loop so the callbacks keep arriving. call prints each Write as a
 * connect line and each Delete as a disconnect line, taking client address, port and user from the
 * event tuple.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.net.InetAddress;

/*************************************************************************
 **  Client Manager
 **       
 ************************************************************************/

public class tstClientManager  implements Callback {

   
   /**
    * Static and read by the constructor, so -h has to be parsed before the instance is created,
    * which main does.
    */
   private static String _host = "localhost";

   private TupleSpace _ts = null;

   private boolean  _done  = false;

   private SuperTuple   _tuple = null;

   private int _seqNum1 = 0;
   private int _seqNum2 = 0;
   private int _seqNum3 = 0;
   
   /**
    * If creating the space fails, the error is logged and _ts stays null; test() then throws a
    * NullPointerException, which its own catch logs.
    */
   public tstClientManager(){
     try{
       // create the space
       _ts = new TupleSpace("TS_Clients", _host);
     } catch (TupleSpaceException tse){
       Debug.out(tse);
     }
    }

    public void test() {
      try { 
        // create template that matches all tuples
        Tuple template = new Tuple();

        // Each registration returns a sequence number that is stored and logged; the same number
        // comes back as seqNum in call.
        _seqNum1 = _ts.eventRegister("Write", template, this);
        Debug.out("Event Registration . seqnum="+_seqNum1);
        _seqNum2 = _ts.eventRegister("Delete", template, this);
        Debug.out("Event Registration . seqnum="+_seqNum2);
      } catch(Exception e){
        Debug.out(e);
      }
   }
    
   
    public boolean call(String eventName,String tsName, int seqNum, SuperTuple  tuple,
                        boolean isException){

        try {
            
          Debug.out("call(): "+eventName+
                    ", TupleSpace = "+tsName+
                    ",Seq #="+seqNum+
                    ",Tuple="+tuple+
                    ", isException="+isException); 

          if(!isException) {
            // Tuple fields are read by position: 0 is the client address, 1 the port as Integer, 2
            // the server address and 4 the user. A cast failure here is a ClassCastException,
            // which the TupleSpaceException catch does not handle.
            InetAddress clientIP = (InetAddress)tuple.getField(0).getValue(); 
            Integer clientPort = (Integer)tuple.getField(1).getValue(); 
            InetAddress serverIP  = (InetAddress)tuple.getField(2).getValue(); 
            String user = (String)tuple.getField(4).getValue(); 
            String type = "Connect    ";
       
            // Delete events print as Disconnect, and every other event prints as Connect.
            if (eventName.equals("Delete"))  
            {
              type = "Disconnect ";
            } 
            System.out.println(type+clientIP+":"+clientPort+" user: "+user);
          } else {
             Debug.out("--->>>> Exception at Server <<<------");
             Debug.out(tuple);
          }
        } catch (TupleSpaceException tse) {
              
          Debug.out(tse);
        }
        return false;
    }

   public static void usage()
   {

   System.out.println("** Command line parameters:");
   System.out.println("**");
   System.out.println("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
   System.out.println("**    -h hostname      Host name for server (localhost)");
   System.out.println("**         If -h Local then run with Local server");
   System.out.println("**    ");

   }
 
   
   /**********************************************************************
    * Main
    *
    **********************************************************************/

   public static void main(String argv[])
   {
      Debug.setAssert(true);
      
      try {
   
        for (int i=0;i<argv.length ; i++)
        {
	  if (argv[i].equals("?")) 
          {
             usage();
             return;
          }
          else
          if (argv[i].equals("-D"))
            Debug.setDebugOn(true);
          else
          if (argv[i].equals("-h"))
          {
            _host = argv[++i];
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
      try {
        // create test class
       tstClientManager instance = new tstClientManager();
       
       // register for events.
       instance.test();
       // Keeps the process alive for callbacks; it ends only when killed or when the sleep throws.
       while(true){
         Thread.sleep(5000); 
      }

      } catch (Exception e){
        Debug.out(e);
      }
   }
     
}
