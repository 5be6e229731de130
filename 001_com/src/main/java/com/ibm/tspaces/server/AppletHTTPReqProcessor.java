/*
 * Serves files from a configured classes directory in answer to HTTP GET requests, with the
 * content type chosen from the URI's extension. The constructor reads the directory from the
 * "HTTPServer"/"ClassesDirectory" configuration entry. If that entry is unset, missing or not a
 * directory, it leaves the directory null, and then every GET gets an error response. processGET
 * refuses URIs containing "..", checks that the file can be opened, and passes it to sendResponse,
 * which writes the headers and then the file bytes to the client stream. Each failure goes through
 * returnError, which writes an HTML response whose body is the message; POST, HEAD and other
 * methods get a bare 501 response.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.server.http.ContentLengthToken;
import com.ibm.tspaces.server.http.ContentTypeToken;
import com.ibm.tspaces.server.http.EntityBodyToken;
import com.ibm.tspaces.server.http.FullResponse;
import com.ibm.tspaces.server.http.HTTPMessage;
import com.ibm.tspaces.server.http.MIMEType;
import com.ibm.tspaces.server.http.URIReqProcessor;
import com.ibm.tspaces.server.util.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;

/**
 * implements URIReqProcessor to process HTTP requests for Applets in
 * the TS Server
 */
class AppletHTTPReqProcessor implements URIReqProcessor, TSLogTypes {

	private static TSLogger _log = TSLogger.getLogger();
	static private String _className = "com.ibm.tspaces.server.AppletHTTPReqProcessor";

	private TSServer _Server = null;
	/**
	 * Root against which request URIs are resolved; null means no file can be served.
	 */
	private File _ClassesDir = null;

	/**
	 * Reads the classes directory from the configuration
	 * 
	 * @param server
	 *            the server
	 */
	public AppletHTTPReqProcessor(TSServer server) {

		_Server = server;
		Configuration config = (Configuration) TSReference.getRef(Configuration.class);
		// The null default stands for "no directory configured", which leaves _ClassesDir null and
		// disables serving.
		String directory = config.getStringValue(
								"HTTPServer", 
								"ClassesDirectory",
								null);
		if (directory != null) {
			_ClassesDir = new File(directory);
			// A path naming a plain file or nothing at all is logged and dropped rather than kept.
			if (!_ClassesDir.exists() || !_ClassesDir.isDirectory()) {
				// directory doesn't exist
				if (TSLogger.messageOn)
					_log.message(311300, _className, "<init>", "TS_MISC0001E", _ClassesDir.getAbsolutePath());
				_ClassesDir = null;
			}
		}	


	}

	/**
	 * Returns the requested file from the classes directory
	 */
	public boolean processGET(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {

		if (_ClassesDir == null) {
			// The URI goes through DebugHTTPReqProcessor.htmlTranslate before it is placed in the
			// HTML body.
			String errmsg = DebugHTTPReqProcessor.htmlTranslate(uri) + " not available";
	 		returnError(out,errmsg);
			return false;
		}

		boolean retValue = false;
		try {
			// file name part of the uri, starting at the last '/'
			String appletFileName = uri.substring(uri.lastIndexOf('/'));

			// The whole URI, not only its last segment, is resolved under the classes directory,
			// so subdirectories are reachable: "/lib/a.jar" becomes classesDir/lib/a.jar.
			String appletPathName = uri;

			if (TSLogger.traceOn)
				_log.text(286720, _className, "processGET", "appletPathName:"+appletFileName);

			// Any URI holding two dots in a row is refused, even a harmless one like
			// "/a..b.class", so no path segment can name a parent of the classes directory.
			if (uri.indexOf("..") >= 0) {
				// some client is looking for files above classes directory
				String errmsg = "Invalid URL: " + DebugHTTPReqProcessor.htmlTranslate(uri);
	 			if (TSLogger.messageOn)
					_log.message(311298, _className, "processGET", "TS_MISC0002W", uri);
				returnError(out,errmsg);
				return false;
				
			}
			
			// check that the file exists under the classes directory
			File appletClassFile;
			try {
				appletClassFile = new File(_ClassesDir, appletPathName);
				// Opening and closing the stream confirms the file exists and is readable; a
				// missing file or a directory throws and produces a "not found" response.
				FileInputStream fin = new FileInputStream(appletClassFile); // test for file existence
				fin.close();
			} catch (IOException ie) {
				if (TSLogger.traceOn)
					_log.text(287232, _className, "processGET", ie.getMessage());
	 			String errmsg = DebugHTTPReqProcessor.htmlTranslate(uri) + " not found";
	 			returnError(out,errmsg);
				return false;
			}

			
			// Suffix checks are case-sensitive and the first match wins, so "/x.GIF" falls through
			// to the octet-stream default.
			if ( uri.endsWith(".class") || uri.endsWith(".jar") ||
				uri.endsWith(".cab") ) /* class, jar or cab file */{
				retValue = sendResponse(out, appletClassFile,
							new MIMEType("application", "octet-stream"));
			} else if (uri.endsWith(".gif")) { /* image file */
				retValue = sendResponse(out, appletClassFile,
							new MIMEType("image", "gif"));
			} else if (uri.endsWith(".js")) { /* javascript file */
				retValue = sendResponse(out, appletClassFile,
							new MIMEType("application", "x-javascript"));
			} else if (uri.endsWith(".html")) { /* html file */
				retValue = sendResponse(out, appletClassFile,
							new MIMEType("text", "html"));
			} else if (uri.endsWith(".cfg") ||
				uri.endsWith(".txt") || uri.endsWith(".java")) {/* text file */
				retValue = sendResponse(out, appletClassFile,
							new MIMEType("text", "plain"));

			} else {
				if (TSLogger.traceOn)
					_log.text(286720, _className, "processGET", 
						"Unknown File Type for " +
						uri + " Send as binary file" );
				retValue = sendResponse(out, appletClassFile,
				new MIMEType("application", "octet-stream"));

			}
		} catch (Exception e) {
			// Unexpected runtime failures from the file or stream calls also end in an error
			// response and a false result.
			String errmsg = "Request failed for file: " + uri + " " + e.toString();
			returnError(out,errmsg);
			return false;
		}
		if (TSLogger.traceOn)
			_log.text(286720, _className, "processGET", "Returned file: " + uri);
		// True only when sendResponse wrote the whole file.
		return retValue;
	}

	/**
	 * Send applet file to client
	 */
	private boolean sendResponse(PrintStream out, File appletClassFile,
			MIMEType mime) {
		FileInputStream fin;
		try {
			// The file is opened again here because processGET only tested it and closed it.
			fin = new FileInputStream(appletClassFile);
		} catch (IOException ie) {
 			String errmsg = "Request failed for file: " + appletClassFile + " " + ie.toString();
			returnError(out,errmsg);
			return false;
		}

		try {
			FullResponse frc = new FullResponse();
			frc.addHeader(new ContentTypeToken(mime));
			// Content-Length is the file size read at this moment and cast to int.
			int length = (int) appletClassFile.length();
			frc.addHeader(new ContentLengthToken(length));

			out.print(frc.toString());
			// The extra newline separates the header text from the body bytes that follow.
			out.print("\n");

		   int bytes_read;
		   // Math.max keeps an empty file from getting a zero-length buffer, because reading into
		   // one returns 0 rather than -1 and the loop would never end; for length 0 the first
		   // read returns -1 at once.
		   byte[] buf = new byte[Math.max(length, 1)]; // this should process in chunks
		   while ((bytes_read=fin.read(buf)) != -1) {
				out.write(buf, 0, bytes_read);
		   }
		   fin.close();
		   out.flush();

		   return true;
		   } catch (java.io.IOException ie) {
 			String errmsg = "Unable to read file: " + appletClassFile + " " + ie.getMessage();
			if (TSLogger.traceOn)
				_log.text(286720, _className, "sendResponse", errmsg);
			returnError(out,errmsg);
			return false;
	 	}
	}

	/**
	* Log message and return HTML error response to web browser
	*/
   private void returnError(PrintStream out, String errmsg) {

	 FullResponse fr = new FullResponse();

	 fr.addHeader(new ContentTypeToken(new MIMEType("text", "html")));

	 if (TSLogger.traceOn)
		_log.text(286720, _className, "returnError", errmsg);

	 // Content-Length is the message's char count, which equals the byte count only for
	 // single-byte text.
	 fr.addHeader(new ContentLengthToken(errmsg.length()));
	 fr.addBody(new EntityBodyToken(errmsg));

	 out.println(fr.toString());
   }

	/**
	 * At this time we don't handle POST requests
	 */
	public boolean processPOST(
		PrintStream out,
		String uri,
		HTTPMessage httpMessage,
		InetAddress clientAddr) {
		// Status "501" with no body; false is returned as for any request that served nothing.
		FullResponse fr = new FullResponse("501");
		out.println(fr.toString());
		return false;
	}

	/**
	 * At this time we don't handle HEAD requests
	 */
	public boolean processHEAD(
		PrintStream out,
		String uri,
		HTTPMessage httpMessage,
		InetAddress clientAddr) {
		FullResponse fr = new FullResponse("501");
		out.println(fr.toString());
		return false;

	}


	/**
	 * At this time we don't handle other requests
	 */
	public boolean processOther(
		PrintStream out,
		String uri,
		HTTPMessage httpMessage,
		InetAddress clientAddr) {
		FullResponse fr = new FullResponse("501");
		out.println(fr.toString());
		return false;

	}

   static Class	class$com$ibm$tspaces$server$util$Configuration;

	/**
	 * Loads a class by name and rethrows a lookup failure as NoClassDefFoundError.
	 */
	static Class class$(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
	
}
