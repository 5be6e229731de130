package com.ibm.tspaces.server;

import com.ibm.tspaces.server.http.DefaultURIReqProcessor;
import com.ibm.tspaces.server.http.URIReqProcessor;
import com.ibm.tspaces.server.http.URIReqProcessorFactory;

/**
 * Chooses the request processor for an HTTP request URI:
 * debug pages, the file store, or applet requests.
 */

public class TSURIHandler implements URIReqProcessorFactory {

	private DebugHTTPReqProcessor _debugReqProcessor;
        private AppletHTTPReqProcessor _appletReqProcessor;

        private TSServer tsServer=null;  // tsserver reference


	/**
	 * Constructor. Creates the debug and applet request processors.
	 */
	public TSURIHandler(TSServer tsServer) {
           this.tsServer=tsServer;
	   _debugReqProcessor = new DebugHTTPReqProcessor(tsServer);
           _appletReqProcessor = new AppletHTTPReqProcessor(tsServer);
	}

	/**
	 * Returns the URLReqProcessor to use for processing the given URI.
	 * 
	 * @param uri
	 *            The URI to get a request processor for.
	 * @return A URLReqProcessor that can handle the URI.
	 */
	 public URIReqProcessor getURIReqProcessor(String uri) {
		// "/debug" is matched exactly, so "/debugx" falls through to the applet processor.
		if (uri.equals("/debug") ||
			uri.equals("/") ||
			uri.startsWith("/debug/")) {
			return _debugReqProcessor;
		}
		else if (uri.startsWith("/filestore/")) {
                // Without a file store instance, a new DefaultURIReqProcessor is created for each
                // request.
                if(TSFileStore.getInstance()!=null)
                	return TSFileStore.getInstance();
                else
                	return new DefaultURIReqProcessor();
		}
		else {
			// Everything else goes here, including "/filestore" without a trailing slash.
			return _appletReqProcessor;
		}
	}
}
