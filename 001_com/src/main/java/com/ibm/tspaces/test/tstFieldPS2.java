/*
 * Runs a producer and a consumer on two threads against the same space name. Each thread opens its
 * own TupleSpace. With runtype 0, test1 empties the space and writes _num tuples keyed "Key0",
 * "Key1" and so on. Every tuple carries the same FieldPS-wrapped Hashtable and the string "f1",
 * and the producer slows down when the space holds more than two tuples. With runtype 1, test2
 * blocks on waitToTake for each key in turn and checks the third field. main sets _host and _num
 * from the arguments, starts both threads, joins them and exits.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.FieldPS;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Hashtable;

/**
 * This class is used as a test for the FieldPS class.
 */
public class tstFieldPS2 implements Runnable {

  static String _host = "localhost";
  String _tsname = "tstFieldPS2";
  int _runtype;
  /**
   * Static and public, so both threads read the same count that main sets from the command line.
   */
  public static int _num = 10;

  public tstFieldPS2(int runtype_) {
    _runtype = runtype_;
  }

  public void run() {
    // Runtype 0 produces, and any other value consumes.
    if (_runtype == 0) {
      test1();
    } else {
      test2();
    }
  }

  static Class hashtableClass;

  public void test1() {
    Tuple mytuple = null;
    try {
      Debug.out("Attempting to open Server "+_tsname+"@"+_host);
      TupleSpace ts = new TupleSpace(_tsname, _host);
      ts.deleteAll();

      // 1000 entries keyed by Integer. Each holds a long[1000] of which only the first 100 slots
      // are set to i*j; for example entry 3, slot 5 holds 15, and slots 100 to 999 stay 0.
      Hashtable hash = new Hashtable(1000);

      for (int i = 0; i < 1000; i++) {
        long[] bigArray = new long[1000];
        for (int j = 0; j < 100; j++)
          bigArray[j] = i*j;
        hash.put(new Integer(i), bigArray);
      }
      
      // One FieldPS holding the whole Hashtable is built once and placed in every tuple written
      // below.
      FieldPS f1 = new FieldPS((hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable")) : hashtableClass), hash);
      Debug.out(f1);

      for (int i = 0; i < _num; i++) {
        Tuple t1 = new Tuple("Key"+i, f1, "f1");

        ts.write(t1);
        Debug.out("Written: "+t1);
         
        int count = ts.countAll();
        // When more than two tuples are waiting, the producer sleeps 1000 ms after this write,
        // letting the consumer catch up.
        if (count > 2) Thread.sleep(1000);

      }
      
    } catch (Exception tse) {
      Debug.out(tse);
    }
  }

  static Class stringClass;

  public void test2() {
    Tuple mytuple = null;
    try {
      Debug.out("Attempting to open Server "+_tsname+"@"+_host);
      TupleSpace ts = new TupleSpace(_tsname, _host);

      for (int i = 0; i < _num; i++) {
        Tuple template =
         new Tuple(
           "Key"+i,
            new FieldPS((hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable")) : hashtableClass)),
              new Field(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass));
          
        // Blocks until a tuple with this exact key, a Hashtable-typed FieldPS and a String third
        // field is present. Keys are therefore taken strictly in order from 0 to _num-1.
        mytuple = ts.waitToTake(template);
        Debug.out("Taken: "+mytuple);

        Debug.asserted(mytuple != null, "-->> Test failed <<-- No object returned");
        if (mytuple != null) {
          Hashtable myObj = (Hashtable)((mytuple.getField(1)).getValue());
          String fname = (String)((mytuple.getField(2)).getValue());
          // Every written tuple carries "f1", so any other value in the third field fails the
          // assertion.
          Debug.asserted(fname.equals("f1"));
        } else {
          // A null take ends the whole program with status 1 without waiting for the producer.
          System.exit(1);
        }
      }

      // call TupleSpace.cleanup() to do any orderly garbage clean up
      TupleSpace.cleanup();
      Debug.out(0, "Test OK");
    } catch (TupleSpaceException tse) {
      Debug.out(tse);
    }
  }



  public static void main(String[] argv) {
    Debug.setAssert(true);
    try {
      if (argv.length > 0) {
        for (int i = 0; i < argv.length; i++) {
          if (argv[i].equals("-D")) {
            Debug.setDebugOn(true);
          } else if (argv[i].equals("-h")) {
            // Set the hostname to run the example from the command line
            _host = argv[++i];
          } else {
            try {
              // A numeric argument sets _num. Any other argument that is not -D or -h becomes the
              // host name.
              _num = Integer.parseInt(argv[i]);
            } catch (NumberFormatException nfe) {
              _host = argv[i];
            }
          }

        }
      }

      tstFieldPS2 test1 = new tstFieldPS2(0);
      tstFieldPS2 test2 = new tstFieldPS2(1);
      Thread t1 = new Thread(test1);
      Thread t2 = new Thread(test2);
      t1.start();
      t2.start();
      // main waits for both threads to finish before exiting with status 1.
      t1.join();
      t2.join();

      System.exit(1);
    } catch (Exception e) {
      Debug.out(e);
    }
  }

    /**
     * Converts ClassNotFoundException to NoClassDefFoundError so the cached class lookups can be
     * written as single expressions.
     */
    static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
