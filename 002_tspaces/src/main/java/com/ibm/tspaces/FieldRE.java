package com.ibm.tspaces;

import java.io.Serializable;

/**
  * A FieldRE is just like a Field except that an FieldRE can act
  * as a formal field for strings which contain "wildcard"
  * characters such as star (*).  For example, an FieldRE(f.*)
  * will match against a Tuple field which contains "foo1bob".
  */

public class FieldRE extends Field implements Serializable
{
  /**
   * Constructs a FieldRE from the passed string.
   *
   * @param v the value of the field
   * @throws TupleSpaceException if null String object supplied
   */
  public FieldRE(String v) throws TupleSpaceException
    { super(null,null,v); }

  /**
   * Set the value of this field.
   *
   * @param v string to use as the value
   * @throws TupleSpaceException if supplied string is null
   */
  public void setValue(String v) throws TupleSpaceException {
    // Checked here because Field.setValue would accept null, since the String type is already
    // held.
    if (v == null)
      throw new TupleSpaceException("TupleFieldNull");
    // Field.setValue also clears the formal flag; the type stays String.
    super.setValue(v);  // Yields a String.
  }

  /**
   * Matches this FieldRE with another.
   *
   * @param f2 Field to match against this field.
   *
   * return true if fields match, otherwise false.
   */
  public boolean matches(Field f2) {
    boolean match = false;
    // The whole string must match: FieldRE("f.*") matches "foo1bob" but not "xfoo".
    match = FieldREMatcher.matches(this, f2);
    if (Debug.ON)
        Debug.out("Matches: " + this + " == " + f2 + ": " + match);
    return match;
  }

  public String toString() { 
    StringBuffer sb =  new StringBuffer(128);
    sb.append("FieldRE: ");
    // Prints the raw expression.
    sb.append(theValue);
    return sb.toString(); 
  }

  // main is just for quick testing.
  public static void main(String argv[]) {
      try {
          Debug.out("FieldRE test");
          TupleSpace ts = new TupleSpace("test");
          Tuple tup = new Tuple("Key1", "abc89xyz");
          ts.write(tup);
          FieldRE regexp = new FieldRE("[a-z]*[0-9][0-9][a-z]*");
          Tuple template = new Tuple("Key1", regexp);
          ts.take(template);
      }
      catch (Exception e)
          { Debug.out(e); }
  }

  /* ================= End of public class Methods ================== */

  /* ================== protected/private data ============== */
  protected transient Object thePattern = null;
  static final long serialVersionUID = 5274321135822344015L;
}
