package com.ibm.tspaces.server.http;

import java.io.PrintStream;
import java.net.InetAddress;

/**
 * Answers the HTTP requests for a group of URIs. The HTTPServer calls the method that matches
 * the request method; the processor writes the whole response, status line included, to out.
 * The connection is closed once the method returns.
 */
public interface URIReqProcessor {

   /**
    * process a GET request
    *
    * @param out stream to the client
    * @param uri the request URI as it was sent
    * @param httpMessage the request
    * @param clientAddr address of the client
    * @return true if the request was served, false if an error was returned
    */
   public boolean processGET(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr);

   /**
    * process a POST request; the body is in httpMessage.getBody()
    *
    * @return true if the request was served, false if an error was returned
    */
   public boolean processPOST(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr);

   /**
    * process a HEAD request
    *
    * @return true if the request was served, false if an error was returned
    */
   public boolean processHEAD(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr);

   /**
    * process a request with any other method
    *
    * @return true if the request was served, false if an error was returned
    */
   public boolean processOther(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr);
}
