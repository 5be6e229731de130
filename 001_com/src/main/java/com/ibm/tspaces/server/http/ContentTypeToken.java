package com.ibm.tspaces.server.http;

/**
 * The Content-Type header.
 */
public class ContentTypeToken extends HeaderToken {

   /**
    * @param mime media type of the body
    */
   public ContentTypeToken(MIMEType mime) {
      // The value is written as type/subtype, for example "text/plain"; mime must not be null.
      super("Content-Type", mime.toString());
   }
}
