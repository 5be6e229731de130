package com.ibm.tspaces;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;

/**
 * The text form of a tuple that the simple socket protocol
 * (TSCmdSimpleSocketImpl and the server's TSServerSimple) sends.
 * <p>
 * The text is a list of words separated by single spaces, each
 * URL-encoded: the tuple's class, its TupleID (or "-"), time stamp,
 * expiration and number of fields, then four words for each field: its
 * name (or "-"), a kind, its class and its value.  The kinds are F (a
 * formal field, no value), N (a null value), S (a value written as text:
 * strings, numbers, booleans and characters), T (a tuple, written in this
 * form) and O (any other value, or a field of a Field subclass, written as
 * the Base64 of its Java serialization).  A tuple of a class that has no
 * public no-argument constructor is written as "O" and the Base64 of its
 * Java serialization, and no tuple as "-".
 */
public class SimpleTuple {

  private final SuperTuple _tuple;

  public SimpleTuple(SuperTuple tuple) {
    _tuple = tuple;
  }

  /** @return the text form of the tuple; "-" for no tuple */
  public String toString() {
    if (_tuple == null) {
      return "-";
    }
    try {
      StringBuffer sb = new StringBuffer();
      if (!hasNoArgConstructor(_tuple.getClass())) {
        word(sb, "O");
        word(sb, serialize(_tuple));
        return words(sb);
      }
      word(sb, _tuple.getClass().getName());
      word(sb, (_tuple.getTupleID() == null) ? "-" : _tuple.getTupleID().getID());
      word(sb, String.valueOf(_tuple.getTimeStamp()));
      word(sb, String.valueOf(_tuple.getExpire()));
      word(sb, String.valueOf(_tuple.numberOfFields()));
      for (int i = 0; i < _tuple.numberOfFields(); i++) {
        Field f = _tuple.getField(i);
        word(sb, (f.getName() == null) ? "-" : f.getName());
        Serializable v = f.getValue();
        if (f.getClass() != Field.class) {
          word(sb, "O");
          word(sb, f.getClass().getName());
          word(sb, serialize(f));
        } else if (f.isFormal() || v == null) {
          word(sb, f.isFormal() ? "F" : "N");
          Class type = f.getType();
          word(sb, (type == null) ? "-" : type.getName());
          word(sb, "-");
        } else if (v instanceof SuperTuple) {
          word(sb, "T");
          word(sb, v.getClass().getName());
          word(sb, new SimpleTuple((SuperTuple) v).toString());
        } else if (isText(v)) {
          word(sb, "S");
          word(sb, v.getClass().getName());
          word(sb, v.toString());
        } else {
          word(sb, "O");
          word(sb, v.getClass().getName());
          word(sb, serialize(v));
        }
      }
      return words(sb);
    } catch (Exception e) {
      throw new TupleSpaceRuntimeException("SimpleTupleFormat", e);
    }
  }

  /**
   * @return the tuple whose text form is given; null for "-"
   * @throws TupleSpaceException if the text is not a tuple's text form
   */
  public static SuperTuple toSuperTuple(String text) throws TupleSpaceException {
    return toSuperTuple(text, true);
  }

  /**
   * @param objects false while the sender is not yet authenticated: a value
   *   in Java serialization ("O") is then refused, not read
   */
  public static SuperTuple toSuperTuple(String text, boolean objects) throws TupleSpaceException {
    if (text.equals("-")) {
      return null;
    }
    try {
      Iterator st = Arrays.asList(text.split(" ", -1)).iterator();
      String cls = next(st);
      if (cls.equals("O")) {
        return (SuperTuple) deserialize(next(st), objects);
      }
      SuperTuple t = (SuperTuple) Class.forName(cls).getConstructor().newInstance();
      for (Iterator it = t.iterator(); it.hasNext();) {
        it.next();
        it.remove();
      }
      String tid = next(st);
      if (!tid.equals("-")) {
        t.setTupleID(new TupleID(tid));
      }
      t.setTimeStamp(Long.parseLong(next(st)));
      t.setExpire(Long.parseLong(next(st)));
      int n = Integer.parseInt(next(st));
      for (int i = 0; i < n; i++) {
        String name = next(st);
        String kind = next(st);
        String type = next(st);
        String value = next(st);
        if (name.equals("-")) {
          name = null;
        }
        Field f;
        if (kind.equals("O") && !type.equals("-") && Field.class.isAssignableFrom(Class.forName(type))) {
          f = (Field) deserialize(value, objects);
        } else if (kind.equals("F")) {
          f = new Field(name, Class.forName(type));
        } else if (kind.equals("N")) {
          f = new Field(name, type.equals("-") ? Object.class : Class.forName(type), null);
        } else if (kind.equals("T")) {
          f = new Field(name, toSuperTuple(value, objects));
        } else if (kind.equals("S")) {
          f = new Field(name, fromText(Class.forName(type), value));
        } else if (kind.equals("O")) {
          f = new Field(name, deserialize(value, objects));
        } else {
          throw new TupleSpaceException("SimpleTupleFormat", text);
        }
        t.add(f);
      }
      return t;
    } catch (TupleSpaceException e) {
      throw e;
    } catch (Exception e) {
      throw new TupleSpaceException("SimpleTupleFormat", new Object[] { text }, e);
    }
  }

  private static boolean hasNoArgConstructor(Class c) {
    try {
      c.getConstructor();
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  private static boolean isText(Object v) {
    // of the numbers, those made again from their text (java.lang, java.math)
    return v instanceof String || v instanceof Boolean || v instanceof Character
        || v instanceof Number && v.getClass().getName().matches("java\\.(lang|math)\\..*");
  }

  private static Serializable fromText(Class type, String value) throws Exception {
    if (type == Character.class) {
      return new Character(value.charAt(0));
    }
    if (type == String.class) {
      return value;
    }
    Constructor c = type.getConstructor(new Class[] { String.class });
    return (Serializable) c.newInstance(new Object[] { value });
  }

  private static void word(StringBuffer sb, String w) throws UnsupportedEncodingException {
    sb.append(URLEncoder.encode(w, "UTF-8")).append(' ');
  }

  /** @return the words without the space after the last; a word may be empty ("") */
  private static String words(StringBuffer sb) {
    return sb.substring(0, sb.length() - 1);
  }

  private static String next(Iterator st) throws UnsupportedEncodingException {
    return URLDecoder.decode((String) st.next(), "UTF-8");
  }

  private static String serialize(Serializable v) throws Exception {
    return Base64.getEncoder().encodeToString(SuperTuple.toBytes(v));
  }

  private static Serializable deserialize(String v, boolean objects) throws Exception {
    if (!objects) {
      throw new TupleSpaceException("SimpleTupleFormat", v);
    }
    return SuperTuple.fromBytes(Base64.getDecoder().decode(v));
  }
}
