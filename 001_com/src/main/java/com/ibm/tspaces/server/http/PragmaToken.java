package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * The Pragma header, for example "Pragma: no-cache".
 */
public class PragmaToken extends HeaderToken {

   /**
    * @param text the header value as written
    * @param directives the directives of the value; the header lists them
    *                   separated by ", ". If there are none, text is used.
    */
   public PragmaToken(String text, StringTokenizer directives) {
      // directives is read to its end and cannot be used again afterwards.
      super("Pragma", value(text, directives));
   }

   private static String value(String text, StringTokenizer directives) {
      StringBuffer sb = new StringBuffer();
      while (directives.hasMoreTokens()) {
         // a directive list may be separated by commas as well as by the tokenizer's delimiters
         StringTokenizer st = new StringTokenizer(directives.nextToken(), ", ");
         while (st.hasMoreTokens()) {
            if (sb.length() > 0)
               sb.append(", ");
            sb.append(st.nextToken());
         }
      }
      // With no directives the value is text exactly as given.
      if (sb.length() == 0)
         return text;
      return sb.toString();
   }
}
