/*
 * Shares one server across tests, each test using a space of its own name, cleared first. doc
 * builds a small PEOPLE document with one PERSON whose name is both the id attribute and the NAME
 * text, and one CITY. writeThree stores three such documents, each in a different XML field type.
 * The first two tests parse paths directly into TSXQuery steps. The others send XMLQuery and
 * XPathField templates to the server, covering which field forms each one sees, errors, descendant
 * steps, blocking takes and Write events.
 */
package com.ibm.tspaces.xtuples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.XMLDocField;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.XMLTreeField;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.XPathField;
import com.ibm.tspaces.query.XMLQuery;
import com.ibm.tspaces.server.tsmmdb.TSMMDBException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** XML tuples, XML queries and XPath templates; the server form of an XMLQuery. */
public class XMLQueryTest {

  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = TestServer.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  private static TupleSpace space(String name, boolean fifo) throws Exception {
    ConfigTuple ct = new ConfigTuple();
    ct.setOption("ResultOrderFIFO", Boolean.valueOf(fifo));
    TupleSpace ts = new TupleSpace(name, "localhost", server.port, ct);
    ts.deleteAll();
    return ts;
  }

  private static String doc(String name, String city) {
    return "<?xml version=\"1.0\"?><PEOPLE><PERSON id=\"" + name + "\"><NAME>" + name
        + "</NAME><ADDR><CITY>" + city + "</CITY></ADDR></PERSON></PEOPLE>";
  }

  /** writes ("tree", XMLField), ("doc", XMLDocField), ("tree2", XMLTreeField) */
  private static void writeThree(TupleSpace ts) throws Exception {
    // ann lives in Paris, bob and cid in Rome; the key names the field form.
    ts.write(new Tuple("tree", new XMLField(doc("ann", "Paris"))));
    // blanks before the declaration, as test.tstXPath writes them
    ts.write(new Tuple("doc", new XMLDocField(" " + doc("bob", "Rome"))));
    ts.write(new Tuple("tree2", new XMLTreeField(doc("cid", "Rome"))));
  }

  /**
   * Gives null for a missing answer so a test can compare it directly.
   */
  private static Object first(SuperTuple t) throws Exception {
    return (t == null) ? null : t.getField(0).getValue();
  }

  @Test
  public void pathsParseIntoSteps() throws Exception {
    // The leading slash anchors the path and is not a step, // is a step of its own, the single
    // quotes come back as double quotes, and the slash inside the quoted value does not split a
    // step.
    TSXQuery q = new TSXQuery(new XMLQuery("/TEST//PERSON[@id='7']/LASTNAME=\"a/b\""), false);
    assertTrue(q.isAnchored());
    assertEquals("[TEST, //, PERSON[@id=\"7\"], LASTNAME=\"a/b\"]", q.getPath().toString());
    // A path that starts with // is not anchored.
    q = new TSXQuery(new XMLQuery("//*/NAME"), true);
    assertFalse(q.isAnchored());
    assertEquals("[//, *, NAME]", q.getPath().toString());
  }

  @Test
  public void malformedPathsAreRefused() throws Exception {
    // Each string must be refused with the key XTUP001; the empty path is one of them.
    String[] bad = { "", "/", "A/", "A//", "A///B", "A[@x]", "A[x='1']", "A[@x='1'", "A='b",
                     "A=", "A B", "A]" };
    for (int i = 0; i < bad.length; i++) {
      try {
        new TSXQuery(new XMLQuery(bad[i]), false);
        fail("parsed: " + bad[i]);
      } catch (TSMMDBException e) {
        assertEquals("XTUP001", e.getKey());
      }
    }
  }

  @Test
  public void anXmlQueryFindsTheRightDocumentAndTakeDropsItsTree() throws Exception {
    TupleSpace ts = space("xmlquery", false);
    writeThree(ts);
    // bob and cid are both in Rome, but only cid's tree form answers an XMLQuery; one node matches
    // in it.
    SuperTuple found = ts.read(new XMLQuery("/PEOPLE/PERSON/ADDR/CITY='Rome'"));
    assertEquals("tree2", first(found));
    assertEquals(1, ((XMLField) found.getField(1)).getQueryResult().size());
    // the document form is not a tree: XMLQuery does not see it
    assertEquals(2, ts.multiRead(new XMLQuery("CITY")).numberOfFields());
    // Taking ann's document also drops its stored tree, so NAME='ann' then finds nothing.
    assertEquals("tree", first(ts.take(new XMLQuery("PERSON[@id='ann']/NAME"))));
    assertNull(ts.read(new XMLQuery("NAME='ann'")));
    assertEquals(5, ts.countN(new XMLTuple()));
    assertEquals(2, ts.countN(new Tuple(new Field(String.class), new Field(String.class))));
  }

  @Test
  public void anXPathTemplateFindsTheRightDocument() throws Exception {
    TupleSpace ts = space("xpath", false);
    writeThree(ts);
    // The XPath template reaches bob's document form, which the XMLQuery above did not see.
    assertEquals("doc", first(ts.read(new Tuple("doc", new XPathField("//CITY = 'Rome'")))));
    Tuple both = new Tuple(new Field(String.class), new XPathField("//CITY = 'Rome' and //NAME = 'cid'"));
    // Only cid satisfies both conditions, found in the tree form.
    assertEquals("tree2", first(ts.read(both)));
    assertNull(ts.read(new Tuple(new Field(String.class), new XPathField("//CITY = 'Oslo'"))));
  }

  @Test(timeout = 30000)
  public void aMalformedOrUnanswerablePathGetsTheServersError() throws Exception {
    TupleSpace ts = space("badpath", false);
    writeThree(ts);
    // The first path is malformed; the second parses but is one the server cannot answer.
    String[] bad = { "A[@x='1'", "/PEOPLE//*" };
    for (int i = 0; i < bad.length; i++) {
      try {
        ts.read(new XMLQuery(bad[i]));
        fail("read " + bad[i]);
      } catch (TupleSpaceServerException e) {
      }
    }
    // The failed reads leave the space with the 13 tuples writeThree left in it.
    assertEquals(13, ts.countAll());
  }

  @Test
  public void aDescendantStepSpansAnyNumberOfLevels() throws Exception {
    // A FIFO space, so each read answers with the earliest match, ann's tree.
    TupleSpace ts = space("descendant", true);
    writeThree(ts);
    assertEquals("tree", first(ts.read(new XMLQuery("/PEOPLE//PERSON[@id='ann']"))));
    assertEquals("tree", first(ts.read(new XMLQuery("/PEOPLE//CITY='Paris'"))));
    assertEquals("tree", first(ts.read(new XMLQuery("//PEOPLE"))));
    assertEquals("tree", first(ts.read(new XMLQuery("PERSON//*/CITY"))));
    // An anchored path must start at the root element, PEOPLE, so /PERSON and /ADDR match nothing.
    assertNull(ts.read(new XMLQuery("/PERSON//CITY")));
    assertNull(ts.read(new XMLQuery("/ADDR//NAME")));
  }

  @Test(timeout = 30000)
  public void waitsAndEventsMeetADocumentWhenItIsWritten() throws Exception {
    final TupleSpace ts = space("xmlwait", false);
    // no document yet: nothing found, no error
    assertNull(ts.read(new XMLQuery("CITY")));
    // Slot 0 gets the taker's tuple, slot 1 the event's; an empty Tuple in slot 0 marks an
    // exception.
    final SuperTuple[] got = new SuperTuple[2];
    ts.eventRegister("Write", new Tuple(new XMLQuery("CITY='Rome'")), new Callback() {
      public boolean call(String event, String space, int seq, SuperTuple t, boolean exc) {
        got[1] = t;
        return false;
      }
    });
    Thread taker = new Thread() {
      public void run() {
        try {
          got[0] = ts.waitToTake(new XMLQuery("/PEOPLE//CITY='Rome'"));
        } catch (Exception e) {
          got[0] = new Tuple();
        }
      }
    };
    taker.start();
    // Gives the taker time to start waiting; the Paris document written first matches neither the
    // taker nor the event.
    Thread.sleep(500);
    ts.write(new Tuple("paris", new XMLField(doc("ann", "Paris"))));
    ts.write(new Tuple("rome", new XMLField(doc("bob", "Rome"))));
    taker.join();
    assertEquals("rome", first(got[0]));
    // The event arrives on its own thread, so this loop waits for it under the 30-second timeout.
    while (got[1] == null) {
      Thread.sleep(50);
    }
    assertEquals("rome", first(got[1]));
    // The tuple the event delivers still carries its query result.
    assertNotNull(((XMLField) got[1].getField(1)).getQueryResult());
    assertEquals(1, ts.countN(new Tuple(new Field(String.class), new Field(String.class))));
  }
}
