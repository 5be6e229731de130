package com.ibm.tspaces.server.http;

import java.util.Vector;

/**
 * An HTTP response: status line, header fields and an optional body.
 * <p>
 * toString() writes the status line and each header field, each ended by CRLF.
 * With a body, a blank line, the body and a newline follow, so the Content-Length
 * of a body of n bytes is n + 1. Without a body the header block is left open:
 * the caller ends it with a newline (println) and then writes the data itself.
 */
public class FullResponse {
   private static final String CRLF = "\r\n";

   private String _statusCode;
   private String _reasonPhrase;
   private Vector _headers = new Vector();
   private EntityBodyToken _body = null;

   /**
    * a "200 OK" response
    */
   public FullResponse() {
      this("200");
   }

   /**
    * @param statusCode the three digit status code, for example "501"
    */
   public FullResponse(String statusCode) {
      _statusCode = statusCode;
      // A code not listed gives an empty phrase, as in "HTTP/1.0 302 ".
      _reasonPhrase = defaultReason(statusCode);
   }

   /**
    * replace the reason phrase of the status line
    *
    * @param reasonPhrase the new phrase; null keeps the phrase of the status code
    */
   public void setReasonPhrase(String reasonPhrase) {
      if (reasonPhrase == null)
         return;
      // the phrase must stay on the status line
      _reasonPhrase = reasonPhrase.replace('\r', ' ').replace('\n', ' ');
   }

   /**
    * add a header field; fields are written in the order they were added
    */
   public void addHeader(HeaderToken header) {
      _headers.addElement(header);
   }

   /**
    * set the body of the response
    */
   public void addBody(EntityBodyToken body) {
      _body = body;
   }

   /**
    * @return the response text as described in the class comment
    */
   public String toString() {
      StringBuffer sb = new StringBuffer(128);
      // The status line has the form "HTTP/1.0 404 Not Found".
      sb.append("HTTP/1.0 ").append(_statusCode).append(" ").append(_reasonPhrase).append(CRLF);
      for (int i = 0; i < _headers.size(); i++) {
         sb.append(_headers.elementAt(i).toString()).append(CRLF);
      }
      if (_body != null) {
         // The blank line separates the header fields from the body.
         sb.append(CRLF);
         sb.append(_body.toString());
         // This newline is why the Content-Length of an n byte body is n + 1.
         sb.append("\n");
      }
      return sb.toString();
   }

   /**
    * @return the reason phrase for the status codes this server sends
    */
   private static String defaultReason(String statusCode) {
      if (statusCode.equals("200"))
         return "OK";
      if (statusCode.equals("400"))
         return "Bad Request";
      if (statusCode.equals("404"))
         return "Not Found";
      if (statusCode.equals("501"))
         return "Not Implemented";
      return "";
   }
}
