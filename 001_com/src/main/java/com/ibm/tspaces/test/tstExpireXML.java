/*
 * Checks that an XML tuple given an expire time stops matching queries once that time has passed,
 * and that the server reports its expiry as an Expire event. main opens the space and starts a
 * thread that runs run() with type 4. run registers this object for Write, Delete and Expire
 * events, writes the tuple, and reads it back by XML query twice: once at once, and once after 5
 * seconds. It then waits 60 seconds for the server's expire pass. call() runs on callback threads
 * and counts Expire events in _expireCallback, which run prints at the end.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.query.XMLQuery;

public class tstExpireXML implements Runnable, Callback {

  static final String XML_STRING =
      "<?xml version=\"1.0\"?>"
    + "<TEST>"
    + "  <TAG1 x=\"y\">valueC</TAG1>"
    + "  <PARENT>"
    + "    <CHILD>"
    + "           <FIRSTNAME>Alex</FIRSTNAME>"
    + "           <LASTNAME>Sample</LASTNAME>"
    + "    </CHILD>"
    + "  </PARENT>"
    + "</TEST>";

  TupleSpace _ts  = null;
  int        _type = 0;
  int        num  = 500;

  int _expireCallback = 0;

  public tstExpireXML(TupleSpace ts_, int type) {
    _type = type;
    _ts   = ts_;
  }


  public void run() {
    try {
      // Only type 4 runs the test; any other type returns at once and registers nothing.
      if (_type != 4) return;

      Debug.out(0, "Test Expire support for XML Tuples ");
      Debug.out(0, "Test handling of expired Tuples with callbacks." +
                   " Space: " + _ts.getName());
      Tuple template = new Tuple();
      boolean newThread = true;
      // newThread is true, so call() is run on separate threads alongside this one. The sequence
      // numbers for Write and Delete are kept so both can be deregistered after the waits. The
      // Expire sequence number is not kept.
      int seq1 = _ts.eventRegister("Write",  template, this, newThread);
      int seq2 = _ts.eventRegister("Delete", template, this, newThread);
      _ts.eventRegister("Expire", template, this, newThread);

    try {
      // Create and write an xml formatted tuple that expires
      Field xmlF = new XMLField(XML_STRING);
      Tuple xmlT = new Tuple("Test",xmlF);
      // The second read comes after a 5000 ms pause, which is longer than this 4000 setting, so
      // that read expects no match.
      xmlT.setExpire(4000);
      Debug.out("XMLTest tuple created.");

      _ts.write(xmlT);
      Debug.out("XMLTest tuple written:" + xmlT);

      // Matches any XML field whose TEST root has a LASTNAME element at any depth, as the CHILD
      // element of XML_STRING does.
      String xql = "/TEST//LASTNAME";
      SuperTuple result = _ts.read(new XMLQuery(xql));
      // Asserts take effect because main calls Debug.setAssert(true) before the thread starts.
      Debug.asserted(result != null, "XML Test failed. tuple expired too soon");

      pause(5000);
      result = _ts.read(new XMLQuery(xql));
      Debug.asserted(result == null, "XML Test failed. expired tuple returned");

      Debug.out(0, "waiting for ExpireManager for 60 seconds");
      Debug.out(0, "Make sure ExpireInterval in tspaces.cfg is set < 60 seconds");
      // Expire callbacks that arrive during this wait raise _expireCallback; the server's
      // ExpireInterval must be shorter than the wait for one to arrive.
      pause(60000);
      

      Debug.out("Deregister for write. seq=" + seq1);
      _ts.eventDeRegister(seq1);
      Debug.out("Deregister for Delete. seq=" + seq2);
      _ts.eventDeRegister(seq2);

    Debug.out(0,"Expire callback count = " + _expireCallback);
    Debug.out(0, "OK");

   } catch (Exception e) {
      Debug.out(e);
    }   

    } catch (Exception e1) {
      Debug.out(e1);
    }

  }
  
  /**
   * Process the events
   *
   * @param  eventName_   The event - "Delete", "Write", or "Expire"
   * @param  tsName_      The tuple space name
   * @param  seq_         The sequence number from eventRegister & call
   * @param  tuple_       The affected tuple
   * @param  isException_ True if the event reports an exception
   * @return    Always false
   */
  public boolean call(String eventName_, String tsName_, int seq_,
                      SuperTuple tuple_, boolean isException_ ) {
    try {
     if (isException_) {
        Debug.out(0, "tstExpireXML:call: Exception: " + tuple_);
        Debug.out(0, "tstExpireXML.call: "
                  + eventName_ + ";" + tsName_ + ";" + seq_ +
                  ";" + tuple_ + ";" + isException_);

      } else if (eventName_.equals("Delete")) {
        // The test never deletes a tuple, so a Delete event is logged as an error rather than
        // counted.
        Debug.out(0, "tstExpireXML:call: Delete recived in error. " + tuple_);
        Debug.out(0, "tstExpireXML.call: "
                  + eventName_ + ";" + tsName_ + ";" + seq_ +
                  ";" + tuple_ + ";" + isException_);
      } else if (eventName_.equals("Expire")) {
        // Incremented on a callback thread and read by run() when it prints the final count.
        _expireCallback++;
        Debug.out(0, "tstExpireXML.call: "
                  + eventName_ + ";" + tsName_ + ";" + seq_ +
                  ";" + tuple_ + ";" + isException_);
      } else {
        Debug.out(0, "tstExpireXML.call: "
                  + eventName_ + ";" + tsName_ + ";" + seq_ +
                  ";" + tuple_ + ";" + isException_);
      }
    } catch (Exception e) {
      Debug.out(0, e);
    }
    return(false);
  }


  
  /**
   * -h and -n take the next argument as host and space name, and other arguments are ignored. A
   * trailing -h or -n with no value throws an index exception, which the catch below logs.
   */
  public static void main(String[] argv) {
    try {
      Debug.setAssert(true);
      String tsname = "tstExpireXML";
      String host   = "localhost";
      String user   = "sysadmin";
      String pass   = "admin";

      //
      // Process the command line
      //
      for (int i=0; i<argv.length; i++) {
        if (argv[i].equals("-D"))            Debug.setDebugOn(true);
        else if (argv[i].equals("-h"))       host   = argv[++i];
        else if (argv[i].equals("-n"))       tsname = argv[++i];
      }

      TupleSpace ts1 = new TupleSpace(tsname,host);
      tstExpireXML test4 = new tstExpireXML(ts1, 4);

      Thread thread4 = new Thread(test4, "Test4");
   
      thread4.start();

    } catch (Exception e) {
      Debug.out(e);
    }
  }

  public static void pause(long time){
    try {
      // An interrupt ends the sleep early and is ignored, so the wait can be shorter than asked.
      Thread.sleep(time);
    } catch (Exception e) {}
  }
}
