/*
 * Linear search of an int array for a value; an empty array gives false.
 */
package torlaDex.Utility;

public class Array {
	public static boolean Exists(int[] pArray, int pValue) {
		for (int value : pArray) {
			if (value == pValue) { return true; }
		}
		return false;
	}
}
