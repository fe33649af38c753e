/*
 * Base for Stream.Seek: Begin counts from 0, Current from Position.
 */
package torlaDex.Utility;

public enum SeekOrigin {
	Begin,
	Current
}
