/*
 * Serves the server's HTML debug pages over HTTP. processGET matches the request URI by prefix and
 * sends it to the status page, the list of spaces, a listing of one space's tuples, or, when
 * TSServer.HTTP_ADMIN_OK is set, a page that deletes all tuples from a space; any other URI gets a
 * menu page. Each page builder returns a complete HTML string, which processGET wraps in a
 * FullResponse with no-cache, text/html and Content-Length headers. Data comes from the server's
 * galaxy, queried as SuperUser, where each space's entry holds its name in field 0 and an object
 * in field 3. HEAD, POST and other methods get a 501 response.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.handler.TSHGalaxy;
import com.ibm.tspaces.server.http.ContentLengthToken;
import com.ibm.tspaces.server.http.ContentTypeToken;
import com.ibm.tspaces.server.http.EntityBodyToken;
import com.ibm.tspaces.server.http.FullResponse;
import com.ibm.tspaces.server.http.HTTPMessage;
import com.ibm.tspaces.server.http.MIMEType;
import com.ibm.tspaces.server.http.PragmaToken;
import com.ibm.tspaces.server.http.URIReqProcessor;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

class DebugHTTPReqProcessor implements URIReqProcessor {
    /**
     * Limit in characters, checked before each tuple is appended in getTuplesAsHTML, so a page can
     * exceed it by one tuple's markup plus the suppression notice.
     */
    private static final int MAX_RESPONSE_LENGTH = 100000;
    /**
     * Supplies the galaxy, logging, host names and status text used by every page; it is set once
     * by the constructor.
     */
    private TSServer tsServer = null;

    /** 
     * Construct a DebugHTTPReqProcessor object.  
     */
    public DebugHTTPReqProcessor(TSServer tsServer) {
	this.tsServer = tsServer;
    }

    /**
     * Deletes every tuple in tsName by sending a DeleteAll command through the galaxy's
     * ProcessCommand as SuperUser, then reports the count taken from field 0 of the returned
     * tuple. For example, a count of 1 gives "Deleted: 1 tuple", and any other count gets the
     * plural "tuples".
     */
    public String clearSpace(String tsName) throws LMAbortedException {
	Integer num = null;
	    
	// create command tuple
	try {
	    // Command tuple layout: space name, command name, then an empty argument tuple.
	    Tuple commandTuple = new Tuple(tsName,
					   "DeleteAll",new Tuple());
       
	    Tuple retValue = 
		(Tuple) tsServer.galaxy().command("ProcessCommand",
						  commandTuple,null,null,
						  "SuperUser");
	    num = (Integer) (retValue.getField(0).getValue());
	} catch (TupleSpaceException e) {
	    System.out.println("caught an exception while creating a command tuple");
	    e.printStackTrace();
	}

	// The name is HTML-escaped for both the title and the body text.
	String title = new StringBuffer(htmlTranslate(String.valueOf(tsName))).append(" Tuple Space").append(" erase page").toString();
	String hostPort = tsServer.debugHostPort();
	
	StringBuffer sb = new StringBuffer("<HTML>\n");
	sb.append(new StringBuffer("<TITLE>").append(title).append("</TITLE>\n").toString());
	sb.append("<BODY>\n");
	sb.append(new StringBuffer("<H1>").append(title).append("</H1>").toString());
	sb.append(new StringBuffer("<p>").append("Deleted: ").
		  append(num.intValue()).append(" tuple").
		  append((num.intValue()==1)? "" : "s").
		  append(" from space ").append(htmlTranslate(String.valueOf(tsName))).append(".</p>").
		  toString());

	sb.append(new StringBuffer("<br><a href=\"http://").
	    		  append(hostPort).
			      append("/debug/\">Back to the main page</a>").toString());
	sb.append("</BODY>\n</HTML>\n");
	return sb.toString();
    }


    /**
     * Deletes one tuple chosen from the debug UI. The argument has the form
     * spaceName/encodedTuple, where the tuple text is form-URL-encoded. The text is decoded and
     * compared against the string form of every tuple in the space, and the first exact match is
     * removed. Success and the handled errors all return a full HTML page.
     */
    public String erase(String tuple) throws LMAbortedException {
	StringBuffer sb = new StringBuffer();
	String hostPort = tsServer.debugHostPort();
	// Fixed to true, so each step below is written to the server log.
	boolean logging = true;

	// Make the tuple
	int tsNameIndex = tuple.indexOf("/");
	String tsName = null;
	// A slash at index 0, or no slash at all, goes to the last error branch.
	if ( tsNameIndex > 0 ) {
	    tsName = tuple.substring(0,tsNameIndex);
	    if(tsName != null) {
		if (logging) tsServer.log(new StringBuffer("TSName is ").append(tsName).toString());
		String tupleString = tuple.substring(tsNameIndex+1);
		if (logging) tsServer.log(new StringBuffer("String to erase is ").append(tupleString).toString());
	    
		int stringIndex = 0;
		char s; 
		StringBuffer deleteTuple = new StringBuffer();
		// Decodes form encoding: '+' becomes a space and %XY becomes the character with hex value
		// XY, so "a+b%2C1" becomes "a b,1". Each '%' must be followed by two hex digits, otherwise
		// parseInt or substring throws out of this method.
		while (stringIndex < tupleString.length()) {
		    s = tupleString.charAt(stringIndex);
		    if (s == '+') 
			{
			    stringIndex++;
			    deleteTuple.append(" ");
			}
		    else if (s == '%')
			{
			    int value =  Integer.parseInt(tupleString.substring(stringIndex+1,stringIndex+3),16);
			    char charValue = (char) value;
			    deleteTuple.append(charValue);
			    stringIndex +=3;
			}
		    else
			{
			    stringIndex++;
			    deleteTuple.append(s);
			}
		}
		String dt = new String(deleteTuple);
		if (logging) tsServer.log(new StringBuffer("Tuple to erase is ").append(dt).toString());

		Tuple allTuples = null;

		try {
		    
		    // Fetches every tuple in the space as fields of one tuple, so the match below is made
		    // on text rather than by template.
		    allTuples = (Tuple)tsServer.galaxy().command("ProcessCommand",
								new Tuple(tsName, "ScanAll",new Tuple()),
								null,null,"SuperUser");
		} catch(Exception e) {
		    if (logging) tsServer.log(new StringBuffer("Caught exception ").append(e).toString());
		    sb.append("<html>");
		    sb.append("<head><title>").append("Tuple Erase Error").append("</title></head>");
		    sb.append("<body>").append("Error erasing tuple:").append("<br>");
		    sb.append("caught exception:").append("<br>");
		    sb.append(new StringBuffer("<pre>").append(e).append("</pre>").toString());
		    sb.append("</body></html>");
		    return sb.toString();
		}

		Enumeration e = allTuples.fields();
		SuperTuple tsField;
		while(e.hasMoreElements())
		    {
		    Field field = (Field)e.nextElement();
		    tsField = (SuperTuple) (field.getValue());
		    // The decoded text must equal the tuple's toString rendering exactly.
		    if (tsField.toString().equals(dt)) {
			if (logging) tsServer.log("Found tuple to erase.");
			try {
			    // Reads this space's galaxy entry again to get the object in field 3, then deletes
			    // through it the exact tuple instance found by the scan.
			    Tuple galaxyTuple = (Tuple)tsServer.galaxy().command("Read",
							     TSHGalaxy.makeGalaxyTuple(tsName),null,null,
							     "SuperUser");
			    TS targetTS = (TS) (galaxyTuple.getField(3).getValue());
			    targetTS.deleteExactTuple(tsField);
			} catch (TupleSpaceException tse) {
			    if (logging) tsServer.log(new StringBuffer("Caught ").append(tse).toString());
			    sb.append("<html>");
			    sb.append("<head><title>").append("Tuple Erase Error").append("</title></head>");
			    sb.append("<body>").append("Error erasing tuple:").append("<br>");
			    sb.append("caught exception:").append("<br>");
			    sb.append(new StringBuffer("<pre>").append(tse).append("</pre>").toString());
			    sb.append("</body></html>");
			    
			    return sb.toString();
			}
			
			sb.append("<html>");
			sb.append("<head><title>").append("Tuple Erase").append("</title></head>");
			sb.append("<body>").append("<h3>").append("Tuple erased").append("</h3>");
			sb.append(new StringBuffer("<p>").append("Tuple ").append(htmlTranslate(tsField.toString())).
				  append(" erased from space ").append(htmlTranslate(tsName)).append(".</p>").toString());
			sb.append(new StringBuffer("<p><a href=\"http://").
	    		  append(hostPort).
			      append("/debug/\">Back to the main page</a></p>\n").toString());
			sb.append(new StringBuffer("<p>Back to <a href=\"http://").
	    		  append(hostPort).
			      append("/debug/ts/").toString());
			sb.append(htmlTranslate(tsName));
			sb.append(".html\">");
			sb.append(htmlTranslate(tsName));
			sb.append("</a></p>\n");
			sb.append("</body></html>");

			// Only the first match is erased, even when several tuples render the same text.
			return sb.toString();
		    } // end tuple is found
		} // enumerate through tuples
		// Reached when no tuple's text matches the decoded string.
		sb.append("<html>");
		sb.append("<head><title>").append("Tuple Erase Error").append("</title></head>");
		sb.append("<body><p>").append("Error erasing tuple:").append("<br>");
		sb.append(new StringBuffer("No matching tuples found in space ").append(htmlTranslate(tsName)).
			  append(".</p>").toString());
 		sb.append(new StringBuffer("<p><a href=\"http://").
	    		  append(hostPort).
			      append("/debug/\">Back to the main page</a></p>\n").toString());
		sb.append(new StringBuffer("<p>Back to <a href=\"http://").
			  append(hostPort).
			  append("/debug/ts/").toString());
		sb.append(htmlTranslate(tsName));
		sb.append(".html\">");
		sb.append(htmlTranslate(tsName));
		sb.append("</a></p>\n");
		sb.append("</body></html>");
		
		return sb.toString();
	    } else { // could not find tsname
		if (logging) tsServer.log("Could not find tsname");
		sb.append("<html>");
		sb.append("<head><title>").append("Tuple Erase Error").append("</title></head>");
		sb.append("<body>").append("Error erasing tuple:").append("<br>");
		sb.append("could not find tuple name.").append("</body></html>");
		return sb.toString();
	    }
	} else { // no tuplespace name before the '/'
	    sb.append("<html>");
	    sb.append("<head><title>").append("Tuple Erase Error").append("</title></head>");
	    sb.append("<body>").append("Error erasing tuple:").append("<br>");
	    sb.append("could not find tuplespace name.").append("</body></html>");
	    return sb.toString();
	}
    }


    /**
     * Always returns 0, so sendLOGHTML always takes its error branch.
     */
    public long getLogHTMLLength() {
	return 0;
    }

    /**
     * Lists every space found by scanning the galaxy with TSHGalaxy.galaxyTemplate(). Each entry
     * becomes one table row with a link to its /debug/ts/<name>.html page, followed by the
     * description, logging flag, tuple count and notes read from the object in field 3.
     */
    public String getTSNamesHTML() throws LMAbortedException {
	String hostPort = tsServer.debugHostPort();
	String title = "Defined TupleSpaces";
        StringBuffer sb = new StringBuffer("<HTML>\n");
        sb.append("<TITLE>");
        sb.append(title);
        sb.append("</TITLE>\n");
        sb.append("<BODY>\n");
	sb.append("<H3>");
	sb.append(new StringBuffer("Server: ").append(tsServer.getServerHostPort()).toString());
	sb.append("</H3>");
        sb.append("<H3>");
        sb.append(title);
        sb.append("</H3>");

	// Iterate through the GalaxyTS to get info about the TS
	try {
	    Tuple allTSTuple = (Tuple)tsServer.galaxy().command("Scan",
						 TSHGalaxy.galaxyTemplate(),null,null,
						 "SuperUser");
	    if(allTSTuple.numberOfFields() > 0) {
		sb.append("<table border>\n");
		sb.append("<th rowspan=1>Name</th>\n");
		sb.append("<th rowspan=1>Description</th>\n");
		sb.append("<th rowspan=1>Logging</th>\n");
		sb.append("<th rowspan=1># of Tuples</th>\n");
		sb.append("<th rowspan=1> Notes </th>\n");
		sb.append("<tr>");
		
		
	
		Enumeration e = allTSTuple.fields();
		while(e.hasMoreElements()) {
		    Field tsField = (Field)e.nextElement();		    
		    Tuple aTSTuple = (Tuple) (tsField.getValue());
		    String tsName  = (String) (aTSTuple.getField(0).getValue());
		    TS aTS         = (TS)     (aTSTuple.getField(3).getValue());
		    sb.append("<td align=left>");
		    sb.append("<a href=\"http://");
		    sb.append(hostPort);
		    sb.append("/debug/ts/");		    
		    sb.append(htmlTranslate(tsName));
		    sb.append(".html\">");
		    sb.append(htmlTranslate(tsName));
		    sb.append("</a>\n");		    
		    // String.valueOf turns a null description or note into the text "null" before
		    // escaping, because htmlTranslate reads input.length().
		    sb.append(new StringBuffer("<td align=left> ").append(htmlTranslate(String.valueOf(aTS.getDescription()))).toString());
		    sb.append(new StringBuffer("<td align=center> ").append((aTS.getLogging())?"Yes":"No").toString());
		    sb.append(new StringBuffer("<td align=right> ").append(aTS.getNumberOfTuples()).toString());
		    sb.append(new StringBuffer("<td> ").append(htmlTranslate(String.valueOf(aTS.getNotes()))).toString());
		    sb.append("<tr>\n");
		}
	      

		sb.append("</table>\n");
	    } else {
		sb.append("<strong>No Tuple Spaces Defined </strong>");
	    }
	} catch(TupleSpaceException tse) {
	    sb.append("<strong> Internal error: ");
	    sb.append(tse.getMessage());
	    sb.append("</strong>\n");
	    tse.printStackTrace();
	}
    
  
	sb.append(new StringBuffer("<br><a href=\"http://").
	    	  append(hostPort).
		  append("/debug/\">Back to the main page</a>").toString());
	sb.append("</BODY>\n");
	sb.append("</HTML>\n");
	return sb.toString();
    }


    /**
     * Shows one space's tuples as a list. The Admin space is refused unless TSServer.HTTP_ADMIN_OK
     * is set. Otherwise the space's galaxy entry is read, the object in its field 3 runs ScanAll,
     * and each tuple's escaped text becomes one list item.
     */
    public String getTuplesAsHTML(String tsName) throws LMAbortedException {
	String hostPort = tsServer.debugHostPort();
	String title = new StringBuffer("Tuples in \"").
	    append(htmlTranslate(tsName)).
	    append("\"").toString();

        StringBuffer sb = new StringBuffer("<HTML>\n");
        sb.append("<TITLE>");
        sb.append(title);
        sb.append("</TITLE>\n");
        sb.append("<BODY>\n");
        sb.append("<H1>");
        sb.append(title);
        sb.append("</H1>");

	// Read the space from the GalaxyTS and list its tuples
	try {
	    if (!TSServer.HTTP_ADMIN_OK && tsName.equals("Admin")) {
		sb.append("<strong>The tuple space \"");
		sb.append(htmlTranslate(tsName));
		sb.append("\" cannot be displayed. </strong>");
	    } else {
		SuperTuple tsTuple = (SuperTuple)tsServer.galaxy().command("Read",
				    TSHGalaxy.makeGalaxyTuple(tsName),null,null,
				    "SuperUser");
	    
		// A null read result means no galaxy entry has that name.
		if(tsTuple != null) {	    
		    TS aTS         = (TS)     tsTuple.getField(3).getValue();
		    Tuple allTuples = (Tuple)aTS.command("ScanAll",new Tuple(),null,null,
						 "SuperUser");
	    
		    if(allTuples.numberOfFields() > 0) {

			// The erase-all link is offered only in admin mode, matching the clearts branch of
			// processGET, which also requires HTTP_ADMIN_OK.
			if (TSServer.HTTP_ADMIN_OK) {
			    sb.append(new StringBuffer("<h3><a href=\"http://").
				      append(hostPort).append("/debug/").append("clearts/").append(htmlTranslate(tsName)).append(".html\"> Erase all").
				      append(" tuples in ").append(htmlTranslate(tsName)).append("</a></h3>").toString());
			}

			sb.append("<menu>\n");
	
			Enumeration e = allTuples.fields();
			while(e.hasMoreElements()) {
			    // Checked before appending, so a space with many tuples stops being listed once
			    // the page passes MAX_RESPONSE_LENGTH characters.
			    if ( sb.length() > MAX_RESPONSE_LENGTH) {
					sb.append("<li> Remaining output suppressed.</li>\n");
					break;
			    }
			    	
			    Field tsField = (Field)e.nextElement();		    
			    SuperTuple aTuple = (SuperTuple) (tsField.getValue());
			    sb.append("<li>");
			    sb.append(htmlTranslate(aTuple.toString()));
			    sb.append("</li>\n");
			}

			sb.append("</menu>\n");
		    } else {
			sb.append("<strong>No tuples in the space</strong>");
		    }
		} else {
		    sb.append("<strong>The tuple space \"");
		    sb.append(htmlTranslate(tsName));
		    sb.append("\" was not found. </strong>");
		}
	    }
	} catch(TupleSpaceException tse) {
	    sb.append("<strong> Internal error: ");
	    sb.append(tse.getMessage());
	    sb.append("<pre>\n");
	    sb.append(tse.toString());
	    sb.append("</pre>\n");
	    sb.append("</strong>\n");
	}
    



	sb.append(new StringBuffer("<br><a href=\"http://").
	    	  append(hostPort).
		  append("/debug/\">Back to the main page</a>").toString());
	sb.append("</BODY>\n");
	sb.append("</HTML>\n");

	return sb.toString();
    }


    /**
     * Escapes the four characters that can break HTML text or a double-quoted attribute; for
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input throws, which is why
     * call sites wrap values in String.valueOf.
     */
    private String htmlTranslate(String input) {
	StringBuffer sb = new StringBuffer();
	for (int i=0; i<input.length(); i++) {
	    char c = input.charAt(i);
	    switch(c) {
	    case '<':
		sb.append("&lt;");
		break;
	    case '>':
		sb.append("&gt;");
		break;
	    case '&':
		sb.append("&amp;");
		break;
	    case '"':
		sb.append("&quot;");
		break;
	    default:
		sb.append(c);
		break;
	    }
	}
	return(sb.toString());
    }


    public void printLogHTML(PrintStream out) {
    }


    /**
     * Tests URI prefixes in order: /debug/status.html and /debug/names.html come before the
     * /debug/ts/ and /debug/clearts/ prefixes, and anything else gets the menu page. Returns false
     * on every path.
     */
    public boolean processGET(PrintStream out,
			      String uri,
			      HTTPMessage httpMessage,             
			      InetAddress clientAddress ) {

	FullResponse fr;
	boolean retValue = false;
	
	try {
	    fr = new FullResponse();
            fr.addHeader(new PragmaToken("no-cache",new StringTokenizer("no-cache")));
	    fr.addHeader(new ContentTypeToken(new MIMEType("text", "html")));
	    if (uri.startsWith("/debug/status.html")) {
		String status = statusHTML();
		fr.addHeader(new ContentLengthToken(status.length()));
		fr.addBody(new EntityBodyToken(status));
		out.println(fr.toString());
		status = null;
	    }
	    else if (uri.startsWith("/debug/names.html")) {
		String names = getTSNamesHTML();
		fr.addHeader(new ContentLengthToken(names.length()));
		fr.addBody(new EntityBodyToken(names));
		out.println(fr.toString());
		names = null;
	    }
	    else if (uri.startsWith("/debug/ts/")) {
		// The space name is the text between the prefix and the first ".html", so
		// /debug/ts/Foo.html gives Foo. A URI without ".html" makes indexOf return -1, and
		// substring then throws into the catch below.
		int htmlStart = uri.indexOf(".html");
		int getSpaceNameStart = "/debug/ts/".length();
		String tsName = uri.substring(getSpaceNameStart, htmlStart);
		String tuplesStrings = getTuplesAsHTML(tsName);
		fr.addHeader(new ContentLengthToken(tuplesStrings.length()));
		fr.addBody(new EntityBodyToken(tuplesStrings));
		out.println(fr.toString());
		tuplesStrings = null;
	    }
	    else if (TSServer.HTTP_ADMIN_OK && uri.startsWith("/debug/clearts/")) {
		int htmlStart = uri.indexOf(".html");
		int getSpaceNameStart = "/debug/clearts/".length();
		String tsName = uri.substring(getSpaceNameStart, htmlStart);
		String tuplesStrings = clearSpace(tsName);
		fr.addHeader(new ContentLengthToken(tuplesStrings.length()));
		fr.addBody(new EntityBodyToken(tuplesStrings));
		out.println(fr.toString());
		tuplesStrings = null;
	    }
	    else {
		StringBuffer  sb = null;
		fr = new FullResponse();
		String hostPort = tsServer.debugHostPort();
		sb = new StringBuffer();
		sb.append("<HTML><TITLE>TSServer Debug Page</TITLE><BODY>");
		sb.append(new StringBuffer("<H1>Welcome to the TS Server Debug page @ ").append(tsServer.getHostName()).append("</H1>").toString());
		sb.append("<P>Try one of: <MENU>");

		sb.append(new StringBuffer("<li><a href=\"http://").
	    		  append(hostPort).
			      append("/index.html\">TSpaces Documentation</a>").toString());
		sb.append(new StringBuffer("<li><a href=\"http://").
	    		  append(hostPort).
			      append("/debug/names.html\">List of Defined Tuple Spaces </a>").toString());
		sb.append(new StringBuffer("<li><a href=\"http://").
	    		  append(hostPort).
			      append("/debug/status.html\">Status </a>").toString());
		sb.append("</MENU>");
		sb.append("</BODY></HTML>");

		String message = sb.toString();
		fr.addHeader(new ContentLengthToken(message.length()));
		fr.addBody(new EntityBodyToken(message));
		out.println(fr.toString());
		retValue = false;
		message = null;
	    }
	} catch (Exception e) {
	    fr = new FullResponse("400");
	    fr.setReasonPhrase(e.getMessage());
	    retValue = false;
	}
	return retValue;		
    }


    /**
     * HEAD is answered with status 501 and a return of false.
     */
    public boolean processHEAD(PrintStream out,
			       String uri,
			       HTTPMessage httpMessage,
			       InetAddress clientAddress ) {
	FullResponse fr = null;
	fr = new FullResponse("501");
	out.println(fr.toString());
	return false;
    }


    /**
     * Any method other than GET, HEAD or POST is answered with status 501.
     */
    public boolean processOther(PrintStream out,
				String uri,
				HTTPMessage httpMessage,
				InetAddress clientAddress ) {
	FullResponse fr = null;
	fr = new FullResponse("501");
	out.println(fr.toString());

	return false;
    }


    /**
     * POST is answered with status 501 as well.
     */
    public boolean processPOST(PrintStream out,
			       String uri,
			       HTTPMessage httpMessage,
			       InetAddress clientAddress ) {
	FullResponse fr = null;
	fr = new FullResponse("501");
	out.println(fr.toString());
	return false;
    }

    
    /**
     * Writes the log page if getLogHTMLLength reports content, otherwise an inline HTML error
     * message, and flushes the stream in both cases.
     */
    private boolean sendLOGHTML(PrintStream out, FullResponse fr) {

	long length = getLogHTMLLength();

	if (length > 0) {
	    fr.addHeader(new ContentLengthToken(length));
	    out.println(fr.toString());
	    printLogHTML(out);
	} else{
	    out.println("<HTML><BODY><STRONG>");
	    out.println("Trouble reading log file or logfile was zero length");
	    out.println("</STRONG></BODY></HTML>");
	}
	
	out.flush();
	return false;
    }


    /**
     * Reports the version, the JVM's total and free heap in bytes from Runtime, and the server's
     * status text inside a pre block.
     */
    public String statusHTML() {
	Date d = new Date();
	String title = "Tuple Space Server Status";
	
        StringBuffer sb = new StringBuffer("<HTML>\n");
        sb.append(new StringBuffer("<TITLE>").append(title).append("</TITLE>\n").toString());
        sb.append("<BODY>\n");
        sb.append(new StringBuffer("<H1>").append(title).append("</H1>").toString());
        sb.append(new StringBuffer("<h3> Version: ").append(TSServer.getVersion()).append(" </h3>").toString());

	String hostPort = tsServer.debugHostPort();
	sb.append(new StringBuffer("<h2>Total Memory: ").append(Runtime.getRuntime().totalMemory()).append(" bytes.</h2>").toString());
	sb.append(new StringBuffer("<h2>Free Memory: ").append(Runtime.getRuntime().freeMemory()).append(" bytes. </h2>\n").toString());
	sb.append("<pre>");
	sb.append(tsServer.status());
	sb.append("</pre>");
	sb.append(new StringBuffer("<a href=\"http://").
	    	  append(hostPort).
		  append("/debug/\">Back to the main page</a>").toString());
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");
	
	return sb.toString();
    }

    
}
