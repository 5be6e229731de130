package com.ibm.tspaces.server.http;

/**
 * A media type such as text/html.
 */
public class MIMEType {
   private String _type;
   private String _subtype;

   /**
    * @param type top level type, for example "text"
    * @param subtype subtype, for example "html"
    */
   public MIMEType(String type, String subtype) {
      _type = type;
      _subtype = subtype;
   }

   /**
    * @return "type/subtype"
    */
   public String toString() {
      // Parameters such as a charset are not part of this form.
      return _type + "/" + _subtype;
   }
}
