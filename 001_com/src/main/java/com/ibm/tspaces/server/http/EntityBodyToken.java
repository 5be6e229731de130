package com.ibm.tspaces.server.http;

/**
 * The body of an HTTP request or response.
 */
public class EntityBodyToken {
   private String _body;

   /**
    * @param body the body text; a request body holds one char per byte (ISO-8859-1)
    */
   public EntityBodyToken(String body) {
      _body = body;
   }

   /**
    * @return the body text
    */
   public String toString() {
      // The text is returned exactly as stored, with no encoding applied.
      return _body;
   }
}
