package torlaDex.Utility;

import java.util.logging.Level;

/**
 * Trace messages through java.util.logging, as TraceLog, at Level.FINE.
 */
public class Trace {
	public static void WriteLine(Object pMessage, String pCategory) {
		TraceLog.Log.log(Level.FINE, pCategory + ": " + pMessage);
	}

	public static void WriteLine(Object pMessage) {
		TraceLog.Log.log(Level.FINE, String.valueOf(pMessage));
	}
}
