package com.ibm.tspaces.server.http;

import java.io.PrintStream;
import java.net.InetAddress;

/**
 * The processor for URIs that nothing else serves: GET, POST and HEAD are answered with
 * "404 Not Found", other methods with "501 Not Implemented".
 */
public class DefaultURIReqProcessor implements URIReqProcessor {

   public DefaultURIReqProcessor() {
   }

   public boolean processGET(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
      notFound(out, uri, true);
      // false because an error response was written.
      return false;
   }

   public boolean processPOST(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
      notFound(out, uri, true);
      return false;
   }

   public boolean processHEAD(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
      // a HEAD response has no body
      notFound(out, uri, false);
      return false;
   }

   public boolean processOther(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
      // There is no body, so println ends the open header block with the blank line.
      FullResponse fr = new FullResponse("501");
      out.println(fr.toString());
      return false;
   }

   /**
    * write a "404 Not Found" response; the body is plain text, so the URI
    * is shown as it was sent and not read as HTML
    */
   private void notFound(PrintStream out, String uri, boolean withBody) {
      FullResponse fr = new FullResponse("404");
      if (!withBody) {
         // The same open header block, ended by println as for a 501.
         out.println(fr.toString());
         return;
      }
      String message = "Not found: " + uri;
      fr.addHeader(new ContentTypeToken(new MIMEType("text", "plain")));
      // FullResponse ends the body with a newline, which is counted here
      fr.addHeader(new ContentLengthToken(message.length() + 1));
      fr.addBody(new EntityBodyToken(message));
      // print, not println, because toString already ends with the body's newline.
      out.print(fr.toString());
   }
}
