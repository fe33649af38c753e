/*
 * Helpers named as in .NET; IsNullOrEmpty treats null and zero length alike.
 */
package torlaDex.Utility;

public class string {
	public static final String Empty = "";

	public static boolean IsNullOrEmpty(String pValue) {
		return pValue == null || pValue.isEmpty();
	}
}
