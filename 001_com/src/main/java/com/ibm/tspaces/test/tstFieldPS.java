package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.FieldPS;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * This class is used as a test for the FieldPS class.
 */
public class tstFieldPS {

  static String _host = "localhost";
  String _tsname = "tstFieldPS";

  static Class stringClass;
  static Class objectClass;
  static Class characterClass;
  static Class objtstClass;

  /**
   * Test basic FieldPS constructor situations
   */
  public void test1() {
    // Checks FieldPS matching by declared type, rejection of a null constructor argument, and a
    // typed field that holds a null value.
    try {
      // Create a FieldPS wrapper with a value of "a"
      FieldPS f1 = new FieldPS("a");
      Debug.out(f1);

      // Create a template tuple whose first field is an instance
      // of java.lang.String without specifing the value.
      // This template should match a FieldPS wrapper with
      // a value of any String type.
      FieldPS t1 = new FieldPS(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
      Debug.out(t1+" matches "+f1+": "
                +t1.matches(f1));
      Debug.asserted(t1.matches(f1));


      // Now let's do some additional tests with references.

      // Create a FieldPS wrapper whose value is a reference to a String type
      // object.  
      FieldPS f2 = new FieldPS((objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass),
                               "a String");
      Debug.out(f2);

      // Create a template tuple whose first field is an instance
      // of java.lang.String without specifing the value.
      // This template should NOT match a FieldPS wrapper with
      // a value of any Object type.
      FieldPS t2a = new FieldPS(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

      // Also create a field wrapping the java.lang.Object Class
      FieldPS t2b = new FieldPS(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
      Debug.out(t2a+" matches "+f2+": "
                +t2a.matches(f2));
      // A String template must not match a field declared as Object, even though its value is a
      // String.
      Debug.asserted(!t2a.matches(f2));
      Debug.out(t2b+" matches "+f2+": "
                +t2b.matches(f2));
      Debug.asserted(t2b.matches(f2));

      // Now, let's test for handling of bad constructor arguments
      try {
        // A null argument has to throw TupleSpaceException; if it returns, the error message below
        // is logged and the test goes on.
        FieldPS bad = new FieldPS(null);
        Debug.out(0, "Error, should have thrown Exception");
      } catch (TupleSpaceException tse) {
        Debug.out("Expected Exception = "+tse.getMessage());
      }

      // Now, let's test an Object explicitly set to null
      FieldPS f4 = new FieldPS(characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass, null);
      Character x = (Character)f4.getValue();
      Debug.out(f4);
      Debug.out("Character x ="+x);
      Debug.asserted(x == null);

    } catch (Exception e) {
      Debug.out(e);
    }
  }

  /**
   * Test putting an arbitrary Object into FieldPS,
   * sending that across to a server, and back again
   *
   * This test only runs remote
   */

  static Class objtst2Class;

  /**
   * Needs a running server at _host; it writes two tuples that hold the same Objtst2 instance
   * under different declared types.
   */
  public void test2() {
    Tuple mytuple = null;
    try {
      Debug.out("Attempting to open Server "+_tsname+"@"+_host);
      TupleSpace ts = new TupleSpace(_tsname, _host);
      // Clears leftovers from earlier runs, which would otherwise match the template first.
      ts.deleteAll();

      // Instantiate an object -- it can be any object, but
      // for this test it's an Objtst (see other classfile)
      Objtst obj = new Objtst2();
      
      // Now create an FieldPS object containing this object
      // The first field takes the "correct" declared type,
      // while the second uses the "wrong" declared type
      FieldPS f1 = new FieldPS((objtst2Class == null ? (objtst2Class = classForName("com.ibm.tspaces.test.Objtst2")) : objtst2Class), obj);
      Debug.out(f1);
      FieldPS f2 = new FieldPS((objtstClass == null ? (objtstClass = classForName("com.ibm.tspaces.test.Objtst")) : objtstClass), obj);
      Debug.out(f2);

      // Creat two tuples, each with a different field type
      Tuple t1 = new Tuple("Key1", f1, "f1");
      Tuple t2 = new Tuple("Key1", f2, "f2");

      // Write both tuples
      ts.write(t1);
      ts.write(t2);
    
      // Create a Tuple, whose second field is an instance
      // of class com.ibm.tspaces.test.Objtst, but whose value
      // will use a better match from an object instance of a
      // different class -- in this case, the 2nd field should
      // match the 2nd tuple written.
      Tuple template =
       new Tuple(
       "Key1",
       new FieldPS((objtstClass == null ? (objtstClass = classForName("com.ibm.tspaces.test.Objtst")) : objtstClass)),
       new Field(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass));
       Debug.out(template);
       // Only t2, whose declared type is Objtst, should match, and the asserts check this through
       // its "f2" tag.
       mytuple = ts.take(template);
      
      Debug.asserted(mytuple != null, "-->> Test failed <<-- No object returned");
      if (mytuple != null) {
        Objtst myObj = (Objtst)((mytuple.getField(1)).getValue());
        String fname = (String)((mytuple.getField(2)).getValue());
        // The following equality test uses the Objtst.equals method
        Debug.asserted(myObj.equals(obj));
        Debug.asserted(fname.equals("f2"));
      } else {
        System.exit(1);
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
    if (argv.length > 0) {
      if (argv[0].equals("-D")) {
        TupleSpace.setDebug(true);
        Debug.setDebugOn(true);
      } else {
        // Set the hostname to run the example from the command line 
        _host = argv[0];
      }
    }
    tstFieldPS me = new tstFieldPS();
    me.test1();
    me.test2();
    // Exits with status 1 even when the tests pass.
    System.exit(1);
  }

    static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
