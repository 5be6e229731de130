package com.ibm.tspaces.server.http;

/**
 * A header field of an HTTP response, written as "Name: value".
 */
public abstract class HeaderToken {
   private String _name;
   private String _value;

   /**
    * @param name field name, for example "Content-Type"
    * @param value field value
    */
   protected HeaderToken(String name, String value) {
      _name = name;
      _value = value;
   }

   /**
    * @return the header line without its line end
    */
   public String toString() {
      // Nothing is removed from name or value, so neither may hold CR or LF or it would start
      // another header line.
      return _name + ": " + _value;
   }
}
