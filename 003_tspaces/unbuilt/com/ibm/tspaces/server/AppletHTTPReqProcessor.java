/*
 * Serves files from the directory named by the HTTPServer ClassesDirectory setting to HTTP GET
 * requests. HEAD, POST and any other method get a bare 501 response. The constructor validates the
 * directory once, and a missing or invalid setting disables every GET. processGET rejects URIs
 * containing "..", checks that the file opens, chooses a MIME type from the suffix, and passes to
 * sendResponse, which writes the headers and then streams the file bytes. Failures are answered
 * through returnError with a text/html body, and the method returns false.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.server.http.ContentLengthToken;
import com.ibm.tspaces.server.http.ContentTypeToken;
import com.ibm.tspaces.server.http.EntityBodyToken;
import com.ibm.tspaces.server.http.FullResponse;
import com.ibm.tspaces.server.http.HTTPMessage;
import com.ibm.tspaces.server.http.MIMEType;
import com.ibm.tspaces.server.http.URIReqProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;

/**
 * Performs operations for the tuple space applet.
 * Load configuration values from the properties file 
 * <tr><td>HTTPServer</td><td>ClassesDirectory</td><td>The place to look for class files and archives.</td></tr>
 */
class AppletHTTPReqProcessor implements URIReqProcessor {
	private TSServer _Server = null;
	/**
	 * Set only by the constructor; null means GET requests cannot be served.
	 */
	private File _ClassesDir = null;
	
	public AppletHTTPReqProcessor(TSServer server) {
		_Server = server;

		// With no such key the default null leaves _ClassesDir null, and GETs are refused.
		String directory = TSServer.getConfiguration().getStringValue("HTTPServer",
		                                                              "ClassesDirectory", 
																	  null);
		
		if (directory != null) {
			_ClassesDir = new File(directory);
			
			// A path that does not exist or is a plain file is logged and dropped rather than
			// failing construction.
			if (! _ClassesDir.exists() || ! _ClassesDir.isDirectory()) {
				String msg = "AppletHTTPProcessor: Invalid ClassesDirectory";
		        Debug.out(0, msg);
		        Debug.out(_ClassesDir.getAbsolutePath());
		        _Server.log(msg);
		        _ClassesDir = null;
			}
		}
	}

	/**
	 * These are requests for applet classes and supporting files.
	 */
	public boolean processGET(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
		
		// Is this available
		if (_ClassesDir == null) {
			// An error response is still written to the client even though false is returned.
			String errmsg = uri + " not available";
			returnError(out, errmsg);
			return false;
		}
		
		boolean retValue = false;
		MIMEType mimetype = null;
		try {
		    // Used only for debug output. A uri without '/' gives lastIndexOf -1, so substring
		    // throws and the outer catch answers "Request failed".
		    String appletFileName = uri.substring(uri.lastIndexOf('/'));
		    String appletPathName = uri;

		    Debug.out( appletPathName + ":" + appletFileName);

			// Any ".." anywhere in the uri is refused, for example "/a/../b" and also "/x..class".
			if (uri.indexOf("..") >= 0) {
				String errmsg = "Invalid URL: " + uri;
				Debug.out(0, "Suspicious request for file: " + uri);
				returnError(out, errmsg);
				return false;
			}
		
			File appletClassFile;
			try {
				// The uri is resolved under the classes directory. Opening and closing the stream
				// proves the file exists and is readable before a MIME type is chosen.
				appletClassFile = new File(_ClassesDir, appletPathName);
				FileInputStream fin = new FileInputStream(appletClassFile);
				fin.close();
			} catch (IOException ie) {
			          Debug.out(0, "AppletHTTPReqProcessor: " + ie.getMessage());
				String errmsg = uri + " not found";
				returnError(out, errmsg);
				return false;
		    }
		    // The suffix tests are case-sensitive and run in order. Suffixes not listed fall
		    // through to the binary octet-stream type.
		    if (uri.endsWith(".class")) {
				mimetype = new MIMEType("application", "octet-stream");
		    } else if (uri.endsWith(".jar")) {
				mimetype = new MIMEType("application", "octet-stream");
			} else if (uri.endsWith(".gif")) {
		      mimetype = new MIMEType("image", "gif");
		    } else if (uri.endsWith(".js")) {
		      mimetype = new MIMEType("application", "x-javascript");
		    } else if (uri.endsWith(".html")) {
		      mimetype = new MIMEType("text", "html");
		    } else if (uri.endsWith(".cfg") || uri.endsWith(".txt") || uri.endsWith(".java")) {
		      mimetype = new MIMEType("text", "plain");
		    } else {
				Debug.out("Unknown File Type for " + uri + " Send as binary file");
				mimetype = new MIMEType("application", "octet-stream");
		    }
		    // The outcome of sendResponse becomes the method's result.
		    retValue = sendResponse(out, appletClassFile, mimetype);
		} catch (Exception e) {
			String errmsg = "Request failed for file: " + uri + " " + e.toString();
			returnError(out, errmsg);
			return false;
		}
		Debug.out("Returned file: " + uri + " MimeType: " + mimetype);
        return retValue;
	}
	
	/**
	 * Most applet interactions are with GETs and POSTs.  
	 * For now, this INF_NOT_IMPLEMENTED.
	 */
	public boolean processHEAD(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
        // Only the 501 response is written, with no body.
        FullResponse fr = new FullResponse("501");
        out.println(fr.toString());
	    return false;
	}
	

	/**
	 * Most applet interactions are with GETs and POSTs.  
	 * For now, this INF_NOT_IMPLEMENTED.
	 */
	public boolean processOther(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
        FullResponse fr = new FullResponse("501");
        out.println(fr.toString());
	    return false;
	}
	

	/**
	 * Most applet interactions are with GETs and POSTs.  
	 * For now, this INF_NOT_IMPLEMENTED.
	 */
	public boolean processPOST(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
        FullResponse fr = new FullResponse("501");
        out.println(fr.toString());
	    return false;
	}
	
	
	
	
	/**
	 * Send an error response with the message as body.
	 */
	private void returnError(PrintStream out, String errmsg) {
	    FullResponse fr = new FullResponse();
	    fr.addHeader(new ContentTypeToken(new MIMEType("text", "html")));
		Debug.out("returnError: "+errmsg);
	    fr.addHeader(new ContentLengthToken(errmsg.length()));
	    fr.addBody(new EntityBodyToken(errmsg));
	    out.println(fr.toString());
	}

	/**
	 * Send the contents of the file parameter.
	 */
    private boolean sendResponse(PrintStream out, File appletClassFile, MIMEType  mime) {

	    // The file is opened again, so a file removed since the check in processGET is caught
	    // here.
	    FileInputStream fin = null;
	    try {
	    	fin = new FileInputStream(appletClassFile);
	    	
	    } catch (IOException ie) {
			String errmsg = "Request failed for file: " + appletClassFile + " " + ie.toString();
			returnError(out, errmsg);
			return false;
	    }

		try {
		    FullResponse frc = new FullResponse();
		    
		    if (mime != null) {
				frc.addHeader(new ContentTypeToken(mime));
		    }

		    // The buffer below is sized to the whole file, so most files are copied in a single
		    // read.
		    int length = (int) appletClassFile.length();
		    frc.addHeader(new ContentLengthToken(length));
		    
		    // Output the header and the body
		    out.print(frc.toString());
		    out.print("\r\n");

			// at least one byte, or read() never reaches end of file
			byte[] buf = new byte[Math.max(length, 1)];
			// The loop reads until -1. For example, a 0-byte file gets a 1-byte buffer, whose
			// first read returns -1, so an empty body is sent.
			for(;;) {
			    int bytes_read = fin.read(buf);
			    if (bytes_read == -1) {
			        break;
			    }
			    out.write(buf, 0, bytes_read);
			}
			fin.close();
			
			// Make sure everything has been sent
			out.flush();
			// True is returned only after the whole body has been written and flushed.
			return true;
		} catch (IOException ie) {
			String errmsg = "Unable to read file: " + appletClassFile + " " + ie.getMessage();
		    Debug.out(errmsg);
			returnError(out, errmsg);
		    return false;
		}		
    }
}
