package com.ibm.tspaces.server.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.StringTokenizer;

/**
 * An HTTP request read from a client: the request line, the header fields and,
 * when a Content-Length is given, the body.
 */
public class HTTPMessage {
   /**
    * A line may hold at most 8192 chars, a request at most 100 header fields and a body at most 1
    * MiB. Anything larger is answered with 400.
    */
   private static final int MAX_LINE = 8192;
   private static final int MAX_HEADERS = 100;
   private static final int MAX_BODY = 1024*1024;

   private String _method;
   private String _uri;
   private EntityBodyToken _body = null;

   /**
    * read one request
    *
    * @param in stream from the client
    * @throws EOFException if the client closed the connection before sending a request
    * @throws ProtocolException if the request is malformed; the message is the reason phrase
    *                           for the "400 Bad Request" answer
    * @throws IOException if reading fails
    */
   HTTPMessage(InputStream in) throws IOException {
      String line = readLine(in);
      // a client may send an empty line before the request line
      if ((line != null) && (line.length() == 0))
         line = readLine(in);
      if (line == null)
         throw new EOFException("No request");

      StringTokenizer st = new StringTokenizer(line, " ");
      // Exactly three parts are required, as in "GET /a HTTP/1.0". A two part request line is
      // rejected.
      if (st.countTokens() != 3)
         throw new ProtocolException("Bad request line");
      _method = st.nextToken();
      _uri = st.nextToken();
      String version = st.nextToken();
      if (!version.startsWith("HTTP/"))
         throw new ProtocolException("Bad HTTP version");
      if (!_uri.startsWith("/"))
         throw new ProtocolException("Bad request URI");

      // only Content-Length is needed from the header fields
      long length = 0;
      int count = 0;
      while (true) {
         line = readLine(in);
         if (line == null)
            throw new ProtocolException("Incomplete header");
         if (line.length() == 0)
            break;
         // The blank line that ends the header is not counted toward the limit.
         if (++count > MAX_HEADERS)
            throw new ProtocolException("Too many header fields");
         int colon = line.indexOf(':');
         // A colon at 0 would mean an empty field name.
         if (colon <= 0)
            throw new ProtocolException("Bad header field");
         if (line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
            try {
               // If Content-Length appears more than once, the last one wins.
               length = Long.parseLong(line.substring(colon + 1).trim());
            } catch (NumberFormatException nfe) {
               // -1 sends a value that is not a number down the same path as a negative one.
               length = -1;
            }
            if (length < 0)
               throw new ProtocolException("Bad Content-Length");
         }
      }

      // The limit is checked before allocating, so the cast to int below cannot overflow.
      if (length > MAX_BODY)
         throw new ProtocolException("Request body too large");
      if (length > 0) {
         byte[] body = new byte[(int)length];
         int n = 0;
         // read may return fewer bytes than asked for, so the loop runs until the body is full.
         while (n < body.length) {
            int r = in.read(body, n, body.length - n);
            if (r < 0)
               throw new ProtocolException("Incomplete body");
            n += r;
         }
         // ISO-8859-1 maps each byte to one char, so the body's length equals its byte count.
         _body = new EntityBodyToken(new String(body, "ISO-8859-1"));
      }
   }

   /**
    * @return the request method, for example "GET"
    */
   String getMethod() {
      return _method;
   }

   /**
    * @return the request URI as it was sent
    */
   String getURI() {
      return _uri;
   }

   /**
    * @return the request body, or null if the request had none
    */
   public EntityBodyToken getBody() {
      return _body;
   }

   /**
    * read a line ended by LF or CRLF, one char per byte
    *
    * @return the line without its end, or null at the end of the stream
    */
   private static String readLine(InputStream in) throws IOException {
      StringBuffer sb = new StringBuffer(80);
      int c;
      while ((c = in.read()) != -1) {
         if (c == '\n') {
            int last = sb.length() - 1;
            if ((last >= 0) && (sb.charAt(last) == '\r'))
               sb.setLength(last);
            return sb.toString();
         }
         // The CR of a CRLF also counts toward the limit.
         if (sb.length() >= MAX_LINE)
            throw new ProtocolException("Line too long");
         sb.append((char)c);
      }
      // A last line without LF is still returned; only an empty remainder means end of stream.
      if (sb.length() == 0)
         return null;
      return sb.toString();
   }
}
