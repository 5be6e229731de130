package com.ibm.tspaces;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  * The FieldREMatcher contains an optimized facility
  * for matching two fields.  One of the fields is a
  * regular expression (i.e., FieldRE) while the other is a
  * string.
  *
  * The pattern object is compiled once and then reused
  * for as long as the same regular expression is matched.
  * This helps improve the execution speed when thousands
  * of string matches are being done.
  */

public class FieldREMatcher implements Serializable
{
  /**
   * Matches a FieldRE against another field.
   *
   * @param f1 FieldRE holding the regular expression.
   * @param f2 Field holding the string to match.
   *
   * return true if fields match, otherwise false.
   */
  public static boolean matches(Field f1, Field f2) {
    boolean match = false;

    // Nothing to match against.
    if (f2.getValue() == null)
	   return false;

    // Only create the pattern again when the expression changes.
    String regex = (String)f1.getValue();
    // One static Pattern serves every FieldRE, so alternating two expressions recompiles on every
    // call.
    Pattern p = thePattern;
	if (p == null || (regex != null && !p.pattern().equals(regex))) {
      p = Pattern.compile(regex);
      thePattern = p;
	}

	// Figure out the string in which to search for the pattern.
    String theString = f2.getValue().toString();

    // Any value is matched by its toString, so Integer 42 is tested as "42"; matches() needs the
    // full string to match.
    Matcher m = p.matcher(theString);
    match = m.matches();

    if (Debug.ON)
        Debug.out("Matches: " + f1 + " == " + f2 + ": " + match);
    return match;
  }
  /* ================= End of public class Methods ================== */


  /* ================== protected/private data ============== */
  protected static Pattern thePattern = null;
  static final long serialVersionUID = 5274321135822344015L;
}
