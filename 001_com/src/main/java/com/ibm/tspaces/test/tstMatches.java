/*
 * Checks template matching by writing T1(5) and the nested T0(T1(5)) to a freshly cleared space
 * and reading them back. The reads use a typed template, a nested typed template and the stored
 * tuple itself as a template. Any mismatch exits with status 1. Finally it logs a tuple count
 * before cleaning up.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/**
 * The purpose of this test is to check template matching.
 *
 * t1 is T1(Integer) and t2 is T0(t1).
 *
 * The template T1(Number) must match t1, and the nested template
 * T0(T1(Number)) must match t2.
 */
public class tstMatches
   {
   int _counter = 0;
   static TupleSpace _ts = null;
   static String _tsServerName = "localhost";
   static String _tsName = "tstMatches";
   static final int DELAY = 1000;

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

      try
         {
         _ts = new TupleSpace(_tsName, _tsServerName);
         // Cleared first so only the tuples written here can match the templates.
         _ts.deleteAll();

         Tuple t1 = new Tuple("T1", new Integer(5));
         // A tuple nested as a field, so matching must work field by field inside it.
         Tuple t2 = new Tuple("T0", t1);

         _ts.write(t1);
         Debug.out("Wrote: " + t1);
         _ts.write(t2);
         Debug.out("Wrote: " + t2);

         // A field given only a class matches any value of that type; Integer 5 is a Number, so
         // this must match t1.
         Tuple template1 = new Tuple("T1", new Field(Number.class));
         // The same typed template nested inside T0, which must match t2.
         Tuple template2 = new Tuple("T0", template1);
         Tuple template3 = new Tuple("T0", template1);

         Tuple result = _ts.read(template1);
         Debug.out("result: " + result);
         if (result == null || !result.equals(t1))
            {
            Debug.out(0, "template=" + template1);
            Debug.out(0, "Result=" + result);
            Debug.out(0, "Test failed");
            System.exit(1);
            }

         result = _ts.read(template2);
         Debug.out("result: " + result);
         if (result == null || !result.equals(t2))
            {
            Debug.out(0, "template=" + template2);
            Debug.out(0, "Result=" + result);
            Debug.out(0, "Test failed");
            System.exit(1);
            }
         
         // An actual tuple with every value set, used as its own template; it must match the
         // identical stored t2.
         result = _ts.read(t2);
         Debug.out("result: " + result);
         if (result == null || !result.equals(t2))
            {
            Debug.out(0, "template=" + template1);
            Debug.out(0, "Result=" + result);
            Debug.out(0, "Test failed");
            System.exit(1);
            }

         
         // Two fields of type String form the template for the count below.
         Tuple scanall = new Tuple(
        		 new Field(String.class),
        		 new Field(String.class)
               );
         // The result of this read is not kept; only the count from countN is logged.
         _ts.multiRead(scanall);
         int count = _ts.countN(scanall);
         Debug.out("TS contains: " + count + " tuples");
         // Called after all reads and before the success message.
         TupleSpace.cleanup();

         Debug.out(0, "Test ran OK");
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
