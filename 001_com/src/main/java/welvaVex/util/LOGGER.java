package welvaVex.util;

import welvaVex.CONSTVALUE;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Game log. One file at a time; log() is called from the tuple space callback threads as well as
 * from the window, and does nothing while no file is open.
 */
public class LOGGER {

	private static PrintWriter out = null;

	private LOGGER() {}

	/**
	 * Opens (and empties) the given file; a file already open is closed first.
	 */
	public static synchronized void open(String filename) {
		// Closing first means an earlier file is never left open when the target changes.
		close();
		try {
			out = new PrintWriter(new FileWriter(filename));
		} catch (IOException e) {
			System.err.println("LOGGER: cannot open " + filename + " - " + e.getMessage());
			out = null;
		}
	}

	public static synchronized void close() {
		if (out != null) {
			out.close();
			out = null;
		}
	}

	public static synchronized void log(String msg) {
		if (out == null) return;
		out.print(format("HH:mm:ss") + " " + msg + CONSTVALUE.NEWLINE);
		// Each line is flushed so the file is complete up to the last entry even if close() is
		// never called.
		out.flush();
	}

	/**
	 * Current date and time in a form that can be part of a file name (no ':' or '/').
	 */
	public static String getDATE() {
		return format("yyyy-MM-dd HH.mm.ss");
	}

	private static String format(String pattern) {
		// A new SimpleDateFormat is made on every call because SimpleDateFormat is not
		// thread-safe, and getDATE is not synchronized.
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
