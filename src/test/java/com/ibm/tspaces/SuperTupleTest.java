/*
 * Checks with JUnit the tuple behaviour the server relies on: template matching, named fields and
 * iteration, expiry, deep cloning, equality with hashing, and keyed exceptions.
 */
package com.ibm.tspaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Vector;

import org.junit.Test;

/** The tuple rules the server rests on. */
public class SuperTupleTest {

  /**
   * A minimal subclass, so matching can be tested across a class hierarchy.
   */
  static class Sub extends SubclassableTuple {
    Sub(String s) throws TupleSpaceException {
      super(s);
    }
  }

  @Test
  public void templateMatchesByClassCountAndFields() throws Exception {
    Tuple tuple = new Tuple("a", Integer.valueOf(1));
    // A match needs the same field count, equal actual values and formal Fields whose class fits
    // the value; each of the next three lines breaks one of these.
    assertTrue(new Tuple("a", new Field(Integer.class)).matches(tuple));
    assertFalse(new Tuple("b", new Field(Integer.class)).matches(tuple));
    assertFalse(new Tuple("a").matches(tuple));
    assertFalse(new Tuple("a", new Field(String.class)).matches(tuple));
    // a template of a superclass matches a subclass, not the other way round
    assertTrue(new SubclassableTuple(new Field(String.class)).matches(new Sub("x")));
    assertFalse(new Sub("x").matches(new SubclassableTuple("x")));
    // a template with no fields matches on its class alone
    assertTrue(new Tuple().matches(tuple));
    // An empty SubclassableTuple template still fails against a Tuple, so the class is checked
    // even when there are no fields.
    assertFalse(new SubclassableTuple().matches(tuple));
    // nested tuples match recursively
    assertTrue(new Tuple(new Tuple(new Field(String.class))).matches(new Tuple(new Tuple("in"))));
  }

  @Test
  public void fieldsByNameIteratorAndSpecialTypes() throws Exception {
    SuperTuple t = new Tuple(new Field("name", "v"), "x");
    assertEquals("v", t.getField("name").getValue());
    assertNull(t.getField("missing"));
    Iterator it = t.iterator();
    it.next();
    // Removing through the iterator deletes the field from the tuple itself, leaving only "x".
    it.remove();
    assertEquals(1, t.numberOfFields());
    // An array passed as one Serializable becomes a single field, not one field per element.
    assertEquals(1, new Tuple((java.io.Serializable) new String[] {"a", "b"}).numberOfFields());
    assertEquals(0, t.getFieldType());
    assertEquals(XMLField.FIELDTYPE, new Tuple(new XMLField("<a/>")).getFieldType());
  }

  @Test
  public void expiryAndDeepClone() throws Exception {
    Tuple t = new Tuple(new Tuple("in"));
    assertFalse(t.isExpired());
    // A timestamp 1000 ms old with an expire of 10 already counts as expired.
    t.setTimeStamp(System.currentTimeMillis() - 1000);
    t.setExpire(10);
    assertTrue(t.isExpired());
    Tuple copy = (Tuple) t.clone();
    // Changing the clone's nested tuple leaves the original matching its old contents, so the
    // clone copied the nested field.
    copy.getField(0).setValue(new Tuple("changed"));
    assertTrue(new Tuple(new Tuple("in")).matches(t));
    assertNotSame(t.getField(0), copy.getField(0));
    // the in-process transport's copy: a mutable value changed later stays out of it
    Vector<String> list = new Vector<String>();
    Tuple sent = (Tuple) new Tuple(list).clone();
    list.add("later");
    // The clone was taken before the vector gained an element, and stays empty.
    assertEquals(0, ((Vector) sent.getField(0).getValue()).size());
  }

  @Test
  public void equalTuplesHaveTheSameClassNamesTypesAndValues() throws Exception {
    Tuple t = new Tuple(new Field("n", "a"), new Tuple("in"), new XMLField("<a/>"));
    Tuple read = new Tuple(new Field("n", "a"), new Tuple("in"), new XMLField("<a/>"));
    // A differing TupleID changes neither equality nor the hash code.
    read.setTupleID(new TupleID("vm", 7));
    assertTrue(t.equals(read));
    assertEquals(t.hashCode(), read.hashCode());
    // Field names count: renaming one field breaks equality.
    assertFalse(t.equals(new Tuple(new Field("m", "a"), new Tuple("in"), new XMLField("<a/>"))));
    assertFalse(t.equals(new Tuple(new Field("n", "a"), new Tuple("out"), new XMLField("<a/>"))));
    assertFalse(new Tuple("a").equals(new SubclassableTuple("a")));
    // A formal String field is not equal to one built with a null value.
    assertFalse(new Tuple(new Field(String.class)).equals(new Tuple(new Field(String.class, null))));
  }

  @Test
  public void exceptionsAreKeyedAndPrintKeyAndArguments() {
    TupleSpaceException e = new TupleSpaceException("TupleSpaceNoFields");
    assertEquals("TupleSpaceNoFields", e.getKey());
    assertEquals("TupleFieldNull", new TupleSpaceException("TupleFieldNull", null).getKey());
    // Extra constructor arguments are folded into the message, so both the host and the port show
    // up in it.
    TupleSpaceException withArgs = new TupleSpaceCommunicationException("TSCMD_EXC0007", "host", 8200);
    assertEquals("TSCMD_EXC0007", withArgs.getKey());
    assertTrue(withArgs.getMessage().contains("host"));
    assertTrue(withArgs.getMessage().contains("8200"));
  }
}
