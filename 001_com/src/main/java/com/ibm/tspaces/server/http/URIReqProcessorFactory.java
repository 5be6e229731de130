package com.ibm.tspaces.server.http;

/**
 * Chooses the URIReqProcessor for a request URI.
 */
public interface URIReqProcessorFactory {

   /**
    * @param uri the request URI as it was sent
    * @return the processor for the URI, or null if no processor handles it; the HTTPServer then
    *         answers "404 Not Found"
    */
   public URIReqProcessor getURIReqProcessor(String uri);
}
