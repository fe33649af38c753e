/*
 * Only Open exists; NFile.Open needs the file to exist already.
 */
package torlaDex.Utility;

public enum FileMode {
	Open
}
