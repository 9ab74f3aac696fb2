package de.evveza;

import java.util.IllegalFormatException;

public class Log extends com.mg.framework.talnelio.plattform.Log {
	
	private static boolean firstInit = true;
	/**
	 * VERBOSE log messages are discarded.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param txt The message you would like logged.
	 */
	public static void v(String tag, String txt) {
	}
	/**
	 * Send an ERROR log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param txt The message you would like logged.
	 */
	public static void e(String tag, String txt) {
			android.util.Log.e(tag, txt);
	}
	/**
	 * Send an ERROR log message with an expception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param txt The message you would like logged.
	 * @param e An exception to log
	 */
	public static void e(String tag, String txt, Exception e) {
			android.util.Log.e(tag, txt, e);
	}	
	/**
	 * Send an ERROR log message.
	 * Messages with an invalid format are skipped.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param format The format of the message you would like logged.
	 * @param args The format arguments.
	 */
	public static void e(String tag, String format, Object... args) {
		try {
				android.util.Log.e(tag, String.format(format, args));
		} catch (IllegalFormatException e) {
			// skip for debug print
		}
	}
	
	/**
	 * Logging is switched off.
	 * @return	True if logging should be output
	 */
	public static boolean isLogging() {
		return false;
	}
}
