/*
 * Access for NFile.Open: Read opens mode "r", ReadWrite "rw".
 */
package torlaDex.Utility;

public enum FileAccess {
	Read,
	ReadWrite
}
