package torlaDex.Utility;

import java.util.logging.Logger;

/**
 * Trace lines through java.util.logging, logger "torlaDex".
 */
public class TraceLog {
	static final Logger Log = Logger.getLogger("torlaDex");

	public static void WriteLine(TraceLevel pLevel, String pMessage) {
		Log.log(pLevel.level, pMessage);
	}
}
