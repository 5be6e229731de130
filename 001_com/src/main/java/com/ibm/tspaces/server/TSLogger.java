package com.ibm.tspaces.server;

import com.ibm.tspaces.server.util.TSNLS;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server's log.  It writes two streams of entries: messages (keys of
 * the server's messages, with their arguments) and the debug trace.  Each
 * stream goes to the console (standard error) and, when set, to a file.
 * Entries are filtered by the masks described in TSLogTypes.
 */
public class TSLogger implements TSLogTypes {

  /** true when the debug trace is on */
  public static boolean traceOn = false;

  /** true when message logging is on */
  public static boolean messageOn = false;

  /** the debug trace was asked for (command line or configuration) */
  public static boolean _TRACEON = false;

  /** message logging was asked for (command line or configuration) */
  public static boolean _MSGON = false;

  /**
   * Made at class load; every caller shares this one instance through getLogger.
   */
  private static final TSLogger _logger = new TSLogger();

  /** 1 = full format (time, class and method), 2 = abridged (text only) */
  private static int _formatStyle = 1;

  private int _traceLevel = 0;
  private int _msgLevel = 0;
  private boolean _traceConsole = true;
  private boolean _msgConsole = true;
  private PrintStream _traceFile = null;
  private PrintStream _msgFile = null;

  /**
   * Used only inside the synchronized write, since SimpleDateFormat is not safe to share across
   * threads.
   */
  private final SimpleDateFormat _time = new SimpleDateFormat("HH:mm:ss.SSS");

  private TSLogger() {
  }

  public static TSLogger getLogger() {
    return _logger;
  }

  public static void setFormatStyle(int style) {
    _formatStyle = style;
  }

  /**
   * @param kind 0 for the debug trace, 1 for messages
   * @param level 1 to 3; 0 turns the stream off
   */
  public synchronized void setTraceLevel(int kind, int level) {
    // The public flag and its _ twin are kept equal. Callers test traceOn before building costly
    // trace text.
    if (kind == 0) {
      _traceLevel = level;
      _TRACEON = level > 0;
      traceOn = _TRACEON;
    } else {
      _msgLevel = level;
      _MSGON = level > 0;
      messageOn = _MSGON;
    }
  }

  public synchronized void addDefaultTraceFileHandler(String file) {
    _traceFile = open(file);
  }

  public synchronized void addDefaultMsgFileHandler(String file) {
    _msgFile = open(file);
  }

  public synchronized void removeDefaultTraceConsoleHandler() {
    _traceConsole = false;
  }

  public synchronized void removeDefaultMsgConsoleHandler() {
    _msgConsole = false;
  }

  /** Flushes and closes the log files. */
  public synchronized void stopHandlers() {
    // After this, entries still reach the console while it is on; the files are not reopened.
    if (_traceFile != null) {
      _traceFile.close();
      _traceFile = null;
    }
    if (_msgFile != null) {
      _msgFile.close();
      _msgFile = null;
    }
    System.err.flush();
  }

  /** A trace entry. */
  public void text(long type, Object cls, String method, String text) {
    // Trace entries are filtered by the trace level alone.
    if (wanted(type, _traceLevel)) {
      write(false, type, cls, method, text);
    }
  }

  /** A message entry: the message key and its arguments. */
  public void message(long type, Object cls, String method, String key, Object arg1) {
    message(type, cls, method, key, new Object[] { arg1 });
  }

  public void message(long type, Object cls, String method, String key, Object arg1, Object arg2) {
    message(type, cls, method, key, new Object[] { arg1, arg2 });
  }

  public void message(long type, Object cls, String method, String key) {
    message(type, cls, method, key, (Object[]) null);
  }

  public void message(long type, Object cls, String method, String key, Object[] args) {
    // A message passes if either level admits it. E.g. with message level 0 and trace level 2, a
    // TRACE_LEVEL2 message is still written, to the message stream.
    if (wanted(type, _msgLevel) || wanted(type, _traceLevel)) {
      write(true, type, cls, method, TSNLS.formatMsg(key, args));
    }
  }

  /** A trace entry for an exception, with its stack trace. */
  public void exception(long type, Object cls, String method, Throwable t) {
    if (wanted(type, _traceLevel)) {
      write(false, type, cls, method, String.valueOf(t));
      synchronized (this) {
        if (_traceConsole) {
          t.printStackTrace(System.err);
        }
        if (_traceFile != null) {
          t.printStackTrace(_traceFile);
        }
      }
    }
  }

  /** An error; always written. */
  public void error(String method, String text) {
    // Written with no level check, so errors show even with the trace off.
    write(false, ERROR, null, method, text);
  }

  public void error(String method, String text, Throwable t) {
    error(method, text + ": " + t);
  }

  /** A debug line, written when the trace is on. */
  public void debug(String text) {
    // traceOn is true only at level 1 or above, so TRACE_LEVEL1 needs no further check.
    if (traceOn) {
      write(false, TRACE_LEVEL1, null, null, text);
    }
  }

  public void debug(Throwable t, String text) {
    if (traceOn) {
      exception(TRACE_LEVEL1, null, null, t);
      write(false, TRACE_LEVEL1, null, null, text);
    }
  }

  /**
   * A mask with no level bit is always wanted. E.g. TRACE_LEVEL2|INFO needs level 2 or more, so
   * level 1 drops it.
   */
  private static boolean wanted(long type, int level) {
    if ((type & TRACE_LEVEL3) != 0) {
      return level >= 3;
    }
    if ((type & TRACE_LEVEL2) != 0) {
      return level >= 2;
    }
    if ((type & TRACE_LEVEL1) != 0) {
      return level >= 1;
    }
    return true;
  }

  private synchronized void write(boolean isMessage, long type, Object cls,
                                  String method, String text) {
    String line = text;
    // Style 1 gives "HH:mm:ss.SSS E TSHBasic.command: text"; any other style writes the text
    // alone.
    if (_formatStyle == 1) {
      StringBuffer sb = new StringBuffer(_time.format(new Date()));
      sb.append(' ').append(severity(type)).append(' ');
      if (cls != null) {
        // A String is taken as the class name; any other object gives its class. Only the part
        // after the last dot is kept, and with no dot lastIndexOf is -1, so the whole name is
        // kept.
        String name = (cls instanceof String) ? (String) cls : cls.getClass().getName();
        sb.append(name.substring(name.lastIndexOf('.') + 1)).append('.');
      }
      if (method != null) {
        sb.append(method).append(": ");
      }
      line = sb.append(text).toString();
    }
    boolean console = isMessage ? _msgConsole : _traceConsole;
    PrintStream file = isMessage ? _msgFile : _traceFile;
    if (console) {
      System.err.println(line);
    }
    if (file != null) {
      file.println(line);
      file.flush();
    }
  }

  private static String severity(long type) {
    // Checked from the most severe down: a mask with several severity bits shows the highest, and
    // one with none shows I.
    if ((type & FATAL) != 0) {
      return "F";
    }
    if ((type & ERROR) != 0) {
      return "E";
    }
    if ((type & WARNING) != 0) {
      return "W";
    }
    return "I";
  }

  private static PrintStream open(String file) {
    try {
      // This appends to an existing file, with autoflush on. If the file cannot be opened, the
      // stream is left null, so that stream writes to no file.
      return new PrintStream(new FileOutputStream(file, true), true);
    } catch (IOException e) {
      System.err.println("TSLogger: cannot open " + file + ": " + e);
      return null;
    }
  }
}
