/*
 * Repeats the FIFO ordering test on a NonFIFO space and a FIFO space, then queries the FIFO space
 * once more with a combined query. test() writes and deletes filler strings, writes Integer tuples
 * 0 to _count-1 and logs the values multiRead returns for an Integer-typed template. main parses
 * the arguments into a shared ConfigTuple and runs test() on each space. It then reads the FIFO
 * space again with an OrQuery whose two branches share one MatchQuery. The first branch ANDs that
 * MatchQuery with an IndexQuery on "TimeStamp Index"; the second is the MatchQuery alone.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.OrQuery;
import com.ibm.tspaces.query.Range;

public class tstFIFO2 {

  static long _startTime;
  static long _startMemory;
  static String _tsName = "space";
  static String _host = "localhost";
  static int _count=10;

  int _counter = 0;

  static Class integerClass;
  tstFIFO2(int counter) {
    _counter=counter;
  }
  public static void test(TupleSpace ts) {
  try {
    // The Integer class is cached lazily in the static integerClass, which main reuses for its own
    // template.
    Tuple template = new Tuple (new Field(integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass));
    Tuple t = null;
    for (int i =0; i< _count; i++) {
      ts.write("XXXXX");
    }
    // deleteAll empties the space, so later reads see only the Integer tuples written below.
    ts.deleteAll();
    for (int i =0; i< _count; i++) {
      t = new Tuple(new Integer(i));
      TupleID tid = ts.write(t);
      Debug.out("out: " + tid + " "+ t );
    }
    // multiRead returns every match in one Tuple, one field per match, and the loop logs them in
    // returned order.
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
          // A bare argument sets _count. A non-numeric one is caught below, which leaves config
          // without the Persistence option.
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
      // Added to the same config object after the NonFIFO space was opened, so the FIFO space is
      // opened with both options.
      config.setOption("ResultOrderFIFO", Boolean.TRUE);
      TupleSpace ts2 = new TupleSpace("FIFO", _host, config);
      test (ts2);
      Tuple template = new Tuple (new Field(integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass));
      // Both bounds of the Range are null, and it is applied to the index named "TimeStamp Index".
      Range range = new Range(null, null);
      IndexQuery iq = new IndexQuery("TimeStamp Index", range);
      MatchQuery mq = new MatchQuery(template);
      AndQuery imq = new AndQuery(iq,mq);
      // The OR's right branch, mq alone, matches the Integer tuples whether or not the indexed
      // branch selects them.
      OrQuery oq = new OrQuery(imq, mq);
      Tuple result = ts2.multiRead(oq);
      Debug.out(result);
      Debug.out(0,"Test successfull");
      // Exit status 0 is reached only if every step above completes without an exception.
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
     * Converts ClassNotFoundException to NoClassDefFoundError so the lookup can sit inside an
     * expression.
     */
    static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
