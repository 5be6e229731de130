/*
 * Compares the order in which matching tuples come back from two spaces, NonFIFO and FIFO, both
 * opened with persistence turned off. test() fills a space with string tuples, empties it, writes
 * Integer tuples 0 to _count-1 and logs each returned value in order. It does this with multiRead
 * and a single Integer-typed template. main parses the arguments, builds one ConfigTuple and runs
 * test() on the NonFIFO space. It then sets ResultOrderFIFO on the same config and runs test() on
 * the FIFO space.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;

public class tstFIFO {

  static long _startTime;
  static long _startMemory;
  static String _tsName = "space";
  static String _host = "localhost";
  static int _count=10;

  int _counter = 0;

  static Class integerClass;
  tstFIFO(int counter) {
    _counter=counter;
  }
  public static void test(TupleSpace ts) {
  try {
    // The Integer class is looked up once and cached in the static integerClass. The template's
    // one typed field matches any single-Integer tuple.
    Tuple template = new Tuple (new Field(integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass));
    Tuple t = null;
    for (int i =0; i< _count; i++) {
      ts.write("XXXXX");
    }
    // Clears the "XXXXX" tuples and anything else in the space, so the multiRead sees only the
    // integers written next.
    ts.deleteAll();
    for (int i =0; i< _count; i++) {
      t = new Tuple(new Integer(i));
      TupleID tid = ts.write(t);
      Debug.out("out: " + tid + " "+ t );
    }
    // The matches come back together in one Tuple, and the loop prints each of its fields' values
    // in the order returned.
    Tuple scan = ts.multiRead(template);
    for (int i =0; i< scan.numberOfFields(); i++) {
      Debug.out("read=" + scan.getField(i).getValue());
    }
  } catch (Exception e) {
    Debug.out(0, e);
  }
  }
  public static void usage(){
    System.out.println("** Command line parameters:");
    System.out.println("**");
    System.out.println("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
    System.out.println("**    -h hostname      Host name for server (localhost)");
    System.out.println("**         If -h Local then run with Local server");
    System.out.println("**    -n tsname        Space Name");
  }

  public static void main(String[] argv) {
    int numThreads = 2;
    ConfigTuple config = new ConfigTuple();
    boolean   persistent = true;
    try {
      //
      // Process the command line
      //
      for (int i=0; i<argv.length; i++) {
        if (argv[i].equals("?")) {
          usage(); return;
        } else if (argv[i].equals("-D")) {
          Debug.setDebugOn(true);
        } else if (argv[i].equals("-h"))       {
          _host = argv[++i];
        } else if (argv[i].startsWith("-")) {
          usage(); return;
        } else {
          // Any argument not starting with "-" is taken as _count. If it is not a number, the
          // catch below logs the error and the remaining arguments are skipped. config is then the
          // bare one from the start, without the Persistence option.
          _count=Integer.parseInt(argv[i]);
        }
      }
      config = new ConfigTuple();
      config.setOption("Persistence", Boolean.FALSE);
    } catch (Exception e) {
      Debug.out(e);
    }

    try {
      Debug.out("Access Space@Server NonFIFO@" + _host);
      TupleSpace ts1 = new TupleSpace("NonFIFO", _host, config);
      test(ts1);
      Debug.out("Access Space@Server FIFO@" + _host);
      // This mutates the config already passed to the NonFIFO space, so the FIFO space gets both
      // Persistence=false and ResultOrderFIFO.
      config.setOption("ResultOrderFIFO", Boolean.TRUE);
      TupleSpace ts2 = new TupleSpace("FIFO", _host, config);
      test (ts2);
      Debug.out(0,"Test successfull");
      System.exit(0);
    } catch (Exception e) {
      Debug.out(e);
    }
  }
  private static void pause(int time){
    try {
      Thread.sleep(time);
    } catch (Exception e) {}
  }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
     * lazy-cache expressions can call it inline.
     */
    static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
