/*
 * Serves an HTML debugging and administration interface for the tuple-space server over HTTP. GET
 * paths of the form /debug/<command>/<args>/<sessionId> are split by parse and dispatched in
 * processGET to helpers, which build pages from resource-bundle templates through formatMsg and
 * write them with display. Administrative actions are sent as command tuples to the Galaxy space
 * through command or nonBlockingCommand, and each call is wrapped in its own transaction. A POST
 * to /debug/login authenticates the caller and stores a session in _sessions. The thread-locals
 * thisUser and thisSession carry the caller's identity from parse into the commands and page links
 * for one request, and init must run first so the Galaxy space and transaction manager are
 * resolved and the client host is checked.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.server.http.ContentLengthToken;
import com.ibm.tspaces.server.http.ContentTypeToken;
import com.ibm.tspaces.server.http.EntityBodyToken;
import com.ibm.tspaces.server.http.FullResponse;
import com.ibm.tspaces.server.http.HTTPMessage;
import com.ibm.tspaces.server.http.MIMEType;
import com.ibm.tspaces.server.http.PragmaToken;
import com.ibm.tspaces.server.http.URIReqProcessor;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class DebugHTTPReqProcessor
  implements URIReqProcessor, TSLogTypes
{
  private static final int MAX_RESPONSE_LENGTH = 100000;
  private static final int MAX_SESSIONS = 10;
  private static final long SESSION_TIME_LIMIT = 120L;
  protected static final String DEBUG_HTTP_TEXT = "com.ibm.tspaces.server.DebugHTTP";
  static final String KEY_MENU = "Menu";
  static final String KEY_STATUS = "Status";
  static final String KEY_SPACES = "Spaces";
  static final String KEY_CLEAR = "Clear";
  static final String KEY_DESTROY = "Destroy";
  /**
   * Supplied by the constructor; init later asks it for the Galaxy space, which is cached in
   * _galaxyTS on the first request.
   */
  private TSServer _tsServer = null;
  private TS _galaxyTS = null;
  private static final String GALAXY = "Galaxy";
  /**
   * User name that command and nonBlockingCommand fall back to when the current thread has no user
   * set. It is shared by every request and becomes "SuperUser" in the constructor when HTTP
   * administration is enabled.
   */
  private String _user = "anonymous";
  /**
   * Per-thread user and session id for the request being served. processGET clears both first,
   * parse fills them from a valid session id, and menus, footers and generated links read them
   * back.
   */
  private static ThreadLocal thisUser = new ThreadLocal();
  private static ThreadLocal thisSession = new ThreadLocal();
  /**
   * Maps a session id ("ID" followed by a number) to an Object[] of {user name, client
   * InetAddress, Long login time in milliseconds}; parse and checkSessions read these slots by
   * index.
   */
  private HashMap _sessions = new HashMap(10);
  /**
   * Session lifetime in minutes; parse and checkSessions multiply it by 60 * 1000, so the default
   * 120 allows 7,200,000 ms after login.
   */
  private long _sessionTimeLimit = 120L;

  /**
   * Host names or numeric addresses listed under the HTTPClients configuration; once any entry is
   * loaded, _checkValidClient makes init turn away every other client.
   */
  private Vector _validClients = new Vector(2);
  private boolean _checkValidClient = false;
  private final String _clientID = "HTTPServer";
  /**
   * Incremented on each command() call so that each call runs under its own client/transaction id,
   * e.g. "HTTPServer0", then "HTTPServer1".
   */
  private int _transCounter = 0;
  /**
   * Taken from TSServer.debugHostPort() and passed as the first template argument ({0}) to page
   * headers, menus and footers.
   */
  String _hostPort = null;
  /**
   * Random source for getSessionId; the ids it yields are what a browser presents to regain its
   * login.
   */
  Random _sessionId = new SecureRandom();
  private TransactionManager _transManager = null;

  /**
   * Paths of the message and debug trace files read from the Server section of the configuration;
   * displayLog pages through them, and null means the file is not configured.
   */
  private String _messageLog = null;
  private String _debugLog = null;

  protected static final ResourceBundle rb = ResourceBundle.getBundle("com.ibm.tspaces.server.DebugHTTP");

  private static final String _className = "com.ibm.tspaces.server.DebugHTTPReqProcessor";
  private static final TSLogger _log = TSLogger.getLogger();
  /**
   * Class objects resolved on first use by loadClass and then reused as lookup keys for
   * TSReference.getRef.
   */
  static Class configurationClass;
  static Class transactionManagerClass;

  /**
   * Reads the configuration once. Every HTTPClients attribute is added to the allowed-client list,
   * and SessionTimeLimit plus both trace file names are read in one try block. A ConfigException
   * there leaves that value and the ones after it at their defaults (120 minutes, no log files).
   */
  public DebugHTTPReqProcessor(TSServer tsServer)
  {
    _tsServer = tsServer;
    _hostPort = _tsServer.debugHostPort();

    // The Configuration instance is fetched from TSReference by its Class, which is loaded and
    // cached in configurationClass on first need.
    Configuration config = (Configuration)TSReference.getRef(configurationClass == null ? (
      configurationClass = loadClass("com.ibm.tspaces.server.util.Configuration")) : 
      configurationClass);

    // With HTTP administration enabled, commands from requests that carry no logged-in user run as
    // "SuperUser"; the thread-local is set here for the constructing thread as well.
    if (TSServer.isHTTPAdminOK()) {
      _user = "SuperUser";
      thisUser.set(_user);
    }

    // With no HTTPClients entries the loop body never runs, _checkValidClient stays false and any
    // client is accepted.
    Enumeration attributes = config.getAttributes("HTTPClients");
    while (attributes.hasMoreElements()) {
      String host = (String)attributes.nextElement();
      _validClients.add(host);
      _checkValidClient = true;
    }
    try {
      _sessionTimeLimit = config.getIntValue("HTTPServer", "SessionTimeLimit", (int)_sessionTimeLimit);
      _messageLog = config.getStringValue("Server", "MessageTraceFile", null);
      _debugLog = config.getStringValue("Server", "DebugTraceFile", null);
    } catch (ConfigException ce) {
      _log.debug(ce, "Exception reading the SessionTimeLimit value");
    }
  }

  /**
   * Handles every GET. It clears the per-thread state, prepares a no-cache text/html response,
   * lets init reject the client, then parses the path and dispatches on words[1]. The status,
   * names and menu commands are open to everyone; each other command returns the menu with the
   * NoAdminSupport message unless HTTP administration is enabled. Returns false when init rejects
   * the client or any Throwable escapes, in which case a 400 response carrying the exception
   * message as reason phrase is printed instead.
   */
  public boolean processGET(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddress)
  {
    boolean retValue = true;
    String cmd = "";

    // Clears values from an earlier request on the same thread; parse sets them again only when
    // the path ends in a live session id from this client.
    thisSession.set("");
    thisUser.set(null);
    try
    {
      FullResponse fr = new FullResponse();
      fr.addHeader(new PragmaToken("no-cache", new StringTokenizer("no-cache")));
      fr.addHeader(new ContentTypeToken(new MIMEType("text", "html")));

      String errmsg = init(out, uri, httpMessage, clientAddress);
      if (errmsg != null) {
        display(out, fr, errmsg);
        return false;
      }

      String[] words = parse(uri, clientAddress);
      // Paths that are empty, have one segment or do not start with debug fall back to the menu,
      // e.g. "/" or "/debug" become {"debug", "menu", ""}.
      if ((words == null) || (words.length <= 1) || (!words[0].equals("debug")))
        words = new String[] { "debug", "menu", "" };
      // Parsed example: "/debug/ts/My%20Space/ID42" arrives here as {"debug", "ts", "My Space",
      // ""}, so cmd is "ts" and words[2] names the space.
      cmd = words[1];
      if (cmd.equals("status")) {
        String message = statusHTML();
        display(out, fr, message);
      }
      else if (cmd.equals("names")) {
        String message = getTSNamesHTML();
        display(out, fr, message);
      }
      else if (cmd.equals("menu")) {
        // Any third segment is handed to menu as a message to display, which is how parse's
        // "Previous session has expired" text reaches the page.
        String parms = "";
        if (words.length > 2)
          parms = words[2];
        String message = menu(parms);
        display(out, fr, message);
      }
      else if (!TSServer.isHTTPAdminOK())
      {
        Object[] params = new Object[0];
        String msg = formatMsg("NoAdminSupport", params);
        String message = menu(msg);
        display(out, fr, message);
      }
      else if (cmd.equals("admin")) {
        // The optional segment is shown as an error message at the top of the admin menu, not
        // interpreted as an action.
        String parms = "";
        if (words.length > 2)
          parms = words[2];
        String message = admin(parms);
        display(out, fr, message);
      }
      else if (cmd.equals("ts")) {
        if (words.length > 2) {
          String tsName = words[2];
          String message = getTuplesAsHTML(tsName);
          display(out, fr, message);
        }
        else {
          String message = errorMsg("Invalid", uri);
          display(out, fr, message);
        }
      }
      else if (cmd.equals("deleteall")) {
        if (words.length > 2) {
          String tsName = words[2];
          String message = deleteAll(tsName);
          display(out, fr, message);
        }
        else {
          String message = errorMsg("Invalid", uri);
          display(out, fr, message);
        }
      }
      else if (cmd.equals("destroy")) {
        if (words.length > 2) {
          String tsName = words[2];
          String message = destroySpace(tsName);
          display(out, fr, message);
        }
        else {
          String message = errorMsg("Invalid", uri);
          display(out, fr, message);
        }
      }
      else if (cmd.equals("checkpoint")) {
        if (words.length > 2) {
          String tsName = words[2];
          String message = checkpointSpace(tsName);
          display(out, fr, message);
        }
        else {
          String message = errorMsg("Invalid", uri);
          display(out, fr, message);
        }
      }
      else if (cmd.equals("shutdown")) {
        String message = shutdownServer();
        display(out, fr, message);
      }
      else if (cmd.equals("delete")) {
        // Deleting and dumping need both the space name and the tuple id, as in
        // "/debug/delete/<space>/<tupleId>/<session>", so fewer than four words is treated as
        // invalid.
        if (words.length > 3) {
          String tsName = words[2];
          String tid = words[3];
          String message = deleteTuple(tsName, tid);
          display(out, fr, message);
        }
        else {
          String message = errorMsg("Invalid", uri);
          display(out, fr, message);
        }
      }
      else if (cmd.equals("dumpTuple")) {
        if (words.length > 3) {
          String tsName = words[2];
          String tid = words[3];
          String message = dumpTuple(tsName, tid);
          display(out, fr, message);
        }
        else {
          String message = errorMsg("Invalid", uri);
          display(out, fr, message);
        }
      }
      else if (cmd.equals("displaylog")) {
        if (words.length > 3) {
          displayLog(out, fr, words[2], words[3]);
        }
        else {
          String message = errorMsg("Invalid", uri);
          display(out, fr, message);
        }
      }
      else {
        String message = errorMsg("Invalid", uri);
        display(out, fr, message);
      }
    }
    catch (Throwable e) {
      // Any Throwable from parsing, a helper or template formatting ends here; the partly built
      // response is dropped and only a 400 status line is written.
      FullResponse fr = new FullResponse("400");
      fr.setReasonPhrase(e.getMessage());
      out.println(fr.toString());
      _log.debug(e, new StringBuffer().append("exception processing: ").append(uri).toString());
      retValue = false;
    }
    return retValue;
  }

  /**
   * Handles every POST; only the login command is understood. The entity body, if present, is
   * passed to login and the resulting page is sent. Without a body an empty page is sent, and any
   * other command shows the menu with an "Invalid Post command" message. Unlike processGET, the
   * thread-local user and session are not cleared here.
   */
  public boolean processPOST(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddress)
  {
    boolean retValue = true;
    try {
      FullResponse fr = new FullResponse();
      fr.addHeader(new PragmaToken("no-cache", new StringTokenizer("no-cache")));
      fr.addHeader(new ContentTypeToken(new MIMEType("text", "html")));

      String errmsg = init(out, uri, httpMessage, clientAddress);
      if (errmsg != null) {
        display(out, fr, errmsg);
        return false;
      }
      String cmd = "";
      String[] words = parse(uri, clientAddress);
      if ((words == null) || (words.length <= 1) || (!words[0].equals("debug")))
        cmd = "menu";
      else
        cmd = words[1];
      if (cmd.equals("login")) {
        String message = "";
        EntityBodyToken ebt = httpMessage.getBody();
        if (ebt != null) {
          message = ebt.toString();
          message = login(message, clientAddress);
        }
        display(out, fr, message);
      }
      else {
        errmsg = new StringBuffer().append("Invalid Post command: ").append(uri).toString();
        _log.debug(errmsg);
        String message = menu(errmsg);
        display(out, fr, message);
      }
    } catch (Exception e) {
      FullResponse fr = new FullResponse("400");
      fr.setReasonPhrase(e.getMessage());
      out.println(fr.toString());
      _log.debug(e, new StringBuffer().append("Exception processing: ").append(uri).toString());
      retValue = false;
    }
    return retValue;
  }

  /**
   * Runs before each GET or POST. It resolves the Galaxy space and the transaction manager on
   * first use, then, when client checking is on, accepts the client if either its host name or its
   * numeric address is listed. Returns null when the request may proceed, otherwise the formatted
   * InvalidHost page naming "host/address".
   */
  String init(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddress) {
    String message = null;
    if (_galaxyTS == null) {
      _galaxyTS = _tsServer.galaxy();
    }

    if (_transManager == null) {
      _transManager = (TransactionManager)TSReference.getRef(transactionManagerClass == null ? (
        transactionManagerClass = loadClass("com.ibm.tspaces.server.TransactionManager")) : 
        transactionManagerClass);
    }
    if (_checkValidClient) {
      String host = clientAddress.getHostName();
      if (!_validClients.contains(host)) {
        String address = clientAddress.getHostAddress();
        _log.debug(new StringBuffer().append("check: ").append(address).toString());
        if (!_validClients.contains(address)) {
          String errorHost = new StringBuffer().append(host).append("/").append(address).toString();
          if (TSLogger.messageOn)
            _log.message(295425L, "com.ibm.tspaces.server.DebugHTTPReqProcessor", "authenticate", 
              "TS_AUTH0011W", errorHost);
          Object[] params = { errorHost };
          message = formatMsg("InvalidHost", params);
        }
      }
    }
    return message;
  }

  /**
   * Checks a form-encoded body and opens a session. The first two &-separated tokens are taken in
   * order as user and password; the first 5 and 9 characters of them are dropped before
   * URL-decoding. Fewer than two tokens throws NoSuchElementException, which processPOST turns
   * into a 400 reply. On success a new session is stored and the menu is returned; otherwise a
   * failure is logged and an error page names the HTML-escaped user.
   */
  private String login(String parms, InetAddress clientAddress) {
    String where = clientAddress.getHostName();
    StringTokenizer st = new StringTokenizer(parms, "&");
    String user = st.nextToken();
    String password = st.nextToken();
    user = URLDecoder.decode(user.substring(5));
    password = URLDecoder.decode(password.substring(9));
    boolean ok = false;
    try {
      AuthChecker authck = AdminManager.getAuthChecker();
      // authenticate returns a tuple whose field 2 holds a Boolean verdict; any exception here is
      // logged and leaves ok false, which counts as a failed login.
      Tuple tok = authck.authenticate(user, password, TupleSpace.getVersion());
      ok = ((Boolean)tok.getField(2).getValue()).booleanValue();
    } catch (Exception ae) {
      _log.exception(12800L, "com.ibm.tspaces.server.DebugHTTPReqProcessor", "run", ae);
    }

    // Expired sessions are purged before a new one is added, so the map grows only while many
    // sessions are still within their time limit.
    checkSessions();
    if (ok)
    {
      String session;
      // New random ids are drawn until one is not already a key in _sessions, so a live session is
      // never overwritten.
      do
      {
        session = getSessionId();
      }while (_sessions.get(session) != null);
      Long timestamp = new Long(new Date().getTime());
      // Slot order {user, address, time} must match the indexes used by parse (0, 1, 2) and
      // checkSessions (2).
      Object[] store = { user, clientAddress, timestamp };
      _sessions.put(session, store);
      // Setting the thread-locals before building the menu lets the returned page embed the new
      // session id in its links.
      thisSession.set(session);
      thisUser.set(user);
      if (TSLogger.messageOn)
        _log.message(295425L, "com.ibm.tspaces.server.DebugHTTPReqProcessor", "authenticate", "TS_AUTH0007I", 
          user, where);
      return menu("");
    }

    _log.message(295426L, "com.ibm.tspaces.server.DebugHTTPReqProcessor", "authenticate", "TS_AUTH0008W", 
      user, where);
    return errorMsg(new StringBuffer().append("Authentication failure for User ").append(htmlTranslate(user)).toString());
  }

  /**
   * Purges sessions only when more than 10 are stored. An entry is dropped when its login time is
   * older than now minus _sessionTimeLimit minutes, e.g. with 120 minutes anything logged in over
   * 7,200,000 ms ago. Removal goes through the iterator so the key set can change during the loop.
   */
  private void checkSessions() {
    if (_sessions.size() > 10) {
      Iterator it = _sessions.keySet().iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        Object[] element = (Object[])_sessions.get(key);
        long timestamp = ((Long)element[2]).longValue();
        long current = new Date().getTime();
        if (timestamp < current - _sessionTimeLimit * 60L * 1000L)
          it.remove();
      }
    }
  }

  /**
   * Sets Content-Length to the message length plus one, attaches the message as the body and
   * prints the whole response; each call adds another header to fr, so a response object is passed
   * here once.
   */
  private void display(PrintStream out, FullResponse fr, String message) {
    fr.addHeader(new ContentLengthToken(message.length() + 1));

    fr.addBody(new EntityBodyToken(message));

    out.print(fr.toString());
  }

  /**
   * Splits the URI on "/" (empty segments are skipped by StringTokenizer) and URL-decodes every
   * segment after the first two. Returns null for a path with no segments. When the last segment
   * is a session id it is checked against _sessions, the thread-locals are set from it, and the
   * segment itself is replaced by "".
   */
  private String[] parse(String uri, InetAddress clientAddress) throws Exception {
    StringTokenizer st = new StringTokenizer(uri, "/");
    int num = st.countTokens();
    if (num == 0) {
      return null;
    }
    String[] result = new String[num];
    for (int i = 0; i < num; i++) {
      result[i] = st.nextToken();
      if (i > 1) {
        result[i] = URLDecoder.decode(result[i]);
      }
    }

    // The last path segment may carry a session id; validate it and blank it out
    String sessionId = result[(num - 1)];
    // Only a last segment beginning with "ID" is checked as a session. An unknown or expired id
    // replaces the whole request with the menu and an expiry notice, so the requested command is
    // not run.
    if (sessionId.startsWith("ID")) {
      Object[] parms = (Object[])_sessions.get(sessionId);
      if (parms == null) {
        result = new String[] { "debug", "menu", "Previous session has expired" };
        return result;
      }
      long timestamp = ((Long)parms[2]).longValue();
      long current = new Date().getTime();
      // The login time is in milliseconds and the limit in minutes; expired entries are also
      // removed from the map here, not only in checkSessions.
      if (timestamp < current - _sessionTimeLimit * 60L * 1000L) {
        _sessions.remove(sessionId);
        result = new String[] { "debug", "menu", "Previous session has expired" };
        return result;
      }
      String user = (String)parms[0];
      InetAddress client = (InetAddress)parms[1];
      // A session presented from a different address than the one that logged in still lets the
      // request proceed, but as "anonymous" with no session id.
      if (client.equals(clientAddress)) {
        thisUser.set(user);
        thisSession.set(sessionId);
      }
      else {
        _log.debug(new StringBuffer().append("parse: SessionId client mismatch. ").append(client).append(";").append(clientAddress).toString());

        thisSession.set("");
        thisUser.set("anonymous");
      }
      // Blanking the id keeps it out of command arguments; e.g. {"debug","ts","S","ID42"} becomes
      // {"debug","ts","S",""}.
      result[(num - 1)] = "";
    }
    return result;
  }

  /**
   * Builds the main menu from the MenuHeader, Menu, MenuLogin and MenuFooter templates with {0}
   * host/port, {1} error text, {2} session id and {3} user. Missing thread-local values become
   * empty strings, and a non-empty errmsg is first wrapped by the MenuErrMsg template.
   */
  String menu(String errmsg)
  {
    String session = (String)thisSession.get();
    if (session == null)
      session = "";
    String user = (String)thisUser.get();
    if (user == null)
      user = "";
    if (errmsg == null)
      errmsg = "";
    if (errmsg.length() > 0) {
      Object[] params = { errmsg };
      errmsg = formatMsg("MenuErrMsg", params);
    }
    Object[] params = { _hostPort, errmsg, session, user };
    StringBuffer message = new StringBuffer(300);
    message.append(formatMsg("MenuHeader", params));
    message.append(formatMsg("Menu", params));
    message.append(formatMsg("MenuLogin", params));
    message.append(formatMsg("MenuFooter", params));
    return message.toString();
  }

  /**
   * Same layout as menu, but the body comes from the MenuAdmin template, which is included only
   * when HTTP administration is enabled.
   */
  String admin(String errmsg) {
    String session = (String)thisSession.get();
    if (session == null)
      session = "";
    String user = (String)thisUser.get();
    if (user == null)
      user = "";
    if (errmsg == null)
      errmsg = "";
    if (errmsg.length() > 0) {
      Object[] params = { errmsg };
      errmsg = formatMsg("MenuErrMsg", params);
    }
    Object[] params = { _hostPort, errmsg, session, user };
    StringBuffer message = new StringBuffer(300);
    message.append(formatMsg("MenuHeader", params));
    if (TSServer.isHTTPAdminOK()) {
      message.append(formatMsg("MenuAdmin", params));
    }
    message.append(formatMsg("MenuLogin", params));
    message.append(formatMsg("MenuFooter", params));
    return message.toString();
  }

  /**
   * Fills the Status template with {0} host/port, {1} current date, {2} server version, {3} the
   * server's status text and {4} session id.
   */
  private String statusHTML() {
    String today = new Date().toString();
    String version = TSServer.getVersion();
    String session = (String)thisSession.get();
    if (session == null)
      session = "";
    String status = _tsServer.status();
    Object[] params = { _hostPort, today, version, status, session };
    String message = formatMsg("Status", params);
    return message;
  }

  /**
   * Shows a trace file 100 lines at a time. It skips start lines, reads up to 100 more and
   * HTML-escapes them. For example start 200 shows the lines after the first 200 and links the
   * next page at start 200 + count. An unreadable file or a non-numeric start gives the LogError
   * page. With no configured file and start 0, nothing is read and LogError is shown too; a start
   * past the end of the file gives the LogEnd page with navigation links.
   */
  private void displayLog(PrintStream out, FullResponse fr, String type_, String start_) {
    int LINES_PER_DISPLAY = 100;
    BufferedReader logfile = null;
    String[] buffer = new String[100];
    int count = 0;
    int length = 0;
    int start = 0;
    String filename = null;
    try {
      filename = _debugLog;
      if (type_.equals("message")) {
        filename = _messageLog;
      }
      if (start_.length() > 0) {
        // An empty start segment keeps start at 0; Integer.parseInt on anything non-numeric throws
        // and lands in the catch below.
        start = Integer.parseInt(start_);
      }
      if (filename != null) {
        logfile = new BufferedReader(new FileReader(filename));

        if (start > 0) {
          // Skipping stops early at end of file, so a start beyond the last line leaves length at
          // 0 and leads to the LogEnd branch.
          for (int i = 0; i < start; i++) {
            String line = logfile.readLine();
            if (line == null) {
              break;
            }
          }
        }
        for (int i = 0; i < 100; i++) {
          String line = logfile.readLine();
          if (line == null) {
            break;
          }
          buffer[i] = htmlTranslate(line);
          length += buffer[i].length();
          count++;
        }
      }
    }
    catch (Exception e)
    {
      _log.debug(e, e.getMessage());
      Object[] params = { filename };
      String message = formatMsg("LogError", params);
      display(out, fr, message);
      return;
    }

    if ((length <= 0) && (start <= 0)) {
      Object[] params = { filename };
      String message = formatMsg("LogError", params);
      display(out, fr, message);
    }
    else {
      Object[] params = { filename };
      String top = formatMsg("LogMessageHeader", params);
      int end = start + count;
      // Every navigation link carries the current session id so the next page is still served
      // under the same login.
      String menu = new StringBuffer().append("/debug/menu/").append(thisSession.get()).toString();
      String nexturi = new StringBuffer().append("/debug/displaylog/").append(type_).append("/").append(end).append("/").append(thisSession.get()).toString();
      String firsturi = new StringBuffer().append("/debug/displaylog/").append(type_).append("/0").append("/").append(thisSession.get()).toString();
      params = new Object[] { menu, firsturi, nexturi };
      String bottom = formatMsg("LogMessageFooter", params);
      if (length == 0) {
        params = new Object[] { filename };
        top = formatMsg("LogEnd", params);
        String message = new StringBuffer().append(top).append(bottom).toString();
        display(out, fr, message);
      }
      else {
        length += top.length() + bottom.length();
        // Lines are written straight to the stream instead of through display, so this response is
        // sent without a Content-Length header and ends at flush.
        out.println(fr.toString());
        out.println(top);
        if (start > 0) {
          out.println(new StringBuffer().append("Line ").append(start).append(":").toString());
        }
        for (int i = 0; i < count; i++) {
          out.println(buffer[i]);
        }
        out.println(bottom);
        out.flush();
      }
    }
  }

  /**
   * Sends a DeleteAll command tuple (space name, command name, empty argument tuple) to the Galaxy
   * space's ProcessCommand. Field 0 of the reply is shown as the number of tuples removed in the
   * ClearSpace page, and any exception becomes the Exception error page.
   */
  private String deleteAll(String tsName) {
    String num = "0";
    try {
      Tuple commandTuple = new Tuple(tsName, "DeleteAll", new Tuple());
      Tuple retValue = (Tuple)command("ProcessCommand", _galaxyTS, commandTuple);
      num = retValue.getField(0).getValue().toString();
    }
    catch (Exception e) {
      _log.debug(e, "Exception");
      return errorMsg("Exception", e.getMessage());
    }
    Object[] params = { _hostPort, tsName, num };
    String message = formatMsg("ClearSpace", params);
    return message;
  }

  /**
   * Converts the id text into a TupleID, carries it in an argument tuple and sends DeleteTupleById
   * for the named space. The reply is not inspected; the success text is added whenever the
   * command returns without throwing, and the page is framed by the Header and Footer templates.
   */
  private String deleteTuple(String tsName, String strTid) {
    TupleID tid = null;
    StringBuffer sb = new StringBuffer(512);
    String title = "Delete Tuple";
    Object[] params = { title };
    String message = formatMsg("Header", params);
    sb.append(message);

    try {
      tid = new TupleID(strTid);

      Tuple argTuple = new Tuple();
      argTuple.setTupleID(tid);
      Tuple commandTuple = new Tuple(tsName, "DeleteTupleById", argTuple);
      Tuple retValue = (Tuple)command("ProcessCommand", _galaxyTS, commandTuple);
      sb.append(new StringBuffer().append("<p>Deleted ").append(tid).append(" from ").append(tsName).append(".</p>").toString());
    }
    catch (Exception e)
    {
      _log.debug(e, "Exception");
      return errorMsg("Exception", e.getMessage());
    }
    params = new Object[] { _hostPort, thisSession.get() };
    message = formatMsg("Footer", params);
    sb.append(message);
    return sb.toString();
  }

  /**
   * Reads one tuple by id with ReadTupleById and renders it through dumpAsHtml inside <pre>. A
   * null reply is reported as the tuple no longer existing; any exception becomes the Exception
   * error page.
   */
  private String dumpTuple(String tsName, String strTid) {
    TupleID tid = null;
    StringBuffer sb = new StringBuffer(2048);
    String title = "Dump Tuple";
    Object[] params = { title };
    String message = formatMsg("Header", params);
    sb.append(message);
    try {
      tid = new TupleID(strTid);

      Tuple argTuple = new Tuple();
      argTuple.setTupleID(tid);
      Tuple commandTuple = new Tuple(tsName, "ReadTupleById", argTuple);
      SuperTuple retValue = command("ProcessCommand", _galaxyTS, commandTuple);
      if (retValue != null) {
        sb.append(new StringBuffer().append("<p> ").append(tid).append(" from ").append(tsName).append(".</p>").toString());
        sb.append("<pre>");
        sb.append(dumpAsHtml(retValue));
        sb.append("</pre>");
        sb.append("<p> ");
      }
      else {
        sb.append(new StringBuffer().append("<p> ").append(tid).append(" no longer exists.").toString());
      }
    }
    catch (Exception e)
    {
      _log.debug(e, "Exception while doing Tuple DUMP");
      return errorMsg("Exception", e.getMessage());
    }
    params = new Object[] { _hostPort, thisSession.get() };
    message = formatMsg("Footer", params);
    sb.append(message);
    return sb.toString();
  }

  /**
   * Renders a tuple as its class name, then one line per field as "(index) type value", then its
   * unique id, serialized size, timestamp and expiry. Type names in java.* packages are cut after
   * the last '.' (char 46), e.g. java.lang.String becomes String. XML field text only has < and >
   * escaped, other fields go through htmlTranslate, and any Throwable is appended as text rather
   * than thrown.
   */
  private String dumpAsHtml(SuperTuple tuple) {
    StringBuffer sb = new StringBuffer();
    int count = 0;

    try
    {
      sb.append(tuple.getClass().getName());
      sb.append("[ \n");
      Enumeration e = tuple.fields();
      while (e.hasMoreElements()) {
        Field f = (Field)e.nextElement();

        sb.append(new StringBuffer().append("(").append(count).append(") ").toString());
        String name = f.getType().getName();
        if (name.startsWith("java."))
          name = name.substring(name.lastIndexOf(46) + 1);
        sb.append(name);
        sb.append(" ");
        if ((f instanceof XMLField)) {
          String xml = (String)((XMLField)f).getValue();
          if (xml != null) {
            xml = xml.replaceAll("\\<", "&lt;");
            xml = xml.replaceAll("\\>", "&gt;");
            sb.append(xml);
          }
        } else {
          sb.append(htmlTranslate(f.toString()));
        }
        sb.append("\n");
        count++;
      }
      sb.append("]");
      sb.append(tuple.getTupleID().getUniqueID());
      sb.append(" Size(");
      sb.append(tuple.serializedSize());
      sb.append(") ");

      long time = tuple.getTimeStamp();
      if (time > 0L) {
        sb.append(" TimeStamp(");
        long current = new Date().getTime();
        // Timestamps more than 86,400,000 ms (one day) old show date and time; newer ones show
        // only the time of day.
        if (current - time > 86400000L)
          sb.append(DateFormat.getDateTimeInstance().format(new Date(time)));
        else
          sb.append(DateFormat.getTimeInstance().format(new Date(time)));
        sb.append(") ");
      }

      if (tuple.getExpire() > 0L) {
        sb.append(" Expire(");
        sb.append(tuple);
        sb.append(") ");
      }
    } catch (Throwable t) {
      sb.append(new StringBuffer().append("\nException in SuperTuple.dump() ").append(t.getMessage()).toString());
    }
    return sb.toString();
  }

  /**
   * Sends TSDestroy for the named space to the Galaxy space and reports it on a Header/Footer
   * page. A TupleSpaceException is turned into the Exception error page; other exceptions reach
   * processGET and produce a 400 reply.
   */
  private String destroySpace(String tsName) {
    StringBuffer sb = new StringBuffer(512);
    String title = "Destroy TupleSpace";
    Object[] params = { title };
    String message = formatMsg("Header", params);
    sb.append(message);

    try {
      Tuple commandTuple = new Tuple(tsName, "TSDestroy", new Tuple());
      Tuple retValue = (Tuple)command("ProcessCommand", _galaxyTS, commandTuple);
      sb.append(new StringBuffer().append("<p>Destroyed: ").append(tsName).append(".</p>").toString());
    }
    catch (TupleSpaceException e) {
      _log.debug(e, "Exception");
      return errorMsg("Exception", e.getMessage());
    }
    params = new Object[] { _hostPort, thisSession.get() };
    message = formatMsg("Footer", params);
    sb.append(message);
    return sb.toString();
  }

  /**
   * Same pattern as destroySpace, but sends CheckPoint for the named space.
   */
  private String checkpointSpace(String tsName) {
    StringBuffer sb = new StringBuffer(512);
    String title = "Checkpoint TupleSpace";
    Object[] params = { title };
    String message = formatMsg("Header", params);
    sb.append(message);

    try {
      Tuple commandTuple = new Tuple(tsName, "CheckPoint", new Tuple());
      Tuple retValue = (Tuple)command("ProcessCommand", _galaxyTS, commandTuple);
      sb.append(new StringBuffer().append("<p>Checkpoint: ").append(tsName).append(".</p>").toString());
    }
    catch (TupleSpaceException e) {
      _log.debug(e, "Exception");
      return errorMsg("Exception", e.getMessage());
    }
    params = new Object[] { _hostPort, thisSession.get() };
    message = formatMsg("Footer", params);
    sb.append(message);
    return sb.toString();
  }

  /**
   * Sends a Shutdown command addressed to the Galaxy space itself; the page only confirms that the
   * command was accepted.
   */
  private String shutdownServer() {
    StringBuffer sb = new StringBuffer(512);
    String title = "Shutdown Server";
    Object[] params = { title };
    String message = formatMsg("Header", params);
    sb.append(message);

    try {
      Tuple commandTuple = new Tuple("Galaxy", "Shutdown", new Tuple());
      Tuple retValue = (Tuple)command("ProcessCommand", _galaxyTS, commandTuple);
      sb.append("<p>Server scheduled for shutdown.</p>");
    }
    catch (TupleSpaceException e) {
      _log.debug(e, "Exception");
      return errorMsg("Exception", e.getMessage());
    }
    params = new Object[] { _hostPort, thisSession.get() };
    message = formatMsg("Footer", params);
    sb.append(message);
    return sb.toString();
  }

  /**
   * Lists all spaces in an HTML table. A MultiRead with the Galaxy template returns a tuple whose
   * fields each hold one space-description tuple, with the name in field 0 and the TS object in
   * field 3. Each row links to the space's tuple listing and shows its description and tuple
   * count. With HTTP administration enabled it adds Checkpoint and Destroy links; Galaxy, Admin
   * and TS_-prefixed spaces get an empty cell instead of Destroy.
   */
  private String getTSNamesHTML() {
    StringBuffer sb = new StringBuffer(512);
    String title = "TupleSpaces";
    Object[] params = { title };
    String message = formatMsg("Header", params);
    sb.append(message);
    Tuple allTSTuple;
    try {
      allTSTuple = (Tuple)command("MultiRead", _galaxyTS, 
        TSHGalaxy.galaxyTemplate());

      if (allTSTuple.numberOfFields() > 0) {
        sb.append("<table border>\n");

        sb.append("<th rowspan=1>Name</th>\n");
        sb.append("<th rowspan=1>Description</th>\n");
        sb.append("<th rowspan=1># of Tuples</th>\n");
        sb.append("<th rowspan=1>  </th>\n");

        sb.append("<tr>");
        Enumeration e = allTSTuple.fields();

        while (e.hasMoreElements()) {
          Field tsField = (Field)e.nextElement();
          Tuple aTSTuple = (Tuple)tsField.getValue();
          String tsName = (String)aTSTuple.getField(0).getValue();
          TS aTS = (TS)aTSTuple.getField(3).getValue();

          sb.append("<td align=left><a href=\"");
          sb.append("/debug/ts/");
          // Names are URL-encoded in links and decoded again by parse, e.g. "My Space" becomes
          // "My+Space" and comes back as "My Space".
          sb.append(new StringBuffer().append(URLEncoder.encode(tsName)).append("/").toString());
          sb.append(thisSession.get());
          sb.append("/\">");
          sb.append(htmlTranslate(tsName));
          sb.append("</a>\n");
          // String.valueOf turns a null description into "null" before escaping, so htmlTranslate
          // always receives a string.
          sb.append(new StringBuffer().append("<td align=left> ").append(htmlTranslate(String.valueOf(aTS.getDescription()))).toString());
          sb.append(new StringBuffer().append("<td align=right> ").append(aTS.getNumberOfTuples()).toString());

          if (TSServer.isHTTPAdminOK()) {
            sb.append("<td align=left><a href=\"");
            sb.append("/debug/checkpoint/");
            sb.append(new StringBuffer().append(URLEncoder.encode(tsName)).append("/").toString());
            sb.append(thisSession.get());
            sb.append("/\">");
            sb.append("Checkpoint ");
            sb.append("</a>\n");
            // System spaces cannot be destroyed
            if ((tsName.equals("Galaxy")) || 
              (tsName.equals("Admin")) || 
              (tsName.startsWith("TS_")))
            {
              sb.append("<td align=left> ");
            }
            else {
              sb.append("<td align=left><a href=\"");
              sb.append("/debug/destroy/");
              sb.append(new StringBuffer().append(URLEncoder.encode(tsName)).append("/").toString());
              sb.append(thisSession.get());
              sb.append("/\">");
              sb.append("Destroy");
              sb.append("</a>\n");
            }
          }
          sb.append("<tr>\n");
        }sb.append("</table>\n");
      }
      else {
        sb.append("<strong>No Tuple Spaces Defined </strong>");
      }
    }
    catch (TupleSpaceException tse) {
      _log.debug(tse, "");

      return errorMsg("Exception", tse.getMessage());
    }
    params = new Object[] { _hostPort, thisSession.get() };
    message = formatMsg("Footer", params);
    sb.append(message);
    return sb.toString();
  }

  /**
   * Lists the tuples of one space. The Admin space is refused with NoDisplay unless HTTP
   * administration is enabled. Otherwise ReadAll is sent through nonBlockingCommand: a null reply
   * shows NoDisplay and an empty one NoTuples. With administration enabled, a DeleteAll link heads
   * the list and each tuple gets [delete] and [dump] links built from its URL-encoded id.
   */
  private String getTuplesAsHTML(String tsName) {
    StringBuffer sb = new StringBuffer(4096);
    String title = new StringBuffer().append("Space: ").append(htmlTranslate(tsName)).toString();
    Object[] params = { title };
    String message = formatMsg("Header", params);
    sb.append(message);

    try
    {
      if ((!TSServer.isHTTPAdminOK()) && (tsName.equals("Admin"))) {
        params = new Object[] { tsName };
        message = formatMsg("NoDisplay", params);
        sb.append(message);
      }
      else {
        Tuple commandTuple = new Tuple(tsName, "ReadAll", new Tuple());
        SuperTuple allTuples = 
          (Tuple)nonBlockingCommand("ProcessCommand", _galaxyTS, commandTuple);
        if (allTuples != null) {
          if (allTuples.numberOfFields() > 0) {
            if (TSServer.isHTTPAdminOK()) {
              params = new Object[] { _hostPort, tsName, thisSession.get() };
              sb.append(formatMsg("DeleteAll", params));
            }

            sb.append("<menu>\n");
            Enumeration e = allTuples.fields();
            while (e.hasMoreElements()) {
              // The size is checked before each tuple, so the page can pass 100,000 characters by
              // one tuple's text; after that the remaining tuples are left out and the Suppress
              // message is shown.
              if (sb.length() > 100000) {
                sb.append(getMsg("Suppress"));
                break;
              }
              Field tsField = (Field)e.nextElement();
              SuperTuple aTuple = (SuperTuple)tsField.getValue();
              sb.append("<li>");
              sb.append(htmlTranslate(aTuple.toString()));
              if (TSServer.isHTTPAdminOK())
              {
                sb.append("<a href=\"/debug/delete/");
                sb.append(new StringBuffer().append(tsName).append("/").toString());
                sb.append(new StringBuffer().append(URLEncoder.encode(aTuple.getTupleID().getID())).append("/").toString());
                sb.append(thisSession.get());
                sb.append("/\">");
                sb.append(" [delete]");
                sb.append("</a>");
                sb.append("<a href=\"/debug/dumpTuple/");
                sb.append(new StringBuffer().append(tsName).append("/").toString());
                sb.append(new StringBuffer().append(URLEncoder.encode(aTuple.getTupleID().getID())).append("/").toString());
                sb.append(thisSession.get());
                sb.append("/\">");
                sb.append(" [dump]");
                sb.append("</a>");
              }
              sb.append("</li>");
            }
            sb.append("</menu>");
          }
          else {
            sb.append(getMsg("NoTuples"));
          }
        }
        else {
          params = new Object[] { tsName };
          message = formatMsg("NoDisplay", params);
          sb.append(message);
        }
      }
    }
    catch (TupleSpaceException tse) {
      _log.debug(tse, "");

      return errorMsg("Exception", tse.getMessage());
    }
    params = new Object[] { _hostPort, thisSession.get() };
    message = formatMsg("Footer", params);
    sb.append(message);
    return sb.toString();
  }

  /**
   * Returns "ID" followed by a non-negative int below Integer.MAX_VALUE, e.g. "ID48213377"; the
   * "ID" prefix is what parse looks for in the last path segment.
   */
  private String getSessionId() {
    int id = _sessionId.nextInt(Integer.MAX_VALUE);
    return new StringBuffer().append("ID").append(id).toString();
  }

  /**
   * Escapes <, > and & for HTML. The tokenizer returns each delimiter as its own one-character
   * token, so these are replaced and all other text is copied unchanged, e.g. "a<b&c" becomes
   * "a&lt;b&amp;c".
   */
  static String htmlTranslate(String input)
  {
    StringBuffer sb = new StringBuffer();
    StringTokenizer st = new StringTokenizer(input, "<>&", true);
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if (token.length() == 1) {
        char x = token.charAt(0);
        switch (x) {
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '&':
          sb.append("&amp;");
          break;
        default:
          sb.append(token);
        }
      } else {
        sb.append(token);
      }
    }
    return sb.toString();
  }

  /**
   * Runs one command on a space as the current thread's user, or as _user when none is set. A new
   * client id "HTTPServer<n>" opens a transaction that is committed after the call returns. Any
   * Throwable aborts that transaction and is rethrown wrapped in a TSException with key "DEFAULT".
   */
  private SuperTuple command(String cmd, TS space, SuperTuple argTuple) throws TSException
  {
    SuperTuple tuple = null;
    String user = _user;
    if (thisUser.get() != null)
      user = (String)thisUser.get();
    String newClientID = new StringBuffer().append("HTTPServer").append(_transCounter++).toString();
    try {
      _transManager.beginTrans(newClientID);
      tuple = space.command(cmd, argTuple, newClientID, null, user);
      _transManager.commitTrans(newClientID);
      return tuple;
    } catch (Throwable t) {
      _transManager.abortTrans(newClientID);
      throw new TSException("DEFAULT", t);
    }
  }

  /**
   * Same flow as command, but every call uses the single fixed client id "ignore client id" for
   * its transaction instead of a counter-based one.
   */
  private SuperTuple nonBlockingCommand(String cmd, TS space, SuperTuple argTuple) throws TSException
  {
    SuperTuple tuple = null;
    String user = _user;
    if (thisUser.get() != null)
      user = (String)thisUser.get();
    String clientID = "ignore client id";

    try {
      _transManager.beginTrans(clientID);
      tuple = space.command(cmd, argTuple, clientID, null, user);
      _transManager.commitTrans(clientID);
      return tuple;
    } catch (Throwable t) {
      _transManager.abortTrans(clientID);
      throw new TSException("DEFAULT", t);
    }
  }

  /**
   * A missing key yields a text naming the key and the bundle instead of throwing, so a page still
   * renders with the gap visible.
   */
  protected String getMsg(String key)
    throws MissingResourceException
  {
    String msg = null;

    try {
      msg = rb.getString(key);
    } catch (MissingResourceException mre) {
      msg = new StringBuffer().append("key: ").append(key).append(" not found in: ").append("com.ibm.tspaces.server.DebugHTTP").toString();
    }

    return msg;
  }

  /**
   * With null params the raw template is returned; otherwise null arguments are replaced by "null"
   * and MessageFormat fills {0}, {1} and so on, which also means single quotes in templates follow
   * MessageFormat quoting rules.
   */
  protected String formatMsg(String key, Object[] params)
    throws MissingResourceException
  {
    String msg = null;

    msg = getMsg(key);

    if (params == null) {
      return msg;
    }
    return MessageFormat.format(msg, removeNulls(params));
  }

  protected String errorMsg(String errmsg)
    throws MissingResourceException
  {
    return errorMsg("ErrorMsg", errmsg);
  }

  /**
   * Formats the template under key with errmsg as its only argument {0}; the one-argument overload
   * uses the ErrorMsg template.
   */
  protected String errorMsg(String key, String errmsg) throws MissingResourceException
  {
    String msg = null;
    Object[] params = { errmsg };
    msg = getMsg(key);
    return MessageFormat.format(msg, removeNulls(params));
  }

  /**
   * Replaces null entries in place with the string "null" and returns the same array, so callers'
   * arrays are changed.
   */
  protected static Object[] removeNulls(Object[] params) {
    if (params == null) {
      return null;
    }
    for (int i = 0; i < params.length; i++) {
      params[i] = (params[i] == null ? "null" : params[i]);
    }

    return params;
  }

  /**
   * HEAD requests always get a 501 status line and false.
   */
  public boolean processHEAD(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr)
  {
    FullResponse fr = new FullResponse("501");
    out.println(fr.toString());
    return false;
  }

  /**
   * Any method other than GET, POST or HEAD is answered the same way, with 501 and false.
   */
  public boolean processOther(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
    FullResponse fr = new FullResponse("501");
    out.println(fr.toString());
    return false;
  }

  /**
   * A class that cannot be found is rethrown as NoClassDefFoundError, which is not a checked
   * exception, so callers in field initialisers need no try block.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
