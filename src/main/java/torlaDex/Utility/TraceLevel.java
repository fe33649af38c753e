/*
 * Error, Info and Verbose map to SEVERE, FINE and FINER for TraceLog.
 */
package torlaDex.Utility;

import java.util.logging.Level;

public enum TraceLevel {
	Error(Level.SEVERE),
	Info(Level.FINE),
	Verbose(Level.FINER);

	final Level level;

	TraceLevel(Level pLevel) {
		level = pLevel;
	}
}
