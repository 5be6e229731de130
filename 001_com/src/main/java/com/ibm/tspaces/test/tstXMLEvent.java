/*
 * Tests event callbacks registered with an XMLQuery template. main runs the same sequence on two
 * spaces that differ only in the ResultOrderFIFO option. run registers for Write events on a
 * LASTNAME query, writes a tuple holding the XML document, reads it back by id and through
 * multiRead, and checks that the callback delivered that tuple with a query result on its XML
 * field. It then registers for Delete, takes the tuple, checks the callback again, and ends by
 * confirming deleteAll leaves nothing. call hands results to run through _callbackOK and
 * _callbackTuple, which run reads after a 100 ms pause.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.query.XMLQuery;

import java.util.Vector;

public class tstXMLEvent implements Callback {
  /**
   * Leaves _ts null, so run on an instance made this way fails at its first call and only logs the
   * exception.
   */
  public tstXMLEvent() {
  }
  
  static String _tsServerName = "localhost";
  
  /**
   * LASTNAME appears twice, under GRANDGRANDCHILD and under NEIGHBOR, so the "LASTNAME" query
   * matches this document.
   */
  final static String xml = "<?xml version=\"1.0\"?>" +
                            "<TEST>" +
                            "  <TAG1 x=\"y\">valueA</TAG1>" +
                            "  <TAG2 a=\"b\">valueB</TAG2>" +
                            "  <PARENT>" +
                            "    <CHILD>" +
                            "       <GRANDBABY age=\"0\">baby</GRANDBABY>" +
                            "       <GRANDBOY age=\"1\">boy</GRANDBOY>" +
                            "       <GRANDGIRL age=\"2\">girl</GRANDGIRL>" +
                            "       <GRANDGRANDCHILD age=\"3\">" +
                            "           <FIRSTNAME>Sam</FIRSTNAME>" +
                            "           <LASTNAME>Carter</LASTNAME>" +
                            "       </GRANDGRANDCHILD>" +
                            "    </CHILD>" +
                            "  </PARENT>" +
                            "  <NEIGHBOR>" +
                            "    <LASTNAME>Flanders</LASTNAME>" +
                            "    <FIRSTNAME>Jim</FIRSTNAME>" +
                            "  </NEIGHBOR>" +
                            "</TEST>";


  /**
   * Set by call when a non-exception event arrives; run clears it before the take so only a later
   * callback counts.
   */
  boolean _callbackOK = false;
  SuperTuple _callbackTuple = null;
  TupleSpace _ts = null;
  
  public tstXMLEvent(TupleSpace ts_) {
    _ts = ts_;
  }
  
  public void run() {
    int seq = 0;
    try {
      _ts.deleteAll();
      XMLField xmlF = new XMLField(xml);
      Tuple xmlT = new Tuple("Test");
      xmlT.add(xmlF);
      Debug.out("XMLTest tuple created.");

      String xql = "LASTNAME";
      // One-field template holding the XMLQuery, used for both event registrations.
      Tuple query = new Tuple( new XMLQuery(xql) );
      
      // Registered before the write so that write triggers the callback.
      seq = _ts.eventRegister("Write", query, this);
        
      TupleID tid = _ts.write(xmlT);
      Debug.out("XMLTest tuple written.");
      
      SuperTuple wrote = _ts.readTupleById(tid);
      Debug.out(""+tid+":"+wrote);
      
      Debug.out("Simple match on tag name. XQL: "+xql);
      SuperTuple result = _ts.multiRead(new XMLQuery(xql));
      Debug.out(result);
      // multiRead returns a tuple of matches; field 0 must be the tuple just written.
      Debug.asserted((xmlT.equals(result.getField(0).getValue())));
      // Callbacks arrive asynchronously; if one takes longer than 100 ms the test reports failure.
      pause(100);
      if (_callbackOK) {
        Debug.out("Got write callback.");
        Debug.out("Callback Tuple: "+_callbackTuple);
        Debug.asserted((xmlT.equals(_callbackTuple)));
        // Field 0 is the "Test" string, so field 1 is the XMLField carrying the query result.
        XMLField f = (XMLField) _callbackTuple.getField(1);
        Vector v = f.getQueryResult();
        Debug.out("QueryResult: "+v);
        Debug.asserted(v != null);
      }
      else {
        Debug.out(0, "Write callback Test Failed.");
      }
      Debug.out("Setup EventRegister for Delete");
      // The take below removes the matching tuple, which should fire this Delete registration.
      seq = _ts.eventRegister("Delete", query, this);

      _callbackOK = false;
      Debug.out("Test take");
      result = _ts.take(new XMLQuery(xql));
      Debug.out("Take Result: "+result);
      Debug.asserted((xmlT.equals(result)));
      pause(100);
      if (_callbackOK) {
        Debug.out("Got delete callback.");
        Debug.out("Callback Tuple: "+_callbackTuple);
        Debug.asserted((xmlT.equals(_callbackTuple)));
        XMLField f = (XMLField) _callbackTuple.getField(1);
        Vector v = f.getQueryResult();
        Debug.out("QueryResult: "+v);
        Debug.asserted(v != null);
      }
      else {
        Debug.out(0, "Delete callback Test Failed.");
      }
      Debug.out("Test: deleteAll");
      _ts.deleteAll();
      int count = _ts.countN(new Tuple());
      Debug.asserted(count == 0);
      // An XMLTuple template is counted as well, and it must also find nothing.
      count = _ts.countN(new XMLTuple());
      Debug.asserted(count == 0);
      
      Debug.out(0, "Test ended");
    }
    catch (Exception e) {
      Debug.out(0, e);
    }
  }
  
  public boolean call(String eventName, String tsName,
                   int seqNum, SuperTuple tuple, boolean isException) {
    // On an exception event only the tuple is logged and the flags stay unchanged, so run reports
    // the callback test as failed.
    if (!isException) {
        Debug.out("call: "+eventName+"; "+tuple);
        _callbackOK = true;
        _callbackTuple = tuple;
    }
    else {
      Debug.out(0, tuple);
    }
    return false;                 
  }
  
    public static void main ( String argv[] )
    {
      // Only a single "-D" argument is recognized; anything else is ignored.
      if (argv.length == 1) {
        if (argv[0].equals("-D"))
          Debug.setDebugOn(true);
      }
      try {
        Debug.setAssert ( true );
        Debug.out(0, "Test Event Register with XMLQuery");
        ConfigTuple ct1 = new ConfigTuple ();
        // The first run has FIFO result order off and the second has it on, each in its own space.
        ct1.setOption("ResultOrderFIFO", Boolean.FALSE);
        TupleSpace ts1 = new TupleSpace (  "xmlEvent1", _tsServerName, ct1 );
        tstXMLEvent tst1 = new tstXMLEvent(ts1);
        tst1.run();
        Debug.out(0, "Test Event Register with XMLQuery and FIFO");
        ConfigTuple ct2 = new ConfigTuple ();
        ct2.setOption("ResultOrderFIFO", Boolean.TRUE);
        TupleSpace ts2 = new TupleSpace (  "xmlEvent2", _tsServerName, ct2 );
        tstXMLEvent tst2 = new tstXMLEvent(ts2);
        tst2.run();
        
      }
      catch (Exception e) {
        Debug.out(e);
      }
    }

    public static void pause ( int time )
    {
        try { Thread.sleep ( time ); }
        catch (InterruptedException inte)
        {
        }
    }

}
