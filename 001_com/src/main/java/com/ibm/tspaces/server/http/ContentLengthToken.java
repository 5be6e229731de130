package com.ibm.tspaces.server.http;

/**
 * The Content-Length header.
 */
public class ContentLengthToken extends HeaderToken {

   /**
    * @param length number of bytes in the body
    */
   public ContentLengthToken(long length) {
      // The value is a decimal byte count. The caller includes the newline FullResponse adds after
      // a body.
      super("Content-Length", String.valueOf(length));
   }
}
