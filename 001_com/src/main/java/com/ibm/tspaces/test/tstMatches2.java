package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import java.io.Serializable;

/**
 * The purpose of this test is to check matching of tuple subclasses.
 *
 * A MyTuple1, a MyTuple2 and a plain Tuple are written to the space.
 * Then multiRead is done with empty MyTuple1, MyTuple2, MyTuple and
 * MyTuple3 templates, and the number of fields in each result is
 * checked.
 */

public class tstMatches2 implements Serializable
   {
   static TupleSpace _ts = null;
   static String _tsServerName = "localhost";
   /**
    * Same default space name as tstMatches. Each test deletes everything in that space before it
    * starts.
    */
   static String _tsName = "tstMatches";
   static final int DELAY = 1000;

   /**
    * The whole test runs in this constructor; main only creates an instance.
    */
   public tstMatches2()
      {
      try
         {
         _ts = new TupleSpace(_tsName, _tsServerName);
         // After this, the space holds only the three tuples written below, so each expected count
         // is exact.
         _ts.deleteAll();

         MyTuple1 t1 = new MyTuple1("MyTuple1");
         MyTuple2 t2 = new MyTuple2("MyTuple2");
         Tuple t3 = new Tuple("Tuple");

         _ts.write(t1);
         Debug.out("Wrote: " + t1);

         _ts.write(t2);
         Debug.out("Wrote: " + t2);

         _ts.write(t3);
         Debug.out("Wrote: " + t3);

         MyTuple1 template1 = new MyTuple1();
         MyTuple2 template2 = new MyTuple2();
         MyTuple template3 = new MyTuple();
         MyTuple3 template4 = new MyTuple3();

         // Each check compares the number of fields in the multiRead result: 1 for MyTuple1, 1 for
         // MyTuple2, 2 for MyTuple and 3 for MyTuple3.
         Tuple result = _ts.multiRead(template1);
         Debug.out("result: " + result);
         if (result == null || result.numberOfFields() != 1 )
            {
            Debug.out(0, "template=" + template1);
            Debug.out(0, "Result=" + result);
            Debug.out(0, "Test failed");
            System.exit(1);
            }

         result = _ts.multiRead(template2);
         Debug.out("result: " + result);
         if (result == null || result.numberOfFields() != 1)
            {
            Debug.out(0, "template=" + template2);
            Debug.out(0, "Result=" + result);
            Debug.out(0, "Test failed");
            System.exit(1);
            }

         result = _ts.multiRead(template3);
         Debug.out("result: " + result);
         if (result == null || result.numberOfFields() != 2)
            {
            Debug.out(0, "template=" + template3);
            Debug.out(0, "Result=" + result);
            Debug.out(0, "Test failed");
            System.exit(1);
            }


         result = _ts.multiRead(template4);
         Debug.out("result: " + result);
         if (result == null || result.numberOfFields() != 3)
            {
            Debug.out(0, "template=" + template4);
            Debug.out(0, "Result=" + result);
            Debug.out(0, "Test failed");
            System.exit(1);
            }
         // Reached only when all four checks pass. Any failed check exits with status 1 first.
         TupleSpace.cleanup();

         Debug.out(0, "Test ran OK");
         }

      catch (Exception e)
         {
         Debug.out(0, e);
         System.exit(1);
         }

      }

   public static void main(String[] argv)
      {
      _tsServerName = "localhost";

      for (int i=0; i<argv.length; i++)
         {
         if (argv[i].equals("-D"))
           { Debug.setDebugOn(true);}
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
           {System.out.println("Usage:  tstMatches [-D] [-h tsHost] ");}
         }

      // Exceptions in the test are caught and logged by the constructor, which then exits with
      // status 1, so main returns normally only when every check passes.
      tstMatches2 tm = new tstMatches2();

      }
   }
