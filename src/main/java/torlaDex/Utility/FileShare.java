/*
 * Sharing choices that NFile.Open takes and leaves unused.
 */
package torlaDex.Utility;

public enum FileShare {
	None,
	Read
}
